/*
 * Login screen with two tabs, one for the YouMagic domain and one for any other domain. The
 * activity registers itself in CallbackManager under a fixed key, so registration results arrive
 * in changeRegistrationState. A tab calls attemptRegistrationOnDomain, which goes through
 * ConnectionButtonManager. That manager disables the tabs' buttons, shows header progress and
 * calls attemptRegistration, which chooses or creates the account record, stores the credentials
 * and re-initializes the phone manager. Success marks the first launch complete and finishes with
 * RESULT_OK. A failure after an attempt schedules a toast five seconds later. Back and Home
 * unregister the callback, finish and stop the service through MTTPhoneActivity.
 */
package ru.tellevan.android.mttphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.system.Log;

public class NDLogin extends NDSimpleTabsPagerActivity implements IServiceCallback
{	
	/**
	 * Set in onCreate and cleared in onDestroy; getInstance returns null outside that span.
	 */
	private static NDLogin instance;
	/**
	 * Static, so the start dialog appears only on the first onCreate in the process, not for every
	 * instance of the activity.
	 */
	private static boolean show_start_message = true;
	/**
	 * Result codes given to setResult; finishing with 343 skips marking the first launch
	 * completed.
	 */
	public static final int RESULT_FAST_REGISTRATION_REQUEST = 343;
	public static final int RESULT_YOUMAGIC_WEB_SITE = 344;
	
	/**
	 * Key this activity registers under in CallbackManager; each unregister call uses the same
	 * key.
	 */
	private final String CALLBACK_KEY = "+~~~~~~+";
	private Toast loginToast;
	
	private String defaultDomain;
	private boolean fastRegistrationRequested;
	private ConnectionButtonManager connectionButtonManager;
	private Timer toastTimer;
	private TimerTask toastTimerTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		instance = this;
		connectionButtonManager = new ConnectionButtonManager((NDHeader) findViewById(R.id.header));
		CallbackManager.registerCallback(CALLBACK_KEY, this);
		// getInstance() returns this only because instance was assigned above, so these calls must
		// stay after that assignment.
		defaultDomain = NDLogin.getInstance().getString(R.string.default_voip_domain);
		// Tasks on this Timer run on its own thread, which is why showToast(String) posts to the
		// UI thread.
		toastTimer = new Timer();
		fastRegistrationRequested = false;
		if (show_start_message)
		{
			show_start_message = false;
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setMessage(NDLogin.getInstance().getString(R.string.start_message));
			dlgAlert.setTitle(NDLogin.getInstance().getString(R.string.start_caption));
			dlgAlert.setPositiveButton("Ok", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//dismiss the dialog  
				}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelToastTimerTask();
		// Clears the static reference only if it still points here, so a newer instance created
		// before this one is destroyed keeps its reference.
		if (instance == this)
			instance = null;
	}
	
	public void onFastRegistrationStarted(){
		fastRegistrationRequested = true;
	}
	
	public static NDLogin getInstance() {
		return instance;
	}

	@Override
	protected LeafTabFragment[] setFragments() {
		return new LeafTabFragment[] {
				new NDLoginYoumagicFragment(getString(R.string.login_youmagic),this),
				new NDLoginNonYoumagicFragment(getString(R.string.login_non_youmagic), this)
				};
	}

	@Override
	protected int setContentView() {
		return R.layout.nd_login;
	}

	
	private void removeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * Cancels any pending toast and schedules this one 5000 ms later, so several failures within
	 * five seconds show only the last message.
	 */
	private void showToast(final int key){
		final String toastText = getString(key);
		cancelToastTimerTask();
		toastTimerTask = new TimerTask() {
			@Override
			public void run() {
				showToast(toastText);
			}
		};
		toastTimer.schedule(toastTimerTask, 5000);
	}
	
	private void showToast(final String toastText)
	{
		runOnUiThread(new Runnable() {
			public void run() {
						// Uses the static instance as the toast context.
						loginToast = Toast.makeText(instance, toastText, Toast.LENGTH_LONG);
						loginToast.show();
					}
				});
	}
	
	/**
	 * Cancels only the pending task; the Timer is kept for later scheduling, and cancelling an
	 * already-run task has no effect.
	 */
	private void cancelToastTimerTask(){
		if (toastTimerTask != null){
			toastTimerTask.cancel();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back and Home return false without calling the superclass handler.
		boolean processed = false;
		Log.d("CRI", "key pressed: " + keyCode);
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			removeKeyboard();
			finish();
			// Unregisters the callback and, if MTTPhoneActivity exists, asks it to exit and stop
			// the service.
			exitAndStopServiceInPhoneActivity();
			processed = true;
			break;
		case KeyEvent.KEYCODE_HOME:
			finish();
			exitAndStopServiceInPhoneActivity();
			processed = true;
			break;
		}
		return processed;
	}
	
