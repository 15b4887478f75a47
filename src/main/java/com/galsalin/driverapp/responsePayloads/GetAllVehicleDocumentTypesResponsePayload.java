/*
 * Filled from the server's reply; the getter returns the list itself, which is null when the reply
 * has no VehicleDocumentTypes field.
 */
package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.objects.VehicleDocumentType;
import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

/**
 * The vehicle's document types with their state.
 */
public class GetAllVehicleDocumentTypesResponsePayload extends Payload {
    ArrayList<VehicleDocumentType> VehicleDocumentTypes;

    public ArrayList<VehicleDocumentType> getVehicleDocumentTypes() {
        return VehicleDocumentTypes;
    }
}
