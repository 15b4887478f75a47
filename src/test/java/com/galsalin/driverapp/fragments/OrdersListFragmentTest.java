/*
 * Drives the orders screen opened from home. It checks that the Completed, No-show and Advanced
 * tabs fill from the server and refresh when the server gains orders. It also checks that they
 * keep their lists when a fetch fails, that their countdowns stop when the screen closes, and that
 * accepting an advanced order starts its job on the map. rows flattens each laid-out row into
 * "id|from|vias|to|date", so a whole tab compares as one list. show lays a tab out first, so every
 * adapter position has a view holder.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.activities.NavigationActivity;
import com.galsalin.driverapp.activities.OrdersActivity;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OrdersListFragmentTest
{
    /**
     * The addresses exactly as the rows show them.
     */
    static final String PADDINGTON = "Paddington Station, Praed Street, London", MUSEUM = "British Museum, Great Russell Street, London",
            ST_PAULS = "St Pauls Cathedral, London", TOWER = "Tower of London, London", WATERLOO = "Waterloo Station, London";

    NavigationActivity home;
    ActivityController<OrdersActivity> controller;
    OrdersActivity orders;

    @Before
    public void setUp()
    {
        Trip.reset();
        Trip.signIn();
        // Set before the home screen is built, so the setting is in place when home starts.
        Utilities.showLoginNotifications = false;
        home = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        // Null when a test never opened orders, or after it closed them itself.
        if (controller != null)
            controller.pause().stop().destroy();
        // Also leaves no job, emergency or position behind for the tests that follow.
        Trip.reset();
    }

    private void openOrders()
    {
        home.findViewById(R.id.linearLayout_orders).performClick();
        // Built from the intent home started, so it receives whatever extras home sends.
        controller = Robolectric.buildActivity(OrdersActivity.class, Host.started(home, OrdersActivity.class)).setup();
        orders = controller.get();
    }

    private RecyclerView list(int id)
    {
        return orders.findViewById(id);
    }

    private int count(int id)
    {
        return list(id).getAdapter().getItemCount();
    }

    /** Shows the tab and lays its list out, so that each order has its row. */
    private RecyclerView show(int tab, int id)
    {
        ((TabHost) orders.findViewById(R.id.tabHost)).setCurrentTab(tab);
        RecyclerView recyclerView = list(id);
        // A tall exact size lays out every row at once. Without it, rows off screen would have no
        // view holder and rows would fail on a null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);
        return recyclerView;
    }

    /** Each row of the tab as "id|from|vias|to|date". */
    private List<String> rows(int tab, int id)
    {
        RecyclerView recyclerView = show(tab, id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++)
        {
            View row = recyclerView.findViewHolderForAdapterPosition(i).itemView;
            String vias = "";
            // Vias stay empty when their block is hidden. A second via is appended after "+" only
            // when its own line is visible.
            if (row.findViewById(R.id.linearLayout_viaAddresses).getVisibility() == View.VISIBLE)
                vias = text(row, R.id.textView_Via1Address) + (row.findViewById(R.id.linearLayout_via2Address).getVisibility() == View.VISIBLE ? "+" + text(row, R.id.textView_Via2Address) : "");
            rows.add(text(row, R.id.textView_orderId) + "|" + text(row, R.id.textView_fromAddress) + "|" + vias + "|" + text(row, R.id.textView_toAddress) + "|" + text(row, R.id.textView_dateTime));
        }
        return rows;
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The order's pickup time as the row shows it, in the device's zone. */
    private static String date(String orderId) throws Exception
    {
        // The server's pickup time has no zone and is read as UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted in the device's default zone with two spaces before the time, as the rows show
        // it.
        return new SimpleDateFormat("MMM dd, yyyy  hh:mm a").format(utc.parse(Trip.order(orderId).get("PickupTime").getAsString()));
    }

    @Test
    public void ordersRowFillsTheTabsRefreshesAndKeepsTheListsOnAFailedFetch() throws Exception
    {
        openOrders();
        Host.waitFor(() -> count(R.id.recyclerView_ordersListCompleted) > 0, 10000);

        // The last 30 days: 1005 (60 days ago) is left out; the server sends the newest first.
        assertEquals(Arrays.asList(
                "1007|" + TOWER + "||" + WATERLOO + "|" + date("1007"),
                "1001|" + PADDINGTON + "|" + MUSEUM + "|" + WATERLOO + "|" + date("1001"),
                "1002|" + WATERLOO + "||" + TOWER + "|" + date("1002")), rows(0, R.id.recyclerView_ordersListCompleted));
        assertEquals(Arrays.asList(
                "1003|" + MUSEUM + "||" + ST_PAULS + "|" + date("1003"),
                "1004|" + TOWER + "||" + PADDINGTON + "|" + date("1004")), rows(1, R.id.recyclerView_ordersListNoShow));
        List<String> advanced = rows(2, R.id.recyclerView_ordersListAdvanced);
        assertEquals(1, advanced.size());
        // An advanced row shows a countdown to pickup rather than a date: about 2 hours and 40-odd
        // minutes for order 1006.
        assertTrue(advanced.get(0), advanced.get(0).matches("1006\\|" + MUSEUM + "\\|" + ST_PAULS + "\\+" + WATERLOO + "\\|" + TOWER + "\\|2hrs 4\\dmin \\d+secs"));

        // Added on the server meanwhile: a Later order in an hour (sorted before 1006), one past the
        // 24 h timeframe, and one dispatched now, whose status falls into Completed.
        String soon = Trip.dispatch("{\"PickupInMinutes\":60,\"Status\":\"Later\"}");
        // 1500 minutes is 25 hours, outside the 24 h timeframe, so the Advanced tab grows by one
        // order, not two.
        Trip.dispatch("{\"PickupInMinutes\":1500,\"Status\":\"Later\"}");
        String now = Trip.dispatch("{\"PickupInMinutes\":-1}");
        // 12 s gives the screen's refresh time to fetch the new orders.
        Host.waitFor(() -> count(R.id.recyclerView_ordersListAdvanced) == 2, 12000);
        advanced = rows(2, R.id.recyclerView_ordersListAdvanced);
        assertEquals(soon + "|" + PADDINGTON + "||" + TOWER + "|Expired", advanced.get(0));
        assertTrue(advanced.get(1), advanced.get(1).startsWith("1006|"));
        assertTrue(rows(0, R.id.recyclerView_ordersListCompleted).get(0).startsWith(now + "|"));

        Host.operator("outage", "{\"On\":true}");
        // Pausing and resuming makes the screen fetch again, and this fetch fails.
        controller.pause().resume();
        Host.waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The lists from before the failure remain: Completed still holds the three orders and the
        // one dispatched now.
        assertEquals(4, count(R.id.recyclerView_ordersListCompleted));
        assertEquals(2, count(R.id.recyclerView_ordersListNoShow));
        assertEquals(2, count(R.id.recyclerView_ordersListAdvanced));

        // The countdown of order 1006, now second in the tab, is kept so it can be read after the
        // screen closes.
        TextView countdown = show(2, R.id.recyclerView_ordersListAdvanced).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textView_dateTime);
        shadowOf(orders).clickMenuItem(android.R.id.home);
        assertTrue(orders.isFinishing());

        // Closed, the screen takes its countdowns with it.
        controller.pause().stop().destroy();
        controller = null;
        String shown = countdown.getText().toString();
        // Three seconds later the text has not changed, so no countdown kept running after
        // destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, countdown.getText().toString());
    }

    @Test
    public void acceptingAnAdvancedOrderStartsItsJobUnlessInEmergency()
    {
        // The position is needed for the row's distance to the pickup.
        Host.waitFor(() -> Utilities.currentPosition != null, 10000);
        openOrders();
        Host.waitFor(() -> count(R.id.recyclerView_ordersListAdvanced) == 1, 10000);
        View row = show(2, R.id.recyclerView_ordersListAdvanced).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2.13 Miles", text(row, R.id.textView_distanceToPickup));
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView_assignedToMe).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayout_acceptAdvancedOrder).getVisibility());

        // The first click turns emergency on. While it is on, accepting only shows a message and
        // no confirmation, and the second click turns it off.
        home.findViewById(R.id.button_emergency).performClick();
        row.findViewById(R.id.button_acceptAdvancedOrder).performClick();
        assertEquals("Please, get out of emergency!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        home.findViewById(R.id.button_emergency).performClick();

        row.findViewById(R.id.button_acceptAdvancedOrder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to start this order now?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = Host.started(orders, MainActivity.class);
        assertTrue(intent.getBooleanExtra("isAdvancedBooking", false));
        // The job handed to the map is order 1006, as a JSON string of the received message.
        assertEquals("1006", new Gson().fromJson(intent.getStringExtra("JOB_BOOKING_JSON"), SignalRReceiveMessage.class).getOrderId());

        // Orders pause, the map is built from the intent, then orders stop, as in Android's
        // handover.
        controller.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.stop();
        Host.waitFor(() -> "DrivingToPickup".equals(Utilities.mDriverStatus), 10000);
        JsonObject order = Trip.order("1006");
        assertEquals("AcceptLaterJob", order.get("Status").getAsString());
        JsonArray history = order.getAsJsonArray("History");
        // The new status is also the last entry in the order's history.
        assertEquals("AcceptLaterJob", history.get(history.size() - 1).getAsJsonObject().get("OrderStatus").getAsString());
        assertEquals("Pickup", ((TextView) main.get().findViewById(R.id.textView_destinationAddressTitle)).getText().toString());
        assertEquals(MUSEUM, ((TextView) main.get().findViewById(R.id.textView_destinationAddress)).getText().toString());
        // Closed here, since tearDown only closes the orders screen.
        main.pause().stop().destroy();
    }
}
