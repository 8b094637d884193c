/*
 * Immutable holder for a tariff lookup, keeping the price and currency read from the response plus
 * the phone number the lookup was for.
 */
package ru.tellevan.android.mttphone.json;

public class JSONTariffResponse {
    private final String price;
    private final String currency;
    private final String number;

    public JSONTariffResponse(String price, String currency, String number) {
        this.price = price;
        this.currency = currency;
        this.number = number;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getNumber(){
        return number;
    }

    public String getReadable() {
        String priceSafe = (price == null) ? "" : price;
        String currencySafe = (currency == null) ? "" : currency;
        return priceSafe + " " + currencySafe;
    }

    /**
     * True only when price and currency are both null or empty, because the joining space is then
     * the only character.
     */
    public boolean isEmpty() {
        return (getReadable().length() == 1);
    }
}
