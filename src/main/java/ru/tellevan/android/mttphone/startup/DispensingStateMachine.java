package ru.tellevan.android.mttphone.startup;

/**
 * Interface combining StateMachine and Dispenser
 * 
 * @param <A>
 *            Content to be dispensed
 */
public interface DispensingStateMachine<A> extends StateMachine, Dispenser<A> {
}
