package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the stored image of one vehicle document. Flag1 and Flag2 are sent as
 * given; the app always passes false for both.
 */
public class DownloadVehicleDocumentImageRequestPayload extends Payload {
    String OperatorUserId, VehicleId, DocumentTypeId;
    boolean Flag1, Flag2;

    public DownloadVehicleDocumentImageRequestPayload(String operatorUserId, String vehicleId, String documentTypeId, boolean flag1, boolean flag2) {
        OperatorUserId = operatorUserId;
        VehicleId = vehicleId;
        DocumentTypeId = documentTypeId;
        Flag1 = flag1;
        Flag2 = flag2;
    }
}
