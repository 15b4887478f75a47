/*
 * Holds the driver app's process-wide static state and the helpers built on it. These cover
 * shared-preferences storage in a file named after the package, timestamp strings, distance
 * conversion, fare calculation and driver status dispatch. A location tick flows through
 * calculateDistanceAndPrice: it adds the distance since the booking's last coordinates, advances
 * elapsed time with updateTime, reprices with calculatePrice and saves the booking JSON.
 * calculatePrice picks the fixed price, calculateTimelyPrice, or calculateMeterPrice plus
 * calculateTimePrice. sendDriverStatus reads saved driver data and the static status fields,
 * starts SendDriverStatusService and reposts queued HTTP requests. currentPosition must be set
 * before either of these does anything.
 */
package com.galsalin.driverapp.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.galsalin.driverapp.application.DriverApplication;
import com.galsalin.driverapp.objects.Coordinate;
import com.galsalin.driverapp.objects.FareAddition;
import com.galsalin.driverapp.objects.PendingHttpRequest;
import com.galsalin.driverapp.requestPayloads.DownloadDriverDocumentImageRequestPayload;
import com.galsalin.driverapp.requestPayloads.DownloadVehicleDocumentImageRequestPayload;
import com.galsalin.driverapp.requestPayloads.GetAllDriverDocumentTypesRequestPayload;
import com.galsalin.driverapp.requestPayloads.GetAllVehicleDocumentTypesRequestPayload;
import com.galsalin.driverapp.requestPayloads.GetPassengerProfilePictureRequestPayload;
import com.galsalin.driverapp.requestPayloads.GetProfilePictureRequestPayload;
import com.galsalin.driverapp.requestPayloads.GetTimelyBookingSettingsRequestPayload;
import com.galsalin.driverapp.requestPayloads.ListOrderDriverRequestPayload;
import com.galsalin.driverapp.requestPayloads.LoginRequestPayload;
import com.galsalin.driverapp.requestPayloads.SendDriverStatusRequestPayload;
import com.galsalin.driverapp.requestPayloads.SendOrderProgressRequestPayload;
import com.galsalin.driverapp.requestPayloads.UpdateOrderRequestPayload;
import com.galsalin.driverapp.requestPayloads.UploadDriverDocumentImageRequestPayload;
import com.galsalin.driverapp.requestPayloads.UploadProfilePictureRequestPayload;
import com.galsalin.driverapp.requestPayloads.UploadVehicleDocumentImageRequestPayload;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.responsePayloads.DownloadDriverDocumentImageResponsePayload;
import com.galsalin.driverapp.responsePayloads.DownloadVehicleDocumentImageResponsePayload;
import com.galsalin.driverapp.responsePayloads.GetAllDriverDocumentTypesResponsePayload;
import com.galsalin.driverapp.responsePayloads.GetAllVehicleDocumentTypesResponsePayload;
import com.galsalin.driverapp.responsePayloads.GetPassengerProfilePictureResponsePayload;
import com.galsalin.driverapp.responsePayloads.GetProfilePictureResponsePayload;
import com.galsalin.driverapp.responsePayloads.GetTimelyBookingSettingsResponsePayload;
import com.galsalin.driverapp.responsePayloads.ListOrderDriverResponsePayload;
import com.galsalin.driverapp.responsePayloads.LoginResponsePayload;
import com.galsalin.driverapp.responsePayloads.SendDriverStatusResponsePayload;
import com.galsalin.driverapp.responsePayloads.UploadDriverDocumentImageResponsePayload;
import com.galsalin.driverapp.responsePayloads.UploadVehicleDocumentImageResponsePayload;
import com.galsalin.driverapp.services.SendDriverStatusService;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Declared abstract and has only static members, so it is used through its class name; all fields
 * are shared, mutable state for the whole process.
 */
public abstract class Utilities
{
    /**
     * Keys for getSaveData, saveData and removeData; all values are stored as strings in the
     * preferences file named after the package.
     */
    public final static String CONNECTION_ID = "connection_id";
    public final static String DRIVER_ID = "driver_id";
    public final static String DRIVER_MOBILE = "driver_mobile";
    public final static String DRIVER_EMAIL = "driver_email";
    public final static String DRIVER_FIRST_NAME = "driver_first_name";
    public final static String DRIVER_LAST_NAME = "driver_last_name";
    public final static String OPERATOR_USER_ID = "operator_user_id";
    public final static String VEHICLE_ID = "vehicle_id";
    public final static String VEHICLE_REG_PLATE = "vehicle_reg_plate";
    public final static String LOGIN_PAYLOAD = "login_payload";
    public final static String LAST_KNOWN_DRIVER_STATUS = "last_known_driver_status";
    public final static String DRIVER_CAN_MODIFY_PRICES = "driver_can_modify_prices";
    public final static String OPERATOR_CURRENCY = "operator_currency";
    public static final String OPERATOR_ADVANCED_TIMEFRAME = "operator_advanced_timeframe";
    public static final String DRIVER_DOCUMENTS_LAST_EXPIRY_CHECK_DATETIME = "driver_document_last_expiry_check_datetime";

