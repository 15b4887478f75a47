/*
 * Bundles one progress report for an order. It holds a message, status, driver and operator ids,
 * position and ETA in minutes, together with a fare breakdown: price, customer price, tip,
 * distance and its price, waiting seconds and their price, and a list of FareAddition entries. The
 * constructor sets all fourteen fields at once, and each field also has a plain getter and setter.
 * Amounts and counts are carried as Strings, so any number formatting is up to the caller.
 */
package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.objects.FareAddition;
import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

public class SendOrderProgressRequestPayload extends Payload {
    String Message, OrderStatus, OperatorUserId, DriverId, LatLon, EtaMinutes, CustomerPrice, Price, Tip, Distance,
            DistancePrice, WaitingSecs, WaitingPrice;
    ArrayList<FareAddition> FareAdditions;
    /**
     * The parameter order differs from the field order. orderStatus comes fourth, after driverId,
     * and price comes before customerPrice, while the fields list CustomerPrice first. Every
     * parameter but the last is a String, so a swapped pair still compiles and lands in the wrong
     * field; callers must match this sequence exactly.
     */
    public SendOrderProgressRequestPayload(String message, String operatorUserId, String driverId, String orderStatus, String latlon,
                                           String etaMinutes, String price, String customerPrice,
                                           String tip, String distance, String distancePrice, String waitingSecs, String waitingPrice,
                                           ArrayList<FareAddition> fareAdditions) {
        Message = message;
        OperatorUserId = operatorUserId;
        DriverId = driverId;
        OrderStatus = orderStatus;
        LatLon = latlon;
        EtaMinutes = etaMinutes;
        Price = price;
        CustomerPrice = customerPrice;
        Tip = tip;
        Distance = distance;
        DistancePrice = distancePrice;
        WaitingSecs = waitingSecs;
        WaitingPrice = waitingPrice;
        // The list reference is stored as given, not copied. Later changes to the caller's list
        // show up in this payload, and getFareAdditions hands back that same list.
        FareAdditions = fareAdditions;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getOperatorUserId() {
        return OperatorUserId;
    }

    public void setOperatorUserId(String operatorUserId) {
        OperatorUserId = operatorUserId;
    }

    public String getDriverId() {
        return DriverId;
    }

    public void setDriverId(String driverId) {
        DriverId = driverId;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        OrderStatus = orderStatus;
    }

    public String getLatLon() {
        return LatLon;
    }

    public void setLatLon(String latLon) {
        LatLon = latLon;
    }

    public String getEtaMinutes() {
        return EtaMinutes;
    }

    public void setEtaMinutes(String etaMinutes) {
        EtaMinutes = etaMinutes;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getCustomerPrice() {
        return CustomerPrice;
    }

    public void setCustomerPrice(String customerPrice) {
        CustomerPrice = customerPrice;
    }

    public String getTip() {
        return Tip;
    }

    public void setTip(String tip) {
        Tip = tip;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public String getDistancePrice() {
        return DistancePrice;
    }

    public void setDistancePrice(String distancePrice) {
        DistancePrice = distancePrice;
    }

    public String getWaitingSecs() {
        return WaitingSecs;
    }

    public void setWaitingSecs(String waitingSecs) {
        WaitingSecs = waitingSecs;
    }

    public String getWaitingPrice() {
        return WaitingPrice;
    }

    public void setWaitingPrice(String waitingPrice) {
        WaitingPrice = waitingPrice;
    }

    public ArrayList<FareAddition> getFareAdditions() {
        return FareAdditions;
    }

    public void setFareAdditions(ArrayList<FareAddition> fareAdditions) {
        FareAdditions = fareAdditions;
    }
}
