/*
 * Runs a first-launch account screen whose view flipper holds a login page and a registration
 * page, moved between with forward and reverse slide animations. onCreate looks up every widget,
 * starts both progress bars hidden and both action buttons disabled, then attaches listener and
 * text-watcher objects that are each given this activity. Registration progress arrives through
 * onRegistrationStateChanged, which toggles both progress bars together and finishes with
 * RESULT_OK on success. The static instance is set in onCreate and cleared in onDestroy, and the
 * dialog, toast and request helpers use it as their context, so they need a live activity.
 */
package ru.tellevan.android.mttphone;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.tellevan.android.mttphone.core.MTTPhoneCore.RegistrationState;
import ru.tellevan.android.mttphone.ui.MTTViewFlipper;

public class FirstLoginActivity extends MTTThemeActivity {

	EditText loginField;
	EditText passwordField;
	ProgressBar loginProgress;
	boolean loginInProgress;

	EditText firstNameField;
	EditText middleNameField;
	EditText lastNameField;
	ProgressBar registerProgress;
	boolean registerInProgress;
	
	public static final int STEP_LOGIN = 0;
	public static final int STEP_REGISTER = 1;

	boolean nameFieldValid;
	boolean loginFieldValid;
	boolean passwordFieldValid;

	Button loginButton;
	Button registerButton;
	/**
	 * Cached enabled state of each button, kept equal to the widget's state by the change-only
	 * setters below.
	 */
	boolean loginButtonEnabled;
	boolean registerButtonEnabled;

	MTTViewFlipper viewFlipper;

	Animation nextInAnimation;
	Animation nextOutAnimation;
	private Animation prevInAnimation;
	private Animation prevOutAnimation;

	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 2;

	public final static int REQUEST_CODE_A = 343;
	public final static int REQUEST_CODE_B = 344;

	String supportMessage;
	public static final int DIALOG_ID = 0x11;

