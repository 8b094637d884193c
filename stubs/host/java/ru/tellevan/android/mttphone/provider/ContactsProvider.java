/*
 * Keeps its store in an in-memory SQLite database (the SQLiteOpenHelper is given a null name), so
 * each registration starts empty and nothing outlasts the provider, whereas the device's contacts
 * provider keeps its data on disk.
 */
package ru.tellevan.android.mttphone.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts, ContactsContract),
 * which Robolectric lacks. A small in-memory SQLite store: contacts, raw contacts, data rows of any
 * mimetype (phones, e-mails, names, photos, group memberships, the app's own profile rows), groups
 * and aggregation exceptions. Serves contacts, contacts/#, contacts/lookup/KEY[/#], their /photo,
 * raw_contacts[/#], data[/#], data/phones[/#], data/emails[/#], phone_lookup/NUMBER, groups[/#]
 * and aggregation_exceptions. Selections, arguments and sort orders are applied by SQLite over
 * views with the ContactsContract column names.
 * <p>
 * Aggregation is kept simple: each new raw contact makes a contact of its own (RawContacts.CONTACT_ID
 * is read-only, as on a device), KEEP_TOGETHER joins the two raw contacts' contacts into the first
 * one, KEEP_SEPARATE splits them again. A contact's name is its first structured name, else its
 * first phone or e-mail; its lookup key is "0r" and the id of its first raw contact. Groups are
 * flagged deleted unless the caller is a sync adapter. Every change notifies Contacts.CONTENT_URI.
 * Register it with {@link #register()}; {@link #addContact} fills it through the resolver.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_LOOKUP = 3;
	private static final int CONTACTS_LOOKUP_ID = 4;
	private static final int CONTACTS_ID_PHOTO = 5;
	private static final int CONTACTS_LOOKUP_PHOTO = 6;
	private static final int CONTACTS_LOOKUP_ID_PHOTO = 7;
	private static final int RAW_CONTACTS = 10;
	private static final int RAW_CONTACTS_ID = 11;
	private static final int DATA = 20;
	private static final int DATA_ID = 21;
	private static final int PHONES = 22;
	private static final int PHONES_ID = 23;
	private static final int EMAILS = 24;
	private static final int EMAILS_ID = 25;
	private static final int PHONE_LOOKUP = 30;
	private static final int GROUPS = 40;
	private static final int GROUPS_ID = 41;
	private static final int AGGREGATION_EXCEPTIONS = 50;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/photo", CONTACTS_LOOKUP_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(a, "contacts/lookup/*/#/photo", CONTACTS_LOOKUP_ID_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONES_ID);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/emails/#", EMAILS_ID);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUPS_ID);
		MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
			+ " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
			+ " data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT,"
			+ " data_sync4 TEXT";

	private static final String CONTACT_COLUMNS = "c.lookup AS lookup, c.display_name AS display_name,"
			+ " c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.photo_id AS photo_id,"
			+ " c.has_phone_number AS has_phone_number, c.starred AS starred, c.in_visible_group AS in_visible_group,"
			+ " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
			+ " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail";

	private SQLiteDatabase db;

	/** Creates the provider and registers it for the contacts authority of the current Robolectric run. */
	public static ContactsProvider register() {
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds a contact the way a contacts app does (one raw contact without account, a structured
	 * name, then mobile phones and home e-mails) and returns its contact id.
	 */
	public static long addContact(ContentResolver resolver, String name, String[] phones, String[] emails)
			throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (int i = 0; phones != null && i < phones.length; i++) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phones[i])
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		for (int i = 0; emails != null && i < emails.length; i++) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, emails[i])
					.withValue(Email.TYPE, Email.TYPE_HOME).build());
		}
		long rawId = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
		Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
						+ " display_name_alt TEXT, sort_key TEXT, photo_id INTEGER, has_phone_number INTEGER DEFAULT 0,"
						+ " starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, times_contacted INTEGER DEFAULT 0,"
						+ " last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
						+ " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0,"
						+ " starred INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
						+ " data_version INTEGER DEFAULT 0, " + DATA_COLUMNS + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
						+ " account_name TEXT, account_type TEXT, sourceid TEXT, system_id TEXT, group_visible INTEGER DEFAULT 0,"
						+ " should_sync INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0,"
						+ " version INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0,"
						+ " group_is_read_only INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
						+ " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER, UNIQUE (raw_contact_id1, raw_contact_id2))");
				db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, c.display_name AS display_name,"
						+ " c.display_name_alt AS display_name_alt FROM raw_contacts r LEFT JOIN contacts c ON r.contact_id = c._id");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
						+ " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
						+ " r.deleted AS deleted, " + CONTACT_COLUMNS
						+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		String table;
		String own = null;
		String[] ownArgs = null;
		switch (match) {
		case CONTACTS:
			table = "contacts";
			break;
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			table = "contacts";
			own = "_id = ?";
			ownArgs = new String[] { String.valueOf(contactId(uri)) };
			break;
		case CONTACTS_ID_PHOTO:
		case CONTACTS_LOOKUP_PHOTO:
		case CONTACTS_LOOKUP_ID_PHOTO:
			// The contact's photo row, as Contacts.Photo.CONTENT_DIRECTORY gives it.
			table = "view_data";
			own = "_id = (SELECT photo_id FROM contacts WHERE _id = ?)";
			ownArgs = new String[] { String.valueOf(contactId(uri)) };
			break;
		case RAW_CONTACTS:
			table = "view_raw_contacts";
			break;
		case RAW_CONTACTS_ID:
			table = "view_raw_contacts";
			own = "_id = ?";
			ownArgs = new String[] { uri.getLastPathSegment() };
			break;
		case DATA:
		case DATA_ID:
		case PHONES:
		case PHONES_ID:
		case EMAILS:
		case EMAILS_ID:
			table = "view_data";
			String[] where = dataWhere(match, uri);
			own = where[0];
			ownArgs = tail(where);
			break;
		case PHONE_LOOKUP:
			return phoneLookup(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
		case GROUPS:
			table = "groups";
			break;
		case GROUPS_ID:
			table = "groups";
			own = "_id = ?";
			ownArgs = new String[] { uri.getLastPathSegment() };
			break;
		case AGGREGATION_EXCEPTIONS:
			table = "agg_exceptions";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, DatabaseUtils.concatenateWhere(own, selection),
				args(ownArgs, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/**
	 * The where clause a data URI adds: [where, its arguments...], or [null] for all data rows.
	 */
	private static String[] dataWhere(int match, Uri uri) {
		switch (match) {
		case DATA_ID:
			return new String[] { "_id = ?", uri.getLastPathSegment() };
		case PHONES:
			return new String[] { "mimetype = ?", Phone.CONTENT_ITEM_TYPE };
		case PHONES_ID:
			return new String[] { "mimetype = ? AND _id = ?", Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() };
		case EMAILS:
			return new String[] { "mimetype = ?", Email.CONTENT_ITEM_TYPE };
		case EMAILS_ID:
			return new String[] { "mimetype = ? AND _id = ?", Email.CONTENT_ITEM_TYPE, uri.getLastPathSegment() };
		default:
			return new String[] { null };
		}
	}

	/**
	 * PhoneLookup: one row per phone that matches the number as the platform compares numbers, with
	 * the contact's id as _id and the phone's number, type and label.
	 */
	private Cursor phoneLookup(String number, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> ids = new ArrayList<String>();
		Cursor phones = db.query("view_data", new String[] { "_id", "data1" }, "mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
		try {
			while (phones.moveToNext()) {
				if (phones.getString(1) != null && PhoneNumberUtils.compare(number, phones.getString(1))) {
					ids.add(phones.getString(0));
				}
			}
		} finally {
			phones.close();
		}
		StringBuilder in = new StringBuilder("data_id IN (");
		for (int i = 0; i < ids.size(); i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		in.append(")");
		String table = "(SELECT contact_id AS _id, _id AS data_id, data1 AS number, data2 AS type, data3 AS label,"
				+ " lookup, display_name, photo_id, has_phone_number, starred, in_visible_group, times_contacted,"
				+ " last_time_contacted, custom_ringtone, send_to_voicemail FROM view_data)";
		Cursor c = db.query(table, projection, DatabaseUtils.concatenateWhere(in.toString(), selection),
				args(ids.toArray(new String[ids.size()]), selectionArgs), null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/**
	 * The contact an id or lookup URI names: by its lookup key, else by the id in the URI; -1 when
	 * there is none.
	 */
	private long contactId(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (!"lookup".equals(path.get(1))) {
			return Long.parseLong(path.get(1));
		}
		Cursor c = db.query("contacts", new String[] { "_id" }, "lookup = ?", new String[] { path.get(2) }, null,
				null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		if (path.size() > 3 && !"photo".equals(path.get(3))) {
			return Long.parseLong(path.get(3));
		}
		return -1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		Uri result;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			// contact_id is read-only: a new raw contact starts a contact of its own.
			row.remove(RawContacts.CONTACT_ID);
			long rawId = db.insert("raw_contacts", null, row);
			ContentValues contact = new ContentValues();
			contact.put("lookup", "0r" + rawId);
			long contactId = db.insert("contacts", null, contact);
			ContentValues link = new ContentValues();
			link.put("contact_id", contactId);
			db.update("raw_contacts", link, "_id = ?", new String[] { String.valueOf(rawId) });
			aggregate(contactId);
			result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
			break;
		}
		case DATA:
		case PHONES:
		case EMAILS: {
			if (!row.containsKey(Data.MIMETYPE)) {
				row.put(Data.MIMETYPE, MATCHER.match(uri) == EMAILS ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
			}
			long id = db.insert("data", null, row);
			aggregateRaw(row.getAsLong(Data.RAW_CONTACT_ID));
			result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			break;
		}
		case GROUPS:
			result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insert("groups", null, row));
			break;
		default:
			throw new UnsupportedOperationException("Insert not supported on " + uri);
		}
		notifyChange();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		int n;
		switch (match) {
		case AGGREGATION_EXCEPTIONS:
			n = aggregationException(values.getAsInteger(AggregationExceptions.TYPE),
					values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
					values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2));
			break;
		case DATA:
		case DATA_ID:
		case PHONES:
		case PHONES_ID:
		case EMAILS:
		case EMAILS_ID: {
			String[] where = dataWhere(match, uri);
			Set<Long> raws = ids("view_data", "raw_contact_id", where, selection, selectionArgs);
			n = 0;
			for (Long id : ids("view_data", "_id", where, selection, selectionArgs)) {
				// Neither data_version nor the raw contact's version and dirty flag change here,
				// while the platform's provider bumps the versions and marks the raw contact dirty
				// when the caller is no sync adapter.
				n += db.update("data", values, "_id = ?", new String[] { String.valueOf(id) });
			}
			for (Long raw : raws) {
				aggregateRaw(raw);
			}
			break;
		}
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID: {
			ContentValues row = new ContentValues(values);
			row.remove(RawContacts.CONTACT_ID);
			String[] where = match == RAW_CONTACTS_ID ? new String[] { "_id = ?", uri.getLastPathSegment() }
					: new String[] { null };
			Set<Long> contacts = ids("raw_contacts", "contact_id", where, selection, selectionArgs);
			n = db.update("raw_contacts", row, DatabaseUtils.concatenateWhere(where[0], selection),
					args(tail(where), selectionArgs));
			for (Long contact : contacts) {
				aggregate(contact);
			}
			break;
		}
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID: {
			// The starred flag is kept on the raw contacts, as the platform does.
			long contactId = contactId(uri);
			n = 0;
			// Only the starred column is written; other Contacts columns such as custom_ringtone
			// or send_to_voicemail are ignored and the count stays 0, whereas the platform's
			// provider writes them through to the raw contacts.
			if (values.containsKey(Contacts.STARRED)) {
				ContentValues starred = new ContentValues();
				starred.put("starred", values.getAsInteger(Contacts.STARRED));
				db.update("raw_contacts", starred, "contact_id = ?", new String[] { String.valueOf(contactId) });
				n = aggregate(contactId) ? 1 : 0;
			}
			break;
		}
		case GROUPS:
		case GROUPS_ID: {
			String[] where = match == GROUPS_ID ? new String[] { "_id = ?", uri.getLastPathSegment() }
					: new String[] { null };
			n = db.update("groups", values, DatabaseUtils.concatenateWhere(where[0], selection),
					args(tail(where), selectionArgs));
			break;
		}
		default:
			throw new UnsupportedOperationException("Update not supported on " + uri);
		}
		notifyChange();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		int n = 0;
		switch (match) {
		case CONTACTS:
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID: {
			String[] where = match == CONTACTS ? new String[] { null }
					: new String[] { "_id = ?", String.valueOf(contactId(uri)) };
			// Contacts and their raw contacts are removed at once whoever the caller is, unlike
			// the platform, which for a raw contact held in an account only sets its deleted and
			// dirty flags unless the caller is a sync adapter.
			for (Long contact : ids("contacts", "_id", where, selection, selectionArgs)) {
				for (Long raw : ids("raw_contacts", "_id", new String[] { "contact_id = ?", String.valueOf(contact) },
						null, null)) {
					deleteRaw(raw);
				}
				n++;
			}
			break;
		}
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID: {
			String[] where = match == RAW_CONTACTS_ID ? new String[] { "_id = ?", uri.getLastPathSegment() }
					: new String[] { null };
			// Like contacts, raw contacts are removed outright here even when they belong to an
			// account and the caller is no sync adapter, where the platform would only flag them
			// deleted.
			for (Long raw : ids("raw_contacts", "_id", where, selection, selectionArgs)) {
				Set<Long> contact = ids("raw_contacts", "contact_id", new String[] { "_id = ?", String.valueOf(raw) },
						null, null);
				deleteRaw(raw);
				for (Long c : contact) {
					aggregate(c);
				}
				n++;
			}
			break;
		}
		case DATA:
		case DATA_ID:
		case PHONES:
		case PHONES_ID:
		case EMAILS:
		case EMAILS_ID: {
			String[] where = dataWhere(match, uri);
			Set<Long> raws = ids("view_data", "raw_contact_id", where, selection, selectionArgs);
			for (Long id : ids("view_data", "_id", where, selection, selectionArgs)) {
				n += db.delete("data", "_id = ?", new String[] { String.valueOf(id) });
			}
			for (Long raw : raws) {
				aggregateRaw(raw);
			}
			break;
		}
		case GROUPS:
		case GROUPS_ID: {
			String[] where = match == GROUPS_ID ? new String[] { "_id = ?", uri.getLastPathSegment() }
					: new String[] { null };
			String whereAll = DatabaseUtils.concatenateWhere(where[0], selection);
			String[] args = args(tail(where), selectionArgs);
			if ("true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
				n = db.delete("groups", whereAll, args);
			} else {
				ContentValues deleted = new ContentValues();
				deleted.put("deleted", 1);
				deleted.put("dirty", 1);
				n = db.update("groups", deleted, whereAll, args);
			}
			break;
		}
		default:
			throw new UnsupportedOperationException("Delete not supported on " + uri);
		}
		notifyChange();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			return Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return RawContacts.CONTENT_ITEM_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case EMAILS:
			return Email.CONTENT_TYPE;
		case EMAILS_ID:
			return Email.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null, false);
	}

	/** The URI's arguments, then the caller's (the URI's clause comes first in the where). */
	private static String[] args(String[] own, String[] selectionArgs) {
		if (own == null || own.length == 0) {
			return selectionArgs;
		}
		return selectionArgs == null ? own : DatabaseUtils.appendSelectionArgs(own, selectionArgs);
	}

	/** The arguments of a where pair made by dataWhere and the like. */
	private static String[] tail(String[] where) {
		String[] args = new String[where.length - 1];
		System.arraycopy(where, 1, args, 0, args.length);
		return args;
	}

	/** The distinct values of one column over the rows that the URI's and the caller's where select. */
	private Set<Long> ids(String table, String column, String[] where, String selection, String[] selectionArgs) {
		Set<Long> ids = new LinkedHashSet<Long>();
		Cursor c = db.query(true, table, new String[] { column }, DatabaseUtils.concatenateWhere(where[0], selection),
				args(tail(where), selectionArgs), null, null, null, null);
		try {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					ids.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private void deleteRaw(long rawId) {
		String[] arg = new String[] { String.valueOf(rawId) };
		db.delete("data", "raw_contact_id = ?", arg);
		db.delete("agg_exceptions", "raw_contact_id1 = ? OR raw_contact_id2 = ?", new String[] { arg[0], arg[0] });
		db.delete("raw_contacts", "_id = ?", arg);
	}

	/** Sets the rule for two raw contacts and joins or splits their contacts by it. */
	private int aggregationException(int type, long raw1, long raw2) {
		ContentValues row = new ContentValues();
		row.put("type", type);
		row.put("raw_contact_id1", raw1);
		row.put("raw_contact_id2", raw2);
		db.insertWithOnConflict("agg_exceptions", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		Long contact1 = single("SELECT contact_id FROM raw_contacts WHERE _id = ?", raw1);
		Long contact2 = single("SELECT contact_id FROM raw_contacts WHERE _id = ?", raw2);
		if (contact1 == null || contact2 == null) {
			return 0;
		}
		ContentValues link = new ContentValues();
		if (type == AggregationExceptions.TYPE_KEEP_TOGETHER && !contact1.equals(contact2)) {
			link.put("contact_id", contact1);
			db.update("raw_contacts", link, "contact_id = ?", new String[] { String.valueOf(contact2) });
			aggregate(contact2);
			aggregate(contact1);
		} else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE && contact1.equals(contact2)) {
			ContentValues contact = new ContentValues();
			contact.put("lookup", "0r" + raw2);
			link.put("contact_id", db.insert("contacts", null, contact));
			db.update("raw_contacts", link, "_id = ?", new String[] { String.valueOf(raw2) });
			aggregate(link.getAsLong("contact_id"));
			aggregate(contact1);
		}
		return 1;
	}

	private Long single(String sql, long arg) {
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(arg) });
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	private void aggregateRaw(Long rawId) {
		if (rawId != null) {
			Long contact = single("SELECT contact_id FROM raw_contacts WHERE _id = ?", rawId);
			if (contact != null) {
				aggregate(contact);
			}
		}
	}

	/**
	 * Recomputes a contact from its raw contacts: name (structured name, else phone, else e-mail),
	 * alternative name ("Family, Given"), phone flag, photo and star. A contact left without raw
	 * contacts is removed. Returns whether the contact is still there.
	 */
	private boolean aggregate(long contactId) {
		String[] arg = new String[] { String.valueOf(contactId) };
		if (single("SELECT COUNT(*) FROM raw_contacts WHERE contact_id = ?", contactId) == 0) {
			db.delete("contacts", "_id = ?", arg);
			return false;
		}
		String name = null;
		String alt = null;
		Cursor c = db.rawQuery("SELECT d.data1, d.data2, d.data3 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " WHERE r.contact_id = ? AND d.mimetype = ? ORDER BY r._id, d._id",
				new String[] { arg[0], StructuredName.CONTENT_ITEM_TYPE });
		try {
			if (c.moveToFirst()) {
				String given = c.getString(1);
				String family = c.getString(2);
				name = c.getString(0);
				if (name == null) {
					name = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
				}
				alt = given != null && family != null ? family + ", " + given : name;
			}
		} finally {
			c.close();
		}
		if (name == null) {
			c = db.rawQuery("SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
					+ " WHERE r.contact_id = ? AND d.mimetype IN (?, ?) ORDER BY d.mimetype = ? DESC, r._id, d._id",
					new String[] { arg[0], Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE });
			try {
				if (c.moveToFirst()) {
					name = c.getString(0);
					alt = name;
				}
			} finally {
				c.close();
			}
		}
		ContentValues row = new ContentValues();
		row.put("display_name", name);
		row.put("display_name_alt", alt);
		row.put("sort_key", name);
		row.put("has_phone_number", single("SELECT COUNT(*) FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND r.contact_id = ?", contactId) > 0 ? 1 : 0);
		row.put("photo_id", single("SELECT MIN(d._id) FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " WHERE d.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL AND r.contact_id = ?",
				contactId));
		row.put("starred", single("SELECT MAX(starred) FROM raw_contacts WHERE contact_id = ?", contactId));
		db.update("contacts", row, "_id = ?", arg);
		return true;
	}
}
