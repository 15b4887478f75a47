package com.galsalin.driverapp.objects;

/**
 * A document type held by the vehicle.
 */
public class VehicleDocumentType extends DocumentType {
}
