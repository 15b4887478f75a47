/*
 * Sets both ids once; unlike several other payloads here, the constructor takes the driver id
 * before the operator user id.
 */
package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the driver's profile picture.
 */
public class GetProfilePictureRequestPayload extends Payload {
    String DriverId, OperatorUserId;

    public GetProfilePictureRequestPayload(String driverId, String operatorUserId) {
        DriverId = driverId;
        OperatorUserId = operatorUserId;
    }
}
