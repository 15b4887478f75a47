/*
 * Hosts OrdersListFragment in a container, adding it only on the first creation, and adds a
 * slide-out transition when leaving plus foreground tracking for ActiveActivitiesTracker.
 */
package com.galsalin.driverapp.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galsalin.driverapp.R;
import com.galsalin.driverapp.fragments.OrdersListFragment;
import com.galsalin.driverapp.objects.Order;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;

/**
 * Hosts OrdersListFragment, which brings its own toolbar and sends its up button to onBackPressed.
 */
public class OrdersActivity extends AppCompatActivity implements OrdersListFragment.OnOrdersListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // OrdersListFragment gets null for both arguments, and the fragment is stored under
            // the "ordersListFragment" tag.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout_ordersContainer, OrdersListFragment.newInstance(null, null), "ordersListFragment")
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity finishes so that it slides out to the right.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActiveActivitiesTracker.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActiveActivitiesTracker.activityStopped();
    }

    /**
     * Required by the listener interface. A selected order triggers nothing here.
     */
    @Override
    public void onOrdersListFragmentInteraction(Order order) {

    }
}
