/*
 * Groups an operator's timely booking settings with a list of percentage uplifts, each tied to a
 * vehicle type. The outer payload holds one OperatorTimelyBookingSetting and the uplift list, and
 * both nested types are plain holders with a getter and setter per field and no calculation. The
 * nested types are inner classes rather than static, so creating one directly needs an instance of
 * the outer payload.
 */
package com.galsalin.driverapp.responsePayloads;

import com.galsalin.driverapp.utils.Payload;

import java.util.ArrayList;

public class GetTimelyBookingSettingsResponsePayload extends Payload {
	OperatorTimelyBookingSetting OperatorTimelyBookingSetting;	
	/**
	 * Null until set rather than an empty list, so callers must check it before iterating.
	 */
	ArrayList<OperatorTimelyBookingRateUplift> OperatorTimelyBookingRateUplifts;		
	
	public OperatorTimelyBookingSetting getOperatorTimelyBookingSetting() {
		return OperatorTimelyBookingSetting;
	}
	public void setOperatorTimelyBookingSetting(
			OperatorTimelyBookingSetting operatorTimelyBookingSetting) {
		OperatorTimelyBookingSetting = operatorTimelyBookingSetting;
	}
	public ArrayList<OperatorTimelyBookingRateUplift> getOperatorTimelyBookingRateUplifts() {
		return OperatorTimelyBookingRateUplifts;
	}
	public void setOperatorTimelyBookingRateUplifts(
			ArrayList<OperatorTimelyBookingRateUplift> operatorTimelyBookingRateUplifts) {
		OperatorTimelyBookingRateUplifts = operatorTimelyBookingRateUplifts;
	}
	
	/**
	 * A non-static inner class, so each instance is bound to an enclosing
	 * GetTimelyBookingSettingsResponsePayload and direct creation takes the form outer.new
	 * OperatorTimelyBookingRateUplift().
	 */
	public class OperatorTimelyBookingRateUplift{
		int Id;
		int OperatorId;
		String VehicleType;
		/**
		 * A boxed Double, so unlike the int fields it is null when absent, and unboxing it in
		 * arithmetic then throws NullPointerException.
		 */
		Double UpliftPercent;
		public int getId() {
			return Id;
		}
		public void setId(int id) {
			Id = id;
		}
		public int getOperatorId() {
			return OperatorId;
		}
		public void setOperatorId(int operatorId) {
			OperatorId = operatorId;
		}
		public String getVehicleType() {
			return VehicleType;
		}
		public void setVehicleType(String vehicleType) {
			VehicleType = vehicleType;
		}
		public Double getUpliftPercent() {
			return UpliftPercent;
		}
		public void setUpliftPercent(Double upliftPercent) {
			UpliftPercent = upliftPercent;
		}
		
	}
	
	/**
	 * Also a non-static inner class, needing an enclosing payload instance for direct creation
	 * like the uplift type.
	 */
	public class OperatorTimelyBookingSetting{
		int Id;
		int OperatorId;
		int BlockDuration;
	    double PerBlockPrice;
	    double PerBlockAllowedDistance;
	    int MinBookingTime;
	    int InclusiveWaitingTime;
	    double PerMinuteWaitingTimePrice;
	    double PerMileDistancePrice;
	    
	    /**
	     * The empty constructor leaves every int and double at zero until the setters run, so a
	     * zero price or duration may simply mean the value was never set.
	     */
	    public OperatorTimelyBookingSetting(){		
	    	
	    }

		public int getId() {
			return Id;
		}

		public void setId(int id) {
			Id = id;
		}

		public int getOperatorId() {
			return OperatorId;
		}

		public void setOperatorId(int operatorId) {
			OperatorId = operatorId;
		}

		public int getBlockDuration() {
			return BlockDuration;
		}

		public void setBlockDuration(int blockDuration) {
			BlockDuration = blockDuration;
		}

		public double getPerBlockPrice() {
			return PerBlockPrice;
		}

		public void setPerBlockPrice(double perBlockPrice) {
			PerBlockPrice = perBlockPrice;
		}

		public double getPerBlockAllowedDistance() {
			return PerBlockAllowedDistance;
		}

		public void setPerBlockAllowedDistance(double perBlockAllowedDistance) {
			PerBlockAllowedDistance = perBlockAllowedDistance;
		}

		public int getMinBookingTime() {
			return MinBookingTime;
		}

		public void setMinBookingTime(int minBookingTime) {
			MinBookingTime = minBookingTime;
		}

		public int getInclusiveWaitingTime() {
			return InclusiveWaitingTime;
		}

		public void setInclusiveWaitingTime(int inclusiveWaitingTime) {
			InclusiveWaitingTime = inclusiveWaitingTime;
		}

		public double getPerMinuteWaitingTimePrice() {
			return PerMinuteWaitingTimePrice;
		}

		public void setPerMinuteWaitingTimePrice(double perMinuteWaitingTimePrice) {
			PerMinuteWaitingTimePrice = perMinuteWaitingTimePrice;
		}

		public double getPerMileDistancePrice() {
			return PerMileDistancePrice;
		}

		public void setPerMileDistancePrice(double perMileDistancePrice) {
			PerMileDistancePrice = perMileDistancePrice;
		}
		
	}
}
