/*
 * Shows a presence list built from the core's friend list, with each friend wrapped in a
 * PresenceItem and held in a copy-on-write list. The list is sorted by status while presenceState
 * is 1 and by name otherwise. presenceState is worked out in onResume from the IM-enabled setting,
 * proxy registration and network availability. onNetworkChanged swaps it between its online and
 * offline variants, and showItemMenu moves it into menu states (5, 6), where list resorting and
 * adapter notification are skipped. Core callbacks arrive only between registration under
 * LISTENER_KEY in onResume and unregistration in onPause; text and presence callbacks update one
 * item and resort. syncContacts matches phone contacts against the items, adds friends to the core
 * and removes items left unmatched.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.tellevan.android.mttphone.core.ChatPreferences;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.listener.CoreListener;
import ru.tellevan.android.mttphone.listener.CoreNotice;
import ru.tellevan.android.mttphone.listener.ListenerRegistry;

public class IMPresenceActivity extends MTTListActivity implements CoreListener {
	private static final int MENU_ITEM_CONTACT = 0;
	private static final int MENU_ITEM_FRIEND = 1;
	private static final int MODE_NONE = 0;
	private static final int MODE_ONLINE = 1;
	private static final int MODE_OFFLINE = 2;
	private static final int MODE_DISABLED_ONLINE = 3;
	private static final int MODE_DISABLED_OFFLINE = 4;
	// values of presenceState; the menu states are entered while the item menu is shown
	private static final int STATE_NONE = 0;
	private static final int STATE_ONLINE = 1;
	private static final int STATE_OFFLINE = 2;
	private static final int STATE_DISABLED_ONLINE = 3;
	private static final int STATE_DISABLED_OFFLINE = 4;
	private static final int STATE_MENU_ONLINE = 5;
	private static final int STATE_MENU_OFFLINE = 6;
	/**
	 * Filled from a string resource in onCreate; it replaces the plain offline label only while
	 * presenceState is 1.
	 */
	private static String offlineLabel;
	public static final int IM_DISABLED = 0;
	public static final int IM_ENABLED = 1;
	/**
	 * Set in onCreate and cleared in onDestroy; loadFlag, showPresence and updateTitle use it as
	 * their Context, so they need onCreate to have run first.
	 */
	static IMPresenceActivity instance = null;
	public static final String LISTENER_KEY = "312-86abc";
	public static final int PRESENCE_STATUS_0 = 0;
	public static final int PRESENCE_STATUS_1 = 1;
	public static final int PRESENCE_STATUS_2 = 2;
	public static final int PRESENCE_STATUS_3 = 3;
	public static final int PRESENCE_STATUS_4 = 4;
	public static final int PRESENCE_STATUS_5 = 5;
	public static final int PRESENCE_STATUS_6 = 6;
	public static final int PRESENCE_STATUS_7 = 7;
	public static final int PRESENCE_STATUS_8 = 8;
	public static final int PRESENCE_STATUS_9 = 9;
	public static final int PRESENCE_STATUS_10 = 10;
	/**
	 * Linear search by PresenceItem address using equals; the first match wins, and a null list is
	 * searched as if empty, so both null and a missing address give -1.
	 */
	private static int indexOfItem(List list, String s) {
		int i1;
		if (list == null)
			i1 = 0;
		else
			i1 = list.size();
		for (int j1 = 0; j1 < i1; j1++) {
			if (((PresenceItem)list.get(j1)).getAddress().equals(s))
				return j1;
		}
		return -1;
	}
	// maps the enabled flag and the connection to one of the states 1..4
	private static int computeState(boolean enabled, boolean online) {
		// For example, enabled false and online true gives 3; enabled true and online false gives
		// 2.
		if (online)
			return enabled ? 1 : 3;
		return enabled ? 2 : 4;
	}

	/**
	 * Draws the source into a new ARGB_8888 bitmap through a colour matrix and leaves the source
	 * untouched. With f1 = 0, each output channel is 0.7 of itself plus 0.3 of each of the other
	 * two, which pulls colours toward grey, and alpha becomes 0.6 of the source alpha. A larger f1
	 * raises all colour weights; results above 255 are clamped.
	 */
	public static Bitmap fadeBitmap(Bitmap bitmap, float f1) {
		Bitmap bitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap1);
		float f2 = 0.7F + f1;
		float f3 = 0.3F + f1;
		ColorMatrixColorFilter colormatrixcolorfilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				f2, f3, f3, 0.0F, 0.0F, f3, f2, f3, 0.0F, 0.0F, 
				f3, f3, f2, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6F, 0.0F
			}));
		Paint paint = new Paint();
		paint.setColorFilter(colormatrixcolorfilter);
		canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
		return bitmap1;
	}

	private static String getOfflineLabel(Context context) {
		return context.getResources().getString(2131362204);
	}

	/**
	 * Same label rule as showPresence, but it takes the state as the argument i1 instead of
	 * reading presenceState.
	 */
	private static String getStatusText(ChatPreferences preferences, Context context, int i1) {
		String s = ChatPreferences.getLabel(context, preferences);
		if (s.equals(ChatPreferences.getLabel(context, ChatPreferences.OFFLINE)) && i1 == 1)
			s = offlineLabel;
		return s;
	}

	/**
	 * Builds the watcher as "<sip:" + s + ">" and each friend as "<" + uri + ">". For example, s =
	 * "123" gives "<sip:123>". It subscribes presence once per friend and wraps every friend in a
	 * PresenceItem, in the core's list order, with all items sharing one ContactInfoCache. An
	 * empty friend list gives an empty result and no subscriptions.
	 */
	static List access$100(Context context, String s, MTTPhoneCore mttphonecore) {
		ContactInfoCache cache = new ContactInfoCache(context);
		List list = mttphonecore.getFriendList();
		int i1 = list.size();
		ArrayList arraylist = new ArrayList();
		String s1 = (new StringBuilder()).append("<sip:").append(s).append(">").toString();
		for (int j1 = 0; j1 < i1; j1++) {
			String s2 = (new StringBuilder()).append("<").append(((MTTPhoneFriend)list.get(j1)).getAddress().getUri()).append(">").toString();
			MTTPhoneFriend mttphonefriend = (MTTPhoneFriend)list.get(j1);
			mttphonecore.subscribePresence(s1, s2);
			arraylist.add(new PresenceItem(context, mttphonefriend, cache));
		}

		return arraylist;
	}

	/**
	 * Only switches between visible (0) and gone (8); an invisible view is left as is when visible
	 * is true. visible is unboxed, so it must not be null.
	 */
	public static void setVisible(View view, Boolean visible) {
		if (visible) {
			if (view.getVisibility() == 8)
				view.setVisibility(0);
		} else if (view.getVisibility() == 0) {
			view.setVisibility(8);
		}
	}

	/**
	 * i1 indexes presenceStates, so 0..3 pick ONLINE, BUSY, AWAY, OFFLINE as set in the
	 * constructor; any other index throws. updateTitle reads the status back from the core after
	 * it is set.
	 */
	static void access$200(IMPresenceActivity activity, int i1) {
		MTTPhoneManager.getCore().setPresenceStatus(activity.presenceStates[i1]);
		activity.showPresence(activity.presenceStates[i1]);
		activity.updateTitle();
	}

	static void access$300(IMPresenceActivity activity, ChatPreferences preferences) {
		activity.showPresence(preferences);
	}

	static boolean access$400(IMPresenceActivity activity, List list) {
		return activity.syncContacts(list);
	}

	/**
	 * Sort rank of a status code: 0 or 8 give 0, 9 or 10 give 1, 2 or 7 give 2, 1 gives 4, and
	 * every other code gives 3. Same mapping as statusRank.
	 */
	static int access$500(int i1) {
		int rank = 3;
		if (i1 == 0 || i1 == 8)
			rank = 0;
		else if (i1 == 1)
			rank = 4;
		else if (i1 == 2 || i1 == 7)
			rank = 2;
		else if (i1 == 9 || i1 == 10)
			rank = 1;
		return rank;
	}

	/**
	 * Same steps as access$100: one presence subscription and one PresenceItem per friend.
	 */
	private static List loadFriends(Context context, String s, MTTPhoneCore mttphonecore) {
		ContactInfoCache cache = new ContactInfoCache(context);
		List list = mttphonecore.getFriendList();
		int i1 = list.size();
		ArrayList arraylist = new ArrayList();
		String s1 = (new StringBuilder()).append("<sip:").append(s).append(">").toString();
		for (int j1 = 0; j1 < i1; j1++) {
			String s2 = (new StringBuilder()).append("<").append(((MTTPhoneFriend)list.get(j1)).getAddress().getUri()).append(">").toString();
			MTTPhoneFriend mttphonefriend = (MTTPhoneFriend)list.get(j1);
			mttphonecore.subscribePresence(s1, s2);
			arraylist.add(new PresenceItem(context, mttphonefriend, cache));
		}

		return arraylist;
	}

	/**
	 * The loop body is empty; each item's refresh() runs in the update clause.
	 */
	static void access$700(List list) {
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ((PresenceItem)iterator.next()).refresh());

	}

	private static void refreshItems(List list) {
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ((PresenceItem)iterator.next()).refresh());

	}
	/**
	 * Reads the IM setting of the account for the current login, using instance as the Context.
	 */
	private static Boolean loadFlag() {
		return Boolean.valueOf(PhoneContact.isEnabled(Accounts.getAccount(Accounts.getCurrentLogin(instance), instance).getImSetting(instance)));

	}
	/**
	 * Level for the status LevelListDrawable: 0 or 8 give 3, 1 gives 0, 2 or 7 give 2, 9 or 10
	 * give 4, and every other code falls through to 1.
	 */
	static int statusLevel(int i1) {
		byte byte0 = 1;
		if (i1 != 0 && i1 != 8) {
			if (i1 == 1)
				byte0 = 0;
			else
				if (i1 != 2 && i1 != 7) {
					if (i1 == 9 || i1 == 10) return 4;
				} else {
					return 2;
				}
		} else {
			return 3;
		}

		return byte0;
	}

	private static int statusRank(int i1) {
		if (i1 == 0 || i1 == 8)
			return 0;
		if (i1 == 1)
			return 4;
		if (i1 == 2 || i1 == 7)
			return 2;
		if (i1 == 9 || i1 == 10)
			return 1;
		else
			return 3;
	}

	/**
	 * Forces presenceState to 1 (enabled and online) and returns that value.
	 */
	static int access$1500(IMPresenceActivity activity) {
		activity.presenceState = 1;
		return 1;
	}

	public IMPresenceActivity() {
		colorScale = 0.7F;
		alphaScale = 0.6F;
		adapter = new PresenceAdapter(this);
		// Order matters: selectPresence and access$200 map a menu index to a status through this
		// array.
		presenceStates = (new ChatPreferences[] {
				ChatPreferences.ONLINE, ChatPreferences.BUSY, ChatPreferences.AWAY, ChatPreferences.OFFLINE
			});
		statusComparator = new StatusComparator(this);
		nameComparator = new NameComparator(this);
		suppressUpdates = false;
	}

	private void selectPresence(int i1) {
		MTTPhoneManager.getCore().setPresenceStatus(presenceStates[i1]);
		showPresence(presenceStates[i1]);
		updateTitle();
	}

	/**
	 * Needs statusView from onCreate, and its left compound drawable must be a LevelListDrawable
	 * or the cast throws. If the label for preferences equals the OFFLINE label while
	 * presenceState is 1, offlineLabel is shown instead.
	 */
	private void showPresence(ChatPreferences preferences) {
		TextView textview;
		int i1;
		String s;
		textview = (TextView)statusView;
		IMPresenceActivity activity = instance;
		i1 = presenceState;
		s = ChatPreferences.getLabel(activity, preferences);
		if (s.equals(ChatPreferences.getLabel(activity, ChatPreferences.OFFLINE)) && i1 == 1)
			s = offlineLabel;
		textview.setText(s);
		((LevelListDrawable)((TextView)statusView).getCompoundDrawables()[0]).setLevel(statusLevel(preferences.getCode()));
	}

	/**
	 * Only an existing item whose status code differs is updated and resorted, so a repeated
	 * identical status causes no re-sort.
	 */
	private void updateStatus(String s, ChatPreferences preferences) {
		int index = indexOfItem(chatList, s);
		if (index != -1 && 
			((PresenceItem)chatList.get(index)).getStatus().getCode() != preferences.getCode()) {
			((PresenceItem)chatList.get(index)).setStatus(preferences);
			updateList();
		}
	}

	private void setTitleText(String s) {
		((TextView)findViewById(2131689697)).setText(s);
	}

	private synchronized void setChatList(List list) {
		// Copies the argument, so later changes to the caller's list do not reach chatList.
		chatList = new CopyOnWriteArrayList(list);
	}

	// true shows the placeholder instead of the list
	private void showEmptyView(boolean flag) {
		findViewById(2131689704).setVisibility(flag ? 0 : 8);
		findViewById(android.R.id.list).setVisibility(!flag ? 0 : 8);
	}

	/**
	 * On the first call chatList is null: an empty list is installed at once so readers see no
	 * null, then InitialLoadTask runs. Later calls resort the current list and start RefreshTask.
	 * notifyAdapter is skipped in state 5.
	 */
	private void reload() {
		if (chatList == null) {
			setChatList(new ArrayList());
			new InitialLoadTask(this, (byte) 0).execute(new Void[0]);
		} else {
			updateList();
			new RefreshTask(this, (byte) 0).execute(new Void[0]);
		}
		notifyAdapter();
	}

	/**
	 * Same handling as the switch in onResume. States 3 and 4 show the placeholder and start no
	 * load, and 0, 5 and 6 do nothing.
	 */
	private void applyState(int i1) {
		switch (i1) {
		case 1:
			showEmptyView(false);
			updateList();
			reload();
			break;
		case 2:
			showEmptyView(false);
			showPresence(ChatPreferences.OFFLINE);
			reload();
			break;
		case 3:
			showEmptyView(true);
			showPresence(ChatPreferences.OFFLINE);
			break;
		case 4:
			showEmptyView(true);
			showPresence(ChatPreferences.OFFLINE);
			break;
		default:
			break;
		}
	}

	/**
	 * Same mapping as onNetworkChanged. Going online turns 6 into 5, 2 into 1 and 4 into 3; going
	 * offline does the reverse. No target value is tested later in the same branch, so at most one
	 * change happens, and 0 is never touched.
	 */
	private void applyNetworkState(boolean flag) {
		if (flag) {
			if (presenceState == 6)
				presenceState = 5;
			if (presenceState == 2)
				presenceState = 1;
			if (presenceState == 4)
				presenceState = 3;
		} else {
			if (presenceState == 5)
				presenceState = 6;
			if (presenceState == 1)
				presenceState = 2;
			if (presenceState == 3)
				presenceState = 4;
		}
	}

	// matches phone contacts with the friend list, adds missing friends and removes stale items
	private boolean syncContacts(List list) {
		List contacts = PhoneContact.loadContacts(this);
		int size = list.size();
		List matched = new ArrayList();
		boolean[] contactFound = new boolean[contacts.size()];
		boolean[] itemFound = new boolean[size];
		Arrays.fill(contactFound, false);
		Arrays.fill(itemFound, false);
		boolean changed = false;
		for (int i1 = 0; i1 < contacts.size(); i1++) {
			PhoneContact contact = (PhoneContact)contacts.get(i1);
			// Uses only each contact's first number, so every contact needs at least one. A
			// leading "+" is dropped so "+123" compares equal to an item number "123".
			String s = NumberUtils.normalize((String)contact.getNumbers().get(0));
			if (s.startsWith("+"))
				s = s.substring(1);
			boolean found = false;
			for (int j1 = 0; j1 < size; j1++) {
				PresenceItem item = (PresenceItem)list.get(j1);
				if (s.equals(item.getNumber())) {
					// The name is synced once per number, even when several items share that
					// number.
					if (!matched.contains(s)) {
						String s1 = item.getName();
						if (s1 == null)
							s1 = "";
						String s2 = contact.getDisplayName();
						if (s2 == null)
							s2 = "";
						if (!s1.equals(s2)) {
							item.setName(s2);
							changed = true;
						}
						matched.add(s);
					}
					// Each item can pair with only one contact. If every item with this number is
					// already taken, the contact counts as not found and a new friend is added for
					// it.
					if (!itemFound[j1]) {
						contactFound[i1] = true;
						itemFound[j1] = true;
						found = true;
						break;
					}
				}
			}
			// The new friend is built from the display name and the stripped number. If addFriend
			// throws, the error is only printed and changed keeps its earlier value.
			if (!found) {
				String s1 = "\"" + contact.getDisplayName() + "\" <sip:" + s + "@voip.example>";
				MTTPhoneFriendImpl friend = new MTTPhoneFriendImpl(s1);
				try {
					MTTPhoneManager.getCore().addFriend(friend);
					changed = true;
				} catch (MTTPhoneCoreException exception) {
					exception.printStackTrace();
				}
			}
		}
		// Items that no contact claimed are removed.
		for (int i1 = 0; i1 < size; i1++) {
			if (!itemFound[i1]) {
				((PresenceItem)list.get(i1)).remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The connection counts as online only when the default proxy is registered and the network is
	 * available; a null core counts as offline.
	 */
	private void updateState() {
		boolean flag = loadFlag().booleanValue();
		MTTPhoneCore mttphonecore = MTTPhoneManager.getCore();
		boolean flag1;
		boolean flag2;
		if (mttphonecore == null)
			flag1 = false;
		else
			flag1 = mttphonecore.getDefaultProxy().isRegistered();
		flag2 = NetworkManager.isNetworkAvailable(this);
		byte byte0;
		if (flag1 && flag2)
			byte0 = 1;
		else
			byte0 = 0;
		presenceState = computeState(flag, byte0 == 1);
	}

	private void refreshHeader() {
		updateTitle();
		titleText = AccountUtils.getUserName(this);
	}

	/**
	 * A null core shows OFFLINE. The title joins the two settings with a space unless they are
	 * equal: "A" and "B" give "A B", while "A" and "A" give "A".
	 */
	final void updateTitle() {
		MTTPhoneCore mttphonecore = MTTPhoneManager.getCore();
		showPresence(mttphonecore == null ? ChatPreferences.OFFLINE : mttphonecore.getPresenceStatus());
		String s = AccountUtils.getSetting(2131361911, "", instance);
		String s1 = AccountUtils.getSetting(2131361882, "", instance);
		String s2 = s.equals(s1) ? s : s + " " + s1;
		((TextView)findViewById(2131689697)).setText(s2);
	}

	private static IMPresenceActivity getInstance() {
		return instance;
	}

	LayoutInflater inflater;
	int selectedColor;
	int normalColor;
	int offlineColor;
	/**
	 * Null until the first reload, and replaced as a whole on each resort, so readers iterate a
	 * stable snapshot.
	 */
	CopyOnWriteArrayList chatList;
	View statusView;
	Drawable statusIcon;
	private ListView listView;
	String titleText;
	StatusPopup statusPopup;
	PresenceCallback statusListener;
	View.OnClickListener clickListener;
	ItemMenu menuDialog;
	/**
	 * Item position recorded by showItemMenu.
	 */
	int pendingPosition;
	private PresenceTask pendingTask;
	/**
	 * One of the STATE_ values: 0 after onCreate, 1..4 after onResume, and 5 or 6 while the item
	 * menu is open.
	 */
	int presenceState;
	float dimAlpha = 0.2F;
	private final float colorScale;
	private final float alphaScale;
	private PresenceAdapter adapter;
	ChatPreferences presenceStates[];
	Comparator statusComparator;
	Comparator nameComparator;
	private boolean suppressUpdates;

	/**
	 * Posts ListRefresher to the UI thread, so callers may run on any thread.
	 */
	final void refreshOnUiThread() {
		runOnUiThread(new ListRefresher(this));
	}

	protected final void notifyAdapter() {
		// In state 5 the adapter is not notified.
		if (presenceState != 5)
			adapter.notifyDataSetChanged();
	}

	@Override
	public final void onCoreEvent(int i1) {

	}

	/**
	 * position indexes chatList. Action 0 opens the item's contact by number; action 1 asks the
	 * core for the friend's presence, but only when a core exists.
	 */
	protected final void onContextAction(int action, int position) {
		switch (action) {
		case 0: // '\0'
			String s4 = ((PresenceItem)chatList.get(position)).getNumber();
			ContactInfoCache cache = new ContactInfoCache(this);
			ContactActions.showContact(this, cache, s4);
			break;

		case 1: // '\001'
			MTTPhoneCore mttphonecore = MTTPhoneManager.getCore();
			if (mttphonecore != null)
				mttphonecore.requestPresence(((PresenceItem)chatList.get(position)).getFriendUri());
			break;

		default:
			break;
		}
	}

	protected final void showItemMenu(View view, int i1) {

		// Moves 1 to 5 and 2 to 6, so a network change while the menu is open maps between 5 and 6
		// instead.
		if (presenceState == 1)
			presenceState = 5;
		if (presenceState == 2)
			presenceState = 6;
		pendingPosition = i1;
		menuDialog.show(view);
	}

	@Override
	public final void onStatusMessage(String s) {

	}

	public final void onPresenceChanged(String s, ChatPreferences preferences) {

		// Unlike onPresenceReceived, this applies the update whatever the state.
		updateStatus(s, preferences);
	}

	public final synchronized void setItems(List list) {

		// Sorts the caller's list in place, then replaces chatList without checking for state 5.
		Collections.sort(list, presenceState != 1 ? nameComparator : statusComparator);
		chatList = new CopyOnWriteArrayList(list);
		refreshOnUiThread();
	}

	@Override
	public final void onCoreNotice(CoreNotice notice) {

	}

	public final void setStatusListener(PresenceCallback callback) {

		statusListener = callback;
	}

	@Override
	public final void onCallState(MTTPhoneCall mttphonecall, MTTPhoneCall.State state, String s) {

	}

	@Override
	public final void onGlobalState(MTTPhoneCore.GlobalState globalstate) {

	}

	@Override
	public final void onRegistrationState(MTTPhoneCore.RegistrationState registrationstate, String s) {

	}

	@Override
	public final void onTextReceived(MTTPhoneCore mttphonecore, MTTPhoneChatRoom mttphonechatroom, MTTPhoneAddress mttphoneaddress, String s) {

		// Only items already in the list are marked; a message from an unknown address is ignored.
		int i1 = indexOfItem(chatList, mttphoneaddress.getUri());
		if (i1 != -1) {
			((PresenceItem)chatList.get(i1)).markMessageReceived();
			updateList();
		}
	}

	@Override
	public final void onPresenceReceived(MTTPhoneCore mttphonecore, MTTPhoneFriend mttphonefriend) {

		// Updates apply only in state 1 and when suppressUpdates is false; in any other state the
		// presence is dropped.
		if (presenceState == 1 && !suppressUpdates)
			updateStatus(mttphonefriend.getAddress().getUri(), mttphonefriend.getStatus());
	}

	@Override
	public final void onNetworkChanged(boolean flag) {

		int i1 = presenceState;
		if (flag) {
			if (presenceState == 6)
				presenceState = 5;
			if (presenceState == 2)
				presenceState = 1;
			if (presenceState == 4)
				presenceState = 3;
		} else {
			if (presenceState == 5)
				presenceState = 6;
			if (presenceState == 1)
				presenceState = 2;
			if (presenceState == 3)
				presenceState = 4;
		}
		// The header is refreshed on every call. The actions below run only when the state
		// actually changed: 3 shows and 4 hides the button wired in onCreate, 1 and 2 post
		// runnables, and changes between 5 and 6 do nothing more.
		refreshHeader();
		if (i1 != presenceState) {
			switch (presenceState) {
			case 3: // '\003'
				findViewById(2131689707).setVisibility(0);
				break;

			case 4: // '\004'
				findViewById(2131689707).setVisibility(8);
				break;

			case 1: // '\001'
				runOnUiThread(new OnlineStateRunnable(this));
				break;

			case 2: // '\002'
				runOnUiThread(new OfflineStateRunnable(this));
				break;
			}
		}
	}

	/**
	 * Does nothing when chatList is null or in state 5. Otherwise it sorts a copy and swaps it in,
	 * so iterating readers keep the old order until the swap.
	 */
	public final synchronized void updateList() {

		if (chatList != null && presenceState != 5) {
			ArrayList arraylist = new ArrayList(chatList);
			Collections.sort(arraylist, presenceState != 1 ? nameComparator : statusComparator);
			chatList = new CopyOnWriteArrayList(arraylist);
			refreshOnUiThread();
		}
	}

	@Override
	public final void onCoreStart() {

	}

	@Override
	public final void onCoreStop() {

	}

	@Override
	public final void onCoreUpdate() {


	}

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		inflater = (LayoutInflater)getSystemService("layout_inflater");
		setContentView(2130903075);
		// Stays 0 until onResume computes the real state.
		presenceState = 0;
		Resources resources = getResources();
		selectedColor = ThemeUtils.getAttrColor(this, 2130772005);
		normalColor = ThemeUtils.getAttrColor(this, 2130772006);
		offlineColor = resources.getColor(2131230725);
		dimAlpha = 0.0F;
		instance = this;
		statusView = findViewById(2131689698);
		statusView.setOnClickListener(new StatusClickListener(this));
		statusIcon = ThemeUtils.getStatusDrawable(this);
		listView = getListView();
		menuDialog = new ItemMenu(this, 2130903056);
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnItemLongClickListener(new ItemLongClickListener(this));
		offlineLabel = getOfflineLabel(this);
		clickListener = new ItemActionClickListener(this);
		titleText = AccountUtils.getUserName(this);
		// A null chatList makes the first reload run InitialLoadTask.
		chatList = null;
		statusPopup = new StatusPopup(inflater, 2130903099);
		statusPopup.setOnDismissListener(new PopupDismissListener(this));
		menuDialog.setOnDismissListener(new MenuDismissListener(this));
		((Button)findViewById(2131689707)).setOnClickListener(new EnableButtonListener(this));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Clearing instance means loadFlag and showPresence must not run after this.
		instance = null;
	}

	@Override
	protected void onPause() {

		super.onPause();
		statusPopup.dismiss();
		menuDialog.dismiss();
		// After unregistering, no core callbacks reach this activity while it is paused.
		ListenerRegistry.unregister("312-86abc");
	}

	@Override
	protected void onResume() {

		super.onResume();
		setListVisible(false);
		setListAdapter(adapter);
		// Registration comes before the state is computed, so callbacks can arrive before the
		// switch below.
		ListenerRegistry.register("312-86abc", this);
		refreshHeader();
		boolean flag = loadFlag().booleanValue();
		MTTPhoneCore mttphonecore = MTTPhoneManager.getCore();
		boolean flag1;
		boolean flag2;
		if (mttphonecore == null)
			flag1 = false;
		else
			flag1 = mttphonecore.getDefaultProxy().isRegistered();
		flag2 = NetworkManager.isNetworkAvailable(this);
		byte byte0;
		if (flag1 && flag2)
			byte0 = 1;
		else
			byte0 = 0;
		presenceState = computeState(flag, byte0 == 1);
		// computeState returns only 1..4, so the default branch is not reached here.
		switch (presenceState) {
		case 2: // '\002'
			showEmptyView(false);
			showPresence(ChatPreferences.OFFLINE);
			reload();
			break;
		case 3: // '\003'
			showEmptyView(true);
			showPresence(ChatPreferences.OFFLINE);
			break;
		case 4: // '\004'
			showEmptyView(true);
			showPresence(ChatPreferences.OFFLINE);
			break;

		case 1: // '\001'
			showEmptyView(false);
			updateList();
			reload();
			break;

		default:
			break;
		}
	}
}
