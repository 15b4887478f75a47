/*
 * Validates the form, puts a LoginRequestPayload in Utilities and starts LoginService. On success,
 * LoginResultReceiver reads Utilities.loginResponsePayload, saves the driver, vehicle and operator
 * values under the Utilities keys, keeps the payload in memory and opens NavigationActivity.
 * onCreate skips the form whenever a saved driver id is present and is not "0".
 */
package com.galsalin.driverapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.requestPayloads.LoginRequestPayload;
import com.galsalin.driverapp.responsePayloads.LoginResponsePayload;
import com.galsalin.driverapp.services.LoginService;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;

/**
 * Launcher: signs the driver in with email and password and opens NavigationActivity. It stays
 * underneath, so signing out there (which finishes NavigationActivity) comes back here. A driver
 * who is still signed in goes straight on.
 */
public class LoginActivity extends AppCompatActivity {

    ProgressDialog dlg;

    EditText editText_email, editText_password;
    Button button_signIn;

    LoginResultReceiver loginResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A single receiver with a Handler made on the main thread, so the result can update views
        // and start an activity.
        loginResultReceiver = new LoginResultReceiver(new Handler());

        editText_email = findViewById(R.id.editText_email);
        editText_password = findViewById(R.id.editText_password);
        button_signIn = findViewById(R.id.button_signIn);

        button_signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        // "0" is the sign-out marker NavigationActivity saves before the id is cleared.
        String driverId = Utilities.getSaveData(this, Utilities.DRIVER_ID);
        // A null id means no sign-in has ever been saved.
        if (driverId != null && !driverId.equals("0")) {
            openNavigationActivity();
        }
    }

    /**
     * Nothing is sent for an empty or malformed email or an empty password; the field says why.
     */
    private void signIn() {
        // Only the email is trimmed, so spaces inside the password are sent as typed.
        String email = editText_email.getText().toString().trim();
        String password = editText_password.getText().toString();

        // Utilities.isValidEmail decides what counts as malformed. The first failing field gets
        // the error and the focus.
        if (!Utilities.isValidEmail(email)) {
            editText_email.setError(getString(R.string.login_invalid_email));
            editText_email.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            editText_password.setError(getString(R.string.login_empty_password));
            editText_password.requestFocus();
            return;
        }

        // The service reads the request from Utilities, so it is set before the service starts.
        Utilities.loginRequestPayload = new LoginRequestPayload(email, password);

        // Closed by the receiver on both success and failure.
        dlg = new ProgressDialog(this);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Signing in...");
        dlg.show();

        Intent intent = new Intent(this, LoginService.class);
        intent.putExtra("RECEIVER", loginResultReceiver);
        startService(intent);
    }

    private void openNavigationActivity() {
        // The password is cleared so that the form is empty when the driver comes back after
        // signing out.
        editText_password.setText("");

        Intent intent = new Intent(this, NavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    class LoginResultReceiver extends ResultReceiver {
        public LoginResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (dlg != null)
                dlg.dismiss();

            String error = resultData.getString("error");
            // On failure nothing is saved, and the driver stays on the form.
            if (error != null) {
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                return;
            }

            LoginResponsePayload payload = Utilities.loginResponsePayload;

            // Numeric ids are stored as strings. The driver id saved here is the value that
            // onCreate and DriverApplication compare with "0".
            Utilities.saveData(LoginActivity.this, Utilities.DRIVER_ID, String.valueOf(payload.getDriverId()));
            Utilities.saveData(LoginActivity.this, Utilities.OPERATOR_USER_ID, payload.getOperatorId());
            Utilities.saveData(LoginActivity.this, Utilities.VEHICLE_ID, String.valueOf(payload.getVehicleId()));
            Utilities.saveData(LoginActivity.this, Utilities.DRIVER_FIRST_NAME, payload.getDriverFirstName());
            Utilities.saveData(LoginActivity.this, Utilities.DRIVER_LAST_NAME, payload.getDriverLastName());
            Utilities.saveData(LoginActivity.this, Utilities.DRIVER_EMAIL, payload.getDriverEmail());
            Utilities.saveData(LoginActivity.this, Utilities.DRIVER_MOBILE, payload.getDriverMobile());
            Utilities.saveData(LoginActivity.this, Utilities.OPERATOR_CURRENCY, payload.getCurrency());
            // OrdersListFragment reads it back with Integer.parseInt.
            Utilities.saveData(LoginActivity.this, Utilities.OPERATOR_ADVANCED_TIMEFRAME, String.valueOf(payload.getAdvancedTimeframe()));
            // The whole reply is also kept as JSON, under its own key.
            Utilities.saveData(LoginActivity.this, Utilities.LOGIN_PAYLOAD, new Gson().toJson(payload));

            Utilities.lastLoginResponsePayload = payload;
            // The flag is set only when the reply carries at least one notification.
            Utilities.showLoginNotifications = payload.getNotifications() != null && !payload.getNotifications().isEmpty();
            // The static response is cleared after use, and the copy is kept in
            // lastLoginResponsePayload.
            Utilities.loginResponsePayload = null;

            openNavigationActivity();
        }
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
