package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

/**
 * Payload asking for the driver's orders between two dates, at most MaxCount of them. The dates
 * are UTC text in the form "yyyy-MM-dd HH:mm:ss".
 */
public class ListOrderDriverRequestPayload extends Payload {
    String DriverId;
    int MaxCount;
    String FromDate, ToDate, OperatorUserId, Status, OrderId;

    public ListOrderDriverRequestPayload(String driverId, int maxCount, String fromDate, String toDate, String operatorUserId, String status, String orderId) {
        DriverId = driverId;
        MaxCount = maxCount;
        FromDate = fromDate;
        ToDate = toDate;
        OperatorUserId = operatorUserId;
        Status = status;
        OrderId = orderId;
    }
}
