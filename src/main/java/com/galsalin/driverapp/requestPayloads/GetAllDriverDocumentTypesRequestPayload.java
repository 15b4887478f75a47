package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the driver's document types and their state.
 */
public class GetAllDriverDocumentTypesRequestPayload extends Payload {
    String OperatorUserId, DriverId;

    public GetAllDriverDocumentTypesRequestPayload(String operatorUserId, String driverId) {
        OperatorUserId = operatorUserId;
        DriverId = driverId;
    }
}
