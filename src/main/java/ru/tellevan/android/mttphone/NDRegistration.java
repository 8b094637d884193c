/*
 * Runs a three-screen phone registration inside a ViewFlipper. The first screen collects a country
 * code, phone, e-mail, two passwords and an agreement tick, validates them and sends a
 * registration request. The number the server returns leads to the confirmation screen, where a
 * typed code is sent. On success an account record is stored and the last screen shows the
 * formatted number, whose buttons activate the account and open MTTPhoneActivity, optionally for a
 * test call. Input and the current step are written to preferences in onPause and reloaded in
 * onResume. Managed dialogs read the shared errorText and currentEditText, and the static flags
 * country_fragment_shown and confirm_shown steer the back key.
 */
package ru.tellevan.android.mttphone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.List;

import ru.tellevan.android.mttphone.event.Event;
import ru.tellevan.android.mttphone.event.SimpleEventDispatcher;
import ru.tellevan.android.mttphone.event.SimpleEventNode;
import ru.tellevan.android.mttphone.fragments.CountrySelectorFragment;
import ru.tellevan.android.mttphone.fragments.events.RegistrationSelectionData;
import ru.tellevan.android.mttphone.fragments.events.RegistrationSelectionEventListener;
import ru.tellevan.android.mttphone.json.JSONErrorData;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.MTTJSON;
import ru.tellevan.android.mttphone.json.confirmation.ConfirmationRequestData;
import ru.tellevan.android.mttphone.json.confirmation.ConfirmationRequestTask;
import ru.tellevan.android.mttphone.json.confirmation.ConfirmationResponse;
import ru.tellevan.android.mttphone.json.registration.RegistrationRequestData;
import ru.tellevan.android.mttphone.json.registration.RegistrationRequestTask;
import ru.tellevan.android.mttphone.json.registration.RegistrationResponse;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.system.ServiceStartAndSetupThread;
import ru.tellevan.android.mttphone.ui.EditTextCheckErrorListener;
import ru.tellevan.android.mttphone.ui.EmailEditTextCheckable;
import ru.tellevan.android.mttphone.ui.ErrorCheckable;
import ru.tellevan.android.mttphone.ui.PasswordEditText;
import ru.tellevan.android.mttphone.ui.PasswordRepeatedEditTextCheckable;
import ru.tellevan.android.mttphone.ui.PhoneEditTextCheckable;
import ru.tellevan.android.mttphone.ui.PhoneEditTextCheckableWithCode;
import ru.tellevan.android.mttphone.ui.PictureButton;
import ru.tellevan.android.mttphone.ui.TextViewCheckable;

public class NDRegistration extends MTTActivity implements CountryListInterface {

	/**
	 * Result codes passed to the caller through setActivityResult; RESULT_DEFAULT has the same
	 * value, -1, as Activity.RESULT_OK.
	 */
	public static final int RESULT_DEFAULT = -1;
	public static final int RESULT_START_FIRST_LAUNCH_ACTIVITY = 713;
	public static final int RESULT_DO_NOTHING = 714;
	public static final int RESULT_TEST_CALL = 722;
	/**
	 * Marks "no account created yet": activateAccountAndSetFirstLaunchCompleted activates nothing
	 * while newAccountId holds it, and cleanUp resets to it.
	 */
	public static final int DEFAULT_NEW_ACCOUNT_ID = -200;

	/**
	 * Ids for managed dialogs given to showDialog; onCreateDialog builds each one, and
	 * onPrepareDialog refreshes the text of the two whose message varies.
	 */
	private final static int FIRST_STEP_ERRORS = 796;
	private final static int CONFIRMATION_ERROR_DIALOG = 795;
	private final static int AGREEMENT_ERROR_DIALOG = 797;
	private final static int NO_CONNECTION_DIALOG = 798;
	private final static int SERVICE_ERROR_DIALOG = 799;
	private final static int CUSTOM_TEXT_DIALOG = 800;
	
	/**
	 * Flipper index of the third (final) screen; restoreUserInputState fills in the phone text
	 * before jumping to it.
	 */
	private final int LAST_REGISTRATION_SCREEN_INDEX = 2;
	/**
	 * Number used by the demo request, and also the prefix of the default account login that
	 * numberConfirmationSuccess looks for.
	 */
	private final String DEMO_YOUMAGIC_NUMBER = "883140";
	/**
	 * When true, both continue buttons skip the network and call the pseudo methods instead.
	 */
	private final Boolean demoMode = false;

	Button countries;
	//First and second screen
	private Button continueFirstButton;
	private Button continueFirstBottomButton;
	private Button continueSecondButton;

