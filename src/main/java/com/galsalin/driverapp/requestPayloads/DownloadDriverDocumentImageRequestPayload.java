package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the stored image of one driver document. Flag1 and Flag2 are sent as
 * given; the app always passes false for both.
 */
public class DownloadDriverDocumentImageRequestPayload extends Payload {
    String OperatorUserId, DriverId, DocumentTypeId;
    boolean Flag1, Flag2;

    public DownloadDriverDocumentImageRequestPayload(String operatorUserId, String driverId, String documentTypeId, boolean flag1, boolean flag2) {
        OperatorUserId = operatorUserId;
        DriverId = driverId;
        DocumentTypeId = documentTypeId;
        Flag1 = flag1;
        Flag2 = flag2;
    }
}
