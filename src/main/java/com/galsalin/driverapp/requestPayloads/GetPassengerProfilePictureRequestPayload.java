package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the profile picture of a passenger (client).
 */
public class GetPassengerProfilePictureRequestPayload extends Payload {
    String OperatorUserId, ClientId;

    public GetPassengerProfilePictureRequestPayload(String operatorUserId, String clientId) {
        OperatorUserId = operatorUserId;
        ClientId = clientId;
    }
}
