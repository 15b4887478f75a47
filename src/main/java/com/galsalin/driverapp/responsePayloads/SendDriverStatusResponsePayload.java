/*
 * Holds the reply to a driver status update: whether the driver is active, a message, and the last
 * document expiry check kept as a string, each with a getter and setter.
 */
package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.utils.Payload;

public class SendDriverStatusResponsePayload extends Payload {
	boolean IsActive;
	String Message;
	String LastDocumentExpiryCheck;
	/**
	 * IsActive is a primitive boolean, so it reads false when never set.
	 */
	public boolean isActive() {
		return IsActive;
	}
	public void setActive(boolean active) {
		IsActive = active;
	}
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
	public String getLastDocumentExpiryCheck() {
		return LastDocumentExpiryCheck;
	}
	public void setLastDocumentExpiryCheck(String lastDocumentExpiryCheck) {
		LastDocumentExpiryCheck = lastDocumentExpiryCheck;
	}

	
}
