/*
 * Shows the user's contacts from a loader in an expandable list with an alphabetical scroller.
 * Tapping a phone row dials it, long-pressing a contact opens a view/edit menu, and long-pressing
 * a phone row adds it to favorites. A text field filters contacts by name or number. onCreate
 * starts the loader with id loaderMode, onLoadFinished fills the adapter and switches the
 * preloader, and onCreateView wires the list, filter and menu. While resumed, the fragment is
 * registered with CallbackManager and keeps a static connection state built from account type,
 * proxy registration and internet access, which gates friend presence updates.
 */
package ru.tellevan.android.mttcontact.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttcontact.BeamContact;
import ru.tellevan.android.mttcontact.BeamContactsLoader;
import ru.tellevan.android.mttcontact.ExpandableListViewAdapterNew;
import ru.tellevan.android.mttcontact.util.BeamPhone;
import ru.tellevan.android.mttcontact.util.Filter;
import ru.tellevan.android.mttcontact.widget.AlphaBeticalScrollerListView;
import ru.tellevan.android.mttphone.AccountData;
import ru.tellevan.android.mttphone.AddOrEditContact;
import ru.tellevan.android.mttphone.ContextMenu;
import ru.tellevan.android.mttphone.FavoriteContactNumberClass;
import ru.tellevan.android.mttphone.Friend;
import ru.tellevan.android.mttphone.MTTContactItem;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MTTThemeResourceManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.OnlineStatus;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.sync.YouMagicAccount;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;

/**
 * Serves as both the service callback target for registration and presence events and the loader
 * callback that receives the contact list.
 */
