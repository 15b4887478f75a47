package com.galsalin.driverapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plays the device's host for the app under Robolectric: runs the services the app starts and
 * stops, lets the main looper run what the worker threads post to it, and talks to the
 * replacement server's operator side.
 */
public final class Host
{
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId = 0;

    private Host() {
    }

    /** Forgets the services of the previous test; Robolectric gives each test a new application. */
    public static void reset()
    {
        running.clear();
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
