/*
 * A mutable holder for one received message: seven string fields plus a BookingResponsePayload,
 * filled all at once by the constructor or one at a time through the setters. The fields have
 * package access, so other classes in this package can read and write them without the accessors.
 */
package com.galsalin.driverapp.utils;

import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;

public class SignalRReceiveMessage {

	String ConnectionId;
	String Initiator;
	String Version;
	String SenderId;
	String Message;
	String PayloadType;
	String OrderId;

	/**
	 * The payload always has this one type whatever PayloadType says; nothing here checks the two
	 * against each other.
	 */
	BookingResponsePayload Payload;

	/**
	 * Each argument is stored as given, with no checks, so any of them may be null; the super()
	 * call only runs the Object constructor.
	 */
	public SignalRReceiveMessage(String connectionId, String initiator,
			String version, String senderId, String message,
			String payloadType, String orderId, BookingResponsePayload payload) {
		super();
		ConnectionId = connectionId;
		Initiator = initiator;
		Version = version;
		SenderId = senderId;
		Message = message;
		PayloadType = payloadType;
		OrderId = orderId;
		Payload = payload;
	}

	public String getConnectionId() {
		return ConnectionId;
	}

	public void setConnectionId(String connectionId) {
		ConnectionId = connectionId;
	}

	public String getInitiator() {
		return Initiator;
	}

	public void setInitiator(String initiator) {
		Initiator = initiator;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getSenderId() {
		return SenderId;
	}

	public void setSenderId(String senderId) {
		SenderId = senderId;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public String getPayloadType() {
		return PayloadType;
	}

	public void setPayloadType(String payloadType) {
		PayloadType = payloadType;
	}

	public String getOrderId() {
		return OrderId;
	}

	public void setOrderId(String orderId) {
		OrderId = orderId;
	}

	public BookingResponsePayload getPayload() {
		return Payload;
	}

	public void setPayload(BookingResponsePayload payload) {
		Payload = payload;
	}
}
