/*
 * Shows one contact's details: the avatar in a resizable scroll view, a header with title, back
 * and edit buttons, an optional invite button, and a hand-built list of phone and e-mail rows. The
 * contact id and YouMagic type arrive as intent extras in onCreate. Phone and mail cursors are
 * queried in onCreate and again in onResume, and closed in onPause, so the rows are rebuilt from
 * fresh cursors each time the activity returns to the front. Phone rows carry a favorite star
 * stored through FavoriteContactNumberClass, and rows holding a YouMagic number get a chat button.
 */
package ru.tellevan.android.mttcontact.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttcontact.BeamContact;
import ru.tellevan.android.mttcontact.BeamContactsLoader;
import ru.tellevan.android.mttphone.ActivityManager;
import ru.tellevan.android.mttphone.AddOrEditContact;
import ru.tellevan.android.mttphone.DialerActivity;
import ru.tellevan.android.mttphone.FavoriteContactNumberClass;
import ru.tellevan.android.mttphone.MTTPhoneActivity;
import ru.tellevan.android.mttphone.NDChat;
import ru.tellevan.android.mttphone.NDContactNumberDispenser;
import ru.tellevan.android.mttphone.NDHeader;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.SupportForContactAPIClass;
import ru.tellevan.android.mttphone.core.MTTPhoneAddressImpl;
import ru.tellevan.android.mttphone.sync.YouMagicAccount;
import ru.tellevan.android.mttphone.ui.ImageResizableScrollView;

public class ContactInfoActivity extends Activity implements NDContactNumberDispenser {

	private SupportForContactAPIClass mContact;
	private long contactId;
	private ImageResizableScrollView mImageResizableScrollView;
	private ListView mContactInfoList;
	private String[] mPhoneTypesArray;
	private String[] mMailTypesArray;
	private Cursor mCursorPhone;
	private Cursor mCursorMail;
	private String mTitle;
	private String mYoumagicNumb;

	private List<View> viewList;
	private LinearLayout dynamicLayout;
	/**
	 * This default is used only when the intent has no extras; if extras exist but lack
	 * YOUMAGIC_TYPE, getInt yields 0 instead. Any value other than YouMagicAccount.YOUMAGIC_REAL
	 * shows the invite button.
	 */
	private int youMagicType = 2;
	
	public static final String CONTACT_ID = "id_contact";
	public static final String YOUMAGIC_TYPE = "youMagicType";

