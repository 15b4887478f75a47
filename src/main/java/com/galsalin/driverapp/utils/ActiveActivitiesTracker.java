package com.galsalin.driverapp.utils;

import com.galsalin.driverapp.application.DriverApplication;

/**
 * Counts activities that have started and not yet stopped. The application's onStart runs when the
 * count goes from 0 to 1 and onStop when it goes from 1 to 0, which gives app-level foreground and
 * background callbacks.
 */
public class ActiveActivitiesTracker
{
    // Current number of active activities
    public static int activeActivitiesNumber = 0;

    public static void activityStarted()
    {
        if (activeActivitiesNumber == 0) {
            DriverApplication.getInstance().onStart();
        }

        activeActivitiesNumber++;
        Utilities.isApplicationInForeground = true;
    }

    public static void activityStopped()
    {
        activeActivitiesNumber--;
        if (activeActivitiesNumber == 0) {
            DriverApplication.getInstance().onStop();
        }
    }
}
