package com.galsalin.driverapp.application;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.galsalin.driverapp.services.ForegroundService;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.Utilities;

/**
 * Receives the fused location fixes for the whole app: each fix becomes Utilities.currentPosition
 * and a "new_coords" broadcast. ActiveActivitiesTracker calls onStart and onStop when the first
 * screen comes to the front and when the last one leaves it; while no screen is in front a
 * signed-in driver is kept going by ForegroundService.
 */
public class DriverApplication extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static DriverApplication instance;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Utilities.currentPosition = location;

            // Only this app's receivers get the broadcast.
            Intent intent = new Intent(Constants.Broadcast_new_coords);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    };

    public static DriverApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("DriverApplication", "No location permission, no location updates");
            return;
        }

        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(Utilities.mGoogleApiClient);
        if (lastLocation != null) {
            Utilities.currentPosition = lastLocation;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(Utilities.mGoogleApiClient, Utilities.mLocationRequest, locationListener);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("DriverApplication", "Google API client suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("DriverApplication", "Google API client failed: " + connectionResult);
    }

    /**
     * Callers check that Utilities.mGoogleApiClient is not null.
     */
    public void stopLocationUpdates() {
        if (Utilities.mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(Utilities.mGoogleApiClient, locationListener);
        }
    }

    /**
     * A screen of the app came to the front: the background service is no longer needed.
     */
    public void onStart() {
        stopService(new Intent(this, ForegroundService.class));
    }

    /**
     * No screen of the app is in front any more. "0" is the sign-out marker NavigationActivity saves.
     */
    public void onStop() {
        String driverId = Utilities.getSaveData(this, Utilities.DRIVER_ID);
        if (driverId != null && !driverId.equals("0")) {
            Intent intent = new Intent(this, ForegroundService.class);
            intent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
            ContextCompat.startForegroundService(this, intent);
        }
    }
}
