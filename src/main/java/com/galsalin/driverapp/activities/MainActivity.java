/*
 * Hosts the driver's screens as fragments in one container. The map fragment sits at the base, and
 * each other screen is added on top of it with a back stack entry. The screens report back through
 * listener interfaces that this activity implements. Each callback finds the map (or the
 * complete-job screen) by its tag, forwards the outcome, marks it in currentFragment and then pops
 * the top entry. The lifecycle hooks report start and stop to a shared tracker and cancel a shared
 * status timer once the app is no longer in the foreground.
 */
package com.galsalin.driverapp.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.fragments.CompleteJobFragment;
import com.galsalin.driverapp.fragments.FareAdditionsFragment;
import com.galsalin.driverapp.fragments.FindAddressFragment;
import com.galsalin.driverapp.fragments.JobInfoFragment;
import com.galsalin.driverapp.fragments.MapFragment;
import com.galsalin.driverapp.fragments.NewJobBookingFragment;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;

public class MainActivity extends AppCompatActivity implements MapFragment.OnMapFragmentInteractionListener, FindAddressFragment.OnResultAddressSelectedListener, NewJobBookingFragment.OnNewJobBookingFragmentInteractionListener, JobInfoFragment.OnJobInfoFragmentInteractionListener, CompleteJobFragment.OnCompleteJobFragmentInteractionListener, FindAddressFragment.OnFindAddressFragmentInteractionListener, FareAdditionsFragment.OnFareAdditionsFragmentInteractionListener{

    /**
     * The screen that onBackPressed and returnBackToMapFragment treat as in front. It is public,
     * so code outside this class can set it. It starts null, and null is not a MapFragment, so
     * until it is set, back takes the non-map branch.
     */
    public Fragment currentFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("LCycle", "MainActivity: OnCreate");

        setContentView(R.layout.activity_main);

