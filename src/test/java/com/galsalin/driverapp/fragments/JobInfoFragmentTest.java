/*
 * Checks the job information screen opened from the toolbar's right button. The screen shows the
 * accepted booking and loads the passenger's picture, and its no-show, release, emergency and back
 * buttons change the job. Each test accepts a job through Trip, opens the screen with openJobInfo
 * and reads views from the returned fragment view. It then checks the driver status, the server's
 * copy of the order and the data saved on the device.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.utils.Utilities;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobInfoFragmentTest extends OnTheMap
{
    private View openJobInfo()
    {
        main.findViewById(R.id.button_toolbarRightButton).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof JobInfoFragment, 5000);
        // Returns the fragment's own view so the tests can read its fields and press its buttons.
        return Trip.top(main).getView();
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The passenger's picture is 16 px wide; the placeholder is the launcher icon. */
    private static boolean showsPicture(View info)
    {
        return ((BitmapDrawable) ((ImageView) info.findViewById(R.id.imageView_jobInfoPassengerImage)).getDrawable()).getBitmap().getWidth() == 16;
    }

    @Test
    public void showsTheBookingAndThePassengersPictureAndNoShowEndsTheJob()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Fixed\",\"Vias\":2}");

        View info = openJobInfo();
        assertEquals("Alex Rider", text(info, R.id.textView_jobInfoClientName));
        assertEquals("+44 7700 900501", text(info, R.id.textView_jobInfoClientMobile));
        assertEquals("Paddington Station, Praed Street, London", text(info, R.id.textView_jobInfoPickup));
        // The two vias are shown one per line, joined with a newline.
        assertEquals("British Museum, Great Russell Street, London\nSt Pauls Cathedral, London", text(info, R.id.textView_jobInfoVias));
        assertEquals("Tower of London, London", text(info, R.id.textView_jobInfoDropoff));
        assertEquals("Cash", text(info, R.id.textView_jobInfoPaymentType));
        assertEquals("Fixed", text(info, R.id.textView_jobInfoPaymentModel));
        assertEquals("Ring the bell", text(info, R.id.textView_jobInfoNotes));
        assertEquals("Estate", text(info, R.id.textView_jobInfoSpecialRequests));
        // The picture arrives later, so the test waits for the 16 px bitmap instead of checking at
        // once.
        Host.waitFor(() -> showsPicture(info), 10000);

        info.findViewById(R.id.button_jobInfoNoShow).performClick();
        // No show ends the job: the driver becomes Available, and the server marks the order
        // NoShow. The saved booking and the cached passenger picture are both cleared, and the
        // left toolbar button shows again.
        Host.waitFor(() -> "Available".equals(Utilities.mDriverStatus), 10000);
        assertTrue(Trip.top(main) instanceof MapFragment);
        assertEquals("NoShow", Trip.order(orderId).get("Status").getAsString());
        assertNull(Utilities.getSaveData(main, "JOB_BOOKING_JSON"));
        assertNull(Utilities.passengerProfileImage);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_toolbarLeftButton).getVisibility());
    }

    @Test
    public void releaseWhileDrivingToTheDestinationGivesTheJobBackAndStopsTheMeter()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":0}");
        Trip.onBoard(main);
        // A Meter job with the passenger on board has a running progress timer, which release must
        // stop.
        assertTrue(Trip.map(main).jobProgressTimer != null);

        openJobInfo().findViewById(R.id.button_jobInfoRelease).performClick();
        // Checked right after the tap and before waiting for the server, so the timer must be
        // stopped by the tap itself rather than when the release is confirmed.
        assertNull(Trip.map(main).jobProgressTimer);
        Host.waitFor(() -> "Available".equals(Utilities.mDriverStatus), 10000);
        JsonObject order = Trip.order(orderId);
        assertEquals("Released", order.get("Status").getAsString());
        // Release also removes the driver from the server's order, and with no job the destination
        // bar is hidden.
        assertFalse(order.has("DriverId"));
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout_destinationAddressBar).getVisibility());
    }

    @Test
    public void aFailedPictureRequestKeepsThePlaceholderUntilReopenedAndBackKeepsTheJob()
    {
        Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":0}");
        Host.operator("outage", "{\"On\":true}");
        View info = openJobInfo();
        // With the outage on, the picture request fails and its pending payload is cleared, which
        // leaves the placeholder and no cached image.
        Host.waitFor(() -> Utilities.getPassengerProfilePictureRequestPayload == null, 10000);
        assertFalse(showsPicture(info));
        assertNull(Utilities.passengerProfileImage);

        // The emergency toggle here shows the banner on the map.
        info.findViewById(R.id.button_jobInfoEmergency).performClick();
        assertEquals("EMERGENCY ON", text(info, R.id.button_jobInfoEmergency));
        info.findViewById(R.id.button_jobInfoBack).performClick();
        assertTrue(Trip.top(main) instanceof MapFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_emergency).getVisibility());
        assertEquals("DrivingToPickup", Utilities.mDriverStatus);
        // Back on the map during the job keeps the activity open, and the status stays
        // DrivingToPickup.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        Host.operator("outage", "{\"On\":false}");
        // Reopening the screen after the outage ends requests the picture again, and this time it
        // is shown.
        View again = openJobInfo();
        Host.waitFor(() -> showsPicture(again), 10000);
    }
}
