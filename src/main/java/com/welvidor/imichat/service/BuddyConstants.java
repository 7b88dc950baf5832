/*
 * Integer codes shared with BuddyService: result codes, deleted marks, buddy state and prestate,
 * online flags, groups (mine or block) and block actions. Several sets reuse 0 and 1, so a value's
 * meaning depends on which field or parameter it is compared with.
 */
package com.welvidor.imichat.service;

public class BuddyConstants {
	public static final int RESULT_FAIL = 0;
	public static final int RESULT_OK = 1;
	/**
	 * BuddyService returns this when a row is missing, and also treats adapter results of -1 or
	 * less as failure.
	 */
	public static final int RESULT_NO = -1;
	//0 logically delete 1 delete from db
	public static final int DELETEMARK_NORMAL = 0;
	/**
	 * deleteBuddy uses this as a type that removes the row outright, while setDeletedMark stores
	 * it as the column value.
	 */
	public static final int DELETEMARK_DELETE = 1;
	public static final int BUDDY_TYPE_CONTACTS = 0;
	public static final int BUDDY_TYPE_IMI = 1;
	public static final int BUDDY_PRESTATE_CONTACTS = 0;
	public static final int BUDDY_PRESTATE_IMI = 1;
	public static final int BUDDY_ONLINE = 1;
	public static final int BUDDY_OFFLINE = 0;
	public static final int BUDDY_STATE_CONTACTS = 0;
	public static final int BUDDY_STATE_IMI = 1;
	public static final int BUDDY_STATE_STRANG = 2;
	public static final int BUDDY_GROUPS_MINE = 0;
	public static final int BUDDY_GROUPS_BLOCK = 1;
	public static final int START_CUSTOM = 0;
	public static final int START_NORCUSTOM = 1;
	public static final int TYPE_SETBLOCK = 0;
	public static final int TYPE_CANCLEBLOCK = 1;

}
