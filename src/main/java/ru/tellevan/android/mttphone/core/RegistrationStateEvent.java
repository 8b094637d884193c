/*
 * Immutable event that carries one MTTPhoneCore registration state.
 */
package ru.tellevan.android.mttphone.core;

public class RegistrationStateEvent {
    private final MTTPhoneCore.RegistrationState state;

    public RegistrationStateEvent(MTTPhoneCore.RegistrationState state) {
        this.state = state;
    }

    public MTTPhoneCore.RegistrationState getState() {
        return state;
    }
}
