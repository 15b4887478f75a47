/*
 * Hosts the driver's home screen: it shows the saved profile details and picture, routes taps to
 * the orders, earnings, documents and main screens, and lets the driver go online only when
 * emergency mode is off, the network is up and the account is known to be active. Most state lives
 * in static fields of Utilities that the services also use, so each request payload is set there
 * before its service starts and each reply is read back from there in a ResultReceiver. onStart
 * starts a ten-second status ping, and onResume sends one status at once and listens for
 * new_coords broadcasts, each of which sends another. Signing out saves driver_id as "0" before
 * sending the status; the status receiver sees that marker, stops the timers and the SignalR
 * connection, clears the saved identity and finishes.
 */
package com.galsalin.driverapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.LocationServices;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.application.DriverApplication;
import com.galsalin.driverapp.fragments.LoginNotificationsFragment;
import com.galsalin.driverapp.requestPayloads.GetProfilePictureRequestPayload;
import com.galsalin.driverapp.requestPayloads.UploadProfilePictureRequestPayload;
import com.galsalin.driverapp.services.GetProfilePictureService;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.services.UploadProfilePictureService;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.utils.imageCropper.CropActivity;
import com.galsalin.driverapp.utils.imageCropper.CropImage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import microsoft.aspnet.signalr.client.ConnectionState;

/**
 * Implements the login-notifications listener only so it can host that dialog fragment; the
 * callback below is empty.
 */
public class NavigationActivity extends AppCompatActivity implements LoginNotificationsFragment.OnLoginNotificationsFragmentInteractionListener {
    /**
     * Holds whichever progress dialog was shown last, for either sign-out or upload; the result
     * receivers dismiss it.
     */
    ProgressDialog dlg;
    /**
     * Built once in onCreate; onBackPressed and the sign-out row each create and show a fresh
     * dialog from it.
     */
    AlertDialog.Builder logoutDialogBuilder;

    /** Runs the connectivity check; onDestroy removes it. */
    Handler handler;
    /** A picked image that waits for the storage permission (request 201) before cropping. */
    Uri pickedImageUri;

    /**
     * Matched in onRequestPermissionsResult to tell the location request apart from request 201
     * for storage.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    protected static final int REQUEST_CHECK_SETTINGS = 2;

    ImageView imageView_profileImage;
    LinearLayout linearLayout_orders, linearLayout_earnings, linearLayout_documents, linearLayout_signout;
    Button button_goOnline, button_emergency;
    TextView textView_noInternetConnection, textView_appVersion, textView_inactiveReason, textView_driverName, textView_driverEmail, textView_driverMobile;

    /**
     * The services get these receivers in their intents under "RECEIVER"; each receiver treats a
     * missing "error" string in the result Bundle as success.
     */
    GetProfilePictureResultReceiver getProfilePictureResultReceiver;
    UploadProfilePictureResultReceiver uploadProfilePictureResultReceiver;
    SendDriverStatusResultReceiver sendDriverStatusResultReceiver;

    /**
     * Passed to startActivityForResult for CropActivity and matched in onActivityResult; being a
     * final int with a constant initializer, it can serve as a switch case.
     */
    final int CROP_ACTIVITY_REQUEST_CODE = 999;

    /**
     * True from onResume until onStop; status replies keep arriving from the timer while the
     * screen is hidden, and the receiver touches the go-online views only while this is true.
     */
    boolean isThisActivityVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LCycle", "NavigationActivity: OnCreate");
        setContentView(R.layout.activity_navigation);

        // 1. Connect to signalR if it is not connected
        Utilities.isDriverActive = null;
        // isDriverActive was just reset to null, so until the first status reply the button shows
        // the loading text and taps on it do nothing. A connect starts whenever the connection is
        // missing or in any state other than Connected, including connecting or reconnecting.
        if (SignalRService.connection == null || SignalRService.connection.getState() != ConnectionState.Connected)
            SignalRService.startActionConnect(this);

