/*
 * Wraps the app's default SharedPreferences behind mostly static helpers. Each helper turns a
 * string-resource id into a key with Context.getString, then reads with a default or writes and
 * commits at once. Typed accessors cover login and domain, a fast-registration wizard,
 * first-launch flags, codec switches, the server address, notification timing and stored JSON
 * error counts. Numbers in the wizard are kept as strings and parsed back on reading. A singleton
 * made by getInstance(Context) holds the application context and preferences for the audio
 * getters. Boolean arrays are kept as comma-separated 0/1 strings.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import ru.tellevan.android.mttphone.json.JSONErrorData;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.JSONParserStatus;
import ru.tellevan.android.mttphone.library.R;

public class PhonePreferenceManager {
	
	/**
	 * Default preferences of the application context, set in the constructor and read only by the
	 * instance audio getters.
	 */
	private SharedPreferences p;
	
	/**
	 * Returns 0 when no visit time was ever stored; the result is boxed into a Long.
	 */
	static public Long getLastHistoryVisit(Context context) {
		String key = context.getString(R.string.pref_last_histiry_visit_key);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getLong(key, 0);
	}
	
	/**
	 * A null context makes this a no-op. A null date throws NullPointerException when it is
	 * unboxed for putLong. commit writes synchronously before returning.
	 */
	public static void setLastHistoryVisit(Context context, Long date) {
		if (context != null) {
			String key = context.getString(R.string.pref_last_histiry_visit_key);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong(key, date);
			editor.commit();
		}
	}
	
	/*Convenient public utils*/
	public static String getCurrentLogin(Context context) {
		// Reads the same key as getCurrentUsername and the user part of getCurrentUserUri.
		return getString(R.string.pref_username_key, "",  context);
	}
	
	public static String getCurrentAccount(Context context) {
		return getString(R.string.pref_account_name_key, "",  context);
	}
	
	public static int getFastRegistrationStep(Context context) {
		// The step is stored as a string, so a missing key gives "0" and 0. A value that is not a
		// decimal integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(getString(R.string.fast_registration_step_key, "0", context));
	}
	
	public static String getFastRegistrationCountryCode(Context context) {
		return getString(R.string.fast_registration_code_key, "", context);
	}
	
	public static String getFastRegistrationOwnPhone(Context context) {
		return getString(R.string.fast_registration_own_phone_key, "", context);
	}
	
	public static String getFastRegistrationEmail(Context context) {
		return getString(R.string.fast_registration_e_mail_key, "", context);
	}
	
	public static String getFastRegistrationPassword(Context context) {
		return getString(R.string.fast_registration_password_key, "", context);
	}
	
	public static String getFastRegistrationPasswordRepeated(Context context) {
		return getString(R.string.fast_registration_password_repeated_key, "", context);
	}
	
	public static String getFastRegistrationYouMagicPhone(Context context) {
		return getString(R.string.fast_registration_youmagic_phone_key, "", context);
	}
	
	public static String getFastRegistrationConfirmationCode(Context context) {
		return getString(R.string.fast_registration_confirmation_code_key, "", context);
	}
	
	public static int getFastRegistrationNewAccountId(Context context) {
		// Falls back to DEFAULT_NEW_ACCOUNT_ID (-200) when unset, the same value
		// cleanFastRegistrationData writes back.
		return Integer.parseInt(getString(R.string.fast_registration_new_account_id_key,Integer.toString(DEFAULT_NEW_ACCOUNT_ID), context));
	}
	
	public static void setFastRegistrationStep(Context context, int step) {
		putString(R.string.fast_registration_step_key, Integer.toString(step), context);
	}
	
	public static void setFastRegistrationOwnPhone(Context context, String phone) {
		putString(R.string.fast_registration_own_phone_key, phone, context);
	}
	
	public static void setFastRegistrationCountryCode(Context context, String code) {
		putString(R.string.fast_registration_code_key, code, context);
	}
	
	public static void setFastRegistrationEmail(Context context, String phone) {
		putString(R.string.fast_registration_e_mail_key, phone, context);
	}
	
	public static void setFastRegistrationPassword(Context context, String password) {
		putString(R.string.fast_registration_password_key, password, context);
	}
	
	public static void setFastRegistrationPasswordRepeated(Context context, String password) {
		putString(R.string.fast_registration_password_repeated_key, password, context);
	}
	
	public static void setFastRegistrationYouMagicPhone(Context context, String phone) {
		putString(R.string.fast_registration_youmagic_phone_key, phone, context);
	}
	
	public static void setFastRegistrationConfirmationCode(Context context, String code) {
		putString(R.string.fast_registration_confirmation_code_key, code, context);
	}
	
	public static void setFastRegistrationNewAccountId(Context context, int code) {
		putString(R.string.fast_registration_new_account_id_key, Integer.toString(code), context);
	}
	
	/**
	 * Copies the current text of each field into preferences. Each setter commits on its own, so
	 * these are six separate writes rather than one atomic update. The step and confirmation
	 * values are not touched here.
	 */
	public static void saveFastRegistrationCodePhoneEmailAndPasswords(Context context,
			EditText code,
			EditText phone,
			EditText email,
			EditText password,
			EditText passwordRepeated,
			int newAccountId) {
		setFastRegistrationCountryCode(context, code.getText().toString());
		setFastRegistrationOwnPhone(context, phone.getText().toString());
		setFastRegistrationEmail(context, email.getText().toString());
		setFastRegistrationPassword(context, password.getText().toString());
		setFastRegistrationPasswordRepeated(context, passwordRepeated.getText().toString());
		setFastRegistrationNewAccountId(context, newAccountId);
	}
	
	/**
	 * Puts every wizard value back to its unset reading: step 0, empty strings and
	 * DEFAULT_NEW_ACCOUNT_ID. Afterwards the getters return the same values as before anything was
	 * saved.
	 */
	public static void cleanFastRegistrationData(Context context) {
		PhonePreferenceManager.setFastRegistrationStep(context,0);
		PhonePreferenceManager.setFastRegistrationCountryCode(context,"");
		PhonePreferenceManager.setFastRegistrationOwnPhone(context,"");
		PhonePreferenceManager.setFastRegistrationEmail(context,"");
		PhonePreferenceManager.setFastRegistrationPassword(context,"");
		PhonePreferenceManager.setFastRegistrationPasswordRepeated(context,"");
		PhonePreferenceManager.setFastRegistrationYouMagicPhone(context,"");
		PhonePreferenceManager.setFastRegistrationConfirmationCode(context,"");
		PhonePreferenceManager.setFastRegistrationNewAccountId(context,DEFAULT_NEW_ACCOUNT_ID);
	}
	
	public static String getCurrentUserUri(Context context) {
		return "sip:"+getString(R.string.pref_username_key, "",  context)+"@"+
				getString(R.string.pref_domain_key, "",  context);
	}
	
	public static String getCurrentUserSipUri(Context context) {
		return getString(R.string.pref_username_key, "",  context)+"@"+
		getString(R.string.pref_domain_key, "",  context);
	}
	
	public static Boolean tabsAreOnTop(Context context) {
		return getBoolean(R.string.pref_tabs_on_top_key, false, context);
	}
	
	public static String getCurrentUsername(Context context) {
		return getString(R.string.pref_username_key,"", context);
	}
	
	public static void setCurrentUsername(Context context, String username) {
		putString(R.string.pref_username_key,username,context);
	}
	
	public static String getCurrentPassword(Context context) {
		return getString(R.string.pref_passwd_key,"", context);
	}
	
	public static void setCurrentPassword(Context context, String password) {
		putString(R.string.pref_passwd_key,password,context);
	}
	
	public static String getCurrentDomain(Context context) {
		return getString(R.string.pref_domain_key,"", context);
	}
	
	public static void setCurrentDomain(Context context, String domain) {
		putString(R.string.pref_domain_key,domain,context);
	}
	
	public static Boolean isPayloadsAndAccountSystemInitializationSucceded(Context context) {
		return getBoolean(R.string.pref_initialization_succeded, false, context);
	}
	
	public static void setPayloadsAndAccountSystemInitializationSucceded(Context context,
			Boolean succeded) {
		putBoolean(R.string.pref_initialization_succeded,succeded,context);
	}
	
	public static Boolean currentUsernameIsEmpty(Context c) {
		// A missing key counts as empty, because the default passed in is "".
		return (PhonePreferenceManager.getString(R.string.pref_username_key, "", c).length() == 0);
	}
	
	public static Boolean currentPasswordIsEmpty(Context c) {
		return (PhonePreferenceManager.getString(R.string.pref_passwd_key, "", c).length() == 0);
	}
	/**
	 * Static (singleton) implementations
	 */
	private static PhonePreferenceManager instance;
	/**
	 * The application context is stored, not the caller's context, so the singleton keeps no
	 * reference to an Activity.
	 */
	private Context c;
	
	/**
	 * Sentinel for "no new account id", written as the string "-200" through
	 * setFastRegistrationNewAccountId.
	 */
	public static final int DEFAULT_NEW_ACCOUNT_ID = -200;
	/**
	 * Returned by getVendor when no vendor has been saved.
	 */
	public static final String DEFAULT_VENDOR = "NONE";
	
	/**
	 * Only hands back an instance already made by getInstance(Context), and throws
	 * RuntimeException before that. Calling the public constructor directly does not set the
	 * singleton.
	 */
	public static final synchronized PhonePreferenceManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("MTTPhonePreferenceManager not instanciated");
		}
		return instance;
	}
	
	/**
	 * Resolves the application context first, so both fields refer to the same long-lived context.
	 */
	public PhonePreferenceManager(Context context) {
		c = context.getApplicationContext();
		p = PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	/**
	 * Resolves a resource id into a key through the stored context. The instance audio getters use
	 * it where the static helpers take a Context.
	 */
	private String getString(int key) {
		return c.getString(key);
	}
	
	/*getActiveMimeProfile*/
	public static int getActiveMimeProfile(Context context) {
		// Stored as an int, with 0 returned when nothing was saved.
		return getInt(R.string.pref_mimes_active, 0, context);
	}
	
	public static void saveActiveMIMEProfile(Context context, int profile) {
		putInt(R.string.pref_mimes_active, profile, context);
	}
	
	/**
	 * Round trip example: saveBooleanArray stores {true,false,true} as "1,0,1", and loading gives
	 * {1,0,1} and then {true,false,true}. A missing key yields "" and an empty array.
	 */
	public static boolean[] loadBooleanArray(Context context, String key) {
		return intArrayToBooleanArray(stringToIntArray(getString(key, "", context)));
	}
	
	public static void saveBooleanArray(Context context, String key, boolean[] array) {
		putString(key, intArrayToString(booleanArrayToIntArray(array)), context);
	}
	
	/**
	 * Any nonzero value becomes true, so {2,0} maps to {true,false}. Unlike
	 * booleanArrayToIntArray, a null array throws here.
	 */
	public static boolean[] intArrayToBooleanArray(int[] array) {
		int l = array.length;
		boolean[] result = new boolean[l];
		for (int i = 0; i < l; i++)
			result[i] = array[i] != 0;
		return result;
	}
	
	private static int[] booleanArrayToIntArray(boolean[] array) {
		// A null array is treated as empty, so saving null stores "".
		int l = (array==null) ? 0 : array.length;
		int[] result = new int[l];
		for (int i = 0; i < l; i++)
			result[i] = array[i] ? 1 : 0;
		return result;
	}
	
	/**
	 * Joins with commas and no trailing separator: {1,0,1} becomes "1,0,1", a single element {1}
	 * becomes "1", and an empty array becomes "".
	 */
	private static String intArrayToString(int[] array) {
		String result = "";
		int l = (array==null) ? 0 : array.length;
		for (int i = 0; i < l; i++)
			if (i < l -1)
				result += array[i] + ",";
			else
				result += array[i];
		return result;
	}
	
	private static int[] stringToIntArray(String string) {
		String[] toParse;
		// The empty string is handled apart because "".split(",") returns one empty element, which
		// would give {0} instead of an empty array.
		if (string.length()==0)
			toParse = new String[0];
		else
			toParse = string.split(",");
		int l = toParse.length;
		int[] result = new int[l];
		for (int i = 0; i < l; i++) {
			// Strips every non-digit, so " 1" reads as 1 and "-3" as 3. A piece with no digits
			// leaves that slot at its default 0, and a digit run too long for an int makes
			// parseInt throw.
			String replaced = toParse[i].replaceAll("[^0-9]", "");
			if (replaced.length() > 0)
				result[i] = Integer.parseInt(replaced);
		}
		return result;
	}
	
	/*** Audio preferences ***/
	public boolean useSoftvolume() {
		// False when the preference has never been set.
		return p.getBoolean(getString(R.string.pref_audio_soft_volume_key),false);
	}
	
	public boolean useAudioRoutingAPIHack() {
		return p.getBoolean(getString(R.string.pref_audio_hacks_use_routing_api_key),false);
	}
	public boolean useGalaxySHack() {
		return p.getBoolean(getString(R.string.pref_audio_hacks_use_galaxys_hack_key),false);
	}
	public int useSpecificAudioModeHack() {
		// The mode is stored as a string and parsed here. Unset gives 0, and a non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(p.getString(getString(R.string.pref_audio_use_specific_mode_key),"0"));
	}
	/****** Orientation **********/
	public void setFixedOrientation(Boolean isFixed, Context context) {
		// Uses only the context argument, not the instance fields, so any instance or context
		// gives the same result.
		putBoolean(R.string.pref_new_orientation_fixed_key,isFixed,context);
	}
	/**
	 * Used as the answer while the fixed-orientation flag has never been written.
	 */
	public static final Boolean ORIENTATION_IS_FIXED_DEFAULT = true;
	public static Boolean getFixedOrientation(Context context) {
		return getBoolean(R.string.pref_new_orientation_fixed_key,ORIENTATION_IS_FIXED_DEFAULT,context);
	}
	public void setPortraitOrientation(Boolean isPortrait,Context context) {
		putString(R.string.pref_orientation_key,(isPortrait?"portrait":"landscape"),context);
	}
	public static Boolean getPortraitOrientation(Context context) {
		String portrait = context.getString(R.string.pref_orientation_portrait_key,
				context.getString(R.string.pref_orientation_portrait_key));
		return getString(R.string.pref_orientation_key,portrait,context).
				equals(portrait);
	}
	/**
	 * Each write helper opens its own editor and commits synchronously, so every call is one disk
	 * write.
	 */
	public static void putLong(int keyId,long value,Context context) {
		SharedPreferences preferences = defaultPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(context.getString(keyId),value);
		editor.commit();
	}
	
	public static void putBoolean(int keyId,Boolean value,Context context) {
		SharedPreferences preferences = defaultPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(context.getString(keyId),value);
		editor.commit();
	}
	
	public static void putBoolean(String key,Boolean value,Context context) {
		SharedPreferences preferences = defaultPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key,value);
		editor.commit();
	}
	
	/**
	 * Returns defaultValue when the resolved key is absent.
	 */
	public static long getLong(int keyId,long defaultValue,Context context) {
		SharedPreferences preferences = defaultPreferences(context);
		return preferences.getLong(context.getString(keyId), defaultValue);
	}
	
	/**
	 * The Boolean default is unboxed for SharedPreferences.getBoolean, so passing null throws
	 * NullPointerException.
	 */
	public static Boolean getBoolean(int keyId, Boolean defaultValue,Context context) {
		SharedPreferences preferences = defaultPreferences(context);
		return preferences.getBoolean(context.getString(keyId), defaultValue);
	}
	
	public static Boolean getBoolean(String key, Boolean defaultValue,Context context) {
		SharedPreferences preferences = defaultPreferences(context);
		return preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Stays true until firstLaunchCompleted stores false.
	 */
	public static Boolean isFirstLaunch(Context context) {
		return getBoolean(R.string.pref_first_launch,true,context);
	}
	
	/**
	 * Reads the same key as isOutgoingCallInterrupterDialogAllowFromSettings, but with default
	 * false where that method uses true. The two agree only once a value has been stored.
	 */
	public static boolean isOutgoingCallInterrupterAllowFromSettings(Context context) {
		return getBoolean(R.string.pref_outgoing_call_interrupter_from_settings_key,
				false,context);
	}
	
	public static void firstLaunchCompleted(Context context) {
		putBoolean(R.string.pref_first_launch,false,context);
	}
	
	/**
	 * The integer resource proxy_expire_time supplies the default. A value saved under the
	 * preference key overrides it.
	 */
	public static int getProxyExpireTime(Context c) {
		return getInt(R.string.pref_proxy_expire_time_key,
				c.getResources().getInteger(R.integer.proxy_expire_time),
				c);
	}
	
	public static int getInt(int keyId,int defValue,Context c) {
		SharedPreferences p = defaultPreferences(c);
		return p.getInt(c.getString(keyId),defValue);
	}
	
	public static int getInt(String keyId,int defValue,Context c) {
		SharedPreferences p = defaultPreferences(c);
		return p.getInt(keyId,defValue);
	}
	
	public static void putInt(int keyId,int value,Context c) {
		SharedPreferences p = defaultPreferences(c);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt(c.getString(keyId),value);
		editor.commit();
	}
	
	public static void putString(int keyId,String value,Context c) {
		SharedPreferences p = defaultPreferences(c);
		SharedPreferences.Editor editor = p.edit();
		editor.putString(c.getString(keyId),value);
		editor.commit();
	}
	
	public static void putString(String keyId,String value,Context c) {
		SharedPreferences p = defaultPreferences(c);
		SharedPreferences.Editor editor = p.edit();
		editor.putString(keyId,value);
		editor.commit();
	}
	
	/**
	 * Stores the status as its string representation under the resolved key; getErrorsReport
	 * rebuilds it from that string.
	 */
	public static void reportErrors(int key,JSONParserStatus status,Context c) {
		String keyString = c.getString(key);
		putString(keyString,status.getStringRepresentation(),c);
	}
	
	/**
	 * When nothing is stored, the status is built from the string resource named by noErrorsKey.
	 */
	public static JSONParserStatus getErrorsReport(int key,int noErrorsKey,Context c) {
		String keyString = c.getString(key);
		String noErrors = c.getString(noErrorsKey);
		return new JSONParserStatus(getString(keyString,noErrors,c));
	}
	
	public static String getString(int keyId,String defValue,Context c) {
		SharedPreferences p = defaultPreferences(c);
		return p.getString(c.getString(keyId),defValue);
	}
	
	/**
	 * Both the key and the default value come from string resources.
	 */
	public static String getString(int keyId,int defValueKey,Context c) {
		SharedPreferences p = defaultPreferences(c);
		String defValue = c.getString(defValueKey);
		return p.getString(c.getString(keyId),defValue);
	}
	
	public static String getString(String keyId,String defValue,Context c) {
		SharedPreferences p = defaultPreferences(c);
		return p.getString(keyId,defValue);
	}
	
	/**
	 * Every static and instance accessor reads this one default file, so values written through
	 * either path are visible to both.
	 */
	public static SharedPreferences defaultPreferences(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	/**
	 * Creates the singleton on the first call. Later calls return it and ignore their context
	 * argument. Synchronization keeps concurrent first calls from making two instances.
	 */
	public static final synchronized PhonePreferenceManager getInstance(Context c) {
		if (instance == null) {
			instance = new PhonePreferenceManager(c.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * A one-way flag: this class only ever writes true through defaultAccountIsCreated.
	 */
	public static Boolean isDefaultAccountCreated(Context context) {
		return getBoolean(R.string.pref_default_account_is_created_key,false,context);
	}
	
	public static void defaultAccountIsCreated(Context context) {
		putBoolean(R.string.pref_default_account_is_created_key,true,context);
	}
	
	//===============================================================
	
	public static String getGuiVersion(Context c){
		// Returns "0" when no version was stored.
		return getString(R.string.gui_version, "0", c);
	}
	public static void setGuiVersion(String vers, Context c){
		putString(R.string.gui_version, vers, c);
	}

	public static int getCurrentTheme(Context c){
		return 1;
	}
	public static void setCurrentTheme(int theme, Context c) {
		putInt(R.string.pref_current_theme_key, theme, c);
	}
	public static int getNextTheme(Context c) {
		return 1;
	}

	/* 
	 * Чтобы этот метод работал, надо чтобы в ресурсе \res\values\string.xml 
	 * был описан идентификатор json_url 
	 */
	public static String getJsonUrl(Context c){
		boolean useTestingServer = PhonePreferenceManager.getBoolean(R.string.pref_use_testing_json_server_key, false, c);
		String url;
		if (useTestingServer){
			String testingIP = PhonePreferenceManager.getString(R.string.pref_testing_json_ip_key, R.string.pref_default_testing_json_ip, c);
			url = "https://" + testingIP + "/";
		} else {
			url = c.getResources().getString(R.string.json_url);
		}
		return url;
	}
	public static Boolean isVeryFirstLaunch(Context c){
		// Read then clear: the first call returns true and stores false, and later calls return
		// false. A caller that needs the answer twice must keep it, since a second call has
		// already lost it.
		Boolean veryFirst = getBoolean(R.string.pref_very_first_launch_key, true, c);
		/* Отметим, что уже не в первый */
		putBoolean(R.string.pref_very_first_launch_key, false, c);
		return veryFirst;
	}
	
	/**
	 * Each resource entry must hold exactly one comma. Both halves are trimmed, so " USD , $ "
	 * maps "USD" to "$". Entries with any other number of commas are skipped, and a repeated key
	 * keeps its last value.
	 */
	public static Map<String, String> getCurrencies(Context c){
		Map<String, String> result = new HashMap<String, String>();
		String[] currenciesRaw = c.getResources().getStringArray(R.array.currencies);
		for (String s : currenciesRaw){
			String[] currencyFields = s.split(",");
			if (currencyFields.length == 2){
				String key = currencyFields[0].trim();
				String value = currencyFields[1].trim();
				result.put(key, value);
			}
		}
		return result;
	}
	
	public static JSONErrorData[] getErrorDatas(Context c){
		// Builds one entry per error type index, from 0 to TOTAL_ERROR_TYPES - 1, in index order.
		int total = JSONParserError.TOTAL_ERROR_TYPES;
		JSONErrorData[] datas = new JSONErrorData[total];
		for (int i = 0; i < total; i++){
			datas[i] = getErrorData(c, i);
		}
		return datas;
	}
	
	public static JSONErrorData getErrorData(Context c, int type){
		// A missing key passes "" to JSONErrorData.valueOf.
		String dataString = getString(JSONErrorData.getPreferencesKey(type), "", c);
		return JSONErrorData.valueOf(dataString);
	}
	
	/**
	 * Merges into the stored record for the same type. If that record is empty the new data is
	 * stored as is; otherwise current.increaseCountBy(data) is written back in its place.
	 */
	public static void storeErrorData(Context c, JSONErrorData data){
		JSONErrorData current = getErrorData(c, data.getType());
		if (current.isEmpty()){
			putString(data.getPreferencesKey(), data.toString(), c);
		} else {
			JSONErrorData newData = current.increaseCountBy(data);
			putString(data.getPreferencesKey(), newData.toString(), c);
		}
	}
	
	public static void storeErrorData(Context c, JSONParserError error){
		JSONErrorData data = new JSONErrorData(error);
		storeErrorData(c, data);
	}
	
	/**
	 * Merges each element in array order, with one commit per element.
	 */
	public static void storeErrorDatas(JSONErrorData[] datas, Context c){
		for (JSONErrorData data: datas){
			storeErrorData(c, data);
		}
	}
	
	public static boolean onlyWiFi(Context c){
		// Resolves the key here and then calls the String overload; the default is false.
		return PhonePreferenceManager.getBoolean(c.getString(R.string.pref_onlywifi_key), false, c);
	}
	

	/**
	 * Plain concatenation with no separator: the resolved prefix followed directly by the name.
	 */
	public static String getCodecProfileKey(Context c, String name) {
		return c.getString(R.string.pref_codec_prof) + name;
	}
	
	public static void saveCodecEnabled(Context context, String mime, boolean enabled8k, boolean enabled16k, boolean enabled24k, int networkType)
	{
		// MIME matching ignores case. Single-rate codecs take only enabled8k; enabled16k and
		// enabled24k go only to SILK, speex and OPUS. An unknown MIME writes nothing.
		if (mime.equalsIgnoreCase("iLBC")) {
			putBoolean(R.string.pref_codec_ilbc_key, enabled8k,context);
		} else if (mime.equalsIgnoreCase("GSM")) {
			putBoolean(R.string.pref_codec_gsm_key, enabled8k,context);
		} else if (mime.equalsIgnoreCase("PCMU")) {
			putBoolean(R.string.pref_codec_pcmu_key, enabled8k,context);
		} else if (mime.equalsIgnoreCase("PCMA")) {
			putBoolean(R.string.pref_codec_pcma_key, enabled8k,context);
		} else if (mime.equalsIgnoreCase("AMR")) {
			putBoolean(R.string.pref_codec_amr_key, enabled8k,context);
		} else if (mime.equalsIgnoreCase("g722")) {
			putBoolean(R.string.pref_codec_g722_key, enabled8k,context);
		} else if (mime.equalsIgnoreCase("SILK")) {
			putBoolean(R.string.pref_codec_silk8_key, enabled8k,context);
			// The 12 kHz flag for SILK is always written false, whatever the arguments; OPUS does
			// the same below.
			putBoolean(R.string.pref_codec_silk12_key, false,context);
			putBoolean(R.string.pref_codec_silk16_key, enabled16k,context);
			putBoolean(R.string.pref_codec_silk24_key, enabled24k,context);
		} else if (mime.equalsIgnoreCase("speex")) {
			putBoolean(R.string.pref_codec_speex8_key, enabled8k,context);
			putBoolean(R.string.pref_codec_speex16_key, enabled16k,context);
		} else if (mime.equalsIgnoreCase("OPUS")) {
			putBoolean(R.string.pref_codec_opus8_key, enabled8k,context);
			putBoolean(R.string.pref_codec_opus12_key, false,context);
			putBoolean(R.string.pref_codec_opus16_key, enabled16k,context);
			putBoolean(R.string.pref_codec_opus24_key, enabled24k,context);
		}
	}
	
	public static boolean firstNameFirst(Context context) {
        String sortOrder = Settings.System.getString(context.getContentResolver(), "android.contacts.SORT_ORDER");
        // An unset system setting (null) or "1" counts as first name first; any other value
        // returns false.
        return (sortOrder == null || sortOrder.equalsIgnoreCase("1"));// default = 1
	}
	
	public static boolean isCodecEnabled(Context context, String mime)
	{
		// Zero stays as the "no match" marker, and an unknown MIME returns false without reading
		// preferences.
		int index = 0;
		if (mime.equalsIgnoreCase("iLBC")) {
			index = R.string.pref_codec_ilbc_key;
		} else if (mime.equalsIgnoreCase("GSM")) {
			index = R.string.pref_codec_gsm_key;
		} else if (mime.equalsIgnoreCase("PCMU")) {
			index = R.string.pref_codec_pcmu_key;
		} else if (mime.equalsIgnoreCase("PCMA")) {
			index = R.string.pref_codec_pcma_key;
		} else if (mime.equalsIgnoreCase("AMR")) {
			index = R.string.pref_codec_amr_key;
		} else if (mime.equalsIgnoreCase("g722")) {
			index = R.string.pref_codec_g722_key;
		} else if (mime.equalsIgnoreCase("SILK")) {
			// SILK and speex report their 8 kHz flag, while OPUS below reports its 16 kHz flag.
			index = R.string.pref_codec_silk8_key;
		} else if (mime.equalsIgnoreCase("speex")) {
			index = R.string.pref_codec_speex8_key;
		} else if (mime.equalsIgnoreCase("OPUS")) {
			index = R.string.pref_codec_opus16_key;
		}
		// A known codec whose flag was never saved reads as enabled, because the default is true.
		return (index == 0) ? false : getBoolean(index, true,context);
	}
	
	public static boolean isSucessfulLoginHappened(Context context) {
		// A one-way flag, written only as true by successfulLogin.
		return getBoolean(R.string.pref_successfull_login_key, false, context);
	}
	
	public static void successfulLogin(Context context) {
		putBoolean(R.string.pref_successfull_login_key, true, context);
	}
	
	public static long getLastNotificationTime(Context context) {
		// Returns 0 when no notification time has been stored.
		return getLong(R.string.pref_last_ad_notification_time_key, 0, context);
	}
	
	public static void setLastNotificationTime(Context context,long time) {
		putLong(R.string.pref_last_ad_notification_time_key, time, context);
	}
	
	public static long getTimePassedFromLastNotification(Context context) {
		// Milliseconds since the stored time. With nothing stored this is the full current epoch
		// time, and a wall clock set back before the stored time gives a negative value.
		return System.currentTimeMillis() - getLastNotificationTime(context);
	}
	
	public static long getTimeLeftToWaitForNotification(Context context, long cycle) {
		long timePassed = getTimePassedFromLastNotification(context);
		/* nothing left to wait once the whole cycle has passed */
		return (timePassed > cycle) ? 0 : (cycle - timePassed);
	}
	
	public static String getVendor(Context context) {
		return getString(R.string.pref_vendor,DEFAULT_VENDOR,context);
	}
	
	public static void setVendor(Context context, String vendor) {
		putString(R.string.pref_vendor,vendor,context);
	}
	
	public static void putInt(String id,int intValue,Context context) {
		SharedPreferences p = defaultPreferences(context);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt(id,intValue);
		editor.commit();
	}
	
	public static String getOutgoingCallNumber(Context context) {
		// "-1" is returned when no number has been stored.
		return getString(R.string.pref_outgoing_call_number,"-1",context);
	}
	
	public static boolean getOutgoingCallDialog(Context context) {
		return getBoolean(R.string.pref_outgoing_call_dialog,false,context);
	}
	
	static public void setOutgoingCallNumber(Context context, String number) {
		// Ignores a null context. Otherwise it has the same effect as putString with the resolved
		// key.
		if (context != null) {
			String key = context.getString(R.string.pref_outgoing_call_number);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(key, number);
			editor.commit();
		}
	}
	
	static public void setOutgoingCallDialog(Context context, boolean dia) {
		if (context != null) {
			String key = context.getString(R.string.pref_outgoing_call_dialog);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean(key, dia);
			editor.commit();
		}
	}

	/**
	 * Defaults to true, unlike isOutgoingCallInterrupterAllowFromSettings, which reads the same
	 * key with default false.
	 */
	public static boolean isOutgoingCallInterrupterDialogAllowFromSettings(Context context) {
		return getBoolean(R.string.pref_outgoing_call_interrupter_from_settings_key,true,context);
	}
	static public void setOutgoingCallInterrupterAllowFromSettings(Context context, boolean is) {
		// Writes the key that both interrupter getters read, so after this call they return the
		// same value.
		if (context != null) {
			String key = context.getString(R.string.pref_outgoing_call_interrupter_from_settings_key);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean(key, is);
			editor.commit();
		}
	}
	
}
