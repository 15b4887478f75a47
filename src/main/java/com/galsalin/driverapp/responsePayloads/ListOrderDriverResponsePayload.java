package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.objects.Order;
import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

/**
 * The driver's orders. The list is null when the server sends none.
 */
public class ListOrderDriverResponsePayload extends Payload {
    ArrayList<Order> OrderDetail;

    public ArrayList<Order> getOrderDetail() {
        return OrderDetail;
    }
}
