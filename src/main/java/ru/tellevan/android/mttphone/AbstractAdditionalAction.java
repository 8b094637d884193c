package ru.tellevan.android.mttphone;

import android.content.Context;

/**
 * An additional (service) action that AdditionalAction keeps under its symbolic code.
 */
public abstract class AbstractAdditionalAction {

	/**
	 * The symbolic code the action is known by.
	 */
	protected final String symbols;

	public AbstractAdditionalAction(String symbols) {
		this.symbols = symbols;
	}

	/**
	 * Runs the action in the given context.
	 */
	public abstract void exec(Context context);
}
