package ru.tellevan.android.mttphone;

/**
 * The Callback Interface for the Country Code Selection Area
 */
public interface CountryListInterface {


    /**
     * Receives ICode and Cname for the entry chosen in the selection area.
     */
    public void callbackMethod(String ICode, String Cname);

}
