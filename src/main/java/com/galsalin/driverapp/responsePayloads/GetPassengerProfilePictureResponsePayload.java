package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * A passenger's profile picture as Base64 text.
 */
public class GetPassengerProfilePictureResponsePayload extends Payload {
    String Image;

    public String getImage() {
        return Image;
    }
}
