package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload changing an order's destination. PaymentModel is not set by the constructor and
 * stays null unless setPaymentModel is called.
 */
public class UpdateOrderRequestPayload extends Payload {
    String OperatorUserId, ToLocation, ToLocationLatLong, ToLocationPostcode, PaymentModel;

    public UpdateOrderRequestPayload(String operatorUserId, String toLocation, String toLocationLatLong, String toLocationPostcode) {
        OperatorUserId = operatorUserId;
        ToLocation = toLocation;
        ToLocationLatLong = toLocationLatLong;
        ToLocationPostcode = toLocationPostcode;
    }

    public void setPaymentModel(String paymentModel) {
        PaymentModel = paymentModel;
    }
}
