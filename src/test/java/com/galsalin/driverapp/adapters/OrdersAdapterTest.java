/*
 * Binds orders through OrdersAdapter into OrderViewHolder rows and checks what each row shows.
 * Orders are parsed from JSON with Gson. setUp saves driver id 17 so a row can tell the driver's
 * own orders from another's. The position and login payload that the distance text reads are
 * static fields on Utilities, which tearDown clears for the next test.
 */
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
        // Formats in UTC without a zone suffix, the form the order JSON's times take here, so the
        // same instant is meant whatever the device's zone.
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
        // A click listener that does nothing; the last argument marks the list as advanced orders.
        OrdersAdapter adapter = new OrdersAdapter(activity, Arrays.asList(order), position -> { }, advanced);
        // A FrameLayout serves as the parent the row is inflated against.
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
        // Dispatch is 26 h 3 min 5 s from now: ((26*60+3)*60+5)*1000 = 93,785,000 ms, which the
        // countdown shows as 1days 2hrs 3min and about 5 secs.
        long dispatch = System.currentTimeMillis() + ((26 * 60 + 3) * 60 + 5) * 1000L;

        OrderViewHolder holder = bind(order("{\"Id\":\"2001\",\"DriverId\":\"99\",\"FromLocation\":\"A\",\"ToLocation\":\"B\","
                + "\"FromLocationLatLong\":\"51.5194,-0.1270\",\"PickupTime\":\"" + utc(dispatch + 900000) + "\",\"DispatchTime\":\"" + utc(dispatch) + "\"}"), true);
        // Idle the main looper so work the bind posted has run before the row is read.
        shadowOf(Looper.getMainLooper()).idle();

        // KM in the login payload gives the distance from currentPosition to the pickup's lat,long
        // in kilometres, to two decimals.
        assertEquals("3.42 Km", text(holder.textView_distanceToPickup));
        assertEquals(View.GONE, holder.textView_assignedToMe.getVisibility());
        assertEquals(View.VISIBLE, holder.linearLayout_acceptAdvancedOrder.getVisibility());
        // The seconds may read 3 to 5, since time passes between computing dispatch and the
        // countdown's tick; on failure the message shows the actual text.
        assertTrue(text(holder.textView_dateTime), text(holder.textView_dateTime).matches("1days 2hrs 3min [3-5]secs"));
        // Cancelled so the countdown does not keep running after the test.
        holder.timer.cancel();
    }

    @Test
    public void plainRowsHideTheAdvancedPartsAndAReusedRowShowsUpToThreeVias()
    {
        // A fixed pickup time. These rows are not advanced, so it appears as a formatted date
        // rather than a countdown.
        String at = "\"PickupTime\":\"2026-03-04T14:30:00\"";
        OrdersAdapter adapter = new OrdersAdapter(activity, Arrays.asList(
                order("{\"Id\":\"2002\",\"DriverId\":\"17\"," + at + ",\"ViaLocations\":[{\"Location\":\"V1\"}]}"),
                order("{\"Id\":\"2003\"," + at + ",\"ViaLocations\":[{\"Location\":\"V1\"},{\"Location\":\"V2\"}]}"),
                order("{\"Id\":\"2004\"," + at + ",\"ViaLocations\":[{\"Location\":\"V1\"},{\"Location\":\"V2\"},{\"Location\":\"V3\"},{\"Location\":\"V4\"}]}"),
                order("{\"Id\":\"2005\"," + at + ",\"ViaLocations\":[]}")), position -> { }, false);
        // One row bound to each order in turn, as the list reuses it while scrolling.
        OrderViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        adapter.onBindViewHolder(row, 0);
        // A single via is labelled plain Via; with two or more, the first becomes Via 1.
        assertEquals("Via", text(row.textView_Via1AddressLabel));
        assertEquals(View.GONE, row.linearLayout_via2Address.getVisibility());
        assertEquals(View.GONE, row.textView_assignedToMe.getVisibility());
        assertEquals(View.GONE, row.linearLayout_acceptAdvancedOrder.getVisibility());
        assertEquals(View.GONE, row.linearLayout_distanceToPickup.getVisibility());
        // The expected text applies the same pattern, in the device's zone, to a fixed instant.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy  hh:mm a").format(new Date(1772634600000L)), text(row.textView_dateTime));

        adapter.onBindViewHolder(row, 1);
        assertEquals("Via 1", text(row.textView_Via1AddressLabel));
        assertEquals(View.VISIBLE, row.linearLayout_via2Address.getVisibility());
        assertEquals("V2", text(row.textView_Via2Address));
        assertEquals(View.GONE, row.linearLayout_via3Address.getVisibility());

        // Four vias still show only three rows, ending at V3.
        adapter.onBindViewHolder(row, 2);
        assertEquals("Via 1", text(row.textView_Via1AddressLabel));
        assertEquals(View.VISIBLE, row.linearLayout_via2Address.getVisibility());
        assertEquals(View.VISIBLE, row.linearLayout_via3Address.getVisibility());
        assertEquals("V3", text(row.textView_Via3Address));

        adapter.onBindViewHolder(row, 3);
        // An empty via list hides the whole via block, even on a row that last showed three.
        assertEquals(View.GONE, row.linearLayout_viaAddresses.getVisibility());
    }
}
