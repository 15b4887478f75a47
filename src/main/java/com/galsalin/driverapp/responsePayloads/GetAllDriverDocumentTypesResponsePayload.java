/*
 * Filled from the server's reply; the getter returns the list itself, which is null when the reply
 * has no DriverDocumentTypes field.
 */
package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.objects.DriverDocumentType;
import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

/**
 * The driver's document types with their state.
 */
public class GetAllDriverDocumentTypesResponsePayload extends Payload {
    ArrayList<DriverDocumentType> DriverDocumentTypes;

    public ArrayList<DriverDocumentType> getDriverDocumentTypes() {
        return DriverDocumentTypes;
    }
}
