/*
 * Holds one account's settings as two maps, one of strings and one of booleans, keyed by
 * preference-key strings from resources. It moves those settings between three places: instances
 * of this class, the app's default SharedPreferences (which hold the current account's live
 * values), and the core's account store reached through MTTPhoneManager.getLc(). Loading from the
 * core starts from getDefaultAccountData and then overwrites every key in keysString and
 * keysBoolean from an encoded string that StringConstructor parses. Saving encodes the same keys
 * with getParam and sends the password separately through addAccountAddress. The current account
 * id is stored in default preferences, and several helpers pick out the account with the lowest
 * id. Many static methods do nothing, or return a fallback, when the manager instance is null.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.library.R;
import ru.tellevan.android.system.StringConstructor;

public class AccountData {
    
    /**
     * Username written by getDefaultAccountData into fresh default account data; its value is used
     * only as it stands here.
     */
    public static final String EMPTY_LOGIN = "883140*********";
    /**
     * Value stored under pref_new_orientation_fixed_key by getDefaultAccountData.
     */
    static final boolean ORIENTATION_IS_FIXED_DEFAULT = true;
    

    

    
    /**
     * Reads the current account's login and password from default preferences and picks which
     * message to return. If neither is set, nologinpassword comes back unchanged. If only the
     * password is set, the result is nologin. If only the login is set, the result is nopassword.
     * If both are set, the result is null. Example: login "u", password "" gives alogin true and
     * apassword false, so nopassword is returned.
     */
    public static String emptyLoginOrPasswordErrorMessage(Context c, String nologinpassword, String nologin, String nopassword) {
        SharedPreferences p = AccountData.defaultPreferences(c);
        Boolean alogin = AccountData.accountHasLogin(c, p);
        Boolean apassword = AccountData.accountHasPassword(c, p);
        if (alogin || apassword) {
            if (alogin == false) {
                nologinpassword = nologin;
            } else if (apassword == false) {
                nologinpassword = nopassword;
            } else {
                nologinpassword = null;
            }
        }
        return nologinpassword;
    }
    
    /**
     * The context is not used; the result is the lowest id the core reports, or DEFAULT_ACCOUNT_ID
     * (-1) when the core is absent or lists no accounts.
     */
    public static int getProtectedYoumagicAccountId(Context context) {
        return lowestNumber(AccountData.getAllAccountIds());
    }
    
    
    /**
     * Linear scan for the minimum value; a null or empty array yields DEFAULT_ACCOUNT_ID. Example:
     * {7, 3, 5} starts with lowest 7, drops to 3 at position 1, and returns 3.
     */
    private static int lowestNumber(int[] number) {
        int count = number == null ? 0 : number.length;
        int lowest = (count == 0) ? DEFAULT_ACCOUNT_ID : number[0];
        for(int position = 1; position < count; ++position) {
            if(number[position] < lowest){
                lowest = number[position];
            }
        }
        return lowest;
    }
    
    
    
    /**
     * Returns array of all account ids from core or null if core is not created yet. If array is empty
     * it means no accounts.
     */
    public static int[] getAllAccountIds() {
        int[] ids = null;
        MTTPhoneCore lc = MTTPhoneManager.getLc();
        if (lc != null) {
            ids = lc.getListAccount();
        }
        return ids;
    }
    
    /**
     * Returns false when the core is absent; otherwise the current id counts as lowest when no
     * listed id is strictly smaller. The current id does not have to appear in the list: current
     * id 0 with ids {2, 5} gives true, as does an empty id list.
     */
    public static Boolean currentAccountIsProtectedYouMagic(Context context) {
        int[] ids = null;
        MTTPhoneCore lc = MTTPhoneManager.getLc();
        if (lc != null) {
            ids = lc.getListAccount();
        }
        return ids == null ? false :  idIsLowest(AccountData.getCurrentAccountId(context), ids);
    }
    
    /**
     * Starts true and stops at the first id strictly below id, so ties still count as lowest.
     * Example: id 3 with {3, 8} gives true; with {1, 3} it gives false at the first element.
     */
    private static boolean idIsLowest(int id, int[] ids) {
        boolean isLowest = true;
        for (int currentId : ids) {
            if (currentId < id) {
                isLowest = false;
                break;
            }
        }
        return isLowest;
    }
    
    
    /**
     * Returns 0 when the core is absent; otherwise the length of the core's account list.
     */
    public static int getNumberOfAccounts() {
        int number = 0;
        MTTPhoneCore lc = MTTPhoneManager.getLc();
        if (lc != null) {
            number = lc.getListAccount().length;
        }
        return number;
    }
    
    /**
     * Builds one AccountItem per core account, in the order the core lists them, from that
     * account's encoded data and the current id. The list is empty when the manager instance is
     * null or the core returns no id list.
     */
    public static List<AccountItem> getAccountDatasFromBD(Context c) {
        List<AccountItem> items = new ArrayList<AccountItem>();
        int activeId = AccountData.getCurrentAccountId(c);
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            int[] listId = lc.getListAccount();
            if (listId != null) {
                for(int i = 0; i < listId.length; ++i) {
                    String data = lc.getAccountData(listId[i]);
                    AccountItem item = new AccountItem(data, activeId, c);
                    items.add(item);
                }
            }        
        }
        return items;
    }
    
    /**
     * Boolean settings keyed by preference-key strings. The setter stores the caller's map itself,
     * so later changes to that map show up in this object.
     */
    HashMap<String, Boolean> keysValuesBoolean = new HashMap<String, Boolean>();
    public void setKeysValuesBoolean(HashMap<String, Boolean> keysValuesBoolean) {
        this.keysValuesBoolean = keysValuesBoolean;
    }

    /**
     * String settings keyed by preference-key strings. This map also holds the password under
     * pref_passwd_key, even though that key is not part of keysString.
     */
    HashMap<String, String> keysValuesString = new HashMap<String, String>();
    public void setKeysValuesString(HashMap<String, String> keysValuesString) {
        this.keysValuesString = keysValuesString;
    }

    /**
     * Each getter looks up its resource key in the string map and returns null if that key was
     * never set.
     */
    public String getAccountName(Context context) {
        return keysValuesString.get(context.getString(R.string.pref_account_name_key));
    }
    
    public String getUsername(Context context) {
        return keysValuesString.get(context.getString(R.string.pref_username_key));
    }
    
    public String getPassword(Context context) {
        return keysValuesString.get(context.getString(R.string.pref_passwd_key));
    }
    
    public String getDomain(Context context) {
        return keysValuesString.get(context.getString(R.string.pref_domain_key));
    }
    
    /**
     * Each setter stores its value under the matching resource key in the string map, replacing
     * any earlier value.
     */
    public void setAccountName(Context context, String name) {
        keysValuesString.put(context.getString(R.string.pref_account_name_key), name);
    }
    
    public void setUsername(Context context, String username) {
        keysValuesString.put(context.getString(R.string.pref_username_key), username);
    }
    
    public void setPassword(Context context, String password) {
        keysValuesString.put(context.getString(R.string.pref_passwd_key), password);
    }
    
    public void setDomain(Context context, String domain) {
        keysValuesString.put(context.getString(R.string.pref_domain_key), domain);
    }
    
    /**
     * Returns true when the manager instance is null. Otherwise the name counts as taken only when
     * the core finds an account with that name whose id differs from currentId.
     */
    public static Boolean alreadyHaveAccountWithThisName(String name, int currentId) {
        boolean res = true;
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            int id = lc.searchAccount(name);
            if (id == currentId || id == 0) {//0 means couldn't find
                res = false;
            }
        }
        return res;
    }
    
    
    /**
     * Reads from the core by the current id, so any unsaved edits in default preferences are not
     * included.
     */
    public static AccountData getCurrentAccountData(Context context) {
        return AccountData.loadAccountData(AccountData.getCurrentAccountId(context), context);
    }
    
    
    /**
     * Checks whether the current account has login and password
     * */
    public static Boolean currentAccountHasLoginAndPasswordInfo(Context c) {
        return AccountData.accountHasLoginAndPasswordInfo(c, defaultPreferences(c));
    }
    
    
    /**
     * Checks the per-id SharedPreferences file from sharedPreferencesForId, not the core's store.
     */
    public static Boolean accountHasLoginAndPasswordInfo(Context c, int id) {
        return AccountData.accountHasLoginAndPasswordInfo(c, sharedPreferencesForId(id, c));
    }
    
    
    /**
     * Both the login and the password must be non-blank after trimming.
     */
    public static Boolean accountHasLoginAndPasswordInfo(Context c, SharedPreferences p) {
        return (accountHasLogin(c, p) && accountHasPassword(c, p));
    }
    
    
    /**
     * A missing key reads as "", and a value made only of whitespace trims to empty, so either
     * case counts as no login.
     */
    public static Boolean accountHasLogin(Context c, SharedPreferences p) {
        return p.getString(c.getString(R.string.pref_username_key), "").trim().length() > 0;
    }
    
    
    /**
     * The same blank-after-trim test as accountHasLogin, applied to the password key.
     */
    public static Boolean accountHasPassword(Context c, SharedPreferences p) {
        return p.getString(c.getString(R.string.pref_passwd_key), "").trim().length() > 0;
    }
    
    
    
    
    /**
     * Copies the default preferences into the core under the current account id. The id stored
     * under pref_account_id_key in those preferences is not used here.
     */
    public static void updateCurrentAccountDataFromPreferences(Context c) {
        AccountData currentAccountData = AccountData.loadAccountDataFromDefaultPreferences(c);
        int currentAccountId = AccountData.getCurrentAccountId(c);
        AccountData.saveAccountData(currentAccountId, currentAccountData, c);
    }
    
    /**
     * Loads the current account from the core and replaces the name (only when name is non-null),
     * the username, the password and the domain. It saves the result to the core first and then
     * mirrors it into default preferences, so both stores end up holding the same values.
     */
    public static void updateCurrentAccountWithNewLoginPasswordAndDomain(Context context, String name, String login, String password, String domain) {
        int id = AccountData.getCurrentAccountId(context);
        AccountData currentAccountData = AccountData.loadAccountData(id, context);
        if (name != null)
            currentAccountData.setAccountName(context, name);
        currentAccountData.setUsername(context, login);
        currentAccountData.setPassword(context, password);
        currentAccountData.setDomain(context, domain);
        AccountData.saveAccountData(id, currentAccountData, context);
        setAccountDataToPreferences(currentAccountData, context);
    }
    
    /**
     * Defaults to 0 when no current id has been stored yet.
     */
    public static int getCurrentAccountId(Context c) {
        return defaultPreferences(c).getInt(c.getString(R.string.pref_current_account_id_key), 0);
    }
    
    
    /**
     * The loaded domain is "" rather than null when the core has no value, because loadAccountData
     * fills missing string keys with "", so equals can be called on it directly.
     */
    public static boolean currentAccountIsYoumagicByDomain(Context context) {
        AccountData data = loadAccountData(getCurrentAccountId(context), context);
        return data.getValueString(context.getString(R.string.pref_domain_key)).equals(context.getString(R.string.default_voip_domain));
    }
    
    
    /**
     * Fallback id returned by lowestNumber when there are no ids.
     */
    static final int DEFAULT_ACCOUNT_ID = -1;
    
    /**
     * If there are at least two accounts, it returns the second account id.
     * 
     * @param context
     * @return account id, or -1 if there are fewer than two accounts
     */
    public static int getSecondAccountId(Context context) {
        // Also stays -1 when the core is absent, since getAllAccountIds then returns null.
        int result = -1;
        int[] ids = AccountData.getAllAccountIds();
        if (ids != null && ids.length > 1) {
            int l = ids.length;
            
            
            int secondId;
            int youmagicId;
            
            // Puts the smaller of the first two ids in youmagicId and the larger in secondId; each
            // later id lower than youmagicId then pushes youmagicId into secondId, and one between
            // the two replaces secondId. Example: {4, 9, 2} gives youmagicId 4 and secondId 9, then
            // 2 moves them to 2 and 4, so 4 is returned.
            Boolean firstIdBigger = ids[1] > ids[0];
            secondId = firstIdBigger ? ids[1] : ids[0];
            youmagicId = firstIdBigger ? ids[0] : ids[1];
                        
            if (l > 2) {
                for(int i = 2; i < l; ++i) {
                    // The comparisons are strict, so a repeat of the lowest value falls into the
                    // second branch. Example: {2, 9, 2} gives youmagicId 2 and secondId 9; the
                    // final 2 is not below 2 but is below 9, so secondId becomes 2 and 2 is
                    // returned.
                    if (ids[i] < youmagicId) {
                        secondId = youmagicId;
                        youmagicId = ids[i];
                    } else if (ids[i] < secondId) {
                        secondId = ids[i];
                    }
                }
            }
            result = secondId;
        }
        return result;
    }
    
    
    /**
     * commit writes to storage synchronously before returning; its boolean result is not checked.
     */
    public static void setCurrentAccountId(int id, Context c) {
            SharedPreferences.Editor editor = defaultPreferences(c).edit();
            editor.putInt(c.getString(R.string.pref_current_account_id_key), id);
            editor.commit();
    }
    
    
    /**
     * Order matters here. The first core account is created under the default name, using a
     * template taken from default preferences with the username and password blanked. It is then
     * overwritten with the full defaults, which include EMPTY_LOGIN as the username. Next it
     * becomes the current account, and finally it is written into default preferences and the
     * manager is initialised from them. If the manager instance is null, the id is -1 and that id
     * is stored as current.
     */
    public static void initializeAccountsSystem(Context c) {
        AccountData d = AccountData.getDefaultAccountData(c);
        int firstAccountId = saveNewEmptyNamedAccountDataToBD(d.getAccountName(c), c);
        AccountData.saveAccountData(firstAccountId, d, c);
        setCurrentAccountId(firstAccountId, c);
        setAccountDataToPreferencesAndInit(d, c);
    }
    
    
    
    /**
     * Logs every key in keysBoolean and keysString with its value under tag "CRI"; the password
     * key is in neither list, so it is not logged.
     */
    public static void printAccountData(AccountData data, Context c) {
        String[] keysBoolean = keysBoolean(c);
        String[] keysString = keysString(c);
        int sb = keysBoolean.length;
        int sc = keysString.length;
        
        for(int position = 0; position < sb; position++) {
            Log.d("CRI", "print account data field:" + keysBoolean[position] + "  value:" + data.getValueBoolean(keysBoolean[position]));
        }
        
        for(int position = 0; position < sc; position++) {
            Log.d("CRI", "print account data field:" + keysString[position] + "  value:" + data.getValueString(keysString[position]));
        }
    }
    
    
    
    /**
     * Builds a fresh instance holding a default for every key in keysBoolean and keysString, plus
     * the password. It also sets pref_echo_canceller_calibration, which is not in keysBoolean, so
     * that value stays only in the instance: the preference and core loops never write it.
     */
    public static AccountData getDefaultAccountData(Context c) {
        AccountData defaultAccountData = new AccountData();
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_enable_outbound_proxy_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_echo_canceller_calibration), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_echo_limiter_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_echo_cancellation_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_autostart_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_outgoing_call_interrupter_from_settings_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_speex8_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_speex16_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_speex32_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_ilbc_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_amr_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_gsm_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_pcmu_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_pcma_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_g722_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_silk24_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_silk16_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_silk12_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_silk8_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_opus24_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_opus16_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_opus12_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_codec_opus8_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_enable_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_use_front_camera_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_initiate_call_with_video_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_automatically_share_my_video_key), false);
        //CODECS_CAMVIDEO
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_codec_h263_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_codec_h264_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_video_codec_mpeg4_key), false);
        
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_transport_udp_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_transport_tcp_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_transport_tls_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_transport_use_standard_ports_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_ipv6_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_audio_soft_volume_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_onlywifi_key), false);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_displaycodec_key), true);
        defaultAccountData.setKeyValueBoolean(c.getString(R.string.pref_new_orientation_fixed_key), ORIENTATION_IS_FIXED_DEFAULT);
        
        
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_account_name_key), c.getString(R.string.default_account_name));
        // The default login is EMPTY_LOGIN and the password is empty, so
        // accountHasLoginAndPasswordInfo is false for these defaults until a password is set.
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_username_key), EMPTY_LOGIN);
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_passwd_key), "");
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_domain_key), c.getString(R.string.default_voip_domain));
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_proxy_key), "");
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_stun_server_key), "");
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_favorites_group_key), c.getString(R.string.favorite_group));
        defaultAccountData.setKeyValueString(c.getString(R.string.pref_orientation_key), c.getString(R.string.pref_orientation_portrait_key));
        return defaultAccountData;
    }
    
    /**
     * Writes the preferences first, so initFromConf runs only after the new values have been
     * committed.
     */
    public static void setAccountDataToPreferencesAndInit(AccountData d, Context c) {
        setAccountDataToPreferences(d, c);
        updateSystemConfigurationFromDefaultPreferences(c);
    }
    
    /**
     * Does nothing when the manager instance is null; an MTTPhoneException from initFromConf is
     * caught and dropped.
     */
    public static void updateSystemConfigurationFromDefaultPreferences(Context c) {
        try {
            MTTPhoneManager mm = MTTPhoneManager.getInstance();
            if (mm != null) {
                mm.initFromConf(c);
            } 
        } catch (MTTPhoneException e) {
            //we just don't save, but no panic here
        }
    }
    
    /**
     * Removes the account only from the core; default preferences and the stored current id are
     * left as they are.
     */
    public static void deleteAccountDataFromBD(int id) {
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            lc.deleteAccount(id);
        }
    }
    
    
     
    
    /**
     * Uses the same rule as idIsLowest (no id strictly smaller), but over the ids of the
     * AccountItems built by getAccountDatasFromBD. With no accounts the result is true.
     */
    public static boolean idIsProtectedYoumagic(int id, Context context) {
        List<AccountItem> datas = AccountData.getAccountDatasFromBD(context);
        boolean isLowest = true;
        for (AccountItem currentData : datas) {
            if (currentData.getId() < id) {
                isLowest = false;
                break;
            }
        }
        return isLowest;
    }
    
    
    /**
     * Blanks the username and password only in this instance; nothing is stored until the data is
     * saved.
     */
    public static void eraseUsernameAndPasswordFromAccountData(AccountData d, Context c) {
        d.setKeyValueString(c.getString(R.string.pref_username_key), "");
        d.setKeyValueString(c.getString(R.string.pref_passwd_key), "");
    }
    
    public static AccountData loadAccountDataFromDefaultPreferences(Context c) {
        return loadAccountData(AccountData.defaultPreferences(c), c);
    }
    
    
    /**
     * The file name is the account_id_prefix string followed by the decimal id, so id 3 gets the
     * prefix with "3" appended. Mode 0 is Context.MODE_PRIVATE.
     */
    public static SharedPreferences sharedPreferencesForId(int id, Context c) {
        String preferenceName = c.getString(R.string.account_id_prefix) + id;
        return c.getSharedPreferences(preferenceName, 0);
    }
    
    
    /**
     * Removes every entry from the given preferences and commits synchronously.
     */
    public static void clearSharedPreferences(SharedPreferences p) {
        SharedPreferences.Editor editor = p.edit();
        editor.clear();
        editor.commit();
    }
    
    
    /**
     * Uses the current default preferences as a template, so the new account inherits the current
     * boolean and string settings. It then overrides the name, blanks the username and password,
     * and sets the default domain. Returns -1 when the manager instance is null; the assert is
     * checked only when assertions are enabled.
     */
    public static int saveNewEmptyNamedAccountDataToBD(String name, Context c) {
        int id = -1;
        MTTPhoneManager instance = MTTPhoneManager.getInstance();
        assert instance != null : instance;
        if (instance != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            //Create a new account from default preferences
            AccountData ad = loadAccountData(AccountData.defaultPreferences(c), c);
            ad.setKeyValueString(c.getString(R.string.pref_account_name_key), name);
            ad.setKeyValueString(c.getString(R.string.pref_username_key), "");
            ad.setKeyValueString(c.getString(R.string.pref_domain_key), c.getString(R.string.default_voip_domain));
            ad.setKeyValueString(c.getString(R.string.pref_passwd_key), "");
            String param = ad.getParam(c);
            id = lc.newAccount(name, param);
        }    
        return id;
    }
    
    
    
    /**
     * Like saveNewEmptyNamedAccountDataToBD, but sets the given name, username and domain.
     * getParam never encodes the password, so the password reaches the core only through
     * addAccountAddress, which is called only when the username and domain are both non-null and
     * non-blank. Returns -1 when the manager instance is null.
     */
    public static int saveNewAccountDataToBD(String accountName, String username, String domain, String password, Context c) {
        int id = -1;
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            //Create a new account from default preferences
            AccountData ad = AccountData.loadAccountData(AccountData.defaultPreferences(c), c);
            ad.setKeyValueString(c.getString(R.string.pref_account_name_key), accountName);
            ad.setKeyValueString(c.getString(R.string.pref_username_key), username);
            ad.setKeyValueString(c.getString(R.string.pref_domain_key), domain);
            String param = ad.getParam(c);
            id = lc.newAccount(accountName, param);

            if (username != null && domain != null && username.trim().length() > 0 && domain.trim().length() > 0) {
                lc.addAccountAddress(id, username, domain, password, accountName);
            }
        }    
        return id;
    }

    
    public static SharedPreferences defaultPreferences(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }
    
    //In this method we are saving only account name in preferences.
    public static void saveNewAccountNameInPreferences(String name, Context c) {
        SharedPreferences p = AccountData.defaultPreferences(c);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(c.getString(R.string.pref_account_name_key), name);
        editor.commit();
    }
    
    /**
     * Does the same as setAccountName(Context, String), with the arguments in the opposite order.
     */
    public void setAccountName(String newName, Context c) {
        setKeyValueString(c.getString(R.string.pref_account_name_key), newName);
    }
    
    
    /**
     * Writes the instance's id, every string key trimmed, the password (done separately because it
     * is not in keysString) and every boolean key, all in one commit. Each listed key needs a
     * value in d, as instances from getDefaultAccountData or either loadAccountData method have,
     * because values are trimmed and unboxed.
     */
    public static void setAccountDataToPreferences(AccountData d, Context c) {
        SharedPreferences p = AccountData.defaultPreferences(c);
        SharedPreferences.Editor editor = p.edit();
        
        editor.putInt(c.getString(R.string.pref_account_id_key), d.getId());
        for (String key : AccountData.keysString(c)) {
            editor.putString(key, d.getValueString(key).trim());
        }
        editor.putString(c.getString(R.string.pref_passwd_key), d.getValueString(c.getString(R.string.pref_passwd_key)).trim());

        for (String key : AccountData.keysBoolean(c)) {
            editor.putBoolean(key, d.getValueBoolean(key));
        }
        editor.commit();
    }
    
    /**
     * Encodes every string key and then every boolean key, in list order, through
     * StringConstructor. After the loops it adds the username and domain a second time. The
     * password is never included in this encoding.
     */
    public String getParam(Context c) {
        String data = "";
        for (String key : AccountData.keysString(c)) {
            data = StringConstructor.addStringKey(data, key, getValueString(key));
        }
        for (String key : AccountData.keysBoolean(c)) {
            Boolean b = getValueBoolean(key);
            data = StringConstructor.addBooleanKey(data, key, b);
        }

        String uname = getValueString(c.getString(R.string.pref_username_key));
        data = StringConstructor.addStringKey(data, c.getString(R.string.pref_username_key), uname);
        String host = getValueString(c.getString(R.string.pref_domain_key));
        data = StringConstructor.addStringKey(data, c.getString(R.string.pref_domain_key), host);
        
        return data;
    }
    
    
    /**
     * Sends the encoded settings and the display name with updateAccount first. Then, only when
     * the username and host are non-blank, it registers the address together with the password.
     * With a blank username or host, the core's stored password is left unchanged.
     */
    public static void saveAccountData(int id, AccountData d, Context c) {
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            String data = d.getParam(c);
            String uname = d.getValueString(c.getString(R.string.pref_username_key));
            String host = d.getValueString(c.getString(R.string.pref_domain_key));
            String pwd = d.getValueString(c.getString(R.string.pref_passwd_key));
            String dname = d.getValueString(c.getString(R.string.pref_account_name_key));

            lc.updateAccount(id, dname, data);
            
            if (uname != null && host != null && uname.trim().length() > 0 && host.trim().length() > 0 ) {
                lc.addAccountAddress(id, uname, host, pwd, dname);
            }
        }    
    }
     
    
    /**
     * Starts from getDefaultAccountData, so keys outside both lists (such as the echo canceller
     * calibration flag) keep their default values. Each key in keysString is then overwritten with
     * the core's value, or with "" when the core has none, which replaces the default. Each key in
     * keysBoolean takes whatever getBooleanFromKey parses from the data.
     */
    public static AccountData loadAccountData(int id, Context c) {
        AccountData d = AccountData.getDefaultAccountData(c);
        String data = null;
        String pwd = null;
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            if (lc != null) {
                data = lc.getAccountData(id);
                pwd = lc.getAccountPassword(id);
            }
            // A null password from the core becomes ""; when the manager instance is null, both
            // data and pwd stay null and are used as they are.
            if (pwd == null) {
                pwd = "";
            }
        }
        
        d.setId(id);
        for (String key : AccountData.keysString(c)) {
            String val = StringConstructor.getStringFromKey(data, key);
            if (val == null) {
                val = "";
            }
            d.setKeyValueString(key, val);
        }
        
        d.setKeyValueString(c.getString(R.string.pref_passwd_key), pwd);
        for (String key : AccountData.keysBoolean(c)) {
            boolean val = StringConstructor.getBooleanFromKey(data, key);
            d.setKeyValueBoolean(key, val);
         }
        return d;
    }
    
    /**
     * Builds the instance from the given preferences only, with no defaults applied. A missing id
     * reads as 0, missing strings as "", and missing booleans as false. Keys outside the two
     * lists, apart from the password, are left out of the maps.
     */
    public static AccountData loadAccountData(SharedPreferences p, Context c) {
        AccountData loadedData = new AccountData();
        loadedData.setId(p.getInt(c.getString(R.string.pref_account_id_key), 0));
        
        
        for (String key : AccountData.keysString(c)) {
            loadedData.setKeyValueString(key, p.getString(key, ""));
        }
        
        loadedData.setKeyValueString(c.getString(R.string.pref_passwd_key), p.getString(c.getString(R.string.pref_passwd_key), ""));

        
        for (String key : AccountData.keysBoolean(c)) {
            loadedData.setKeyValueBoolean(key, p.getBoolean(key, false));
        }
        return loadedData;
    }
    
    //method to update data in core
    public static void updateData(Context c){
        // Rewrites each core account's encoded settings by loading it and saving it back. Keys
        // newly added to keysString or keysBoolean that are missing from the stored data are
        // written with the values loadAccountData produced. Addresses and passwords are not
        // touched.
        if (MTTPhoneManager.getInstance() != null) {
            MTTPhoneCore lc = MTTPhoneManager.getLc();
            int[] listId = lc.getListAccount();
            if (listId != null) {
                for(int i = 0; i < listId.length; ++i) {
                    int id = listId[i];
                    AccountData d = AccountData.loadAccountData(id, c);
                    String data = d.getParam(c);
                    String dname = d.getValueString(c.getString(R.string.pref_account_name_key));
                    lc.updateAccount(id, dname, data);
                }
            }        
        }
    }
    
    /**
     * The order of this array sets the order of string keys in getParam's encoding; the password
     * key is not part of it.
     */
    public static String[] keysString(Context c) {
        String[] keysString = {
                c.getString(R.string.pref_account_name_key),
                c.getString(R.string.pref_username_key),
                c.getString(R.string.pref_domain_key),
                c.getString(R.string.pref_proxy_key),
                c.getString(R.string.pref_stun_server_key),
                c.getString(R.string.pref_favorites_group_key),
                c.getString(R.string.pref_orientation_key)
            };
    return keysString;
    }
    
    /**
     * Despite the local variable's name, these are the boolean keys; their order sets the order of
     * boolean keys in getParam's encoding, and pref_echo_canceller_calibration is not among them.
     */
    public static String[] keysBoolean(Context c) {
        String[] keysString = {
                c.getString(R.string.pref_enable_outbound_proxy_key),
                c.getString(R.string.pref_echo_cancellation_key),
                c.getString(R.string.pref_echo_limiter_key),
                c.getString(R.string.pref_autostart_key),
                c.getString(R.string.pref_outgoing_call_interrupter_from_settings_key),
                c.getString(R.string.pref_codec_speex8_key),
                c.getString(R.string.pref_codec_speex16_key),
                c.getString(R.string.pref_codec_speex32_key),
                c.getString(R.string.pref_codec_ilbc_key),
                c.getString(R.string.pref_codec_amr_key),
                c.getString(R.string.pref_codec_gsm_key),
                c.getString(R.string.pref_codec_pcmu_key),
                c.getString(R.string.pref_codec_g722_key),
                c.getString(R.string.pref_codec_pcma_key),
                c.getString(R.string.pref_codec_silk24_key),
                c.getString(R.string.pref_codec_silk16_key),
                c.getString(R.string.pref_codec_silk12_key),
                c.getString(R.string.pref_codec_silk8_key),
                c.getString(R.string.pref_codec_opus24_key),
                c.getString(R.string.pref_codec_opus16_key),
                c.getString(R.string.pref_codec_opus12_key),
                c.getString(R.string.pref_codec_opus8_key),
                c.getString(R.string.pref_video_enable_key),
                c.getString(R.string.pref_video_use_front_camera_key),
                c.getString(R.string.pref_video_initiate_call_with_video_key),
                c.getString(R.string.pref_video_automatically_share_my_video_key),
                c.getString(R.string.pref_video_codec_h263_key),
                c.getString(R.string.pref_video_codec_h264_key),
                c.getString(R.string.pref_video_codec_mpeg4_key),
                c.getString(R.string.pref_transport_udp_key),
                c.getString(R.string.pref_transport_tcp_key),
                c.getString(R.string.pref_transport_tls_key),
                c.getString(R.string.pref_transport_use_standard_ports_key),
                c.getString(R.string.pref_ipv6_key),
                c.getString(R.string.pref_audio_soft_volume_key),
                c.getString(R.string.pref_new_orientation_fixed_key),
                c.getString(R.string.pref_onlywifi_key),
                c.getString(R.string.pref_displaycodec_key)
            };
    return keysString;
    }
    
    /**
     * Both loaders set the id, and setAccountDataToPreferences writes it under
     * pref_account_id_key.
     */
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    
    public void setKeyValueString(String key, String value) {
        keysValuesString.put(key, value);
    }
    public void setKeyValueBoolean(String key, Boolean value) {
        keysValuesBoolean.put(key, value);
    }
    
    public String getValueString(String key) {
        return keysValuesString.get(key);
    }
    
    public Boolean getValueBoolean(String key) {
        return keysValuesBoolean.get(key);
    }
    
    /**
     * Account id; it is 0 until setId is called.
     */
    int id;
}
