/*
 * The phone's SMS store (a device stand-in, authority sms): an in-memory SQLite table answering
 * content://sms and content://sms/inbox with the columns the platform gives (_id, thread_id,
 * address, date, read, type, body), one thread per sender. The start's SMS step delivers into it and
 * builds the received message's PDU (SMS-DELIVER, GSM 7-bit) the way the radio hands it over.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;

public class SmsInboxStandIn extends ContentProvider {
	static final Uri INBOX = Uri.parse("content://sms/inbox");

	private SQLiteDatabase db;

	public static SmsInboxStandIn install() {
		return Robolectric.setupContentProvider(SmsInboxStandIn.class, "sms");
	}

	/** Stores a received message in the inbox, unread. */
	public static void deliver(Context context, String number, String text) {
		ContentValues v = new ContentValues();
		v.put("address", number);
		v.put("body", text);
		v.put("date", System.currentTimeMillis());
		context.getContentResolver().insert(INBOX, v);
	}

	/** The SMS-DELIVER PDU of a message from number (no SMSC, GSM 7-bit text). */
	public static byte[] pdu(String number, String text) throws com.android.internal.telephony.EncodeException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x00);
		b.write(0x04);
		String digits = number.replaceAll("[^0-9]", "");
		b.write(digits.length());
		b.write(number.trim().startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			b.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		b.write(0x00);
		b.write(0x00);
		// The timestamp is fixed, whatever the delivery time.
		byte[] time = { 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00 };
		b.write(time, 0, time.length);
		byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " type INTEGER DEFAULT 1, status INTEGER DEFAULT -1, body TEXT)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		String box = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		// Only an inbox path narrows the rows; other boxes or a message id select every row,
		// unlike the platform's provider.
		String w = "inbox".equals(box) ? "type=1" : null;
		if (selection != null && selection.trim().length() > 0) {
			w = w == null ? selection : w + " AND (" + selection + ")";
		}
		return w;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = db.query("sms", projection, where(uri, selection), selectionArgs, null, null,
				sortOrder == null ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		String address = v.getAsString("address");
		// Threads match on the exact address text here, unlike the platform's, so "+15551234" and
		// "5551234" get two threads; an existing thread never exceeds MAX+1, so with threads 1 and
		// 2 in use a new sender gets 3.
		Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address=? UNION SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms"
				+ " ORDER BY 1 LIMIT 1", new String[] { address });
		if (!v.containsKey("thread_id") && c.moveToFirst()) {
			v.put("thread_id", c.getLong(0));
		}
		c.close();
		long id = db.insert("sms", null, v);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android-dir/mms-sms";
	}
}
