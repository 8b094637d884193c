package ru.tellevan.android.mttphone;

import java.util.EventObject;

import ru.tellevan.android.mttphone.ui.AddressText;

/**
 * Event passed to SelectionChangedListener: the field whose selection changed and the new
 * selection range.
 */
public class SelectionChangedEvent extends EventObject {

	private static final long serialVersionUID = 2306145307207317952L;

	private final int selectionStart;
	private final int selectionEnd;

	public SelectionChangedEvent(AddressText source, int selectionStart, int selectionEnd) {
		super(source);
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
	}

}
