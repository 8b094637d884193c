/*
 * Keeps one SyncAdapter in a static field, built on the application context by the first onCreate,
 * and returns its binder on every bind.
 */
package ru.tellevan.android.mttphone.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Gives the system the contacts SyncAdapter (action android.content.SyncAdapter).
 */
public class SyncService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		// The null check and assignment run under the lock, so only one adapter is ever built.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
