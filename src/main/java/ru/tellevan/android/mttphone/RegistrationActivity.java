package ru.tellevan.android.mttphone;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Registration activity for a phone number.
 */
public class RegistrationActivity extends MTTActivity {

  /** An index of the first page of a vewflipper screen. */
  private static final int STEP_PHONE = 0;
  /** An index of the second page of a vewflipper screen. */
  private static final int STEP_CODE = 1;
  /** An index of the third page of a vewflipper screen. */
  private static final int STEP_CONFIRM = STEP_CODE + 1;
  /** An index of the fourth page of a vewflipper screen. */
  private static final int STEP_DONE = STEP_CODE + 2;
  /**
   * Evaluates to 2, one past STEP_CODE.
   */
  private final int stepCount = STEP_CODE + 1;
  /** Indicates success of the registration. */
  public static final int RESULT_REGISTERED = 713;
  /** Indicates termination without the registartion. */
  public static final int RESULT_CANCELLED = 714;
  /** Registration type code. */
  private final String typeCode = "1";
  /** Default code value. */
  private final String defaultCode = "0";
  /** Special registration code. */
  private final String fixedCode = "883140";
  /** Pending request flag; always false. */
  final Boolean pendingFlag = false;
  /** A handler for current registration request. */
  int requestId = NO_REQUEST;
  /** Request id value meaning that there is no pending request. */
  public static final int NO_REQUEST = -200;
  /** Minimal size of telephone number to be accepted. */
  private static final int MIN_PHONE_LENGTH = 10;

  /** Editfield showing the Primary phone number. */
  EditText phoneField;
  /** Editfield showing the email address. */
  EditText emailField;
  /** Editfield showing the password. */
  EditText passwordField;
  /** Editfield showing the password confirmation. */
  EditText confirmPasswordField;
  /** Editfield showing the registration code. */
  EditText codeField;
  /** Textbox showing the error message. */
  TextView errorView;
  /** Next button for the first screen of forms. */
  Button phoneNextButton;
  /** Next button for the second screen of forms. */
  Button codeNextButton;
  /** Single cancel button. */
  private Button cancelButton;
  /** Back button for the second screen of forms. */
  private Button backButton;
  /** Edit button for the third screen of forms. */
  private Button editButton;
  /** View for screen flipping animation. */
  private ViewFlipper flipper;
  /** Incoming screen animated appearance. */
  private Animation slideInAnimation;
  /** Outgoing screen animated disappearance. */
  private Animation slideOutAnimation;
  /** How user's entered phone number will look in a accepting message. */
  String phoneNumber;
  /** Header view of the form. */
  View headerView;
  /** Footer view of the form. */
  View footerView;
  /** Screen title text. */
  String titleString;
  /** Screen hint text. */
  String hintString;
  /** Screen prompt text. */
  String promptString;
  /** Third registration text. */
  String summaryString;
  /** Text for form field validation errors. */
  private String errorMessage;
  /** Text for form submission error. */
  private String statusMessage;
  /** A device ID. */
  String deviceId;