    /**
     * While true, sendDriverStatus sends "Emergency" as the status, but it still saves
     * mDriverStatus as the last known status.
     */
    public static boolean isEmergency = false;
    /**
     * Controls ETA handling in sendDriverStatus: "DrivingToPickup" and "DrivingToDestination" keep
     * ETA, the latter also attaches toLocationLatLong, and any other value resets ETA to 0.
     */
    public static String mDriverStatus = "NotAvailable";

    public static String driverAccountStatusErrorMessage;

    public static boolean applyLastKnownLocationFromBookingResponsePayload = true;
    public static boolean applyLastKnownTimeInSecondsFromBookingResponsePayload = false;

    /**
     * Requests reposted by sendDriverStatus from the last index down; written to preferences by
     * savePendingHttpRequests and replaced wholesale by getPendingHttpRequests.
     */
    public static ArrayList<PendingHttpRequest> pendingHttpRequests = new ArrayList<>();
    public static boolean isOrderUpdatedDialogSeen = true;

    public static ArrayList<FareAddition> currentFareAdditions;

    public static boolean isSquare = true;

    public static Bitmap croppedImage;

    public static Uri croppedImageUri;

    public static boolean broadcastNewCoords = true;

    public static Timer mStatusTimer;
    public static Timer mStatusTimerMapFragment;

    /**
     * Set when requests are loaded from preferences or reposted; once the list is empty,
     * sendDriverStatus deletes the stored set and clears this flag, so the delete happens once per
     * batch.
     */
    public static boolean pendingHttpRequestsSaved = false;

    /**
     * While null, sendDriverStatus only logs and calculateDistanceAndPrice returns its input
     * untouched.
     */
    public static Location currentPosition;

    /**
     * Assigned by initializeGoogleApiClient; null until that runs.
     */
    public static GoogleApiClient mGoogleApiClient;

    /**
     * Assigned by initializeLocationRequest; null until that runs.
     */
    public static LocationRequest mLocationRequest;

    public static String currentOrderId;

    public static SignalRReceiveMessage signalRReceiveMessage;

    /**
     * Rebuilt on every sendDriverStatus call; the intent started there carries only the result
     * receiver, not this payload.
     */
    public static SendDriverStatusRequestPayload sendDriverStatusRequestPayload;

    public static SendOrderProgressRequestPayload sendOrderProgressRequestPayload;

    public static UpdateOrderRequestPayload updateOrderRequestPayload;

    public static boolean showLoginNotifications = false;

    public static Timer signalRTimer;

    /**
     * Boxed so that null can stand apart from true and false.
     */
    public static Boolean isDriverActive = null;

    public static ListOrderDriverResponsePayload listOrderDriverResponsePayload;

    /**
     * Sent as a string with every driver status; forced to 0 unless the status is one of the two
     * driving statuses.
     */
    public static int ETA;

    /**
     * Attached to the status payload only while mDriverStatus is "DrivingToDestination".
     */
    public static String toLocationLatLong;

    public static Bitmap driverProfileImage;

    public static Bitmap passengerProfileImage;

    public static boolean reloadDocumentsList = false;

    // Flag to determine if application is in foreground or not
    public static boolean isApplicationInForeground = true;

    public static boolean toReconnect = true;

