/*
 * Builds a header bar: it inflates nd_header into itself, reads a title, an icon and a
 * comma-separated list of button keys from XML attributes, and registers header views in a sparse
 * map under the int constants. Visibility is then driven by key lists: the views whose keys are
 * listed are shown and every other registered view is hidden, and the default list can be replayed
 * at any time. setActionTable passes one action table on to every registered view that accepts
 * one.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.tellevan.android.mttphone.ui.ActionAssigning;
import ru.tellevan.android.mttphone.ui.ActionTable;
import ru.tellevan.android.mttphone.ui.PictureButton;
import ru.tellevan.android.mttphone.ui.TextButton;

public class NDHeader extends RelativeLayout implements ActionAssigning {
	
	/**
	 * These values are the keys of contextButtons and the numbers allowed in the default-button
	 * attribute; FAVORITE_BUTTON has no view registered here, so listing it shows or hides
	 * nothing.
	 */
	public final static int TITLE = 0;
	public final static int DONE_BUTTON = 1;
	public final static int NEW_MESSAGE_BUTTON = 2;
	public final static int REMOVE_BUTTON = 3;
	public final static int ACCOUNT_SWITCH_BUTTON = 4;
	public final static int ACCOUNT_NEW_BUTTON = 5;
	public final static int BACK_BUTTON = 6;
	public final static int EDIT_BUTTON = 7;
	public final static int FAVORITE_BUTTON = 8;
	public final static int REMOVE_ALL_BUTTON = 9;
	public final static int ADD_CONTACT_BUTTON = 10;
	public final static int MENU_OPEN_BUTTON = 11;
	
	private SparseArray<View> contextButtons;
	
	/**
	 * Key list replayed by showDefaultButtons; it must not be null when that runs, because
	 * Arrays.asList throws on a null array.
	 */
	private Integer[] defaultButtons;
	
	private TextView titleView;
	private ImageView iconView;
	private ProgressBar progressBar;
	
	private PictureButton backButton;
	private PictureButton pbRemoveButtonOrFavotite;
	private PictureButton pbNewMessageOrEdit;
	private PictureButton pbMenuOpenButton;
	
	private Drawable icon;
	private String title;
	
	public NDHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.nd_header, this);
		
		// In the layout editor only the inflated layout is shown and every field stays null, so no
		// other method may be used there.
		if (isInEditMode()) return;
		
		contextButtons = new SparseArray<View>();
		titleView = (TextView) findViewById(R.id.name_text);
		iconView = (ImageView) findViewById(R.id.icon);
		
		// styleable indexes: 0 - title, 1 - icon, 2 - default buttons
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NDHeader);
		title = a.getString(0);
		icon = a.getDrawable(1);
		String defString = a.getString(2);
		
		defaultButtons = getArray(defString);
		
		View logo = findViewById(R.id.logo);
		View titleIcon = findViewById(R.id.title_icon);
		backButton = (PictureButton) findViewById(R.id.back_button);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);	
		
		// show or hide icon and title
		if (title == null || title.length() == 0) {
			setIcon(null);
			setTitle(null);
			// The logo is registered under TITLE and the back button under BACK_BUTTON, so the
			// final showDefaultButtons call overrides both of these settings from the default
			// list.
			logo.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			contextButtons.put(TITLE, logo);
		} else {
			setIcon(icon);
			setTitle(title);
			// Here the logo is left out of contextButtons, so it stays hidden, while the back
			// button's visibility is still reset by showDefaultButtons.
			logo.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			contextButtons.put(TITLE, titleIcon);
		}		
		
		LinearLayout rightButtons = (LinearLayout) findViewById(R.id.right_buttons);
		
		pbNewMessageOrEdit = (PictureButton) rightButtons.findViewById(R.id.new_message_button);
		pbRemoveButtonOrFavotite = (PictureButton) rightButtons.findViewById(R.id.remove_button);
		pbMenuOpenButton = (PictureButton) rightButtons.findViewById(R.id.open_menu_button);
		TextButton removeAllButton = (TextButton) findViewById(R.id.remove_all_button);
		contextButtons.put(DONE_BUTTON, (TextButton) findViewById(R.id.done_button));
		contextButtons.put(NEW_MESSAGE_BUTTON, pbNewMessageOrEdit);
		contextButtons.put(REMOVE_BUTTON, pbRemoveButtonOrFavotite);
		contextButtons.put(BACK_BUTTON, (PictureButton) findViewById(R.id.back_button));
		contextButtons.put(ACCOUNT_NEW_BUTTON, (PictureButton) findViewById(R.id.new_account));
		contextButtons.put(ACCOUNT_SWITCH_BUTTON, (PictureButton) findViewById(R.id.accounts));
		contextButtons.put(REMOVE_ALL_BUTTON, removeAllButton);
		contextButtons.put(EDIT_BUTTON, (PictureButton) findViewById(R.id.edit));
		contextButtons.put(ADD_CONTACT_BUTTON, (PictureButton) findViewById(R.id.add_contact));
		contextButtons.put(MENU_OPEN_BUTTON, pbMenuOpenButton);
		
		showDefaultButtons();
	}
	
	public void setProgressBarVisible(boolean visible) {
		progressBar.setVisibility(visible ? VISIBLE :GONE);
	}
	
	/**
	 * Calls setVisibility only when the state changes; hidden means GONE, so the view also gives
	 * up its layout space.
	 */
	private void setViewVisible(View v, boolean visible) {
		int visibility = visible ? VISIBLE :GONE;
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}
	
	public void setIcon(Drawable icon) {
		if (icon == null) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageDrawable(icon);
		}
	}
	
	/**
	 * Null hides the text view, but an empty string still shows it, unlike the constructor, which
	 * treats an empty title as absent.
	 */
	public void setTitle(String title) {
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}
		
	/**
	 * Parses a list such as "0,2,11" into {0, 2, 11}; null gives an empty array, while spaces or
	 * any non-numeric entry make Integer.parseInt throw NumberFormatException.
	 */
	private static Integer[] getArray(String string) {
		
		String[] defaultButtonsString = string == null? new String[0] : string.split(",");
		
		Integer[] result = new Integer[defaultButtonsString.length];
		int k = 0;
		
		for (String s : defaultButtonsString) {
			result[k++] = Integer.parseInt(s);
		}
		
		return result;
	}
	
	public void showDefaultButtons() {
		setContextMenuButtonsVisible(defaultButtons);
	}
	
	public void setDefaultButtons(Integer[] defaultButtons) {
		this.defaultButtons = defaultButtons;
	}
	
	public void setDefaultAndVisible(Integer[] buttons) {
		setDefaultButtons(buttons);
		showDefaultButtons();
	}

	/**
	 * Listed keys become VISIBLE and all other registered keys GONE, so the array is the full set
	 * to show, not an addition. For example {0, 11} leaves only the title slot and the menu-open
	 * button visible. Keys whose view was not found in the layout are skipped, and contains
	 * compares the boxed key by Integer equality.
	 */
	public void setContextMenuButtonsVisible(Integer[] visibleButtons) {
		List<Integer> buttonsList = Arrays.asList(visibleButtons);
		int count = contextButtons.size();
		for (int i = 0; i < count; i++) {
			View buttonView = contextButtons.valueAt(i);
			int key = contextButtons.keyAt(i);
			if (buttonView == null) continue;
			boolean isContain = buttonsList.contains(key);
			setViewVisible(buttonView, isContain);
		}
	}
	
	@Override
	public void setActionTable(ActionTable actionTable) {
		// Forwards the same table to each registered view that implements ActionAssigning; views
		// that do not, or were not found, are skipped.
		int contextButtonsCount = contextButtons.size();
		for (int i = 0; i < contextButtonsCount; i++) {
			int key = contextButtons.keyAt(i);
			View buttonView = contextButtons.get(key);
			
			if (buttonView == null || !(buttonView instanceof ActionAssigning)) {
				continue;
			}
			
			ActionAssigning aa = (ActionAssigning) buttonView;
			aa.setActionTable(actionTable);
		}
		
	}

}
