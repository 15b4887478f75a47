/*
 * Holds a SignalR connection to the dispatch hub and turns hub messages into broadcasts or
 * notifications. A CONNECT intent creates the static connection, registers the message and state
 * handlers, saves the connection id once connected and starts it. When Utilities.toReconnect is
 * set, the state handler stops a reconnecting connection and retries start every five seconds
 * until it is Connected. In the background, booking offers and order updates become ringing
 * notifications with a countdown, and createNotificationItem keeps a foreground status
 * notification. State is shared through static timers, the static connection and Utilities fields.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.activities.NavigationActivity;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

import microsoft.aspnet.signalr.client.Connection;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class SignalRService extends IntentService {
    private static final String TAG = "SignalRIntentService";

    /**
     * Repeats the job-offer ringtone for both the booking and the update paths. Each path calls
     * stopSoundTimer before creating a new one, so only one ringing timer is referenced at a time.
     */
    static Timer mNotificationSoundTimer;
    /**
     * Ends the countdown of the current booking offer. A new offer cancels the previous timer
     * before replacing it.
     */
    public static Timer cancelNotificationTimer;
    private static final String ACTION_CONNECT = "CONNECT";
    private static final String ACTION_DISCONNECT = "DISCONNECT";

    private static final String HOST = "https://signalr-hub.example/message";


    /**
     * Public and static, and shared by the handlers and timer tasks here. Each CONNECT replaces it
     * with a new Connection.
     */
    public static Connection connection;

    public SignalRService(String name) {
        super(name);
    }

    public SignalRService(){
        super(TAG);
    }

    /**
     * Does nothing when no timer is running. That lets it be called before every new ringing timer
     * and from the countdown tasks.
     */
    public static void stopSoundTimer(){
        if (mNotificationSoundTimer != null) {
            mNotificationSoundTimer.cancel();
            mNotificationSoundTimer = null;
        }
    }

    /**
     * The service handles intents one at a time on its worker thread, so connect and disconnect
     * requests run in the order they were sent.
     */
    public static void startActionConnect(Context context) {
        Intent intent = new Intent(context, SignalRService.class);
        intent.setAction(ACTION_CONNECT);
        context.startService(intent);
    }

    public static void startActionDisconnect(Context context) {
        Intent intent = new Intent(context, SignalRService.class);
        intent.setAction(ACTION_DISCONNECT);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_CONNECT:
                    handleActionConnect();
                    break;
                case ACTION_DISCONNECT:
            }
        }

    }

    private void handleActionConnect() {
        // Loaded before the Connection is created so the client uses the Android HTTP component.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());


        connection = new Connection(HOST);

        // Both handlers are registered before start so no message or state change from the first
        // connect is missed.
        registerConnectionReceived();

        registerConnectionStatus();

        connection.connected(new Runnable() {
            @Override
            public void run() {
                // Saved under connection_id, which every RequestMessage built in these services
                // reads as its first argument.
                Utilities.saveData(getApplicationContext(), "connection_id", connection.getConnectionId());
                Utilities.toReconnect = true;//reconnect automatically after a disconnect
            }
        });
        connection.start();
    }

    //For handling statuses
    public void registerConnectionStatus() {
        // Turns a Reconnecting state into a full stop. A Disconnected state with toReconnect set
        // starts a retry timer, and Connected ends it.
        connection.stateChanged(new StateChangedCallback() {
            @Override
            public void stateChanged(ConnectionState oldState, ConnectionState newState) {
                Log.e("SignalR", oldState.name() + " to " + newState.name());
                if (newState == ConnectionState.Connecting) {
                    Log.d("SignalR", "State: Connecting");
                }
                if (newState == ConnectionState.Reconnecting) {
                    Log.d("SignalR", "State: Reconnecting");

                    // Stopping here turns the client's own reconnect attempt into a Disconnected
                    // state, so recovery goes through the five-second retry timer below.
                    connection.stop();
                    connection.disconnect();
                }
                if (newState == ConnectionState.Disconnected && Utilities.toReconnect) {//only when reconnecting is allowed
                    Log.d("SignalR", "State: Disconnected (trying to reconnect)");
                    // Any earlier retry timer is cancelled first so that only one timer retries at
                    // a time.
                    if (Utilities.signalRTimer != null) {
                        Utilities.signalRTimer.cancel();
                        Utilities.signalRTimer.purge();
                    }

                    Utilities.signalRTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Once connected, the timer is cancelled but start is still called in
                            // this run. The cancel only prevents later runs.
                            if(connection.getState() == ConnectionState.Connected){
                                Utilities.signalRTimer.cancel();
                                Utilities.signalRTimer.purge();
                            }

                            connection.start();
                        }
                    };

                    // The first retry comes after 5000 ms and then every 5000 ms, until the
                    // Connected branch or the check above cancels the timer.
                    Utilities.signalRTimer.scheduleAtFixedRate(timerTask, 5000L, 5000L);
                }else if (newState == ConnectionState.Connected) {
                    Log.d("SignalR", "State: Connected");
                    // Reaching Connected ends any retry timer, whether it was started by this
                    // disconnect or an earlier one.
                    if (Utilities.signalRTimer != null) {
                        Utilities.signalRTimer.cancel();
                        Utilities.signalRTimer.purge();
                    }
                }
            }
        });

    }

    //For handling messages

    private void registerConnectionReceived() {
        connection.received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement json) {
                Log.d("SignalR", "OnReceive: " + json.toString());
                Gson gson = new Gson();

                // Each hub message is mapped onto SignalRReceiveMessage and dispatched on its
                // payload type.
                SignalRReceiveMessage receivedMessage = gson.fromJson(json, SignalRReceiveMessage.class);

                // A ConnectionAck is answered with a ConnectionAck RequestMessage that carries the
                // saved connection id and the operator id.
                if (receivedMessage.getPayloadType().equals("ConnectionAck")) {

                    String operatorId = "none";

                    // isEmpty covers both a missing and an empty saved operator id, and either
                    // case sends "none".
                    if (!TextUtils.isEmpty(Utilities.getSaveData(getApplicationContext(), "operator_user_id"))) {
                        operatorId = Utilities.getSaveData(getApplicationContext(), "operator_user_id");
                    }

                    RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(getApplicationContext(), "connection_id"), "Driver",
                            "Android v10.6.5", operatorId, "ok", "ConnectionAck", null );

                    connection.send(gson.toJson(requestMessage));
                }else if(receivedMessage.getPayloadType().equals("DispatcherBooking")){

                    // In the foreground the booking goes to the app as a job_booking broadcast
                    // with the message JSON. No notification, sound or countdown is started.
                    if(Utilities.isApplicationInForeground) {
                        // The order id is recorded before the broadcast so it is already set when
                        // receivers run.
                        Utilities.currentOrderId = receivedMessage.getOrderId();
                        Intent i = new Intent();
                        i.putExtra("JOB_BOOKING_JSON", gson.toJson(receivedMessage));
                        i.setAction("job_booking");
                        sendBroadcast(i);
                    }else{
                        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher);
                        NotificationCompat.Builder mBuilder;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android 8 the channel holds the lights, vibration and sound
                            // settings. Its own sound is turned off, and the alert comes from the
                            // ringtone timer below.
                            NotificationChannel notificationChannel = new NotificationChannel("new_booking", "New Booking", NotificationManager.IMPORTANCE_HIGH);
                            // Configure the notification channel.
                            notificationChannel.enableLights(true);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setSound(null, null);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // Creating a channel with an existing id keeps that channel's earlier
                            // user-visible settings, so the settings here take effect when the
                            // channel is first created.
                            notificationManager.createNotificationChannel(notificationChannel);
                            mBuilder = new NotificationCompat.Builder(SignalRService.this, "new_booking")
                                    .setSmallIcon(R.drawable.notification_icon)  //set icon for notification
                                    .setLargeIcon(largeIcon)
                                    .setContentTitle("New Booking") //set title of notification
                                    .setContentText("Click to accept or reject")//this is notification message
                                    .setAutoCancel(true)    // makes auto cancel of notification
                                    .setOngoing(true);
                        }
                        else{
                            mBuilder = new NotificationCompat.Builder(SignalRService.this)
                                    .setSmallIcon(R.drawable.notification_icon)  //set icon for notification
                                    .setLargeIcon(largeIcon)
                                    .setContentTitle("New Booking") //set title of notification
                                    .setContentText("Click to accept or reject")//this is notification message
                                    .setAutoCancel(true)    // makes auto cancel of notification
                                    .setPriority(Notification.PRIORITY_MAX)
                                    .setOngoing(true);
                        }

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            mBuilder.setVibrate(new long[0]);
                        }

                        // The round trip through JSON gives the shared Utilities field its own
                        // copy of the message, separate from receivedMessage.
                        Utilities.signalRReceiveMessage = gson.fromJson(gson.toJson(receivedMessage),SignalRReceiveMessage.class);


                        Intent intent = new Intent(SignalRService.this, MainActivity.class);
                        intent.putExtra("JOB_BOOKING_JSON", gson.toJson(receivedMessage));
                        // With SINGLE_TOP, a MainActivity already at the top of the stack receives
                        // this intent instead of a new instance being created.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(SignalRService.this);
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(intent);

                        // Request code 777 with FLAG_UPDATE_CURRENT reuses one pending intent, so
                        // a newer booking replaces the extras of the earlier one.
                        PendingIntent bookingPendingIntent = stackBuilder.getPendingIntent(
                                777,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(bookingPendingIntent);

                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        // The fixed NEW_JOB_NOTIFICATION_ID makes a new offer replace the offer
                        // notification already shown.
                        mNotificationManager.notify(Constants.NEW_JOB_NOTIFICATION_ID, mBuilder.build());


                        // The ringtone plays at once and then every 3000 ms until the countdown
                        // task or another caller of stopSoundTimer ends it.
                        stopSoundTimer();
                        mNotificationSoundTimer = new Timer();

                        mNotificationSoundTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                String path = "android.resource://" + getPackageName() + "/" + R.raw.job_offer_ringtone;
                                Uri alarmSound = Uri.parse(path);
                                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                                ringtone.play();
                            }
                        }, 0, 3000);

                        int countdownMillis = Constants.JobAlertTimeInMilliseconds;
                        if(Utilities.lastLoginResponsePayload != null) {
                            // The login countdown is in seconds; for example, 30 becomes 30000 ms.
                            // Without a login payload the constant default is used.
                            countdownMillis = Utilities.lastLoginResponsePayload.getCountdown() * 1000;
                        }

                        // When the countdown ends, the offer notification is removed, the status
                        // notification is restored without booking data, the sound stops and the
                        // pending booking is cleared. The countdown of an offer this one replaces
                        // ends here.
                        if (cancelNotificationTimer != null)
                            cancelNotificationTimer.cancel();
                        cancelNotificationTimer = new Timer();
                        cancelNotificationTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mNotificationManager.cancel(Constants.NEW_JOB_NOTIFICATION_ID);

                                // Passing null rebuilds the status notification without booking
                                // JSON, so tapping it no longer opens the expired offer.
                                createNotificationItem("Current status: " + Utilities.mDriverStatus,null);

                                stopSoundTimer();

                                Utilities.signalRReceiveMessage = null;
                            }
                        }, countdownMillis);

                        // The status notification is rebuilt with the booking JSON, so tapping it
                        // during the countdown opens the offer too.
                        createNotificationItem("Current status: " + Utilities.mDriverStatus, gson.toJson(receivedMessage));
                    }

                }else if (receivedMessage.getPayloadType().equals("Communication")){ //Communication messages are ignored
                }else if(receivedMessage.getPayloadType().equals("UpdateOrder")){
                    if(Utilities.isApplicationInForeground) {

                        // The JSON round trip gives msg its own copy of the message, separate from
                        // receivedMessage.
                        SignalRReceiveMessage msg = gson.fromJson(gson.toJson(receivedMessage), SignalRReceiveMessage.class);

                        // The flag is reset only for an update that is not a cancellation.
                        if(!(msg.getPayload().getCancelJob() != null && msg.getPayload().getCancelJob().equals("true"))) {
                            Utilities.isOrderUpdatedDialogSeen = false;
                        }

                        Intent i = new Intent();
                        i.setAction("order_update");
                        i.putExtra("UPDATE_JOB_BOOKING_JSON", gson.toJson(receivedMessage));
                        sendBroadcast(i);
                    }else{
                        String title, contentText;

                        SignalRReceiveMessage msg = gson.fromJson(gson.toJson(receivedMessage),SignalRReceiveMessage.class);

                        // CancelJob is a string, and only the exact text "true" counts as a
                        // cancellation.
                        if(msg.getPayload().getCancelJob() != null && msg.getPayload().getCancelJob().equals("true")) {
                            title = "Booking is cancelled";
                            contentText = "Click to become available";
                        }else{
                            title = "Booking is updated";
                            contentText = "Click to see the updates";
                        }

                        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher);
                        // One id serves both as the notification id and as the pending intent
                        // request code, so a new update replaces both the shown notification and
                        // its extras.
                        int notificationId = Constants.UPDATE_JOB_NOTIFICATION_ID;
                        NotificationCompat.Builder mBuilder;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Create the channel for the notification
                            NotificationChannel mChannel = new NotificationChannel("booking_is_cancelled", "Booking is cancelled", NotificationManager.IMPORTANCE_HIGH);

                            // Set the Notification Channel for the Notification Manager.
                            mChannel.setSound(null, null);
                            mChannel.enableLights(true);
                            mChannel.enableVibration(true);
                            //Notification manager
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mNotificationManager.createNotificationChannel(mChannel);
                            //Notification content
                            mBuilder = new NotificationCompat.Builder(SignalRService.this, "booking_is_cancelled")
                                    .setSmallIcon(R.drawable.notification_icon)  //set icon for notification
                                    .setLargeIcon(largeIcon)
                                    .setContentTitle(title) //set title of notification
                                    .setContentText(contentText)//this is notification message
                                    .setAutoCancel(true)    // makes auto cancel of notification
                                    .setOngoing(true);
                        }
                        else{
                            mBuilder = new NotificationCompat.Builder(SignalRService.this)
                                    .setSmallIcon(R.drawable.notification_icon)  //set icon for notification
                                    .setLargeIcon(largeIcon)
                                    .setContentTitle(title) //set title of notification
                                    .setContentText(contentText)//this is notification message
                                    .setAutoCancel(true)    // makes auto cancel of notification
                                    .setPriority(Notification.PRIORITY_MAX)
                                    .setOngoing(true);
                        }

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            mBuilder.setVibrate(new long[0]);
                        }

                        // The booking saved under JOB_BOOKING_JSON is reloaded, patched with this
                        // update and saved back. The stored booking then carries the cancellation
                        // or the new pick-up and drop-off details.
                        Utilities.signalRReceiveMessage = gson.fromJson(Utilities.getSaveData(getApplicationContext(),"JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
                        if(Utilities.signalRReceiveMessage != null && Utilities.signalRReceiveMessage.getPayload() != null){
                            // A cancellation copies only the flag. Otherwise all six location
                            // fields are copied as sent, including any null ones.
                            if("true".equals(msg.getPayload().getCancelJob())) {
                                Utilities.signalRReceiveMessage.getPayload().setCancelJob(msg.getPayload().getCancelJob());
                            }
                            else {
                                Utilities.isOrderUpdatedDialogSeen = false;
                                Utilities.signalRReceiveMessage.getPayload().setFromLocation(msg.getPayload().getFromLocation());
                                Utilities.signalRReceiveMessage.getPayload().setFromLocationLatLong(msg.getPayload().getFromLocationLatLong());
                                Utilities.signalRReceiveMessage.getPayload().setFromLocationPostcode(msg.getPayload().getFromLocationPostcode());
                                Utilities.signalRReceiveMessage.getPayload().setToLocation(msg.getPayload().getToLocation());
                                Utilities.signalRReceiveMessage.getPayload().setToLocationLatLong(msg.getPayload().getToLocationLatLong());
                                Utilities.signalRReceiveMessage.getPayload().setToLocationPostcode(msg.getPayload().getToLocationPostcode());
                            }

                            // Saving happens only when a saved booking with a payload was found.
                            Utilities.saveBooking(getApplicationContext(), Utilities.signalRReceiveMessage);
                        }

                        Intent intent = new Intent(SignalRService.this, MainActivity.class);
                        intent.putExtra("UPDATE_JOB_BOOKING_JSON", gson.toJson(receivedMessage));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(SignalRService.this);
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(intent);

                        PendingIntent updatePendingIntent = stackBuilder.getPendingIntent(
                                notificationId,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(updatePendingIntent);

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        mNotificationManager.notify(notificationId, mBuilder.build());

                        stopSoundTimer();
                        mNotificationSoundTimer = new Timer();

                        mNotificationSoundTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                String path = "android.resource://" + getPackageName() + "/" + R.raw.job_offer_ringtone;
                                Uri alarmSound = Uri.parse(path);
                                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                                ringtone.play();
                            }
                        }, 0, 3000);

                        int countdownMillis = Constants.JobAlertTimeInMilliseconds;
                        if(Utilities.lastLoginResponsePayload != null) {
                            countdownMillis = Utilities.lastLoginResponsePayload.getCountdown() * 1000;
                        }

                        // The update countdown only stops the sound and leaves the update
                        // notification showing. The timer cancels itself after its single run,
                        // which ends its thread.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stopSoundTimer();
                                timer.cancel();
                            }
                        }, countdownMillis);
                    }
                }
            }
        });
    }

    /**
     * Builds the ongoing driver status notification and makes it this service's foreground
     * notification. Each call replaces the previous one under the FOREGROUND_SERVICE id.
     */
    public void createNotificationItem(String notificationText, String jsonResponse){
        PendingIntent pendingIntent;
        // A saved status other than NotAvailable makes the notification open MainActivity, with
        // the booking JSON when given. A missing status or NotAvailable opens NavigationActivity
        // in a fresh task instead.
        if(Utilities.getSaveData(this, "last_known_driver_status") != null &&
                !Utilities.getSaveData(this, "last_known_driver_status").equals("NotAvailable")) {
            Intent intent = new Intent(this, MainActivity.class);

            if (jsonResponse != null) {
                intent.putExtra("JOB_BOOKING_JSON", jsonResponse);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            // Request code 101 with FLAG_UPDATE_CURRENT keeps one status pending intent, and its
            // extras follow the latest call.
            pendingIntent = stackBuilder.getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the persistent status notification quiet, unlike the
            // high-importance booking channels.
            NotificationChannel notificationChannel = new NotificationChannel("driver_status", "Driver Status", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);


            notification = new NotificationCompat.Builder(this, "driver_status")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }
        else {

            notification = new NotificationCompat.Builder(this).setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
        }


        // Repeated calls with the same id update the foreground notification instead of adding new
        // ones.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,notification);
    }
}
