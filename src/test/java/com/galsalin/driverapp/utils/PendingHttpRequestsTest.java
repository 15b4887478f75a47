/*
 * Tests Utilities.pendingHttpRequests: a failed order-progress post is kept in memory and in
 * shared preferences under "pendingHttpRequests", and the next driver-status ping sends it again.
 * A server outage is switched on and off with Host.operator("outage"), and tearDown switches it
 * off so the next test starts with a server that answers. Trip.order shows what the server
 * actually holds, to tell a kept request apart from one that was applied.
 */
package com.galsalin.driverapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.objects.PendingHttpRequest;
import com.galsalin.driverapp.requestPayloads.SendDriverStatusRequestPayload;
import com.galsalin.driverapp.services.SendOrderProgressService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PendingHttpRequestsTest
{
    Application app;

    @Before
    public void setUp()
    {
        Trip.reset();
        app = RuntimeEnvironment.getApplication();
        Trip.signIn();
    }

    @After
    public void tearDown()
    {
        Trip.restart();
        Host.operator("outage", "{\"On\":false}");
    }

    private Set<String> saved()
    {
        // This is null when nothing is stored. The tests use null to show that the set is removed
        // once the last kept request is gone.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getStringSet("pendingHttpRequests", null);
    }

    /** Ends the trip and completes it on the screen that ends a job. */
    private static void complete(MainActivity main)
    {
        main.findViewById(R.id.button_endTrip).performClick();
        // Idling the main looper lets the end-trip click put up the complete screen before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.button_completeJobComplete).performClick();
        Host.waitFor(() -> "Available".equals(Utilities.mDriverStatus), 10000);
    }

    @Test
    public void aCompleteTheServerMissedIsKeptOverARestartAndSentWithTheNextPings()
    {
        ActivityController<MainActivity> main = Trip.online();
        String orderId = Trip.accept(main.get(), "{\"Vias\":0}");
        Trip.onBoard(main.get());
        // The outage starts after onboarding, so the only request that fails is the complete.
        Host.operator("outage", "{\"On\":true}");
        complete(main.get());

        // The server still has the order in progress, so the complete exists only as the kept
        // request.
        assertEquals("InProgress", Trip.order(orderId).get("Status").getAsString());
        assertEquals(1, saved().size());
        PendingHttpRequest kept = new Gson().fromJson(saved().iterator().next(), PendingHttpRequest.class);
        assertEquals("/api/order/progress", kept.getUrl());
        assertTrue(kept.getJsonMessage().contains("\"OrderStatus\":\"Complete\""));

        // The app ends; the server answers again by the time the map is opened again.
        Host.runFor(500);
        main.pause().stop().destroy();
        // The restart comes while the server is still out. The kept complete has to survive in
        // preferences, not in memory.
        Trip.restart();
        Host.operator("outage", "{\"On\":false}");
        Trip.online();
        // The 12 s wait leaves room for the next ping to carry the kept complete.
        Host.waitFor(() -> "Complete".equals(Trip.order(orderId).get("Status").getAsString()), 12000);
        Host.waitFor(() -> saved() == null, 2000);
        assertTrue(Utilities.pendingHttpRequests.isEmpty());
        // No distance was driven, so the total is 5.0, the meter's minimum.
        assertEquals(5.0, Trip.order(orderId).get("TotalPrice").getAsDouble(), 0.001);
    }

    @Test
    public void onlyAFailedCompleteIsKeptOnceAndItIsDroppedWhenTheOrderIsAlreadyComplete()
    {
        ActivityController<MainActivity> main = Trip.online();
        String orderId = Trip.accept(main.get(), "{\"Vias\":0}");
        Host.operator("outage", "{\"On\":true}");
        Trip.onBoard(main.get());
        // Onboarding failed during the outage, yet nothing was kept: only the complete is kept.
        assertTrue(Utilities.pendingHttpRequests.isEmpty());
        assertNull(saved());

        complete(main.get());
        assertEquals(1, Utilities.pendingHttpRequests.size());
        String kept = Utilities.pendingHttpRequests.get(0).getJsonMessage();

        // The same request failing again is not kept twice; a ping while the server is out keeps it.
        AtomicReference<Bundle> reply = new AtomicReference<>();
        // Sends the order's progress again straight from the service, so the same request fails a
        // second time.
        app.startService(new Intent(app, SendOrderProgressService.class).putExtra("OrderId", orderId).putExtra("RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                reply.set(resultData);
            }
        }));
        Host.waitFor(() -> reply.get() != null, 10000);
        assertEquals("Something went wrong", reply.get().getString("error"));
        Utilities.sendDriverStatus(app, null);
        // The repeat failure and a ping during the outage still leave exactly one kept request, in
        // memory and in preferences.
        assertEquals(1, Utilities.pendingHttpRequests.size());
        assertEquals(1, saved().size());

        // Once the order is complete on the server, the next ping sends the kept one and drops it.
        Host.operator("outage", "{\"On\":false}");
        // Completes the order directly with Tip changed from "0.0" to "1.0". The kept copy still
        // carries 0.0, which shows whether it is later applied.
        HttpRequests.HttpPostRequests("/api/order/progress", kept.replace("\"Tip\":\"0.0\"", "\"Tip\":\"1.0\""));
        assertEquals("Complete", Trip.order(orderId).get("Status").getAsString());
        assertEquals(1, Utilities.pendingHttpRequests.size());
        Utilities.sendDriverStatus(app, null);
        // This ping finds the order already complete and drops the kept request.
        assertTrue(Utilities.pendingHttpRequests.isEmpty());
        assertNull(saved());
        // The tip stays 1.0, so the kept request with tip 0.0 was dropped and not applied over the
        // newer one.
        assertEquals("1.0", Trip.order(orderId).get("Tip").getAsString());
    }

    @Test
    public void onePingSendsEveryKeptRequest()
    {
        // Two kept status pings differ only in their status, so they are not treated as
        // duplicates.
        String ping = new Gson().toJson(new RequestMessage("none", "Driver", "Android v10.6.5", "op-100", "ok",
                "SendDriverStatusRequestPayload", new SendDriverStatusRequestPayload("op-100", "17", "NotAvailable", "51.5,-0.1", null)));
        Utilities.pendingHttpRequests.add(new PendingHttpRequest("/api/driver/status", ping));
        Utilities.pendingHttpRequests.add(new PendingHttpRequest("/api/driver/status", ping.replace("NotAvailable", "Available")));

        // A position is set directly, because no screen in this test supplies one.
        Utilities.currentPosition = new Location(LocationManager.GPS_PROVIDER);

        Utilities.sendDriverStatus(app, null);
        // A single sendDriverStatus call empties the list of both kept requests.
        assertTrue(Utilities.pendingHttpRequests.isEmpty());
    }
}
