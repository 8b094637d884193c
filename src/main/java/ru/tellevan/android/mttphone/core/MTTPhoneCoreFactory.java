package ru.tellevan.android.mttphone.core;

import android.content.Context;

import java.io.File;

/**
 * Creates the engine objects. Loading this class loads the native engine library, once, before
 * any native method of the core package can run.
 */
public class MTTPhoneCoreFactory {

	static {
		System.loadLibrary("mttphone");
	}

	private MTTPhoneCoreFactory() {}

	/**
	 * The engine reads its configuration from files/.mttphonerc and keeps accounts, history,
	 * messages and friends in files/.mttphonerc.sqlite.
	 */
	public static MTTPhoneCore createMTTPhoneCore(MTTPhoneCoreListener listener, Context context) {
		File dir = context.getFilesDir();
		return new MTTPhoneCoreImpl(listener, new File(dir, ".mttphonerc").getAbsolutePath(),
				new File(dir, ".mttphonerc.sqlite").getAbsolutePath());
	}

	/**
	 * @param realm may be null: the credentials then serve any realm.
	 */
	public static MTTPhoneAuthInfo createAuthInfo(String username, String password, String realm) {
		return new MTTPhoneAuthInfoImpl(username, password, realm);
	}

	/**
	 * @param route may be null.
	 */
	public static MTTPhoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws MTTPhoneCoreException {
		return new MTTPhoneProxyConfigImpl(identity, proxy, route, enableRegister);
	}
}
