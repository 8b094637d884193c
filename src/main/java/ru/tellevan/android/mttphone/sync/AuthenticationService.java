package ru.tellevan.android.mttphone.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Gives the system the authenticator of the app's account type (action
 * android.accounts.AccountAuthenticator).
 */
public class AuthenticationService extends Service {
	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
