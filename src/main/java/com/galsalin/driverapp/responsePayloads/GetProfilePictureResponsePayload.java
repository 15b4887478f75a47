package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * The driver's profile picture as Base64 text.
 */
public class GetProfilePictureResponsePayload extends Payload {
    String Image;

    public String getImage() {
        return Image;
    }
}
