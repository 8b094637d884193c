/*
 * Tab activity base that applies the theme chosen in PhonePreferenceManager before its content is
 * inflated, and on resume switches to the next theme if it differs from the current one.
 */
package ru.tellevan.android.mttphone;

import android.app.TabActivity;
import android.content.Context;

public class MTTTabThemeActivity extends TabActivity {
	
	public static final int darkTheme = 0;
	public static final int lightTheme = 1;
	/**
	 * Indexed by darkTheme (0) and lightTheme (1).
	 */
	public static final int[] themes = {R.style.MTTTheme_Dark, R.style.MTTTheme_Light};

	@Override
	public void setContentView(int view) {
		// setTheme must come before super.setContentView, or the views are inflated with the old
		// theme.
		setTheme(getCurrentTheme(this));
		super.setContentView(view);
	}

	private static int getThemeByIndex(int theme) {
		// A stored index outside 0..1 throws ArrayIndexOutOfBoundsException.
		return themes[theme];
	}
	
	static public int getCurrentTheme(Context context) {
		return getThemeByIndex(PhonePreferenceManager.getCurrentTheme(context));
	}
	
	@Override
	protected void onResume() { 
		int currentTheme = PhonePreferenceManager.getCurrentTheme(this);
		int nextTheme = PhonePreferenceManager.getNextTheme(this);
		if (currentTheme != nextTheme) {
			MTTThemeActivity.changeTheme(this, nextTheme);
		}
		super.onResume();
	}

}
