/*
 * Event object that carries only its source; it is the argument of TelephoneChangedListener.alert.
 */
package ru.tellevan.android.mttphone;

import java.util.EventObject;

public class TelephoneChangedEvent extends EventObject {

	private static final long serialVersionUID = -4416255696721537115L;

	public TelephoneChangedEvent(Object source) {
		super(source);
	}

}
