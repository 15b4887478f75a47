/*
 * Holds one booking as plain fields on a Payload subclass, with a getter and setter for each and
 * no logic beyond storing and returning values. Most booking details, including price, distance,
 * counts and times, are kept as strings, so any parsing is left to the caller. A second group of
 * LastKnown fields keeps a running job's status, price, distance, elapsed and waiting time and
 * position beside the booking data. The booking also carries a
 * GetTimelyBookingSettingsResponsePayload, so the operator's timely settings can be reached from
 * the same object.
 */
package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.objects.Coordinate;
import com.galsalin.driverapp.objects.DriverMeterString;
import com.galsalin.driverapp.objects.OrderAddress;
import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

/**
 * Only the LastKnown numbers, nextViaLocationIndex and LastKnownCoords have initialisers, so every
 * String, list and nested object here reads null until its setter is called.
 */
public class BookingResponsePayload extends Payload{
	private String DriverId;
	/**
	 * Kept as text and stored by the setter without checks, so a caller that needs a number must
	 * parse it and handle null or malformed values itself.
	 */
	private String Price;
	private String Discount;
	private String Tip;	
	private String Distance;
	/**
	 * Unit text paired with Distance; nothing in this class converts values between units.
	 */
	private String DistanceUnit;
	private String CustomerPrice;
	private String ClientName;
	private String ClientMobile;
	private String Message;
	private String ClientId;
	private String FromLocation;
	private String FromLocationPostcode;
	/**
	 * The position is a single string rather than a Coordinate like LastKnownCoords, so splitting
	 * it into latitude and longitude is up to whoever reads it.
	 */
	private String FromLocationLatLong;
	private String ToLocation;
	private String ToLocationPostcode;
	private String ToLocationLatLong;
	private String PickupTime;
	private String ReturnTime;
	private String PassengerCount;
	private String LuggageCount;
	private String PromotionalCode;
	private String BookingType;
	private String Priority;
	private String Initiator;
	private String Version;
	private String FlightNumber;
	private String PaymentType;
	private String PaymentModel;
	private String RepeatFrequency;
	private String RepeatDaysOfWeek;
	private String RepeatMonthlyInterval;
	private String DriverDistance;
	private String Notes;
	private DriverMeterString DriverMeterString;
	private ArrayList<String> SpecialRequests; //List of special request texts
	/**
	 * Package-private, unlike most fields, so classes in this package can reach it directly as
	 * well as through getViaLocations; it is null until set.
	 */
	ArrayList<OrderAddress> ViaLocations; 
	/**
	 * Starts at 0, the first via stop, and its setter takes any int without checking it against
	 * ViaLocations.size(); with two via stops, 0 and 1 index stops and 2 means none remain, so
	 * callers must bound it before indexing.
	 */
	private int nextViaLocationIndex = 0; // The index of the next via location we have yet to pick up		 
    private String CancelJob;
    private String TimelyMinutesBooked;
    
    //Job saving & resume
    String LastKnownDriverStatus;
    String LastKnownJobStatus;
    /**
     * Unlike Price, the saved running values are primitives, so they start at 0 rather than null
     * and cannot express that nothing was saved.
     */
    double LastKnownPrice = 0.0;
    double LastKnownDistance = 0.0;
    /**
     * Seconds and millis are separate fields with independent setters, so nothing here keeps the
     * pair in step and each must be set on its own.
     */
    long LastKnownTimeInSeconds = 0;
    long LastKnownTimeMillis = 0;
    /**
     * Stays null until set, so a job resumed without a saved position gets null from
     * getLastKnownCoords.
     */
    Coordinate LastKnownCoords = null;
    /**
     * Waiting time follows the same split as elapsed time, with seconds and millis set
     * independently.
     */
    long LastKnownWaitingTimeInSeconds = 0;
    long LastKnownWaitingTimeMillis = 0;
    
    //Timely uplifts
    GetTimelyBookingSettingsResponsePayload getTimelyBookingSettingsResponsePayload;
    
