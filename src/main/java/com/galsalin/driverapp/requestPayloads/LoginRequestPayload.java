package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload for signing in with the driver's email and password.
 */
public class LoginRequestPayload extends Payload {
    String Email, Password;

    public LoginRequestPayload(String email, String password) {
        Email = email;
        Password = password;
    }
}
