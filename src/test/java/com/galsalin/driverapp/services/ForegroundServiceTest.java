/*
 * Robolectric tests of the app's background behaviour once the map screen has stopped: a started
 * service posts notification 101 with the status and fare, each offer as 777 with a repeating
 * ringtone, and order updates or cancels as 778. Each test signs in through Trip, goes online,
 * puts the app into a state, then calls background() and reads the notifications through the
 * shadow NotificationManager. Time passes through Host.runFor and Host.waitFor, so ping gaps and
 * countdowns are checked in simulated seconds. The server's view is read back through Trip.server,
 * Trip.order and Trip.savedJob. A tap is reproduced by building MainActivity from the last intent
 * saved in the notification's PendingIntent.
 */
package com.galsalin.driverapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.LoginActivity;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.fragments.NewJobBookingFragment;
import com.galsalin.driverapp.utils.Utilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest
{
    Application app;
    NotificationManager notifications;
    /** How often the offer's ringtone has been loaded and played. */
    final AtomicInteger rings = new AtomicInteger();

    @Before
    public void setUp()
    {
        Trip.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The device's media player must know the ringtone, else RingtoneManager gives none.
        Uri ringtone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.job_offer_ringtone);
        // MediaInfo(1000, 0) gives the ringtone a 1000 ms duration and no preparation delay, so
        // playback can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every MediaPlayer the app creates counts as one ring, which lets the offer test count
        // repeats.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.incrementAndGet());
        Trip.signIn();
    }

    @After
    public void tearDown()
    {
        Trip.restart();
    }

    private String text(int id)
    {
        Notification n = shadowOf(notifications).getNotification(id);
        // Gives null when no notification has this id. If the notification has no text extra,
        // String.valueOf turns that into the string "null", not null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String title(int id)
    {
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** What tapping the notification starts. */
    private Intent tap(int id)
    {
        // Throws a NullPointerException if no notification with this id is posted. For a
        // PendingIntent holding several intents, the last is the activity that ends up on top.
        Intent[] intents = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** The server's record of the driver's status pings that carried this status. */
    private static List<JsonObject> pings(String status)
    {
        List<JsonObject> found = new ArrayList<>();
        // Entries are kept in the log's own order, so the last match is the latest ping of that
        // status.
        for (JsonElement e : Trip.server().getAsJsonArray("StatusLog"))
            if (status.equals(e.getAsJsonObject().get("DriverStatus").getAsString()))
                found.add(e.getAsJsonObject());
        return found;
    }

    /** Seconds between the last two pings of a trip. */
    private static long lastApart()
    {
        List<JsonObject> pings = pings("DrivingToDestination");
        // Needs at least two such pings, or get throws. For example, pings at :05 and :15 give 10.
        return seconds(pings.get(pings.size() - 1)) - seconds(pings.get(pings.size() - 2));
    }

    private static long seconds(JsonObject ping)
    {
        // The stored time has no offset and Instant.parse needs one; appending "Z" reads it as
        // UTC, and only differences are used.
        return Instant.parse(ping.get("Time").getAsString() + "Z").getEpochSecond();
    }

    /** A number of the saved job's trip, such as its distance or price. */
    private static double trip(String field)
    {
        // Throws a NullPointerException when no job is saved, since savedJob is null then.
        return Trip.savedJob().getAsJsonObject("Payload").get(field).getAsDouble();
    }

    /** Leaves the map for the background: the last screen stops and the host runs the service. */
    private void background(ActivityController<MainActivity> main)
    {
        // The route the map asked for is drawn first.
        Host.runFor(1000);
        // The screen is paused before it is stopped, as in the real lifecycle. runServices then
        // starts whatever service the stop asked for.
        main.pause().stop();
        Host.runServices();
        assertFalse(Utilities.isApplicationInForeground);
    }

    @Test
    public void inTheBackgroundTheServiceShowsStatusAndFareAndKeepsPingsAndLocationGoing()
    {
        ActivityController<MainActivity> main = Trip.online();
        Trip.accept(main.get(), "{\"Vias\":0}");
        Trip.onBoard(main.get());
        Utilities.currentFareAdditions.get(0).setApplied(true);
        // This count is taken before going to the background, so the wait below needs two pings
        // sent by the service alone.
        int before = pings("DrivingToDestination").size();

        background(main);
        assertEquals("Current status: DrivingToDestination", text(101));
        assertEquals(MainActivity.class.getName(), tap(101).getComponent().getClassName());
        // The system may then destroy the screen; the service alone keeps the driver going.
        main.destroy();
        Trip.fix(51.5170, -0.1650);
        assertEquals(51.5170, Utilities.currentPosition.getLatitude(), 1e-9);

        // The meter's minimum 5.00 and the applied Parking 3.00.
        Host.waitFor(() -> "Current fare: £8.00".equals(text(101)), 5000);
        // The wait needs two new pings whose latest gap is at least 9 s. With the bound below, the
        // background ping interval must lie between 9 and 11 s.
        Host.waitFor(() -> pings("DrivingToDestination").size() >= before + 2 && lastApart() >= 9, 13000);
        assertTrue("pings " + lastApart() + " s apart", lastApart() <= 11);
        List<JsonObject> pings = pings("DrivingToDestination");
        // The fix 51.5170,-0.1650 is sent with trailing zeros dropped.
        assertEquals("51.517,-0.165", pings.get(pings.size() - 1).get("LatLon").getAsString());

        // Driven on in the background, the fare grows with the job's own distance and time.
        Trip.fix(51.5450, -0.1650);
        // The expected text is built from the saved job's current price plus the 3.00 parking, so
        // the notification must follow the job's own meter and not a separate count.
        Host.waitFor(() -> trip("LastKnownDistance") > 2.3 && ("Current fare: £" + Utilities.getFormattedValue(trip("LastKnownPrice") + 3.00)).equals(text(101)), 13000);
        // Above 6.5 means the fare has moved past the 5.00 minimum.
        assertTrue(text(101), trip("LastKnownPrice") > 6.5);

        // A screen starts again: the service stops and takes its notification with it.
        Trip.online();
        Host.runServices();
        assertTrue(Utilities.isApplicationInForeground);
        // The notification is gone only after runServices has processed the stop.
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void anOfferInTheBackgroundRingsUntilTheCountdownEndsAndOpensWhenTapped()
    {
        ActivityController<MainActivity> main = Trip.online();
        background(main);
        assertEquals("Current status: Available", text(101));
        // With a countdown of 5, the waits below fit it: at least two rings within 4.5 s of the
        // notification, then withdrawal within 4 s more.
        Utilities.lastLoginResponsePayload.setCountdown(5);

        // Left standing, the offer rings every 3 s and is withdrawn when the countdown ends.
        Host.operator("dispatch", "{\"Vias\":0}");
        Host.waitFor(() -> "New Booking".equals(title(777)), 10000);
        // While an offer stands, it is held in Utilities.signalRReceiveMessage; the withdrawal is
        // detected by that field going back to null.
        assertNotNull(Utilities.signalRReceiveMessage);
        Host.waitFor(() -> rings.get() >= 2, 4500);
        Host.waitFor(() -> Utilities.signalRReceiveMessage == null, 4000);
        assertNull(shadowOf(notifications).getNotification(777));
        // Withdrawal also clears the ring timer, so no ring outlives the offer.
        assertNull(SignalRService.mNotificationSoundTimer);
        // Withdrawing the offer leaves the status notification as it was.
        assertEquals("Current status: Available", text(101));

        // An offer that comes while another stands gets its own countdown: the first one's end
        // leaves it standing. Tapped, it opens on the map, ready to be accepted.
        Trip.dispatch("{\"Vias\":0}");
        Host.waitFor(() -> "New Booking".equals(title(777)), 10000);
        // The second offer comes 3 s after the first. At 6 s the first offer's 5-unit countdown
        // has run out, while the second one's has not.
        Host.runFor(3000);
        String orderId = Trip.dispatch("{\"Vias\":0}");
        // The wait is for the second offer by its orderId, so the standing message must have been
        // replaced and not kept from the first.
        Host.waitFor(() -> Utilities.signalRReceiveMessage != null && orderId.equals(Utilities.signalRReceiveMessage.getOrderId()), 10000);
        Host.runFor(3000);
        assertNotNull(Utilities.signalRReceiveMessage);
        // The tap intent is read before the screen is destroyed, as a user would tap while the app
        // is in the background.
        Intent intent = tap(777);
        main.destroy();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Running the services after the new screen starts lets the service stop, which removes
        // both 777 and 101.
        Host.runServices();
        assertTrue(Trip.top(opened.get()) instanceof NewJobBookingFragment);
        assertEquals("Paddington Station, Praed Street, London", ((TextView) opened.get().findViewById(R.id.textView_newJobPickup)).getText().toString());
        assertNull(shadowOf(notifications).getNotification(777));
        assertNull(shadowOf(notifications).getNotification(101));
        opened.get().findViewById(R.id.button_newJobAccept).performClick();
        Host.waitFor(() -> "DrivingToPickup".equals(Utilities.mDriverStatus), 10000);
        // Accepting from the reopened screen reaches the server: the order's status there becomes
        // "Accept".
        assertEquals("Accept", Trip.order(orderId).get("Status").getAsString());
    }

    @Test
    public void aTimelyOfferTappedInTheBackgroundOpensOnceItsSettingsCome()
    {
        ActivityController<MainActivity> main = Trip.online();
        background(main);
        // With the Timely payment model, the price field should show the model name instead of an
        // amount.
        Trip.dispatch("{\"PaymentModel\":\"Timely\",\"Vias\":0}");
        Host.waitFor(() -> "New Booking".equals(title(777)), 10000);
        Intent intent = tap(777);
        main.destroy();

        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // This is a wait and not an immediate check, because the offer screen appears only once
        // the settings have arrived.
        Host.waitFor(() -> Trip.top(opened.get()) instanceof NewJobBookingFragment, 10000);
        assertEquals("Timely", ((TextView) opened.get().findViewById(R.id.textView_newJobPrice)).getText().toString());
    }

    @Test
    public void anUpdateAndACancelWhileDrivingInTheBackgroundComeAs778AndOutlastTheFareTicks()
    {
        ActivityController<MainActivity> main = Trip.online();
        String orderId = Trip.accept(main.get(), "{\"Vias\":0}");
        Trip.onBoard(main.get());
        background(main);
        main.destroy();

        Host.operator("update", "{\"OrderId\":\"" + orderId + "\",\"ToLocation\":\"Waterloo Station, London\",\"ToLocationLatLong\":\"51.5033,-0.1145\",\"ToLocationPostcode\":\"SE1 8SW\"}");
        Host.waitFor(() -> "Booking is updated".equals(title(778)), 10000);
        // The update has been received but its dialog has not yet been seen, so the screen opened
        // from the tap must still show it.
        assertFalse(Utilities.isOrderUpdatedDialogSeen);
        // Past the next fare tick, the saved job still has the update.
        Host.runFor(11000);
        JsonObject job = Trip.savedJob().getAsJsonObject("Payload");
        assertEquals("Waterloo Station, London", job.get("ToLocation").getAsString());
        assertEquals("51.5033,-0.1145", job.get("ToLocationLatLong").getAsString());

        // Tapped, it opens the map, which tells of the update and shows the new drop-off.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap(778)).setup();
        Host.runServices();
        assertNull(shadowOf(notifications).getNotification(778));
        // The latest dialog is the one the reopened map shows for the update.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.jobUpdatedDialogMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView dropOff = opened.get().findViewById(R.id.textView_destinationAddress);
        Host.waitFor(() -> "Waterloo Station, London".equals(dropOff.getText().toString()), 5000);
        // The meter runs on: a mile driven after the tap is on the trip.
        double before = trip("LastKnownDistance");
        // 0.0145° of latitude is about one mile, so the wait asks for more than 0.9 added to the
        // distance.
        Trip.fix(Trip.LAT + 0.0145, Trip.LNG);
        Host.waitFor(() -> trip("LastKnownDistance") > before + 0.9, 12000);

        // A cancel in the background outlasts the fare ticks too; tapped, OK drops the job.
        background(opened);
        Host.operator("cancel", "{\"OrderId\":\"" + orderId + "\"}");
        Host.waitFor(() -> "Booking is cancelled".equals(title(778)), 10000);
        Host.runFor(11000);
        // CancelJob is saved as the string "true", and the job itself stays saved until OK is
        // pressed.
        assertEquals("true", Trip.savedJob().getAsJsonObject("Payload").get("CancelJob").getAsString());
        opened.destroy();
        // A third screen, built from the cancel notification's tap, must show the cancel dialog.
        Robolectric.buildActivity(MainActivity.class, tap(778)).setup();
        Host.runServices();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.jobCancelledDialogMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the app and the server have to reach Available; pressing OK alone does not satisfy
        // the wait.
        Host.waitFor(() -> "Available".equals(Utilities.mDriverStatus) && "Available".equals(Trip.status()), 12000);
        assertNull(Trip.savedJob());
        assertEquals("Cancelled", Trip.order(orderId).get("Status").getAsString());
    }

    @Test
    public void noServiceWhileNoDriverIsSignedIn()
    {
        ActivityController<MainActivity> main = Trip.online();
        // A driver id of "0" counts as no signed-in driver, so stopping the screen starts no
        // service.
        Utilities.saveData(app, Utilities.DRIVER_ID, "0");
        main.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());

        Utilities.removeData(app, Utilities.DRIVER_ID);
        // With the id removed entirely, even a stopped login screen starts no service.
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
