/*
 * Stores and reads buddy records in a single SQLite table, mapping each BuddyInfo field to a
 * column through the name constants. open must run before any other call, because every method
 * goes through the shared mDb handle; close releases that handle. Full-row writes first derive the
 * display name, its uppercased pinyin form and the custom flag from note, nickname and username,
 * then put every column into a ContentValues. Reads select all columns with _id first and turn the
 * cursor into a BuddyInfo array through ConvertToBuddyInfo. Batch writes run inside one
 * transaction and report 1 on success or -1 on failure.
 */
package com.welvidor.imichat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.util.Chinese2String;
import com.welvidor.imichat.util.Log;

/**
 * Each instance keeps its own helper and database handle, so two adapters opened separately hold
 * two independent connections.
 */
public class BuddyInfoAdapter extends DBAdapter {

	public static final String TAG = "BuddyInfoAdapter";

	/**
	 * ConvertToBuddyInfo reads the id by position 0, not by name, so every projection in this
	 * class lists this column first.
	 */
	public static final String ID = "_id";
	public static final String BUDDYINFO_USERNAME = "buddy_username";
	public static final String BUDDYINFO_NICKNAME = "buddy_nickname";
	public static final String BUDDYINFO_SIGNATURE = "buddy_signature";
	public static final String BUDDYINFO_NOTE = "buddy_note";
	public static final String BUDDYINFO_PHONE = "buddy_phone";
	public static final String BUDDYINFO_ONLINESTATUS = "buddy_onlineStatus";
	public static final String BUDDYINFO_GENDER = "buddy_gender";
	public static final String BUDDYINFO_BIRTHDAY = "buddy_birthday";
	public static final String BUDDYINFO_IMAGEID = "buddy_imageId";
	public static final String BUDDYINFO_EMAIL = "buddy_email";
	/**
	 * Queries here filter on three state values: 0 in getContactsBuddy, queryFriendNORRegister and
	 * deleteContactsFriends; 1 in queryAllDataCount, updateDeleteMarkImi and updateDeleteMark; 2
	 * is excluded by queryAllData and queryByUsername.
	 */
	public static final String BUDDYINFO_STATE = "state";
	public static final String BUDDYINFO_PRESTATE = "prestate";
	public static final String BUDDYINFO_GROUP = "groups";
	/**
	 * Only rows with deleted equal to 0 are returned by queryAllData, queryByUsername,
	 * queryAllDataCount and getBlockBuddyCount.
	 */
	public static final String BUDDYINFO_DELETED = "deleted";
	/**
	 * This column and the two after it are recomputed on each full-row write, so any value the
	 * caller set on the BuddyInfo is overwritten before it is stored.
	 */
	public static final String BUDDYINFO_DISPLAYNAME = "displayName";
	public static final String BUDDYINFO_DISPLAYENGLISH = "displayEnglish";
	public static final String BUDDYINFO_ISCUSTOM = "iscustom";
	/**
	 * For rows whose state is 1, updateDeleteMark copies this value into the deleted column, and
	 * updateDeleteMarkImi writes it.
	 */
	public static final String BUDDYINFO_DATA1 = "data1";
	public static final String BUDDYINFO_DATA2 = "data2";
	public static final String BUDDYINFO_SYNC1 = "sync1";
	public static final String BUDDYINFO_SYNC2 = "sync2";
	public static final String BUDDYINFO_SYNC3 = "sync3";
	public static final String BUDDYINFO_SYNC4 = "sync4";

	public static final String TABLE_NAME = "imichat_buddyinfo";