	public static FirstLoginActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_login_activity);

		ActivityTracker.track(this);

		supportMessage = getString(R.string.support_message);

		viewFlipper = (MTTViewFlipper) findViewById(R.id.first_login_view_flipper);
		
		nextInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        nextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        prevInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        prevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		instance = this;
		loginInProgress = false;

		registerInProgress = false;

		loginField = (EditText) findViewById(R.id.fl_login_phone_number);
		passwordField = (EditText) findViewById(R.id.fl_password_edit);
		loginProgress = (ProgressBar) findViewById(R.id.fl_login_progress);
		loginProgress.setVisibility(View.INVISIBLE);

		loginButton = (Button) findViewById(R.id.fl_login_button);
		loginButtonEnabled = false;
		// Flag and widget start out equal here, which setLoginButtonEnabled relies on when it
		// compares against the flag.
		loginButton.setEnabled(loginButtonEnabled);

		firstNameField = (EditText) findViewById(R.id.fl_first_name_edit);
		middleNameField = (EditText) findViewById(R.id.fl_middle_name_edit);
		lastNameField = (EditText) findViewById(R.id.fl_last_name_edit);
		registerProgress = (ProgressBar) findViewById(R.id.fl_register_progress);
		registerProgress.setVisibility(View.INVISIBLE);

		registerButton = (Button) findViewById(R.id.fl_register_button);
		registerButtonEnabled = false;
		registerButton.setEnabled(registerButtonEnabled);

		bindBackButton();
		bindSkipButton();
		bindLoginButton();
		bindTextLink();
		bindLoginTextWatchers();
		bindSubmitButton();
		bindRegisterButton();
		bindRegisterTextWatchers();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_ID falls through and returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID:
			dialog = buildDialog();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = true;
		MTTPhoneActivity phoneActivity = MTTPhoneActivity.getInstance();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first moves the flipper back one page with the reverse slide; only on the first
			// page, child 0, does it leave the screen.
			if (0 < viewFlipper.getDisplayedChild()) {
				if (viewFlipper != null) {
					viewFlipper.setInAnimation(prevInAnimation);
					viewFlipper.setOutAnimation(prevOutAnimation);
					viewFlipper.showPrevious();
				}
			} else {
				// Hides the keyboard, finishes, and then minimizes the phone activity when
				// getInstance returned one.
				hideKeyboard();
				finish();
				if (phoneActivity != null) {
					phoneActivity.minimize();
				}
			}
			break;
		case KeyEvent.KEYCODE_HOME:
			if (phoneActivity != null) {
				phoneActivity.minimize();
			}
			break;
		default:
			// Returning false lets the system handle every other key.
			used = false;
			break;
		}
		return used;
	}

	@Override
	public void onResume() {
		super.onResume();

		ActivityTracker.track(this);
	}

	private Dialog buildDialog() {
		// Uses the static instance as the dialog context, so this must run while the activity is
		// alive; the decor background is cleared so only the ok_dialog layout draws.
		Dialog dialog = new Dialog(FirstLoginActivity.instance);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ok_dialog);
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new DismissDialogListener(this, dialog));
		return dialog;
	}

	private void bindBackButton() {
		View backButton = findViewById(R.id.fl_back);
		backButton.setOnClickListener(new BackClickListener(this));
	}

	private void bindSkipButton() {
		View skipButton = findViewById(R.id.fl_skip);
		skipButton.setOnClickListener(new SkipClickListener(this));
	}

	private void bindLoginButton() {
		loginButton.setOnClickListener(new LoginClickListener(this));
	}

	private void bindLoginTextWatchers() {
		// Each watcher is built with its own step number, 0 for the login field and 1 for the
		// password field.
		loginField.addTextChangedListener(createTextWatcher(STEP_LOGIN));
		passwordField.addTextChangedListener(createTextWatcher(STEP_REGISTER));
	}

	private TextWatcher createTextWatcher(int step) {
		TextWatcher watcher = new LoginTextWatcher(this, step);
		return watcher;
	}

	private void bindRegisterButton() {
		registerButton.setOnClickListener(new RegisterClickListener(this));
	}

	private void bindRegisterTextWatchers() {
		// Register watchers are numbered 0, 1 and 2 for the first, middle and last name fields.
		firstNameField.addTextChangedListener(createRegisterTextWatcher(STEP_LOGIN));
		middleNameField.addTextChangedListener(createRegisterTextWatcher(STEP_REGISTER));
		lastNameField.addTextChangedListener(createRegisterTextWatcher(STEP_REGISTER + 1));
	}

	private TextWatcher createRegisterTextWatcher(int step) {
		TextWatcher watcher = new RegisterTextWatcher(this, step);
		return watcher;
	}

	private void setLoginButtonEnabled(boolean enabled) {
		// Calls setEnabled only when the requested state differs from the cached flag, so repeated
		// calls with the same value do nothing.
		if (loginButtonEnabled != enabled) {
			loginButton.setEnabled(enabled);
			loginButtonEnabled = enabled;
		}
	}

	private void setRegisterButtonEnabled(boolean enabled) {
		if (registerButtonEnabled != enabled) {
			registerButton.setEnabled(enabled);
			registerButtonEnabled = enabled;
		}
	}

	private static boolean isNotBlank(Editable editable) {
		// Whitespace-only text counts as blank: "   " trims to length 0 and returns false.
		return (editable.toString().trim().length() != 0);
	}

	private void bindTextLink() {
		TextView link = (TextView) findViewById(R.id.underline_txt);
		link.setOnClickListener(new LinkClickListener(this));
	}

	/**
	 * A ConfigException from the manager is logged and not rethrown, so the caller carries on
	 * whether or not the config loaded.
	 */
	private static void initFromConfig() {
		try {
			MTTPhoneManager phoneManager = MTTPhoneManager.getInstance();
			FirstLoginActivity activity = FirstLoginActivity.instance;
			phoneManager.initFromConfig();
		} catch (ConfigException e) {
			ru.tellevan.android.mttphone.core.Logger.error(e, "Error while initializing from config in first login activity");
		}
	}

	private void showNextPage() {
		if (viewFlipper != null) {
			viewFlipper.setInAnimation(nextInAnimation);
			viewFlipper.setOutAnimation(nextOutAnimation);
			viewFlipper.showNext();
		}
	}

	private void showPreviousPage() {
		if (viewFlipper != null) {
			viewFlipper.setInAnimation(prevInAnimation);
			viewFlipper.setOutAnimation(prevOutAnimation);
			viewFlipper.showPrevious();
		}
	}

	private static void sendRequestStatic(String submitEmail, String subject, String body) {
		// Passes submitEmail in both of the first two request slots, then submits with the static
		// instance as context.
		String action = AccountStorage.buildRequest(submitEmail, submitEmail, subject, body, instance);
		AccountStorage.submit(action, instance);
	}

	private void sendSupportSms() {
		AccountStorage.sendSms(instance, null, "883140*********", "", supportMessage);
	}

	Boolean toastPending = false;

	/**
	 * Shows the toast only when toastPending was set beforehand, then clears it, so each pending
	 * request gives at most one toast; the text is resolved through the static instance.
	 */
	final void showToast(int textId) {
		if (toastPending) {
			Toast.makeText(FirstLoginActivity.instance, FirstLoginActivity.instance.getString(textId),
					Toast.LENGTH_LONG).show();
			toastPending = false;
		}
	}

	public final void onRegistrationStateChanged(RegistrationState state) {
		// Both progress bars are toggled together whatever page is showing. On OK the account is
		// recorded through AccountUtils and RESULT_OK is set before finish so the caller receives
		// it.
		if (RegistrationState.OK == state) {
			loginProgress.setVisibility(View.INVISIBLE);
			registerProgress.setVisibility(View.INVISIBLE);
			AccountUtils.onRegistered(this);
			setResult(RESULT_OK);
			hideKeyboard();
			finish();
		} else if (RegistrationState.FAILED == state) {
			loginProgress.setVisibility(View.INVISIBLE);
			registerProgress.setVisibility(View.INVISIBLE);
			// A failure toast is considered only past the first flipper page; on page 0 the bars
			// are just hidden.
			if ((viewFlipper != null) && (0 < viewFlipper.getDisplayedChild()))
				showToast(R.string.error_login_incorrect);
		} else if (RegistrationState.IN_PROGRESS == state) {
			// While in progress both bars are shown; states other than OK, FAILED and IN_PROGRESS
			// change nothing.
			loginProgress.setVisibility(View.VISIBLE);
			registerProgress.setVisibility(View.VISIBLE);
		}
	}

	private void bindSubmitButton() {
		final Button submitButton = (Button) findViewById(R.id.fl_submit_contact_data);
		submitButton.setOnClickListener(new SubmitClickListener(this));
	}

	private void hideKeyboard() {
		// The window token comes from the focused view, so with nothing focused the call is
		// skipped and the keyboard stays as it is.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
