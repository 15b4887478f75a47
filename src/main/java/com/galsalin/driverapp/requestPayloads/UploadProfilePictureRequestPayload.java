package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload sending a new profile picture for the driver. Image is the JPEG as Base64 text.
 */
public class UploadProfilePictureRequestPayload extends Payload {
    String DriverId, OperatorUserId, Image;

    public UploadProfilePictureRequestPayload(String driverId, String operatorUserId, String image) {
        DriverId = driverId;
        OperatorUserId = operatorUserId;
        Image = image;
    }
}
