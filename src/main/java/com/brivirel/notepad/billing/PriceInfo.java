/*
 * An immutable value holder: both fields are set once in the constructor and only read back
 * through the getters.
 */
package com.brivirel.notepad.billing;

/**
 * The price of a purchase: its currency code and amount.
 */
public class PriceInfo {
    private final String currency;
    private final double amount;

    public PriceInfo(String currency, double amount) {
        this.currency = currency;
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public double getAmount() {
        return amount;
    }
}
