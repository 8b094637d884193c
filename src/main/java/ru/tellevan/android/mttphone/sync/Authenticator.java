/*
 * Answers account-manager requests for the app's account type. addAccount makes sure the local
 * account exists and reports its name. getAuthToken returns the stored password as the token, or
 * an error bundle when the account has none. Credential confirmation, credential updates and token
 * labels return null, property editing throws, and feature queries always answer false.
 */
package ru.tellevan.android.mttphone.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the app's local account (YouMagicAccount). The account is made by the app
 * itself, so the auth token is the password it was stored with.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		YouMagicAccount.createIfNotExists(mContext);
		Bundle result = new Bundle();
		// The name comes from the first account of Constants.ACCOUNT_TYPE, read right after
		// createIfNotExists, so index 0 depends on that call having made one; with no such account
		// this throws ArrayIndexOutOfBoundsException.
		result.putString(AccountManager.KEY_ACCOUNT_NAME, AccountManager.get(mContext).getAccountsByType(Constants.ACCOUNT_TYPE)[0].name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		Bundle result = new Bundle();
		String password = AccountManager.get(mContext).getPassword(account);
		// A null password is reported as ERROR_CODE_BAD_ARGUMENTS with the account name instead of
		// a token.
		if (password == null) {
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "unknown account " + account.name);
			return result;
		}
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		// The token is the password itself, so it is whatever password AccountManager holds at the
		// time of the call.
		result.putString(AccountManager.KEY_AUTHTOKEN, password);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}
}