        // The flag is on the window, so the display stays awake while this activity is shown. A
        // driver following the map does not have to touch the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MapFragment mapFragment = new MapFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Not added to the back stack, so it cannot be popped. The tag "mapFragmentTag" is how
        // every callback below finds this fragment. When the activity is recreated from saved
        // state, the fragment manager restores the map and the screens over it instead.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentLayout_fragmentContainer, mapFragment, "mapFragmentTag")
                    .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("LCycle", "MainActivity: OnStart");
        // Paired with activityStopped in onStop, so the shared tracker sees each start matched by
        // a stop.
        ActiveActivitiesTracker.activityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("LCycle", "MainActivity: OnResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("LCycle", "MainActivity: onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("LCycle", "MainActivity: OnStop");
        ActiveActivitiesTracker.activityStopped();

        // This check runs after the tracker has been told of the stop. The timer is cancelled only
        // when the shared flag says the app is not in the foreground. The field is nulled, so a
        // later stop skips the cancel.
        if (!Utilities.isApplicationInForeground && Utilities.mStatusTimer != null) {
            Utilities.mStatusTimer.cancel();
            Utilities.mStatusTimer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("LCycle", "MainActivity: OnPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("LCycle", "MainActivity: OnDestroy");
    }

    /**
     * On the map, back does nothing at all. From the fare additions screen, the complete-job
     * screen beneath it becomes current. From any other screen, the map becomes current. While the
     * new-booking screen is visible, back is swallowed after that update, so the booking is not
     * dismissed.
     */
    @Override
    public void onBackPressed() {
        // Disabled back button
        if (currentFragment instanceof MapFragment) {
        } else {
            if (currentFragment instanceof FareAdditionsFragment) {
                // getCurrentFocus is null when no view has focus, for example when no input field
                // was touched. The keyboard is hidden only when a view has focus, so it does not
                // stay open over the screen revealed below.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                CompleteJobFragment completeJobFragment = (CompleteJobFragment) getSupportFragmentManager().findFragmentByTag("completeJobFragmentTag");
                if (completeJobFragment != null) {
                    currentFragment = completeJobFragment;
                }
            }
            else {
                MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
                if (mapFragment != null) {
                    currentFragment = mapFragment;
                }
            }

            NewJobBookingFragment newJobBookingFragment = (NewJobBookingFragment) getSupportFragmentManager().findFragmentByTag("newJobBookingFragmentTag");
            if (newJobBookingFragment != null) {
                if (newJobBookingFragment.isVisible()) {
                    // Do not do anything
                    return;
                }
            }
            // This pops the top back stack entry, which plays that entry's pop animations. If the
            // back stack is empty, super finishes the activity instead. overridePendingTransition
            // gives that exit the same slide-to-the-right direction.
            super.onBackPressed();
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    @Override
    public void goOffline() {
        // This calls super directly, which skips the override above that ignores back on the map.
        // When only the map is showing, the back stack is empty, so the activity finishes.
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void goToNewJobBookingFragment(BookingResponsePayload bookingResponsePayload) {

        NewJobBookingFragment newJobBookingFragment = NewJobBookingFragment.newInstance(bookingResponsePayload);

        // Begin fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The first pair of animations plays when this screen is added. The second pair plays when
        // its entry is popped, so a screen slides in from the right and leaves to the right.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        // The screen is added, not replaced, so the map underneath stays attached. The callbacks
        // below can then still find it by "mapFragmentTag" and call into it while this screen
        // covers it.
        fragmentTransaction.add(R.id.fragmentLayout_fragmentContainer, newJobBookingFragment, "newJobBookingFragmentTag");

        // Each screen gets its own unnamed entry, so a single pop in the callbacks removes exactly
        // the top screen.
        fragmentTransaction.addToBackStack(null);

        // commit runs later on the main thread, not at once. Like any commit, it throws if called
        // after the activity state has been saved.
        fragmentTransaction.commit();
    }

    @Override
    public void goToJobInfoFragment(BookingResponsePayload bookingResponsePayload) {
        // Same pattern as the new-booking screen: it is added over the map with its own back stack
        // entry.
        JobInfoFragment jobInfoFragment = JobInfoFragment.newInstance(bookingResponsePayload);

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.add(R.id.fragmentLayout_fragmentContainer, jobInfoFragment, "jobInfoFragmentTag");

        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    @Override
    public void goToFindAddressFragment(LatLngBounds latLngBounds) {
        // This activity is passed in. It implements both of FindAddressFragment's listener
        // interfaces, so the result arrives in OnResultAddressSelected or
        // updateDestinationAddress.
        FindAddressFragment findAddressFragment = FindAddressFragment.newInstance(this, latLngBounds);

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.add(R.id.fragmentLayout_fragmentContainer, findAddressFragment, "findAddressFragmentTag");

        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    @Override
    public void goToCompleteJobFragment(String orderJson, String currency) {
        CompleteJobFragment completeJobFragment = CompleteJobFragment.newInstance(orderJson, currency);

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        // onBackPressed and onUpdateFinalFare look up this tag to reach the complete-job screen
        // while the fare additions screen is over it.
        fragmentTransaction.add(R.id.fragmentLayout_fragmentContainer, completeJobFragment, "completeJobFragmentTag");

        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    @Override
    public void returnBackToMapFragment() {
        if (currentFragment instanceof MapFragment) {

        } else {
            // Begin the fragment transaction
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Synchronous, and does nothing if the back stack is empty. The map is current again.
            currentFragment = fragmentManager.findFragmentByTag("mapFragmentTag");
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * The map acts on the answer while the booking screen is still on the stack. The pop runs
     * afterwards, even when the map was not found.
     */
    @Override
    public void onNewJobBookingFragmentInteraction(String action) {
        // Get the map fragment
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
        if (mapFragment != null) {
            currentFragment = mapFragment;
            // The match is exact and case-sensitive. Any other value, such as "Reject", takes the
            // reject path. A null action throws here before anything is popped.
            if (action.equals("Accept"))
                mapFragment.acceptJob(false);
            else {
                mapFragment.rejectJob();
            }
        }

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onMissedJob(boolean popImmediately) {
        // Get the map fragment
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
        if (mapFragment != null) {
            currentFragment = mapFragment;
            mapFragment.missedJob();
        }

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The caller chooses the timing. popBackStack only queues the pop for the main thread,
        // while popBackStackImmediate removes the screen before this method returns.
        if (popImmediately)
            fragmentManager.popBackStackImmediate();
        else
            fragmentManager.popBackStack();
    }

    @Override
    public void onJobInfoFragmentInteraction(String action) {
        // Get the map fragment
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
        if (mapFragment != null) {
            currentFragment = mapFragment;
            // The match is exact. "NoShow" marks a no-show, and every other value recovers the
            // job.
            if (action.equals("NoShow"))
                mapFragment.noShowJob();
            else
                mapFragment.recoverJob();
        }

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onEmergencyStateChanged() {
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
        if (mapFragment != null) {
            mapFragment.onEmergencyStateChanged();
        }
    }

    @Override
    public void completeJob(double finalPrice, double customerPrice, double tip, double finalDistance, long finalTimeInSeconds) {
        // Get the map fragment
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
        if (mapFragment != null) {
            currentFragment = mapFragment;
            mapFragment.completeJob(finalPrice, customerPrice, tip, finalDistance, finalTimeInSeconds);
        }

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void goToFareAdditionsFragment(double initialFare) {
        // The currency is not a parameter. It is read from saved data under "operator_currency"
        // each time this screen opens.
        FareAdditionsFragment fareAdditionsFragment = FareAdditionsFragment.newInstance(initialFare, Utilities.getSaveData(this, "operator_currency"));

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.add(R.id.fragmentLayout_fragmentContainer, fareAdditionsFragment, "fareAdditionsFragmentTag");

        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    @Override
    public void OnResultAddressSelected(boolean isSelected, Place place) {
        // The pop below runs whether or not an address was chosen, so cancelling also closes the
        // search screen and makes the map current again.
        if (isSelected) {
            // Get the map fragment
            MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
            if (mapFragment != null) {
                currentFragment = mapFragment;
                mapFragment.updateDestinationAddress(place);
            }
        }

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        currentFragment = fragmentManager.findFragmentByTag("mapFragmentTag");
        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void updateDestinationAddress(boolean isSelected, Place place) {
        if (isSelected) {
            // Get the map fragment
            MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
            if (mapFragment != null) {
                currentFragment = mapFragment;
                mapFragment.updateDestinationAddress(place);
            }
        }

        // Begin the fragment transaction
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onCompleteJobFragmentInteraction(Uri uri) {

    }

    @Override
    public void onFareAdditionsFragmentInteraction(Uri uri) {

    }

    @Override
    public void onUpdateFinalFare(double finalFare) {
        // Get the complete job fragment
        CompleteJobFragment completeJobFragment = (CompleteJobFragment) getSupportFragmentManager().findFragmentByTag("completeJobFragmentTag");
        if (completeJobFragment != null) {
            completeJobFragment.onFinalFareUpdateFromFareAdditionsFragment(finalFare);
        }
    }
}
