package ru.tellevan.android.mttphone.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's SMS store, the content://sms provider of the system messaging app,
 * which Robolectric lacks. A small in-memory SQLite table with the columns the app reads and
 * writes (_id, address, body, date, read, type, thread_id, person). Understands content://sms
 * (all rows), content://sms/inbox and content://sms/sent (rows of type 1 and 2; inserts there get
 * that type), content://sms/&lt;id&gt; and content://sms/conversations/&lt;thread_id&gt;. Selections
 * and their arguments are applied by SQLite. A new address gets a new thread_id, a known one its
 * thread's. Register it with {@link #register()}.
 */
public class SmsProvider extends ContentProvider {
	public static final String AUTHORITY = "sms";
	public static final int TYPE_INBOX = 1;
	public static final int TYPE_SENT = 2;

	private static final String TABLE = "sms";

	private SQLiteDatabase db;

	/** Creates the provider and registers it for the "sms" authority of the current Robolectric run. */
	public static SmsProvider register() {
		return Robolectric.setupContentProvider(SmsProvider.class, AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1, thread_id INTEGER, person INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] where = where(uri, selection, selectionArgs);
		Cursor c = db.query(TABLE, projection, where[0], args(where, selectionArgs), null, null,
				sortOrder == null ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		List<String> path = uri.getPathSegments();
		if (!row.containsKey("type")) {
			row.put("type", !path.isEmpty() && "sent".equals(path.get(0)) ? TYPE_SENT : TYPE_INBOX);
		}
		if (!row.containsKey("read")) {
			row.put("read", row.getAsInteger("type") == TYPE_SENT ? 1 : 0);
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		if (!row.containsKey("thread_id")) {
			row.put("thread_id", threadId(row.getAsString("address")));
		}
		long id = db.insert(TABLE, null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int n = db.update(TABLE, values, where[0], args(where, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int n = db.delete(TABLE, where[0], args(where, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/sms";
	}

	/** The thread of an address: the one its earlier rows have, else a new one. */
	private long threadId(String address) {
		Cursor c = db.query(TABLE, new String[] { "thread_id" }, "address = ?", new String[] { address }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		Cursor max = db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM " + TABLE, null);
		try {
			max.moveToFirst();
			return max.getLong(0);
		} finally {
			max.close();
		}
	}

	/**
	 * The caller's selection joined with what the path selects: [where, path argument or null].
	 */
	private static String[] where(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		String own = null;
		String arg = null;
		if (path.size() == 1 && "inbox".equals(path.get(0))) {
			own = "type = " + TYPE_INBOX;
		} else if (path.size() == 1 && "sent".equals(path.get(0))) {
			own = "type = " + TYPE_SENT;
		} else if (path.size() == 1) {
			own = "_id = ?";
			arg = path.get(0);
		} else if (path.size() == 2 && "conversations".equals(path.get(0))) {
			own = "thread_id = ?";
			arg = path.get(1);
		}
		String where = own == null ? selection
				: (selection == null || selection.length() == 0 ? own : "(" + selection + ") AND " + own);
		return new String[] { where, arg };
	}

	/** The caller's arguments, then the path's (its placeholder comes last in the where clause). */
	private static String[] args(String[] where, String[] selectionArgs) {
		if (where[1] == null) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		for (int i = 0; i < n; i++) {
			all[i] = selectionArgs[i];
		}
		all[n] = where[1];
		return all;
	}
}
