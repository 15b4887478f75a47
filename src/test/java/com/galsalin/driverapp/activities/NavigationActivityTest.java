/*
 * Covers the home screen after sign-in: location permission and status pings, and the Go Online
 * button that follows the account state in each ping's reply. It also covers the offline banner,
 * the emergency toggle, the login notifications dialog, the profile picture's pick, crop and
 * upload, and sign-out. Pings are observed through the server's StatusLog: ping feeds a fix
 * through Trip, and waitForPing scans the log from a given index for an entry at that position
 * that passes a predicate. setUp grants location so Trip.home needs no answer to a permission
 * request, and tearDown lifts any outage before Host.reset.
 */
package com.galsalin.driverapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.utils.imageCropper.CropActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.function.Predicate;

import microsoft.aspnet.signalr.client.ConnectionState;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest
{
    NavigationActivity home;

    @Before
    public void setUp()
    {
        Trip.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown()
    {
        Host.operator("outage", "{\"On\":false}");
        Host.reset();
    }

    /** Gives a fix and returns the first ping the server logs from that position. */
    private static JsonObject ping(double lat, double lng)
    {
        // The log size before the fix marks where new entries start, so an earlier ping at the
        // same position is not taken for this one.
        int before = statusLog().size();
        Trip.fix(lat, lng);
        // The position key is the two doubles joined by Java string concatenation: 51.5074 and
        // -0.1278 give "51.5074,-0.1278", which must equal the logged LatLon.
        return waitForPing(before, lat + "," + lng, ping -> true);
    }

    /** Waits for a ping from the position, logged at or after the given index, that matches. */
    private static JsonObject waitForPing(int from, String at, Predicate<JsonObject> matches)
    {
        // A one-element array, because the lambda cannot assign a local. Once an entry is found
        // the loop stops, so the first match is kept.
        JsonObject[] found = new JsonObject[1];
        Host.waitFor(() -> {
            JsonArray log = statusLog();
            for (int i = from; i < log.size() && found[0] == null; i++)
            {
                JsonObject ping = log.get(i).getAsJsonObject();
                if (at.equals(ping.get("LatLon").getAsString()) && matches.test(ping))
                    found[0] = ping;
            }
            return found[0] != null;
        }, 13000);
        return found[0];
    }

    private static JsonArray statusLog()
    {
        // Read afresh on each poll so entries logged during the wait are seen.
        return Trip.server().getAsJsonArray("StatusLog");
    }

    private String text(int id)
    {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int background(View view)
    {
        // Compares the resource a background was created from, such as R.drawable.blue_button,
        // rather than its pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheDriverAndAsksForLocationThenPingsNotAvailableWithTheFix()
    {
        // As on a fresh install: nothing granted until the home screen asks.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        home = Trip.home();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(location, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Robolectric records the request but does not answer it, so the test grants the
        // permissions and delivers the result itself, as the system would after the driver agrees.
        home.onRequestPermissionsResult(asked.requestCode, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals("Sam Driver", text(R.id.textView_driverName));
        assertEquals("driver@example.com", text(R.id.textView_driverEmail));
        assertEquals("+44 7700 900017", text(R.id.textView_driverMobile));
        assertEquals("v10.6.5", text(R.id.textView_appVersion));
        // Until a ping reply gives the account state, the button reads STATUS IS LOADING.
        assertEquals("STATUS IS LOADING...", text(R.id.button_goOnline));

        JsonObject ping = ping(51.5074, -0.1278);
        // The fix is kept in Utilities.currentPosition as well as sent.
        assertEquals(51.5074, Utilities.currentPosition.getLatitude(), 0);
        assertEquals("17", ping.get("DriverId").getAsString());
        assertEquals("NotAvailable", ping.get("DriverStatus").getAsString());
        Host.waitFor(() -> "GO ONLINE".equals(text(R.id.button_goOnline)), 10000);
        assertEquals(R.drawable.blue_button, background(home.findViewById(R.id.button_goOnline)));

        // With no new fix the timer keeps pinging from the last position, every 10 s.
        LocalDateTime first = LocalDateTime.parse(ping.get("Time").getAsString());
        // Scans from 0 for a ping at the same spot at least 9 s after the first. With no new fix
        // fed, only a timer ping can give that; 9 rather than 10 leaves slack in the logged times.
        waitForPing(0, "51.5074,-0.1278", later -> !LocalDateTime.parse(later.get("Time").getAsString()).isBefore(first.plusSeconds(9)));
    }

    @Test
    public void goOnlineFollowsTheAccountStateTheServerAnswers()
    {
        // Escaped once for Java and once for JSON, so the reason reaches the screen with Documents
        // in plain double quotes, as asserted below.
        Host.operator("driver", "{\"Active\":false,\"Reason\":\"Insurance expired, see \\\"Documents\\\"\"}");
        home = Trip.home();
        Button goOnline = home.findViewById(R.id.button_goOnline);
        TextView reason = home.findViewById(R.id.textView_inactiveReason);

        // Unknown status: Go Online does nothing.
        goOnline.performClick();
        assertNull(shadowOf(home).peekNextStartedActivity());

        // The reply to this ping carries the inactive state, which turns the button red and shows
        // the reason.
        ping(51.5074, -0.1278);
        Host.waitFor(() -> "ACCOUNT IS INACTIVE".equals(goOnline.getText().toString()), 10000);
        assertEquals("Insurance expired, see \"Documents\"", reason.getText().toString());
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals(R.drawable.red_button, background(goOnline));
        // An inactive account keeps Go Online from starting anything.
        goOnline.performClick();
        assertNull(shadowOf(home).peekNextStartedActivity());

        // Reactivation shows only after another reply, so a fresh fix at a new position is sent to
        // get one.
        Host.operator("driver", "{\"Active\":true}");
        ping(51.5090, -0.1300);
        Host.waitFor(() -> "GO ONLINE".equals(goOnline.getText().toString()), 10000);
        assertEquals(View.INVISIBLE, reason.getVisibility());
        goOnline.performClick();
        // Host.started is handed MainActivity as the screen this click should open.
        Host.started(home, MainActivity.class);
    }

    @Test
    public void showsTheNoInternetBannerAndKeepsTheDriverHomeWhileOffline()
    {
        home = Trip.home();
        ping(51.5074, -0.1278);
        Host.waitFor(() -> "GO ONLINE".equals(text(R.id.button_goOnline)), 10000);
        View banner = home.findViewById(R.id.textView_noInternetConnection);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Idling a second of main-looper time lets any posted connectivity check run before the
        // banner is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());

        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the shadow reports no connection; the original is kept so
        // it can be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While offline, Go Online shows a toast and starts nothing.
        home.findViewById(R.id.button_goOnline).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void emergencyTogglesThePingsAndBlocksGoingOnline()
    {
        home = Trip.home();
        ping(51.5074, -0.1278);
        Button emergency = home.findViewById(R.id.button_emergency);
        Button goOnline = home.findViewById(R.id.button_goOnline);
        Host.waitFor(() -> "GO ONLINE".equals(goOnline.getText().toString()), 10000);
        assertEquals("EMERGENCY OFF", emergency.getText().toString());

        emergency.performClick();
        assertEquals("EMERGENCY ON", emergency.getText().toString());
        // On means a red filled background with white text; turning it off goes back to a red
        // outline with red text.
        assertEquals(R.drawable.red_button, background(emergency));
        assertEquals(ContextCompat.getColor(home, R.color.white), emergency.getCurrentTextColor());
        // Each toggle changes the status of later pings, so a fresh fix confirms Emergency here
        // and NotAvailable after switching off.
        assertEquals("Emergency", ping(51.5090, -0.1300).get("DriverStatus").getAsString());
        goOnline.performClick();
        // Emergency blocks going online with a toast.
        assertEquals("Please, get out of emergency!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).peekNextStartedActivity());

        emergency.performClick();
        assertEquals("EMERGENCY OFF", emergency.getText().toString());
        assertEquals(R.drawable.red_stroke, background(emergency));
        assertEquals(ContextCompat.getColor(home, R.color.myred), emergency.getCurrentTextColor());
        assertEquals("NotAvailable", ping(51.5110, -0.1320).get("DriverStatus").getAsString());
    }

    @Test
    public void showsTheLoginNotificationsUntilTheDriverClosesThem()
    {
        home = Trip.home();
        DialogFragment notifications = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("loginNotificationsFragment");
        // Not cancelable, so only the OK button closes it.
        assertFalse(notifications.isCancelable());
        ViewGroup list = notifications.getView().findViewById(R.id.linearLayout_loginNotificationsList);
        // Four rows; the warning's title sits at index 2 in red and its text at index 3.
        assertEquals(4, list.getChildCount());
        TextView warning = (TextView) list.getChildAt(2);
        assertEquals("Warning", warning.getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.myred), warning.getCurrentTextColor());
        assertEquals("Your PCO licence expires in 10 days.", ((TextView) list.getChildAt(3)).getText().toString());

        notifications.getView().findViewById(R.id.button_loginNotificationsOk).performClick();
        // Idle so the fragment's removal is carried out before the manager is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("loginNotificationsFragment"));
        // OK also clears the flag that puts the dialog up.
        assertFalse(Utilities.showLoginNotifications);
    }

    /** Taps the picture, picks a 300x200 PNG from the app's cache and crops it; returns the crop's intent. */
    private Intent pickAndCrop() throws IOException
    {
        home.findViewById(R.id.imageView_profileImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The profile picture's picker uses request code 200 and a chooser intent.
        assertEquals(200, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        File file = new File(home.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The picture is 300x200, so the crop has to cut a square; the result checked by the
            // caller is 200x200, the shorter side.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the chooser with the file's URI makes home start CropActivity with it.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = Host.started(home, CropActivity.class);
        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        cropActivity.findViewById(R.id.button_crop).performClick();
        // The crop screen ends with RESULT_OK. Its intent is returned so the caller delivers the
        // result to home when it chooses, for example after starting an outage.
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        return crop;
    }

    private Bitmap shownPicture()
    {
        return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageView_profileImage)).getDrawable()).getBitmap();
    }

    private String signInAndWaitForThePicture()
    {
        // Granted before the home screen is built; the screen then loads the seeded picture, 16
        // pixels wide.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home = Trip.home();
        Host.waitFor(() -> ((ImageView) home.findViewById(R.id.imageView_profileImage)).getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals(16, shownPicture().getWidth());
        // The server's stored image, returned so a test can tell whether an upload replaced it.
        return Trip.server().getAsJsonObject("Driver").get("Image").getAsString();
    }

    @Test
    public void picksCropsUploadsAndShowsTheProfilePicture() throws IOException
    {
        String seeded = signInAndWaitForThePicture();
        Intent crop = pickAndCrop();
        assertEquals(200, Utilities.croppedImage.getWidth());
        assertEquals(200, Utilities.croppedImage.getHeight());

        // Delivering the crop result makes home upload the cropped image and show it; the picture
        // turns 200 wide once that is done.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
        Host.waitFor(() -> shownPicture().getWidth() == 200, 10000);
        assertEquals(200, shownPicture().getHeight());
        assertNotEquals(seeded, Trip.server().getAsJsonObject("Driver").get("Image").getAsString());
    }

    @Test
    public void aFailedUploadKeepsThePictureAndSaysSo() throws IOException
    {
        String seeded = signInAndWaitForThePicture();
        Intent crop = pickAndCrop();
        // Started after cropping and before the result is delivered, so only the upload meets the
        // outage.
        Host.operator("outage", "{\"On\":true}");

        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed after the failure, and the old 16-wide picture stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(16, shownPicture().getWidth());
        Host.operator("outage", "{\"On\":false}");
        assertEquals(seeded, Trip.server().getAsJsonObject("Driver").get("Image").getAsString());
    }

    @Test
    public void signsOutAfterAskingAndReturnsToTheSignInScreen()
    {
        home = Trip.home();
        // The server knows the connection from a ping; the sign-out ping names driver "0".
        Host.waitFor(() -> Utilities.getSaveData(home, "connection_id") != null, 10000);
        // Any status reply completes the sign-out, so the driver says yes with no ping in flight:
        // the timer's pings are stopped and the reply to the fix's ping is in.
        Utilities.mStatusTimer.cancel();
        ping(51.5074, -0.1278);
        Host.waitFor(() -> "GO ONLINE".equals(text(R.id.button_goOnline)), 10000);

        home.findViewById(R.id.linearLayout_signout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // No keeps the driver signed in and home open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());

        // Back asks the same question as the Sign Out row.
        home.onBackPressed();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Log size taken before yes, so only the sign-out ping can match.
        int before = statusLog().size();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Signed out as driver "0"; the server tells the driver by the connection.
        JsonObject ping = waitForPing(before, "51.5074,-0.1278", sent -> "0".equals(sent.get("DriverId").getAsString()));
        assertEquals("NotAvailable", ping.get("DriverStatus").getAsString());
        // After that ping, home finishes and clears the saved driver, operator user and connection
        // id, and SignalR is disconnected.
        Host.waitFor(() -> home.isFinishing(), 10000);
        assertNull(Utilities.getSaveData(home, Utilities.DRIVER_ID));
        assertNull(Utilities.getSaveData(home, Utilities.OPERATOR_USER_ID));
        assertNull(Utilities.getSaveData(home, "connection_id"));
        assertEquals(ConnectionState.Disconnected, SignalRService.connection.getState());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new sign-in screen stays put rather than forwarding to home, since no driver is saved.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void signsOutEvenWhenTheServerCannotBeReached()
    {
        home = Trip.home();
        Host.waitFor(() -> Utilities.getSaveData(home, "connection_id") != null, 10000);
        ping(51.5074, -0.1278);
        // The outage starts after the connection is known and a ping has gone, so the sign-out
        // request fails.
        Host.operator("outage", "{\"On\":true}");

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out still completes on the device: home finishes, the driver id is cleared and
        // SignalR disconnects.
        Host.waitFor(() -> home.isFinishing(), 10000);
        assertNull(Utilities.getSaveData(home, Utilities.DRIVER_ID));
        assertEquals(ConnectionState.Disconnected, SignalRService.connection.getState());
    }
}
