/*
 * Plain holder for a booking's meter settings, with a getter and a setter for each field and no
 * checks or conversion. DriverPrices holds the per-mile bands, each one a DriverPrice; callers
 * must parse the text amounts themselves.
 */
package com.galsalin.driverapp.objects;

import java.util.ArrayList;

/**
 * The meter settings of a booking. Amounts and percentages are held as text; any of them may be
 * null when the server leaves it out.
 */
public class DriverMeterString {
    /**
     * The setter stores the list it is given and the getter returns that same list, so a change
     * made through either shows here.
     */
    ArrayList<DriverPrice> DriverPrices;
    /**
     * All amounts are text, so a value such as "12.50" must be parsed before any sum, and a null
     * must be handled first.
     */
    String TotalPrice, TotalUplift, DefaultRate, BaseRateUpliftPercent, AccountUplift, WaitingTimeFee, MinimumPrice;

    public ArrayList<DriverPrice> getDriverPrices() {
        return DriverPrices;
    }

    public void setDriverPrices(ArrayList<DriverPrice> driverPrices) {
        DriverPrices = driverPrices;
    }

    public String getTotalPrice() {
        return TotalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        TotalPrice = totalPrice;
    }

    public String getTotalUplift() {
        return TotalUplift;
    }

    public void setTotalUplift(String totalUplift) {
        TotalUplift = totalUplift;
    }

    public String getDefaultRate() {
        return DefaultRate;
    }

    public void setDefaultRate(String defaultRate) {
        DefaultRate = defaultRate;
    }

    public String getBaseRateUpliftPercent() {
        return BaseRateUpliftPercent;
    }

    public void setBaseRateUpliftPercent(String baseRateUpliftPercent) {
        BaseRateUpliftPercent = baseRateUpliftPercent;
    }

    public String getAccountUplift() {
        return AccountUplift;
    }

    public void setAccountUplift(String accountUplift) {
        AccountUplift = accountUplift;
    }

    public String getWaitingTimeFee() {
        return WaitingTimeFee;
    }

    public void setWaitingTimeFee(String waitingTimeFee) {
        WaitingTimeFee = waitingTimeFee;
    }

    public String getMinimumPrice() {
        return MinimumPrice;
    }

    public void setMinimumPrice(String minimumPrice) {
        MinimumPrice = minimumPrice;
    }
}
