package ru.tellevan.android.mttphone.core;

import android.os.Build;

import ru.tellevan.android.system.Log;

/**
 * Device specific knowledge of the audio layer.
 */
public final class Hacks {

	private Hacks() {}

	/**
	 * Writes the device model and system version to the log, for bug reports.
	 */
	public static void dumpDeviceInformation() {
		StringBuilder sb = new StringBuilder(" ==== Phone information dump ====\n");
		sb.append("DEVICE=").append(Build.DEVICE).append("\n");
		sb.append("MODEL=").append(Build.MODEL).append("\n");
		sb.append("SDK=").append(Build.VERSION.SDK_INT);
		Log.i(sb.toString());
	}
}