    /**
     * Each of these static slots keeps only the latest payload assigned to it, and any code in the
     * process can read or overwrite it.
     */
    public static LoginRequestPayload loginRequestPayload;
    public static LoginResponsePayload loginResponsePayload;
    public static LoginResponsePayload lastLoginResponsePayload;
    public static SendDriverStatusResponsePayload sendDriverStatusResponsePayload;
    public static GetProfilePictureRequestPayload getProfilePictureRequestPayload;
    public static GetProfilePictureResponsePayload getProfilePictureResponsePayload;
    public static GetPassengerProfilePictureRequestPayload getPassengerProfilePictureRequestPayload;
    public static GetPassengerProfilePictureResponsePayload getPassengerProfilePictureResponsePayload;
    public static GetTimelyBookingSettingsRequestPayload getTimelyBookingSettingsRequestPayload;
    public static GetTimelyBookingSettingsResponsePayload getTimelyBookingSettingsResponsePayload;
    public static GetAllDriverDocumentTypesRequestPayload getAllDriverDocumentTypesRequestPayload;
    public static GetAllDriverDocumentTypesResponsePayload getAllDriverDocumentTypesResponsePayload;
    public static DownloadDriverDocumentImageRequestPayload downloadDriverDocumentImageRequestPayload;
    public static DownloadDriverDocumentImageResponsePayload downloadDriverDocumentImageResponsePayload;
    public static UploadDriverDocumentImageRequestPayload uploadDriverDocumentImageRequestPayload;
    public static UploadDriverDocumentImageResponsePayload uploadDriverDocumentImageResponsePayload;
    public static ListOrderDriverRequestPayload listOrderDriverRequestPayload;
    public static GetAllVehicleDocumentTypesRequestPayload getAllVehicleDocumentTypesRequestPayload;
    public static GetAllVehicleDocumentTypesResponsePayload getAllVehicleDocumentTypesResponsePayload;
    public static DownloadVehicleDocumentImageRequestPayload downloadVehicleDocumentImageRequestPayload;
    public static DownloadVehicleDocumentImageResponsePayload downloadVehicleDocumentImageResponsePayload;
    public static UploadVehicleDocumentImageRequestPayload uploadVehicleDocumentImageRequestPayload;
    public static UploadVehicleDocumentImageResponsePayload uploadVehicleDocumentImageResponsePayload;
    public static UploadProfilePictureRequestPayload uploadProfilePictureRequestPayload;

    /**
     * Builds the client and stores it in mGoogleApiClient; connection and failure callbacks both
     * go to the DriverApplication singleton. The method does not connect the client.
     */
    public static void initializeGoogleApiClient(Context context)
    {
        // Build a new GoogleApiClient for the Fused Location Provider.
        Utilities.mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(DriverApplication.getInstance())
                .addOnConnectionFailedListener(DriverApplication.getInstance())
                .addApi(LocationServices.API)
                .build();
    }

    public static void initializeLocationRequest()
    {
        // Only the static field is set here; this method does not subscribe any client with the
        // request.
        Utilities.mLocationRequest = new LocationRequest();

        // Specify the maximum rate at which your application can handle location updates. you application can
        // handle updates no more then once every 10 seconds.
        mLocationRequest.setInterval(10000);

        // Explicitly set the fastest interval (rate) that your application can handle. You will receive location
        // updates no more than once every 5 seconds.
        mLocationRequest.setFastestInterval(5000);

        // Specify the priority for the location updates. The most accuracy during priority is PRIORITY_HIGH_ACCURACY.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the minimum displacement between location updates in meters. Location updates will be delivered
        // when app is at least 10 meters away from the previous location update.
        mLocationRequest.setSmallestDisplacement(10);
    }