  /** Creates bold text formatting for a given substring. */
  private static void setBoldSpan(Spannable spannable, int start, int end) {
    // Exclusive on both ends, so text typed at either edge of the range is not bolded.
    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /** Handles the result of the form check. */
  private void onCheckComplete(Boolean success) {
    // Unboxing a null Boolean throws NullPointerException; callers must pass true or false.
    if (success)
      submitPhoneNumber(fixedCode);
    else
      showError();
  }

  /** Stores the given number, saves the state and shows the next page. */
  private void submitPhoneNumber(String code) {
    // The argument becomes phoneNumber, and it must be set before saveState, which stores the step
    // and current phone only when phoneNumber is non-empty.
    phoneNumber = code;
    // Saved before flipping, so the stored step is the page shown now, not the next one.
    saveState();
    showNextPage();
  }

  /** Checks syntax of the user's input. */
  private Boolean[] validateFields() {
    // Phone number input.
    Boolean phoneValid = PhoneNumberNormalizer
        .normalize(phoneField.getText().toString().trim())
        .length() - 1 >= MIN_PHONE_LENGTH;
    // Email address check.
    String emailInput = emailField.getText().toString().trim();
    int separator = emailInput.indexOf("@");
    int emailProvider = separator == -1
        ? -1
        : emailInput.substring(separator).indexOf(".");
    // A missing "@" short-circuits to -1 above, so substring never sees index -1.
    Boolean emailValid = (separator != -1) && (emailProvider != -1);
    // Password input.
    String password = passwordField.getText().toString().trim();
    // Counted after trimming, so surrounding spaces do not count toward the eight characters.
    Boolean passwordValid = password.length() >= 8;
    // Password confirmation.
    String confirmation = confirmPasswordField.getText().toString().trim();
    // Both sides are trimmed, so "secret12 " matches "secret12".
    Boolean confirmationMatches = password.equals(confirmation);
    // Compose result data.
    Boolean[] isValid = {
      phoneValid, emailValid, passwordValid,
      confirmationMatches};
    // Order is phone, email, password, confirmation; collectErrors pairs the error texts with
    // these by index.
    return isValid;
  }

  /** Returns whether all the given values are true. */
  private static Boolean allTrue(Boolean[] booleans) {
    // An empty array yields true; a null element throws when unboxed.
    Boolean allTrue = true;
    // Stops at the first false, since the result cannot change after that.
    for (Boolean b : booleans) if (!b) {
      allTrue = false;
      break;
    }
    return allTrue;
  }

  /** Collects the messages of the failed checks. */
  private static String collectErrors(Boolean[] tests, String[] errors) {
    // Checked only when assertions are enabled; otherwise fewer error texts than tests throws
    // ArrayIndexOutOfBoundsException.
    assert tests.length == errors.length: tests;
    String message = "";
    int index = 0;
    for (Boolean b : tests) {
      // Each failed message gets a trailing space, so two failures give "A B ".
      if (! b) message += errors[index] + ' ';
      ++index;
    }
    // Empty when every test passed.
    return message;
  }

  /** Creates larger text formatting for a given substring. */
  private static void setLargeSpan(Spannable spannable, int start, int end) {
    spannable.setSpan(new RelativeSizeSpan(1.3f),
        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /** Handles registration request result. */
  private void onCodeResult(Boolean success) {
    if (success)
      requestRegistration();
    else
      showStatus();
  }

  /** Saves current phone activation state in preferences. */
  private void saveState() {
    // Until a number exists, the step and current phone keys keep their previous values.
    if (phoneNumber.length() != 0) {
      RegistrationPrefs
          .saveStep(this, flipper.getDisplayedChild());
      RegistrationPrefs
          .writeString(R.string.current_phone, phoneNumber, this);
    }
    EditText phone = phoneField;
    EditText email = emailField;
    int currentRequest = requestId;
    // Field texts and the request id are written on every call; the password fields are not saved
    // here.
    RegistrationPrefs
        .writeString(R.string.phone_field, phone.getText().toString(), this);
    RegistrationPrefs
        .writeString(R.string.email_field, email.getText().toString(), this);
    RegistrationPrefs.saveRequestId(this, currentRequest);
  }

  /** Shows an error message. */
  final void showError() {
    errorView.setVisibility(View.VISIBLE);
    errorView.setText(errorMessage);
  }

  /** Submits registration request for a primary phone number. */
  final void requestRegistration() {
    // Submits request.
    requestId = RegistrationClient.sendRequest(
        phoneNumber, emailField.getText().toString().trim(), getString(R.string.third_fields),
        passwordField.getText().toString(), this);
    // Shows confirmation message.
    if (phoneNumber == null || phoneNumber.length() == 0) {
      // An empty number jumps straight back to the first page instead of advancing.
      flipper.setDisplayedChild(STEP_PHONE);
    } else {
      // The message is built before flipping, so the confirmation page shows the number when it
      // slides in.
      showPhoneConfirmation();
      showNextPage();
    }
  }

  /** Shows a confirmation message of the request submission. */
  private void showPhoneConfirmation() {
    // Adds "+" unless already there: "79001234567" becomes "+79001234567"; an empty number stays
    // empty.
    String plusPrefix = phoneNumber.length() == 0
        ? ""
        : phoneNumber.charAt(0) == '+' ? phoneNumber : "+" + phoneNumber;
    String number = PhoneFormatter
        .format(plusPrefix, PhoneFormatter.INTERNATIONAL);
    String message = getString(R.string.registration_message_number);
    TextView result = (TextView) findViewById(R.id.registration_message_number);
    result.setText(String.format(message, number), TextView.BufferType.SPANNABLE);
    // Valid only if the template's first "%" is where the number lands and nothing before it
    // changes length when formatted; with no "%" the start is -1 and setSpan rejects it.
    int numberStart = message.indexOf("%");
    int numberEnd = numberStart + number.length();
    // The cast holds because the text was set with BufferType.SPANNABLE.
    Spannable rmn = (Spannable) result.getText();
    setLargeSpan(rmn, numberStart, numberEnd);
    setBoldSpan(rmn, numberStart, numberEnd);
  }

  /** Shows an error message from a last response. */
  final void showStatus() {
    TextView statusView = (TextView) findViewById(R.id.registration_status);
    statusView.setText(statusMessage);
  }

  /** Cancels phone registartion. */
  private void cancelRegistration() {
    // Stored state is cleared before the request ids are used, which are kept in the field.
    RegistrationPrefs.clear(this);
    if (requestId != NO_REQUEST) {
      // The related request is cancelled as well as the main one.
      RegistrationClient.cancelRequest(requestId, this);
      RegistrationClient.cancelRequest(
          RegistrationClient.getRelatedRequest(requestId, this), this);
    }
    resetForm();
  }

  /** Initializes the state of data input form. */
  final void resetForm() {
    // Restores default field values.
    phoneField.setText("");
    emailField.setText("");
    passwordField.setText("");
    confirmPasswordField.setText("");
    codeField.setText("");
    phoneNumber = "";
    requestId = NO_REQUEST;
    RegistrationPrefs.saveStep(this, STEP_PHONE);
    RegistrationPrefs
        .writeString(R.string.phone_field, "", this);
    RegistrationPrefs.
        writeString(R.string.email_field, "", this);
    RegistrationPrefs
        .writeString(R.string.password_field, "", this);
    RegistrationPrefs.
        writeString(R.string.password_confirmation, "", this);
    RegistrationPrefs
        .writeString(R.string.current_phone, "", this);
    RegistrationPrefs
        .writeString(R.string.registration_code, "", this);
    RegistrationPrefs.saveRequestId(this, NO_REQUEST);
    // The result must be set before finish() so the caller receives it.
    setResultCode();
    finish();
  }

  /** Shows next page of the input form. */
  private void showNextPage() {
    // Animations are set before showNext so the switch slides instead of jumping.
    flipper.setInAnimation(slideInAnimation);
    flipper.setOutAnimation(slideOutAnimation);
    flipper.showNext();
  }

  /** Sets result code of this activity. */
  private void setResultCode() {
    if (RegistrationPrefs.isRegistered(this))
      setResult(RESULT_REGISTERED);
  }

  /** Restores saved state of the activity. */
  private void restoreState() {
    // Restores data input form state.
    phoneNumber = RegistrationPrefs
        .readString(R.string.current_phone, "", this);
    String phone = RegistrationPrefs
        .readString(R.string.phone_field, "", this);
    String email = RegistrationPrefs
        .readString(R.string.email_field, "", this);
    String code = RegistrationPrefs
        .readString(R.string.registration_code, "", this);
    // Throws NumberFormatException if the stored id is not an integer.
    requestId = Integer.parseInt(RegistrationPrefs
        .readString(R.string.request_id, Integer.toString(NO_REQUEST), this));
    phoneField.setText(phone);
    emailField.setText(email);
    codeField.setText(code);
    // Restores step-specific activity state.
    int screen = Integer
        .parseInt(RegistrationPrefs.readString(R.string.screen, "0", this));
        // The confirmation text must be filled before that page is displayed.
        if (screen == STEP_CONFIRM)
          showPhoneConfirmation();
    flipper.setDisplayedChild(screen);
  }

  /** Initializes registration activity. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.registration_activity);
    // Views can be looked up only after setContentView has inflated the layout.
    flipper = (ViewFlipper) findViewById(R.id.registration_flipper);
    // Retrieves references to form elements.
    phoneField = (EditText) findViewById(R.id.reg_phone);
    emailField = (EditText) findViewById(R.id.reg_email);
    passwordField = (EditText) findViewById(R.id.reg_pass);
    confirmPasswordField = (EditText) findViewById(R.id.reg_confirm);
    codeField = (EditText) findViewById(R.id.reg_code);
    errorView = (TextView) findViewById(R.id.registration_error);
    phoneNextButton =
        (Button) findViewById(R.id.register_button);
    codeNextButton =
        (Button) findViewById(R.id.reg_code_button);
    cancelButton =
        (Button) findViewById(R.id.reg_cancel);
    backButton =
        (Button) findViewById(R.id.reg_back);
    editButton =
        (Button) findViewById(R.id.registration_edit);
    // Initializes animations.
    slideInAnimation =
        AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
    slideOutAnimation =
        AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
    // Initializes form text.
    titleString = getString(R.string.registration_title_number);
    hintString = getString(R.string.registration_text1);
    promptString = getString(R.string.registration_text2);
    summaryString = getString(R.string.registration_text3);
    errorMessage = getString(R.string.registration_error_text);
    statusMessage = getString(R.string.registration_status_text);
    headerView = findViewById(R.id.titleLayout);
    footerView = findViewById(R.id.buttonbarLayout);

    // Sets individual page handlers.
    phoneNextButton.setOnClickListener(
        new PhoneNextListener(this));
    codeNextButton.setOnClickListener(
        new CodeNextListener(this));
    BackClickListener backHandler = new BackClickListener(this);
    backButton.setOnClickListener(backHandler);
    // Back and edit share one handler, so both behave the same.
    editButton.setOnClickListener(backHandler);
    cancelButton.setOnClickListener(
        new CancelClickListener(this));
  }

  /** Initializes activity options menu. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuHelper().resetItems();
    getMenuHelper().refreshItems();
    // Returning true lets the menu be shown.
    return true;
  }

  /** Reacts on various key press events. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // State is saved so the same step reopens next time.
      saveState();
      setResultCode();
      // Overrides the result with RESULT_CANCELLED whenever registration is not complete.
      if (! RegistrationPrefs.isRegistered(this))
        setResult(RESULT_CANCELLED);
      finish();
    } else {
      // Other keys are reported as unhandled.
      handled = false;
    }
    return handled;
  }

  /** Handles activity pause events. */
  @Override
  protected void onPause() {
    // Saved before the superclass call, while the fields still hold user input.
    saveState();
    super.onPause();
  }

  /** Handles activity resume events. */
  @Override
  protected void onResume() {
    super.onResume();
    SessionTracker.onActivityResumed(this);
    // Retrieves saved state.
    deviceId = DeviceIdProvider.getDeviceId(this);
    phoneNumber = RegistrationPrefs
        .readString(R.string.current_phone, "", this);
    String phone = RegistrationPrefs
        .readString(R.string.phone_field, "", this);
    String email = RegistrationPrefs
        .readString(R.string.email_field, "", this);
    String code = RegistrationPrefs
        .readString(R.string.registration_code, "", this);
    // Throws NumberFormatException if the stored id is not an integer.
    requestId = Integer.parseInt(RegistrationPrefs
        .readString(R.string.request_id, Integer.toString(NO_REQUEST), this));
    phoneField.setText(phone);
    emailField.setText(email);
    codeField.setText(code);
    // An absent step falls back to the phone page.
    int screen = Integer
        .parseInt(RegistrationPrefs.readString(R.string.screen, Integer.toString(STEP_PHONE), this));
    // The confirmation text is built before that page is shown.
    if (screen == STEP_CONFIRM)
      showPhoneConfirmation();
    flipper.setDisplayedChild(screen);
  }
}
