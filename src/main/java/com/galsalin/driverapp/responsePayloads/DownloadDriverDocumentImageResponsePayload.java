package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * The stored image of one driver document as Base64 text, and its expiry date as UTC
 * "yyyy-MM-dd'T'HH:mm:ss" text. Image may be empty or the text "null" when none is stored.
 */
public class DownloadDriverDocumentImageResponsePayload extends Payload {
    String Image, ExpiryDate;

    public String getImage() {
        return Image;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }
}
