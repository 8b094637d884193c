package ru.tellevan.android.mttphone.ui;

/**
 * Both null and an empty string mean no error; any other value is the message to show.
 */
public interface ErrorCheckable
{
    /**
     * returns null or "" if no error, otherwise error text
     */
    public String getError();
}