	public String getDriverId() {
		return DriverId;
	}
	public void setDriverId(String driverId) {
		DriverId = driverId;
	}
	public String getPrice() {
		return Price;
	}
	public void setPrice(String price) {
		Price = price;
	}
	public String getDiscount() {
		return Discount;
	}
	public void setDiscount(String discount) {
		Discount = discount;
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
	public String getCustomerPrice() {
		return CustomerPrice;
	}
	public void setCustomerPrice(String customerPrice) {
		CustomerPrice = customerPrice;
	}	
	public String getClientName() {
		return ClientName;
	}
	public void setClientName(String clientName) {
		ClientName = clientName;
	}
	public String getClientMobile() {
		return ClientMobile;
	}
	public void setClientMobile(String clientMobile) {
		ClientMobile = clientMobile;
	}
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
	public String getClientId() {
		return ClientId;
	}
	public void setClientId(String clientId) {
		ClientId = clientId;
	}

	public String getFromLocation() {
		return FromLocation;
	}
	public void setFromLocation(String fromLocation) {
		FromLocation = fromLocation;
	}
	public String getFromLocationPostcode() {
		return FromLocationPostcode;
	}
	public void setFromLocationPostcode(String fromLocationPostcode) {
		FromLocationPostcode = fromLocationPostcode;
	}
	public String getFromLocationLatLong() {
		return FromLocationLatLong;
	}
	public void setFromLocationLatLong(String fromLocationLatLong) {
		FromLocationLatLong = fromLocationLatLong;
	}
	public String getToLocation() {
		return ToLocation;
	}
	public void setToLocation(String toLocation) {
		ToLocation = toLocation;
	}
	public String getToLocationPostcode() {
		return ToLocationPostcode;
	}
	public void setToLocationPostcode(String toLocationPostcode) {
		ToLocationPostcode = toLocationPostcode;
	}
	public String getToLocationLatLong() {
		return ToLocationLatLong;
	}
	public void setToLocationLatLong(String toLocationLatLong) {
		ToLocationLatLong = toLocationLatLong;
	}
	public String getPickupTime() {
		return PickupTime;
	}
	public void setPickupTime(String pickupTime) {
		PickupTime = pickupTime;
	}
	public String getReturnTime() {
		return ReturnTime;
	}
	public void setReturnTime(String returnTime) {
		ReturnTime = returnTime;
	}
	public String getPassengerCount() {
		return PassengerCount;
	}
	public void setPassengerCount(String passengerCount) {
		PassengerCount = passengerCount;
	}
	public String getLuggageCount() {
		return LuggageCount;
	}
	public void setLuggageCount(String luggageCount) {
		LuggageCount = luggageCount;
	}
	public String getPromotionalCode() {
		return PromotionalCode;
	}
	public void setPromotionalCode(String promotionalCode) {
		PromotionalCode = promotionalCode;
	}
	public String getBookingType() {
		return BookingType;
	}
	public void setBookingType(String bookingType) {
		BookingType = bookingType;
	}
	public String getPriority() {
		return Priority;
	}
	public void setPriority(String priority) {
		Priority = priority;
	}
	public String getFlightNumber() {
		return FlightNumber;
	}
	public void setFlightNumber(String flightNumber) {
		FlightNumber = flightNumber;
	}
	public String getPaymentType() {
		return PaymentType;
	}
	public void setPaymentType(String paymentType) {
		PaymentType = paymentType;
	}
	public String getPaymentModel() {
		return PaymentModel;
	}
	public void setPaymentModel(String paymentModel) {
		PaymentModel = paymentModel;
	}
	public String getRepeatFrequency() {
		return RepeatFrequency;
	}
	public void setRepeatFrequency(String repeatFrequency) {
		RepeatFrequency = repeatFrequency;
	}
	public String getRepeatDaysOfWeek() {
		return RepeatDaysOfWeek;
	}
	public void setRepeatDaysOfWeek(String repeatDaysOfWeek) {
		RepeatDaysOfWeek = repeatDaysOfWeek;
	}
	public String getRepeatMonthlyInterval() {
		return RepeatMonthlyInterval;
	}
	public void setRepeatMonthlyInterval(String repeatMonthlyInterval) {
		RepeatMonthlyInterval = repeatMonthlyInterval;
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
	public String getDriverDistance() {
		return DriverDistance;
	}
	public void setDriverDistance(String driverDistance) {
		DriverDistance = driverDistance;
	}	
	public String getNotes() {
		return Notes;
	}
	public void setNotes(String notes) {
		Notes = notes;
	}	
	public DriverMeterString getDriverMeterString() {
		return DriverMeterString;
	}
	public void setDriverMeterString(DriverMeterString driverMeterString) {
		DriverMeterString = driverMeterString;
	}	
	/**
	 * Returns the stored list itself, so changes made through it change this booking's requests.
	 */
	public ArrayList<String> getSpecialRequests() {
		return SpecialRequests;
	}
	public void setSpecialRequests(ArrayList<String> specialRequests) {
		SpecialRequests = specialRequests;
	}
	public ArrayList<OrderAddress> getViaLocations() {
		return ViaLocations;
	}
	/**
	 * Replacing the list leaves nextViaLocationIndex as it was, so a caller swapping in a new list
	 * must reset the index if the new stops should start from the first.
	 */
	public void setViaLocations(ArrayList<OrderAddress> viaLocations) {
		ViaLocations = viaLocations;
	}	
	
	public int getNextViaLocationIndex() {
		return nextViaLocationIndex;
	}
	/**
	 * No range check is made here; a negative value or one past the list end is stored as given.
	 */
	public void setNextViaLocationIndex(int nextViaLocationIndex) {
		this.nextViaLocationIndex = nextViaLocationIndex;
	}
	
	public String getCancelJob() {
		return CancelJob;
	}
	public void setCancelJob(String cancelJob) {
		CancelJob = cancelJob;
	}
	
	/**
	 * Held as text like the other booking fields, so any arithmetic with it needs parsing first.
	 */
	public String getTimelyMinutesBooked() {
		return TimelyMinutesBooked;
	}
	public void setTimelyMinutesBooked(String timelyMinutesBooked) {
		TimelyMinutesBooked = timelyMinutesBooked;
	}
	
	//Job saving & resume
	public String getLastKnownDriverStatus() {
		return LastKnownDriverStatus;
	}
	public void setLastKnownDriverStatus(String lastKnownDriverStatus) {
		LastKnownDriverStatus = lastKnownDriverStatus;
	}
	public String getLastKnownJobStatus() {
		return LastKnownJobStatus;
	}
	public void setLastKnownJobStatus(String lastKnownJobStatus) {
		LastKnownJobStatus = lastKnownJobStatus;
	}
	/**
	 * Returns 0.0 when never set, which a caller cannot tell apart from a saved price of zero.
	 */
	public double getLastKnownPrice() {
		return LastKnownPrice;
	}
	public void setLastKnownPrice(double lastKnownPrice) {
		LastKnownPrice = lastKnownPrice;
	}
	public double getLastKnownDistance() {
		return LastKnownDistance;
	}
	public void setLastKnownDistance(double lastKnownDistance) {
		LastKnownDistance = lastKnownDistance;
	}
	public long getLastKnownTimeInSeconds() {
		return LastKnownTimeInSeconds;
	}
	public void setLastKnownTimeInSeconds(long lastKnownTimeInSeconds) {
		LastKnownTimeInSeconds = lastKnownTimeInSeconds;
	}
	public long getLastKnownTimeMillis() {
		return LastKnownTimeMillis;
	}
	public void setLastKnownTimeMillis(long lastKnownTimeMillis) {
		LastKnownTimeMillis = lastKnownTimeMillis;
	}
	
	public Coordinate getLastKnownCoords() {
		return LastKnownCoords;
	}
	public void setLastKnownCoords(Coordinate lastKnownCoords) {
		LastKnownCoords = lastKnownCoords;
	}
	public long getLastKnownWaitingTimeInSeconds() {
		return LastKnownWaitingTimeInSeconds;
	}
	public void setLastKnownWaitingTimeInSeconds(long lastKnownWaitingTimeInSeconds) {
		LastKnownWaitingTimeInSeconds = lastKnownWaitingTimeInSeconds;
	}	
	public long getLastKnownWaitingTimeMillis() {
		return LastKnownWaitingTimeMillis;
	}
	public void setLastKnownWaitingTimeMillis(long lastKnownWaitingTimeMillis) {
		LastKnownWaitingTimeMillis = lastKnownWaitingTimeMillis;
	}
	
	/**
	 * Returns the stored settings object, not a copy, so edits through it are seen by every holder
	 * of this booking; null unless set.
	 */
	public GetTimelyBookingSettingsResponsePayload getGetTimelyBookingSettingsResponsePayload() {
		return getTimelyBookingSettingsResponsePayload;
	}
	public void setGetTimelyBookingSettingsResponsePayload(
			GetTimelyBookingSettingsResponsePayload getTimelyBookingSettingsResponsePayload) {
		this.getTimelyBookingSettingsResponsePayload = getTimelyBookingSettingsResponsePayload;
	}
	public String getDistanceUnit() {
		return DistanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		DistanceUnit = distanceUnit;
	}
	
	
}