	private void exitAndStopServiceInPhoneActivity(){
		CallbackManager.unregisterCallback(CALLBACK_KEY);
		// Without a MTTPhoneActivity instance, only the callback is unregistered.
		if (MTTPhoneActivity.isInstanciated()){
			MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
			phoneActivity.exitAndStopService();
			finish();	
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The login screen shows no help tag and no menu items.
		getMenuManager().setHelpTag(null);
		getMenuManager().removeAllMenuItems();
		return true;
	}
	
	public void onRangesSet() {
		connectionButtonManager.onRangesSet();
	}

	@Override
	public void changeRegistrationState(boolean isReg)
	{
		// On success the activity finishes first, then any pending failure toast is cancelled so
		// it does not appear after login.
		if (isReg) {
			finishAndCleanUpWithResult(RESULT_OK);
			cancelToastTimerTask();
		}
		else {
			// Failure toasts appear only after a registration has been attempted here; the message
			// depends on whether an internet connection is available.
			if(connectionButtonManager.isConnectionAttempted()) {
				if (NetworkManager.isInternetConnectionEnabled(instance)){
					showToast(R.string.first_launch_bad_login_password);
				}
				else {
					showToast(R.string.no_connection_message_contact_info);
				}
			}
		}
		// Called for both outcomes; buttons and progress change only when an attempt was in
		// progress.
		connectionButtonManager.onRegistrationAttemptFinished();
	}
	
	private void finishAndCleanUpWithResult(int result){
		// Only results other than the fast-registration request mark the first launch completed.
		if (result != RESULT_FAST_REGISTRATION_REQUEST){
			PhonePreferenceManager.firstLaunchCompleted(NDLogin.this);
		}
		setResult(result);
		removeKeyboard();
		// Unregisters before finishing so that no more service callbacks reach this activity.
		CallbackManager.unregisterCallback(CALLBACK_KEY);
		finish();
	}
	
	public void requestFastRegistrationAndFinish(){
		fastRegistrationRequested = true;
		// Finishes with RESULT_FAST_REGISTRATION_REQUEST, which leaves the first-launch flag as it
		// was.
		finishAndCleanUpWithResult(RESULT_FAST_REGISTRATION_REQUEST);
	}
	
	/**
	 * Picks the account record for the new credentials. On the default domain, if the current
	 * account is not the protected YouMagic one, it switches to that account and deletes the
	 * second account. On another domain, while the protected account is current, it resets that
	 * account to default data and then either creates and activates a second account (when there
	 * is at most one account) or switches to the existing second account. It then writes the
	 * credentials into the current account and re-initializes the phone manager; an
	 * MTTPhoneException is logged, not rethrown.
	 */
	private void attemptRegistration(String display_name, String username, String password, String domain)
	{
		Log.d("CRI", "registration attempted");
		Initialization.initialization(NDLogin.this);
		if (defaultDomain.equals(domain)) {
			if (!AccountData.currentAccountIsProtectedYouMagic(NDLogin.this)) {
				int protectedYoumagicId = AccountData.getProtectedYoumagicAccountId(NDLogin.this);
				AccountData.setCurrentAccountId(protectedYoumagicId, NDLogin.this);
				AccountData.deleteAccountDataFromBD(AccountData.getSecondAccountId(NDLogin.this));
			}
		}
		else {
			if (AccountData.currentAccountIsProtectedYouMagic(NDLogin.this)) {	
				if (AccountData.getNumberOfAccounts() <= 1) {
					setDefaultDataToCurrentAccount();
					makeAndActivateSecondAccount(username, domain, password);
				} else {
					int secondAccountId = AccountData.getSecondAccountId(NDLogin.this);
					int currentAccountId = AccountData.getCurrentAccountId(NDLogin.this);
					// If the second account is already current, nothing switches and only the
					// credentials below are updated.
					if (secondAccountId != currentAccountId) {
						setDefaultDataToCurrentAccount();
						AccountData.setCurrentAccountId(secondAccountId, NDLogin.this);
					}
				}
			}
		}
		try
		{
			AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(NDLogin.getInstance(), display_name, username, password, domain);
			MTTPhoneManager phoneManager = MTTPhoneManager.getInstance();
			// Without a phone manager, only the stored account data changes.
			if (phoneManager != null)
				phoneManager.initFromConf(NDLogin.this);
		} catch (MTTPhoneException e) {
			Log.e(e, new Object[] {"Error while initializing from config in youmagic login fragment activity"});
		}
	}
	
	public void attemptRegistrationOnDomain(String display_name, String username, String password, String domain) {
		connectionButtonManager.onConnectionButtonPressed(display_name, username, password, domain);
	}
	
	// Действия для создания второго протоколируемого аккаунта
	private void setDefaultDataToCurrentAccount() {
		// Resets the current account to the fixed default login, an empty password and no display
		// name on the default domain, before another account becomes current.
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(this, null, "883140*********", "", defaultDomain); 
	}
	
	private void makeAndActivateSecondAccount(String username, String domain, String password) {		
		// The username is passed for both of the first two arguments.
		int newId = AccountData.saveNewAccountDataToBD(username, username, domain, password, this);
		AccountData.setCurrentAccountId(newId, NDLogin.this);
	}
	
	private void setButtonsEnabled(boolean isEnabled)	
	{
		// Only fragments that implement ButtonDisabler are touched; other tabs are skipped.
		LeafTabFragment[] fragments = getFragments();
		for (LeafTabFragment fragment : fragments) {
			if (fragment instanceof ButtonDisabler) {
				if (isEnabled) {
					((ButtonDisabler) fragment).enableButtons();
				}
				else {
					((ButtonDisabler) fragment).disableButtons();
				}
			}
		}
	}

	/**
	 * All IServiceCallback events except changeRegistrationState are ignored on this screen.
	 */
	@Override
	public void onAudioStateChanged(AudioState state) {}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {}

	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) {}

