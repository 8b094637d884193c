/*
 * Lets the user pick a contact and turn it into one dialable address. In the full layout, onCreate
 * builds a searchable list whose SimpleCursorAdapter calls the subclass's runQuery, both for the
 * first cursor and as its filter provider. pickNumber joins the subclass's phone numbers and SIP
 * addresses for a contact id. No entries gives a toast, one entry goes straight to
 * MTTPhoneActivity.setContact, and several open a chooser dialog. In the compact layout no views
 * are built, so the search field and adapter stay null.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public abstract class AbstractContactPickerActivity extends Activity
	implements FilterQueryProvider
{
	private ListView phonesListView;
	protected EditText listView;
	protected boolean compactLayout;

	SimpleCursorAdapter adapter;

    /**
     * Must name a column that runQuery puts in its projection, because the adapter maps it onto
     * android.R.id.text1.
     */
    protected final String displayNameColumn = "display_name";

    /**
     * The returned list must be modifiable, because pickNumber appends the SIP addresses to it.
     */
    protected abstract List<String> getPhoneNumbers(String contactId);
    
    protected List<String> getSipAddresses(String contactId) { return Collections.emptyList(); }
    
    protected abstract Uri getPhotoUri(String contactId);
    
	protected final void pickNumber(CharSequence displayName, String id)
	{
		List<String> numbers = getPhoneNumbers(id);
		// Phone numbers come first and SIP entries after, so a contact with one number and one SIP
		// address gives a two-item chooser.
		numbers.addAll(getSipAddresses(id));
		switch (numbers.size())
		{
		case 0:
			// The noPhonesForContact string is a format pattern that takes the display name.
			Toast.makeText(this, String.format(getString(R.string.noPhonesForContact), displayName), Toast.LENGTH_LONG).show();
			break;
		case 1:
			dispatchResult(numbers.get(0), displayName.toString(), getPhotoUri(id));
			break;
		default:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, numbers);

			builder.setTitle(String.format(getString(R.string.selectPhone), displayName));
			// The dialog lists the same entries as the adapter, and DialogItemListener gets the
			// adapter, name and id so it can act on the chosen row.
			builder.setAdapter(adapter, new DialogItemListener(this, adapter, displayName, id));
			builder.setCancelable(true);
			// A neutral button closes the dialog, and so do the back key and an outside tap, since
			// the dialog is cancelable.
			builder.setNeutralButton("cancel", new CancelListener(this));

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;
		}
	}
	
    private void initViews()
    {
        phonesListView = (ListView) findViewById(R.id.phonesList);
        listView = (EditText) findViewById(R.id.search);
        listView.addTextChangedListener(new SearchTextWatcher(this));

        String[] from = new String[] { displayNameColumn };
        int[] to = new int[] { android.R.id.text1 };

        // runQuery(null) gives the unfiltered contact list for the first display.
        adapter = new SimpleCursorAdapter(
            this, android.R.layout.simple_list_item_1, runQuery(null), from, to);
        // Text typed later into the filter goes back to this class's runQuery.
        adapter.setFilterQueryProvider(this);
        phonesListView.setAdapter(adapter);
        phonesListView.setOnItemClickListener(new ItemClickListener(this));
    }
	
	/**
	 * The photo URI may be null when the contact has no photo.
	 */
	private static void dispatchResult(String phoneNumber, String displayName, Uri photoId )
	{
		MTTPhoneActivity.setContact(phoneNumber, displayName, photoId);
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		compactLayout = getResources().getBoolean(R.bool.compactLayout);
		// The views are built only when the compact layout is off.
		if (!compactLayout)
		{
			setContentView(R.layout.contactpickerlayout);
			initViews();
		}
    }

    @Override
    public abstract Cursor runQuery(CharSequence constraint);
}