	private PhoneEditTextCheckableWithCode codeText;
	private EmailEditTextCheckable e_mailText;
	private PasswordEditText passwordText;
	private EditText confirmationCodeText;
	private TextViewCheckable userAgreement;
	private ViewFlipper flipper;
	/**
	 * Assigned near the end of onCreate; the click listeners read it only when clicked, which is
	 * after onCreate has returned.
	 */
	private SimpleAsyncTaskCallback<Either<RegistrationResponse,List<JSONParserError>>>
	registrationCallback;
	/**
	 * Number returned by the registration server; an empty string means none yet. It is persisted
	 * by saveUserInputState.
	 */
	private String youMagicNumber;
	private NDHeader firstStepHeader;
	private NDHeader secondStepHeader;
	private SimpleAsyncTaskCallback<Either<ConfirmationResponse,List<JSONParserError>>>
	confirmationCallback;
	private PasswordRepeatedEditTextCheckable passwordRepeatedText;
	private Context context;
	/**
	 * Id of the account stored after confirmation, or DEFAULT_NEW_ACCOUNT_ID when none was stored.
	 */
	private int newAccountId = DEFAULT_NEW_ACCOUNT_ID;
	private ServiceStartAndSetupThread serviceSetupThread;
	private Dialog serviceErrorDialog;

	/**
	 * Recomputed in each onResume from the stored preference, so requests use the current server
	 * address.
	 */
	private String JSON_URL;
	private String jsonServerError;

	private Animation pushLeftInAnimation;
	private Animation pushLeftOutAnimation;
	private Button okButton;

	private String country_loc = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

	/**
	 * Mirrors the last value passed to setResult.
	 */
	private int activityResult = RESULT_DEFAULT;

	/**
	 * Called when a country is picked in the selector. It stores the name for the preferences,
	 * puts the code in the code field, shows the name, enables the phone field, shows the form
	 * again and hides the soft keyboard. Setting the code text also fires the code watcher, and
	 * the explicit setText on countryView afterwards makes the picked name win.
	 */
	@Override
	public void callbackMethod (String phoneCode, String country_name)
	{
		country_loc=country_name;
		if (codeView != null)
			codeView.setText(phoneCode);

		if (countryView != null)
		{
			countryView.setText(country_name);
			phoneFieldView.setEnabled(true);

			phoneFieldView.requestFocus();

		}
		setEnabledCountries(true);
		phoneFieldView.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(phoneFieldView.getWindowToken(),0);   
		
	}
	
	/**
	 * Toggles the country button and the form content together; INVISIBLE keeps the form's layout
	 * space while the selector fragment covers it.
	 */
	public void setEnabledCountries(boolean val) {
        countries.setEnabled(val);
        int visibility = val?View.VISIBLE:View.INVISIBLE;
		reg_view.setVisibility(visibility);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_registration);
		
		reg_view = findViewById(R.id.reg1_content);
		
		// Called before the fragment is created and before the code watcher, both of which look
		// countries up.
		CountrySelectorFragment.initArrays(this);
		// Registration of EventListeners to Dispatcher
		eventNode = new SimpleEventNode();
		eventNode.addEventDispatcher(dispatcher);
		
		eventNode.addEventListener(countrySelectionListener);		
		
		context = getApplicationContext();
		
		countryView = (TextView)findViewById (R.id.country_text);

		// One fragment instance is reused for every add, remove and hide below.
		firstFragment = new CountrySelectorFragment(this);
		
		codeView=(PhoneEditTextCheckableWithCode)findViewById(R.id.country_code_field);

		codeView.requestFocus();
		
        // Maps each edit of the code to a country. A match shows the name, enables the phone field
        // and moves focus to it; no match disables the phone field and shows the "choose" prompt.
        // So a phone number can only be typed once the code names a country.
        codeView.addTextChangedListener(new TextWatcher() {        	
        
        	public void onTextChanged(CharSequence  s, int start, int before, int count) {
        		
        		// An empty result means no country has this code.
        		String s1 = firstFragment.getCountryByCode(""+s);
        		if (!s1.equals(""))
        		{

        			countryView.setText(s1);
        			phoneFieldView.setEnabled(true);
        			phoneFieldView.requestFocus();
        		}
        		else
        		{

        			phoneFieldView.setEnabled(false);
        			countryView.setText(mContext.getString(R.string.mttphone_registration_choose));

        		}
        	}          
        	       

        	public void  beforeTextChanged (CharSequence s, int start, int count, int after){
        		
        	}
        	public void  afterTextChanged (Editable s){}

        });
        
        phoneFieldView = (PhoneEditTextCheckable)findViewById(R.id.phone_field);
        // Stays disabled until the code watcher or callbackMethod finds a country.
        phoneFieldView.setEnabled(false);
		