	/**
	 * Static reference to the most recently created instance, set in onCreate and never cleared
	 * here.
	 */
	public static Activity activ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activ = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getLong returns 0 when CONTACT_ID is absent, so the contact lookups below
			// then run against id 0.
			contactId = extras.getLong(CONTACT_ID);
			youMagicType = extras.getInt(YOUMAGIC_TYPE);
		}
		mContact = new SupportForContactAPIClass(this);
		setTheme(R.style.MTTTheme_Light);
		setContentView(R.layout.contact_info_activity);

		mImageResizableScrollView = (ImageResizableScrollView) findViewById(R.id.contact_scroll_view);
		ImageView v = (ImageView) findViewById(R.id.contact_info_avatar);
		BeamContact.setAvatar(this,
				v,
				contactId,
				R.drawable.nd_userlist_default_picture);
		mImageResizableScrollView.setResizableImage(v);

		Button button = (Button) findViewById(R.id.invite_button);
		TextView textView = (TextView) findViewById(R.id.invite_info_text);
		
		
		if(mContact != null){
			mCursorPhone = mContact.getContactPhoneNumbersAndTypes(contactId, false);
			mCursorMail = mContact.getContactMailsAndTypes(contactId);
			setupHeader();
			
			// Contacts that are not real YouMagic users get an invite button; YOUMAGIC_NONE picks
			// one pair of button and info texts, and every other non-real type picks the other
			// pair.
			if(youMagicType!=YouMagicAccount.YOUMAGIC_REAL){
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {					
						ActivityManager.sendInvite(youMagicType, ContactInfoActivity.this);
					}
				});
				
				String btext = (youMagicType==YouMagicAccount.YOUMAGIC_NONE) ? getString(R.string.info_button_for_no_magic) : getString(R.string.info_button_for_magic); 
				button.setText(btext);
				textView.setVisibility(View.VISIBLE);			
				textView.setText( (youMagicType==YouMagicAccount.YOUMAGIC_NONE) ? getString(R.string.info_text_for_no_magic) : getString(R.string.info_text_for_magic) );			
			}

			// These arrays are indexed directly by the TYPE column value in
			// populateContactListNew, so each must have an entry at every type code its cursor can
			// return.
			mPhoneTypesArray = getResources().getStringArray(R.array.mobile_type_array);
			mMailTypesArray = getResources().getStringArray(R.array.mail_type_array);
			viewList = new ArrayList<View>();
			populateContactListNew();
		}
	}

	private void setupHeader()
	{
		NDHeader ndHeader = (NDHeader)findViewById(R.id.contact_info_header);
		// NDHeader.EDIT_BUTTON is the one handled in onHeaderMenuButtonPressed.
		Integer accessibleButtonList[] = {NDHeader.TITLE, NDHeader.BACK_BUTTON, NDHeader.EDIT_BUTTON};
		ndHeader.setDefaultAndVisible(accessibleButtonList);
		MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
		if (phoneActivity != null)
		{
			// Makes this activity the controller's context while it is shown; onPause hands the
			// context back to DialerActivity.
			phoneActivity.setContextToController(this);
			ndHeader.setActionTable(phoneActivity.getActionTable());
		}
		mTitle = mContact.getContactNameFromId(contactId);
		if(mTitle != null)
			ndHeader.setTitle(mTitle);
	}

	private String getPhone()
	{
		// Always reads the first phone row, whichever row the user interacted with; a null number
		// is returned as an empty string.
		mCursorPhone.moveToPosition(0);
		int nameIndex = mCursorPhone.
				getColumnIndex(Phone.NUMBER);
		String number = mCursorPhone.getString(nameIndex);
		if(number == null)
			return "";
		return number;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onPause closed the previous cursors, so fresh ones must be queried before the list is
		// rebuilt from them.
		mCursorPhone = mContact.getContactPhoneNumbersAndTypes(contactId, false);
		mCursorMail = mContact.getContactMailsAndTypes(contactId);
		setupHeader();
		populateContactListNew();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// The cursors stay closed until onResume reopens them, so nothing may read them in
		// between.
		mCursorPhone.close();
		mCursorMail.close();
		MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
		if (phoneActivity != null)
			phoneActivity.setContextToController(DialerActivity.instance());
	}
	
	public void onHeaderMenuButtonPressed(int index)
	{
		switch(index)
		{
		case NDHeader.EDIT_BUTTON:
			// Only EDIT_BUTTON is handled; it opens the contact editor through
			// LeafContactActivity's instance, keyed by the contact's lookup key.
			AddOrEditContact.editContact(LeafContactActivity.getInstance(),
					mContact.getLookUpKeyFromId(contactId));
		}
	}

	/**
	 * Fixes a ListView's height so that all of its items fit. Each item is measured at most as
	 * wide as the list, and dividers are counted only between items. For example, 3 items of 50 px
	 * with 2 px dividers give 150 + 2*2 + 10 = 164 px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// set listview height from the heights of its items
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) 
			return;

		int totalHeight = 0;
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
				MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1)) + 10;
		listView.setLayoutParams(params);
		listView.requestLayout();
	} 
	
	public ListView getListView() {
		return mContactInfoList;
	}
	
	/**
	 * Rebuilds every row from the current cursors into the R.id.child layout, dropping the old
	 * rows first. Rows follow the index: 0 is the phone header, 1..P are phone rows 0..P-1, P+1 is
	 * the mail header, and P+2 onward are mail rows. With 2 phones and 1 mail, count is 2+1+1+1 =
	 * 5: header, phone, phone, mail header, then mail row 0 (4-2-2).
	 */
	private void populateContactListNew() {
		int count;
		String number = "";
		
		String typedText;
		
		viewList.clear();
		
		dynamicLayout = (LinearLayout)findViewById(R.id.child);
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		dynamicLayout.removeAllViews();
		
		// The +1 is the phone header, which is shown even when there are no phones.
		count = mCursorPhone.getCount() + mCursorMail.getCount() + 1;
		
		// Without any mails, count stays P+1, so the index P+1 that would hold the mail header is
		// never reached.
		if(mCursorMail.getCount() > 0)++count; // it means that we should show mail header, because we have mails
		
		for(int i=0; i<count; i++)
		{//so, if we should show the second header, we have i==mCursorPhone.getCount()+1;
			if(i == 0 || i == mCursorPhone.getCount()+1)
			{
				View rowView = inflater.inflate(R.layout.header, null);
				TextView textView = (TextView) rowView.findViewById(R.id.header_text);
				typedText="";
				if(i==0)
					typedText = getResources().getString(R.string.info_header_telephone);
				else if(i == mCursorPhone.getCount()+1)
					typedText = getResources().getString(R.string.info_header_mail);
					
				textView.setText(typedText);
				
				viewList.add(rowView);
				
				continue;
			}
			
			
			View rowView = inflater.inflate(R.layout.nd_contact_info_item, null);
			
			TextView textViewItemName = (TextView) rowView.findViewById(R.id.item_value);
			TextView textViewItemValue = (TextView) rowView.findViewById(R.id.item_type);
			ImageButton messageImageView = (ImageButton) rowView.findViewById(R.id.infoItemMessage);
			final ImageView favoriteImageView = (ImageButton) rowView.findViewById(R.id.infoItemFavorite);
			
			int nameIndex;
			int typeIndex;
			int typeInd;
			
			final int pos=i;
			String type=null; 
			if(i>0 && i<=mCursorPhone.getCount())
			{
				mCursorPhone.moveToPosition(i-1);//because i starts with 1
				nameIndex = mCursorPhone.
						getColumnIndex(Phone.NUMBER);
				number = mCursorPhone.getString(nameIndex);
				
				typeIndex = mCursorPhone.
						getColumnIndex(Phone.TYPE);						
				typeInd = mCursorPhone.getInt(typeIndex);			
				type = mPhoneTypesArray[typeInd];
				
				messageImageView.setVisibility(View.GONE);
				favoriteImageView.setVisibility(View.VISIBLE);
				// This call only draws the star for the stored state; the click handler below does
				// the toggling.
				setFavoriteNumber(false, getPhoneId(i-1), favoriteImageView);
				
			}
			else if(i > mCursorPhone.getCount()+1)
			{
				mCursorMail.moveToPosition(i-mCursorPhone.getCount()-2);//because i starts with mCursorPhone.getCount()+2
				nameIndex = mCursorMail.
						getColumnIndex(Phone.NUMBER);
				number = mCursorMail.getString(nameIndex);
				
				typeIndex = mCursorMail.
						getColumnIndex(Email.TYPE);						
				typeInd = mCursorMail.getInt(typeIndex);			
				type =  mMailTypesArray[typeInd];
				
				messageImageView.setVisibility(View.GONE);
				
				favoriteImageView.setVisibility(View.GONE);
			}
			
			// The check runs on whatever number this row holds, phone or mail; a match relabels
			// the type and shows the chat button.
			if (BeamContactsLoader.isYouMagicNumber(number)) 
			{
				type = getResources().getString(R.string.info_type_magic_number);
				messageImageView.setVisibility(View.VISIBLE);
				
				messageImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// openChat does not use the id; it opens a chat with the contact's first
						// phone number.
						openChat(contactId);
					}
				});
			}
			
			favoriteImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// pos-1 maps the list index back to the phone cursor row, as in the phone
					// branch. After toggling, the whole list is rebuilt so that every star matches
					// the stored state.
					long id = getPhoneId(pos-1);
					setFavoriteNumber(true, id, favoriteImageView);
					
					populateContactListNew();
				}
			});
			
			textViewItemValue.setText(number);
			textViewItemName.setText(type);
			
			viewList.add(rowView);
		}

		// Views are attached only after all rows are built, in the same order as viewList.
		for(int j=0; j<count; j++)
		{
			dynamicLayout.addView(viewList.get(j),j);
		}
	}
		
	/**
	 * Moves the shared phone cursor, which changes the position other readers of mCursorPhone see;
	 * i is a cursor row, not a list index.
	 */
	public long getPhoneId(int i)
	{
		long idLong;
		int id;
		mCursorPhone.moveToPosition(i);
		id = mCursorPhone.
				getColumnIndex(Phone._ID);
		idLong = mCursorPhone.getLong(id);
		
		return idLong;
	}

	private void setFavoriteNumber(boolean change, long id, ImageView favoriteImageView)
	{
		boolean bAdd = false;
		
		// Toggle path: the phone id is added when it is not yet a favorite; otherwise it is
		// removed by the order id the favorites store keeps for it. favoritesChanged(true) sets
		// the flag that FavoriteNumberFragment checks to reload its list.
		if(change)
		{
			bAdd = FavoriteContactNumberClass.isNumberNotFavorite(this, id);
			
			if(bAdd)
				FavoriteContactNumberClass.addNumber(ContactInfoActivity.this, id);
			else
			{
				int orderId = FavoriteContactNumberClass.getOrderIdFromPhoneId(ContactInfoActivity.this, id);
				FavoriteContactNumberClass.removeNumber(ContactInfoActivity.this, orderId);
			}
			
			FavoriteContactNumberClass.favoritesChanged(this, true);
		}
		else
		{
			// Display path: picks only the off or on star from the stored state, without changing
			// that state.
			bAdd = FavoriteContactNumberClass.isNumberNotFavorite(this, id);
			
			if(bAdd)
				favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.nd_favorite_off));
			else
				favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.nd_favorite_on));
		}
	}
	
	private void openChat(long itemId){
		String number = getPhone();
		// The chat address is built from the first phone number and the default VoIP domain
		// string.
		String uri = MTTPhoneAddressImpl.getUri(number, getString(R.string.default_voip_domain));
		startActivity(NDChat.chatIntent(this, mTitle, uri));
	}

	@Override
	public String getContactNumber()
	{
		return getPhone();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) 
	{
		// Back finishes the activity; every other key is reported as unhandled by returning false,
		// without calling the superclass.
		boolean processed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			processed = false;
		}
		return processed;
	}
}