        // 2. Initialize google maps api client and location request
        if(Utilities.mGoogleApiClient == null)
        {
            // Built with the application instance; onDestroy disconnects and nulls this shared
            // client, and start builds it again when it is null.
            Utilities.initializeGoogleApiClient(DriverApplication.getInstance());
        }

        if(Utilities.mLocationRequest == null)
        {
            Utilities.initializeLocationRequest();
        }

        // 3. Ask for location when neither permission is granted; onRequestPermissionsResult starts the updates
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Both permissions are asked together; the request is asynchronous, so onCreate
            // carries on and the answer comes to onRequestPermissionsResult with code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }

        // Each Handler is created here on the main thread, so every receiver's onReceiveResult
        // runs on the UI thread and may change views.
        getProfilePictureResultReceiver = new GetProfilePictureResultReceiver(new Handler());
        uploadProfilePictureResultReceiver = new UploadProfilePictureResultReceiver(new Handler());
        sendDriverStatusResultReceiver = new SendDriverStatusResultReceiver(new Handler());

        imageView_profileImage = findViewById(R.id.imageView_profileImage);
        textView_noInternetConnection = findViewById(R.id.textView_noInternetConnection);
        textView_driverName = findViewById(R.id.textView_driverName);
        textView_driverEmail = findViewById(R.id.textView_driverEmail);
        textView_driverMobile = findViewById(R.id.textView_driverMobile);
        textView_appVersion = findViewById(R.id.textView_appVersion);
        textView_inactiveReason = findViewById(R.id.textView_inactiveReason);
        linearLayout_orders = findViewById(R.id.linearLayout_orders);
        linearLayout_earnings = findViewById(R.id.linearLayout_earnings);
        linearLayout_documents = findViewById(R.id.linearLayout_documents);
        linearLayout_signout = findViewById(R.id.linearLayout_signout);


        textView_appVersion.setText("v10.6.5");

        imageView_profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared square-crop flag before the picker opens; it is set again before
                // each CropActivity launch below.
                Utilities.isSquare = true;

