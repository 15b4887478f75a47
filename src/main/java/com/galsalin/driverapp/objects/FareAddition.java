package com.galsalin.driverapp.objects;

/**
 * An extra charge that can be added to a fare. Only applied additions count towards the fare, at
 * their UpdatedPrice.
 */
public class FareAddition implements Cloneable {
    String Name;
    double Price, UpdatedPrice;
    boolean IsApplied;

    public FareAddition() {
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(double price) {
        Price = price;
    }

    public double getUpdatedPrice() {
        return UpdatedPrice;
    }

    public void setUpdatedPrice(double updatedPrice) {
        UpdatedPrice = updatedPrice;
    }

    public boolean isApplied() {
        return IsApplied;
    }

    public void setApplied(boolean applied) {
        IsApplied = applied;
    }

    /**
     * Returns a field-by-field copy. All fields are values or immutable, so the copy shares
     * nothing that can change.
     */
    @Override
    public FareAddition clone() {
        try {
            return (FareAddition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
