package ru.tellevan.android.mttphone.server;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.tellevan.android.mttphone.R;

/**
 * Stand-in for the operator's JSON-RPC server, Android side: starts {@link JsonRpcServer} and points
 * the app at it through its own testing-server setting (pref_use_testing_json_server_key on,
 * pref_testing_json_ip_key = "127.0.0.1:port"), so the app posts to https://127.0.0.1:port/.
 */
public class AppJsonServer {
	private static JsonRpcServer server;

	/** Starts the server (once) and sets the app's testing-server preferences. */
	public static synchronized JsonRpcServer start(Context context) {
		if (server == null) {
			server = JsonRpcServer.start();
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.pref_use_testing_json_server_key), true)
				.putString(context.getString(R.string.pref_testing_json_ip_key), server.getAddress())
				.commit();
		return server;
	}

	/** The running server, or null. */
	public static synchronized JsonRpcServer get() {
		return server;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
