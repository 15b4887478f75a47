package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the vehicle's document types and their state.
 */
public class GetAllVehicleDocumentTypesRequestPayload extends Payload {
    String OperatorUserId, VehicleId;

    public GetAllVehicleDocumentTypesRequestPayload(String operatorUserId, String vehicleId) {
        OperatorUserId = operatorUserId;
        VehicleId = vehicleId;
    }
}
