package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the operator's settings for time-priced bookings.
 */
public class GetTimelyBookingSettingsRequestPayload extends Payload {
    String OperatorUserId;

    public GetTimelyBookingSettingsRequestPayload(String operatorUserId) {
        OperatorUserId = operatorUserId;
    }
}
