/*
 * Stand-in for the phone's own contacts, SMS and media stores, which Robolectric does not have: a
 * ContentProvider over an in-memory SQLite database, registered for the authorities "sms",
 * ContactsContract.AUTHORITY and MediaStore.AUTHORITY by register(). It serves the phone numbers of the contacts
 * (ContactsContract.CommonDataKinds.Phone: contact_id, display_name, data1) and the SMS boxes
 * content://sms/inbox (type 1) and content://sms/sent (type 2); it notifies content://sms on a change.
 * The start and the tests put the rows they need with addContact and addSms.
 * The media store answers the "scan_file" call, which Android makes when an app with an old target
 * SDK hands a file:// uri to another app (the camera's EXTRA_OUTPUT): the file is taken into the
 * store and its uri content://media/external/file/<id> answered; the app that gets the uri reads
 * and writes the file through it (openFile).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

public class PhoneStore extends ContentProvider {
	private static final Uri SMS = Uri.parse("content://sms");
	private static SQLiteDatabase db;

	/** Registers the stores for this phone (once per app start). */
	public static void register() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table phones (_id integer primary key, contact_id integer, display_name text, data1 text)");
		db.execSQL("create table sms (_id integer primary key, type integer, address text, person integer, body text,"
				+ " date integer, thread_id integer, read integer default 0, protocol integer default 0)");
		db.execSQL("create table files (_id integer primary key, path text unique)");
		Robolectric.buildContentProvider(PhoneStore.class).create("sms");
		Robolectric.buildContentProvider(PhoneStore.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(PhoneStore.class).create(MediaStore.AUTHORITY);
	}

	/** A contact with one phone number. */
	public static void addContact(int contactId, String name, String number) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("display_name", name);
		v.put("data1", number);
		db.insert("phones", null, v);
	}

	/** An SMS in the inbox (received) or the sent box; the SMS observers hear of it. */
	public static void addSms(boolean inbox, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("type", inbox ? 1 : 2);
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		db.insert("sms", null, v);
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(SMS, null);
	}

	private static String table(Uri uri) {
		return "sms".equals(uri.getAuthority()) ? "sms" : "phones";
	}

	/** The rows of the uri's box (all for content://sms), with the caller's selection. */
	private static String where(Uri uri, String selection) {
		String box = !"sms".equals(uri.getAuthority()) ? null
				: "inbox".equals(uri.getLastPathSegment()) ? "type=1" : "sent".equals(uri.getLastPathSegment()) ? "type=2" : null;
		if (box == null) {
			return selection;
		}
		return selection == null ? box : box + " and (" + selection + ")";
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		db.execSQL("insert or ignore into files (path) values (?)", new Object[] { arg });
		long id = DatabaseUtils.longForQuery(db, "select _id from files where path = ?", new String[] { arg });
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", id));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = db.rawQuery("select path from files where _id = ?", new String[] { String.valueOf(ContentUris.parseId(uri)) })) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
