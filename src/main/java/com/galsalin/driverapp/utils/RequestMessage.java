package com.galsalin.driverapp.utils;

/**
 * Envelope for every request sent to the backend or over SignalR. Payload is declared as the
 * common superclass, and Gson writes it with the fields of its actual class.
 */
public class RequestMessage {

    String ConnectionId;
    String Initiator;
    String Version;
    String SenderId;
    String Message;
    String PayloadType;
    Payload Payload;
    /**
     * Not set by the constructor. It stays null unless setOrderId is called.
     */
    String OrderId;

    public RequestMessage(String connectionId, String initiator, String version, String senderId, String message,
                          String payloadType, Payload payload) {
        ConnectionId = connectionId;
        Initiator = initiator;
        Version = version;
        SenderId = senderId;
        Message = message;
        PayloadType = payloadType;
        Payload = payload;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }
}