                // The picker's reply comes back to onActivityResult under
                // CropImage.PICK_IMAGE_REQUEST_CODE.
                CropImage.startPickImageActivity(NavigationActivity.this);
            }
        });

        // The values come from saved data; the full name is the first and last name joined by one
        // space.
        textView_driverName.setText(Utilities.getSaveData(this, "driver_first_name") + " " + Utilities.getSaveData(this, "driver_last_name"));
        textView_driverEmail.setText(Utilities.getSaveData(this, "driver_email"));
        textView_driverMobile.setText(Utilities.getSaveData(this, "driver_mobile"));

        linearLayout_orders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavigationActivity.this, OrdersActivity.class);
                startActivity(intent);

                // Slides the new screen in from the right; every forward navigation on this screen
                // uses the same animation pair.
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        linearLayout_earnings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavigationActivity.this, EarningsActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        linearLayout_documents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavigationActivity.this, DocumentsActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        linearLayout_signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the log out dialog
                onBackPressed();
            }
        });



        button_goOnline = findViewById(R.id.button_goOnline);
        button_goOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: emergency mode blocks first, then a missing network,
                // then an account not known to be active. The last case returns without a toast
                // because the button text already reads LOADING or INACTIVE.
                if(Utilities.isEmergency)
                {
                    Toast.makeText(NavigationActivity.this, "Please, get out of emergency!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!Utilities.isNetworkAvailable(NavigationActivity.this))
                {
                    Toast.makeText(NavigationActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Null means no status reply has arrived since onCreate cleared the flag; null is
                // tested first so the Boolean is never unboxed while null.
                if(Utilities.isDriverActive == null || !Utilities.isDriverActive)
                {
                    return;
                }

                Intent intent = new Intent(NavigationActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        button_emergency = findViewById(R.id.button_emergency);
        button_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the shared emergency flag and restyles the button; onResume applies the
                // same two styles from the flag, so a change to one place must be made in both.
                if(Utilities.isEmergency)
                {
                    Utilities.isEmergency = false;

                    button_emergency.setText("EMERGENCY OFF");
                    button_emergency.setBackground(getResources().getDrawable(R.drawable.red_stroke));
                    button_emergency.setTextColor(getResources().getColor(R.color.myred));
                }
                else
                {
                    Utilities.isEmergency = true;

                    button_emergency.setText("EMERGENCY ON");
                    button_emergency.setBackground(getResources().getDrawable(R.drawable.red_button));
                    button_emergency.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });

        // The decoded picture is cached in Utilities across activity instances, so only the first
        // visit downloads it; sign-out clears the cache, and the next visit downloads again.
        if(Utilities.driverProfileImage == null)
        {
            // 1. Launch profile image service if it has not loaded
            getProfileImage();
        }
        else
        {
            imageView_profileImage.setImageBitmap(new BitmapDrawable(getResources(), Utilities.driverProfileImage).getBitmap());
        }

        // Building log out dialog
        logoutDialogBuilder = new AlertDialog.Builder(this);

        logoutDialogBuilder.setMessage(getResources().getString(R.string.logoutDialogMessage));
        logoutDialogBuilder.setPositiveButton(R.string.logoutDialogPositiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 1. Mark the driver as signed out
                Utilities.saveData(getApplicationContext(), "driver_id", "0");

                // 2. Send NotAvailable driver status
                Utilities.mDriverStatus = "NotAvailable";
                // The reply goes to SendDriverStatusResultReceiver, which sees driver_id "0" and
                // completes the sign-out, so the marker must be saved before this call.
                Utilities.sendDriverStatus(NavigationActivity.this, sendDriverStatusResultReceiver);

                // The reply is posted to the main thread, so it cannot be handled before this
                // dialog is assigned and shown within the same click.
                dlg = new ProgressDialog(NavigationActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Signing out...");
                dlg.show();
            }
        });

        logoutDialogBuilder.setNegativeButton(R.string.logoutDialogNegativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Send pending httpRequests if exist
        Utilities.getPendingHttpRequests(this);

        // Look for the internet connection
        handler = new Handler();
        // The check runs one second after onCreate and then reposts itself every second; only
        // removeCallbacksAndMessages in onDestroy ends the loop.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isConnected = Utilities.isNetworkAvailable(NavigationActivity.this);
                if(!isConnected)
                {
                    textView_noInternetConnection.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView_noInternetConnection.setVisibility(View.GONE);
                }

                // Reposting the same Runnable keeps at most one pending check on this handler.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        // showLoginNotifications is tested before the payload is touched, and the list is tested
        // for null before its size is read. For example, a login reply with two notifications
        // opens the dialog with that two-item list, while an empty list opens nothing.
        if(Utilities.showLoginNotifications && Utilities.lastLoginResponsePayload.getNotifications() != null && Utilities.lastLoginResponsePayload.getNotifications().size() > 0)
        {
            DialogFragment loginNotificationsFragment = LoginNotificationsFragment.newInstance(Utilities.lastLoginResponsePayload.getNotifications());
            // A non-cancelable DialogFragment is not dismissed by the back button or a tap outside
            // it.
            loginNotificationsFragment.setCancelable(false);
            loginNotificationsFragment.show(getSupportFragmentManager(), "loginNotificationsFragment");
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("LCycle", "NavigationActivity: OnStart");
        // Counted here and uncounted in onStop for the app-wide tracker that onStop's foreground
        // check relies on.
        ActiveActivitiesTracker.activityStarted();

        // Runs on every onStart, so each return to this screen restarts the status ping.
        start();
    }

    /**
     * Makes sure the shared location client exists and is connecting, reads the last known
     * position when the client is already connected and permitted, then replaces any running
     * status timer. With a connected client but no location permission it returns before the timer
     * is started; with a disconnected client the timer starts either way.
     */
    private void start() {
        // An earlier instance's onDestroy may have nulled the shared client, so it is rebuilt
        // here.
        if (Utilities.mGoogleApiClient == null)
        {
            Utilities.initializeGoogleApiClient(DriverApplication.getInstance());
        }

        if (Utilities.mLocationRequest == null)
        {
            Utilities.initializeLocationRequest();
        }

        if (!Utilities.mGoogleApiClient.isConnected())
        {
            // connect returns before the connection is made, so no last location is read on this
            // path.
            Utilities.mGoogleApiClient.connect();
        }
        else
        {
            //check if it has permissions or not
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            // getLastLocation returns null when no fix is known, and that null is stored as it is.
            Utilities.currentPosition = LocationServices.FusedLocationApi.getLastLocation(Utilities.mGoogleApiClient);
        }

        // Run timer to send driver status every 10 seconds (Ping)
        if(Utilities.mStatusTimer != null)
        {
            // Cancelling before replacing keeps a single ping timer; otherwise each onStart would
            // add another timer sending status every ten seconds.
            Utilities.mStatusTimer.cancel();
            Utilities.mStatusTimer = null;
        }

        Utilities.mStatusTimer = new Timer();
        // First send after one second, then every ten seconds at a fixed rate; run executes on the
        // Timer's own background thread, not the UI thread.
        Utilities.mStatusTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Log.i("/api/driver/status", "trying...");
                Utilities.sendDriverStatus(NavigationActivity.this, sendDriverStatusResultReceiver);
            }},  1000, 10000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("LCycle", "NavigationActivity: OnResume");
        isThisActivityVisible = true;

        // 1. Assume that the driver is NotAvailable when activity launches
        Utilities.mDriverStatus = "NotAvailable";

        // Persisted under last_known_driver_status as well as held in the static field; the
        // sign-out path removes this key.
        Utilities.saveData(NavigationActivity.this, "last_known_driver_status", Utilities.mDriverStatus);

        // 2. Register Broadcast receiver
        registerReceiver(broadcastReceiver, new IntentFilter("new_coords"));

        // 3. Send driver not available before all
        Utilities.sendDriverStatus(NavigationActivity.this, sendDriverStatusResultReceiver);

        // Follows the three values of isDriverActive: null shows loading, true shows GO ONLINE,
        // false shows INACTIVE with the last saved reason. The status receiver applies the last
        // two styles, and it shows INACTIVE for a null isActive too.
        if(Utilities.isDriverActive == null)
        {
            button_goOnline.setText("STATUS IS LOADING...");
            button_goOnline.setBackground(getResources().getDrawable(R.drawable.black_button));
            textView_inactiveReason.setText("");
            textView_inactiveReason.setVisibility(View.INVISIBLE);
        }
        else if(Utilities.isDriverActive)
        {
            button_goOnline.setText("GO ONLINE");
            button_goOnline.setBackground(getResources().getDrawable(R.drawable.blue_button));
            textView_inactiveReason.setText("");
            textView_inactiveReason.setVisibility(View.INVISIBLE);
        }
        else
        {
            button_goOnline.setText("ACCOUNT IS INACTIVE");
            button_goOnline.setBackground(getResources().getDrawable(R.drawable.red_button));
            textView_inactiveReason.setText(Utilities.driverAccountStatusErrorMessage);
            textView_inactiveReason.setVisibility(View.VISIBLE);
        }

        if(Utilities.isEmergency)
        {
            button_emergency.setText("EMERGENCY ON");
            button_emergency.setBackground(getResources().getDrawable(R.drawable.red_button));
            button_emergency.setTextColor(getResources().getColor(R.color.white));

        }
        else
        {
            button_emergency.setText("EMERGENCY OFF");
            button_emergency.setBackground(getResources().getDrawable(R.drawable.red_stroke));
            button_emergency.setTextColor(getResources().getColor(R.color.myred));
        }



    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A new bitmap is not made here; both branches below only start work that an earlier step
        // left waiting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The client connected before the driver answered, so its location updates start now;
        // onConnected does nothing when the permission was refused.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && Utilities.mGoogleApiClient.isConnected())
        {
            DriverApplication.getInstance().onConnected(null);
        }
        // Once the storage permission is granted, the picked image goes on to the crop screen.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pickedImageUri != null)
        {
            // Reached only when the first grant result is GRANTED; if the permission is refused,
            // nothing happens and the driver has to tap the picture again.
            Utilities.isSquare = true;
            Intent intent = new Intent(NavigationActivity.this, CropActivity.class);
            intent.putExtra("imageUri", pickedImageUri.toString());
            startActivityForResult(intent, CROP_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so new_coords broadcasts send a status
     * only while the screen is in front, in addition to the ten-second ping.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            // A switch on a null String would throw, but the filter delivers only intents whose
            // action is new_coords.
            switch (action) {
                // 1. New coordinates appeared, send driver status
                case "new_coords":
                    Utilities.sendDriverStatus(NavigationActivity.this, sendDriverStatusResultReceiver);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // A new dialog is built on every press; back never leaves this screen by itself, only
        // through sign-out's finish.
        logoutDialogBuilder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results are ignored for both the picker and the crop screen.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case CropImage.PICK_IMAGE_REQUEST_CODE:
                    Uri imageUri = CropImage.getPickImageResultUri(this, data);

                    // For API >= 23 we need to check specifically that we have permissions to read external storage
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri))
                    {
                        // Activity.requestPermissions exists only from API 23, hence the guard;
                        // below it this branch does nothing.
                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            // Kept because the permission answer arrives later in
                            // onRequestPermissionsResult, which needs the Uri to start cropping.
                            pickedImageUri = imageUri;
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                        }
                    }
                    else
                    {
                        Utilities.isSquare = true;
                        Intent intent = new Intent(NavigationActivity.this, CropActivity.class);
                        intent.putExtra("imageUri", imageUri.toString());
                        startActivityForResult(intent, CROP_ACTIVITY_REQUEST_CODE);
                    }
                    break;

                case CROP_ACTIVITY_REQUEST_CODE:
                    // The crop result arrives either as a bitmap in Utilities.croppedImage or,
                    // when that is null, as a Uri in Utilities.croppedImageUri that is loaded
                    // below.
                    if(Utilities.croppedImage != null)
                    {
                        int width = Utilities.croppedImage.getWidth();
                        int height = Utilities.croppedImage.getHeight();

                        // Images wider than 800 pixels are set to 800 by 800; others keep their
                        // size. For example, a 1200 by 1200 crop is scaled to 800 by 800, while a
                        // 600 by 600 crop passes through at its own size.
                        if (width > 800)
                        {
                            width = 800;
                            height = 800;
                        }

                        // The false argument turns off bilinear filtering, so scaling uses
                        // nearest-neighbour sampling.
                        Bitmap croppedImage = Bitmap.createScaledBitmap(Utilities.croppedImage, height, width, false);

                        // The Base64 string becomes the upload payload; uploadImage shows the
                        // progress dialog and starts the service.
                        uploadImage(Utilities.encodeToBase64(croppedImage));
                    } else {
                        try {
                            // Loads the full-size bitmap through the content resolver; an
                            // IOException skips the upload and shows a toast instead.
                            Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Utilities.croppedImageUri);

                            int width = photo.getWidth();
                            int height = photo.getHeight();

                            // The same 800-pixel rule as for the in-memory crop above.
                            if (width > 800)
                            {
                                width = 800;
                                height = 800;
                            }

                            Bitmap croppedImage = Bitmap.createScaledBitmap(photo, height, width, false);

                            uploadImage(Utilities.encodeToBase64(croppedImage));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(NavigationActivity.this, "Could not upload the image.", Toast.LENGTH_SHORT).show();
                        }
                    }
            }
        }
    }

    /**
     * Stores the request, built from the saved driver and operator ids, in Utilities before the
     * service is started; the reply comes back through getProfilePictureResultReceiver.
     */
    private void getProfileImage() {
        // Start image loading service
        Utilities.getProfilePictureRequestPayload = new GetProfilePictureRequestPayload(Utilities.getSaveData(NavigationActivity.this, "driver_id"), Utilities.getSaveData(NavigationActivity.this, "operator_user_id"));
        Intent intent = new Intent(NavigationActivity.this, GetProfilePictureService.class);
        intent.putExtra("RECEIVER", getProfilePictureResultReceiver);
        startService(intent);
    }

    private void uploadImage(String imageStr) {
        // The payload carries the Base64 image with the saved ids; it is put in Utilities, not in
        // the intent, and is set before the service starts.
        Utilities.uploadProfilePictureRequestPayload = new UploadProfilePictureRequestPayload(Utilities.getSaveData(NavigationActivity.this, "driver_id"), Utilities.getSaveData(NavigationActivity.this, "operator_user_id"), imageStr);

        // Show progress dialog
        dlg = new ProgressDialog(this);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Uploading image...");
        dlg.show();

        // Start image upload service
        Intent intent = new Intent(NavigationActivity.this, UploadProfilePictureService.class);
        intent.putExtra("RECEIVER", uploadProfilePictureResultReceiver);
        startService(intent);
    }

    /**
     * Handles the download reply: on success it decodes the Base64 image from the shared response
     * payload, caches it and shows it, and on either outcome it clears that payload.
     */
    class GetProfilePictureResultReceiver extends ResultReceiver {
        public GetProfilePictureResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Remove progress dialog
            if (dlg != null)
                dlg.dismiss();

            // Success is read from the missing error string; the image itself comes from
            // Utilities.getProfilePictureResponsePayload, not from resultData.
            String error = resultData.getString("error");
            if (error == null) {
                byte[] bytes = Base64.decode(Utilities.getProfilePictureResponsePayload.getImage(), Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not a valid image; the cache
                // then holds null, and the next visit to this screen downloads again.
                Utilities.driverProfileImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                Bitmap btmp;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    btmp = new BitmapDrawable(getResources(), Utilities.driverProfileImage).getBitmap();
                else
                    btmp = new BitmapDrawable(getResources(), Utilities.driverProfileImage).getBitmap();

                imageView_profileImage.setImageBitmap(btmp);
            }

            // Cleared after success and failure alike, so the next reply starts from an empty
            // payload.
            Utilities.getProfilePictureResponsePayload = null;
        }
    }

    /**
     * On success it leaves the upload dialog open and calls getProfileImage, whose receiver
     * dismisses that dialog once the new picture arrives; on failure it dismisses the dialog and
     * shows the service's error text.
     */
    class UploadProfilePictureResultReceiver extends ResultReceiver {
        public UploadProfilePictureResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            String error = resultData.getString("error");
            if (error == null) {
                getProfileImage();
            } else {
                // Remove progress dialog
                if (dlg != null)
                    dlg.dismiss();

                Toast.makeText(NavigationActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles every status reply, whether from the timer, onResume, a new_coords broadcast or
     * sign-out. A saved driver_id of "0" marks a sign-out in progress and takes the teardown path
     * whatever the error; otherwise a successful reply updates isDriverActive, the inactive reason
     * and the button.
     */
    class SendDriverStatusResultReceiver extends ResultReceiver {
        public SendDriverStatusResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Dismiss the sign-out progress dialog; an upload's dialog waits for its own reply
            if (dlg != null && "0".equals(Utilities.getSaveData(getApplicationContext(), "driver_id")))
                dlg.dismiss();

            String error = resultData.getString("error");

            // driver_id is checked for null before equals; after the teardown below it is saved as
            // null, so later replies no longer take this path.
            if (Utilities.getSaveData(getApplicationContext(), "driver_id") != null && Utilities.getSaveData(getApplicationContext(), "driver_id").equals("0"))
            {
                // 1. Stop timers
                if(Utilities.mStatusTimer != null)
                {
                    Utilities.mStatusTimer.cancel();
                    Utilities.mStatusTimer = null;
                }

                if(Utilities.signalRTimer != null)
                {
                    Utilities.signalRTimer.cancel();
                    // cancel discards the scheduled tasks and purge removes them from the timer's
                    // queue.
                    Utilities.signalRTimer.purge();
                }

                Utilities.toReconnect = false;

                // 2. Stop connection
                SignalRService.connection.stop();

                // 3. Clear saved connection id and driver id
                Utilities.saveData(getApplicationContext(), "connection_id", null);
                Utilities.saveData(getApplicationContext(), "driver_id", null);
                Utilities.saveData(getApplicationContext(), "operator_user_id", null);

                // 4. Clear driver profile image
                Utilities.driverProfileImage = null;

                Utilities.removeData(getApplicationContext(), "last_known_driver_status");

                // 5. Finish this activity
                finish();

                return;
            }

            if(error == null)
            {
                // isActive may be null; both checks below test for null before unboxing.
                Utilities.isDriverActive = Utilities.sendDriverStatusResponsePayload.isActive();

                // The reason is replaced only by a non-empty message for an inactive account, so
                // an empty message keeps the previous reason on screen.
                if(Utilities.isDriverActive != null && !Utilities.isDriverActive && !Utilities.sendDriverStatusResponsePayload.getMessage().equals(""))
                {
                    Utilities.driverAccountStatusErrorMessage = Utilities.sendDriverStatusResponsePayload.getMessage();
                }

                // The response's last document-expiry check time is saved on every successful
                // reply.
                Utilities.saveData(getBaseContext(), "driver_document_last_expiry_check_datetime", Utilities.sendDriverStatusResponsePayload.getLastDocumentExpiryCheck());

                // Null counts as inactive here, while onResume shows null as loading.
                if(Utilities.isDriverActive == null || !Utilities.isDriverActive)
                {
                    // Views change only while the screen is visible; onResume repaints them from
                    // the shared fields when it returns.
                    if(isThisActivityVisible)
                    {
                        button_goOnline.setText("ACCOUNT IS INACTIVE");
                        button_goOnline.setBackground(getResources().getDrawable(R.drawable.red_button));
                        textView_inactiveReason.setText(Utilities.driverAccountStatusErrorMessage);
                        textView_inactiveReason.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(isThisActivityVisible)
                    {
                        button_goOnline.setText("GO ONLINE");
                        button_goOnline.setBackground(getResources().getDrawable(R.drawable.blue_button));
                        textView_inactiveReason.setText("");
                        textView_inactiveReason.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onLoginNotificationsFragmentInteraction(Uri uri) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("LCycle", "NavigationActivity: OnStop " + Utilities.isApplicationInForeground);
        ActiveActivitiesTracker.activityStopped();
        isThisActivityVisible = false;

        // While another activity of the app is in front the ping timer keeps running; it is
        // stopped only when isApplicationInForeground is false after this stop has been counted.
        if(!Utilities.isApplicationInForeground && Utilities.mStatusTimer != null)
        {
            Utilities.mStatusTimer.cancel();
            Utilities.mStatusTimer = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("LCycle", "NavigationActivity: OnPause");
        // Paired with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws, so the two calls stay in these matching callbacks.
        unregisterReceiver(broadcastReceiver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("LCycle", "NavigationActivity: OnDestroy");

        // Location updates stop before the client disconnects, and the shared client is nulled so
        // the next start builds a new one.
        if(Utilities.mGoogleApiClient != null)
        {
            DriverApplication.getInstance().stopLocationUpdates();
            Utilities.mGoogleApiClient.disconnect();
            Utilities.mGoogleApiClient = null;
        }

        // Cancel status timer
        if(Utilities.mStatusTimer != null)
        {
            Utilities.mStatusTimer.cancel();
            Utilities.mStatusTimer = null;
        }

        // A null token removes every pending callback and message, which ends the one-second
        // connectivity loop.
        handler.removeCallbacksAndMessages(null);
    }
}
