/*
 * Edits one stored account (name, login, password, domain) and saves it through AccountData.
 * onCreate takes the account id from the intent extras, or NEW_ID when there are none. setupDialog
 * then either prepares an empty form or loads that account, turning DEFAULT_ID into the currently
 * active account. The account with the lowest stored id is protected: its domain is locked and it
 * cannot be deleted, and neither can the active account. onSaveButtonClicked validates the form,
 * then saveAccountData stores the data, re-registers the default proxy config and may make a newly
 * created account active.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneProxyConfig;
import ru.tellevan.android.mttphone.ui.AccountEditText;
import ru.tellevan.android.mttphone.ui.LoginEditText;
import ru.tellevan.android.mttphone.ui.PasswordEditText;

public class NDAccountEditor extends MTTActivity {
		
	/**
	 * NEW_ID opens an empty form and DEFAULT_ID is replaced by the active account id in
	 * setupDialog.
	 */
	public final static String ID_KEY = "id_key";
	public final static int NEW_ID = -2;
	public final static int DEFAULT_ID = -1;
	
	/**
	 * The domain set below adds '+' and '@' to these, so both are accepted in logins but rejected
	 * in domains.
	 */
	private final static String FORBIDDEN_LOGIN_SYMBOLS = "!\"#$%&'()*,:;<=>?[]^`{|}~";
	private final static String FORBIDDEN_DOMAIN_SYMBOLS = "!\"#$%&'()*+,:;<=>?@[]^`{|}~";
	/**
	 * Offered by the domain autocomplete; the first entry prefills the domain of a new account.
	 */
	private final static String [] DOMAINS 
		= {
			"voip.provider.example",
			"pvo.provider.example"
		};

	private int id = DEFAULT_ID;
	/**
	 * Gates onDeleteButtonClicked; setupDialog clears it for new, active and protected accounts.
	 */
	private boolean deleteButtonEnabled;

	private AccountEditText accountNameText;
	private ArrayAdapter<String> domainsAdapter;
	private AutoCompleteTextView domainText;
	/**
	 * Names of all stored accounts, filled at the end of setupDialog and used for the uniqueness
	 * check on save.
	 */
	private String[] accountNames;
	private LoginEditText usernameText;
	private PasswordEditText passwordText;
	/**
	 * Null for a new account until saveAccountData loads the freshly inserted row.
	 */
	private AccountData accountData;
	private boolean currentIdIsProtectedYouMagic; //является ли аккаунт с текущим id защищённым (YouMagic)
	
	private String nameAlreadyExists;
	private String loginAndDomainCanNotBeEmpty;
	private String wrongLoginSymbols;
	private String wrongDomainSymbols;
	private String youmagicAccount;
	private String youmagicDefaultName;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_account_editor);
        domainsAdapter = new ArrayAdapter<String>(this,R.layout.domain_list_item, DOMAINS);
        nameAlreadyExists 			 = getString(R.string.account_error_name_already_exists);
        loginAndDomainCanNotBeEmpty  = getString(R.string.account_error_login_and_domain_can_not_be_empty);
        wrongLoginSymbols 			 = getString(R.string.account_error_login_symbols);
        wrongDomainSymbols			 = getString(R.string.account_error_domain_symbols);
        youmagicAccount				 = getString(R.string.default_youmagic_account_description);
        youmagicDefaultName			 = getString(R.string.default_account_name);
        
        accountNameText = (AccountEditText) findViewById(R.id.account_name_setting);
        usernameText = (LoginEditText)findViewById(R.id.login_setting);
        passwordText = (PasswordEditText)findViewById(R.id.password_setting);
        domainText = (AutoCompleteTextView) findViewById(R.id.domain_setting);
        domainText.setAdapter(domainsAdapter);
        Bundle extras = getIntent().getExtras();
        // If extras exist but lack ID_KEY, Bundle.getInt returns 0, which is neither NEW_ID nor
        // DEFAULT_ID, so the account with id 0 is loaded.
        if (extras != null){
        	this.id = extras.getInt(ID_KEY);
        } else {
        	this.id = NEW_ID;
        }
        this.setupDialog();
	}

	public void onResume(){
		super.onResume();
		NDHeader hdr = (NDHeader) this.findViewById(R.id.header);
        MTTPhoneController controller = MTTPhoneActivity.getController();
		// Without a controller, the header gets no action table.
		if (controller != null) {
			controller.setActivity(this);
			hdr.setActionTable(controller.getActionTable());
		}

	}	

	public void onDeleteButtonClicked() {
		if(this.deleteButtonEnabled){	
			AccountData.deleteAccountDataFromBD(id);
			this.finish();
		}
	}
		
	public void onSaveButtonClicked() {
		
		// Only the name is trimmed here. editTextIsNotEmpty trims on its own, so a whitespace-only
		// login counts as empty, while the symbol checks see the untrimmed text.
		String accountNameStR = accountNameText.getText().toString().trim();
		String usernameStr = usernameText.getText().toString();
		String domainStr = domainText.getText().toString();
		
		Boolean accIsOK  = NDAccountEditor.accountNameIsCorrect(accountNameStR, accountData, accountNames, getContext());
		Boolean logonIsNotEmpty = editTextIsNotEmpty(usernameText) && editTextIsNotEmpty(domainText);
		Boolean usernameIsOk = NDAccountEditor.loginSymbolsOK(usernameStr);
		Boolean domainIsOk = NDAccountEditor.domainSymbolsOK(domainStr);
		
		
		// The editor closes only when all four checks pass; otherwise it stays open with the
		// messages.
		if (accIsOK && logonIsNotEmpty && usernameIsOk && domainIsOk){
			saveAccountData();
			this.finish();
			return;
		} else {
			String errorText = new String();
			if (!accIsOK) errorText += nameAlreadyExists + " ";
			if (!logonIsNotEmpty) errorText += loginAndDomainCanNotBeEmpty + " ";
			// Symbol errors are added only for non-empty fields, so an empty field reports just
			// the emptiness message.
			if (usernameStr.length() != 0 && !usernameIsOk) errorText += wrongLoginSymbols + " ";
			if (domainStr.length() != 0 && !domainIsOk) errorText += wrongDomainSymbols;
			this.showErrorText(errorText);
		}

	}

	private Context getContext() {
		return this;
	}

	
	/**
	 * Stops at the first forbidden character. Null and "" pass. For example, "user@host" passes,
	 * while "a:b" fails at ':'.
	 */
	public static Boolean loginSymbolsOK(String login){
		int length;
	 	if (login == null)
	 	{
	 		length = 0;
	 	} else length = login.length();
	 	boolean result = true;
	 	for (int i = 0; i < length; i++)
	 	{
	 		if (FORBIDDEN_LOGIN_SYMBOLS.contains(login.substring(i, i+1)))
	 		{
	 			result = false;
	 			break;
	 		}
	 	}
	 	return result;
	}

	/**
	 * Same scan as loginSymbolsOK against the wider domain set, so "a@b" fails here although it
	 * passes as a login.
	 */
	public static Boolean domainSymbolsOK(String login){
		int length;
	 	if (login == null)
	 	{
	 		length = 0;
	 	} else length = login.length();
	 	boolean result = true;
	 	for (int i = 0; i < length; i++)
	 	{
	 		if (FORBIDDEN_DOMAIN_SYMBOLS.contains(login.substring(i, i+1)))
	 		{
	 			result = false;
	 			break;
	 		}
	 	}
	 	return result;
	}	

	public static Boolean matchPattern(String regExp, String stringToMatch)
	{
		Pattern pattern = Pattern.compile(regExp);
		Matcher m = pattern.matcher(stringToMatch);
		return m.matches();
	}
	
	public void setupDialog() {

		// One read of the stored list serves both the protection check and the names used for
		// validation.
		List<AccountItem> listAccountDatas = AccountData.getAccountDatasFromBD(this);
		
		if(this.id == NEW_ID){
			this.accountData = null; //не загружаем данные т.к. это параметры окна нового аккаунта
			this.enableDeleteButton(false); //кнопку удаления делаем не активной
			this.currentIdIsProtectedYouMagic = false; //защищать от удаления не требуется при новом 
			domainText.setText(DOMAINS[0]);
		}
		else
		{
			int activeAccountId = AccountData.getCurrentAccountId(this);
			if (this.id == DEFAULT_ID)
			{
				// Opening with DEFAULT_ID edits the active account, so its delete button ends up
				// disabled below.
				this.id = activeAccountId;
			}
			
			accountData = AccountData.loadAccountData(this.id, this); //загружаем данные по аккаунту соответствующему по id
			setTextFieldsFromAccountData(accountData, this); //устанавливаем в UI из загруженных параметров аккаунта

			// Protected when no stored id is smaller. With ids {3, 5, 8}, id 3 is protected and id
			// 5 is not. An empty list also gives true.
			this.currentIdIsProtectedYouMagic = NDAccountEditor.idIsLowest(this.id, getAccountIds(listAccountDatas));

			this.enableDeleteButton( (this.id != activeAccountId) && !this.currentIdIsProtectedYouMagic); //отключаем кнопку удаления если активный или защищённый аккаунт
		}
		
		setDomainNameEditable(!this.currentIdIsProtectedYouMagic);

		// The protection notice reuses the error text view, so a later validation error replaces
		// it.
		if (this.currentIdIsProtectedYouMagic) {
				showErrorText(youmagicAccount);
		}
		else hideErrorText();
		
		accountNames = this.getAccountNames(listAccountDatas);
	}

	private void enableDeleteButton(boolean b) {
		deleteButtonEnabled = b;
	}

	public boolean isDeleteButtonEnabled() {
		return this.deleteButtonEnabled;
	}

	/**
	 * When the loaded name equals the default account name, the name field is disabled and login,
	 * password and domain are left unset. Otherwise all fields are filled, and a fixed placeholder
	 * login is shown as an empty field.
	 */
	private void setTextFieldsFromAccountData(AccountData _accountData, Context c) {
		accountNameText.setText(_accountData.getAccountName(c));
		String username = _accountData.getUsername(c);
		String name = accountNameText.getText().toString().trim();
		if (name.equals(this.youmagicDefaultName))
		{
			accountNameText.setEnabled(false);
		}
		else
		{
			accountNameText.setEnabled(true);
			if (username.equals("883140*********"))
				usernameText.setText("");
			else
				usernameText.setText(username);
			passwordText.setText(_accountData.getPassword(c));
			domainText.setText(_accountData.getDomain(c));
		}
	}

	public Boolean editTextIsNotEmpty(EditText usernameText) {
		// A null view or whitespace-only text counts as empty.
		return ((usernameText != null) && (usernameText.getText().toString().trim().length() > 0));
	}

	private static int[] getAccountIds(List<AccountItem> listAccountDatas) {
		int l = listAccountDatas.size();
		int[] result = new int[l];
		for (int i = 0; i < l; i++)
		{
			result[i] = listAccountDatas.get(i).getId();
		}
		return result;
	}

	private static boolean idIsLowest(int id, int[] ids) {
		boolean result = true;
		for(int anId : ids){
			if (anId < id)
			{
				result = false; 
				break;
			}
		}
		return result;
	}

	private void setDomainNameEditable(Boolean isEditable) 
	{
		// Both branches apply the flag to touch-mode focusability and to the enabled state
		// together.
		if (isEditable) {
			domainText.setFocusableInTouchMode(isEditable);
			domainText.setEnabled(isEditable);
		}
		else {
			domainText.setFocusableInTouchMode(isEditable);
			domainText.setEnabled(isEditable);
		}
	}

	protected void saveAccountData() {
		String accountName = accountNameText.getText().toString().trim();
		String username = usernameText.getText().toString().trim();
		
		// An empty account name falls back to the login, so saved accounts always carry a name
		// when a login is given.
		if (accountName.equals(""))
		{
			accountName = username;
		}
		String password = passwordText.getText().toString().trim();
		String domain = domainText.getText().toString().trim();
		
		// Stays -1 when editing an existing account, which skips the active-account switch further
		// down.
		int newId = -1;
		
		if (this.id == NEW_ID) {
			newId = AccountData.saveNewAccountDataToBD(accountName, username, 
					   			 domain, password, this);
			assert(newId != -1) : newId;
			// Reloaded so that accountData reflects the stored row and the activity-side setup
			// below works with real data.
			this.accountData = AccountData.loadAccountData(newId, this);
		}
		else {
			this.accountData.setAccountName(this, accountName);
			this.accountData.setUsername(this, username);
			this.accountData.setPassword(this, password); 
			this.accountData.setDomain(this, domain);
			AccountData.saveAccountData(this.id, this.accountData, this);
		}
		// Edits to the active account are pushed into preferences and re-initialised immediately.
		if (this.id == AccountData.getCurrentAccountId(this)){
			AccountData.setAccountDataToPreferencesAndInit(this.accountData, this);
		}
			this.hideErrorText();
			
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			MTTPhoneProxyConfig cfg = lc.getDefaultProxyConfig();
			// Each change set on the default proxy config is bracketed by edit() and done(). This
			// first pass uses expiry 0 before any account switch.
			cfg.edit();
			cfg.setExpires(0);
			
			try {
				cfg.enableRegister(true);
			} catch (MTTPhoneCoreException e) {
				e.printStackTrace();
			}
			cfg.done();
			
			NDAccountsYoumagic.getLastAccount(this);

			int activeId = AccountData.getCurrentAccountId(this);
			
			// A newly created account becomes the active one. The current active data are saved
			// back first, then the new id is stored, its data are loaded into preferences and the
			// account lists are told about it.
			if (activeId != newId && newId != -1) {
				AccountData.saveAccountData(activeId, AccountData.getCurrentAccountData(this), this);
				AccountData.setCurrentAccountId(newId, this);
				AccountData.setAccountDataToPreferencesAndInit(AccountData.loadAccountData(newId, this), this);
				ScreenOrientation.setProperScreenOrientation(this);
				NDAccountsYoumagic.setActiveAccount(newId);
			}

			// The second pass restores expiry 1800 after any account switch.
			cfg.edit();
			cfg.setExpires(1800);
			
			try {
				cfg.enableRegister(true);
			} catch (MTTPhoneCoreException e) {
				e.printStackTrace();
			}
			cfg.done();

	}

	private void showErrorText(String string) {
		// If the view is absent from the layout, the message is silently dropped.
		TextView t = (TextView) findViewById(R.id.account_error_text);
		if (t != null) {
			if (t.getVisibility() != View.VISIBLE)
				t.setVisibility(View.VISIBLE);
			t.setText(string);
		}
	}

	private void hideErrorText() {	
		TextView t = (TextView) findViewById(R.id.account_error_text);
		if ((t != null) && t.getVisibility() != View.GONE)
			t.setVisibility(View.GONE);
	}

	/** 
	 * Новое имя допустимо, если оно изменено и ещё не встречается среди имён,
	 * либо не изменено и встречается ровно один раз.
	 * */
	
	public static Boolean accountNameIsCorrect (
			String newAccountName, 
			AccountData currentAccountData, 
			String[] accountNames,
			Context context
		){
			boolean result = true;
			int occurences = NDAccountEditor.occurencesOfString(accountNames, newAccountName);
			// A null currentAccountData, as for a new account, always counts as changed. With
			// names {"Home","Work"}, a new "Home" occurs once and is rejected, while an unchanged
			// "Work" occurs once and is accepted.
			Boolean nameChanged = (currentAccountData == null || 
								  !newAccountName.equals(currentAccountData.getAccountName(context))); 
			if (nameChanged){				
				if (occurences != 0){
					result = false;
				}
			}
			else
			if (occurences != 1){
				result = false;
			}
			return result;
	}

	public static int occurencesOfString (String[] array, String string){
		int number = 0;
		// The comparison is exact and case-sensitive, so "home" and "Home" count as different
		// names.
		for (String item : array){
			if (item.equals(string)) number++;
		}
		return number;
	}

	/**
	 * Names are returned in list order, matching the indexes used by getAccountIds.
	 */
	public static String[] getAccountNames(List<AccountItem> listAccountData) {
		int l = listAccountData.size();
		String[] result = new String[l];
		for (int i = 0; i < l; i++)
		{
			result[i] = ((AccountItem)listAccountData.get(i)).getName();
		}
		return result;
	}

}
