/*
 * Exercises the map screen's start-navigation bar and the operator's changes to a running job.
 * navigate taps the bar and checks that the chooser offers Google Maps and Waze with the same
 * coordinates, so a test can follow the target as the driver reaches each stop. The update helper
 * and the cancel test send operator messages through Host, wait for the AlertDialog that dialog
 * finds, and press OK with ok. After that, the tests read the map's views, the route polyline, the
 * saved booking and the server's order.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.utils.Utilities;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start-navigation bar and the operator's updates and cancels of the running job.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentOperatorTest extends OnTheMap
{
    /** Taps the start-navigation bar; answers the Google Maps and Waze targets of the chooser. */
    private String navigate()
    {
        main.findViewById(R.id.linearLayout_startNavigation).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Exactly two apps are offered, with Google Maps first and Waze second.
        assertEquals(2, apps.length);
        Intent maps = (Intent) apps[0], waze = (Intent) apps[1];
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // Strips the Maps scheme and mode to leave the target, so
        // google.navigation:q=51.5154,-0.1755&mode=d becomes 51.5154,-0.1755. The Waze link must
        // carry that target unchanged.
        String target = maps.getData().toString().replace("google.navigation:q=", "").replace("&mode=d", "");
        assertEquals("waze://?ll=" + target + "&navigate=yes", waze.getData().toString());
        return target;
    }

    private String text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts, so a dismissed or other kind of dialog reads as null
        // and waitFor can poll for a new one.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps the dialog's OK; the dialog hands the tap on through the main looper. */
    private static void ok()
    {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void navigationTargetsThePickupEachViaInTurnAndThenTheDropOff()
    {
        Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":2}");
        // Arriving at the pickup keeps the pickup as the target. Boarding moves it to the first
        // via, each arrival at a via moves it to the next stop, and the drop-off comes last.
        assertEquals("51.5154,-0.1755", navigate());
        main.findViewById(R.id.button_arrived).performClick();
        assertEquals("51.5154,-0.1755", navigate());
        main.findViewById(R.id.button_onBoard).performClick();
        // Boarding is confirmed later, so the target is read only after the status becomes
        // DrivingToDestination.
        Host.waitFor(() -> "DrivingToDestination".equals(Utilities.mDriverStatus), 10000);
        assertEquals("51.5194,-0.1270", navigate());
        main.findViewById(R.id.button_arrived).performClick();
        assertEquals("51.5138,-0.0984", navigate());
        main.findViewById(R.id.button_arrived).performClick();
        assertEquals("51.5081,-0.0759", navigate());
    }

    @Test
    public void aSingleViaFallsBackToViaZeroAndAnUnknownDropOffOpensTheSearchInstead()
    {
        Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":1,\"ToLocation\":\"Unknown\"}");
        Trip.onBoard(main);
        assertEquals("Arrived at via", ((TextView) main.findViewById(R.id.button_arrived)).getText().toString());
        // With one via, the target is that via's coordinates, the same as the first via in the
        // two-via test.
        assertEquals("51.5194,-0.1270", navigate());

        main.findViewById(R.id.button_arrived).performClick();
        assertEquals("Click here to set destination address", text(R.id.textView_destinationAddress));
        // Clearing the recorded intents first lets the null check prove that the tap started no
        // chooser and opened the search instead.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.linearLayout_startNavigation).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof FindAddressFragment, 5000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private void update(String orderId, String addresses)
    {
        // The addresses are spliced into the JSON as fields after OrderId, so callers pass them
        // without braces.
        Host.operator("update", "{\"OrderId\":\"" + orderId + "\"," + addresses + "}");
        Host.waitFor(() -> dialog() != null, 10000);
        assertEquals("The job has been updated.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();
    }

    /** Waits until the route on the map ends at the given "lat,lng". */
    private static void routeEndsAt(String latLong)
    {
        Host.waitFor(() -> {
            List<Polyline> lines = MapFragment.googleMap.getPolylines();
            // The string is parsed with the app's own converter so that it can be compared with
            // the polyline's LatLng point.
            return lines.size() == 1 && lines.get(0).getPoints().get(lines.get(0).getPoints().size() - 1).equals(Utilities.latLongStringToLatLng(latLong));
        }, 10000);
    }

    @Test
    public void operatorUpdateShowsTheDialogAndTheNewAddresses()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":0}");
        update(orderId, "\"FromLocation\":\"Waterloo Station, London\",\"FromLocationLatLong\":\"51.5033,-0.1145\",\"FromLocationPostcode\":\"SE1 8SW\","
                + "\"ToLocation\":\"St Pauls Cathedral, London\",\"ToLocationLatLong\":\"51.5138,-0.0984\",\"ToLocationPostcode\":\"EC4M 8AD\"");

        // While driving to the pickup, the bar shows the pickup. The updated From address
        // therefore appears there, and the route and navigation follow it.
        assertEquals("Waterloo Station, London", text(R.id.textView_destinationAddress));
        routeEndsAt("51.5033,-0.1145");
        assertEquals("51.5033,-0.1145", navigate());
        main.findViewById(R.id.button_toolbarRightButton).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof JobInfoFragment, 5000);
        assertEquals("Waterloo Station, London", text(R.id.textView_jobInfoPickup));
        assertEquals("St Pauls Cathedral, London", text(R.id.textView_jobInfoDropoff));
    }

    @Test
    public void eachUpdateOnTheWayToTheDestinationShowsTheDialogAndTheNewDropOff()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":0}");
        Trip.onBoard(main);
        update(orderId, "\"ToLocation\":\"St Pauls Cathedral, London\",\"ToLocationLatLong\":\"51.5138,-0.0984\"");
        assertEquals("St Pauls Cathedral, London", text(R.id.textView_destinationAddress));
        routeEndsAt("51.5138,-0.0984");

        // A second update in the same job shows the dialog again and moves the navigation target
        // to the new drop-off.
        update(orderId, "\"ToLocation\":\"Waterloo Station, London\",\"ToLocationLatLong\":\"51.5033,-0.1145\"");
        assertEquals("Waterloo Station, London", text(R.id.textView_destinationAddress));
        assertEquals("51.5033,-0.1145", navigate());
    }

    @Test
    public void operatorCancelClosesTheScreenOnTopShowsTheDialogAndOkDropsTheJob()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Fixed\",\"Vias\":1}");
        main.findViewById(R.id.button_toolbarRightButton).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof JobInfoFragment, 5000);

        Host.operator("cancel", "{\"OrderId\":\"" + orderId + "\"}");
        Host.waitFor(() -> dialog() != null, 10000);
        // The cancel closes the job info screen on top, so the map is current when the dialog is
        // checked.
        assertTrue(Trip.top(main) instanceof MapFragment);
        assertEquals("The job has been cancelled.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The dialog can't be cancelled, so the driver must press OK for the job to be dropped.
        assertFalse(shadowOf(dialog()).isCancelable());
        ok();

        assertEquals("Available", Utilities.mDriverStatus);
        assertNull(Utilities.getSaveData(main, "JOB_BOOKING_JSON"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_toolbarLeftButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout_destinationAddressBar).getVisibility());
        // The status reported by Trip.status() is polled with a longer limit, and only then must
        // the server's order read Cancelled.
        Host.waitFor(() -> "Available".equals(Trip.status()), 15000);
        assertEquals("Cancelled", Trip.order(orderId).get("Status").getAsString());

        // With no job loaded, a later update of that order is ignored.
        Host.operator("update", "{\"OrderId\":\"" + orderId + "\",\"ToLocation\":\"Waterloo Station, London\"}");
        Host.runFor(2000);
        assertNull(dialog());

        // The map is the current screen again, so back keeps the driver on it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
