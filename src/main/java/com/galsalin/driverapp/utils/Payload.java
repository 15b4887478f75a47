package com.galsalin.driverapp.utils;

/**
 * Common superclass of every request and response payload. It declares no fields, because any
 * field here would be written into every payload's JSON.
 */
public class Payload {
}
