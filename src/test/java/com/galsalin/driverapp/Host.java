package com.galsalin.driverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.galsalin.driverapp.fragments.MapFragment;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plays the device's host for the app under Robolectric: runs the services the app starts and
 * stops, lets the main looper run what the worker threads post to it, sets back what a test left
 * in the app's static state, and talks to the replacement server's operator side.
 */
public final class Host
{
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId = 0;

    private Host() {
    }

    /**
     * Forgets what the previous test left: its services (Robolectric gives each test a new
     * application), its connection and timers, and the app's static state, as at the app's start.
     */
    public static void reset()
    {
        stop();
        Utilities.toReconnect = true;
        Utilities.mGoogleApiClient = null;
        Utilities.currentPosition = null;
        Utilities.mDriverStatus = "NotAvailable";
        Utilities.signalRReceiveMessage = null;
        Utilities.currentFareAdditions = null;
        Utilities.lastLoginResponsePayload = null;
        Utilities.isDriverActive = null;
        Utilities.isEmergency = false;
        Utilities.isOrderUpdatedDialogSeen = true;
        Utilities.isApplicationInForeground = true;
        Utilities.pendingHttpRequests = new ArrayList<>();
        Utilities.pendingHttpRequestsSaved = false;
        Utilities.showLoginNotifications = false;
        Utilities.reloadDocumentsList = false;
        Utilities.driverProfileImage = null;
        Utilities.passengerProfileImage = null;
        Utilities.croppedImage = null;
        ActiveActivitiesTracker.activeActivitiesNumber = 0;
        MapFragment.googleMap = null;
        running.clear();
    }

    /**
     * Stops the SignalR connection and the timers the app left running. Reconnecting is switched
     * off first, else the stop would start a retry timer on a connection that is gone.
     */
    public static void stop()
    {
        Utilities.toReconnect = false;
        if (SignalRService.connection != null)
            SignalRService.connection.stop();
        SignalRService.connection = null;
        for (Timer timer : new Timer[] {Utilities.mStatusTimer, Utilities.signalRTimer, SignalRService.cancelNotificationTimer})
            if (timer != null)
                timer.cancel();
        Utilities.mStatusTimer = null;
        Utilities.signalRTimer = null;
        SignalRService.cancelNotificationTimer = null;
        SignalRService.stopSoundTimer();
    }

    /** Starts each service the app asked for, and destroys each one it stopped. */
    public static void runServices()
    {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null)
            {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = application.getNextStoppedService()) != null)
        {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null)
                controller.destroy();
        }
    }

    /** Runs services and the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out after " + timeoutMillis + " ms");
            sleep(20);
        }
    }

    /** Runs services and the main looper for the given real time. */
    public static void runFor(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** The next screen the activity started, which must be of that class: its intent. */
    public static Intent started(Activity activity, Class<? extends Activity> screen)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Posts JSON to the replacement server's operator side and returns its answer. */
    public static String operator(String path, String json)
    {
        try
        {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://backend.example/operator/" + path).openConnection();
            connection.setRequestMethod(json == null ? "GET" : "POST");
            if (json != null)
            {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream())
                {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream is = connection.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                is.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            throw new AssertionError("operator/" + path, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name)
    {
        try
        {
            return (Class<? extends Service>) Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
