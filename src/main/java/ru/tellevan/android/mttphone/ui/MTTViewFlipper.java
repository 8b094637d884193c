package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper of the app's paged screens (the hello pages of the splash screen).
 */
public class MTTViewFlipper extends ViewFlipper {

	public MTTViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
