/*
 * Carries a driver status update whose every field is a String with a matching getter and setter.
 * The constructor fills in the operator user id, driver id, status, position and last
 * document-expiry check. It also sets Message to a fixed label.
 */
package com.galsalin.driverapp.requestPayloads;

import com.galsalin.driverapp.utils.Payload;

public class SendDriverStatusRequestPayload extends Payload {
    /**
     * ToLocationLatLong and ETA are not constructor arguments, so they stay null until their
     * setters run.
     */
    String Message, OperatorUserId, DriverId, DriverStatus, LatLon, ToLocationLatLong, ETA, LastDocumentExpiryCheck;

    /**
     * All five parameters are Strings, so two arguments passed in the wrong order still compile.
     * Callers must keep to this sequence.
     */
    public SendDriverStatusRequestPayload(String operatorUserId, String driverId, String driverStatus, String latlon,
                                          String lastDocExpiryCheck) {
        OperatorUserId = operatorUserId;
        DriverId = driverId;
        DriverStatus = driverStatus;
        LatLon = latlon;
        LastDocumentExpiryCheck = lastDocExpiryCheck;
        // Message is not a parameter, so every instance starts with this label, and setMessage can
        // replace it.
        Message = "Driver Status";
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

    public String getDriverStatus() {
        return DriverStatus;
    }

    public void setDriverStatus(String driverStatus) {
        DriverStatus = driverStatus;
    }

    public String getLatLon() {
        return LatLon;
    }

    public void setLatLon(String latLon) {
        LatLon = latLon;
    }

    public String getToLocationLatLong() {
        return ToLocationLatLong;
    }

    public void setToLocationLatLong(String toLocationLatLong) {
        ToLocationLatLong = toLocationLatLong;
    }

    public String getETA() {
        return ETA;
    }

    public void setETA(String ETA) {
        this.ETA = ETA;
    }

    public String getLastDocumentExpiryCheck() {
        return LastDocumentExpiryCheck;
    }

    public void setLastDocumentExpiryCheck(String lastDocumentExpiryCheck) {
        LastDocumentExpiryCheck = lastDocumentExpiryCheck;
    }

}
