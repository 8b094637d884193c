/*
 * Popup that lists saved accounts under an anchor view and switches the current account when a row
 * is tapped. Each showAsDropDown rebuilds the rows from AccountData and marks the current one
 * selected. A tap dismisses the popup, then saves the old account under its id, stores the new id,
 * and loads and applies the new account's data.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class AccountsDropDown extends PopupWindow
{

	private static final int DEFAULT_INDEX = -1;
	private int selection = DEFAULT_INDEX;
	private LayoutInflater inflater;
	private Context context;
	
	public AccountsDropDown(LayoutInflater li, int rootResource, int selectedItem, Context c)
	{
		// Content is inflated with no parent; width fills the parent, height wraps, and the last
		// true makes the popup focusable.
		super(li.inflate(rootResource, null, false), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
			// PopupWindow handles outside touches and back only with a background set, so an empty
			// bitmap drawable is given.
			setBackgroundDrawable(new BitmapDrawable());
			setTouchable(true);
			setOutsideTouchable(true);
	
			inflater = li;
			context = c;
			
			// Touches that reach this listener dismiss the popup; returning false leaves the event
			// unconsumed.
			this.getContentView().setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismiss();
						return false;
					}
				});
	}
	
	private void setupButtons(LayoutInflater li, final Context context) 
	{
		// Rows follow the database list order; an empty list leaves the container with no rows.
		List<AccountItem> accountItems = AccountData.getAccountDatasFromBD(context);
		int l = accountItems.size();

		int activeId = AccountData.getCurrentAccountId(context);
	
		LinearLayout layout =  (LinearLayout) ((ViewGroup) getContentView()).findViewById(R.id.context_buttons);
		// Old rows are cleared first so repeated shows do not duplicate entries.
		layout.removeAllViews();
		
		if(layout != null)
		{
			for(int i = 0; i < l; ++i) 
			{
				View button = li.inflate(R.layout.nd_account_header_item, null);
				  
				AccountItem item = accountItems.get(i);
				
				  ((TextView)button.findViewById(R.id.accountNameText)).setText(item.getName());
				  ((TextView)button.findViewById(R.id.accountNumberText)).setText(item.getLogin());

				  // final so the click listener can capture the id.
				  final int id = item.getId();
				  button.setSelected(id == activeId);
			 
				  button.setTag(id);
				  button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				  button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						changeActiveAccount(id);
					}
				});
				 
				  layout.addView(button);
		    }
			  	
		    layout.invalidate();
			this.getContentView().invalidate();
		}
	}
	
	public int getSelection()
	{
		return selection;
	}

	/**
	 * Does nothing when id is already current. Otherwise the order matters: the old data is saved
	 * under the old id before the current id changes, then the new account's stored data is loaded
	 * and applied.
	 */
	private void changeActiveAccount(int id) 
	{
		int activeId = AccountData.getCurrentAccountId(context);
		if (activeId != id)
		{
			AccountData.saveAccountData(activeId, AccountData.getCurrentAccountData(context), context);
			AccountData.setCurrentAccountId(id, context);
			AccountData.setAccountDataToPreferencesAndInit(AccountData.loadAccountData(id, context), context);
		}
	}

	/**
	 * 
	 * @return index of clicked item or -1 if
	 * nothing is clicked.
	 */
	public int getClickedItemIndex()
	{
		return selection;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		// Rows are rebuilt on every show, so they reflect the accounts and active id at that
		// moment.
		setupButtons(inflater, context);
		super.showAsDropDown(anchor, xoff, yoff);
	}
}
