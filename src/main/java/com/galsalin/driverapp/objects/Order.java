/*
 * Holds one booking as the driver app sees it: pickup and drop-off locations, times, passenger and
 * luggage counts, client and operator contact details, payment and price figures, extra stops and
 * a meter value. Each value sits behind a plain getter and setter that store or return exactly
 * what they are given. Almost every value is kept as text, so parsing and checking are left to
 * callers. The only logic is compareTo, which orders orders by pickup time, so sorting a list of
 * them puts earlier pickups first.
 */
package com.galsalin.driverapp.objects;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Order implements Comparable<Order> {

    /**
     * Every field is package-private and set only through setters, since no constructor takes
     * them. Times and counts such as PassengerCount stay raw text. PickupTime must follow the
     * pattern used in compareTo for ordering to work.
     */
    String Id, OrderNumber, FromLocation, FromLocationPostcode, FromLocationLatLong, ToLocation, ToLocationPostcode, ToLocationLatLong,
            PickupTime, ReturnTime, DispatchTime, PassengerCount, LuggageCount, BookingType, FlightNumber,
            PaymentType, PaymentModel, Notes, OperatorName, OperatorPhone, OperatorEmail, StatusDateTime, Status, ClientName,
            ClientMobile, ClientEmail, Date, ClientId, AccountName, Month, Year, DriverId, StartDate, EndDate, DistanceUnit;

    /**
     * The list getters return the stored reference itself, so a caller that changes the returned
     * list changes this order. Both lists stay null until their setter runs.
     */
    ArrayList<String> SpecialRequests;
    ArrayList<OrderAddress> ViaLocations;
    /**
     * These values default to 0.0 until they are set. Nothing here derives CommissionPrice or
     * CommTotalPrice from TotalPrice and CommissionPercent, so each one has to be set on its own.
     */
    double TotalPrice,CommTotalPrice,CommissionPrice,CommissionPercent;
    /**
     * The field has the same name as its type. Where a type is expected, such as the getter's
     * return type, the name still resolves to the class, because Java looks up field and type
     * names separately.
     */
    DriverMeterString DriverMeterString;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getOrderNumber() {
        return OrderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        OrderNumber = orderNumber;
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

    public String getDispatchTime() {
        return DispatchTime;
    }

    public void setDispatchTime(String dispatchTime) {
        DispatchTime = dispatchTime;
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

    public ArrayList<String> getSpecialRequests() {
        return SpecialRequests;
    }

    public void setSpecialRequests(ArrayList<String> specialRequests) {
        SpecialRequests = specialRequests;
    }

    public String getBookingType() {
        return BookingType;
    }

    public void setBookingType(String bookingType) {
        BookingType = bookingType;
    }

    public String getFlightNumber() {
        return FlightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        FlightNumber = flightNumber;
    }

    public double getTotalPrice() {
        return TotalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        TotalPrice = totalPrice;
    }

    public double getCommissionPercent() {
        return CommissionPercent;
    }

    public void setCommissionPercent(double commissionPercent) {
        CommissionPercent = commissionPercent;
    }

    public double getCommissionPrice() {
        return CommissionPrice;
    }

    public void setCommissionPrice(double commissionPrice) {
        CommissionPrice = commissionPrice;
    }

    public double getCommTotalPrice() {
        return CommTotalPrice;
    }

    public void setCommTotalPrice(double commTotalPrice) {
        CommTotalPrice = commTotalPrice;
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

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public String getOperatorName() {
        return OperatorName;
    }

    public void setOperatorName(String operatorName) {
        OperatorName = operatorName;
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

    public String getStatusDateTime() {
        return StatusDateTime;
    }

    public void setStatusDateTime(String statusDateTime) {
        StatusDateTime = statusDateTime;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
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

    public String getClientId() {
        return ClientId;
    }

    public void setClientId(String clientId) {
        ClientId = clientId;
    }

    public String getClientEmail() {
        return ClientEmail;
    }

    public void setClientEmail(String clientEmail) {
        ClientEmail = clientEmail;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public String getYear() {
        return Year;
    }

    public void setYear(String year) {
        Year = year;
    }

    public String getMonth() {
        return Month;
    }

    public void setMonth(String month) {
        Month = month;
    }

    public DriverMeterString getDriverMeterString() {
        return DriverMeterString;
    }

    public void setDriverMeterString(DriverMeterString driverMeterString) {
        DriverMeterString = driverMeterString;
    }

    public ArrayList<OrderAddress> getViaLocations() {
        return ViaLocations;
    }

    public void setViaLocations(ArrayList<OrderAddress> viaLocations) {
        ViaLocations = viaLocations;
    }

    public String getDriverId() {
        return DriverId;
    }

    public void setDriverId(String driverId) {
        DriverId = driverId;
    }

    public String getDistanceUnit() {
        return DistanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        DistanceUnit = distanceUnit;
    }

    /**
     * Parses both PickupTime strings and compares their millisecond values. If either string fails
     * to parse, the pair compares equal instead of throwing.
     */
    @Override
    public int compareTo(@NonNull Order order) {
        // A fresh formatter is built on each call, so no SimpleDateFormat parse state is shared
        // between calls or threads. parse(String) may stop before the end of the text. A trailing
        // fraction or zone suffix is therefore ignored, and two times that differ only there
        // compare equal.
        SimpleDateFormat format  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The pattern carries no offset, so the text is read as UTC. UTC has no daylight-saving
        // gaps, so each wall-clock string maps to exactly one instant.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Here Date is the java.util.Date class, not the String field named Date, because type and
        // field names are resolved separately.
        Date date1,date2;
        try {
            date1 = format.parse(getPickupTime());
            date2 = format.parse(order.getPickupTime());

            // Example: pickups at 09:30:00 and 10:00:00 on the same day are 1,800,000 ms apart, so
            // this order returns -1.
            if(date1.getTime() < date2.getTime()){
                return -1;
            }else if(date1.getTime() > date2.getTime()){
                return 1;
            }
            else {
                return 0;
            }
        }catch (ParseException e){
            // The exception is only printed, and control then falls through to the return below.
            e.printStackTrace();
        }

        // This line is reached only after a ParseException, so an unparseable pickup time counts
        // as equal to whatever it is compared with.
        return 0;
    }


}
