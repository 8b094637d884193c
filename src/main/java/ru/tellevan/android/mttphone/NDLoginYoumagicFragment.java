/*
 * Runs the Youmagic login screen: a login field, a password field, a country chooser and buttons
 * for connecting or fast registration. When the layout is set up, the country is looked up by
 * location and later replaced if the user picks one in the selector fragment. A connect click
 * saves the phone stub and country to preferences, checks the fields and symbols, and then passes
 * the credentials to the host NDLogin activity. The host calls disableButtons/enableButtons around
 * registration, and the country selector reports back through callbackMethod.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.tellevan.android.mttphone.fragments.CountrySelectorFragment;
import ru.tellevan.android.mttphone.ui.EditTextCheckErrorListener;
import ru.tellevan.android.mttphone.ui.LoginEditText;
import ru.tellevan.android.mttphone.ui.PasswordEditText;

/**
 * Login via Youmagic
 */
public class NDLoginYoumagicFragment extends NDBasicTabFragment implements ButtonDisabler, CountryListInterface {

    // Set when the country selector fragment is shown.
    public static boolean country_fragment_shown = false;

    /**
     * Matches one or more characters, none of which is a space, tab or any of the listed
     * punctuation marks. For example "user.name@x" passes, while "a b" and "a:b" fail, and an
     * empty string fails because of the +.
     */
    private static final String LOGIN_PATTERN = "[^!\"#$%&'()*+,:;<=>?\\[\\]\\^`{|}~\\p{Blank}]+";

    /**
     * Filled from CountryFakePhone by the location listener or by callbackMethod. It stays null
     * until one of them runs, and the connect click stores whatever it holds at that time.
     */
    private String phoneNoPlus;

    // Dialogs
    private static final int CUSTOM_TEXT_DIALOG = 800;

    // Youmagic login/pass
    private LoginEditText youmagicLogin;
    private PasswordEditText youmagicPassword;
    // Connect buttons
    private Button youmagicConnectButton;
    private Button registrationButton;
    private View log_view;

    // прочие поля ввода
    private String loginText = "";
    private String passwordText = "";
    private String errorText;
    private int errorCounter;

    private EditText currentEditText;
    // country autodetection
    private String country_loc = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
    private TextView countryText;
    private Button countries;
    private MapLocationListener listener;
    private String defaultDomain;

    private NDLogin loginActivity;
    /**
     * Allows a single toast per connect click: set in the click handler and cleared once a message
     * is shown, so later checks in the same click stay silent.
     */
    private Boolean showToast;
    final Context ctx;

    /**
     * The activity must be an NDLogin, because the cast here fails for any other host.
     */
    public NDLoginYoumagicFragment(String _title, Activity _activity) {
        super(_title);
        loginActivity = (NDLogin)_activity;
        ctx = _activity.getApplicationContext();
        defaultDomain = _activity.getString(R.string.default_voip_domain);
        showToast = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nd_login_youmagic;
    }

