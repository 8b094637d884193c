/*
 * Hosts the app's main tabbed screen (messages, history, dialer, contacts, accounts) and steers
 * startup. If the phone service is not ready, it shows a splash screen and starts the service;
 * otherwise it either begins the first-login flow or hands the service the intents used by its
 * notifications. onActivityResult carries that flow on, chaining splash, login and registration
 * screens until one of them reports success. A static instance is set in onCreate and cleared in
 * onDestroy when finishing, so other screens can reach the controller, switch tabs and open the
 * in-call screen. While resumed, the activity is registered with CallbackManager for registration,
 * message and connection events, counts missed calls in the background and may check for
 * number-range updates.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.tellevan.android.mttcontact.activities.LeafContactActivity;
import ru.tellevan.android.mttphone.core.CallDirection;
import ru.tellevan.android.mttphone.core.CodecsProfile;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.MTTJSON;
import ru.tellevan.android.mttphone.json.ParserValidatorListResult;
import ru.tellevan.android.mttphone.json.checkupdate.CheckUpdateData;
import ru.tellevan.android.mttphone.json.checkupdate.CheckUpdateRequestTask;
import ru.tellevan.android.mttphone.json.checkupdate.CheckUpdateResponse;
import ru.tellevan.android.mttphone.json.numberpool.NumberPoolRequestData;
import ru.tellevan.android.mttphone.json.numberpool.NumberPoolRequestTask;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.sync.YouMagicAccount;
import ru.tellevan.android.mttphone.ui.ActionTable;
import ru.tellevan.android.mttphone.ui.EnterrupterDialog;
import ru.tellevan.android.system.Log;
import ru.tellevan.android.system.NumberRange;

public class MTTPhoneActivity extends MTTTabThemeActivity implements IServiceCallback, SimpleAsyncTaskCallback<Integer> {

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult;
     * closeIncallActivity also uses INCALL_ACTIVITY to finish the in-call screen.
     */
    static final int FIRST_LOGIN_ACTIVITY = 101;
    static final int INCALL_ACTIVITY = 102;
    static final int INCOMING_CALL_ACTIVITY = 103;
    static final int SPLASH_ACTIVITY = 104;
    static final int REGISTRATION_ACTIVITY = 105;
    
    /**
     * Dialog ids for showDialog and onCreateDialog; each of the three error ids builds the same
     * yes/no dialog with a different message.
     */
    static final int EDIT_ACCOUNT_DIALOG = 2;
    static final int ERROR_NO_LOGIN_DIALOG = 3;
    static final int ERROR_NO_PASSWORD_DIALOG = 4;
    static final int ERROR_NO_LOGIN_NO_PASSWORD_DIALOG = 5;
    
    /**
     * Intent extra keys read by setupInterface and onNewIntent: the tab tag to open, a number to
     * prefill in the dialer, and a flag asking for a test call.
     */
    public static final String TAB_TO_OPEN_KEY = "tab to open key";
    public static final String NUMBER_KEY = "number_key";
    public static final String MAKE_TEST_CALL_EXTRA = "make_test_call";
    
    /**
     * Tab tags, used both as keys into contextButtonsForActivity and as arguments to goToTab, so a
     * new tab needs an entry in fillTabHost and in that map.
     */
    public static final String MESSAGES_TAB = "messages";
    public static final String HISTORY_TAB = "history";
    public static final String DIALER_TAB = "dialer";
    public static final String CONTACTS_TAB = "contacts";
    public static final String ACCOUNTS_TAB = "accounts";

    /**
     * Key under which this activity registers with CallbackManager in onResume and
     * requestTestCall, and unregisters in onPause.
     */
    private final static String CALLBACK_KEY = "RUI-TT881";
    private static final String UA_ACCOUNT = "UA-XXXXXXXX-X";

    /**
     * Set in onCreate, set again in onResume if null, and cleared in onDestroy only when the
     * activity is finishing; the static helpers below read it.
     */
    private static MTTPhoneActivity instance;

    static final boolean isInstanciated() {
        return instance != null;
    }

    /**
     * When no instance exists, this prints a stack trace for diagnosis and still returns null, so
     * callers must check the result.
     */
    public static final MTTPhoneActivity instance() {
        if (instance == null) {
            try {
                throw new MTTPhoneException("MTTPhoneActivity is not instantiation error");
            } catch (MTTPhoneException e) {
                e.printStackTrace();
            }
                    
        }
        return instance;
    }
    /**
     * Created during field initialisation on the thread that builds the activity;
     * finishVideoActivity posts through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Time in ms of the back press that opened the exit window; a second back press within
     * MAX_DELTA_TIME (3000 ms) closes the activity.
     */
    private long mTimeDelta = 0;
    private static final long MAX_DELTA_TIME = 3000;
    /**
     * Set in onPause and on exit, cleared in onResume; while set, a back press on the dialer does
     * not show the "press again" toast.
     */
    private boolean mCancelFlag = false;
    private static Toast mCancelToast = null;
    private static Toast mToast = null;
    
    /**
     * Stays true until the splash, login or first registration flow completes; while true,
     * onRegistrationStateChanged shows no error toast.
     */
    private boolean splashOrFirstRegistrationVisible = true;
    
    private MTTPhoneController controller;
    private NDHeader header;
    /**
     * Recomputed in every onResume from the stored JSON URL preference.
     */
    String JSON_URL;
    
    /**
     * One badge view per tab, added by startActivityInTab in fillTabHost's order, so index 0 is
     * the messages badge and index 1 the history badge.
     */
    private ArrayList<TextView> counters = new ArrayList<TextView>();
    
    /**
     * Pending test-call request; changeRegistrationState consumes it once registration succeeds,
     * and onNewIntent calls at once instead when already registered.
     */
    private boolean makeTestCall = false;
    
    /**
     * One-shot flag set by requestEmptyLoginOrPasswordCheck and consumed in the next onResume.
     */
    private boolean emptyPasswordCheckRequested;
    
    /**
     * Header buttons shown for each tab tag; a tag missing from the map yields null. The
     * double-brace initialiser makes an anonymous HashMap subclass, hence its own
     * serialVersionUID.
     */
    private Map<String, Integer[]> contextButtonsForActivity = new HashMap<String, Integer[]>() { 
        private static final long serialVersionUID = 7986990385713412410L;

        { 
            put(MESSAGES_TAB, new Integer[] { NDHeader.TITLE, NDHeader.NEW_MESSAGE_BUTTON, NDHeader.REMOVE_BUTTON, NDHeader.MENU_OPEN_BUTTON }); 
            put(HISTORY_TAB, new Integer[] { NDHeader.TITLE, NDHeader.REMOVE_BUTTON, NDHeader.MENU_OPEN_BUTTON }); 
            put(DIALER_TAB, new Integer[] { NDHeader.TITLE, NDHeader.ACCOUNT_SWITCH_BUTTON, NDHeader.MENU_OPEN_BUTTON });
            put(CONTACTS_TAB, new Integer[] { NDHeader.TITLE, NDHeader.ADD_CONTACT_BUTTON, NDHeader.MENU_OPEN_BUTTON });
            put(ACCOUNTS_TAB, new Integer[] { NDHeader.TITLE, NDHeader.ACCOUNT_NEW_BUTTON, NDHeader.MENU_OPEN_BUTTON });
        } 
    };

    protected Hashtable<String, NumberRange> mNumberRange = new Hashtable<String, NumberRange>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assigned before the controller and the service calls below, so code they reach can
        // already use instance().
        instance = this;
        setContentView(MTTThemeResourceManager.getCurrentMainLayout(this));
        
        ScreenOrientation.setProperScreenOrientation(this);
        
        emptyPasswordCheckRequested = false;
        
        PhonePreferenceManager.getInstance(this);
        
        header = (NDHeader) findViewById(R.id.header);
        // create controller
        controller = new MTTPhoneController(this, header);
        
        // A shutdown flagged in preferences is cancelled only if the service still exists;
        // otherwise the flag stays set for the next launch.
        if (PhonePreferenceManager.getBoolean("ShuttingDownService", false, this)) {
            final MTTPhoneService service = MTTPhoneService.isReady() ? MTTPhoneService.instance() : null;
            if (service != null) {
                service.cancelShutDown();
                PhonePreferenceManager.putBoolean("ShuttingDownService", false, this);
            }
        }
        
        // The reminder notification runs until the first login or registration completes, which
        // stops it.
        if (PhonePreferenceManager.isFirstLaunch(this)) {
            startNotificationService();
        }
        
        // Without a ready service, the rest of startup waits for the splash result, handled under
        // SPLASH_ACTIVITY in onActivityResult.
        if(MTTPhoneService.isReady() == false) {
            startActivityForResult(new Intent().setClass(this, SplashActivity.class), SPLASH_ACTIVITY);
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, MTTPhoneService.class));
        } else {
        	// On first launch the login screen is opened for result; its outcome is handled under
        	// FIRST_LOGIN_ACTIVITY.
        	if(PhonePreferenceManager.isFirstLaunch(this)) {
        		Initialization.initialization(this);
        		startActivityForResult(new Intent().setClass(this, NDLogin.class), FIRST_LOGIN_ACTIVITY);
        	}
        	else if(Intent.ACTION_MAIN.equals(getIntent().getAction())) {
        	    // Only a launcher-style ACTION_MAIN start clears the splash flag here; other
        	    // intents leave it true until a later screen result clears it.
        	    CodecsProfile.setCorrectCodecsForCurrentConnection(this);
                splashOrFirstRegistrationVisible = false;
            }
        	// Reached only when the service is ready, which setupService needs because it calls
        	// MTTPhoneService.instance() directly.
        	setupService();
        }
        
        // Tabs are built before setupInterface, because goToTab there selects one of them by tag.
        fillTabHost();
        setupInterface();
        
        registrationFailed = false;

        
        // The session begun here is stopped in onDestroy, and
        // reportInstallationAndStopNotificationService sends its event through it.
        tracker = GoogleAnalyticsTracker.getInstance();
		
		// Start the tracker
		tracker.startNewSession(UA_ACCOUNT, this);

		tracker.setAnonymizeIp(true);
		
		TabHost tabHost = getTabHost();
    	
        // Each tab switch replaces the header's buttons with that tab's set from
        // contextButtonsForActivity.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
          @Override
          public void onTabChanged(String tabId) {
              
              final Integer[] currentButtons = contextButtonsForActivity.get(tabId);
              header.setDefaultAndVisible(currentButtons);
          } 
        });


        
    }
    
    /**
     * Gives the service three intents that reopen this activity: the status notification opens the
     * dialer, a new message opens messages, and an incoming call carries FLAG_ACTIVITY_NEW_TASK,
     * which Android needs when an activity is started from a non-activity context.
     */
    public void setupService() {
    	// Callers call this only after MTTPhoneService.isReady() has returned true.
    	MTTPhoneService service = MTTPhoneService.instance();
    	
    	Intent statusNotificationIntent = new Intent(this, MTTPhoneActivity.class);
        statusNotificationIntent.putExtra(MTTPhoneActivity.TAB_TO_OPEN_KEY,
                MTTPhoneActivity.DIALER_TAB);
        
        Intent newMessageIntent = new Intent(this, MTTPhoneActivity.class);
        newMessageIntent.putExtra(MTTPhoneActivity.TAB_TO_OPEN_KEY,
                MTTPhoneActivity.MESSAGES_TAB);
        
        Intent incomingCallIntent = new Intent().setClass(this, MTTPhoneActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        service.setIntents(statusNotificationIntent, newMessageIntent, incomingCallIntent);       
    }
    
    public void setContextMenuButtonsVisible(Integer[] visible) {
        header.setContextMenuButtonsVisible(visible);
    }
    
    /**
     * Restores the header buttons for whichever tab is current, for example after another screen
     * changed them through setContextMenuButtonsVisible.
     */
    public void resetHeader() {
        final Integer[] currentButtons = contextButtonsForActivity.get(getTabHost().getCurrentTabTag());
        
        header.setDefaultAndVisible(currentButtons);
    }
    
    /**
     * Returns null when the activity does not exist; in that case instance() also prints a stack
     * trace.
     */
    public static MTTPhoneController getController() {
        MTTPhoneActivity activity = MTTPhoneActivity.instance();
        return activity == null ? null : activity.getMTTPhoneController();
    }
    
    public ActionTable getActionTable() {
        return controller.getActionTable();
    }
    
    public MTTPhoneController getMTTPhoneController() {
        return controller;
    }
    
    /**
     * Points the controller at another activity, such as a tab's child screen.
     */
    public void setContextToController(Activity context) {
        controller.setActivity(context);
        Log.d("CRI", "context set");
    }
  
    private GoogleAnalyticsTracker tracker;
    
    /**
     * The installation event is sent only when online and on the very first launch, and dispatch
     * pushes it out at once. The reminder notification service is stopped in every case.
     */
    private void reportInstallationAndStopNotificationService() {
    	if (NetworkManager.isInternetConnectionEnabled(this) && PhonePreferenceManager.isVeryFirstLaunch(this))
        {
            tracker.trackEvent("LifeCycle", "Installation", "First Launch", 0);
            tracker.dispatch();
        }
        
        stopNotificationService();
    }

    /**
     * Builds an intent that opens the dialer tab with a number; setupInterface handles it on
     * creation, and onNewIntent handles it when the activity already exists.
     */
    public static Intent getDialerIntent(Context context, String phone) {
        Intent dialerIntent = new Intent(context, MTTPhoneActivity.class);
        dialerIntent.putExtra(TAB_TO_OPEN_KEY, DIALER_TAB);
        dialerIntent.putExtra(NUMBER_KEY, phone);
        return dialerIntent;
    }
    
    
    /**
     * Opens the tab named in the launch extras, defaulting to the dialer. The number extra is
     * applied only if a DialerActivity instance already exists.
     */
    private void setupInterface() { 
        Bundle extra = getIntent().getExtras();
        
        String tab = DIALER_TAB;  
        if (extra != null && extra.containsKey(TAB_TO_OPEN_KEY)) {
            tab = extra.getString(TAB_TO_OPEN_KEY);
        }
        
        if (extra != null && extra.containsKey(NUMBER_KEY)) {
            DialerActivity dialer = DialerActivity.instance();
            if (dialer != null) { 
                dialer.setContactAddress(extra.getString(NUMBER_KEY), null, null);
            }
        }
       
        // An unknown tab tag gives null buttons from the map.
        header.setContextMenuButtonsVisible(contextButtonsForActivity.get(tab));
        goToTab(tab);
    }
    
    /**
     * True when the messages tab is current.
     */
    public Boolean currentTabIsYouMagic() {
        return getTabHost().getCurrentTabTag().equals(MESSAGES_TAB);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog =  null;
        switch (id) {
            case ERROR_NO_LOGIN_DIALOG:
                dialog = accountNotFilledErrorDialog(String.format(getString(R.string.config_error), getString(R.string.empty_login)));
                break;
            case ERROR_NO_PASSWORD_DIALOG:
                dialog = accountNotFilledErrorDialog(String.format(getString(R.string.config_error), getString(R.string.empty_password)));
                break;
            case ERROR_NO_LOGIN_NO_PASSWORD_DIALOG:
                dialog = accountNotFilledErrorDialog(String.format(getString(R.string.config_error), getString(R.string.empty_login_password)));
                break;
        }
        return dialog;
    }
    
    /**
     * Defers the empty-credentials check to the next onResume, so the dialog appears on this
     * activity once it is visible.
     */
    public void requestEmptyLoginOrPasswordCheck() {
        emptyPasswordCheckRequested = true;
    }
    
    /**
     * Runs the check at most once per request and then clears the flag.
     */
    private void showEmptyLoginOrPasswordDialogIfNeeded() {
        if (emptyPasswordCheckRequested) {
            checkAndReportEmptyLoginAndPassword(this);
            emptyPasswordCheckRequested = false;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();     
        
        ScreenOrientation.setProperScreenOrientation(this);
        
        // The URL is read again on each resume, so a change made in preferences takes effect when
        // the user returns.
        JSON_URL = MTTJSON.getJsonURL(PhonePreferenceManager.getJsonUrl(this));
        
        header.setContextMenuButtonsVisible(contextButtonsForActivity.get(getTabHost().getCurrentTabTag()));
        
        countMissedCalls();
        
        // Indexes the valid ranges by id and pushes them to the core only when there is at least
        // one, the core exists and the activity is still alive; it then records the update time
        // and syncs the account. An empty result leaves the core's ranges and the timestamp
        // untouched, so NumberRange.isTime can trigger another check on a later resume.
        SimpleAsyncTaskCallback<ParserValidatorListResult<NumberRange>> numberRangesCallback = 
                new SimpleAsyncTaskCallback<ParserValidatorListResult<NumberRange>>() {
            @Override
            public void onTaskResult(ParserValidatorListResult<NumberRange> result) {
                List<NumberRange> ranges = result.getValidResults();
                Hashtable<String, NumberRange> sres = new Hashtable<String, NumberRange>();
                int l = ranges.size();
                for(int i = 0; i < l; i++) {
                    NumberRange current = ranges.get(i);
                    sres.put(current.getId(), current);
                }
                if(l > 0) {
                    MTTPhoneCore mc = MTTPhoneManager.getLc();
                    if(mc != null) {
                        if(MTTPhoneActivity.isInstanciated()) {
                            mc.setNumberRange(sres);
                            
                            MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
                            
                            NumberRange.updateTime(phoneActivity);
                            
                            YouMagicAccount.sync(phoneActivity.getApplicationContext());
                        }
                    }
                }
            }
        }; 
        
        // Compares the server's hash with the core's current number-range hash, ignoring case. On
        // a mismatch it requests the full number pool, handled by numberRangesCallback; on a match
        // it only records the check time. A parser-error result does nothing.
        SimpleAsyncTaskCallback<Either<CheckUpdateResponse, List<JSONParserError>>> checkUpdateCallback = 
                new SimpleAsyncTaskCallback<Either<CheckUpdateResponse, List<JSONParserError>>>() {

                    @Override
                    public void onTaskResult(Either<CheckUpdateResponse, List<JSONParserError>> result) {
                        if(result.isA()) {
                            String sres = result.getA().getHash();
                            MTTPhoneCore mc = MTTPhoneManager.getLc();
                            if(mc != null) {
                                String res = mc.getNumberRangeHash();
                                android.util.Log.d("CRI", "sres:" + sres + " res:" + res);
                                if(!res.equalsIgnoreCase(sres)) {
                                    NumberPoolRequestData data = new NumberPoolRequestData(MTTJSON.getJsonURL(MTTPhoneActivity.instance));
                                    // No reference to the task is kept; its result arrives only
                                    // through numberRangesCallback.
                                    new NumberPoolRequestTask(numberRangesCallback, data);
                                } else {
                                    if(MTTPhoneActivity.isInstanciated()) {
                                        MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
                                        
                                        NumberRange.updateTime(phoneActivity);
                                    }
                                }
                            }
                        }
                    }
            
        };
        
        // Restored if it was cleared, because the update request below and both callbacks read the
        // static instance.
        if(instance == null) instance = this;
        
        // Checks for updates only when the feature flag is on, first launch is over,
        // NumberRange.isTime says a check is due, and the current account belongs to the YouMagic
        // domain.
        if(LocalConstants.POOLS_UPDATE_REQUEST_ENABLED == true && !PhonePreferenceManager.isFirstLaunch(this)
                && NumberRange.isTime(this) && AccountData.currentAccountIsYoumagicByDomain(this)) {
            // Sends the platform name and a fixed client version string with the update check.
            CheckUpdateData data = new CheckUpdateData("android", "2.9.17.1220",
                    MTTJSON.getJsonURL(instance));
            new CheckUpdateRequestTask(checkUpdateCallback, data);
        }
        
        showEmptyLoginOrPasswordDialogIfNeeded();
        // Reopens the in-call screen if a call is pending or active while this activity was away.
        checkAndStartIncall();
        
        
        // Resets the back-press toasts and the cancel flag, so the next back press on the dialer
        // starts a fresh exit window with its toast.
        mToast = null;
        mCancelToast = null;
        mCancelFlag = false;
        
        // Paired with unregisterCallback in onPause under the same key.
        CallbackManager.registerCallback(CALLBACK_KEY, this);
        updateMessageCounter();
    }

    /**
     * Asks the core for the unread count with both filters null; the badge is left unchanged when
     * no core exists.
     */
    public void updateMessageCounter() {
    	MTTPhoneCore core = MTTPhoneManager.getLc();
        if (core != null) {
            setMessageCounter(core.getMessageNotreadedCount(null, null));
        }
	}
    
    /**
     * A pending incoming invite opens the in-call screen marked as started by an incoming call,
     * without DTMF. An active call reopens it only when the use_incall_activity resource is true;
     * otherwise the case is logged.
     */
    private void checkAndStartIncall() {
        MTTPhoneManager pm = MTTPhoneManager.getInstance();
    	if (pm != null) {
    		MTTPhoneCore lc = MTTPhoneManager.getLc();
    		if (lc != null && lc.isInComingInvitePending()) {
    			
                startIncallActivity(MTTPhoneManager.getInstance().extractADisplayName(), null, null,
                        true, false);
    		}
    		else if (lc != null && lc.isIncall()) {
    			if (getResources().getBoolean(R.bool.use_incall_activity)) {
	                startIncallActivity(MTTPhoneManager.getInstance().extractADisplayName(), null, null,
	                        false, false);
    			}
    			else {
    				Log.e("Not handled case: recreation while in call and not using incall activity");
    			}
    		}
    	}
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns a non-null marker object as the retained instance.
		return Boolean.valueOf(true);
	}
	
	public void checkAndReportEmptyLoginAndPassword(Context c) {
        Boolean loginEmpty = PhonePreferenceManager.currentUsernameIsEmpty(this);
        Boolean passwordEmpty =  PhonePreferenceManager.currentPasswordIsEmpty(this);
        // Both-empty is tested first, so the combined message wins over the single ones.
        if (loginEmpty && passwordEmpty) {
            showDialog(ERROR_NO_LOGIN_NO_PASSWORD_DIALOG);
        } else if (loginEmpty) {
            showDialog(ERROR_NO_LOGIN_DIALOG);
        } else if (passwordEmpty) {
            showDialog(ERROR_NO_PASSWORD_DIALOG);
        }
    }
    
    /**
     * Returns the message for whichever of login and password is missing, or null when both are
     * present. It reads the default account preferences through AccountData, not through
     * PhonePreferenceManager.
     */
    public static String emptyLoginOrPasswordErrorText(Context c) {
        SharedPreferences p = AccountData.defaultPreferences(c);
        final boolean hasLogin = AccountData.accountHasLogin(c, p);
        final boolean hasPassword = AccountData.accountHasPassword(c, p);
        final String s;
        if (!hasLogin && !hasPassword) {
            s = c.getString(R.string.empty_login_password);
        } else if (!hasLogin) {
            s = c.getString(R.string.empty_login);
        } else if (!hasPassword) {
            s = c.getString(R.string.empty_password);
        } else {
            s = null;
        }
        return s;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FIRST_LOGIN_ACTIVITY:
                switch (resultCode) {
                    // A successful first login reports the installation, stops the reminder
                    // service and lets registration errors show from now on.
                    case RESULT_OK:
                        reportInstallationAndStopNotificationService();
                        splashOrFirstRegistrationVisible = false;
                        break;
                        
                    // Result codes other than RESULT_OK, RESULT_FAST_REGISTRATION_REQUEST and NDRegistration's
                    // RESULT_START_FIRST_LAUNCH_ACTIVITY, RESULT_DO_NOTHING and RESULT_TEST_CALL reopen the
                    // same screen, including a cancel, so the first-launch flow cannot be left that way.
                    case NDLogin.RESULT_FAST_REGISTRATION_REQUEST:
                        startActivityForResult(new Intent().setClass(this, NDRegistration.class), REGISTRATION_ACTIVITY);
                        break;
                    
                    // Any other result, including a cancel, reopens the login screen.
                    default:
                        startActivityForResult(new Intent().setClass(this, NDLogin.class), FIRST_LOGIN_ACTIVITY);
                        break;
                }
                break;
            case SPLASH_ACTIVITY:
            {
                // A one-time migration: accounts from GUI version "1" are updated and the version
                // is stored as "2", so this does not run again.
                if (PhonePreferenceManager.getGuiVersion(MTTPhoneActivity.this).equalsIgnoreCase("1")) {
                    AccountData.updateData(this);
                    PhonePreferenceManager.setGuiVersion("2", MTTPhoneActivity.this);
                }
                // On first launch an existing registration skips the login screen, runs
                // initialization and marks first launch done; otherwise login is opened. On later
                // launches the codecs are set for the current connection instead.
                if(MTTPhoneService.isReady()) {
                    if(PhonePreferenceManager.isFirstLaunch(MTTPhoneActivity.this)) {
                        if(MTTPhoneService.getRegistrationState()) {
                            Initialization.initialization(this);
                            PhonePreferenceManager.firstLaunchCompleted(MTTPhoneActivity.this);
                        }else {
                            startActivityForResult(new Intent().setClass(this, NDLogin.class), FIRST_LOGIN_ACTIVITY);
                        }
                    } else {
                        setCodecsForCurrentConnection();
                        splashOrFirstRegistrationVisible = false;
                    }
                    setupService();
                } else {
                    startActivityForResult(new Intent().setClass(this, SplashActivity.class), SPLASH_ACTIVITY);
                    startService(new Intent(Intent.ACTION_MAIN).setClass(this, MTTPhoneService.class));
                }
                break;   
            }
            case REGISTRATION_ACTIVITY:
                switch (resultCode) {
                    case RESULT_OK:
                        reportInstallationAndStopNotificationService();
                        splashOrFirstRegistrationVisible = false;
                        break;

                    case NDRegistration.RESULT_DO_NOTHING:
                    	//intentionally left empty
                        break;

                    // Goes back to the login screen with the right-push transition.
                    case NDRegistration.RESULT_START_FIRST_LAUNCH_ACTIVITY:
                        startActivityForResult(new Intent().setClass(this, NDLogin.class), FIRST_LOGIN_ACTIVITY);
                        overridePendingTransition(R.anim.push_right_in_no_alpha,
                                R.anim.push_right_out_no_alpha);
                        break;

                    // A test-call result completes the first-launch flow just like RESULT_OK.
                    case NDRegistration.RESULT_TEST_CALL:
                        reportInstallationAndStopNotificationService();
                        splashOrFirstRegistrationVisible = false;
                        break;
                        
                    // Any other result, including a cancel, reopens registration.
                    default:
                        startActivityForResult(new Intent().setClass(this, NDRegistration.class), REGISTRATION_ACTIVITY);
                        break;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the reminder service that onCreate launches on first launch; stopNotificationService
     * stops it using the same intent target.
     */
    private void startNotificationService()
    {
        Intent notificationServiceIntent = new Intent(Intent.ACTION_MAIN);
        notificationServiceIntent.setClass(MTTPhoneActivity.this, NotificationService.class);
        startService(notificationServiceIntent);
    }

    private void stopNotificationService()
    {
        Intent notificationServiceIntent = new Intent(Intent.ACTION_MAIN);
        notificationServiceIntent.setClass(MTTPhoneActivity.this, NotificationService.class);
        stopService(notificationServiceIntent);
    }
    
    /**
     * Registers the callback again in case the activity is not resumed, so changeRegistrationState
     * can still run the pending test call.
     */
    public void requestTestCall() {
        CallbackManager.registerCallback(CALLBACK_KEY, this);
        makeTestCall = true;
    }
    
    /**
     * Shuts down the service only if it is ready, then finishes this activity.
     */
    public void exitAndStopService() {
        MTTPhoneService service = MTTPhoneService.isReady() ? MTTPhoneService.instance() : null;
        if (service != null) {
            service.shutDown();
        }
        finish();
    }

	/**
	 * Applies only during first launch. Being logged in requires an existing activity, a ready
	 * service and a successful registration; when no activity exists, nothing is done.
	 */
	public static void exitAndStopServiceIfNotLoggedInAndFirstLaunch(
			Activity activity) {
		boolean firstLaunch = PhonePreferenceManager.isFirstLaunch(activity);
        if(firstLaunch) {
        	MTTPhoneActivity phoneActivity = MTTPhoneActivity.isInstanciated() ? MTTPhoneActivity.instance() :  null;
        	boolean isLoggedIn = (phoneActivity != null) && (MTTPhoneService.isReady() && MTTPhoneService.getRegistrationState());
        	if(!isLoggedIn) {
        		if(phoneActivity != null)
        			phoneActivity.exitAndStopService();
        	}
        }
	}

    /**
     * GONE hides the tab bar and frees its space, unlike INVISIBLE.
     */
    public void setTabsVisible(Boolean visible) {
        TabWidget tab = (TabWidget) findViewById(android.R.id.tabs);
        if (visible) {
            tab.setVisibility(View.VISIBLE);
        } else {
            tab.setVisibility(View.GONE);
        }
    }

    public Boolean areTabsVisible() {
        return findViewById(android.R.id.tabs).getVisibility() == View.VISIBLE;
    }

    /**
     * The child-count guard keeps repeated calls from adding duplicate tabs. The add order must
     * match the icons array indexes 0 to 4 and the badge indexes in counters. The dialer tab
     * receives the launching intent's data.
     */
    synchronized private void fillTabHost() {
        TabWidget tab = (TabWidget) findViewById(android.R.id.tabs); 
        if (tab.getChildCount() == 0) {
            final int[] icons = MTTThemeResourceManager.getTabIconsIds(this);
            startActivityInTab(MESSAGES_TAB, new Intent().setClass(this,
                    NDMessagesActivity.class), R.string.tab_messages, icons[0]);
            startActivityInTab(HISTORY_TAB, new Intent().setClass(this,
                    NDHistory.class), 
                    R.string.tab_history, icons[1]);
            startActivityInTab(DIALER_TAB,
                    new Intent().setClass(this, DialerActivity.class).setData(
                            getIntent().getData()), R.string.tab_dialer, icons[2]);
            startActivityInTab(CONTACTS_TAB, new Intent().setClass(this,
                    LeafContactActivity.class),
                    R.string.tab_contacts, icons[3]);
            startActivityInTab(ACCOUNTS_TAB, new Intent().setClass(this,
                    NDAccounts.class), R.string.tab_accounts, icons[4]);
        }    
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        
        // When the dialog_shown preference holds "Dialog_intent", it is switched to
        // "Dialog_intent_recieved" and EnterrupterDialog is shown; the intent's extras and data
        // are then ignored.
        if(PhonePreferenceManager.getString(R.string.dialog_shown, "", this).equals("Dialog_intent"))
        {
           PhonePreferenceManager.putString(R.string.dialog_shown, "Dialog_intent_recieved", this);
           
           EnterrupterDialog endial = new EnterrupterDialog(this);
           endial.show();
        }
        else {
            Bundle extra = intent.getExtras();
            if(extra != null) {
                // When already registered, the test call starts at once and the rest of the intent
                // is skipped. Otherwise makeTestCall waits for changeRegistrationState.
                if (extra.containsKey(MAKE_TEST_CALL_EXTRA)) {
                    if (MTTPhoneService.isReady() && MTTPhoneService.getRegistrationState())
                    {
                        goToTab(DIALER_TAB);
                        MTTPhoneManager.getInstance().newTestCall(instance);
                        return;
                    } else {
                        makeTestCall = true;
                    }
                }
                if (extra.containsKey(NUMBER_KEY)) {
                    DialerActivity dialer = DialerActivity.instance();
                    if (dialer != null) {
                        dialer.setContactAddress(extra.getString(NUMBER_KEY), null, null);
                    }
                }    
                // Opening a tab returns early, so any data on the same intent is not treated as an
                // outgoing call.
                if (extra.containsKey(TAB_TO_OPEN_KEY)) {
                    final String tabToOpen = extra.getString(TAB_TO_OPEN_KEY);
                    if (tabToOpen != null) {
                        goToTab(tabToOpen);
                        return;
                    }
                }
            }
            // An intent without data only restores the in-call screen when a call is active and no
            // incoming invite is pending; it uses the four-argument overload, so DTMF is on. An
            // intent with data is passed to the dialer as a new outgoing call.
            if (intent.getData() == null) {
            	Log.e("MTTPhoneActivity received an intent without data, recreating GUI if needed");
            	if (MTTPhoneService.isReady() && MTTPhoneManager.getLc().isIncall()) {
            	    MTTPhoneCore lc = MTTPhoneManager.getLc();
                    if (!lc.isInComingInvitePending()) {
	                    if (getResources().getBoolean(R.bool.use_incall_activity)) {
	                        startIncallActivity(MTTPhoneManager.getInstance().extractADisplayName(), null, null,
	                                false);
	                    }
	                    else {
	                        Log.e("Not handled case: recreation while in call and not using incall activity");
	                    }
                    }
            	}
            }
            else {
            	if (DialerActivity.instance() != null) {
            		DialerActivity.instance().newOutgoingCall(intent);
            	}
            }
        }
    }
    
    @Override
    protected void onPause() {
        // Cancels the toast and sets the cancel flag so no exit toast is shown while paused;
        // callbacks stop until the next onResume.
        super.onPause();
        
        if (mToast != null)
            mToast.cancel();
        
        mCancelFlag = true;
        
        CallbackManager.unregisterCallback(CALLBACK_KEY);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only when soft volume is off. Each press moves the software
        // volume by VOLUME_D (0.2) of the stream maximum; with a maximum of 15 that is (int)3.0 =
        // 3 steps.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
                && !PhonePreferenceManager.getInstance().useSoftvolume()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                MTTPhoneManager.getInstance().adjustSoftwareVolume((int) (MTTPhoneManager.getStreamMaxVolume() * VOLUME_D), 5);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                MTTPhoneManager.getInstance().adjustSoftwareVolume(- (int) (MTTPhoneManager.getStreamMaxVolume() * VOLUME_D), 5);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the dialer, the first back press opens a 3000 ms window and a second press inside
            // it finishes the activity. Example: a press at 10000 ms sets mTimeDelta; a press at
            // 12000 differs by 2000 and exits, while one at 14000 differs by 4000 and opens a new
            // window. With mTimeDelta at 0, the first press always opens a window.
            if(getTabHost().getCurrentTabTag().equals(DIALER_TAB)) {
              
                final long tm = Calendar.getInstance().getTimeInMillis();
                
                if((tm - mTimeDelta) > MAX_DELTA_TIME)
                {
                    mTimeDelta = tm;
                    // When the cancel flag is set, the window still opens but no toast is shown.
                    if(!mCancelFlag)
                    {
                        if(mToast != null) {
                        	mToast.cancel();
                            mToast = null; 
                        }
                        
                        mCancelToast = Toast.makeText(this, getString(R.string.pressCancel), Toast.LENGTH_LONG);
                        mCancelToast.show();
                    }
                }
                else
                {
                    if(mCancelToast != null)
                    {
                        mCancelToast.cancel();
                        mCancelToast = null;
                    }
                    
                    mCancelFlag = true; 
                    finish();
                }
                
                return true;
            }
            else {
                // On any other tab, back returns to the dialer instead of leaving.
                getTabHost().setCurrentTabByTag(DIALER_TAB);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // During first launch Home stops the service and finishes; the key then still goes on
            // to the default handling.
            if (PhonePreferenceManager.isFirstLaunch(MTTPhoneActivity.this)) {
                exitAndStopService();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    void startprefActivity() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this, MTTPhonePreferencesActivity.class);
        startActivity(intent);
    }
    
    /**
     * The dialog cannot be dismissed with back; "yes" opens preferences and "no" just cancels it.
     */
    private Dialog accountNotFilledErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
           .setMessage(message)
           .setCancelable(false)
           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        startprefActivity();
                   }
           })
           .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
           });
        AlertDialog alert = builder.create();
        return alert;

    }
    
    private static final double VOLUME_D = 0.2;
    
    
    /**
     * The result is handled under REGISTRATION_ACTIVITY in onActivityResult.
     */
    public void openRegistrationForResult() {
        startActivityForResult(new Intent().setClass(this, NDRegistration.class), REGISTRATION_ACTIVITY);
    }

    /**
     * Keeps a run of failures to a single error toast; any other registration state clears it.
     */
    private boolean registrationFailed;
    
    @Override
    public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message) {
    	// Ignored while the login screen or the splash/first-registration flow is visible.
    	// Example: failed, failed, ok, failed gives toasts on the first and fourth events only.
    	boolean hasLoginActivity = (NDLogin.getInstance() != null);
    	if (!hasLoginActivity && !splashOrFirstRegistrationVisible) {
    		if (state == MTTPhoneCore.RegistrationState.RegistrationFailed && !registrationFailed) {
    			registrationFailed = true;
    			showAccountError(this);
    		}
    		else {
    			registrationFailed = false;
    		}
    	}
    }
    
    public void setRegistrationFalied(boolean failed) {
        registrationFailed = failed;
    }
    
    @Override
    public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
        // not used, registration state change is processed instead
    }
    
    @Override
    public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
        //no action
    }

    /**
     * Needs both this activity's instance and the DialerActivity instance to exist, since neither
     * is checked for null.
     */
    public static void setAddressAndGoToDialer(String number, String name, Uri photo) {
        instance.goToTab(DIALER_TAB);
        DialerActivity.instance().setContactAddress(number, name, photo);
    }
    
    private void goToTab(String tabID) {
        getTabHost().setCurrentTabByTag(tabID);
    }
    
    /**
     * Inflates the theme's tab layout and fills in its label and icon.
     */
    private static View createTabView(final Context context, final String text, int imageId) {
        
        final View view = LayoutInflater.from(context).inflate(MTTThemeResourceManager.getCurrentTabBackground(context), null);
        
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        
        ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
        iv.setImageResource(imageId);
        
        return view;
    }

    public void setMessageCounter(int n) {
        // A count of zero also removes the service's new-message notification, if the service
        // exists.
        if (n == 0) {
            MTTPhoneService service = MTTPhoneService.instance();
            if (service != null){
                service.removeNewMessageNotification();
            }
        }
        setCounter(0, n, n != 0); 
    }
    
    /**
     * index follows the tab add order: 0 messages, 1 history.
     */
    public void setCounter(int index, int n, boolean visible) {
        counters.get(index).setVisibility(visible ? View.VISIBLE : View.GONE);
        counters.get(index).setText(Integer.toString(n));    
    }
    
    /**
     * Increments the history badge by parsing its current text, so that text must be an integer
     * string such as setCounter writes.
     */
    public void newMissedCall() {
        final TextView missed = counters.get(1);
        int counter = Integer.parseInt((String) missed.getText()) + 1;
        if (missed.getVisibility() == View.GONE) {
            missed.setVisibility(View.VISIBLE);
        }
        missed.setText(Integer.toString(counter));
    }
    
    /**
     * The badge is added to counters in the same order as the tabs and starts hidden.
     */
    private void startActivityInTab(String tag, Intent intent, int indicatorId,
            int drawableId) {
        TabHost.TabSpec spec = getTabHost().newTabSpec(tag);
        final View view = createTabView(this, getString(indicatorId), drawableId);
        spec.setIndicator(view);
        spec.setContent(intent);
        final TextView counterNumber = (TextView) view.findViewById(R.id.counter_number);
        counters.add(counterNumber);
        counterNumber.setVisibility(View.GONE);
        getTabHost().addTab(spec);
    }
    
    /**
     * Opens the in-call screen with DTMF enabled.
     */
    public void startIncallActivity(CharSequence callerName, Uri pictureUri, String address,
    		Boolean startByIncomingCall) {
        startIncallActivity(callerName, pictureUri, address, startByIncomingCall, true);
    }
    
    public void startIncallActivity(CharSequence callerName, Uri pictureUri, String address,
            Boolean startByIncomingCall, boolean needDtmf) {
    	
    	// Returns early when the dialog_shown preference is "Dialog_intent_recieved" and the
    	// launching intent carries extra_call_from_receiver.
    	if(PhonePreferenceManager.getString(R.string.dialog_shown, "", this).equals("Dialog_intent_recieved") && 
                getIntent().getBooleanExtra("extra_call_from_receiver", false) &&
                !PhonePreferenceManager.getString(R.string.dialog_shown, "", this).equals("direct_call"))
           return;
        
       // Marks the dialog state as received before the in-call screen is opened.
       PhonePreferenceManager.putString(R.string.dialog_shown, "Dialog_intent_recieved", this);
       
        // Opens nothing unless IncallActivity.getState() returns 0.
        if(IncallActivity.getState() != 0)
          return;

        // Optional extras are added only when present; the result is tracked under
        // INCALL_ACTIVITY.
        Intent i = new Intent().setClass(this, IncallActivity.class).putExtra("contact_key",
                callerName);
        if (pictureUri != null) {
            i.putExtra("picture_uri_key", pictureUri.toString());
        }
        if (address != null) {
        	i.putExtra("contact_number_key", address);
        }
        if (startByIncomingCall) {
        	i.putExtra("started by incoming call", true);
        }
        i.putExtra("started_with_dtmf", needDtmf);
        startActivityForResult(i, INCALL_ACTIVITY);
    }
    
    public void closeIncallActivity() {
        finishActivity(INCALL_ACTIVITY);
    }
    
    /**
     * Posts through mHandler so callers on other threads can close the screen started with request
     * code 100.
     */
    public void finishVideoActivity() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				finishActivity(video_activity);
			}
		});
	}
    
    private static final int video_activity = 100;
    
    public static void showAccountError(Context context) {
        toast(R.string.toast_registration_error, context);
    }
    
    private static void toast(int key, Context context) {
        Toast.makeText(context, context.getString(key), Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Only a real finish, not a configuration recreation, routes audio back to the receiver
        // and clears the static instance; the analytics session is stopped in both cases.
        if(this.isFinishing()) {
            MTTPhoneManager pm = MTTPhoneManager.getInstance();
            if(pm != null) {
                pm.routeAudioToReceiver();
            }
            instance=null;
        }
        
        tracker.stopSession();
    }
    
    @Override
    public void changeRegistrationState(boolean isReg) {
        // Consumes a pending test call on the first successful registration, switching to the
        // dialer before calling.
        if (isReg && makeTestCall) {
            makeTestCall = false;
            goToTab(DIALER_TAB);
            MTTPhoneManager.getInstance().newTestCall(instance);
        }
    }
    

    @Override
    public void onWrongDestinationAddress() {
        //no action
    }
    
    @Override
    public void onCannotGetCallParameters() {
        //no action
    }
    
    @Override
    public void onAlreadyInCall() {
        //no action
    }
    
    @Override
    public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) {
        // Refreshes the unread badge from the core for each incoming text.
        updateMessageCounter();
    }
    
    @Override
    public void onDisplayStatus(String message) {
        //no action
    }
    
    @Override
    public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
        //no action
    }

    private void setCodecsForCurrentConnection() {
        // Codecs are changed only once the service is ready.
        if (MTTPhoneService.isReady()) {
            CodecsProfile.setCorrectCodecsForCurrentConnection(this);
        }
    }
    
    @Override
    public void onConnectionTypeReceived(int type) {
        setCodecsForCurrentConnection(); 
    }
    
    @Override
    public void onAudioStateChanged(AudioState state) {
        // no action
    }
    
    /**
     * Kept so that a new count starts only after the previous one has finished.
     */
    private SimpleAsyncTask<Integer, Long> countMissedCallsTask;
    
    /**
     * Counts incoming calls whose status is not Sucess and that started after the last history
     * visit. Start dates are in seconds and are multiplied by 1000 before comparison with the
     * stored ms time: a last visit at 5,000,000 ms and a call at 5,001 s (5,001,000 ms) counts. No
     * task is created without a core, and a RuntimeException is only logged.
     */
    private void countMissedCalls() {
        try {
            if (countMissedCallsTask == null || 
                    countMissedCallsTask.getStatus() == AsyncTask.Status.FINISHED) { 
                Operation<Integer, Long> counterOperation = new Operation<Integer, Long>() {
                    @Override
                    public Integer calculate(Long data) {
                        final MTTPhoneCore core = MTTPhoneManager.getLc();
                        Integer missedFromDate = 0;
                        if (core != null) {
                            List<MTTPhoneCallLog> logs = core.getCallLogs();
                            int l = logs.size();
                            for(int i = 0; i < l; i++) {
                                final MTTPhoneCallLog current = logs.get(i);
                                final MTTPhoneCallLog.CallStatus callStatus = current.getStatus();
                                final CallDirection direction = current.getDirection();
                                if (direction == CallDirection.Incoming
                                        && callStatus != MTTPhoneCallLog.CallStatus.Sucess &&
                                        (current.getStartDate() * 1000L) > data) {
                                    missedFromDate++;
                                }
                            }
                        }
                        return missedFromDate;
                    }
                };
                
                Long lastCheckDate = PhonePreferenceManager.getLastHistoryVisit(this);
                
                MTTPhoneCore core = MTTPhoneManager.getLc();
                if (core != null) {
                    countMissedCallsTask = new SimpleAsyncTask<Integer, Long>(this, counterOperation,
                            lastCheckDate);
                    countMissedCallsTask.execute();
                }
            }
        } catch (RuntimeException e) {
            //could be IllegalArgumentException also in current RuntimeException
            Log.e("CallStatus not found");
        }
    }
    
    @Override 
    public void onTaskResult(Integer result) {
        setCounter(1, result, result != 0);
    }

    /**
     * Created on the first call to showAccountSelector with the account current at that time, then
     * reused.
     */
    private AccountsDropDown accountSelector;


    public void showAccountSelector() {
        if (accountSelector == null) {
            final LayoutInflater inflater = getLayoutInflater();
            final int currentAccount = AccountData.getCurrentAccountId(this);
            accountSelector = new AccountsDropDown(inflater, R.layout.context_menu_header_accounts,
                    currentAccount, this);
        }

        // Shown under the header and shifted up by the context-menu shadow size, so the shadow
        // overlaps the header.
        accountSelector.showAsDropDown(header, 0, -getResources().getDimensionPixelSize(R.dimen.context_menu_shadow_shift));
    }
    

}
