/*
 * A keypad container. It inflates a regular or a DTMF layout depending on the "isDTMF" XML
 * attribute, then hands an ActionTable to every ActionAssigning view nested anywhere inside it.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

import ru.tellevan.android.mttphone.R;

public class Numpad extends LinearLayout implements ActionAssigning {


	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		boolean isDTMF = false;
		// The attribute is read as a raw string from the app's namespace, and only the exact text
		// "true" selects the DTMF layout.
		String isDTMFString = attrs.getAttributeValue("http://schemas.android.com/apk/res/ru.tellevan.android.mttphone", "isDTMF");
		if (isDTMFString != null && isDTMFString.equals("true")) {
			isDTMF = true;
		}
		int currentLayout = R.layout.numpad_light;
		if (isDTMF) {
			currentLayout = R.layout.numpad_dtmf_light;
                }
                LayoutInflater.from(context).inflate(currentLayout, this);
                setLongClickable(true);
	}

	@Override
	public void setActionTable(ActionTable actionTable) {
		// Each nested ActionAssigning view gets the same table.
		for (ActionAssigning v : retrieveChildren(this)) {
			v.setActionTable(actionTable);
		}
	}

	/**
	 * Depth-first in child order. A ViewGroup is only searched, never added itself, even if it
	 * implements ActionAssigning.
	 */
	private Collection<ActionAssigning> retrieveChildren(ViewGroup viewGroup) {
		Collection<ActionAssigning> views = new ArrayList<ActionAssigning>();
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			View v = viewGroup.getChildAt(i);
			if (v instanceof ViewGroup) {
				views.addAll(retrieveChildren((ViewGroup) v));
			} else if (v instanceof ActionAssigning) {
				views.add((ActionAssigning) v);
			}
		}
		return views;
	}
}