        countries = (Button) findViewById(R.id.country_button);
		// Overlays the selector into fragment_container and sets the flag that both the back key
		// and the continue buttons check to remove it.
		countries.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				setEnabledCountries(false);
				country_fragment_shown = true;
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fragment_container, firstFragment).commit();

			}
		});
        
		TextView regText = (TextView)findViewById(R.id.confirmation_text);
		// Makes links in the confirmation text respond to taps.
		regText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Generic message shown whenever a response cannot be parsed.
		jsonServerError = getString(R.string.json_server_error);

		flipper = (ViewFlipper)findViewById(R.id.view_flipper);

		e_mailText = (EmailEditTextCheckable)findViewById(R.id.e_mail);
		passwordText = (PasswordEditText)findViewById(R.id.password);
		passwordRepeatedText = (PasswordRepeatedEditTextCheckable)findViewById(R.id.password_repeated);
		confirmationCodeText = (EditText)findViewById(R.id.confirmation_code);

		codeView.setEditTextCheckErrorListener(countryCodeErrorListener);
		phoneFieldView.setEditTextCheckErrorListener(phoneFieldErrorListener);
		e_mailText.setEditTextCheckErrorListener(emailErrorListener);
		passwordText.setEditTextCheckErrorListener(passwordErrorListener);
		passwordRepeatedText.setEditTextCheckErrorListener(passwordRepeatedErrorListener);
		// Gives the repeated-password field the first password field so it can compare the two.
		passwordRepeatedText.setPasswordText(passwordText);

		userAgreement = (TextViewCheckable)findViewById(R.id.confirmation_checkbox);
		//set checkable view error message
		userAgreement.setErrorMessage(getString(R.string.registration_error_need_confirmation));

		// The order here is the order of messages in the combined error dialog.
		firstScreenCheckables = new ErrorCheckable [] {
				codeView, phoneFieldView, e_mailText,
				passwordText, passwordRepeatedText, userAgreement };

		// Both continue buttons on the first screen share continue_list.
		continueFirstButton = (Button)((ViewGroup)findViewById(R.id.step1))
				.findViewById(R.id.done_button);
		continueFirstBottomButton = (Button)((ViewGroup)findViewById(R.id.step1))
				.findViewById(R.id.first_step_continue);
		continueSecondButton = (Button)findViewById(R.id.second_step_continue);
		okButton = (Button) findViewById(R.id.third_step_ok);
		
		pushLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		pushLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		
		firstStepHeader = (NDHeader)((ViewGroup)findViewById(R.id.step1)).findViewById(R.id.header);
		secondStepHeader = (NDHeader)((ViewGroup)findViewById(R.id.step2)).findViewById(R.id.header);
		
		userAgreement.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				setUserAgreementSelected();
			}
		});

		// Linkify finds links in the agreement text and the movement method makes them clickable;
		// a plain tap toggles the selected state through setUserAgreementSelected.
		Linkify.addLinks(userAgreement, Linkify.ALL);
		userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		
		// First-screen submit: closes the selector, checks the connection, gathers every field
		// error and either shows them in one dialog or sends the registration request.
		View.OnClickListener continue_list =  new OnClickListener() {
			
			public void onClick(View v) {	

				// Removes the overlaid selector so the form is visible again.
				if (country_fragment_shown)
				{
					country_fragment_shown = false;
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(firstFragment).commit();
				}

				setEnabledCountries(true);
				


				// Checked before validation, so without a connection no field errors are shown at
				// all.
				if (!NetworkManager.isInternetConnectionEnabled(mContext))
				{
					showDialog(NO_CONNECTION_DIALOG);
					return;
				}

				// Joins non-empty messages with newlines; two failing fields with "A" and "B" give
				// "A\nB". An empty result means all fields passed.
				String sumErrors = "";
				for (ErrorCheckable checkable : firstScreenCheckables) {
					String error = checkable.getError();
					if (error.length() > 0) {
						if (sumErrors.length()>0) {
							sumErrors = sumErrors + "\n";
						}
						sumErrors = sumErrors + checkable.getError();
					}					
				}
				if(sumErrors.length() == 0) {
					//perform http request in asyncTask
					if (demoMode) {
						pseudoJSONPhoneRequest(true);
					} else {
						if (NetworkManager.isInternetConnectionEnabled(mContext)) {
							// Prevents a second request while one is pending; the callback enables
							// it again only on failure.
							continueFirstButton.setEnabled(false);
							// Code and number are joined as typed, e.g. "44" and " 1234 " give
							// "441234".
							String phone = codeView.getText().toString().trim() +
									phoneFieldView.getText().toString().trim();
							String email = e_mailText.getText().toString().trim();
							String password = passwordText.getText().toString().trim();
							RegistrationRequestData data = new RegistrationRequestData
									(phone,email,password,JSON_URL);
							firstStepHeader.setProgressBarVisible(true);
							// Store phone number without + sign
							String phone_no_plus = getPhoneNoPlus();
							PhonePreferenceManager.putString(
									R.string.pref_phone_no_plus, phone_no_plus, context);
							PhonePreferenceManager.putString(R.string.pref_country_location, country_loc, context);
							
							// Disabling all editable fields; the callback enables them back
							phoneFieldView.setEnabled(false);
							e_mailText.setEnabled(false);
							passwordText.setEnabled(false);
							passwordRepeatedText.setEnabled(false);
							userAgreement.setEnabled(false);
							// Makes the next back key restore the saved input instead of
							// finishing.
							confirm_shown = true;
							continueFirstBottomButton.setEnabled(false);
							// The reply is delivered to registrationCallback, which enables the
							// fields again.
							new RegistrationRequestTask(registrationCallback,data).execute();
						} else {							
							showDialog(NO_CONNECTION_DIALOG);
						}
					}
				} else {
					// onPrepareDialog copies errorText into the dialog before every showing, so
					// the dialog built once always shows the current list.
					errorText = sumErrors;
					showDialog(FIRST_STEP_ERRORS);
				}
			}
		};
		
		//Handling first step's action listeners
		continueFirstButton.setOnClickListener(continue_list);
		continueFirstBottomButton.setOnClickListener(continue_list);

		//Confirmation request from server
		continueSecondButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (demoMode) {
					pseudoJSONConfirmation(true);
				} else {
					if (NetworkManager.isInternetConnectionEnabled(mContext)) {
						continueSecondButton.setEnabled(false);
						String confirmationCode = confirmationCodeText.getText().toString().trim();
						ConfirmationRequestData data = new ConfirmationRequestData
								(youMagicNumber, confirmationCode, JSON_URL);
						secondStepHeader.setProgressBarVisible(true);
						confirmationCodeText.setEnabled(false);
						new ConfirmationRequestTask(confirmationCallback,data).execute();						
					} else {
						showDialog(NO_CONNECTION_DIALOG);
					}
				} 
			}			
		});
		// Back from the confirmation screen: reloads the saved input, which also moves the flipper
		// to the saved step. The first-launch check runs after RESULT_DO_NOTHING is set, so on a
		// first launch the result ends as RESULT_START_FIRST_LAUNCH_ACTIVITY.
		View.OnClickListener cleanUpAndFinishClickListener = new OnClickListener() {
			public void onClick(View v) {
				setActivityResult(RESULT_DO_NOTHING);
				restoreUserInputState();
				setStartFirstLaunchResultIfFirstLaunch();
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction()
			    .setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out)
			    .hide(firstFragment)			    
			    .commit();
			}
		};
		ViewGroup secondStepView = (ViewGroup)findViewById(R.id.step2);
		PictureButton backButton =
				(PictureButton)secondStepView.findViewById(R.id.back_button);
		backButton.setOnClickListener(cleanUpAndFinishClickListener);
		
		Button testCall = (Button)findViewById(R.id.third_step_test_call);
		// With a live phone activity the test call is asked of it directly and this screen
		// finishes back to it; otherwise that activity is started with the test-call extra. Both
		// branches activate the account and clear the saved input first.
		testCall.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (MTTPhoneActivity.isInstanciated()) {
					setActivityResult(RESULT_TEST_CALL);
					MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
					// Without a connection only a toast appears; activation and finish still go
					// ahead.
					if (NetworkManager.isInternetConnectionEnabled(mContext)) {
						phoneActivity.requestTestCall();
					} else {						
						Toast.makeText(mContext, 
								mContext.getString(R.string.test_call_connection_error),
								Toast.LENGTH_LONG).show();
					}
					activateAccountAndSetFirstLaunchCompletedCleanUp();
					finish();
				}
				else {
		        	activateAccountAndSetFirstLaunchCompletedCleanUp();
		        	startMTTPhoneActivityWithTestCall();
		        	finish();		        	
				}
			}
		});
		
		// Same two branches as the test call, without the call.
		okButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (MTTPhoneActivity.isInstanciated()) {
					setActivityResult(RESULT_DEFAULT);
					activateAccountAndSetFirstLaunchCompletedCleanUp();
					finish();
				}
				else {
					activateAccountAndSetFirstLaunchCompletedCleanUp();
					startMTTPhoneActivity();
					finish();
				} 
			}
		});
		
		// Re-enables the first-screen fields. Branch A is the server's answer: a number moves on
		// to confirmation, an error text is shown in the service error dialog. Branch B is a list
		// of parse errors, which are stored and reported with the generic server message.
		registrationCallback = new SimpleAsyncTaskCallback<Either<RegistrationResponse,
		List<JSONParserError>>>() {

			public void onTaskResult(
					Either<RegistrationResponse, List<JSONParserError>> result) {
				firstStepHeader.setProgressBarVisible(false);
				phoneFieldView.setEnabled(true);
				e_mailText.setEnabled(true);
				passwordText.setEnabled(true);
				passwordRepeatedText.setEnabled(true);
				userAgreement.setEnabled(true);
				
				if (result.isA()) {
					RegistrationResponse response =
							new RegistrationResponse
							(result.getA().getNumber(),result.getA().getError());
					if(response.isNumber()) {
						numberRequestSuccess(response.getNumber());
					} else {
						continueFirstButton.setEnabled(true);
						numberRequestError(response.getError());
					}
				} else {
					JSONErrorData.storeErrorData(result,mContext);
					numberRequestError(jsonServerError);
					continueFirstButton.setEnabled(true);
				}
			}
			
		};
		
		// Same shape for the confirmation reply; a rejected code shows the wrong-code dialog, and
		// parse errors reuse the service error dialog.
		confirmationCallback = new SimpleAsyncTaskCallback<Either<ConfirmationResponse,
		List<JSONParserError>>>() {

			public void onTaskResult(
					Either<ConfirmationResponse, List<JSONParserError>> result) {
				secondStepHeader.setProgressBarVisible(false);
				confirmationCodeText.setEnabled(true);
				if (result.isA()) {
					if(result.getA().isSuccess()) {
						numberConfirmationSuccess();
					} else {
						continueSecondButton.setEnabled(true);
						numberConfirmationError();
					}
				} else {
					JSONErrorData.storeErrorData(result,mContext);
					numberRequestError(jsonServerError);
					continueSecondButton.setEnabled(true);
				}
			}
		};
		}

		/**
		 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task forward and closes the
		 * activities above it.
		 */
		private void startMTTPhoneActivity() {
		        	Intent phoneIntent = new Intent(this,MTTPhoneActivity.class);
		        	phoneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	startActivity(phoneIntent);
		}

	private void startMTTPhoneActivityWithTestCall() {
		Log.d("CRI", "starting phone activity to make test call");
		Intent phoneIntent = new Intent(this,MTTPhoneActivity.class);
		// Extra that tells the started phone activity to place a test call.
		phoneIntent.putExtra("make_test_call", true);
		phoneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(phoneIntent);
	}
	

	/**
	 * Text shared between the listeners that set it and the dialog callbacks that display it.
	 */
	private String errorText;

	/**
	 * Each field listener records its message and its field, then shows CUSTOM_TEXT_DIALOG, whose
	 * buttons clear or refocus that field.
	 */
	private EditTextCheckErrorListener countryCodeErrorListener =
			new EditTextCheckErrorListener() {
		public void onEditTextCheckError(String errorMessage) {
			errorText = errorMessage;
			currentEditText = codeView;
			showDialog(CUSTOM_TEXT_DIALOG);

		}
	};

	private EditTextCheckErrorListener phoneFieldErrorListener =
			new EditTextCheckErrorListener() {
		public void onEditTextCheckError(String errorMessage) {
			errorText = errorMessage;
			currentEditText = phoneFieldView;
			showDialog(CUSTOM_TEXT_DIALOG);
		}
	};

	private EditTextCheckErrorListener passwordErrorListener =
			new EditTextCheckErrorListener() {
		public void onEditTextCheckError(String errorMessage) {
			errorText = errorMessage;
			currentEditText = passwordText;
			showDialog(CUSTOM_TEXT_DIALOG);
		}
	};

	private EditTextCheckErrorListener emailErrorListener =
			new EditTextCheckErrorListener() {
		public void onEditTextCheckError(String errorMessage) {
			errorText = errorMessage;
			currentEditText = e_mailText;
			showDialog(CUSTOM_TEXT_DIALOG);
		}
	};

	private EditTextCheckErrorListener passwordRepeatedErrorListener =
			new EditTextCheckErrorListener() {
		public void onEditTextCheckError(String errorMessage) {
			errorText = errorMessage;
			currentEditText = passwordRepeatedText;
		}
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case FIRST_STEP_ERRORS:
			TextView view = (TextView)dialog.findViewById(R.id.error_text);
			view.setText(errorText);
			break;
		case CUSTOM_TEXT_DIALOG:
			((EditTextDialog)dialog).setText(errorText);
			((EditTextDialog)dialog).setEditText(currentEditText);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case FIRST_STEP_ERRORS:
			dialog = getSimpleErrorDialog("");
			break;
		case CUSTOM_TEXT_DIALOG:
			dialog = new EditTextDialog(this);
			break;
		case CONFIRMATION_ERROR_DIALOG:
			dialog = getSimpleErrorDialog(R.string.registration_error_wrong_code);
			break;
		case AGREEMENT_ERROR_DIALOG:
			dialog = getSimpleErrorDialog(R.string.registration_error_need_confirmation);
			break;
		case NO_CONNECTION_DIALOG:
			dialog = getSimpleErrorDialog(R.string.registration_error_no_connection);
			break;
		case SERVICE_ERROR_DIALOG:
			dialog = serviceErrorDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Error dialog for one field: "clean up" empties and focuses the field, "correct" only focuses
	 * it. setEditText must be called before a button is pressed.
	 */
	private class EditTextDialog extends Dialog {
		
		private EditText editText;

		public EditTextDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.registration_error_dialog);
			// Removes the window's default background so only the layout's own drawing shows.
			getWindow().getDecorView().setBackgroundDrawable(null);
			
			TextView view = (TextView)findViewById(R.id.error_text);
			view.setText(errorText);
			
			Button button = (Button)findViewById(R.id.cleanup_btn);
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					editText.setText("");
					editText.requestFocus();
					dismiss();
				}
			});
			
			button = (Button)findViewById(R.id.correct_btn);
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					editText.requestFocus();
					dismiss();
				}
			});
		}
		
		public void setText(String text) {
			TextView textView = (TextView)findViewById(R.id.error_text);
			textView.setText(text);
		}
		
		public void setEditText(EditText editText) {
			this.editText = editText;
		}
	}
	

	/**
	 * Resolves a string resource and delegates to the text version.
	 */
	private Dialog getSimpleErrorDialog(int id) {
		String errorText = getString(id);
		return getSimpleErrorDialog(errorText);
	}

	/**
	 * Builds an untitled dialog whose OK button dismisses it; dismissing keeps the object, so a
	 * managed dialog can be shown again.
	 */
	private Dialog getSimpleErrorDialog(String text){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.simple_error_dialog);
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		TextView textView = (TextView)dialog.findViewById(R.id.error_text);
		textView.setText(text);
		Button button = (Button)dialog.findViewById(R.id.ok_btn);
		button.setOnClickListener(new OnClickListener() {						
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		return dialog;
	}

	/**
	 * The selected state stands for the agreement being accepted; each tap flips it.
	 */
	public void setUserAgreementSelected() {
		userAgreement.setSelected(!userAgreement.isSelected());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuManager().removeAllMenuItems();
		getMenuManager().setHelpTag(null);
		return true;
	}
	
	/**
	 * Demo replacement for the registration request.
	 */
	private void pseudoJSONPhoneRequest(Boolean success) {
		if (success)
			numberRequestSuccess(DEMO_YOUMAGIC_NUMBER);
		else
			numberRequestError("");
	}
	
	private void pseudoJSONConfirmation(Boolean success) {
		if (success)
			numberConfirmationSuccess();
		else
			numberConfirmationError();
	}
	
	/**
	 * Keeps the number, saves the input and advances to the confirmation screen. The step saved
	 * here is the screen still shown, the first; the later onPause call records the confirmation
	 * screen.
	 */
	private void numberRequestSuccess(String youMagicNumber) {
		this.youMagicNumber = youMagicNumber;
		saveUserInputState();
		nextScreen();
	}


	/**
	 * Step and number are saved only once a number exists, so before registration the stored step
	 * keeps its earlier value; the field texts and account id are saved every time.
	 */
	private void saveUserInputState() {
		if (youMagicNumber.length() != 0) {
			PhonePreferenceManager.setFastRegistrationStep(this, flipper.getDisplayedChild());
			PhonePreferenceManager.setFastRegistrationYouMagicPhone(this, youMagicNumber);
		}
		PhonePreferenceManager.saveFastRegistrationCodePhoneEmailAndPasswords(
					this,codeView,phoneFieldView,e_mailText,passwordText,passwordRepeatedText,newAccountId);
		continueFirstBottomButton.setEnabled(true);
	}

	/**
	 * The message is the service error text followed by the quoted corrected description, e.g.
	 * "Line buisy" becomes the prefix plus "\"Line busy\"".
	 */
	private void numberRequestError(String errorDescription) {
		String serviceError = getString(R.string.service_error);
		serviceErrorDialog =
				getSimpleErrorDialog(serviceError + "\"" + fixSyntaxError(errorDescription) + "\"");
		// Drops the activity's copy of an earlier error, so onCreateDialog takes this one.
		removeDialog(SERVICE_ERROR_DIALOG);
		showDialog(SERVICE_ERROR_DIALOG);
	}

	/** Removes mistakes in error messages from server. 
	 */
	private String fixSyntaxError(String input) {
		String output = input;
		if (input.contains("buisy"))
			output = input.replace("buisy", "busy");
		if (input.contains("Phone number not set"))
			output = getString(R.string.registration_error_phone_number_not_set);
		return output;
	}

	/**
	 * On a first launch initializes the app and the phone manager from configuration. Then the
	 * first account named with the default name decides what is stored: a demo login is deleted
	 * and a new default-named account created; any other login leaves it and adds an account named
	 * after the number. With no default-named account, newAccountId is left unchanged.
	 */
	private void numberConfirmationSuccess() {
		if (PhonePreferenceManager.isFirstLaunch(this)) {
			Initialization.initialization(this);
			try {
			MTTPhoneManager phoneManager = MTTPhoneManager.getInstance();	
				if (phoneManager != null)
					phoneManager.initFromConf(this);
			} catch (MTTPhoneException e) {}
		}
		
		// Saving  new account data
		List<AccountItem> datas = AccountData.getAccountDatasFromBD(this);
		for (AccountItem currentData : datas) {
			if (!currentData.getName().equals(getString(R.string.default_account_name))) {
				continue;
			} else {
				// Removing default account
				String login = currentData.getLogin();
				int id = currentData.getId();
				// The demo login is the demo number followed by nine asterisks.
				if(login.equals(DEMO_YOUMAGIC_NUMBER+ "*********")) {
					AccountData.deleteAccountDataFromBD(id);
					// Saving new account
					newAccountId = AccountData.saveNewAccountDataToBD(
						getString(R.string.default_account_name),
						youMagicNumber,
						getString(R.string.default_voip_domain),
						passwordText.getText().toString(),
						this);
				} else {
					newAccountId = AccountData.saveNewAccountDataToBD(
							youMagicNumber,
							youMagicNumber,
							getString(R.string.default_voip_domain),
							passwordText.getText().toString(),
							this);
				}
				break;
			}
		}

		// Without a number the flow returns to the first screen instead of advancing.
		if (youMagicNumber == null || youMagicNumber.length() == 0) {
			flipper.setDisplayedChild(0);
			return;
		} else {
				setupThirdScreenWithYouMagicNumber();
				
				// Hides the keyboard opened for the confirmation code before showing the final
				// screen.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				if (confirmationCodeText != null) 
					imm.hideSoftInputFromWindow(confirmationCodeText.getWindowToken(), 0);   
				
				nextScreen();
		}
	}

	/**
	 * Adds a leading "+" when missing, e.g. "123" becomes "+123", then formats it with the
	 * beautifier's formats; an empty number stays empty before formatting.
	 */
	private void setupThirdScreenWithYouMagicNumber() {
		String youMagicNumberBeautified = (youMagicNumber.length() == 0)? ""
				: (youMagicNumber.charAt(0) == '+')? youMagicNumber : "+" + youMagicNumber;
		youMagicNumberBeautified =  TelephoneNumberBeautifier.beautify(youMagicNumberBeautified, TelephoneNumberBeautifier.mttFreePhoneFormats);
		TextView phoneText = (TextView)findViewById(R.id.registred_phone);
		phoneText.setText(youMagicNumberBeautified);
	}

	/**
	 * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end out of the bold span.
	 */
	public static void setBoldTextSpan (Spannable s, int start, int end) {
		StyleSpan normalText = new StyleSpan(Typeface.BOLD);
		s.setSpan(normalText, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Scale is relative to the current size, e.g. 1.5f draws the range at 150%.
	 */
	public static void setTextScaleSpan (Spannable s, float scale, int start, int end) {
		RelativeSizeSpan scaleSpan = new RelativeSizeSpan(scale);
		s.setSpan(scaleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void numberConfirmationError() {
		// Skips the dialog when the reply arrives after the activity has started finishing.
		if(!isFinishing()) {
			showDialog(CONFIRMATION_ERROR_DIALOG);
		}
	}
	
	/**
	 * Activation must come first: it reads newAccountId, which cleanUp resets to the default.
	 */
	private void activateAccountAndSetFirstLaunchCompletedCleanUp() {
		activateAccountAndSetFirstLaunchCompleted();
		cleanUp();
	}

	private void activateAccountAndSetFirstLaunchCompleted() {	
		// Always marks the first launch as done; the account becomes current only when one was
		// stored.
		PhonePreferenceManager.firstLaunchCompleted(this);
		if (newAccountId != DEFAULT_NEW_ACCOUNT_ID) {
			AccountData.setCurrentAccountId(newAccountId, this);
			AccountData.setAccountDataToPreferencesAndInit(
					AccountData.loadAccountData(newAccountId,this), this);
		}
	}
	
	/**
	 * Empties the fields, number, account id and the stored fast-registration data, so later saves
	 * store blank values.
	 */
	private void cleanUp() {
		codeView.setText("");
		phoneFieldView.setText("");
		e_mailText.setText("");
		passwordText.setText("");
		passwordRepeatedText.setText("");
		confirmationCodeText.setText("");
		youMagicNumber = "";
		newAccountId = DEFAULT_NEW_ACCOUNT_ID;
		continueFirstBottomButton.setEnabled(true);
		PhonePreferenceManager.cleanFastRegistrationData(this);
	}
	
	private void cleanUpAndFinish() {
		cleanUp();
		setStartFirstLaunchResultIfFirstLaunch();
		finish();
	}
	
	/**
	 * Sets the slide-left animations before each advance to the next flipper child.
	 */
	private void nextScreen() {

		flipper.setInAnimation(pushLeftInAnimation);
		flipper.setOutAnimation(pushLeftOutAnimation);
		flipper.showNext();
		
	}

	private RegistrationSelectionEventListener countrySelectionListener = 
			new RegistrationSelectionEventListener() {
		
		public void onEventReceived(Event<RegistrationSelectionData> event) {
			if (event.getData().isCountrySelection()) {

			}
		}
	};
	TextView countryView;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setEnabledCountries(true);

		if (country_fragment_shown)
		{
			country_fragment_shown = false;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(firstFragment).commit();
		
			return true;
		}
		else
		{
			if (confirm_shown)
			{
				confirm_shown = false;
				
				setActivityResult(RESULT_DO_NOTHING);
				restoreUserInputState();
				setStartFirstLaunchResultIfFirstLaunch();
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction()
			    .setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out)
			    .hide(firstFragment)			    
			    .commit();
				return true;
			}
		}


			saveUserInputState();
			setStartFirstLaunchResultIfFirstLaunch();
			// On a first launch the result stays RESULT_START_FIRST_LAUNCH_ACTIVITY, set just
			// above.
			if (!PhonePreferenceManager.isFirstLaunch(this)) {
				setActivityResult(RESULT_DO_NOTHING);
			}
			finish();
			return true;
		}
		return false;
	}
	
	private void setStartFirstLaunchResultIfFirstLaunch()  {
		if (PhonePreferenceManager.isFirstLaunch(this)) {
			setActivityResult(RESULT_START_FIRST_LAUNCH_ACTIVITY);
		}
	}
	
	/**
	 * Keeps the local copy in step with the result given to Activity.setResult.
	 */
	private void setActivityResult(int result) {
		activityResult = result;
		super.setResult(result);
	}

	@Override
	protected void onPause() {	
		saveUserInputState();
		super.onPause();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		ScreenOrientation.setProperScreenOrientation(this);
		JSON_URL = MTTJSON.getJsonURL(PhonePreferenceManager.getJsonUrl(this));
		restoreUserInputState();
		
		if (!MTTPhoneService.isReady()) {
			serviceSetupThread = new ServiceStartAndSetupThread(this);
			serviceSetupThread.startServiceAndSetup(this);
		}
	}
	
	/**
	 * Reloads every field, the number and the account id from preferences, then shows the saved
	 * step; at the final step the phone text is filled before the flipper jumps there. Setting the
	 * code text also fires the code watcher.
	 */
	private void restoreUserInputState() {
		youMagicNumber = PhonePreferenceManager.getFastRegistrationYouMagicPhone(this);
		String code = PhonePreferenceManager.getFastRegistrationCountryCode(this);
		String phone = PhonePreferenceManager.getFastRegistrationOwnPhone(this);
		String email = PhonePreferenceManager.getFastRegistrationEmail(this);
		String password = PhonePreferenceManager.getFastRegistrationPassword(this);
		String passwordRepeated = PhonePreferenceManager.getFastRegistrationPasswordRepeated(this);
		String confirmationCode = PhonePreferenceManager.getFastRegistrationConfirmationCode(this);
		newAccountId = PhonePreferenceManager.getFastRegistrationNewAccountId(this);
		
		continueFirstBottomButton.setEnabled(true);
		
		codeView.setText(code);
		phoneFieldView.setText(phone);
		e_mailText.setText(email);
		passwordText.setText(password);
		passwordRepeatedText.setText(passwordRepeated);
		confirmationCodeText.setText(confirmationCode);
		int registrationStep = PhonePreferenceManager.getFastRegistrationStep(this);
		if (registrationStep == LAST_REGISTRATION_SCREEN_INDEX) {
			setupThirdScreenWithYouMagicNumber();
		}
		flipper.setDisplayedChild(registrationStep);
	}
	
	private SimpleEventDispatcher<RegistrationSelectionData> dispatcher =
			new SimpleEventDispatcher<RegistrationSelectionData>();
	private SimpleEventNode eventNode = null;
	View reg_view;

	private EditText currentEditText;
	private ErrorCheckable[] firstScreenCheckables;
	/**
	 * Static, so both flags are shared by every instance and outlive the activity object within
	 * the process.
	 */
	public static boolean country_fragment_shown = false;
	public static boolean confirm_shown = false;
	PhoneEditTextCheckableWithCode codeView = null;
	PhoneEditTextCheckable phoneFieldView = null;
	CountrySelectorFragment firstFragment = null;
	
	/**
	 * Joins the raw code with the trimmed number and hands the result to
	 * TelephoneNumber.uniformNoPlus.
	 */
	private String getPhoneNoPlus() {
		String phone_no_plus_code = codeView.getText().toString();
		String phone_no_plus_number = phoneFieldView.getText().toString().trim();
		return TelephoneNumber.uniformNoPlus
				(phone_no_plus_code + phone_no_plus_number);
	}
}
