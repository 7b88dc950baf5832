/*
 * Stores PersonInfo objects as rows of the imichat_personinfo SQLite table and reads them back.
 * open() must run before any other call, because every insert, delete, query and update uses mDb,
 * which open sets and close clears. Insert and both updateOneData forms build the same
 * ContentValues from the entity's getters. All three queries select the same column list, pass the
 * cursor to ConvertToPersonInfo and then close it. A query that matches nothing yields null rather
 * than an empty array.
 */
package com.welvidor.imichat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvidor.imichat.entity.PersonInfo;
import com.welvidor.imichat.util.Log;

public class PersonInfoAdapter extends DBAdapter {
	/**
	 * Log tag used by ConvertToPersonInfo when it logs each converted row.
	 */
	public static final String	TAG								= "PersonInfoAdapter";
	public static final String	TABLE_NAME						= "imichat_personinfo";

	/**
	 * Row key column, matched by deleteOneData, queryOneData(long) and both updateOneData forms.
	 * Every projection lists it first, because ConvertToPersonInfo reads the id by index 0 rather
	 * than by name.
	 */
	public static final String	ID								= "_id";
	public static final String	PERSONINFO_NAME					= "username";
	public static final String	PERSONINFO_DISPLAYPICTURE		= "displayPicture";
	public static final String	PERSONINFO_NICKNAME				= "nickname";
	public static final String	PERSONINFO_BIRTHDAY				= "birthday";
	public static final String	PERSONINFO_GENDER				= "gender";
	public static final String	PERSONINFO_SIGNATURE			= "signature";
	public static final String	PERSONINFO_SIGNATUREDATETIME	= "signatureDatatime";
	public static final String	PERSONINFO_PASSWORD				= "password";
	/**
	 * Insert and both updates write an empty string here, and ConvertToPersonInfo sets the field
	 * to null, so this column's stored value is never carried into a PersonInfo.
	 */
	public static final String	PERSONINFO_DISPLAYPICTUREBINARY	= "displayPictureBinary";
	public static final String	PERSONINFO_REGISTERTIME			= "registerTime";
	public static final String	PERSONINFO_UPDATETIME			= "updateTime";
	public static final String	PERSONINFO_EMAIL				= "email";
	public static final String	PERSONINFO_ISCONFIRMED			= "isconfirmed";
	public static final String	PERSONINFO_DATA1				= "data1";
	public static final String	PERSONINFO_DATA2				= "data2";
	public static final String	PERSONINFO_SYNC1				= "sync1";
	public static final String	PERSONINFO_SYNC2				= "sync2";
	public static final String	PERSONINFO_SYNC3				= "sync3";
	public static final String	PERSONINFO_SYNC4				= "sync4";

	/**
	 * Context handed to DBOpenHelper each time open() runs.
	 */
	private Context				mContext						= null;

	/**
	 * Null until open() and again after close(); every data method dereferences it, so calling one
	 * outside an open/close pair throws a NullPointerException.
	 */
	private SQLiteDatabase		mDb;
	private DBOpenHelper		mDBOpenHelper;

	public PersonInfoAdapter(Context _context) {
		mContext = _context;
	}

	/**
	 * Builds a new helper on each call and asks for a writable database. If that throws
	 * SQLiteException it falls back to a read-only handle, so later inserts, updates and deletes
	 * can fail even though open() returned normally.
	 */
	public void open() throws SQLiteException {
		mDBOpenHelper = new DBOpenHelper(mContext);
		try {
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDb = mDBOpenHelper.getReadableDatabase();
		}
	}

