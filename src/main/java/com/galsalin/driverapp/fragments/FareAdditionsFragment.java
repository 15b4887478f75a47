/*
 * Edits a working copy of the shared fare additions and writes it back only on Apply. onCreate
 * copies each addition's applied flag and starting price into two arrays that share the list's
 * indexes. onCreateView builds one row per addition; each row's checkbox and price field write
 * into those arrays by index and refresh the total. Apply copies both arrays onto the same
 * FareAddition objects the shared list holds, since the field refers to that list and not to a
 * copy, then reports getTotal() to the host. The host must implement the listener interface, or
 * onAttach throws.
 */
package com.galsalin.driverapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.objects.FareAddition;
import com.galsalin.driverapp.utils.Utilities;

import java.util.ArrayList;

/**
 * Lets the driver apply the job's fare additions (Utilities.currentFareAdditions) and, when the
 * login allows it, change their prices. Changes stay on this screen until Apply writes them into
 * the additions and reports the new total; Back leaves the additions as they were.
 */
public class FareAdditionsFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its arguments and onCreate reads them back.
     */
    private static final String ARG_INITIAL_FARE = "initialFare";
    private static final String ARG_CURRENCY = "currency";

    /**
     * Fare before additions; getTotal starts from it, so with nothing applied the total shown
     * equals it.
     */
    private double initialFare;
    private String currency;

    /**
     * Host activity, set in onAttach and cleared in onDetach; Apply reports the new total through
     * it.
     */
    private OnFareAdditionsFragmentInteractionListener mListener;

    /**
     * Starts empty, so when no additions are shared both arrays get length 0 and the screen shows
     * only the initial fare.
     */
    ArrayList<FareAddition> fareAdditions = new ArrayList<>();
    /**
     * Parallel to fareAdditions: applied[i] and prices[i] hold the on-screen state of addition i
     * until Apply.
     */
    boolean[] applied;
    double[] prices;

    TextView textView_total;

    public FareAdditionsFragment() {
        // Required empty public constructor
    }

    /**
     * initialFare is the fare without any additions.
     */
    public static FareAdditionsFragment newInstance(double initialFare, String currency) {
        FareAdditionsFragment fragment = new FareAdditionsFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_INITIAL_FARE, initialFare);
        args.putString(ARG_CURRENCY, currency);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            initialFare = getArguments().getDouble(ARG_INITIAL_FARE);
            currency = getArguments().getString(ARG_CURRENCY);
        }

        if (Utilities.currentFareAdditions != null) {
            // Assigns the shared list itself, so the setters called on Apply change the objects
            // other code reads through Utilities.currentFareAdditions.
            fareAdditions = Utilities.currentFareAdditions;
        }
        // An applied addition starts from the price the driver applied it at, any other from the
        // operator's price.
        applied = new boolean[fareAdditions.size()];
        prices = new double[fareAdditions.size()];
        for (int i = 0; i < fareAdditions.size(); i++) {
            applied[i] = fareAdditions.get(i).isApplied();
            prices[i] = applied[i] ? fareAdditions.get(i).getUpdatedPrice() : fareAdditions.get(i).getPrice();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fare_additions, container, false);

        textView_total = view.findViewById(R.id.textView_fareAdditionsTotal);
        LinearLayout linearLayout_list = view.findViewById(R.id.linearLayout_fareAdditionsList);

        // Without a login payload the price fields are read-only; the checkboxes stay usable
        // either way.
        boolean canModifyPrices = Utilities.lastLoginResponsePayload != null && Utilities.lastLoginResponsePayload.isCanModPrices();

        for (int i = 0; i < fareAdditions.size(); i++) {
            // Copied into a final local so each row's listeners write to their own slot of applied
            // and prices.
            final int index = i;
            View row = inflater.inflate(R.layout.fragment_fare_additions_item, linearLayout_list, false);
            CheckBox checkBox_applied = row.findViewById(R.id.checkBox_fareAdditionApplied);
            TextView textView_currency = row.findViewById(R.id.textView_fareAdditionCurrency);
            EditText editText_price = row.findViewById(R.id.editText_fareAdditionPrice);

            checkBox_applied.setText(fareAdditions.get(i).getName());
            // The checked state and the price text are set before the listeners are attached
            // below, so filling the row neither fires them nor recomputes the total.
            checkBox_applied.setChecked(applied[i]);
            textView_currency.setText(currency);
            editText_price.setText(Utilities.getFormattedValue(prices[i]));
            editText_price.setEnabled(canModifyPrices);

            checkBox_applied.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    applied[index] = isChecked;
                    showTotal();
                }
            });

            // Text that is not a number, such as an empty field, counts as 0.
            editText_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        prices[index] = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        prices[index] = 0;
                    }
                    showTotal();
                }
            });

            linearLayout_list.addView(row);
        }
        // Shows the starting total once all rows exist; the listeners only run on later user
        // edits.
        showTotal();

        view.findViewById(R.id.button_fareAdditionsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without touching the additions, so the edits held in applied and prices
                // are dropped.
                getActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.button_fareAdditionsApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every addition gets its on-screen price stored as its updated price, applied or
                // not; onCreate reads that price back only for applied ones.
                for (int i = 0; i < fareAdditions.size(); i++) {
                    fareAdditions.get(i).setApplied(applied[i]);
                    fareAdditions.get(i).setUpdatedPrice(prices[i]);
                }
                // Reported before popping, while this fragment is still attached and mListener is
                // set.
                mListener.onUpdateFinalFare(getTotal());
                // The activity's back handling hides the keyboard and makes the completion screen
                // current again before popping.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Marks this fragment as the host's current one each time it starts; the cast assumes the host
     * is MainActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).currentFragment = this;
    }

    /**
     * Example: initial fare 10, with additions at 2.5 (checked) and 3 (unchecked), gives 10 + 2.5
     * = 12.5; a price field holding "abc" adds 0.
     */
    private double getTotal() {
        double total = initialFare;
        for (int i = 0; i < fareAdditions.size(); i++) {
            if (applied[i])
                total += prices[i];
        }
        return total;
    }

    private void showTotal() {
        // The currency string goes directly in front of the formatted amount, with no separator.
        textView_total.setText(currency + Utilities.getFormattedValue(getTotal()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callback, since Apply depends on it.
        if (context instanceof OnFareAdditionsFragmentInteractionListener) {
            mListener = (OnFareAdditionsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFareAdditionsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFareAdditionsFragmentInteractionListener {
        void onFareAdditionsFragmentInteraction(Uri uri);

        /**
         * finalFare is the initial fare plus the updated prices of the applied additions.
         */
        void onUpdateFinalFare(double finalFare);
    }
}