    /**
     * Returns the string stored under key, or null when the key is absent or any exception occurs,
     * for example a null context failing on getApplicationContext.
     */
    public static String getSaveData(Context context, String key)
    {
        String data = null;
        try
        {
            // Switching to the application context and the package-named file makes every caller
            // read the same preferences, whichever context it passes.
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            data = prefs.getString(key, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * apply() queues the disk write asynchronously. A failure, such as a null context, is printed
     * and swallowed, so the caller cannot tell whether the value was stored.
     */
    public static void saveData(Context context, String key, String value)
    {
        try
        {
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putString(key, value).apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike saveData, this uses commit(), which writes synchronously on the calling thread before
     * returning.
     */
    public static void removeData(Context context, String key)
    {
        try
        {
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().remove(key).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input is false; otherwise the whole sequence must match Android's
     * EMAIL_ADDRESS pattern.
     */
    public final static boolean isValidEmail(CharSequence target)
    {
        if (TextUtils.isEmpty(target))
        {
            return false;
        }
        else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Local device time with a literal 'T' between date and time and no zone offset in the text.
     */
    public static String getCurrentDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Same fields as getCurrentDate but separated by a space; this space form is used by all the
     * other date helpers here.
     */
    public static String getDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Calendar.add on DATE steps back one calendar day in local time, across month and year
     * boundaries.
     */
    public static String getOneDayPreviousDate()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Counts one day forward from the given date, not from now, and formats the result in local
     * time.
     */
    public static String getOneDayNextDate(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, +1);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * A "month" here is a fixed 30 days back in local time, not a calendar month.
     */
    public static String getOneMonthPreviousDate()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -30);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * The calendar and the formatter both use UTC, so the text is UTC wall time 30 days back,
     * whatever the device zone.
     */
    public static String getOneMonthPreviousDateInUTC()
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");

        Calendar c = Calendar.getInstance(tz);

        c.add(Calendar.DATE, -30);

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(tz);

        return fmt.format(c.getTime());
    }

    /**
     * Uses a fixed 92 days; the six-month and one-year variants below likewise use 184 and 366
     * days, all in local time.
     */
    public static String getThreeMonthPreviousDate()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -92);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Six months is counted as 184 days back.
     */
    public static String getSixMonthPreviousDate()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -184);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * One year is counted as 366 days back, even in non-leap years.
     */
    public static String getOneYearPreviousDate()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -366);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * A fixed 30 days ahead of now in local time.
     */
    public static String getOneMonthNextDate()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 30);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Returns UTC time advancedTimeframe hours from now; Calendar.HOUR adds whole hours, so 24
     * gives the same UTC clock time tomorrow and a negative value goes back.
     */
    public static String getAdvancedTimeframeEndDateInUTC(int advancedTimeframe)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");

        Calendar c = Calendar.getInstance(tz);

        c.add(Calendar.HOUR, advancedTimeframe);

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(tz);

        return fmt.format(c.getTime());
    }

    /**
     * Always gives exactly two decimals with DecimalFormat's default half-even rounding and no
     * grouping separator, so 2.5 becomes "2.50" and 1234.5678 becomes "1234.57".
     */
    public static String getFormattedValue(double value)
    {
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMinimumFractionDigits(2);
        String decimalFormattedValue = df.format(value);
        // In locales that use a decimal comma the text would read "2,50"; replacing it lets
        // callers pass the result to Double.parseDouble, as calculateDistanceAndPrice does.
        String formattedValue = decimalFormattedValue.replace(",", ".");
        return formattedValue;
    }

    /**
     * The mode comes from FlavourConstants.roundFare: 12.4 becomes 12 when rounding down, 13 when
     * rounding up and 12 to the nearest, where 12.5 becomes 13. Any other mode returns the value
     * unchanged.
     */
    public static double roundValue(double value)
    {
        switch (FlavourConstants.roundFare)
        {
            case Constants.roundFareDownToPound:
                value = Math.floor(value);
                break;

            case Constants.roundFareUpToPound:
                value = Math.ceil(value);
                break;

            case Constants.roundFareToTheNearestPound:
                value = Math.round(value);
                break;
        }
        return value;
    }

    /**
     * Compresses to JPEG at quality 100 and encodes with Base64.DEFAULT, which inserts line breaks
     * into the output.
     */
    public static String encodeToBase64(Bitmap image)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * Builds sendDriverStatusRequestPayload from saved driver data, the current position and
     * status, starts SendDriverStatusService with the given receiver, then reposts every queued
     * HTTP request.
     */
    public static void sendDriverStatus(final Context context, ResultReceiver resultReceiver)
    {
        // Without a context or a known position, nothing is saved, sent or reposted; the call is
        // only logged.
        if (context != null && currentPosition != null)
        {
            Log.i("/api/driver/status", "here 1");
            // The raw status is saved before the emergency override is applied, so the stored
            // value never reads "Emergency".
            Utilities.saveData(context, Utilities.LAST_KNOWN_DRIVER_STATUS, mDriverStatus);
            String status;
            if (isEmergency)
            {
                status = "Emergency";
            }
            else
            {
                status = mDriverStatus;
            }

            // The position goes out as "lat,long", the same form latLongStringToLatLng parses.
            // Preference values that were never saved are passed as null.
            sendDriverStatusRequestPayload = new SendDriverStatusRequestPayload(
                    Utilities.getSaveData(context, Utilities.OPERATOR_USER_ID),
                    Utilities.getSaveData(context, Utilities.DRIVER_ID),
                    status,
                    currentPosition.getLatitude() +
                            "," +
                            currentPosition.getLongitude(),
                    Utilities.getSaveData(context, Utilities.DRIVER_DOCUMENTS_LAST_EXPIRY_CHECK_DATETIME));
            // Both driving statuses keep the current ETA; only the destination leg also carries
            // the target location.
            if (Utilities.mDriverStatus != null &&
                    (Utilities.mDriverStatus.equals("DrivingToPickup") ||
                            Utilities.mDriverStatus.equals(
                                    "DrivingToDestination")))
            {
                if (Utilities.mDriverStatus.equals(
                        "DrivingToDestination"))
                {
                    sendDriverStatusRequestPayload.setToLocationLatLong(toLocationLatLong);
                }
            }
            else
            {
                ETA = 0;
            }
            sendDriverStatusRequestPayload.setETA(String.valueOf(ETA));
            Log.i("/api/driver/status", "here 2");

            Log.i("/api/driver/status", "Payload: " + new Gson().toJson(sendDriverStatusRequestPayload));

            // The intent carries only the receiver under "RECEIVER"; startService returns null
            // when the service cannot be found, and that value is logged.
            Intent intent = new Intent(context, SendDriverStatusService.class);
            Log.i("/api/driver/status", "here 2.1");
            intent.putExtra("RECEIVER", resultReceiver);
            Log.i("/api/driver/status", "here 2.2");

            ComponentName name = context.startService(intent);
            Log.i("/api/driver/status", "here 2.2.1: Component name: " + name);
            Log.i("/api/driver/status", "here 2.3");

            // Each pending request is posted again on every status send. The list itself is not
            // emptied here, but a request that goes through leaves it, so the loop runs from the end.
            for (int i = pendingHttpRequests.size() - 1; i >= 0; i--)
            {
                // Marking the flag for each repost lets the stored copy be deleted once the list
                // later runs empty.
                pendingHttpRequestsSaved = true;
                HttpRequests.HttpPostRequests(pendingHttpRequests.get(i).getUrl(), pendingHttpRequests.get(i).getJsonMessage());
            }

            // The stored set is deleted only when the in-memory list is empty and the flag shows
            // that something was loaded or reposted; resetting the flag keeps this from repeating
            // on every call.
            if (pendingHttpRequests.size() == 0)
            {
                if (pendingHttpRequestsSaved)
                {
                    Utilities.removeData(context, "pendingHttpRequests");
                    pendingHttpRequestsSaved = false;
                }
            }
        }
        else
        {
            Log.i("/api/driver/status", "cancelled...");
        }
    }

    /**
     * Stores the whole message as JSON under "JOB_BOOKING_JSON"; a null message leaves any earlier
     * saved booking in place.
     */
    public static void saveBooking(Context context, SignalRReceiveMessage signalRReceiveMessage)
    {
        if (signalRReceiveMessage != null)
        {
            Utilities.saveData(context, "JOB_BOOKING_JSON", new Gson().toJson(signalRReceiveMessage));
        }
    }

    /**
     * Writes the queue as a set of JSON strings. Identical requests collapse into one entry, and
     * list order is not kept.
     */
    public static void savePendingHttpRequests(Context context)
    {
        if (context == null)
            return;

        Set<String> stringSet = new HashSet<String>();

        for (int i = 0; i < pendingHttpRequests.size(); i++)
        {
            stringSet.add(new Gson().toJson(pendingHttpRequests.get(i)));
        }

        context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putStringSet("pendingHttpRequests", stringSet).apply();
    }

    /**
     * Replaces pendingHttpRequests with what is stored, discarding any in-memory entries; when
     * nothing is stored, the result is an empty list.
     */
    public static void getPendingHttpRequests(Context context)
    {
        if (context == null)
            return;

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Set<String> stringSet = prefs.getStringSet("pendingHttpRequests", null);
        if (stringSet == null)
        {
            pendingHttpRequests = new ArrayList<>();
        }
        else
        {
            pendingHttpRequests = new ArrayList<>();
            Iterator<String> iterator = stringSet.iterator();
            // Entries come back in the set's iteration order, not the order they were queued in.
            // The flag becomes true only if at least one entry exists.
            while (iterator.hasNext())
            {
                pendingHttpRequestsSaved = true;
                pendingHttpRequests.add(new Gson().fromJson(iterator.next(), PendingHttpRequest.class));
            }
        }
    }

    /**
     * Parses "lat,long", so "51.5,-0.12" gives LatLng(51.5, -0.12). Null input gives null; a
     * missing comma or non-numeric part throws and is not caught here.
     */
    public static LatLng latLongStringToLatLng(String latLongString)
    {
        if (latLongString == null)
        {
            return null;
        }
        else
        {
            String latLongArray[] = latLongString.split(",");
            LatLng latLng = new LatLng(Double.parseDouble(latLongArray[0]), Double.parseDouble(latLongArray[1]));
            return latLng;
        }
    }

    /**
     * Location.distanceBetween puts the distance in metres in the first array slot. 'K' converts
     * to kilometres and 'M' to miles, so 1609.34 m with 'M' is about 1.0. Any other unit returns
     * 0, and NaN is also returned as 0.
     */
    public static double distanceBetweenTwoCoords(double lat1, double lon1, double lat2, double lon2, char unit)
    {
        float distanceFloatArray[] = new float[3];
        Location.distanceBetween(lat1, lon1, lat2, lon2, distanceFloatArray);
        double distance = 0;
        if (unit == 'K')
        {
            distance = distanceFloatArray[0] * 0.001;
        }
        else if (unit == 'M')
        {
            distance = distanceFloatArray[0] * 0.000621371;
        }
        if (Double.isNaN(distance))
        {
            distance = 0;
        }
        return distance;
    }

    /**
     * Treats totalDistance as miles, converting it when the booking's unit is "Km" (any case) so
     * it is compared with band limits in that unit. Each band charges only the part of the
     * distance inside it.
     */
    public static double calculateMeterPrice(BookingResponsePayload bookingResponsePayload, double totalDistance)
    {
        double distance = totalDistance;
        if (bookingResponsePayload.getDistanceUnit().equalsIgnoreCase("Km"))
        {
            distance = convertDistanceFromMilesToKm(distance);
        }

        double totalPrice = 0;

        double baseRateUpliftPercent = 0.0;
        if (bookingResponsePayload.getDriverMeterString().getBaseRateUpliftPercent() != null)
        {
            baseRateUpliftPercent = Double.valueOf(bookingResponsePayload.getDriverMeterString().getBaseRateUpliftPercent());
        }

        double totalUplift = 0.0;
        if (bookingResponsePayload.getDriverMeterString().getTotalUplift() != null)
        {
            totalUplift = Double.valueOf(bookingResponsePayload.getDriverMeterString().getTotalUplift());
        }

        double accountUplift = 0.0;
        if (bookingResponsePayload.getDriverMeterString().getAccountUplift() != null)
        {
            accountUplift = Double.valueOf(bookingResponsePayload.getDriverMeterString().getAccountUplift());
        }

        for (int i = 0; i < bookingResponsePayload.getDriverMeterString().getDriverPrices().size(); i++)
        {
            double fromMile = Double.valueOf(bookingResponsePayload.getDriverMeterString().getDriverPrices().get(i).getFromMile());
            double toMile = Double.valueOf(bookingResponsePayload.getDriverMeterString().getDriverPrices().get(i).getToMile());
            double rate = Double.valueOf(bookingResponsePayload.getDriverMeterString().getDriverPrices().get(i).getRate());
            // The three uplifts add up as percentages of the base rate and are not compounded: 5,
            // 3 and 2 percent turn a rate of 2.00 into 2.20.
            rate += rate * (baseRateUpliftPercent + accountUplift + totalUplift) / 100;
            // With bands 0–1 at 3.30 and 1–5 at 2.20 after uplift, a distance of 3 gives 1 × 3.30
            // + 2 × 2.20 = 7.70. A distance equal to a band's upper limit takes the second branch,
            // and bands starting at or above the distance add nothing.
            if (distance > toMile)
            {
                totalPrice += (toMile - fromMile) * rate;
            }
            else if (distance > fromMile && distance <= toMile)
            {
                totalPrice += (distance - fromMile) * rate;
            }
        }

        // Rounding is applied once to the summed bands, not to each band.
        totalPrice = roundValue(totalPrice);

        return totalPrice;
    }

    /**
     * Minutes are rounded to one decimal before pricing: 125 s is 2.083 min, Math.round(20.83) is
     * 21, giving 2.1 × 0.50 = 1.05 before roundValue.
     */
    public static double calculateTimePrice(double timeInSeconds, double waitingTimePriceInMinutes)
    {
        double totalTimePrice = Math.round((timeInSeconds / 60) * 10);
        totalTimePrice = totalTimePrice / 10;
        totalTimePrice = totalTimePrice * waitingTimePriceInMinutes;
        totalTimePrice = roundValue(totalTimePrice);
        return totalTimePrice;
    }

    /**
     * Adds three fees: waiting beyond the inclusive minutes, time charged in whole blocks, and
     * distance beyond the booked blocks' allowance. Returns 0 when the booking has no timely
     * settings.
     */
    public static double calculateTimelyPrice(BookingResponsePayload bookingResponsePayload)
    {
        if (bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload() == null)
        {
            return 0;
        }

        double totalPrice = 0;
        double totalWaitingFee = 0;
        double totalDistanceFee = 0;
        double totalTimeFee = 0;

        int bookedTime = Integer.parseInt(bookingResponsePayload.getTimelyMinutesBooked());
        int blocksBooked = 0;

        // Integer division drops a partial block: 90 booked minutes with 60-minute blocks is 1
        // block.
        blocksBooked = bookedTime / bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getBlockDuration();

        // Seconds are rounded up to whole minutes, so 61 s counts as 2 minutes and 60 s as 1; the
        // driving time below is rounded the same way.
        int waitingTime = (int) bookingResponsePayload.getLastKnownWaitingTimeInSeconds() / 60;
        if (bookingResponsePayload.getLastKnownWaitingTimeInSeconds() % 60 != 0)
        {
            waitingTime++;
        }

        int drivingTime = (int) bookingResponsePayload.getLastKnownTimeInSeconds() / 60;
        if (bookingResponsePayload.getLastKnownTimeInSeconds() % 60 != 0)
        {
            drivingTime++;
        }

        // Only minutes past the inclusive allowance are charged: 12 minutes waited with 10
        // included at 0.50 per minute gives 1.00.
        if (waitingTime > bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getInclusiveWaitingTime())
        {
            double additionalWaitingTime = waitingTime - bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getInclusiveWaitingTime();
            totalWaitingFee = additionalWaitingTime * bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerMinuteWaitingTimePrice();
        }

        if (drivingTime > bookedTime)
        {
            int timeExceeded = drivingTime - bookedTime;

            // Booked blocks plus the exceeded time rounded up to whole blocks
            int blocksCharged = blocksBooked;

            // With 120 minutes booked in 60-minute blocks, 135 minutes driven exceeds by 15; 15 %
            // 60 is not 0, so 0 + 1 extra block makes 3 blocks charged.
            if (timeExceeded % bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getBlockDuration() != 0)
            {
                blocksCharged += timeExceeded / bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getBlockDuration();
                blocksCharged += 1;
            }
            else
            {
                blocksCharged += timeExceeded / bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getBlockDuration();
            }

            totalTimeFee = blocksCharged * bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerBlockPrice();
        }
        else
        {
            // Within the booked time, all booked blocks are charged even if fewer minutes were
            // used.
            totalTimeFee = blocksBooked * bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerBlockPrice();
        }

        // The allowance counts only booked blocks, not extra overtime blocks: 2 blocks × 20 miles
        // allows 40, so 46.5 miles charges 6.5 miles at the per-mile price.
        if (bookingResponsePayload.getLastKnownDistance() > (blocksBooked * bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerBlockAllowedDistance()))
        {
            totalDistanceFee = bookingResponsePayload.getLastKnownDistance() - (blocksBooked * bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerBlockAllowedDistance());
            totalDistanceFee *= bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerMileDistancePrice();
        }

        // The first uplift whose vehicle type appears in the special requests and has a non-null
        // percent raises all three fees, for example by 15%. Later matches are ignored, and
        // matching entries with a null percent are skipped.
        for (int i = 0; i < bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingRateUplifts().size(); i++)
        {
            if (bookingResponsePayload.getSpecialRequests().contains(bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingRateUplifts().get(i).getVehicleType()))
            {
                if (bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingRateUplifts().get(i).getUpliftPercent() != null)
                {
                    totalWaitingFee = totalWaitingFee + bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingRateUplifts().get(i).getUpliftPercent() * totalWaitingFee / 100;
                    totalTimeFee = totalTimeFee + bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingRateUplifts().get(i).getUpliftPercent() * totalTimeFee / 100;
                    totalDistanceFee = totalDistanceFee + bookingResponsePayload.getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingRateUplifts().get(i).getUpliftPercent() * totalDistanceFee / 100;
                    break;
                }
            }
        }

        // Unlike the metered total, this sum is not passed through roundValue.
        totalPrice = totalWaitingFee + totalTimeFee + totalDistanceFee;

        return totalPrice;
    }

    /**
     * A null context reports the network as available, so callers without a context go ahead as if
     * online.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null)
        {
            return true;
        }
        else
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Mutates the given message in place and returns it. Each call moves the booking forward from
     * its last coordinates to currentPosition, updates time, reprices and saves the booking.
     */
    public static SignalRReceiveMessage calculateDistanceAndPrice(Context context, SignalRReceiveMessage signalRReceiveMessage)
    {
        if (currentPosition == null)
            return signalRReceiveMessage;

        double newLatitude = currentPosition.getLatitude();
        double newLongitude = currentPosition.getLongitude();
        double distance = 0;
        // On the first tick there are no stored coordinates, so this step adds 0 distance and the
        // current position becomes the starting point.
        if (signalRReceiveMessage != null && signalRReceiveMessage.getPayload().getLastKnownCoords() != null)
        {
            distance = Utilities.distanceBetweenTwoCoords(newLatitude, newLongitude, signalRReceiveMessage.getPayload().getLastKnownCoords().getLatitude(), signalRReceiveMessage.getPayload().getLastKnownCoords().getLongitude(), 'M');
        }
        else
        {
            signalRReceiveMessage.getPayload().setLastKnownCoords(new Coordinate(newLatitude, newLongitude));
        }
        signalRReceiveMessage.setPayload(Utilities.updateTime(signalRReceiveMessage.getPayload()));
        System.out.println("calculateDistanceAndPrice distance" + distance);
        // Both the running total and this step are cut to two decimals first, so a step under
        // 0.005 miles adds 0 while the stored coordinates still move to the new position.
        double totalDistance = Double.parseDouble(Utilities.getFormattedValue(signalRReceiveMessage.getPayload().getLastKnownDistance()));
        distance = Double.parseDouble(Utilities.getFormattedValue(distance));
        signalRReceiveMessage.getPayload().setLastKnownDistance(totalDistance + distance);
        // The next call measures its step from this position, so each stretch is counted once.
        signalRReceiveMessage.getPayload().setLastKnownCoords(new Coordinate(newLatitude, newLongitude));
        // Repricing must come after the distance and time updates because calculatePrice reads
        // both.
        signalRReceiveMessage.setPayload(Utilities.calculatePrice(signalRReceiveMessage.getPayload()));
        Utilities.saveBooking(context, signalRReceiveMessage);
        return signalRReceiveMessage;
    }

    /**
     * Adds the whole seconds elapsed since the stored millisecond stamp, then moves the stamp to
     * now.
     */
    public static BookingResponsePayload updateTime(BookingResponsePayload bookingResponsePayload)
    {
        long nowMillis = System.currentTimeMillis();
        long secondsDiff = nowMillis - bookingResponsePayload.getLastKnownTimeMillis();
        // secondsDiff / 1000 is long division, so the value is truncated before Math.round ever
        // sees it: 2999 ms adds 2 seconds.
        secondsDiff = Math.round(secondsDiff / 1000);
        bookingResponsePayload.setLastKnownTimeInSeconds(bookingResponsePayload.getLastKnownTimeInSeconds() + secondsDiff);
        bookingResponsePayload.setLastKnownTimeMillis(nowMillis);
        return bookingResponsePayload;
    }

    /**
     * "Fixed" takes the quoted price as it is, "Timely" uses block pricing, and any other model is
     * metered: distance price plus time price, raised to the minimum price if one is set.
     */
    public static BookingResponsePayload calculatePrice(BookingResponsePayload bookingResponsePayload)
    {
        if (bookingResponsePayload.getPaymentModel().equals("Fixed"))
        {
            bookingResponsePayload.setLastKnownPrice(Double.parseDouble(bookingResponsePayload.getPrice()));
        }
        else if (bookingResponsePayload.getPaymentModel().equals("Timely"))
        {
            bookingResponsePayload.setLastKnownPrice(calculateTimelyPrice(bookingResponsePayload));
        }
        else
        {
            // The distance and time parts are each rounded by roundValue before they are added.
            bookingResponsePayload.setLastKnownPrice(Utilities.calculateMeterPrice(bookingResponsePayload, bookingResponsePayload.getLastKnownDistance()) + Utilities.calculateTimePrice(bookingResponsePayload.getLastKnownTimeInSeconds(), Double.parseDouble(bookingResponsePayload.getDriverMeterString().getWaitingTimeFee())));

            // The minimum-price floor applies only to metered bookings.
            if (bookingResponsePayload.getDriverMeterString().getMinimumPrice() != null)
            {
                if (bookingResponsePayload.getLastKnownPrice() < Double.valueOf(bookingResponsePayload.getDriverMeterString().getMinimumPrice()))
                {
                    bookingResponsePayload.setLastKnownPrice(Double.valueOf(bookingResponsePayload.getDriverMeterString().getMinimumPrice()));
                }
            }
        }

        return bookingResponsePayload;
    }

    /**
     * 1 km is 0.621371 miles, so 10 km gives 6.21371 miles.
     */
    public static double convertDistanceFromKmToMiles(double kilometers)
    {
        return kilometers * 0.621371;
    }

    /**
     * Inverse of the conversion above: 1 mile is 1.60934 km, so 5 miles gives 8.0467 km.
     */
    public static double convertDistanceFromMilesToKm(double miles)
    {
        return miles * 1.60934;
    }
}
