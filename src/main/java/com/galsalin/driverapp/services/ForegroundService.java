/*
 * Keeps the driver's status reported and position tracked while the app is in the background,
 * behind an ongoing notification. onCreate restores the saved driver status, starts a SignalR
 * connection if none is connected, and starts a timer that sends the status every ten seconds. If
 * the driver is DrivingToDestination, it also starts a second timer that recalculates the fare
 * from the saved job and refreshes the notification text. Network and GPS listeners write accurate
 * fixes to Utilities.currentPosition. onDestroy removes the listeners, cancels both timers and
 * recalculates the job one last time. Nearly all shared state lives in Utilities static fields and
 * saved data, not in this class.
 */
package com.galsalin.driverapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.activities.NavigationActivity;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

import microsoft.aspnet.signalr.client.ConnectionState;

/**
 * Nothing can bind to it. It runs through start commands and is kept alive by its ongoing
 * foreground notification and START_STICKY.
 */
public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";
    /**
     * Created in onCreate and cancelled in onDestroy. Its ticks run on the Timer's own background
     * thread, not the main thread.
     */
    Timer mStatusTimer;
    /**
     * Only created when the status is DrivingToDestination at the moment onCreate runs.
     */
    Timer jobProgressTimer;

    long drivingToDestinationStartTime;
    private LocationManager mLocationManager = null;
    /**
     * Minimum time between location updates, in milliseconds (10 s). LOCATION_DISTANCE is the
     * minimum movement in metres between updates.
     */
    private static final int LOCATION_INTERVAL = 10000;
    private static final float LOCATION_DISTANCE = 10f;

    /**
     * There is one instance per provider. Each keeps its own copy of its last accepted fix.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            Log.e(LOG_TAG, "LocationListener " + provider);
            // Starts as an empty Location tagged with the provider, so mLastLocation is never null
            // before the first fix.
            mLastLocation = new Location(provider);
        }

        public void onLocationChanged(Location location) {
            Log.e(LOG_TAG, "onLocationChanged: " + location);

            //if accuracy is not below 300 ignore
            if(location.getAccuracy() < 300){
                mLastLocation.set(location);

                // Both listeners write this one static field, so the latest accepted fix from
                // either provider wins.
                Utilities.currentPosition = location;


                Log.e(LOG_TAG, "onProviderDisabled: " + "onLocationChanged ACCURACY OK");
            }
            else{
                Log.e(LOG_TAG, "onProviderDisabled: " + "onLocationChanged ACCURACY FAILED");
            }




        }

        public void onProviderDisabled(String provider) {
            Log.e(LOG_TAG, "onProviderDisabled: " + provider);
        }

        public void onProviderEnabled(String provider) {
            Log.e(LOG_TAG, "onProviderEnabled: " + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(LOG_TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Index 0 is GPS and index 1 is network. onCreate registers them with that pairing, and
     * onDestroy walks the whole array to remove both.
     */
    LocationListener[] mLocationListeners = new LocationListener[] { new LocationListener(LocationManager.GPS_PROVIDER), new LocationListener(LocationManager.NETWORK_PROVIDER) };



    /**
     * Built in onCreate with a Handler on the thread running onCreate, so its results arrive there
     * rather than on the timer thread.
     */
    SendDriverStatusResultReceiver sendDriverStatusResultReceiver;
    SignalRReceiveMessage signalRReceiveMessage;



    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate");


        Log.i("LCycle", "ForegroundService: onCreate");

        sendDriverStatusResultReceiver = new SendDriverStatusResultReceiver(new Handler());

        // Reset to false each time the service is created.
        Utilities.isApplicationInForeground = false;



        // Only a saved value replaces the current status. Otherwise Utilities.mDriverStatus must
        // already hold a value, because equals is called on it below.
        if(Utilities.getSaveData(ForegroundService.this, "last_known_driver_status") != null){
            Utilities.mDriverStatus = Utilities.getSaveData(ForegroundService.this, "last_known_driver_status");
        }

        if (mStatusTimer != null) {
            mStatusTimer.cancel();
            mStatusTimer = null;
        }

        // Connects only when there is no connection or it is not Connected, so a repeated creation
        // does not open a second one.
        if (SignalRService.connection == null || SignalRService.connection.getState() != ConnectionState.Connected) {
            SignalRService.startActionConnect(ForegroundService.this);
        }

        mStatusTimer = new Timer();
        // The first run comes after 1000 ms, then every 10000 ms at a fixed rate. sendDriverStatus
        // therefore runs off the main thread.
        mStatusTimer.scheduleAtFixedRate(
                new TimerTask() {

                    public void run() {
                        Log.i(LOG_TAG, "Trying to send driver status");

                        //send driver's status
                        Utilities.sendDriverStatus(ForegroundService.this, sendDriverStatusResultReceiver);



                    }

                }, 1000, 10000);

        // Checked once at creation. If the status changes later, the fare timer is neither started
        // nor stopped until the service is created again.
        if(Utilities.mDriverStatus.equals("DrivingToDestination")){

            // The saved job must exist while driving to the destination, since getPayload is
            // called on this result before the timer starts.
            signalRReceiveMessage = new Gson().fromJson(Utilities.getSaveData(getApplicationContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class);


            if (jobProgressTimer != null) {
                jobProgressTimer.cancel();
                jobProgressTimer = null;
            }

            drivingToDestinationStartTime = System.currentTimeMillis();

            signalRReceiveMessage.getPayload().setLastKnownTimeMillis(System.currentTimeMillis());

            // Both flags are set before the first tick so that every recalculation by
            // Utilities.calculateDistanceAndPrice sees the same settings.
            Utilities.applyLastKnownLocationFromBookingResponsePayload = false;
            Utilities.applyLastKnownTimeInSecondsFromBookingResponsePayload = true;

            jobProgressTimer = new Timer();
            jobProgressTimer.scheduleAtFixedRate(
                    new TimerTask() {

                        public void run() {

                            // Each tick recalculates the saved job, which SignalRService may have
                            // updated or cancelled since the last tick, and keeps the result.
                            signalRReceiveMessage = Utilities.calculateDistanceAndPrice(getApplicationContext(), new Gson().fromJson(Utilities.getSaveData(getApplicationContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class));


                            // Sums the updated price of each applied fare addition. For example,
                            // applied 2.50 and 1.00 plus an unapplied 5.00 give 3.50, which is
                            // added to the last known price shown in the notification.
                            double additional_fare = 0.00;

                            // A null list means no additions, so the extra stays 0.00.
                            if(Utilities.currentFareAdditions != null){
                                for(int a=0;a<Utilities.currentFareAdditions.size();a++){
                                    if(Utilities.currentFareAdditions.get(a).isApplied()){
                                        additional_fare = additional_fare + Utilities.currentFareAdditions.get(a).getUpdatedPrice();
                                    }
                                }
                            }


                            //send notification
                            createNotificationItem("Current fare: " + Utilities.getSaveData(getApplicationContext(), "operator_currency") +Utilities.getFormattedValue(signalRReceiveMessage.getPayload().getLastKnownPrice() + additional_fare));

                        }

                    }, 1000, 10000);

        }

        // Must run before the requests below, since mLocationManager starts as null.
        initializeLocationManager();
        try {
            // Each provider has its own try, so a missing permission (SecurityException) or a
            // missing provider (IllegalArgumentException) only loses that provider's updates. The
            // service keeps running either way.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i(LOG_TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(LOG_TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i(LOG_TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(LOG_TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LCycle", "ForegroundService: onStartCommand");

        // A null intent, an intent with no action, or the startforeground action all take the
        // start branch below.
        if (intent != null && intent.getAction() != null && !intent.getAction().equals(
                "com.galsalin.driverapp.foregroundservice.action.startforeground")) {


            if (intent.getAction().equals(
                    "com.galsalin.driverapp.foregroundservice.action.prev")) {
                Log.i(LOG_TAG, "Clicked Previous");
            } else if (intent.getAction().equals(
                    "com.galsalin.driverapp.foregroundservice.action.play")) {
                Log.i(LOG_TAG, "Clicked Play");
            } else if (intent.getAction().equals(
                    "com.galsalin.driverapp.foregroundservice.action.next")) {
                Log.i(LOG_TAG, "Clicked Next");
            } else if (intent.getAction().equals(
                    "com.galsalin.driverapp.foregroundservice.action.stopforeground")) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");
                // Removes the notification and stops the service, which leads to onDestroy.
                stopForeground(true);
                stopSelf();
            }
        } else {

            Log.i(LOG_TAG, "Received Start Foreground Intent ");

            // The emergency flag overrides the status text.
            if(Utilities.isEmergency){
                createNotificationItem("Current status: Emergency");
            }
            else{
                createNotificationItem("Current status: " + Utilities.mDriverStatus);
            }

        }

        // With START_STICKY the system recreates a killed service and calls this with a null
        // intent, which reposts the notification.
        return START_STICKY;
    }


    /**
     * Called again on every fare tick. startForeground with the same id replaces the shown
     * notification, which is how the text gets updated.
     */
    public void createNotificationItem(String text){
        PendingIntent pendingIntent;
        // Any saved status other than NotAvailable opens MainActivity on top of its parent stack.
        // A missing or NotAvailable status opens NavigationActivity in a fresh task.
        if(Utilities.getSaveData(ForegroundService.this, "last_known_driver_status") != null && !Utilities.getSaveData(ForegroundService.this, "last_known_driver_status").equals("NotAvailable")){
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);

            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // updates and refreshes its intent.
            pendingIntent =
                    stackBuilder.getPendingIntent(
                            101,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }
        else{
            Intent notificationIntent = new Intent(this, NavigationActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        Notification notification = null;
        // Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on each update keeps a single channel.
            String channelId = "driver_status";
            CharSequence channelName = "Driver Status";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName,importance);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            notification = builder.build();
        } else {
            // Before Android O, no channel is needed, so the builder is made without one.
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
        }

        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");

        Log.i("LCycle", "ForegroundService: onDestroy");

        // Removal failures are logged and ignored, so one failure does not keep the other listener
        // registered.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(LOG_TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }

        // Both timers are cancelled before the final recalculation, so no further ticks are
        // scheduled after it.
        if (mStatusTimer != null) {
            mStatusTimer.cancel();
            mStatusTimer = null;
        }

        if (jobProgressTimer != null) {
            jobProgressTimer.cancel();
            jobProgressTimer = null;
        }




        // The saved job is recalculated once more, keeping what SignalRService merged into it.
        if(Utilities.mDriverStatus.equals("DrivingToDestination")) {
            // The recalculated job is only kept in this field, like the timer ticks do.
            signalRReceiveMessage = Utilities.calculateDistanceAndPrice(getApplicationContext(), new Gson().fromJson(Utilities.getSaveData(getApplicationContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class));
        }

    }



    /**
     * Fetched once through the application context and reused by later calls.
     */
    private void initializeLocationManager() {
        Log.e(LOG_TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)
                    getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }




    /**
     * Receives the outcome of each status send. onReceiveResult runs on the Handler's thread given
     * in onCreate.
     */
    class SendDriverStatusResultReceiver extends ResultReceiver{
        public SendDriverStatusResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            resultData.getString("error");


        }
    }



}
