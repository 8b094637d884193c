/*
 * An image button whose click, touch and long-click handling all go to one ButtonListener built
 * from ButtonProperties read from the XML attributes. The ActionTable is stored in those
 * properties. In the layout editor neither object is created, so the listener and table methods
 * rely on running in the app.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class PictureButton extends ImageButton implements ActionAssigning {
	private ButtonProperties mButtonProperties;
	private ButtonListener mExtListener;

	public PictureButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Preview rendering skips building the listener and properties.
		final boolean InEditMode = isInEditMode();
		if (!InEditMode) {
			mButtonProperties = new ButtonProperties(context, attrs);
			mExtListener = new ButtonListener(mButtonProperties);

			setOnClickListener(mExtListener);
			setOnTouchListener(mExtListener);
			setOnLongClickListener(mExtListener);
		}
	}

	/**
	 * Passed to the shared listener, which also handles the built-in click behaviour.
	 */
	public void setExternalClickListener(OnClickListener l) {
		mExtListener.setExternalClickListener(l);
	}

	public void setExternalLongClickListener(OnLongClickListener l) {
		mExtListener.setExternalLongClickListener(l);
	}

	@Override
	public void setActionTable(ActionTable actionTable) {
		mButtonProperties.setmActionTable(actionTable);
	}

	/**
	 * Routes through the same listener as a real tap, and click() uses it to trigger the button
	 * from code.
	 */
	public void onClick(View v) {
		mExtListener.onClick(v);
	}
	
	public void click() {
		onClick(this);
	}
}
