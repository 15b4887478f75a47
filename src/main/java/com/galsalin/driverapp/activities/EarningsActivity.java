/*
 * Shows the driver's completed orders over a chosen period. Each period button takes a start date
 * from a Utilities helper, converts the start and the current time to UTC, and starts
 * ListOrderDriverService. The request and the reply pass through static fields in Utilities. A
 * single receiver, created in onCreate, dismisses the dialog and either totals the returned orders
 * or shows the error alongside zeros. Until a period is picked, zeros are shown.
 */
package com.galsalin.driverapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galsalin.driverapp.R;
import com.galsalin.driverapp.objects.Order;
import com.galsalin.driverapp.requestPayloads.ListOrderDriverRequestPayload;
import com.galsalin.driverapp.services.ListOrderDriverService;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The driver's earnings over a period picked on the screen (a day, a month, three or six months, a
 * year): the number of completed orders in it, their fares and their commission.
 */
public class EarningsActivity extends AppCompatActivity {

    /**
     * A new dialog is created for each request, and the receiver dismisses the latest one.
     */
    ProgressDialog dlg;

    Button button_periodDay, button_periodMonth, button_periodThreeMonths, button_periodSixMonths, button_periodYear;
    TextView textView_ordersCount, textView_totalFare, textView_totalCommission, textView_earningsError;

    /**
     * One receiver serves every request. Its Handler is made on the main thread, so results arrive
     * on the UI thread.
     */
    ListOrderDriverResultReceiver listOrderDriverResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);

        Toolbar toolbar = findViewById(R.id.toolbar_earnings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listOrderDriverResultReceiver = new ListOrderDriverResultReceiver(new Handler());

        button_periodDay = findViewById(R.id.button_periodDay);
        button_periodMonth = findViewById(R.id.button_periodMonth);
        button_periodThreeMonths = findViewById(R.id.button_periodThreeMonths);
        button_periodSixMonths = findViewById(R.id.button_periodSixMonths);
        button_periodYear = findViewById(R.id.button_periodYear);
        textView_ordersCount = findViewById(R.id.textView_ordersCount);
        textView_totalFare = findViewById(R.id.textView_totalFare);
        textView_totalCommission = findViewById(R.id.textView_totalCommission);
        textView_earningsError = findViewById(R.id.textView_earningsError);

        View.OnClickListener periodClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fromDate;
                // Buttons are compared by identity. Any view that is not one of the first four
                // falls through to the year period.
                if (view == button_periodDay) {
                    fromDate = Utilities.getOneDayPreviousDate();
                } else if (view == button_periodMonth) {
                    fromDate = Utilities.getOneMonthPreviousDate();
                } else if (view == button_periodThreeMonths) {
                    fromDate = Utilities.getThreeMonthPreviousDate();
                } else if (view == button_periodSixMonths) {
                    fromDate = Utilities.getSixMonthPreviousDate();
                } else {
                    fromDate = Utilities.getOneYearPreviousDate();
                }

                // The picked period is drawn blue, the others black.
                for (Button button : new Button[]{button_periodDay, button_periodMonth, button_periodThreeMonths, button_periodSixMonths, button_periodYear}) {
                    button.setBackground(getResources().getDrawable(button == view ? R.drawable.blue_button : R.drawable.black_button));
                }

                // The range ends at the current time from Utilities.getDate, and both ends are
                // converted to UTC the same way.
                getEarnings(toUtc(fromDate), toUtc(Utilities.getDate()));
            }
        };
        button_periodDay.setOnClickListener(periodClickListener);
        button_periodMonth.setOnClickListener(periodClickListener);
        button_periodThreeMonths.setOnClickListener(periodClickListener);
        button_periodSixMonths.setOnClickListener(periodClickListener);
        button_periodYear.setOnClickListener(periodClickListener);

        // Shows a count of 0 and zero sums with the currency before any period has been picked.
        showEarnings(null);
    }

    /**
     * The date helpers give local time; the request's dates are UTC, as OrdersListFragment sends
     * them.
     */
    private static String toUtc(String localDate) {
        // The pattern must match the output of the date helpers. Parsing uses the device's default
        // time zone and formatting uses UTC, so in a UTC+2 zone a local 10:00:00 comes out as
        // 08:00:00. A string that does not parse raises IllegalArgumentException wrapping the
        // ParseException.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utc.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(localDate));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The service reads the request from Utilities, so it is set before the service starts.
     */
    private void getEarnings(String fromDate, String toDate) {
        // The arguments follow the constructor's order: driver id, 1000, start, end, operator id,
        // the "Complete" status and null.
        Utilities.listOrderDriverRequestPayload = new ListOrderDriverRequestPayload(
                Utilities.getSaveData(this, "driver_id"),
                1000,
                fromDate,
                toDate,
                Utilities.getSaveData(this, "operator_user_id"),
                "Complete",
                null
        );

        dlg = new ProgressDialog(this);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Getting earnings...");
        dlg.show();

        Intent intent = new Intent(this, ListOrderDriverService.class);
        intent.putExtra("RECEIVER", listOrderDriverResultReceiver);
        startService(intent);
    }

    /**
     * Shows the count of the orders and the sums of their fares and commissions, with the
     * operator's currency in front. No orders (null) shows zeros.
     */
    void showEarnings(ArrayList<Order> orders) {
        // The fare and commission are summed as doubles and rounded only for display, by
        // Utilities.getFormattedValue.
        double totalFare = 0;
        double totalCommission = 0;
        int count = 0;
        if (orders != null) {
            for (Order order : orders) {
                totalFare += order.getTotalPrice();
                totalCommission += order.getCommissionPrice();
            }
            // The count is the size of the list. An empty list gives 0 with zero sums, the same as
            // null.
            count = orders.size();
        }

        // The currency is the prefix that LoginActivity saved at sign-in.
        String currency = Utilities.getSaveData(this, "operator_currency");
        textView_ordersCount.setText(String.valueOf(count));
        textView_totalFare.setText(currency + Utilities.getFormattedValue(totalFare));
        textView_totalCommission.setText(currency + Utilities.getFormattedValue(totalCommission));
    }

    class ListOrderDriverResultReceiver extends ResultReceiver {
        public ListOrderDriverResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (dlg != null)
                dlg.dismiss();

            String error = resultData.getString("error");
            if (error == null) {
                // Reads the static response that the service filled in before replying.
                showEarnings(Utilities.listOrderDriverResponsePayload.getOrderDetail());
                textView_earningsError.setVisibility(View.GONE);
            } else {
                showEarnings(null);
                textView_earningsError.setText(error);
                textView_earningsError.setVisibility(View.VISIBLE);
            }

            // The static response is cleared on both paths, so a later reply never reads stale
            // orders.
            Utilities.listOrderDriverResponsePayload = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, so it runs the same closing transition.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
        // Lets ActiveActivitiesTracker count this screen as being in front.
        ActiveActivitiesTracker.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActiveActivitiesTracker.activityStopped();
    }
}
