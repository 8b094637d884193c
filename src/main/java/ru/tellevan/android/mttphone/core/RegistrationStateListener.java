/*
 * Callback that receives RegistrationStateEvent objects.
 */
package ru.tellevan.android.mttphone.core;

public interface RegistrationStateListener {
    void onRegistrationStateEvent(RegistrationStateEvent event);
}