	/**
	 * Null until open succeeds and again after close; every method except open and close
	 * dereferences it without a check, so calling them on a closed adapter throws
	 * NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private DBOpenHelper mDBOpenHelper;
	private Context mContext;

	public BuddyInfoAdapter(Context context) {
		mContext = context;
	}

	/**
	 * A new helper is created on each call, so reopening after close works, but calling open twice
	 * without close leaves the first handle unclosed.
	 */
	public void open() throws SQLiteException {
		mDBOpenHelper = new DBOpenHelper(mContext);
		try {
			mDb = mDBOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// If the writable handle cannot be obtained, the adapter falls back to the readable
			// one, and the exception from this second call propagates to the caller.
			mDb = mDBOpenHelper.getReadableDatabase();
		}
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Works as an upsert keyed on username: if a row with the same username exists, every column
	 * of that row is overwritten; otherwise a new row is added. The passed object is modified in
	 * place with the derived display fields.
	 */
	public long insert(BuddyInfo buddyInfo) {
		// Precedence is note, then nickname, then username; for note "  ", nickname "Amy" and
		// username "1234" the display name is "Amy".
		String displayName = getBuddyNameView(buddyInfo.getBuddy_note(),
				buddyInfo.getBuddy_nickname(), buddyInfo.getBuddy_username());
		String displayEnglish = Chinese2String.getPingYin(displayName);
		displayEnglish = displayEnglish.toUpperCase();
		buddyInfo.setDisplayName(displayName);
		buddyInfo.setDisplayEnglish(displayEnglish);
		// The pinyin string must be non-empty here, since charAt(0) throws
		// StringIndexOutOfBoundsException on an empty string; an uppercase first letter such as
		// 'Z' gives 0, a digit such as '1' gives 1.
		buddyInfo.setIscustom(isCustom(displayEnglish.charAt(0)));

		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_USERNAME, buddyInfo.getBuddy_username());
		newValues.put(BUDDYINFO_NICKNAME, buddyInfo.getBuddy_nickname());
		newValues.put(BUDDYINFO_SIGNATURE, buddyInfo.getBuddy_signature());
		newValues.put(BUDDYINFO_NOTE, buddyInfo.getBuddy_note());
		newValues.put(BUDDYINFO_PHONE, buddyInfo.getBuddy_phone());
		newValues.put(BUDDYINFO_ONLINESTATUS, buddyInfo
				.getBuddy_onlineStatus());
		newValues.put(BUDDYINFO_GENDER, buddyInfo.getBuddy_gender());
		newValues.put(BUDDYINFO_BIRTHDAY, buddyInfo.getBuddy_birthday());
		newValues.put(BUDDYINFO_IMAGEID, buddyInfo.getBuddy_imageId());
		newValues.put(BUDDYINFO_EMAIL, buddyInfo.getBuddy_email());
		newValues.put(BUDDYINFO_STATE, buddyInfo.getState());
		newValues.put(BUDDYINFO_PRESTATE, buddyInfo.getPrestate());
		newValues.put(BUDDYINFO_GROUP, buddyInfo.getGroup());
		newValues.put(BUDDYINFO_DELETED, buddyInfo.getDeleted());
		newValues.put(BUDDYINFO_DISPLAYNAME, buddyInfo.getDisplayName());
		newValues.put(BUDDYINFO_DISPLAYENGLISH, buddyInfo.getDisplayEnglish());
		newValues.put(BUDDYINFO_ISCUSTOM, buddyInfo.getIscustom());
		newValues.put(BUDDYINFO_DATA1, buddyInfo.getData1());
		newValues.put(BUDDYINFO_DATA2, buddyInfo.getData2());
		newValues.put(BUDDYINFO_SYNC1, buddyInfo.getSync1());
		newValues.put(BUDDYINFO_SYNC2, buddyInfo.getSync2());
		newValues.put(BUDDYINFO_SYNC3, buddyInfo.getSync3());
		newValues.put(BUDDYINFO_SYNC4, buddyInfo.getSync4());

		// Returns -1 when no row matches, which selects the insert branch.
		int oldId = getBuddyId(buddyInfo.getBuddy_username());
		if (oldId != -1) {
			// This branch returns the number of rows updated (1 when the id matches), not a row
			// id, so callers cannot tell the two branches apart by a positive result alone.
			return mDb.update(TABLE_NAME, newValues, ID + "="
					+ oldId, null);

		} else {
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
			return mDb.insert(TABLE_NAME, null, newValues);
		}

	}

