/*
 * Shows favourite phone numbers from a cursor, each row with the contact's avatar, a name from the
 * column chosen by the sort setting, and the number. The adapter keeps its own cursor reference,
 * which swapCursor and removeNumber replace and which getView, getCount, getItemId and getCursor
 * all read.
 */
package ru.tellevan.android.mttcontact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.tellevan.android.mttphone.FavoriteContactNumberClass;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.SupportForContactAPIClass;

public class FavoriteNumberListViewAdapter extends SimpleCursorAdapter {
	private Cursor mCursor;
	private SupportForContactAPIClass mContact;
	private Context mContext;

	public FavoriteNumberListViewAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		// The from and to arguments are ignored; the base adapter always maps DISPLAY_NAME to
		// contactEntryText.
		super(context, layout, c, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[]{R.id.contactEntryText});
		mContext = context;
		mContact = new SupportForContactAPIClass(mContext);
		mCursor = c;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		mCursor = c;
		return super.swapCursor(c);
	}
	
	@Override
	public long getItemId(int position) {
		// Returns the row's Phone._ID, or 0 when there is no cursor.
		long strId = 0;
		if (mCursor != null) {
			mCursor.moveToPosition(position);
			int id = mCursor.getColumnIndex(Phone._ID);
			strId = mCursor.getLong(id);
		}
		return strId;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		// инициализация окружения
		View view = convertView;
		if (view == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) mContext.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout parameters from the item's root element are not
			// applied.
			view = vi.inflate(R.layout.favorite_list_item, null);
		}
		ImageView imageView = (ImageView) view
				.findViewById(R.id.favoriteImage);
		TextView textViewName = (TextView) view
				.findViewById(R.id.favoriteNameText);
		TextView textViewNumber = (TextView) view
				.findViewById(R.id.favoriteNumberText);

		// Every bind moves the shared cursor to this row before reading its columns.
		mCursor.moveToPosition(index);

		String lookUpKey = mCursor.getString(mCursor.getColumnIndex(Phone.LOOKUP_KEY));
		long contactId = mCursor.getLong(mCursor.getColumnIndex(Phone.CONTACT_ID));

		Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookUpKey);

		Picasso.with(mContext)
		.load(contactUri)
		.placeholder(R.drawable.nd_userlist_default_picture)
		.into(imageView);

		// The name column depends on the sorting setting of the contact API helper.
		int idText = mCursor.getColumnIndex(mContact.getTypeSortingPhone());
		String strText = mCursor.getString(idText);
		textViewName.setText(strText);
		
		int idNumber = mCursor.getColumnIndex(Phone.NUMBER);
		String strNumber = mCursor.getString(idNumber);
		textViewNumber.setText(strNumber);

		return view;

	}

	@Override
	public int getCount() {
		// A missing or closed cursor counts as an empty list.
		return (mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0);
	}

	public void removeNumber(long id) {
		// The phone id is first turned into the favourite's stored order position, which
		// removeNumber takes; the cursor is then reloaded from the stored favourites.
		int position = FavoriteContactNumberClass.getOrderIdFromPhoneId(mContext, id);
		FavoriteContactNumberClass.removeNumber(mContext, position); 
		mCursor = mContact.getFavoriteContactsFromSP();
	}
	
	@Override
	public Cursor getCursor() {
		return mCursor;
	}
}
