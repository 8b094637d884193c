/*
 * Lets MTTPhoneMessageListener objects subscribe to and unsubscribe from message delivery.
 */
package ru.tellevan.android.mttphone.core;

public interface MTTPhoneMessageDispatcher {
	
    public void addMTTPhoneMessageListener(MTTPhoneMessageListener listener);

    public void removeMTTPhoneMessageListener(MTTPhoneMessageListener listener);

}