	/**
	 * Unlike the single-object insert, each element is inserted as a new row without looking up
	 * its username first. Returns 1 when the transaction commits and -1 when any element throws.
	 */
	public long insert(BuddyInfo[] buddyInfos) {
		mDb.beginTransaction();
		try {
			// A null or empty array still commits an empty transaction and returns 1.
			if (buddyInfos != null) {
				for (int i = 0; i < buddyInfos.length; i++) {
					String displayName = getBuddyNameView(buddyInfos[i]
							.getBuddy_note(), buddyInfos[i].getBuddy_nickname(),
							buddyInfos[i].getBuddy_username());
					String displayEnglish = Chinese2String
							.getPingYin(displayName);
					displayEnglish = displayEnglish.toUpperCase();
					buddyInfos[i].setDisplayName(displayName);
					buddyInfos[i].setDisplayEnglish(displayEnglish);
					buddyInfos[i].setIscustom(isCustom(displayEnglish
							.charAt(0)));

					ContentValues newValues = new ContentValues();
					newValues.put(BUDDYINFO_USERNAME, buddyInfos[i]
							.getBuddy_username());
					newValues.put(BUDDYINFO_NICKNAME, buddyInfos[i]
							.getBuddy_nickname());
					newValues.put(BUDDYINFO_SIGNATURE, buddyInfos[i]
							.getBuddy_signature());
					newValues.put(BUDDYINFO_NOTE, buddyInfos[i].getBuddy_note());
					newValues.put(BUDDYINFO_PHONE, buddyInfos[i]
							.getBuddy_phone());
					newValues.put(BUDDYINFO_ONLINESTATUS, buddyInfos[i]
							.getBuddy_onlineStatus());
					newValues.put(BUDDYINFO_GENDER, buddyInfos[i]
							.getBuddy_gender());
					newValues.put(BUDDYINFO_BIRTHDAY, buddyInfos[i]
							.getBuddy_birthday());
					newValues.put(BUDDYINFO_IMAGEID, buddyInfos[i]
							.getBuddy_imageId());
					newValues.put(BUDDYINFO_EMAIL, buddyInfos[i]
							.getBuddy_email());
					newValues.put(BUDDYINFO_STATE, buddyInfos[i].getState());
					newValues.put(BUDDYINFO_PRESTATE, buddyInfos[i]
							.getPrestate());
					newValues.put(BUDDYINFO_GROUP, buddyInfos[i].getGroup());
					newValues
							.put(BUDDYINFO_DELETED, buddyInfos[i].getDeleted());
					newValues.put(BUDDYINFO_DISPLAYNAME, buddyInfos[i]
							.getDisplayName());
					newValues.put(BUDDYINFO_DISPLAYENGLISH, buddyInfos[i]
							.getDisplayEnglish());
					newValues.put(BUDDYINFO_ISCUSTOM, buddyInfos[i]
							.getIscustom());
					newValues.put(BUDDYINFO_DATA1, buddyInfos[i].getData1());
					newValues.put(BUDDYINFO_DATA2, buddyInfos[i].getData2());
					newValues.put(BUDDYINFO_SYNC1, buddyInfos[i].getSync1());
					newValues.put(BUDDYINFO_SYNC2, buddyInfos[i].getSync2());
					newValues.put(BUDDYINFO_SYNC3, buddyInfos[i].getSync3());
					newValues.put(BUDDYINFO_SYNC4, buddyInfos[i].getSync4());

					mDb.insert(TABLE_NAME, null, newValues);
				}
			}

			// Without this mark, endTransaction rolls back every insert made in the loop.
			mDb.setTransactionSuccessful();

		} catch (Exception e) {
			// The transaction is ended without being marked successful, so all rows inserted
			// before the failure are rolled back.
			mDb.endTransaction();
			return -1;
		}
		mDb.endTransaction();
		return 1;
	}

	/**
	 * Loads every matching row through queryAllDataCount just to take the array length; a null
	 * result counts as 0.
	 */
	public int getBuddyCount() {
		int num = 0;
		BuddyInfo[] buddyInfos = queryAllDataCount();
		if (buddyInfos != null && buddyInfos.length > 0) {
			num = buddyInfos.length;
		}
		return num;
	}

	/**
	 * Returns the number of rows deleted, 0 when no row has that id.
	 */
	public int deleteOneData(int id) {
		return mDb.delete(TABLE_NAME, ID + "=" + id, null);
	}

	public long deleteAllData() {
		return mDb.delete(TABLE_NAME, null, null);
	}

	/**
	 * Removes the same rows that getContactsBuddy and queryFriendNORRegister return, those with
	 * state 0, whatever their deleted flag.
	 */
	public long deleteContactsFriends() {
		return mDb.delete(TABLE_NAME, BUDDYINFO_STATE + "= 0 ", null);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public BuddyInfo queryOneData(int id) {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, ID + "=" + id, null, null,
				null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		BuddyInfo buddyInfoResult = null;
		if (buddyInfo != null && buddyInfo.length > 0) {
			buddyInfoResult = buddyInfo[0];
		}

		return buddyInfoResult;

	}

	/**
	 * Returns the _id of the first row with this username, or -1 when there is none. A null
	 * username becomes the string "null" through String.valueOf, so it matches only a row whose
	 * username literally is "null".
	 */
	public int getBuddyId(String username) {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_USERNAME + "=?",
				new String[] { String.valueOf(username) }, null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}

		int id = -1;
		if (buddyInfo != null && buddyInfo.length > 0) {
			id = buddyInfo[0].getId();
		}

		return id;

	}