    @Override
    protected void setupLayout(ViewGroup rootView) {

        youmagicConnectButton = (Button) rootView.findViewById(R.id.youmagic_connect);
        registrationButton = (Button) rootView.findViewById(R.id.registration);

        // Обработчики смены полей ввода
        youmagicLogin = (LoginEditText) rootView.findViewById(R.id.youmagic_login);
        youmagicLogin.setEditTextCheckErrorListener(loginErrorListener);

        // country autodetection
        countryText = (TextView) rootView.findViewById(R.id.country_text_log);

        // Country selector page
        firstFragment = new CountrySelectorFragment(this);

        youmagicPassword = (PasswordEditText) rootView.findViewById(R.id.youmagic_password);
        youmagicPassword.setEditTextCheckErrorListener(passwordErrorListener);

        // Either callback may arrive after setupLayout returns. Only the known-location variant
        // updates phoneNoPlus.
        listener = new MapLocationListener() {
            @Override
            public void onMapLocationReceived(String code, String name) {
                country_loc = name;
                phoneNoPlus = new CountryFakePhone(code).getDummyPhone();
                countryText.setText(name);
            }
            @Override
            public void onMapLocationReceived() { // location is unknown
                country_loc = getString(R.string.mttphone_registration_choose);
                countryText.setText(R.string.mttphone_registration_choose);
            }
        };

        // A new lookup starts each time the layout is built, and its result overwrites any country
        // already shown.
        MapLocationRetriever retriever = new MapLocationRetriever();
        retriever.retrieveLocation(getActivity(), listener);

        countries = (Button) rootView.findViewById(R.id.country_button_log);

        log_view = rootView.findViewById(R.id.youMagicLogin);

        countries.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the login view and locks this button until callbackMethod re-enables them.
                setEnabledCountries(false);
                // show the country selector
                country_fragment_shown = true;
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.frame, firstFragment).commit();
            }
        });

        setupRegistrationButton();
        setupYoumagicConnectButton();
    }

    public void setupRegistrationButton() {
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled here; only enableButtons turns it back on.
                registrationButton.setEnabled(false);
                loginActivity.requestFastRegistrationAndFinish();
            }
        });
    }

    private void setupYoumagicConnectButton() {
        youmagicConnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToast = true;
                // Written before validation, so preferences change even when the attempt is
                // rejected.
                PhonePreferenceManager.putString(R.string.pref_phone_no_plus, phoneNoPlus, ctx);
                PhonePreferenceManager.putString(R.string.pref_country_location, country_loc, ctx);

                // стартуем логин
                loginText = youmagicLogin.getText() == null ? "" : TelephoneNumber.cleanUp(youmagicLogin.getText().toString().trim());
                passwordText = youmagicPassword.getText() == null ? "" : youmagicPassword.getText().toString().trim();

                // The empty-field check runs first and may show its toast, which clears showToast,
                // so the symbol toast can only appear after that check passes.
                if (isValid()) {
                    if (loginSymbolsOK(loginText)) {
                        // remember that a Youmagic login is attempted
                        PhonePreferenceManager.putBoolean("IsYoumagic", true, ctx);
                        // login on Youmagic
                        loginActivity.attemptRegistrationOnDomain(getString(R.string.default_account_name), loginText,
                                passwordText, defaultDomain);

                    } else {
                        toast(getString(R.string.account_error_login_symbols));
                    }
                }
            }
        });
    }

    // checks that the login has no forbidden symbols
    public static Boolean loginSymbolsOK (String phone_number){
        // matches() requires the whole login to fit the pattern, not just a part of it.
        return matchPattern(LOGIN_PATTERN, phone_number);
    }
    public static Boolean matchPattern (String regExp, String string_to_check) {
        // The pattern is compiled anew on every call.
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(string_to_check);
        return matcher.matches();
    }

    // отобразить всплывающее сообщение
    private void toast(String message) {
        if (showToast) {
            Toast.makeText(loginActivity, message, Toast.LENGTH_LONG).show();
            showToast = false;
        }
    }

    // disables the connect and registration buttons while registration runs
    @Override
    public void disableButtons() {
        youmagicConnectButton.setEnabled(false);
        registrationButton.setEnabled(false);
    }

    //разблокирует
    @Override
    public void enableButtons(){
        youmagicConnectButton.setEnabled(true);
        registrationButton.setEnabled(true);
    }

    /**
     * Receives the country chosen in CountrySelectorFragment and shows its name.
     */
    @Override
    public void callbackMethod(String country_phone_id, String country_name) {
        country_loc = country_name;
        // When setupLayout has not run, only country_loc is updated, and phoneNoPlus keeps its
        // previous value.
        if (countryText != null) {
            phoneNoPlus = new CountryFakePhone(country_phone_id).getDummyPhone();
            countryText.setText(country_name);
        }
        setEnabledCountries(true);
    }

    public void setEnabledCountries(boolean f) {
        countries.setEnabled(f);
        // Invisible hides the login view but keeps its space in the layout.
        int vis = View.INVISIBLE; //4
        if (f == true) {
            vis = View.VISIBLE;    //0
        }
        log_view.setVisibility(vis);
    }

    /**
     * Builds one message that lists every empty field. With only the password empty, the text is
     * the single-field start text, a space and a quote, the password label padded with spaces, a
     * closing quote, a space, and then the single-field end text. Two or three gaps use the plural
     * start and end texts instead. The function returns false whenever errorCounter is not zero.
     */
    public boolean isValid() {

        boolean valid = true;
        StringBuilder total = new StringBuilder();
        StringBuilder number = new StringBuilder();
        errorCounter = 0;

        total.append(" ").append('\"');

        if (loginText.length() == 0) {
            number.append(" ").append(getString(R.string.username)).append(" ");
            ++errorCounter;
        }
        if (passwordText.length() == 0) {
            number.append(" ").append(getString(R.string.password)).append(" ");
            ++errorCounter;
        }
        // проверка, что пользователь выбрал страну из списка
        if (countryText.getText().equals(getString(R.string.mttphone_registration_choose))) {
            // The country counts as missing only while the text equals the "choose" prompt, which
            // the unknown-location callback sets.
            number.append(" ").append(getString(R.string.mttphone_registration_country)).append(" ");
            ++errorCounter;
        }

        total.append(number);
        total.append('\"');

        if (errorCounter != 0) { // some fields are empty
            valid = false;
            if (errorCounter == 1) { // one field is empty
                // The start text goes in front of the quoted list, which already sits in total.
                total.insert(0, getString(R.string.mttphone_login_empty_field_start));
                total.append(" ").append(getString(R.string.mttphone_login_empty_field_end));
                toast(total.toString());
            } else {
                total.insert(0, getString(R.string.mttphone_login_empty_fields_start));
                total.append(" ").append(getString(R.string.mttphone_login_empty_fields_end));
                toast(total.toString());
            }
        }

        return valid;
    }

    CountrySelectorFragment firstFragment = null;

    /**
     * Both listeners record the latest error text and the field that reported it, overwriting the
     * previous pair.
     */
    private EditTextCheckErrorListener passwordErrorListener = new EditTextCheckErrorListener() {
        @Override
        public void onEditTextCheckError(String errorText) {
            NDLoginYoumagicFragment.this.errorText  = errorText;
            NDLoginYoumagicFragment.this.currentEditText = youmagicPassword;
        }
    };


    private EditTextCheckErrorListener loginErrorListener = new EditTextCheckErrorListener() {
        @Override
        public void onEditTextCheckError(String errorText) {
            NDLoginYoumagicFragment.this.errorText = errorText;
            NDLoginYoumagicFragment.this.currentEditText = youmagicLogin;
        }
    };

    // does not allow + in the login
    private class NoPlusFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole inserted chunk is dropped if it contains a plus sign anywhere, so pasting
            // "+7123" inserts nothing rather than "7123".
            boolean keepOriginal = source.toString().indexOf("+") == -1;
            if (keepOriginal) {
                return source;
            }
            return "";
        }
    }


}
