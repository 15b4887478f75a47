package com.galsalin.driverapp.objects;

/**
 * One distance band of the meter: the rate per mile from FromMile up to ToMile. All three are
 * held as text.
 */
public class DriverPrice {
    String FromMile, ToMile, Rate;

    public String getFromMile() {
        return FromMile;
    }

    public void setFromMile(String fromMile) {
        FromMile = fromMile;
    }

    public String getToMile() {
        return ToMile;
    }

    public void setToMile(String toMile) {
        ToMile = toMile;
    }

    public String getRate() {
        return Rate;
    }

    public void setRate(String rate) {
        Rate = rate;
    }
}
