package ru.tellevan.android.mttphone.core;

/**
 * Direction of a call or of a call log entry.
 */
public enum CallDirection {
	Incoming, Outgoing;
}
