package com.galsalin.driverapp.fragments;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts each test with the signed-in driver online on the map, and closes the map after it.
 */
public abstract class OnTheMap
{
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp()
    {
        Trip.reset();
        Trip.signIn();
        controller = Trip.online();
        main = controller.get();
    }

    @After
    public void tearDown()
    {
        Host.operator("outage", "{\"On\":false}");
        Host.stop();
        controller.pause().stop().destroy();
    }
}
