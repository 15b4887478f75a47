/*
 * Holds a driver's login result: identity and contact details for the driver and operator,
 * vehicle, country, currency and distance unit settings, permission flags, fare additions and a
 * list of notifications. Each field has a getter and a setter and no other logic.
 * DriverNotification is a static nested holder for one notification's level, category and text.
 */
package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.objects.FareAddition;
import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

public class LoginResponsePayload extends Payload {    
    /**
     * DriverId is an int here while OperatorId is a String, and BookingResponsePayload keeps its
     * DriverId as a String, so comparing ids across these payloads needs a conversion.
     */
    int DriverId;    
    String OperatorId;
    String OperatorEmail;
    String OperatorPhone;
    String DriverEmail;
    String DriverFirstName;
    String DriverLastName;
    String DriverMobile;
    String DriverReferURL;
    String CountryCode;
    /**
     * An int with no initialiser, so it reads 0 until set.
     */
    int Countdown;
    boolean ShowSpecialRequests;
    /**
     * These initialisers equal Java's defaults for boolean and int, so a VehicleId of 0 cannot be
     * told apart from no vehicle having been set.
     */
    boolean CanModPrices = false;
    int VehicleId = 0;
    String VehicleRegPlate;
    /**
     * Both lists are null until set, not empty, so callers must check before iterating.
     */
    ArrayList<FareAddition> FareAdditions;
    ArrayList<DriverNotification> Notifications;
    
    String Currency;
    String CurrencyLong;
    /**
     * Kept separately from the DistanceUnit on BookingResponsePayload; nothing here links or
     * compares the two.
     */
    String DistanceUnit;
    int AdvancedTimeframe;

	public int getDriverId() {
		return DriverId;
	}
	
	public String getDriverEmail() {
		return DriverEmail;
	}

	public void setDriverEmail(String driverEmail) {
		DriverEmail = driverEmail;
	}

	public String getDriverFirstName() {
		return DriverFirstName;
	}

	public void setDriverFirstName(String driverFirstName) {
		DriverFirstName = driverFirstName;
	}

	public String getDriverLastName() {
		return DriverLastName;
	}

	public void setDriverLastName(String driverLastName) {
		DriverLastName = driverLastName;
	}

	public String getDriverMobile() {
		return DriverMobile;
	}

	public void setDriverMobile(String driverMobile) {
		DriverMobile = driverMobile;
	}

	public void setDriverId(int driverId) {
		DriverId = driverId;
	}

	public String getOperatorId() {
		return OperatorId;
	}

	public void setOperatorId(String operatorId) {
		OperatorId = operatorId;
	}

	public String getOperatorEmail() {
		return OperatorEmail;
	}

	public void setOperatorEmail(String operatorEmail) {
		OperatorEmail = operatorEmail;
	}

	public String getOperatorPhone() {
		return OperatorPhone;
	}

	public void setOperatorPhone(String operatorPhone) {
		OperatorPhone = operatorPhone;
	}

	public String getDriverReferURL() {
		return DriverReferURL;
	}

	public void setDriverReferURL(String driverReferURL) {
		DriverReferURL = driverReferURL;
	}	

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String countryCode) {
		CountryCode = countryCode;
	}

	public ArrayList<DriverNotification> getNotifications() {
		return Notifications;
	}

	public void setNotifications(ArrayList<DriverNotification> notifications) {
		Notifications = notifications;
	}	
	
	public ArrayList<FareAddition> getFareAdditions() {
		return FareAdditions;
	}

	public void setFareAdditions(ArrayList<FareAddition> fareAdditions) {
		FareAdditions = fareAdditions;
	}

	public String getCurrency() {
		return Currency;
	}

	public void setCurrency(String currency) {
		Currency = currency;
	}

	public String getCurrencyLong() {
		return CurrencyLong;
	}

	public void setCurrencyLong(String currencyLong) {
		CurrencyLong = currencyLong;
	}

	public int getVehicleId() {
		return VehicleId;
	}

	public void setVehicleId(int vehicleId) {
		VehicleId = vehicleId;
	}

	public String getVehicleRegPlate() {
		return VehicleRegPlate;
	}

	public void setVehicleRegPlate(String vehicleRegPlate) {
		VehicleRegPlate = vehicleRegPlate;
	}

	/**
	 * Returns false unless setCanModPrices(true) has been called.
	 */
	public boolean isCanModPrices() {
		return CanModPrices;
	}

	public void setCanModPrices(boolean canModPrices) {
		CanModPrices = canModPrices;
	}

	public int getCountdown() {
		return Countdown;
	}

	public void setCountdown(int countdown) {
		Countdown = countdown;
	}

	public boolean isShowSpecialRequests() {
		return ShowSpecialRequests;
	}

	public void setShowSpecialRequests(boolean showSpecialRequests) {
		ShowSpecialRequests = showSpecialRequests;
	}

	public String getDistanceUnit() {
		return DistanceUnit;
	}

	public void setDistanceUnit(String distanceUnit) {
		DistanceUnit = distanceUnit;
	}

	public int getAdvancedTimeframe() {
		return AdvancedTimeframe;
	}

	public void setAdvancedTimeframe(int advancedTimeframe) {
		AdvancedTimeframe = advancedTimeframe;
	}
	
	/**
	 * Static, unlike the nested types in GetTimelyBookingSettingsResponsePayload, so it can be
	 * created without a LoginResponsePayload instance.
	 */
	public static class DriverNotification {    
		/**
		 * Level is an int and reads 0 when unset; Category and Text read null.
		 */
		int Level;
		String Category;
		String Text;
		
		public int getLevel() {
			return Level;
		}
		public void setLevel(int level) {
			Level = level;
		}
		public String getCategory() {
			return Category;
		}
		public void setCategory(String category) {
			Category = category;
		}
		public String getText() {
			return Text;
		}
		public void setText(String text) {
			Text = text;
		}
		
	}
}
