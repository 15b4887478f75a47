package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload sending the image and/or expiry date of one driver document. Image is Base64 text
 * and may be null when only the date changes; ExpiryDate is UTC "yyyy-MM-dd'T'HH:mm:ss" text or
 * null. Flag is sent as given; the app always passes false.
 */
public class UploadDriverDocumentImageRequestPayload extends Payload {
    String OperatorUserId, DriverId, DocumentTypeId, Image;
    boolean Flag;
    String ExpiryDate;

    public UploadDriverDocumentImageRequestPayload(String operatorUserId, String driverId, String documentTypeId, String image, boolean flag, String expiryDate) {
        OperatorUserId = operatorUserId;
        DriverId = driverId;
        DocumentTypeId = documentTypeId;
        Image = image;
        Flag = flag;
        ExpiryDate = expiryDate;
    }
}
