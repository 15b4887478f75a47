/*
 * Exercises the sign-in screen. signIn fills the email and password fields and taps Sign In. Each
 * test then checks what follows: the saved driver data and the move to the home screen, the field
 * errors that stop a request, or the server's refusal shown as a toast. Host.reset in setUp gives
 * each test a fresh start before a new screen is built.
 */
package com.galsalin.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    LoginActivity activity;

    @Before
    public void setUp()
    {
        Host.reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String email, String password)
    {
        ((EditText) activity.findViewById(R.id.editText_email)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        activity.findViewById(R.id.button_signIn).performClick();
    }

    @Test
    public void signsInSavesTheDriverAndOpensHome()
    {
        signIn("driver@example.com", "driver123");
        // The wait ends only once the next started activity is NavigationActivity; the saved
        // values are read after that.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && NavigationActivity.class.getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()), 10000);

        assertEquals("17", Utilities.getSaveData(activity, Utilities.DRIVER_ID));
        assertEquals("op-100", Utilities.getSaveData(activity, Utilities.OPERATOR_USER_ID));
        assertEquals("42", Utilities.getSaveData(activity, Utilities.VEHICLE_ID));
        assertEquals("Sam", Utilities.getSaveData(activity, Utilities.DRIVER_FIRST_NAME));
        assertEquals("£", Utilities.getSaveData(activity, Utilities.OPERATOR_CURRENCY));
        assertEquals("24", Utilities.getSaveData(activity, Utilities.OPERATOR_ADVANCED_TIMEFRAME));
        // The whole login reply is saved as well as the single fields, and
        // Utilities.lastLoginResponsePayload holds it parsed, with the countdown and the first
        // notification's text.
        assertNotNull(Utilities.getSaveData(activity, Utilities.LOGIN_PAYLOAD));
        assertEquals(30, Utilities.lastLoginResponsePayload.getCountdown());
        assertEquals("Welcome back. \"Airport runs\" pay double this weekend.", Utilities.lastLoginResponsePayload.getNotifications().get(0).getText());
    }

    @Test
    public void refusesEmptyOrMalformedEmailAndEmptyPasswordWithoutARequest()
    {
        EditText email = activity.findViewById(R.id.editText_email);
        EditText password = activity.findViewById(R.id.editText_password);

        // Each case is refused on the device: an empty email, one with no @, and an empty password
        // each set an error on their own field.
        signIn("", "driver123");
        assertNotNull(email.getError());
        signIn("driver.example.com", "driver123");
        assertNotNull(email.getError());
        signIn("driver@example.com", "");
        assertNotNull(password.getError());

        // No started service means no sign-in request went out for any of the three attempts.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays()
    {
        signIn("driver@example.com", "wrong");
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);

        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // A refused sign-in neither opens another screen nor saves a driver id.
        assertNull(next);
        assertNull(Utilities.getSaveData(activity, Utilities.DRIVER_ID));
    }
}