	/**
	 * mDb is set to null after closing, so a second close() does nothing. The helper itself is
	 * left as is and replaced on the next open().
	 */
	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * The entity's id is not put into the values, so SQLite assigns _id. SQLiteDatabase.insert
	 * returns the new row id, or -1 if the insert fails.
	 */
	public long insert(PersonInfo personInfo) {
		ContentValues newValues = new ContentValues();

		newValues.put(PERSONINFO_NAME, personInfo.getUsername());
		newValues.put(PERSONINFO_DISPLAYPICTURE, personInfo.getDisplayPicture());
		newValues.put(PERSONINFO_NICKNAME, personInfo.getNickname());
		newValues.put(PERSONINFO_BIRTHDAY, personInfo.getBirthday());
		newValues.put(PERSONINFO_GENDER, personInfo.getGender());
		newValues.put(PERSONINFO_SIGNATURE, personInfo.getSignature());
		newValues.put(PERSONINFO_SIGNATUREDATETIME, personInfo.getSignatureDatatime());
		newValues.put(PERSONINFO_PASSWORD, personInfo.getPassword());
		newValues.put(PERSONINFO_DISPLAYPICTUREBINARY, "");
		newValues.put(PERSONINFO_REGISTERTIME, personInfo.getRegisterTime());
		newValues.put(PERSONINFO_UPDATETIME, personInfo.getUpdateTime());
		newValues.put(PERSONINFO_EMAIL, personInfo.getEmail());
		newValues.put(PERSONINFO_ISCONFIRMED, personInfo.getIsconfirmed());
		newValues.put(PERSONINFO_DATA1, personInfo.getData1());
		newValues.put(PERSONINFO_DATA2, personInfo.getData2());
		newValues.put(PERSONINFO_SYNC1, personInfo.getSync1());
		newValues.put(PERSONINFO_SYNC2, personInfo.getSync2());
		newValues.put(PERSONINFO_SYNC3, personInfo.getSync3());
		newValues.put(PERSONINFO_SYNC4, personInfo.getSync4());

		return mDb.insert(TABLE_NAME, null, newValues);
	}

	/**
	 * Returns the number of rows removed, 0 when no row has this id.
	 */
	public long deleteOneData(long rowId) {
		return mDb.delete(TABLE_NAME, ID + "=" + rowId, null);
	}

	/**
	 * A null where clause makes SQLite delete every row, and the return value is that row count.
	 */
	public long deleteAllData() {
		return mDb.delete(TABLE_NAME, null, null);
	}

