package com.galsalin.driverapp.objects;

/**
 * A document type held by the driver.
 */
public class DriverDocumentType extends DocumentType {
}