public class ContactFragment extends LeafTabFragment
        implements IServiceCallback,
        LoaderManager.LoaderCallbacks<List<BeamContact>> {

    // Contact presence statuses
        public static final int STATUS_MOVED_STATUS = 8;
        public static final int STATUS_ALTERNATIVE_SERVICE_STATUS = 9;

        /**
         * getContactStatus compares a friend's status value against OFFLINE_STATUS and
         * PENDING_STATUS.
         */
        public static final int OFFLINE_STATUS = 0;
        public static final int ONLINE_STATUS = 1;
        public static final int BUSY_STATUS = 2;
        public static final int BRB_STATUS = 3;
        public static final int AWAY_STATUS = 4;
        public static final int ON_THE_PHONE_STATUS = 5;
        public static final int OUT_TO_LUNCH_STATUS = 6;
        public static final int DO_NOT_DISTURB_STATUS = 7;
        public static final int PENDING_STATUS = 10;

    // Account / connection states
    private static final int UNKNOWN_STATE = 0;
    /**
     * getState yields values 1 to 4, and changeConnectionState moves each connected value to its
     * disconnected pair and back.
     */
    private static final int YOUMAGIC_CONNECTED_STATE = 1;
    private static final int YOUMAGIC_DISCONNECTED_STATE = 2;

    private static final int NON_YOUMAGIC_CONNECTED_STATE = 3;
    private static final int NON_YOUMAGIC_DISCONNECTED_STATE = 4;

    private static final int YOUMAGIC_BLOCKED_CONNECTED_STATE = 5;
    private static final int YOUMAGIC_BLOCKED_DISCONNECTED_STATE = 6;

    /**
     * Static, so every ContactFragment instance and the static getContactStatus share one value;
     * it starts as UNKNOWN_STATE (0) and is recomputed by updateState on each resume.
     */
    protected static int state;

    /**
     * Created in onCreate before the loader starts, and recreated in onLoadFinished if it is still
     * null.
     */
    protected ExpandableListViewAdapterNew mContactAdapterNew;

    protected AlphaBeticalScrollerListView listViewNew;

    /**
     * Set by setPreviousIndex, applied with setSelection in onCreateView, and refreshed in
     * onSaveInstanceStateCustom.
     */
    private int previousListIndex = 0;

    /**
     * Mirrors the filter text on every edit and is written back into the field when the view is
     * recreated, so the filter survives view recreation.
     */
    private String previousEditText = "";

    protected EditText mEditFilter;
    protected PreloaderAndAlert preloaderAndAlert;
    /**
     * onResume registers under this key and onPause unregisters under the same key.
     */
    final public String CALLBACK_KEY = "312-86abc";

    protected ContactTextWatcher filterTextWatcher = null;

    /**
     * Action ids returned by the context menu's selection listener and dispatched in
     * executeContextMenuAction.
     */
    private static final int CONTEXT_MENU_ACTION_VIEW = 0;
    private static final int CONTEXT_MENU_ACTION_EDIT = 1;

    private ContextMenu<Object> contextMenu;

    InputMethodManager inputManager;

    /**
     * Serves as both the loader id and the mode flag; comparing it with YOUMAGIC_LOADER_ID hides
     * the filter and picks the saved-state keys.
     */
    private int loaderMode;

    /**
     * Replaces the default group toggle with an animated one. The test-number row dials instead of
     * expanding.
     */
    private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {

        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {

            // The test-number entry (id -1) dials the number instead of expanding.
            if (mContactAdapterNew.getGroup(groupPosition).getId() == -1) {
                // expander for dial specified "magic number" contact
                String testNumber = getActivity().getResources().getString(R.string.test_number);
                // The resource number is normalized with TelephoneNumber.uniform before it is
                // entered, the same way a tapped phone row is.
                LeafContactActivity.enterNumber(TelephoneNumber.uniform(testNumber));
            } else {
                if (listViewNew.isGroupExpanded(groupPosition)) {
                    listViewNew.collapseGroupWithAnimation(groupPosition);
                } else {
                    listViewNew.expandGroupWithAnimation(groupPosition);
                }
            }
            // Returning true consumes the click, so the list does not also toggle the group
            // without animation.
            return true;
        }
    };

    /**
     * A tap on a phone row enters that row's normalized number.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition,
                                    int childPosition, long id) {
            String number = mContactAdapterNew.getChild(groupPosition, childPosition).getPhone();

            LeafContactActivity.enterNumber(TelephoneNumber.uniform(number));

            return true;
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The row type is read from id, and the group and child indexes are recovered from the
            // flat position through getExpandableListPosition.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int group = ExpandableListView.getPackedPositionGroup(listViewNew.getExpandableListPosition(position));
                BeamContact item = mContactAdapterNew.getGroup(group);
                // The contact is passed as the menu's data, and the selection listener set in
                // onCreateView casts it back to BeamContact.
                contextMenu.show(view, item);
                return true;
            } else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int group = ExpandableListView.getPackedPositionGroup(listViewNew.getExpandableListPosition(position));
                int child = ExpandableListView.getPackedPositionChild(listViewNew.getExpandableListPosition(position));
                BeamPhone phone = mContactAdapterNew.getChild(group, child);

                // The favorite is stored by phone id. favoritesChanged is signalled only when a
                // number was actually added. A number that is already a favorite only produces a
                // toast.
                boolean bAdd = FavoriteContactNumberClass.isNumberNotFavorite(getActivity(), phone.getPhoneId());

                if (bAdd == true) {
                    FavoriteContactNumberClass.addNumber(getActivity(), phone.getPhoneId());
                    FavoriteContactNumberClass.favoritesChanged(getActivity(), true);

                    Toast.makeText(getActivity(), getActivity().getString(R.string.number_added), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), getActivity().getString(R.string.number_is_favorite), Toast.LENGTH_SHORT).show();

                return true;

            }

            // Any other row type is not consumed, so default long-click handling can proceed.
            return false;
        }
    };


    /**
     * The mode is both the loader id and the switch for the YouMagic list's behavior (YOUMAGIC_LOADER_ID).
     */
    public ContactFragment(String title, int mode) {
        super(title);
        loaderMode = mode;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before initLoader, because onLoadFinished writes into it and
        // setupPreloaderAndAlert reads it.
        mContactAdapterNew = new ExpandableListViewAdapterNew(getActivity());
        LoaderManager loaderManager;
        loaderManager = getLoaderManager();
        // onCreateLoader builds a loader only for this same id.
        loaderManager.initLoader(loaderMode, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with the light theme, and the same themed context resolves the
        // header_background colors so they match it.
        Context context = new ContextThemeWrapper(getActivity(), R.style.MTTTheme_Light);

        // attachToRoot is false because the fragment's returned view is attached to the container
        // by the fragment framework.
        RelativeLayout view = (RelativeLayout) inflater.cloneInContext(context).inflate(R.layout.contact_list_activity, container, false);

        listViewNew = (AlphaBeticalScrollerListView) view.findViewById(R.id.listview);

        // This must follow the listViewNew lookup, because the list is handed to
        // PreloaderAndAlert.
        setupPreloaderAndAlert(view, context);

        // The watcher is attached before the saved text is restored, so setText fires
        // afterTextChanged and reapplies the filter to the adapter.
        filterTextWatcher = new ContactTextWatcher();

        mEditFilter = (EditText) view.findViewById(R.id.contact_list_filter_edit_text);
        mEditFilter.addTextChangedListener(filterTextWatcher);
        // the filter field is hidden in the YouMagic contacts list
        if (loaderMode == BeamContactsLoader.YOUMAGIC_LOADER_ID) {
            mEditFilter.setVisibility(View.GONE);
        } else {
            mEditFilter.setText(previousEditText);
        }

        listViewNew.setAdapter(mContactAdapterNew);
        // The saved scroll index can only be applied after the adapter is set.
        listViewNew.setSelection(previousListIndex);

        listViewNew.setFastScrollEnabled(true);
        listViewNew.setHeaderElement();

        listViewNew.setBigLetterBg(MTTThemeResourceManager.getColorByAttributeName(context, R.attr.header_background));
        listViewNew.setIndexBarBg(MTTThemeResourceManager.getColorByAttributeName(context, R.attr.header_background));

        listViewNew.setOnGroupClickListener(mOnGroupClickListener);
        listViewNew.setOnChildClickListener(mOnChildClickListener);
        listViewNew.setOnItemLongClickListener(mOnItemLongClickListener);

        // A new menu is built on every view creation and inflated against the container.
        contextMenu = new ContextMenu<>(inflater, container, R.layout.context_menu_contacts);
        contextMenu.setOnSelectionMadeListener(new ContextMenu.OnSelectionMadeListener<Object>() {
            @Override
            public void onSelectionMade(int selectedActionId, Object data) {
                executeContextMenuAction(selectedActionId, (BeamContact) data);
            }
        });

        return view;
    }


    /**
     * When the view is recreated after data has already loaded, the adapter is non-empty and the
     * list shows immediately instead of the preloader.
     */
    public void setupPreloaderAndAlert(ViewGroup view, Context context) {
        // region set preloader and alert

        preloaderAndAlert = new PreloaderAndAlert(
                view,
                true,
                context.getString(R.string.alert_empty_contacts),
                listViewNew);

        // PRELOADER_MODE is used when no rows have arrived yet at view creation.
        if (mContactAdapterNew.isEmpty()) {
            preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
        } else {
            preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
        }

        //endregion
    }

    /**
     * Call this before onCreateView so the value is applied as the initial selection.
     */
    public void setPreviousIndex(int previousIndex) {
        previousListIndex = previousIndex;
    }

    /**
     * previousListIndex is overwritten only when the first visible position is above 0. For
     * example, a restored 12 with the list at the top still saves 12.
     */
    public void onSaveInstanceStateCustom(Bundle instanceState) {
        if (listViewNew != null) {
            if (listViewNew.getFirstVisiblePosition() > 0)
                previousListIndex = listViewNew.getFirstVisiblePosition();
        }
        // Each mode uses separate keys, so both fragments can save into one Bundle. Filter text is
        // saved only in the mode where the field is shown.
        if (loaderMode == BeamContactsLoader.YOUMAGIC_LOADER_ID) {
            instanceState.putInt("previous_list_position_youmagic_contacts", previousListIndex);
        } else {
            instanceState.putInt("previous_list_position_contacts", previousListIndex);
            if (mEditFilter != null) {
                instanceState.putString("previous_list_filter_contacts", previousEditText);
            }
        }
    }

    public void setPreviousEditText(String previousText){
        previousEditText = previousText;
    }

    /**
     * View maps the contact's status to the extra: 3 gives YOUMAGIC_QUESTION, 1 or 2 gives
     * YOUMAGIC_REAL, and anything else stays YOUMAGIC_NONE. For example, status 2 opens
     * ContactInfoActivity with YOUMAGIC_REAL. Edit opens the editor by the contact's lookup key.
     */
    protected void executeContextMenuAction(int actionId, BeamContact item) {
        switch (actionId) {
            case CONTEXT_MENU_ACTION_VIEW: {
                int quest = YouMagicAccount.YOUMAGIC_NONE;
                if (item.getStatus() == 3) {
                    quest = YouMagicAccount.YOUMAGIC_QUESTION;
                } else if (item.getStatus() == 2
                        || item.getStatus() == 1) {
                    quest = YouMagicAccount.YOUMAGIC_REAL;
                }

                Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                intent.putExtra("id_contact", item.getId());
                intent.putExtra("youMagicType", quest);
                startActivity(intent);
            }
            break;
            case CONTEXT_MENU_ACTION_EDIT:
                AddOrEditContact.editContact(getActivity(), item.getLookUpKey());
                break;
        }
    }

    //region BeamContacts

    @Override
    public Loader<List<BeamContact>> onCreateLoader(int id, Bundle args) {
        // Any other id gets null.
        return id == loaderMode ? new BeamContactsLoader(getActivity(), loaderMode) : null;
    }

    @Override
    public void onLoadFinished(Loader<List<BeamContact>> loader, List<BeamContact> data) {
        // Both branches hand the new list to the adapter; the null branch first rebuilds an
        // adapter that onLoaderReset or a lost instance left unset.
        if (this.mContactAdapterNew == null) {
            this.mContactAdapterNew = new ExpandableListViewAdapterNew(getActivity());
            this.mContactAdapterNew.setData(data);
        } else {
            this.mContactAdapterNew.setData(data);
        }

        // The preloader is null until onCreateView runs. ALERT_MODE marks a finished load with no
        // rows, and NORMAL_MODE marks a list with rows.
        if (this.preloaderAndAlert != null) {
            if (this.mContactAdapterNew.isEmpty()) {
                this.preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
            } else {
                this.preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
            }
        }
    }

    /**
     * Clearing drops the adapter's rows from the reset loader's list; the adapter itself is kept
     * for the next load.
     */
    @Override
    public void onLoaderReset(Loader<List<BeamContact>> loader) {
        if (this.mContactAdapterNew != null) {
            this.mContactAdapterNew.clear();
        }
    }

    //endregion

    //region TEXT CHANGE LISTENER

    protected final class ContactTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The text is stored before filtering so that saved state matches the field. A new
            // filter is built from the field's current text on each change.
            previousEditText = s.toString();
            mContactAdapterNew.filter(createSeachFilter(mEditFilter.getText().toString()));
        }
    }

    //endregion

    //region SearchFilter

    private Filter<BeamContact> createSeachFilter(final String request) {
        // One candidate list is reused across isOk calls and cleared at the start of each, so each
        // contact is tested only against its own strings.
        final List<String> phonesAndNames = new ArrayList<String>();
        Filter<BeamContact> filter = new Filter<BeamContact>() {
            @Override
            public boolean isOk(BeamContact contact) {
                phonesAndNames.clear();

                // Candidates are the lowercased display name, plus each phone in both normalized
                // and raw form.
                phonesAndNames.add(contact.getDisplayName().toLowerCase());
                if (contact.getPhones() != null) {
                    for (BeamPhone beamPhone : contact.getPhones()) {
                        phonesAndNames.add(TelephoneNumber.uniform(beamPhone.getPhone()));
                        phonesAndNames.add(beamPhone.getPhone());
                    }
                }
                boolean isSearch = false;
                // When uniform reduces the request to an empty string, the lowercased request is
                // matched as a substring. Otherwise a candidate matches if it contains either the
                // normalized or the unchanged request. Since names are lowercased, an uppercase
                // request then matches a name only through its normalized form.
                String lowerRequest = TelephoneNumber.uniform(request);
                for (String el : phonesAndNames) {
                    if ((lowerRequest.equals("") && el.contains(request.toLowerCase()))
                            || (!lowerRequest.equals("") && (el.contains(lowerRequest) || el.contains(request)))) {
                        isSearch = true;
                        break;
                    }
                }
                return isSearch;
            }

            @Override
            public String getRequestStr() {
                // The field is read live rather than using the request captured when the filter
                // was built.
                return mEditFilter.getText().toString();
            }
        };
        return filter;
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is hidden only if an InputMethodManager has been set.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        setCallback();
    }

    /**
     * Registration comes first; then updateState recomputes the static state and changeState acts
     * on it, so friends load for the YouMagic states.
     */
    protected void setCallback() {
        CallbackManager.registerCallback(CALLBACK_KEY, this);
        updateState();
        changeState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering with the same key stops service callbacks while the fragment is paused.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // unsetCallback
        CallbackManager.unregisterCallback(CALLBACK_KEY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only the paired values flip: 6↔5, 2↔1 and 4↔3; UNKNOWN_STATE is left unchanged. No target
     * value is also a source in the same branch, so at most one of the sequential ifs applies.
     */
    private void changeConnectionState(boolean isConnected) {
        if (isConnected) {
            if (state == YOUMAGIC_BLOCKED_DISCONNECTED_STATE) {
                state = YOUMAGIC_BLOCKED_CONNECTED_STATE;
            }
            if (state == YOUMAGIC_DISCONNECTED_STATE) {
                state = YOUMAGIC_CONNECTED_STATE;
            }
            if (state == NON_YOUMAGIC_DISCONNECTED_STATE) {
                state = NON_YOUMAGIC_CONNECTED_STATE;
            }
        } else {
            if (state == YOUMAGIC_BLOCKED_CONNECTED_STATE) {
                state = YOUMAGIC_BLOCKED_DISCONNECTED_STATE;
            }
            if (state == YOUMAGIC_CONNECTED_STATE) {
                state = YOUMAGIC_DISCONNECTED_STATE;
            }
            if (state == NON_YOUMAGIC_CONNECTED_STATE) {
                state = NON_YOUMAGIC_DISCONNECTED_STATE;
            }
        }
    }

    /**
     * Only a transition into YOUMAGIC_CONNECTED_STATE refreshes friend statuses. For example,
     * state 2 with isRegistered true becomes 1 and triggers a refresh, while state 1 with true is
     * unchanged and does nothing.
     */
    @Override
    public void changeRegistrationState(boolean isRegistered) {
        final int state_temp = state;
        changeConnectionState(isRegistered);
        if (state_temp != state) {
            switch (state) {
                case YOUMAGIC_CONNECTED_STATE:
                    Activity current = getActivity();
                    if (current != null) {
                        // The refresh is posted to the UI thread and is skipped when the fragment
                        // has no activity.
                        current.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateStatusesFromCore(LeafContactActivity.getFriends());
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Each friend re-reads its own status from the core; a null list is ignored.
     */
    private void updateStatusesFromCore(List<Friend> friends) {
        if (friends != null) {
            for (Friend friend : friends) {
                friend.updateStatusFromCore();
            }
        }
    }

    @Override
    public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
        // Presence events are applied only while the state is YOUMAGIC_CONNECTED_STATE.
        if (state == YOUMAGIC_CONNECTED_STATE) {
            updatePresence(lf.getAddress().asStringUriOnly(), lf.getStatus());
        }
    }

    /**
     * The adapter is notified only when the friend's status value actually changes, avoiding
     * redraws for repeated identical presence events.
     */
    private void updatePresence(String uri, OnlineStatus status) {

        List<Friend> friends = LeafContactActivity.getFriends();
        if (friends != null) {
            int friendIndex = findFriendWithUri(friends, uri);
            if (friendIndex != -1) {
                if (friends.get(friendIndex).getStatus().getStatus() != status.getStatus()) {
                    friends.get(friendIndex).setStatus(status);
                    mContactAdapterNew.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * A linear search returns the first friend whose URI equals the given one, or -1; a null list
     * gives a bound of 0 and so -1.
     */
    private int findFriendWithUri(List<Friend> friends, String uri) {

        int max = (friends == null) ? 0 : friends.size();

        for (int i = 0; i < max; ++i) {
            if (friends.get(i).getFriendUri().equals(uri)) return i;
        }

        return -1;
    }

    // Non-implemented methods for callbacks
    @Override
    public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
    }

    @Override
    public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message) {
    }

    @Override
    public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
    }

    @Override
    public void onDisplayStatus(String message) {
    }

    @Override
    public void onWrongDestinationAddress() {
    }

    @Override
    public void onCannotGetCallParameters() {
    }

    @Override
    public void onAlreadyInCall() {
    }

    @Override
    public void onTextReceived(MTTPhoneCore core, MTTPhoneChatRoom room, MTTPhoneAddress from, String message) {

    }

    @Override
    public void onAudioStateChanged(AudioState state) {
    }

    @Override
    public void onConnectionTypeReceived(int preferredType) {
    }

    /**
     * The parameter shadows the static field. Only the two YouMagic states 1 and 2 trigger loading
     * of the friends list.
     */
    protected void changeState(int state) {

        switch (state) {
            case YOUMAGIC_CONNECTED_STATE:
            case YOUMAGIC_DISCONNECTED_STATE:
                LeafContactActivity.loadFriendsList();
                break;
            default:
                break;
        }
    }

    /**
     * Both registration and an internet connection are needed for the connected result. Without a
     * core, registration stays false.
     */
    protected void updateState() {
        boolean isRegistered = false;
        boolean isTransportConnected = false;

        Boolean isYouMagic = currentUserIsYouMagic();
        MTTPhoneCore core = MTTPhoneManager.getLc();

        if (core != null) {
            isRegistered = core.getDefaultProxyConfig().isRegistered();
        }

        if (NetworkManager.isInternetConnectionEnabled(getActivity())) isTransportConnected = true;

        state = getState(isYouMagic, isRegistered && isTransportConnected);
    }


    /**
     * For example, a YouMagic user who is not registered gets YOUMAGIC_DISCONNECTED_STATE (2), and
     * a registered non-YouMagic user gets NON_YOUMAGIC_CONNECTED_STATE (3).
     */
    private static int getState(boolean isYouMagic, boolean isRegistered) {

        int state;

        if (isRegistered) {
            if (isYouMagic) {
                state = YOUMAGIC_CONNECTED_STATE;
            } else {
                state = NON_YOUMAGIC_CONNECTED_STATE;
            }
        } else {
            if (isYouMagic) {
                state = YOUMAGIC_DISCONNECTED_STATE;
            } else {
                state = NON_YOUMAGIC_DISCONNECTED_STATE;
            }
        }

        return state;
    }

    /**
     * The user is YouMagic when the username of the current account, loaded by its id, passes
     * MTTContactItem.isYouMagicNumber.
     */
    private Boolean currentUserIsYouMagic() {
        int id = AccountData.getCurrentAccountId(getActivity().getApplicationContext());
        AccountData clientData = AccountData.loadAccountData(id, getActivity().getApplicationContext());

        String username = clientData.getUsername(getActivity().getApplicationContext());

        return MTTContactItem.isYouMagicNumber(username);
    }


    /**
     * The first friend whose numeric friend id equals contactId is used; friends with a null id
     * are skipped. With no match or no friends list, the result is false.
     */
    public static boolean getContactStatus(long contactId) {
        List<Friend> mFriends = LeafContactActivity.getFriends();
        boolean isbusy = false;
        if (mFriends != null) {
            Friend mFriend = null;
            for (int i = 0; i < mFriends.size(); i++) {
                if (mFriends.get(i).getFriendId() != null) {
                    if (contactId == Integer.valueOf(mFriends.get(i).getFriendId())) {
                        mFriend = mFriends.get(i);
                        break;
                    }
                }
            }

            if (mFriend != null) {
                // Outside YOUMAGIC_CONNECTED_STATE, the value of OnlineStatus.Offline is tested in
                // place of the friend's own status.
                isbusy = ((state == YOUMAGIC_CONNECTED_STATE ? mFriend.getStatus() : OnlineStatus.Offline).getStatus() == OFFLINE_STATUS ||
                        (state == YOUMAGIC_CONNECTED_STATE ? mFriend.getStatus() : OnlineStatus.Offline).getStatus() == PENDING_STATUS);
                // The expression above tests for offline or pending, so after negation true means
                // the status is neither. For example, connected with friend status 1 gives true.
                isbusy = !isbusy;
            }
        }
        return isbusy;
    }


}
