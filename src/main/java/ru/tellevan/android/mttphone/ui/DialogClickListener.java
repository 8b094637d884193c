/*
 * Receives left and right button clicks from DialogFactory's two-button dialog, after dismissal.
 */
package ru.tellevan.android.mttphone.ui;

public interface DialogClickListener {
	
	public void leftButtonClicked();
    
    public void rightButtonClicked();
    
}
