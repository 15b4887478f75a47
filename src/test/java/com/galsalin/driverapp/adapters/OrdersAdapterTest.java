package com.galsalin.driverapp.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsalin.driverapp.objects.Order;
import com.galsalin.driverapp.responsePayloads.LoginResponsePayload;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.viewHolders.OrderViewHolder;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OrdersAdapterTest
{
    AppCompatActivity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Utilities.saveData(activity, "driver_id", "17");
    }

    @After
    public void tearDown()
    {
        Utilities.currentPosition = null;
        Utilities.lastLoginResponsePayload = null;
    }

    private static String utc(long millis)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Order order(String json)
    {
        return new Gson().fromJson(json, Order.class);
    }

    private OrderViewHolder bind(Order order, boolean advanced)
    {
        OrdersAdapter adapter = new OrdersAdapter(activity, Arrays.asList(order), position -> { }, advanced);
        OrderViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    private static String text(TextView view)
    {
        return view.getText().toString();
    }

    @Test
    public void advancedRowOfAnotherDriverShowsKilometresAndDaysLeft()
    {
        Location here = new Location("gps");
        here.setLatitude(51.5160);
        here.setLongitude(-0.1760);
        Utilities.currentPosition = here;
        Utilities.lastLoginResponsePayload = new Gson().fromJson("{\"DistanceUnit\":\"KM\"}", LoginResponsePayload.class);
        long dispatch = System.currentTimeMillis() + ((26 * 60 + 3) * 60 + 5) * 1000L;

        OrderViewHolder holder = bind(order("{\"Id\":\"2001\",\"DriverId\":\"99\",\"FromLocation\":\"A\",\"ToLocation\":\"B\","
                + "\"FromLocationLatLong\":\"51.5194,-0.1270\",\"PickupTime\":\"" + utc(dispatch + 900000) + "\",\"DispatchTime\":\"" + utc(dispatch) + "\"}"), true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3.42 Km", text(holder.textView_distanceToPickup));
        assertEquals(View.GONE, holder.textView_assignedToMe.getVisibility());
        assertEquals(View.VISIBLE, holder.linearLayout_acceptAdvancedOrder.getVisibility());
        assertTrue(text(holder.textView_dateTime), text(holder.textView_dateTime).matches("1days 2hrs 3min [3-5]secs"));
        holder.timer.cancel();
    }

    @Test
    public void plainRowsHideTheAdvancedPartsAndShowUpToThreeVias()
    {
        OrderViewHolder one = bind(order("{\"Id\":\"2002\",\"DriverId\":\"17\",\"PickupTime\":\"2026-03-04T14:30:00\",\"ViaLocations\":[{\"Location\":\"V1\"}]}"), false);
        assertEquals("Via", text(one.textView_Via1AddressLabel));
        assertEquals(View.GONE, one.linearLayout_via2Address.getVisibility());
        assertEquals(View.GONE, one.textView_assignedToMe.getVisibility());
        assertEquals(View.GONE, one.linearLayout_acceptAdvancedOrder.getVisibility());
        assertEquals(View.GONE, one.linearLayout_distanceToPickup.getVisibility());
        assertEquals(new SimpleDateFormat("MMM dd, yyyy  hh:mm a").format(new Date(1772634600000L)), text(one.textView_dateTime));

        OrderViewHolder three = bind(order("{\"Id\":\"2003\",\"PickupTime\":\"2026-03-04T14:30:00\",\"ViaLocations\":[{\"Location\":\"V1\"},{\"Location\":\"V2\"},{\"Location\":\"V3\"},{\"Location\":\"V4\"}]}"), false);
        assertEquals("Via 1", text(three.textView_Via1AddressLabel));
        assertEquals("V2", text(three.textView_Via2Address));
        assertEquals("V3", text(three.textView_Via3Address));
        assertEquals(View.VISIBLE, three.linearLayout_via3Address.getVisibility());

        OrderViewHolder none = bind(order("{\"Id\":\"2004\",\"PickupTime\":\"2026-03-04T14:30:00\",\"ViaLocations\":[]}"), false);
        assertEquals(View.GONE, none.linearLayout_viaAddresses.getVisibility());
    }
}
