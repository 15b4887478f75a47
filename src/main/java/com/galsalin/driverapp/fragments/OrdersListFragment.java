/*
 * Shows the driver's orders in three tabs (Completed, Cancelled and Advanced) and keeps them
 * current while the screen is visible. On resume it marks the driver NotAvailable, fetches once
 * behind a progress dialog, then starts a timer that fetches silently every 10 seconds until
 * pause. A fetch puts its request in a static Utilities field and starts ListOrderDriverService,
 * carrying only the ListOrderDriverResultReceiver in the intent. The receiver reads
 * Utilities.listOrderDriverResponsePayload, sorts the orders by status into three shared lists,
 * rebuilds the adapters and clears the payload. A tapped row's Order goes to the host activity
 * through OnOrdersListFragmentInteractionListener.
 */
package com.galsalin.driverapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsalin.driverapp.R;
import com.galsalin.driverapp.adapters.OrdersAdapter;
import com.galsalin.driverapp.objects.Order;
import com.galsalin.driverapp.requestPayloads.ListOrderDriverRequestPayload;
import com.galsalin.driverapp.services.ListOrderDriverService;
import com.galsalin.driverapp.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class OrdersListFragment extends Fragment implements OrdersAdapter.OrderListOnItemClickListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; the per-tab click listeners call it directly.
     */
    private OnOrdersListFragmentInteractionListener mListener;
    Toolbar toolbar;
    RecyclerView recyclerView_ordersListCompleted;
    RecyclerView recyclerView_ordersListNoShow;
    RecyclerView recyclerView_ordersListAdvanced;
    OrdersAdapter completedOrdersAdapter;
    OrdersAdapter noShowOrdersAdapter;
    OrdersAdapter advancedOrdersAdapter;
    ProgressDialog dlg;
    /**
     * Static, so every instance shares one reference; each onResume replaces it with a new Timer
     * and onPause cancels it.
     */
    public static Timer ordersListTimer;
    /**
     * Saved in onDestroyView and applied in onCreateView, so a recreated view reopens the last
     * shown tab; 0 is Completed.
     */
    int currentTabIdx = 0;

    /**
     * Backing lists for the three tabs, cleared and refilled in place by the receiver; click
     * listeners index them by row position, so each list must match what its adapter shows.
     */
    ArrayList<Order> completedOrders = new ArrayList<>();
    ArrayList<Order> noShowOrders = new ArrayList<>();
    ArrayList<Order> advancedOrders = new ArrayList<>();

    /**
     * Built once in onCreate so the adapters recreated on every refresh can reuse them.
     */
    OrdersAdapter.OrderListOnItemClickListener completedOrdersClickListener;
    OrdersAdapter.OrderListOnItemClickListener noShowOrdersClickListener;
    OrdersAdapter.OrderListOnItemClickListener advancedOrdersClickListener;

    TabHost tabHost;

    /**
     * Its Handler is bound to the main thread that runs onCreate, so onReceiveResult runs there
     * and may touch views.
     */
    ListOrderDriverResultReceiver listOrderDriverResultReceiver;

    public OrdersListFragment() {

    }




    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OrdersListFragment.
     */
    public static OrdersListFragment newInstance(String param1, String param2) {
        // Arguments set through setArguments are restored by the framework when the fragment is
        // recreated.
        OrdersListFragment fragment = new OrdersListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the toolbar's up-arrow item.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        listOrderDriverResultReceiver = new ListOrderDriverResultReceiver(new Handler());



        // Turns a tapped row in the Completed tab into its Order by position in completedOrders
        // and hands it to the host.
        completedOrdersClickListener = new OrdersAdapter.OrderListOnItemClickListener() {
            @Override
            public void OrderListOnItemClickListener(int position) {
                mListener.onOrdersListFragmentInteraction(completedOrders.get(position));

            }

        };
        // The Cancelled tab's list holds both NoShow and Cancelled orders.
        noShowOrdersClickListener = new OrdersAdapter.OrderListOnItemClickListener() {
            @Override
            public void OrderListOnItemClickListener(int position) {
                mListener.onOrdersListFragmentInteraction(noShowOrders.get(position));

            }

        };

        advancedOrdersClickListener = new OrdersAdapter.OrderListOnItemClickListener() {
            @Override
            public void OrderListOnItemClickListener(int position) {
                mListener.onOrdersListFragmentInteraction(advancedOrders.get(position));

            }

        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        tabHost = view.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

//Completed
        TabHost.TabSpec completedSpec = tabHost.newTabSpec("Completed");
        // Tab Content
        completedSpec.setContent(R.id.tab_completed);
        completedSpec.setIndicator("Completed");

        tabHost.addTab(completedSpec);

//Cancelled
        TabHost.TabSpec cancelledSpec = tabHost.newTabSpec("Cancelled");
        // Tab Content
        cancelledSpec.setContent(R.id.tab_noshow);
        // The tab is labelled Cancelled but shows noShowOrders, which also holds NoShow orders.
        cancelledSpec.setIndicator("Cancelled");
        tabHost.addTab(cancelledSpec);

//Advanced
        TabHost.TabSpec advancedSpec = tabHost.newTabSpec("Advanced");
        advancedSpec.setContent(R.id.tab_advanced);
        advancedSpec.setIndicator("Advanced");
        tabHost.addTab(advancedSpec);

        tabHost.setCurrentTab(currentTabIdx);

        // Installs this toolbar as the activity's action bar with an up arrow; the arrow arrives
        // as android.R.id.home and requires the host to be an AppCompatActivity.
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);



        recyclerView_ordersListCompleted = view.findViewById(R.id.recyclerView_ordersListCompleted);
        recyclerView_ordersListNoShow = view.findViewById(R.id.recyclerView_ordersListNoShow);
        recyclerView_ordersListAdvanced = view.findViewById(R.id.recyclerView_ordersListAdvanced);


        // The lists may be empty on first creation or still hold the last fetched orders after the
        // view is recreated; only the Advanced adapter gets true as its last argument.
        completedOrdersAdapter  = new OrdersAdapter( getActivity(), completedOrders, completedOrdersClickListener,false);
        recyclerView_ordersListCompleted.setAdapter(completedOrdersAdapter);
        recyclerView_ordersListCompleted.setLayoutManager(new LinearLayoutManager(getActivity()));

        noShowOrdersAdapter  = new OrdersAdapter( getActivity(), noShowOrders, noShowOrdersClickListener,false);
        recyclerView_ordersListNoShow.setAdapter(noShowOrdersAdapter);
        recyclerView_ordersListNoShow.setLayoutManager(new LinearLayoutManager(getActivity()));

        advancedOrdersAdapter  = new OrdersAdapter( getActivity(), advancedOrders, advancedOrdersClickListener,true);
        recyclerView_ordersListAdvanced.setAdapter(advancedOrdersAdapter);
        recyclerView_ordersListAdvanced.setLayoutManager(new LinearLayoutManager(getActivity()));








        return view;
    }


    // Refreshes the orders every 10 seconds without showing the progress dialog
    private void scheduleOrdersRefresh(){
        // The task runs on the Timer's own background thread; the 10000 ms initial delay keeps the
        // first silent fetch from overlapping the dialog fetch made just before in onResume.
        ordersListTimer = new Timer ();
        TimerTask refreshTask = new TimerTask () {
            @Override
            public void run () {

                getOrders(false);


            }
        };

        ordersListTimer.scheduleAtFixedRate(refreshTask, 10000L, 10000L);
    }
    /**
     * Returns at once; results arrive later in onReceiveResult. The window runs from one month
     * back to now plus the saved advanced timeframe, e.g. "90" gives an end 90 minutes ahead;
     * Integer.parseInt throws NumberFormatException if that value is missing or not numeric.
     */
    private void getOrders(boolean isShowDialog) {
        String completedOrderDate = Utilities.getOneMonthPreviousDateInUTC();
        int advancedTimeFrameInMinutes = Integer.parseInt(Utilities.getSaveData(getContext(), "operator_advanced_timeframe"));
        String advancedOrderDate = Utilities.getAdvancedTimeframeEndDateInUTC(advancedTimeFrameInMinutes);


        // Passed through a shared static field rather than the intent, so each call overwrites the
        // previous request.
        Utilities.listOrderDriverRequestPayload =
                new ListOrderDriverRequestPayload(
                        Utilities.getSaveData(getActivity(), "driver_id"),
                        1000,
                        completedOrderDate,
                        advancedOrderDate,
                        Utilities.getSaveData(getActivity(), "operator_user_id"),
                        "blank",null
                );

        // Only the onResume fetch passes true; timer refreshes stay silent.
        if (isShowDialog){
            // A dialog still waiting for an earlier fetch is closed before it is replaced.
            if (dlg != null)
                dlg.dismiss();
            dlg = new ProgressDialog(getActivity());
            dlg.setTitle("Please wait.");
            dlg.setMessage("Getting orders...");
            dlg.show();
        }


        Intent intent = new Intent(getContext(), ListOrderDriverService.class);
        // ResultReceiver is Parcelable, so it can travel as an extra and the service can reply
        // through it.
        intent.putExtra("RECEIVER", listOrderDriverResultReceiver);

        getActivity().startService(intent);
    }

    class ListOrderDriverResultReceiver extends ResultReceiver {
        public ListOrderDriverResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Runs for every result, including silent refreshes, so any open dialog closes on the
            // first reply.
            if (dlg != null)
                dlg.dismiss();
            // A missing "error" entry means success.
            final String error = resultData.getString("error");

            if (error == null){
                ArrayList<Order> orders = Utilities.listOrderDriverResponsePayload.getOrderDetail();
                // All three lists are emptied first, so each result replaces the previous one
                // completely.
                advancedOrders.clear();
                noShowOrders.clear();
                completedOrders.clear();
                for (int i = 0; orders != null && i < orders.size(); i++){
                    // "Later" goes to Advanced, "NoShow" or "Cancelled" to the Cancelled tab,
                    // anything else to Completed; e.g. statuses Later, Cancelled, NoShow, X give 1
                    // advanced, 2 cancelled, 1 completed.
                    if (orders.get(i).getStatus().equals("Later")){
                        advancedOrders.add(orders.get(i));
                    }else if (orders.get(i).getStatus().equals("NoShow") || orders.get(i).getStatus().equals("Cancelled")){
                        noShowOrders.add(orders.get(i));
                    }else {
                        completedOrders.add(orders.get(i));
                    }
                }
                // Uses Order's natural ordering; the other two lists keep the response order.
                Collections.sort(advancedOrders);

                // New adapters and layout managers are built only when the response carried an
                // order list; otherwise the emptied lists stay behind the existing adapters.
                if (orders != null) {

                    completedOrdersAdapter  = new OrdersAdapter( getActivity(), completedOrders, completedOrdersClickListener,false);
                    recyclerView_ordersListCompleted.setAdapter(completedOrdersAdapter);
                    recyclerView_ordersListCompleted.setLayoutManager(new LinearLayoutManager(getActivity()));

                    noShowOrdersAdapter  = new OrdersAdapter( getActivity(), noShowOrders, noShowOrdersClickListener,false);
                    recyclerView_ordersListNoShow.setAdapter(noShowOrdersAdapter);
                    recyclerView_ordersListNoShow.setLayoutManager(new LinearLayoutManager(getActivity()));

                    advancedOrdersAdapter  = new OrdersAdapter( getActivity(), advancedOrders, advancedOrdersClickListener,true);
                    recyclerView_ordersListAdvanced.setAdapter(advancedOrdersAdapter);
                    recyclerView_ordersListAdvanced.setLayoutManager(new LinearLayoutManager(getActivity()));

                }
            }
            else {
                // getActivity() is null once the fragment is detached, and the toast is then
                // skipped.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }

            // Cleared after every result so a later result never reads this response.
            Utilities.listOrderDriverResponsePayload = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the list reports the driver as NotAvailable before any fetch.
        Utilities.mDriverStatus = "NotAvailable";
        Utilities.sendDriverStatus(this.getContext(), null);
        getOrders(true);
        // Each resume creates a fresh timer, since the one cancelled in onPause cannot be
        // scheduled again.
        scheduleOrdersRefresh();

    }
    @Override
    public void onPause() {
        // Stops the periodic refresh, so fetches run only while the fragment is resumed.
        ordersListTimer.cancel();
        super.onPause();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved here because currentTabIdx outlives the view while tabHost does not.
        currentTabIdx = tabHost.getCurrentTab();
        // Taking the adapters off recycles the rows, which stops their countdowns.
        recyclerView_ordersListCompleted.setAdapter(null);
        recyclerView_ordersListNoShow.setAdapter(null);
        recyclerView_ordersListAdvanced.setAdapter(null);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive tapped orders.
        if (context instanceof OnOrdersListFragmentInteractionListener) {
            mListener = (OnOrdersListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOrdersListFragmentInteractionListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached activity is not kept.
        mListener = null;
    }



    @Override
    public void OrderListOnItemClickListener(int position) {
        mListener.onOrdersListFragmentInteraction(completedOrders.get(position));

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnOrdersListFragmentInteractionListener {
        /**
         * Called with the Order tapped in any of the three tabs.
         */
        void onOrdersListFragmentInteraction(Order order);
    }
}
