/*
 * Shows the details of one call-history entry: the caller's name, number, phone type, call
 * direction and one row per call with its date and duration. getCallInfoIntent packs a HistoryItem
 * into intent extras, with the call ids joined into one comma-separated string. onCreate unpacks
 * those extras, loads the matching call logs, sorts them and inflates a row for each. The screen
 * is filled only when an MTTPhoneActivity instance exists, and that instance is given this
 * activity as its controller context in both onCreate and onResume. The chat button appears only
 * for numbers that isYM accepts.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;
import ru.tellevan.android.mttphone.core.MTTPhoneCallLogImpl;
import ru.tellevan.android.mttphone.ui.ImageResizableScrollView;
import ru.tellevan.android.mttphone.ui.Userpic;

public class NDCallInfoActivity extends Activity implements View.OnClickListener{

	public static final String DISPLAY_NAME_KEY = "display_name_key";
	public static final String PHONE_KEY = "phone_key";
	/**
	 * The value is a comma-joined id list such as "12,15", written by intsToString and read back
	 * by stringToInts.
	 */
	public static final String CALL_IDS_KEY = "call_ids";
	public static final String PHONE_TYPE_KEY = "phone_type_key";
	/**
	 * Holds a boolean that is true when the history item's direction is INCOMING; a missing value
	 * reads as false, which shows as outgoing.
	 */
	public static final String CALL_DIRECTION_KEY = "call_type_key";
	private ImageResizableScrollView mImageResizableScrollView;
	private String displayName;
	private String phone;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(MTTTabThemeActivity.getCurrentTheme(this));
		setContentView(R.layout.nd_call_info);
		// Without a live MTTPhoneActivity no extras are read, and the layout keeps its default
		// content.
		if (MTTPhoneActivity.isInstanciated()){
			MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
			phoneActivity.setContextToController(this);
			setupInterface(getIntent().getExtras());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ScreenOrientation.setProperScreenOrientation(this);
		setupHeader();
	}

	private void setupInterface(Bundle extras) {
		if (extras != null){ 
			mImageResizableScrollView = (ImageResizableScrollView) findViewById(R.id.content_scroll);
			
			displayName = getSafeExtras(extras, DISPLAY_NAME_KEY);
			// getSafeExtras has already turned a missing name into "", so trim never sees null,
			// and a blank name is shown as the unknown-number string.
			if (displayName.trim().length() == 0) displayName = getString(R.string.unknown_number);
			phone = getSafeExtras(extras, PHONE_KEY);
			// A missing ids extra becomes "", which splits into one empty token, and parseInt then
			// throws NumberFormatException.
			Integer[] ids = stringToInts(getSafeExtras(extras, CALL_IDS_KEY));
			
			List<MTTPhoneCallLog> logs = MTTPhoneCallLogImpl.getCallLogsForIds(ids);
			// The order comes from MTTPhoneCallLog's own natural ordering, so the rows appear in
			// that order.
			Collections.sort(logs);
			
			List<NDCallInfoItem> callInfos = NDCallInfoItem.getCallInfosFromCallLogs(logs, this);
			setupCallInfos(callInfos);
		
			// This must come after the scroll view lookup and the phone assignment above, because
			// setupUserpicSurface reads both fields.
			setupUserpicSurface();
			setCallerInfo(displayName, phone, getSafeExtras(extras, PHONE_TYPE_KEY));
			setCallDirection(extras.getBoolean(CALL_DIRECTION_KEY));
		}
	}

	private void setCallDirection(boolean isIncoming) {
		String direction = getString((isIncoming) ? R.string.incoming : R.string.outgoing);
		TextView call_type = (TextView) findViewById(R.id.call_type);
		call_type.setText(direction.toUpperCase());		
	}

	public static Intent getCallInfoIntent(Context context, HistoryItem item) {
		String phone = item.getNumber();

		Intent callInfoIntent = new Intent(context, NDCallInfoActivity.class);
		callInfoIntent.putExtra(DISPLAY_NAME_KEY, item.getDisplayName());
		callInfoIntent.putExtra(PHONE_KEY, phone);
		callInfoIntent.putExtra(PHONE_TYPE_KEY, NDCallInfoActivity.isYM(phone) ? "YOUMAGIC" : "PHONE");
		callInfoIntent.putExtra(CALL_DIRECTION_KEY, item.getDirection() == HistoryItem.INCOMING);
		callInfoIntent.putExtra(CALL_IDS_KEY, intsToString(item.getIds()));
		return callInfoIntent;
	}
	
	/**
	 * Puts a comma only between items, so {3, 7, 9} becomes "3,7,9" and an empty array gives "".
	 */
	private static String intsToString(Integer[] ints) {
		String result = "";
		int l = ints.length;
		for (int i = 0; i < l; i++){
			if (i < l - 1)
				result += Integer.toString(ints[i]) + ",";
			else
				result += Integer.toString(ints[i]);
		}
		return result;
	}
	
	/**
	 * Reverses intsToString, so "3,7,9" gives {3, 7, 9}; any token that is not an integer makes
	 * parseInt throw.
	 */
	private static Integer[] stringToInts(String string) {
		String[] toParse = string.split(",");
		int l = toParse.length;
		Integer[] result = new Integer[l]; 
		for (int i = 0; i < l; i++){
			result[i] = Integer.parseInt(toParse[i]);
		}
		return result;
	}

	private void setupCallInfos(List<NDCallInfoItem> callInfos) {
		LinearLayout info = (LinearLayout) findViewById(R.id.info);
		
		int l = callInfos.size();
		
		for (int i = 0; i < l; i++){
			// Because the row is inflated with no parent, its root layout attributes are not
			// applied, and addView gives it default layout params.
			ViewGroup vg = (ViewGroup) LayoutInflater.from(getBaseContext()).inflate(R.layout.nd_call_info_item, null);
			TextView date_view = (TextView) vg.findViewById(R.id.call_date);
			date_view.setText(callInfos.get(i).getDate());
			
			TextView duration_view = (TextView) vg.findViewById(R.id.call_duration);
			duration_view.setText(callInfos.get(i).getDuration());
			
			info.addView(vg);
		}
	}

	/**
	 * Runs on every resume so that the controller context and the header action table point at
	 * this activity again after another screen was in front.
	 */
	private void setupHeader() {
		if (MTTPhoneActivity.isInstanciated()){
			Log.d("CRI","header set up");  
			MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
			phoneActivity.setContextToController(this);
			NDHeader header = (NDHeader) findViewById(R.id.header);
			header.setActionTable(phoneActivity.getActionTable());
		}
	}

	private void setCallerInfo(String displayName, String phone, String phoneType) {
		setText(this, R.id.caller_display_name, displayName.toUpperCase());
		setText(this, R.id.phone, phone);
		setText(this, R.id.phone_type, phoneType);
		
		setupChatButton(displayName, phone);
	}

	private void setupUserpicSurface() {
		Userpic userpic = (Userpic) findViewById(R.id.userpic);
		
		userpic.setUserpic(phone, R.drawable.nd_userlist_default_picture);
		
		mImageResizableScrollView.setResizableImage(userpic);
	}
	
	/**
	 * Returns "" in place of a missing string extra, so callers can call trim or toUpperCase
	 * without a null check.
	 */
	private String getSafeExtras(Bundle extras, String key) {
		String result = extras.getString(key);
		if (result == null) result = "";
		return result;
	}
	
	public void setText(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}
	
	public static boolean isYM(String phone)
	{
		// Strips the leading plus before asking the manager's core whether the number is a
		// YouMagic one; the same check picks the phone-type label and the chat button's
		// visibility.
		return MTTPhoneManager.getLc().isYouMagic(TelephoneNumber.rejectPlus(phone));
	}
	
	public void setupChatButton(String displayName, String phone)
	{
		ImageButton send = (ImageButton) findViewById(R.id.send_message);
		boolean isYouMagic = isYM(phone);
		send.setVisibility(isYouMagic ? View.VISIBLE : View.GONE);
		// The listener is attached only when the button is visible; onClick reads the displayName
		// and phone fields set in setupInterface, not these parameters.
		if (isYouMagic) send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ActivityManager.openChat(this, displayName, phone);
	}
	
	/*
	 * Closes the activity on the back key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and reports the key as handled; every other key returns
		// false, so default handling runs.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		else handled = false;
		return handled;
	}
}