	@Override
	public void onDisplayStatus(String message) {}

	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {}

	@Override
	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state,	String message) {}

	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {}

	@Override
	public void onWrongDestinationAddress() {}

	@Override
	public void onCannotGetCallParameters() {}

	@Override
	public void onAlreadyInCall() {}

	@Override
	public void onConnectionTypeReceived(int connectionType) {}
	
	
	/**
	 * Starts a registration only when ranges are set and the connect button has been pressed, with
	 * at most one attempt in flight. A press during an attempt stores the new credentials and
	 * disables buttons but starts nothing. The stored values are used if onRangesSet fires later
	 * while idle.
	 */
	private class ConnectionButtonManager
	{
		private String display_name;
		private String login;
		private String password;
		private String domain;
		private boolean rangesSet = false;
		private boolean connectionButtonPressed = false;
		private boolean registrationInProgress = false;
		private boolean connectionAttempted = false;
		private NDHeader header;
		
		ConnectionButtonManager(NDHeader header) {
			this.header = header;
			// rangesSet starts true, so a button press starts registration at once.
			rangesSet = true;
		}
		
		public void onRangesSet() {
			rangesSet = true;
			// connectionButtonPressed is never reset, so after the first press each onRangesSet
			// while idle registers again with the last stored credentials.
			if (connectionButtonPressed && !registrationInProgress) {
				header.setProgressBarVisible(true);
				registrationInProgress = true;
				connectionAttempted = true;
				NDLogin.this.attemptRegistration(display_name, login, password, domain);
			}
		}
		
		public void onConnectionButtonPressed(String display_name, String username, String password, String domain) {
			connectionButtonPressed = true;
			header.setProgressBarVisible(true);
			this.display_name = display_name;
			this.login = username;
			this.password = password;
			this.domain = domain;
			// Buttons are disabled even when no new attempt starts; they are re-enabled only by
			// onRegistrationAttemptFinished after an attempt.
			NDLogin.this.setButtonsEnabled(false);
			
			if (rangesSet && !registrationInProgress) {
				registrationInProgress = true;
				connectionAttempted = true;
				NDLogin.this.attemptRegistration(display_name, username, password, domain);
			}
		}

		public void onRegistrationAttemptFinished() {
			// Without an attempt in progress, a finish event leaves buttons and progress as they
			// are.
			if (registrationInProgress) {
				registrationInProgress = false;
				NDLogin.this.setButtonsEnabled(true);
				header.setProgressBarVisible(false);
			}
		}
		
		/**
		 * Stays true once any attempt has started.
		 */
		public boolean isConnectionAttempted() {
			return connectionAttempted;
		}
	};
}
