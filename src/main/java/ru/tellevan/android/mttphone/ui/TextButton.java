/*
 * A Button whose click, touch and long-click events all go to one ButtonListener built from the
 * layout attributes, which are read into ButtonProperties. Callers add their own click handlers
 * through that listener and an action table through the same properties object.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class TextButton extends Button implements ActionAssigning {

	private ButtonListener mExtListener;
	private ButtonProperties mButtonProperties;

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor neither field is created, so the three setters below work only
		// outside edit mode.
		if (!this.isInEditMode()) {
			mButtonProperties = new ButtonProperties(context, attrs);	//считали атрибуты в леяуте
			mExtListener = new ButtonListener(mButtonProperties);

			this.setOnClickListener(mExtListener);
			this.setOnTouchListener(mExtListener);
			this.setOnLongClickListener(mExtListener);

		}
	}

	/**
	 * Установка внешнего слушателя
	 * 
	 * @param e
	 *            слушатель
	 */
	public void setExternalClickListener(View.OnClickListener e) {
		mExtListener.setExternalClickListener(e);
	}
	
	public void setExternalLongClickListener(View.OnLongClickListener e) {
		mExtListener.setExternalLongClickListener(e);
	}
	
	public void setActionTable(ActionTable actionTable) {
		mButtonProperties.setmActionTable(actionTable);
		
	}

}
