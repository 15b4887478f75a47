/*
 * Checks the app's fare and distance helpers against seeded operator settings, built as JSON
 * fragments and parsed with Gson into booking payloads. The builders `booking`, `meter` and
 * `timely` compose those fragments, and `price` and `timely` fill in distance and time before
 * asking `Utilities.calculatePrice`. The rounding mode and the current GPS fix are static fields
 * shared with the code under test. They are reset before and after each test, so no test sees
 * another's rounding or position. The meter-reading test advances Robolectric's main-looper clock
 * to control the elapsed seconds the app measures.
 */
package com.galsalin.driverapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The fare rules the jobs rest on and the time and distance helpers of the meter, on
 * MapFragmentTest's device, whose clock the app's packages read.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
    /** The seeded operator's meter: 4.00 for the first mile, 2.00 up to 10, 1.50 beyond; 0.30 a minute. */
    static final String METER = "\"DistanceUnit\":\"%s\",\"DriverMeterString\":{\"DriverPrices\":[{\"FromMile\":\"0\",\"ToMile\":\"1\",\"Rate\":\"4.00\"},"
            + "{\"FromMile\":\"1\",\"ToMile\":\"10\",\"Rate\":\"2.00\"},{\"FromMile\":\"10\",\"ToMile\":\"1000\",\"Rate\":\"1.50\"}],"
            + "\"WaitingTimeFee\":\"0.30\",\"MinimumPrice\":%s%s}";

    /** The seeded timely settings: 30-minute blocks at 20.00 with 10 miles each, 10 minutes of waiting included. */
    static final String TIMELY = "\"getTimelyBookingSettingsResponsePayload\":{\"OperatorTimelyBookingSetting\":{\"BlockDuration\":30,"
            + "\"PerBlockPrice\":20.0,\"PerBlockAllowedDistance\":10.0,\"InclusiveWaitingTime\":10,\"PerMinuteWaitingTimePrice\":0.5,"
            + "\"PerMileDistancePrice\":1.5},\"OperatorTimelyBookingRateUplifts\":[{\"VehicleType\":\"Estate\",\"UpliftPercent\":10.0},"
            + "{\"VehicleType\":\"MPV\",\"UpliftPercent\":25.0}]}";

    /**
     * Runs on both sides of every test because `roundFare` and `currentPosition` are statics that
     * would otherwise carry over to the next test.
     */
    @Before
    @After
    public void unroundedAndNoFix()
    {
        FlavourConstants.roundFare = Constants.doNotRoundFare;
        Utilities.currentPosition = null;
    }

    private static BookingResponsePayload booking(String json)
    {
        // The helpers pass bare field lists, so the braces are added once here to make one JSON
        // object.
        return new Gson().fromJson("{" + json + "}", BookingResponsePayload.class);
    }

    private static BookingResponsePayload meter(String unit, String minimum, String uplifts)
    {
        // `minimum` is a JSON literal, either null or a quoted price, and `uplifts` is a fragment
        // starting with a comma that lands inside the DriverMeterString object, after
        // MinimumPrice.
        return booking("\"PaymentModel\":\"Meter\"," + String.format(METER, unit, minimum, uplifts));
    }

    /**
     * Waiting, driving and distance are set on the parsed booking rather than in JSON, matching
     * how a running job accumulates them.
     */
    private static double timely(String minutesBooked, long waitingSeconds, long drivingSeconds, double miles, String specialRequests)
    {
        BookingResponsePayload booking = booking("\"PaymentModel\":\"Timely\",\"TimelyMinutesBooked\":\"" + minutesBooked
                + "\",\"SpecialRequests\":[" + specialRequests + "]," + TIMELY);
        booking.setLastKnownWaitingTimeInSeconds(waitingSeconds);
        booking.setLastKnownTimeInSeconds(drivingSeconds);
        booking.setLastKnownDistance(miles);
        return Utilities.calculatePrice(booking).getLastKnownPrice();
    }

    private static double price(BookingResponsePayload booking, double miles, long seconds)
    {
        booking.setLastKnownDistance(miles);
        booking.setLastKnownTimeInSeconds(seconds);
        return Utilities.calculatePrice(booking).getLastKnownPrice();
    }

    @Test
    public void meterChargesEachBandAtItsUpliftedRateAndCountsKmInKm()
    {
        BookingResponsePayload miles = meter("Miles", "null", "");
        assertEquals(2.00, Utilities.calculateMeterPrice(miles, 0.5), 1e-9);
        // Five miles are 1 mile at 4.00 plus 4 at 2.00, which makes 12.00. Twelve miles add 5 more
        // at 2.00 and 2 at 1.50, which makes 25.00.
        assertEquals(12.00, Utilities.calculateMeterPrice(miles, 5), 1e-9);
        assertEquals(25.00, Utilities.calculateMeterPrice(miles, 12), 1e-9);
        // The three uplifts are summed once onto each rate: 10 % + 5 % + 5 % make 2.00 into 2.40.
        BookingResponsePayload uplifted = meter("Miles", "null", ",\"BaseRateUpliftPercent\":\"10\",\"AccountUplift\":\"5\",\"TotalUplift\":\"5\"");
        // The rates become 4.80 and 2.40, so 4.80 + 4 × 2.40 = 14.40.
        assertEquals(14.40, Utilities.calculateMeterPrice(uplifted, 5), 1e-9);
        // 5 miles are 8.0467 km, read against the bands in km.
        assertEquals(4.00 + 7.0467 * 2.00, Utilities.calculateMeterPrice(meter("Km", "null", ""), 5), 1e-9);
    }

    @Test
    public void priceFollowsThePaymentModelWithTimeAndMinimumForTheMeter()
    {
        // Minutes are rounded to a tenth: 125 s are 2.1 minutes.
        assertEquals(1.05, Utilities.calculateTimePrice(125, 0.50), 1e-9);
        // 3 miles cost 4.00 + 2 × 2.00 = 8.00, and 720 s are 12 minutes at 0.30. The total of
        // 11.60 is above the 5.00 minimum, so it stands.
        assertEquals(8.00 + 3.60, price(meter("Miles", "\"5.00\"", ""), 3, 720), 1e-9);
        // 0.80 for distance plus 0.30 for time is 1.10, below the minimum, so the minimum is
        // charged. With a null minimum, the next line keeps 1.10.
        assertEquals(5.00, price(meter("Miles", "\"5.00\"", ""), 0.2, 60), 1e-9);
        assertEquals(0.80 + 0.30, price(meter("Miles", "null", ""), 0.2, 60), 1e-9);
        // A fixed booking returns its Price whatever the distance and time.
        assertEquals(24.00, price(booking("\"PaymentModel\":\"Fixed\",\"Price\":\"24.00\""), 30, 3600), 1e-9);
        // 1800 s and 5 miles stay within the 2 booked blocks, so only 2 × 20.00 is charged.
        assertEquals(40.00, timely("60", 0, 1800, 5, ""), 1e-9);
        // Without timely settings in the payload, the price comes out as zero.
        assertEquals(0, Utilities.calculateTimelyPrice(booking("\"PaymentModel\":\"Timely\",\"TimelyMinutesBooked\":\"60\"")), 1e-9);
    }

    @Test
    public void timelyChargesWholeBlocksBeyondTheBookingAndExtrasBeyondTheAllowances()
    {
        // 60 booked minutes are 2 blocks.
        assertEquals(40.00, timely("60", 600, 3600, 20, ""), 1e-9);
        // Driving past the booking starts a new block: 3601 s count as 61 minutes, 3 blocks as 90 do.
        assertEquals(60.00, timely("60", 0, 3601, 0, ""), 1e-9);
        // 5400 s are exactly 90 minutes, three blocks; one second more needs a fourth block.
        assertEquals(60.00, timely("60", 0, 5400, 0, ""), 1e-9);
        assertEquals(80.00, timely("60", 0, 5401, 0, ""), 1e-9);
        // Waiting by the started minute beyond the 10 included; miles beyond 10 a booked block.
        assertEquals(40.50, timely("60", 601, 0, 0, ""), 1e-9);
        // Two blocks allow 20 miles, so the 2 extra miles at 1.50 add 3.00.
        assertEquals(43.00, timely("60", 0, 0, 22, ""), 1e-9);
        // Only the operator's first uplift whose vehicle type is requested applies, to every part.
        assertEquals(47.85, timely("60", 601, 0, 22, "\"MPV\",\"Estate\""), 1e-9);
    }

    @Test
    public void roundingCodesRoundTheMeterAndTimePrices()
    {
        BookingResponsePayload uplifted = meter("Miles", "null", ",\"BaseRateUpliftPercent\":\"10\"");
        // With 10 %, the rates are 4.40 and 2.20, so 4.40 + 4 × 2.20 = 13.20. The three modes then
        // give 13, 14 and 13.
        assertEquals(13.20, Utilities.calculateMeterPrice(uplifted, 5), 1e-9);
        FlavourConstants.roundFare = Constants.roundFareDownToPound;
        assertEquals(13, Utilities.calculateMeterPrice(uplifted, 5), 0);
        // The 1.05 time price is rounded down to 1 here and up to 2 below.
        assertEquals(1, Utilities.calculateTimePrice(125, 0.50), 0);
        FlavourConstants.roundFare = Constants.roundFareUpToPound;
        assertEquals(14, Utilities.calculateMeterPrice(uplifted, 5), 0);
        assertEquals(2, Utilities.calculateTimePrice(125, 0.50), 0);
        FlavourConstants.roundFare = Constants.roundFareToTheNearestPound;
        assertEquals(13, Utilities.calculateMeterPrice(uplifted, 5), 0);
    }

    @Test
    public void meterReadingAddsTheWholeSecondsAndTheRoundedMilesSinceTheLastOne()
    {
        SignalRReceiveMessage job = new Gson().fromJson("{\"Payload\":{\"PaymentModel\":\"Meter\"," + String.format(METER, "Miles", "\"5.00\"", "") + "}}", SignalRReceiveMessage.class);
        // With no current fix, the call leaves the job without last coordinates.
        Utilities.calculateDistanceAndPrice(RuntimeEnvironment.getApplication(), job);
        assertNull(job.getPayload().getLastKnownCoords());

        Utilities.currentPosition = at(51.5160);
        job.getPayload().setLastKnownTimeMillis(SystemClock.uptimeMillis());
        // 2999 ms of looper time give 2 whole seconds, so the fraction is dropped. The price of
        // 5.00 is the minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        Utilities.calculateDistanceAndPrice(RuntimeEnvironment.getApplication(), job);
        assertEquals(0, job.getPayload().getLastKnownDistance(), 0);
        assertEquals(2, job.getPayload().getLastKnownTimeInSeconds());
        assertEquals(5.00, job.getPayload().getLastKnownPrice(), 1e-9);
        // 1.0003 miles north count as 1.00; 7 m more count as nothing.
        Utilities.currentPosition = at(51.5160 + 0.01447);
        Utilities.calculateDistanceAndPrice(RuntimeEnvironment.getApplication(), job);
        // The second fix is about 7 m further on, which adds nothing after rounding.
        Utilities.currentPosition = at(51.5160 + 0.01453);
        Utilities.calculateDistanceAndPrice(RuntimeEnvironment.getApplication(), job);
        assertEquals(1.00, job.getPayload().getLastKnownDistance(), 1e-9);
        // The saved data under this key is the Gson JSON of the whole message after the last
        // reading.
        assertEquals(new Gson().toJson(job), Utilities.getSaveData(RuntimeEnvironment.getApplication(), "JOB_BOOKING_JSON"));
    }

    @Test
    public void distanceUnitsAndMalformedPoints()
    {
        // Miles are checked as kilometres times 0.621371.
        assertEquals(Utilities.distanceBetweenTwoCoords(51.5154, -0.1755, 51.5081, -0.0759, 'K') * 0.621371,
                Utilities.distanceBetweenTwoCoords(51.5154, -0.1755, 51.5081, -0.0759, 'M'), 1e-9);
        // Any unit character other than K and M, such as N, gives 0 here.
        assertEquals(0, Utilities.distanceBetweenTwoCoords(51.5154, -0.1755, 51.5081, -0.0759, 'N'), 0);
        assertEquals(new LatLng(51.5154, -0.1755), Utilities.latLongStringToLatLng("51.5154,-0.1755"));
        try
        {
            // A string without a comma fails on the missing second part instead of returning null.
            Utilities.latLongStringToLatLng("51.5154");
            fail();
        }
        catch (ArrayIndexOutOfBoundsException expected)
        {
        }
    }

    /**
     * Every fix keeps the same longitude on the GPS provider, so distance comes only from
     * latitude.
     */
    private static Location at(double lat)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-0.1760);
        return location;
    }
}