	/**
	 * Returns null when no row has this id; otherwise it returns the array ConvertToPersonInfo
	 * builds from the matching rows.
	 */
	public PersonInfo[] queryOneData(long rowId) {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID, PERSONINFO_NAME,
				PERSONINFO_DISPLAYPICTURE, PERSONINFO_NICKNAME, PERSONINFO_BIRTHDAY, PERSONINFO_GENDER,
				PERSONINFO_SIGNATURE, PERSONINFO_SIGNATUREDATETIME, PERSONINFO_PASSWORD,
				PERSONINFO_DISPLAYPICTUREBINARY, PERSONINFO_REGISTERTIME, PERSONINFO_UPDATETIME,
				PERSONINFO_EMAIL, PERSONINFO_ISCONFIRMED, PERSONINFO_DATA1, PERSONINFO_DATA2,
				PERSONINFO_SYNC1, PERSONINFO_SYNC2, PERSONINFO_SYNC3, PERSONINFO_SYNC4,}, ID + "=" + rowId, null, null,
				null, null);

		// Conversion must happen before the cursor is closed, since ConvertToPersonInfo reads the
		// row data through it.
		PersonInfo[] pInfo = ConvertToPersonInfo(result);

		if ((null != result) && (!result.isClosed())) {
			result.close();
		}

		return pInfo;
	}

	/**
	 * The name is passed as a bound argument to the " = ? " selection. String.valueOf turns a null
	 * username into the text "null". If several rows share the name, only the first one the cursor
	 * returns is kept.
	 */
	public PersonInfo queryOneData(String username) {
		PersonInfo personInfo = null;

		Cursor result = mDb.query(TABLE_NAME, new String[] { ID, PERSONINFO_NAME,
				PERSONINFO_DISPLAYPICTURE, PERSONINFO_NICKNAME, PERSONINFO_BIRTHDAY, PERSONINFO_GENDER,
				PERSONINFO_SIGNATURE, PERSONINFO_SIGNATUREDATETIME, PERSONINFO_PASSWORD,
				PERSONINFO_DISPLAYPICTUREBINARY, PERSONINFO_REGISTERTIME, PERSONINFO_UPDATETIME,
				PERSONINFO_EMAIL, PERSONINFO_ISCONFIRMED, PERSONINFO_DATA1, PERSONINFO_DATA2,
				PERSONINFO_SYNC1, PERSONINFO_SYNC2, PERSONINFO_SYNC3, PERSONINFO_SYNC4,},
				PERSONINFO_NAME + " = ? ", new String[] { String.valueOf(username) }, null, null, null);

		PersonInfo[] pInfo = ConvertToPersonInfo(result);

		if ((null != result) && (!result.isClosed())) {
			result.close();
		}

		// pInfo is null when nothing matched, so the method returns null in that case.
		if ((null != pInfo) && (pInfo.length > 0)) {
			personInfo = pInfo[0];
		}

		return personInfo;
	}

	/**
	 * No selection and no ordering, so every row comes back in SQLite's default order; the result
	 * is null when the table is empty.
	 */
	public PersonInfo[] queryAllData() {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID, PERSONINFO_NAME,
				PERSONINFO_DISPLAYPICTURE, PERSONINFO_NICKNAME, PERSONINFO_BIRTHDAY, PERSONINFO_GENDER,
				PERSONINFO_SIGNATURE, PERSONINFO_SIGNATUREDATETIME, PERSONINFO_PASSWORD,
				PERSONINFO_DISPLAYPICTUREBINARY, PERSONINFO_REGISTERTIME, PERSONINFO_UPDATETIME,
				PERSONINFO_EMAIL, PERSONINFO_ISCONFIRMED, PERSONINFO_DATA1, PERSONINFO_DATA2,
				PERSONINFO_SYNC1, PERSONINFO_SYNC2, PERSONINFO_SYNC3, PERSONINFO_SYNC4,}, null, null, null, null,
				null);
		PersonInfo[] pInfo = ConvertToPersonInfo(result);

		if ((null != result) && (!result.isClosed())) {
			result.close();
		}

		return pInfo;
	}

	/**
	 * Matches on the rowId argument and ignores personInfo's own id. Every column, including
	 * username, is overwritten, and the number of rows changed is returned.
	 */
	public long updateOneData(long rowId, PersonInfo personInfo) {
		ContentValues updateValues = new ContentValues();

		updateValues.put(PERSONINFO_NAME, personInfo.getUsername());
		updateValues.put(PERSONINFO_DISPLAYPICTURE, personInfo.getDisplayPicture());
		updateValues.put(PERSONINFO_NICKNAME, personInfo.getNickname());
		updateValues.put(PERSONINFO_BIRTHDAY, personInfo.getBirthday());
		updateValues.put(PERSONINFO_GENDER, personInfo.getGender());
		updateValues.put(PERSONINFO_SIGNATURE, personInfo.getSignature());
		updateValues.put(PERSONINFO_SIGNATUREDATETIME, personInfo.getSignatureDatatime());
		updateValues.put(PERSONINFO_PASSWORD, personInfo.getPassword());
		updateValues.put(PERSONINFO_DISPLAYPICTUREBINARY, "");
		updateValues.put(PERSONINFO_REGISTERTIME, personInfo.getRegisterTime());
		updateValues.put(PERSONINFO_UPDATETIME, personInfo.getUpdateTime());
		updateValues.put(PERSONINFO_EMAIL, personInfo.getEmail());
		updateValues.put(PERSONINFO_ISCONFIRMED, personInfo.getIsconfirmed());
		updateValues.put(PERSONINFO_DATA1, personInfo.getData1());
		updateValues.put(PERSONINFO_DATA2, personInfo.getData2());
		updateValues.put(PERSONINFO_SYNC1, personInfo.getSync1());
		updateValues.put(PERSONINFO_SYNC2, personInfo.getSync2());
		updateValues.put(PERSONINFO_SYNC3, personInfo.getSync3());
		updateValues.put(PERSONINFO_SYNC4, personInfo.getSync4());

		return mDb.update(TABLE_NAME, updateValues, ID + "=" + rowId, null);
	}

	/**
	 * Same column set as the rowId form, but the target row is taken from personInfo.getId(); it
	 * returns 0 when no row has that id.
	 */
	public long updateOneData(PersonInfo personInfo) {
		ContentValues updateValues = new ContentValues();

		updateValues.put(PERSONINFO_NAME, personInfo.getUsername());
		updateValues.put(PERSONINFO_DISPLAYPICTURE, personInfo.getDisplayPicture());
		updateValues.put(PERSONINFO_NICKNAME, personInfo.getNickname());
		updateValues.put(PERSONINFO_BIRTHDAY, personInfo.getBirthday());
		updateValues.put(PERSONINFO_GENDER, personInfo.getGender());
		updateValues.put(PERSONINFO_SIGNATURE, personInfo.getSignature());
		updateValues.put(PERSONINFO_SIGNATUREDATETIME, personInfo.getSignatureDatatime());
		updateValues.put(PERSONINFO_PASSWORD, personInfo.getPassword());
		updateValues.put(PERSONINFO_DISPLAYPICTUREBINARY, "");
		updateValues.put(PERSONINFO_REGISTERTIME, personInfo.getRegisterTime());
		updateValues.put(PERSONINFO_UPDATETIME, personInfo.getUpdateTime());
		updateValues.put(PERSONINFO_EMAIL, personInfo.getEmail());
		updateValues.put(PERSONINFO_ISCONFIRMED, personInfo.getIsconfirmed());
		updateValues.put(PERSONINFO_DATA1, personInfo.getData1());
		updateValues.put(PERSONINFO_DATA2, personInfo.getData2());
		updateValues.put(PERSONINFO_SYNC1, personInfo.getSync1());
		updateValues.put(PERSONINFO_SYNC2, personInfo.getSync2());
		updateValues.put(PERSONINFO_SYNC3, personInfo.getSync3());
		updateValues.put(PERSONINFO_SYNC4, personInfo.getSync4());

		return mDb.update(TABLE_NAME, updateValues, ID + "=" + personInfo.getId(), null);
	}

	/**
	 * Returns null for an empty cursor, or if moveToFirst fails, instead of an empty array, which
	 * is why callers check for null. Otherwise it walks the rows in cursor order. For example, a
	 * 3-row cursor gives an array of length 3, filled at indexes 0, 1 and 2.
	 */
	private PersonInfo[] ConvertToPersonInfo(Cursor cursor) {
		int resultCounts = cursor.getCount();
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			return null;
		}
		PersonInfo[] personInfo = new PersonInfo[resultCounts];

		Log.i(TAG, "personInfo len:" + personInfo.length);

		for (int i = 0; i < resultCounts; i++) {
			personInfo[i] = new PersonInfo();

			// Index 0 is _id in every projection here; the other columns are looked up by name, so
			// their order does not matter.
			personInfo[i].setId(cursor.getInt(0));
			personInfo[i].setUsername(cursor.getString(cursor.getColumnIndex(PERSONINFO_NAME)));
			personInfo[i].setDisplayPicture(cursor.getInt(cursor.getColumnIndex(PERSONINFO_DISPLAYPICTURE)));
			personInfo[i].setNickname(cursor.getString(cursor.getColumnIndex(PERSONINFO_NICKNAME)));
			personInfo[i].setBirthday(cursor.getString(cursor.getColumnIndex(PERSONINFO_BIRTHDAY)));
			personInfo[i].setGender(cursor.getInt(cursor.getColumnIndex(PERSONINFO_GENDER)));
			personInfo[i].setSignature(cursor.getString(cursor.getColumnIndex(PERSONINFO_SIGNATURE)));
			personInfo[i].setSignatureDatatime(cursor.getString(cursor.getColumnIndex(PERSONINFO_SIGNATUREDATETIME)));
			personInfo[i].setPassword(cursor.getString(cursor.getColumnIndex(PERSONINFO_PASSWORD)));
			personInfo[i].setDisplayPictureBinary(null);
			personInfo[i].setRegisterTime(cursor.getString(cursor.getColumnIndex(PERSONINFO_REGISTERTIME)));
			personInfo[i].setUpdateTime(cursor.getString(cursor.getColumnIndex(PERSONINFO_UPDATETIME)));
			personInfo[i].setEmail(cursor.getString(cursor.getColumnIndex(PERSONINFO_EMAIL)));
			personInfo[i].setIsconfirmed(cursor.getInt(cursor.getColumnIndex(PERSONINFO_ISCONFIRMED)));
			personInfo[i].setData1(cursor.getInt(cursor.getColumnIndex(PERSONINFO_DATA1)));
			personInfo[i].setData2(cursor.getInt(cursor.getColumnIndex(PERSONINFO_DATA2)));
			personInfo[i].setSync1(cursor.getString(cursor.getColumnIndex(PERSONINFO_SYNC1)));
			personInfo[i].setSync2(cursor.getString(cursor.getColumnIndex(PERSONINFO_SYNC2)));
			personInfo[i].setSync3(cursor.getString(cursor.getColumnIndex(PERSONINFO_SYNC3)));
			personInfo[i].setSync4(cursor.getString(cursor.getColumnIndex(PERSONINFO_SYNC4)));

			Log.i(TAG, "personInfo " + i + "info :" + personInfo[i].toString());

			// The loop is bounded by getCount, so the result of moveToNext is not checked.
			cursor.moveToNext();
		}

		return personInfo;
	}
}
