/*
 * The phone's contacts provider (a device stand-in, authority com.android.contacts), filled from an
 * address-book file and kept in an in-memory SQLite database, so the app's projections, selections
 * and sort orders work as on a phone. It answers: Contacts (incl. has_phone_number), contacts/#,
 * Contacts filter and lookup URIs, PhoneLookup by number, Phone and Email rows, Data rows (query,
 * insert, update, delete, applyBatch).
 *
 * Address-book file: UTF-8, one contact a line, '#' starts a comment line, blank lines are skipped:
 *   Display Name | phones | emails | company
 * phones and emails are comma-separated; a phone may start with its type (mobile, home, work, other,
 * work_mobile; mobile when left out), e.g.
 *   Alice Walker | mobile +1 555 0101, home 555 0111 | alice@example.com | Acme
 * Trailing fields may be left out. A line starting with "data:" adds a raw Data row to the contact
 * named before (e.g. the app's own old rows that FacebookContactHandler.migrateData reads):
 *   data: Display Name | mimetype | data1 | data2 | data3
 * Contact ids count from 1 in file order; the lookup key of contact n is "0r<n>-<LETTERS OF NAME>".
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_FILTER = 3, CONTACT_LOOKUP = 4,
			CONTACT_LOOKUP_ID = 5, PHONE_LOOKUP = 6, DATA = 7, DATA_ID = 8, PHONES = 9, PHONE_ID = 10,
			PHONE_FILTER = 11, EMAILS = 12, EMAIL_ID = 13, CONTACT_FILTER_ALL = 14;

	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		URIS.addURI(a, "contacts", CONTACTS);
		URIS.addURI(a, "contacts/#", CONTACT_ID);
		URIS.addURI(a, "contacts/filter", CONTACT_FILTER_ALL);
		URIS.addURI(a, "contacts/filter/*", CONTACT_FILTER);
		URIS.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
		URIS.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
		URIS.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		URIS.addURI(a, "data", DATA);
		URIS.addURI(a, "data/#", DATA_ID);
		URIS.addURI(a, "data/phones", PHONES);
		URIS.addURI(a, "data/phones/#", PHONE_ID);
		URIS.addURI(a, "data/phones/filter/*", PHONE_FILTER);
		URIS.addURI(a, "data/emails", EMAILS);
		URIS.addURI(a, "data/emails/#", EMAIL_ID);
	}

	private SQLiteDatabase db;

	/** Registers the provider with the host and fills it from the address-book file. */
	public static ContactsStandIn install(File addressBook) {
		ContactsStandIn provider = Robolectric.setupContentProvider(ContactsStandIn.class,
				ContactsContract.AUTHORITY);
		try {
			provider.load(addressBook);
		} catch (IOException e) {
			throw new RuntimeException("address book " + addressBook + ": " + e.getMessage(), e);
		}
		return provider;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
				+ " photo_id INTEGER, has_phone_number INTEGER DEFAULT 0)");
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			cols.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
				+ " is_super_primary INTEGER DEFAULT 0, min_match TEXT" + cols + ")");
		String contactCols = "p.lookup AS lookup, p.display_name AS display_name, p.photo_id AS photo_id,"
				+ " p.has_phone_number AS has_phone_number";
		// display_name_alt repeats display_name here, and starred, times_contacted and
		// in_visible_group are fixed at 0, 0 and 1 for every contact; the Android contacts
		// provider keeps the alternative name order and these values for each contact.
		db.execSQL("CREATE VIEW contacts AS SELECT p._id AS _id, " + contactCols
				+ ", p.display_name AS display_name_alt, 0 AS starred, 0 AS times_contacted,"
				+ " 1 AS in_visible_group FROM people p");
		db.execSQL("CREATE VIEW data_view AS SELECT d.*, " + contactCols
				+ " FROM data d LEFT JOIN people p ON d.contact_id = p._id");
		db.execSQL("CREATE VIEW phone_lookup AS SELECT p._id AS _id, " + contactCols
				+ ", d.data1 AS number, d.data2 AS type, d.data3 AS label, d.min_match AS min_match"
				+ " FROM data d JOIN people p ON d.contact_id = p._id WHERE d.mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	void load(File file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			long id = 0;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("data:")) {
					String[] f = fields(line.substring(5), 5);
					ContentValues v = new ContentValues();
					v.put("contact_id", id);
					// raw_contact_id always equals contact_id here, one raw contact per contact,
					// whereas the Android provider can join several raw contacts into one contact.
					v.put("raw_contact_id", id);
					v.put("mimetype", f[1]);
					v.put("data1", f[2]);
					v.put("data2", f[3]);
					v.put("data3", f[4]);
					db.insert("data", null, v);
					continue;
				}
				String[] f = fields(line, 4);
				id++;
				ContentValues p = new ContentValues();
				// photo_id is never set, so every contact here reads as having no photo.
				p.put("_id", id);
				p.put("lookup", "0r" + id + "-" + f[0].replaceAll("[^A-Za-z0-9]", "").toUpperCase());
				p.put("display_name", f[0]);
				db.insert("people", null, p);
				for (String phone : list(f[1])) {
					String[] tn = phone.split("\\s+", 2);
					int type = phoneType(tn[0]);
					addRow(id, Phone.CONTENT_ITEM_TYPE, type == 0 ? phone : tn[1],
							String.valueOf(type == 0 ? Phone.TYPE_MOBILE : type));
				}
				for (String email : list(f[2])) {
					addRow(id, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME));
				}
				if (f[3].length() > 0) {
					addRow(id, Organization.CONTENT_ITEM_TYPE, f[3], String.valueOf(Organization.TYPE_WORK));
				}
			}
		} finally {
			in.close();
		}
		refreshHasPhone();
	}

	private static String[] fields(String line, int n) {
		String[] f = Arrays.copyOf(line.split("\\|", -1), n);
		for (int i = 0; i < n; i++) {
			f[i] = f[i] == null ? "" : f[i].trim();
		}
		return f;
	}

	private static List<String> list(String field) {
		List<String> out = new ArrayList<String>();
		for (String s : field.split(",")) {
			if (s.trim().length() > 0) {
				out.add(s.trim());
			}
		}
		return out;
	}

	private static int phoneType(String word) {
		String[] names = { "home", "mobile", "work", "work_mobile", "other" };
		int[] types = { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_WORK_MOBILE,
				Phone.TYPE_OTHER };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(word)) {
				return types[i];
			}
		}
		return 0;
	}

	private void addRow(long contactId, String mimetype, String data1, String data2) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("raw_contact_id", contactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		v.put("data2", data2);
		insertData(v);
	}

	private long insertData(ContentValues v) {
		if (!v.containsKey("contact_id") && v.containsKey("raw_contact_id")) {
			v.put("contact_id", v.getAsLong("raw_contact_id"));
		}
		if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype")) && v.getAsString("data1") != null) {
			v.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(v.getAsString("data1")));
		}
		return db.insert("data", null, v);
	}

	private void refreshHasPhone() {
		db.execSQL("UPDATE people SET has_phone_number = EXISTS (SELECT 1 FROM data d"
				+ " WHERE d.contact_id = people._id AND d.mimetype = ?)",
				new Object[] { Phone.CONTENT_ITEM_TYPE });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table;
		List<String> where = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		int match = URIS.match(uri);
		switch (match) {
		case CONTACTS:
		case CONTACT_FILTER_ALL:
			table = "contacts";
			break;
		case CONTACT_ID:
		// For a lookup URI with an id, only the id is used here; the Android provider also checks
		// the lookup key and falls back to it when the id no longer matches.
		case CONTACT_LOOKUP_ID:
			table = "contacts";
			where.add("_id=?");
			args.add(uri.getLastPathSegment());
			break;
		case CONTACT_LOOKUP:
			table = "contacts";
			where.add("lookup=?");
			args.add(uri.getLastPathSegment());
			break;
		case CONTACT_FILTER:
			table = "contacts";
			String[] words = uri.getLastPathSegment().trim().split("\\s+");
			for (String w : words) {
				where.add("(display_name LIKE ? OR display_name LIKE ?)");
				args.add(w + "%");
				args.add("% " + w + "%");
			}
			break;
		case PHONE_LOOKUP:
			table = "phone_lookup";
			where.add("min_match=?");
			args.add(PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment()));
			break;
		case PHONES:
		case PHONE_ID:
		case PHONE_FILTER:
		case EMAILS:
		case EMAIL_ID:
		case DATA:
		case DATA_ID:
			table = "data_view";
			addDataWhere(match, uri, where, args);
			break;
		default:
			throw new IllegalArgumentException("contacts stand-in: unknown uri " + uri);
		}
		if (selection != null && selection.trim().length() > 0) {
			where.add("(" + selection + ")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(projection == null ? "*" : String.join(", ", projection));
		sql.append(" FROM ").append(table);
		if (!where.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", where));
		}
		if (sortOrder != null && sortOrder.trim().length() > 0) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[0]));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static void addDataWhere(int match, Uri uri, List<String> where, List<String> args) {
		if (match == PHONES || match == PHONE_ID || match == PHONE_FILTER) {
			where.add("mimetype=?");
			args.add(Phone.CONTENT_ITEM_TYPE);
		} else if (match == EMAILS || match == EMAIL_ID) {
			where.add("mimetype=?");
			args.add(Email.CONTENT_ITEM_TYPE);
		}
		if (match == PHONE_ID || match == EMAIL_ID || match == DATA_ID) {
			where.add("_id=?");
			args.add(uri.getLastPathSegment());
		} else if (match == PHONE_FILTER) {
			where.add("min_match=?");
			args.add(PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment()));
		}
	}

	/** Turns a Data URI and selection into "_id IN (...)" over data_view, for update and delete. */
	private String dataSelection(Uri uri, String selection, String[] selectionArgs, List<String> args) {
		int match = URIS.match(uri);
		if (match != DATA && match != DATA_ID && match != PHONES && match != PHONE_ID
				&& match != EMAILS && match != EMAIL_ID) {
			// Only Data rows can be changed or deleted here, whereas the Android provider can also
			// delete contacts and raw contacts.
			throw new UnsupportedOperationException("contacts stand-in: cannot change " + uri);
		}
		List<String> where = new ArrayList<String>();
		addDataWhere(match, uri, where, args);
		if (selection != null && selection.trim().length() > 0) {
			where.add("(" + selection + ")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return "_id IN (SELECT _id FROM data_view" + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + ")";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = URIS.match(uri);
		ContentValues v = new ContentValues(values);
		if (match == PHONES) {
			v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		} else if (match == EMAILS) {
			v.put("mimetype", Email.CONTENT_ITEM_TYPE);
		} else if (match != DATA) {
			// Inserts go only to Data rows here; the Android provider also accepts raw contacts
			// and other tables.
			throw new UnsupportedOperationException("contacts stand-in: cannot insert into " + uri);
		}
		long id = insertData(v);
		refreshHasPhone();
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = dataSelection(uri, selection, selectionArgs, args);
		int n = db.update("data", values, where, args.toArray(new String[0]));
		refreshHasPhone();
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = dataSelection(uri, selection, selectionArgs, args);
		int n = db.delete("data", where, args.toArray(new String[0]));
		refreshHasPhone();
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		switch (URIS.match(uri)) {
		case CONTACTS:
		case CONTACT_FILTER:
		case CONTACT_FILTER_ALL:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACT_ID:
		case CONTACT_LOOKUP:
		case CONTACT_LOOKUP_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case PHONES:
		case PHONE_FILTER:
			return Phone.CONTENT_TYPE;
		case EMAILS:
			return Email.CONTENT_TYPE;
		// Data item URIs such as data/# and data/phones/# give null here, while the Android
		// provider returns a type for them.
		default:
			return null;
		}
	}
}
