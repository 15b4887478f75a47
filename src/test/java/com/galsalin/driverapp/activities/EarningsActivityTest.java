/*
 * Drives the earnings screen under Robolectric. Each test signs in through Trip, opens the screen
 * from the home screen's Earnings row, taps a period button and reads the order count, fare total
 * and commission total once the progress dialog closes. Extra completed orders are added through
 * Host.operator before the screen opens, and the outage switch makes a fetch fail. The controller,
 * Host, the outage switch and the default time zone outlive a single test, so tearDown undoes each
 * of them.
 */
package com.galsalin.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EarningsActivityTest
{
    /**
     * Kept so tearDown can take the screen through pause, stop and destroy. It stays null when a
     * test fails before openEarnings, hence the null check there.
     */
    ActivityController<EarningsActivity> controller;
    EarningsActivity earnings;
    /**
     * Captured when the test object is built, before any test changes the default zone, so
     * tearDown can put it back.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp()
    {
        Trip.reset();
    }

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        Host.stop();
        Host.operator("outage", "{\"On\":false}");
        TimeZone.setDefault(zone);
    }

    /** Signs in, and from the home screen the Earnings row opens the earnings screen. */
    private void openEarnings()
    {
        Intent next = shadowOf(Trip.login().get()).getNextStartedActivity();
        // Cleared before the home screen is built so the login notifications dialog is not put
        // over it.
        Utilities.showLoginNotifications = false;
        NavigationActivity home = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();

        home.findViewById(R.id.linearLayout_earnings).performClick();
        controller = Robolectric.buildActivity(EarningsActivity.class, Host.started(home, EarningsActivity.class)).setup();
        earnings = controller.get();
    }

    /** Picks the period and waits for its answer; returns "count fare commission". */
    private String pick(int button)
    {
        earnings.findViewById(button).performClick();
        // The period's fetch runs while dlg shows. Waiting up to 10 s for it to close means the
        // three totals read next are this period's answer and not the previous one.
        Host.waitFor(() -> !earnings.dlg.isShowing(), 10000);
        return text(R.id.textView_ordersCount) + " " + text(R.id.textView_totalFare) + " " + text(R.id.textView_totalCommission);
    }

    private String text(int id)
    {
        return ((TextView) earnings.findViewById(id)).getText().toString();
    }

    private static void completed(int minutes, double fare, double commission)
    {
        // Minutes are relative to now and negative for the past, at 1440 minutes a day: -150 *
        // 1440 is 150 days back.
        Host.operator("dispatch", "{\"PickupInMinutes\":" + minutes + ",\"Status\":\"Complete\",\"TotalPrice\":" + fare + ",\"CommissionPrice\":" + commission + "}");
    }

    @Test
    public void eachPeriodShowsItsCompletedOrdersFaresAndCommission()
    {
        // Besides the seeded ones (12.00 two hours ago, 18.40 and 25.00 within the month, 22.60 two
        // months ago, a Cancelled and a NoShow within the month), completed orders about five
        // months, ten months and thirteen months ago.
        completed(-150 * 1440, 100, 10);
        completed(-300 * 1440, 200, 20);
        completed(-400 * 1440, 400, 40);
        // On a device west of UTC, so that the period's bounds must be sent in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        openEarnings();
        assertEquals("0 £0.00 £0.00", text(R.id.textView_ordersCount) + " " + text(R.id.textView_totalFare) + " " + text(R.id.textView_totalCommission));

        // Totals grow as the window widens. The day holds only 12.00. The month adds 18.40 and
        // 25.00 for 55.40, and three months adds 22.60 for 78.00. Six months adds the 100 from 150
        // days back for 178.00, and a year adds the 200 from 300 days back for 378.00, while the
        // 400 from 400 days back stays out. Each commission is a tenth of its fare.
        assertEquals("1 £12.00 £1.20", pick(R.id.button_periodDay));
        assertEquals("3 £55.40 £5.54", pick(R.id.button_periodMonth));
        assertEquals("4 £78.00 £7.80", pick(R.id.button_periodThreeMonths));
        assertEquals("5 £178.00 £17.80", pick(R.id.button_periodSixMonths));
        assertEquals("6 £378.00 £37.80", pick(R.id.button_periodYear));
        assertEquals(View.GONE, earnings.findViewById(R.id.textView_earningsError).getVisibility());
    }

    @Test
    public void aPeriodWithNoneShowsZerosAndAFailedFetchItsMessage()
    {
        // Cancelling order 1007 removes the 12.00 order, so the day then shows zeros and the month
        // shows 18.40 + 25.00 = 43.40 over two orders.
        Host.operator("update", "{\"OrderId\":\"1007\",\"Status\":\"Cancelled\"}");
        openEarnings();

        assertEquals("0 £0.00 £0.00", pick(R.id.button_periodDay));
        assertEquals(View.GONE, earnings.findViewById(R.id.textView_earningsError).getVisibility());

        assertEquals("2 £43.40 £4.34", pick(R.id.button_periodMonth));
        Host.operator("outage", "{\"On\":true}");
        // With the outage on, the failed fetch resets the totals to zeros and shows the error
        // text, rather than keeping the month's figures.
        assertEquals("0 £0.00 £0.00", pick(R.id.button_periodYear));
        TextView error = earnings.findViewById(R.id.textView_earningsError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Something went wrong", error.getText().toString());
    }
}