	/**
	 * No filter on the deleted column, so rows marked deleted are included. Returns null rather
	 * than an empty array when no row matches.
	 */
	public BuddyInfo[] getContactsBuddy() {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_STATE
				+ "= 0", null, null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}

		return buddyInfo;

	}

	/**
	 * Excludes rows marked deleted and rows with state 2, and returns only the first match when
	 * several rows share the username.
	 */
	public BuddyInfo queryByUsername(String username) {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_USERNAME
				+ "=? and " + BUDDYINFO_DELETED + "=0 and "
				+ BUDDYINFO_STATE + "!=2",
				new String[] { String.valueOf(username) }, null, null, null);

		BuddyInfo[] rFriend = ConvertToBuddyInfo(result);
		// If the cursor is already closed on return from query, the method returns null without
		// converting rows.
		if (result != null && !result.isClosed()) {
			if (result != null && !result.isClosed()) {
				result.close();
			}

			//返回第一条数据
			if (rFriend != null && rFriend.length > 0) {
				return rFriend[0];
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * Uses the same filter as getContactsBuddy and returns the same rows.
	 */
	public BuddyInfo[] queryFriendNORRegister() {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_STATE + "=0",
				null, null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}

		return buddyInfo;
	}

	public BuddyInfo[] searchFriend(String searchValue) {
		// Wrapping the value in % makes it a substring match; LIKE in SQLite ignores case for
		// ASCII letters, and any % or _ inside searchValue acts as a wildcard. A null value
		// searches for the text "null".
		String pattern = "%" + String.valueOf(searchValue) + "%";

		// A row matches when any one of note, username, phone or nickname contains the value;
		// deleted and state are not checked.
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_NOTE
				+ " like ? or " + BUDDYINFO_USERNAME + " like ? or "
				+ BUDDYINFO_PHONE + " like ? or " + BUDDYINFO_NICKNAME
				+ " like ?", new String[] { pattern, pattern, pattern, pattern },
				null, null, null);
		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}

		return buddyInfo;
	}

	/**
	 * Exact match on phone; when several rows share the number, the first one the cursor yields is
	 * returned, or null if none.
	 */
	public BuddyInfo queryByPhone(String phone) {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_PHONE + " = ? ",
				new String[] { String.valueOf(phone) }, null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		BuddyInfo buddyInfoResult = null;
		if (buddyInfo != null && buddyInfo.length > 0) {
			buddyInfoResult = buddyInfo[0];
		}

		return buddyInfoResult;

	}

	/**
	 * Returns every row not marked deleted and not in state 2, or null when there are none;
	 * updateDeleteMark iterates this set.
	 */
	public BuddyInfo[] queryAllData() {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 },
				BUDDYINFO_DELETED + "=0 and " + BUDDYINFO_STATE + "!=2", null,
				null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}

		return buddyInfo;
	}

	/**
	 * Narrower than queryAllData: only state 1, not deleted, and the two usernames 1000000 and
	 * 2000000 are excluded. getBuddyCount counts this result.
	 */
	public BuddyInfo[] queryAllDataCount() {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_DELETED
				+ "=0 and " + BUDDYINFO_STATE + "=1 and "
				+ BUDDYINFO_USERNAME + "!=1000000 and " + BUDDYINFO_USERNAME
				+ "!=2000000", null, null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}

		return buddyInfo;
	}

	/**
	 * Counts rows not marked deleted whose groups value is 1, using the cursor count directly
	 * instead of converting rows.
	 */
	public int getBlockBuddyCount() {
		int num = 0;
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_DELETED
				+ "=0 and " + BUDDYINFO_GROUP + "=1", null, null, null, null);

		if (result != null && !result.isClosed()) {
			num = result.getCount();
			result.close();
		}

		return num;

	}

	/**
	 * Overwrites every column of the row with this id, including username, and returns the number
	 * of rows updated (0 if the id does not exist).
	 */
	public long updateOneData(long id, BuddyInfo buddyInfo) {

		String displayName = getBuddyNameView(buddyInfo.getBuddy_note(),
				buddyInfo.getBuddy_nickname(), buddyInfo.getBuddy_username());
		String displayEnglish = Chinese2String.getPingYin(displayName);
		displayEnglish = displayEnglish.toUpperCase();
		buddyInfo.setDisplayName(displayName);
		buddyInfo.setDisplayEnglish(displayEnglish);
		buddyInfo.setIscustom(isCustom(displayEnglish.charAt(0)));

		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_USERNAME, buddyInfo.getBuddy_username());
		newValues.put(BUDDYINFO_NICKNAME, buddyInfo.getBuddy_nickname());
		newValues.put(BUDDYINFO_SIGNATURE, buddyInfo.getBuddy_signature());
		newValues.put(BUDDYINFO_NOTE, buddyInfo.getBuddy_note());
		newValues.put(BUDDYINFO_PHONE, buddyInfo.getBuddy_phone());
		newValues.put(BUDDYINFO_ONLINESTATUS, buddyInfo
				.getBuddy_onlineStatus());
		newValues.put(BUDDYINFO_GENDER, buddyInfo.getBuddy_gender());
		newValues.put(BUDDYINFO_BIRTHDAY, buddyInfo.getBuddy_birthday());
		newValues.put(BUDDYINFO_IMAGEID, buddyInfo.getBuddy_imageId());
		newValues.put(BUDDYINFO_EMAIL, buddyInfo.getBuddy_email());
		newValues.put(BUDDYINFO_STATE, buddyInfo.getState());
		newValues.put(BUDDYINFO_PRESTATE, buddyInfo.getPrestate());
		newValues.put(BUDDYINFO_GROUP, buddyInfo.getGroup());
		newValues.put(BUDDYINFO_DELETED, buddyInfo.getDeleted());
		newValues.put(BUDDYINFO_DISPLAYNAME, buddyInfo.getDisplayName());
		newValues.put(BUDDYINFO_DISPLAYENGLISH, buddyInfo.getDisplayEnglish());
		newValues.put(BUDDYINFO_ISCUSTOM, buddyInfo.getIscustom());
		newValues.put(BUDDYINFO_DATA1, buddyInfo.getData1());
		newValues.put(BUDDYINFO_DATA2, buddyInfo.getData2());
		newValues.put(BUDDYINFO_SYNC1, buddyInfo.getSync1());
		newValues.put(BUDDYINFO_SYNC2, buddyInfo.getSync2());
		newValues.put(BUDDYINFO_SYNC3, buddyInfo.getSync3());
		newValues.put(BUDDYINFO_SYNC4, buddyInfo.getSync4());

		return mDb.update(TABLE_NAME, newValues, ID + "=" + id, null);

	}

	/**
	 * No where clause, so every row in the table receives this online status.
	 */
	public long updateBuddyOnlineStatus(int status) {
		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_ONLINESTATUS, status);
		return mDb.update(TABLE_NAME, newValues, null, null);
	}

	/**
	 * Sets the deleted flag on every row whose prestate is 0, and returns the number of rows
	 * changed.
	 */
	public long updateDeleteMarkContacts(int mark) {
		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_DELETED, mark);
		return mDb.update(TABLE_NAME, newValues, BUDDYINFO_PRESTATE + "=0",
				null);
	}

	/**
	 * Marks every row in the table deleted, regardless of state or prestate.
	 */
	public long updateDeleteMarkContacts() {
		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_DELETED, 1);
		return mDb.update(TABLE_NAME, newValues, null, null);
	}

	/**
	 * Stages the mark in data1 of state 1 rows rather than in deleted; updateDeleteMark later
	 * copies it into deleted, so the mark has no effect on queries until that call.
	 */
	public long updateDeleteMarkImi(int mark) {
		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_DATA1, mark);
		return mDb.update(TABLE_NAME, newValues, BUDDYINFO_STATE + "=1", null);
	}

	/**
	 * Rewrites each row from queryAllData with freshly derived display fields; for state 1 rows
	 * the deleted column takes the data1 value. For example, after updateDeleteMarkImi(1), a state
	 * 1 row gets deleted = 1 here, while a state 0 row keeps its own deleted value.
	 */
	public long updateDeleteMark() {

		// The rows are read before the transaction begins, so only rows not already marked deleted
		// and not in state 2 are rewritten.
		BuddyInfo[] buddyInfos = queryAllData();
		mDb.beginTransaction();
		try {
			if (buddyInfos != null) {
				for (int i = 0; i < buddyInfos.length; i++) {
					int id = buddyInfos[i].getId();

					String displayName = getBuddyNameView(buddyInfos[i]
							.getBuddy_note(), buddyInfos[i].getBuddy_nickname(),
							buddyInfos[i].getBuddy_username());
					String displayEnglish = Chinese2String
							.getPingYin(displayName);
					displayEnglish = displayEnglish.toUpperCase();
					buddyInfos[i].setDisplayName(displayName);
					buddyInfos[i].setDisplayEnglish(displayEnglish);
					buddyInfos[i].setIscustom(isCustom(displayEnglish
							.charAt(0)));

					ContentValues newValues = new ContentValues();
					newValues.put(BUDDYINFO_USERNAME, buddyInfos[i]
							.getBuddy_username());
					newValues.put(BUDDYINFO_NICKNAME, buddyInfos[i]
							.getBuddy_nickname());
					newValues.put(BUDDYINFO_SIGNATURE, buddyInfos[i]
							.getBuddy_signature());
					newValues.put(BUDDYINFO_NOTE, buddyInfos[i].getBuddy_note());
					newValues.put(BUDDYINFO_PHONE, buddyInfos[i]
							.getBuddy_phone());
					newValues.put(BUDDYINFO_ONLINESTATUS, buddyInfos[i]
							.getBuddy_onlineStatus());
					newValues.put(BUDDYINFO_GENDER, buddyInfos[i]
							.getBuddy_gender());
					newValues.put(BUDDYINFO_BIRTHDAY, buddyInfos[i]
							.getBuddy_birthday());
					newValues.put(BUDDYINFO_IMAGEID, buddyInfos[i]
							.getBuddy_imageId());
					newValues.put(BUDDYINFO_EMAIL, buddyInfos[i]
							.getBuddy_email());
					newValues.put(BUDDYINFO_STATE, buddyInfos[i].getState());
					newValues.put(BUDDYINFO_PRESTATE, buddyInfos[i]
							.getPrestate());
					newValues.put(BUDDYINFO_GROUP, buddyInfos[i].getGroup());
					// This is the only place where data1 feeds another column.
					if (1 == buddyInfos[i].getState()) {
						newValues.put(BUDDYINFO_DELETED, buddyInfos[i]
								.getData1());
					} else {
						newValues.put(BUDDYINFO_DELETED, buddyInfos[i]
								.getDeleted());
					}
					newValues.put(BUDDYINFO_DISPLAYNAME, buddyInfos[i]
							.getDisplayName());
					newValues.put(BUDDYINFO_DISPLAYENGLISH, buddyInfos[i]
							.getDisplayEnglish());
					newValues.put(BUDDYINFO_ISCUSTOM, buddyInfos[i]
							.getIscustom());
					newValues.put(BUDDYINFO_DATA1, buddyInfos[i].getData1());
					newValues.put(BUDDYINFO_DATA2, buddyInfos[i].getData2());
					newValues.put(BUDDYINFO_SYNC1, buddyInfos[i].getSync1());
					newValues.put(BUDDYINFO_SYNC2, buddyInfos[i].getSync2());
					newValues.put(BUDDYINFO_SYNC3, buddyInfos[i].getSync3());
					newValues.put(BUDDYINFO_SYNC4, buddyInfos[i].getSync4());

					mDb.update(TABLE_NAME, newValues, ID + "=" + id, null);

				}
			}

			mDb.setTransactionSuccessful();

		} catch (Exception e) {
			// Ending without setTransactionSuccessful rolls back every row updated so far.
			mDb.endTransaction();
			return -1;
		}
		mDb.endTransaction();
		return 1;
	}

	/**
	 * Despite the parameter name, this writes the online status column, not the state column, of
	 * the row whose _id equals buddyId.
	 */
	public long updateStateByBuddyId(int state, int buddyId) {

		ContentValues newValues = new ContentValues();
		newValues.put(BUDDYINFO_ONLINESTATUS, state);

		return mDb.update(TABLE_NAME, newValues, ID + "=" + buddyId, null);

	}

	/**
	 * Rows are chosen per element by its id rather than by username, so an element carrying a
	 * nonzero id that no row has updates nothing and adds nothing.
	 */
	public long updateOrInsertFriend(BuddyInfo[] buddyInfos) {
		mDb.beginTransaction();
		try {
			if (buddyInfos != null) {
				for (int i = 0; i < buddyInfos.length; i++) {
					int id = buddyInfos[i].getId();

					String displayName = getBuddyNameView(buddyInfos[i]
							.getBuddy_note(), buddyInfos[i].getBuddy_nickname(),
							buddyInfos[i].getBuddy_username());
					String displayEnglish = Chinese2String
							.getPingYin(displayName);
					displayEnglish = displayEnglish.toUpperCase();
					buddyInfos[i].setDisplayName(displayName);
					buddyInfos[i].setDisplayEnglish(displayEnglish);
					buddyInfos[i].setIscustom(isCustom(displayEnglish
							.charAt(0)));

					ContentValues newValues = new ContentValues();
					newValues.put(BUDDYINFO_USERNAME, buddyInfos[i]
							.getBuddy_username());
					newValues.put(BUDDYINFO_NICKNAME, buddyInfos[i]
							.getBuddy_nickname());
					newValues.put(BUDDYINFO_SIGNATURE, buddyInfos[i]
							.getBuddy_signature());
					newValues.put(BUDDYINFO_NOTE, buddyInfos[i].getBuddy_note());
					newValues.put(BUDDYINFO_PHONE, buddyInfos[i]
							.getBuddy_phone());
					newValues.put(BUDDYINFO_ONLINESTATUS, buddyInfos[i]
							.getBuddy_onlineStatus());
					newValues.put(BUDDYINFO_GENDER, buddyInfos[i]
							.getBuddy_gender());
					newValues.put(BUDDYINFO_BIRTHDAY, buddyInfos[i]
							.getBuddy_birthday());
					newValues.put(BUDDYINFO_IMAGEID, buddyInfos[i]
							.getBuddy_imageId());
					newValues.put(BUDDYINFO_EMAIL, buddyInfos[i]
							.getBuddy_email());
					newValues.put(BUDDYINFO_STATE, buddyInfos[i].getState());
					newValues.put(BUDDYINFO_PRESTATE, buddyInfos[i]
							.getPrestate());
					newValues.put(BUDDYINFO_GROUP, buddyInfos[i].getGroup());
					newValues
							.put(BUDDYINFO_DELETED, buddyInfos[i].getDeleted());
					newValues.put(BUDDYINFO_DISPLAYNAME, buddyInfos[i]
							.getDisplayName());
					newValues.put(BUDDYINFO_DISPLAYENGLISH, buddyInfos[i]
							.getDisplayEnglish());
					newValues.put(BUDDYINFO_ISCUSTOM, buddyInfos[i]
							.getIscustom());
					newValues.put(BUDDYINFO_DATA1, buddyInfos[i].getData1());
					newValues.put(BUDDYINFO_DATA2, buddyInfos[i].getData2());
					newValues.put(BUDDYINFO_SYNC1, buddyInfos[i].getSync1());
					newValues.put(BUDDYINFO_SYNC2, buddyInfos[i].getSync2());
					newValues.put(BUDDYINFO_SYNC3, buddyInfos[i].getSync3());
					newValues.put(BUDDYINFO_SYNC4, buddyInfos[i].getSync4());

					// id 0 means the buddy has no row yet
					if (id == 0) {
						mDb.insert(TABLE_NAME, null, newValues);
					} else {
						mDb.update(TABLE_NAME, newValues, ID + "=" + id, null);
					}

				}
			}

			// Commits inserts and updates together; any exception in the loop makes the method
			// return -1 with all of them rolled back.
			mDb.setTransactionSuccessful();

		} catch (Exception e) {
			mDb.endTransaction();
			return -1;
		}
		mDb.endTransaction();
		return 1;
	}

	/**
	 * Runs arbitrary SQL against the same handle and hands the open cursor back, so the caller
	 * must close it.
	 */
	public Cursor queryBuddyInfoListBySql(String sql, String[] selectionArgs) {
		Cursor result = mDb.rawQuery(sql, selectionArgs);
		return result;
	}

	/**
	 * Prefers a username match, and falls back to the phone only for rows that have no username. A
	 * null argument becomes the string "null" through String.valueOf. Returns the first matching
	 * row or null.
	 */
	public BuddyInfo queryByPhoneUsername(String username, String buddy_phone) {
		Cursor result = mDb.query(TABLE_NAME, new String[] { ID,
				BUDDYINFO_USERNAME, BUDDYINFO_NICKNAME, BUDDYINFO_SIGNATURE,
				BUDDYINFO_NOTE, BUDDYINFO_PHONE, BUDDYINFO_ONLINESTATUS,
				BUDDYINFO_GENDER, BUDDYINFO_BIRTHDAY, BUDDYINFO_IMAGEID,
				BUDDYINFO_EMAIL, BUDDYINFO_STATE, BUDDYINFO_PRESTATE,
				BUDDYINFO_GROUP, BUDDYINFO_DELETED, BUDDYINFO_DISPLAYNAME,
				BUDDYINFO_DISPLAYENGLISH, BUDDYINFO_ISCUSTOM, BUDDYINFO_DATA1,
				BUDDYINFO_DATA2, BUDDYINFO_SYNC1, BUDDYINFO_SYNC2,
				BUDDYINFO_SYNC3, BUDDYINFO_SYNC4 }, BUDDYINFO_USERNAME 
				+ " = ? or (" + BUDDYINFO_USERNAME + " IS NULL and " 
				+ BUDDYINFO_PHONE + " = ? )",
				new String[] { String.valueOf(username),
						String.valueOf(buddy_phone) }, null, null, null);

		BuddyInfo[] buddyInfo = ConvertToBuddyInfo(result);
		if (result != null && !result.isClosed()) {
			result.close();
		}
		BuddyInfo buddyInfoResult = null;
		if (buddyInfo != null && buddyInfo.length > 0) {
			buddyInfoResult = buddyInfo[0];
		}

		return buddyInfoResult;

	}	

	/**
	 * Returns the first of note, nickname and username that is present; a note or nickname counts
	 * as absent when null, blank, or the literal text "null" after trimming.
	 */
	private String getBuddyNameView(String buddyRemark, String buddyNickname,
			String buddyUserName) {
		String buddyName = "";
		if (buddyRemark != null && !"".equals(buddyRemark.trim())
				&& !"null".equals(buddyRemark.trim())) {
			// The untrimmed value is kept, so " Bob " stays " Bob " as the display name.
			buddyName = buddyRemark;
		} else if (buddyNickname != null && !"".equals(buddyNickname.trim())
				&& !"null".equals(buddyNickname.trim())) {
			buddyName = buddyNickname;
		} else {
			// The username is used as is, even when null or empty.
			buddyName = buddyUserName;
		}
		return buddyName;
	}

	// 0 for an ASCII letter, 1 for anything else
	private int isCustom(char c) {

		// 65 to 90 are 'A' to 'Z' and 97 to 122 are 'a' to 'z'; since callers uppercase the string
		// first, only the upper range occurs here.
		if ((c >= 65 && c <= 90) || (c >= 97 && c <= 122)) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Copies every row of the cursor into a new BuddyInfo, reading the id by position and the
	 * other fields by column name, and leaves the cursor open for the caller to close.
	 */
	private BuddyInfo[] ConvertToBuddyInfo(Cursor cursor) {
		BuddyInfo[] buddyInfo = null;
		int resultCounts = cursor.getCount();
		// Returns null rather than an empty array for zero rows, which is why every caller checks
		// for null before reading the array.
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			return null;
		}
		buddyInfo = new BuddyInfo[resultCounts];
		Log.i(TAG, "BuddyInfo len:" + buddyInfo.length);
		for (int i = 0; i < resultCounts; i++) {
			buddyInfo[i] = new BuddyInfo();
			// Relies on _id being the first column of the projection, which holds for every query
			// in this class.
			buddyInfo[i].setId(cursor.getInt(0));
			buddyInfo[i].setBuddy_username(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_USERNAME)));
			buddyInfo[i].setBuddy_nickname(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_NICKNAME)));
			buddyInfo[i].setBuddy_signature(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_SIGNATURE)));
			buddyInfo[i].setBuddy_note(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_NOTE)));
			buddyInfo[i].setBuddy_phone(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_PHONE)));
			buddyInfo[i].setBuddy_onlineStatus(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_ONLINESTATUS)));
			buddyInfo[i]
					.setBuddy_gender(cursor.getInt(cursor
							.getColumnIndex(BUDDYINFO_GENDER)));
			// Birthday is read as an int, so the column is expected to hold a number.
			buddyInfo[i].setBuddy_birthday(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_BIRTHDAY)));
			buddyInfo[i].setBuddy_imageId(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_IMAGEID)));
			buddyInfo[i].setBuddy_email(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_EMAIL)));
			buddyInfo[i].setState(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_STATE)));
			buddyInfo[i].setPrestate(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_PRESTATE)));
			buddyInfo[i].setGroup(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_GROUP)));
			buddyInfo[i].setDeleted(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_DELETED)));
			buddyInfo[i].setDisplayName(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_DISPLAYNAME)));
			buddyInfo[i].setDisplayEnglish(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_DISPLAYENGLISH)));
			buddyInfo[i].setIscustom(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_ISCUSTOM)));
			buddyInfo[i].setData1(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_DATA1)));
			buddyInfo[i].setData2(cursor.getInt(cursor
					.getColumnIndex(BUDDYINFO_DATA2)));
			buddyInfo[i].setSync1(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_SYNC1)));
			buddyInfo[i].setSync2(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_SYNC2)));
			buddyInfo[i].setSync3(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_SYNC3)));
			buddyInfo[i].setSync4(cursor.getString(cursor
					.getColumnIndex(BUDDYINFO_SYNC4)));
			Log.i(TAG, "BuddyInfo " + i + "info :" + buddyInfo[i].toString());
			// Advances after each row; the loop runs exactly getCount times, so it never reads
			// past the last row.
			cursor.moveToNext();
		}

		return buddyInfo;
	}

}
