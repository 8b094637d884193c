package ru.tellevan.android.mttphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.provider.ContactsProvider;
import ru.tellevan.android.mttphone.provider.SmsProvider;
import ru.tellevan.android.mttphone.server.AppJsonServer;

/**
 * Starts what stands in for the device and the operator (the start runner and the tests call it): the
 * in-memory SIP engine afresh, the operator's JSON server on 127.0.0.1 (the app pointed at it through its
 * testing-server setting), the app's install-time permissions, the contacts and SMS providers that Robolectric lacks, the
 * default notification sound and ringtone, and a connected Wi-Fi network named as a device names it (Robolectric's
 * default network has no type name).
 */
public class StandIns {

	public static void start(Context context) {
		Engine.reset();
		AppJsonServer.start(context);
		ContactsProvider.register();
		SmsProvider.register();
		setNetwork(context, ConnectivityManager.TYPE_WIFI, "WIFI", true);
		// The device's default sounds (the app plays them for a new message and an incoming call): half a second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// Granted at install, as the app targets API 22.
		shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
				android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.SEND_SMS,
				android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CONTACTS,
				android.Manifest.permission.WRITE_CONTACTS);
	}

	/** Makes the given network the active one, connected or not (null type name: no network at all). */
	public static void setNetwork(Context context, int type, String typeName, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (typeName == null) {
			shadowOf(manager).setActiveNetworkInfo(null);
			return;
		}
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", "");
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	public static void stop() {
		AppJsonServer.stop();
	}
}
