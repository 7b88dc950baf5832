/*
 * Declares the buddy operations: adding, editing and deleting buddies, block-list and online
 * state, deletion marks, and the user's own personal info. Most mutators report an int or long
 * result instead of throwing. List views are returned as Cursors over a caller-given projection,
 * and bulk refreshes take Parcelable arrays.
 */
package com.welvidor.imichat.service;

import android.database.Cursor;
import android.os.Parcelable;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.PersonInfo;

public interface IBuddyService {

	public abstract void destoryBuddyService();

	public abstract void setMHandleBlockType(int handleType);

	public abstract int getMHandleBlockType();

	public abstract boolean isBlockBuddy(String username);

	public abstract int setBlockBuddy(int buddyid, int isBlocked);

	public abstract int getBlackListNumber();

	/**
	 * Per-buddy overload; the one-argument setOnline below takes only a state and returns a long.
	 */
	public abstract int setOnline(int buddyId,int onlineState);
	
	public abstract int addBuddyInfo(BuddyInfo pBuddyInfo);

	public abstract int editBuddyInfo(BuddyInfo buddyInfo);

	/**
	 * flagCallback is passed with the id, so callers choose a callback mode for each deletion.
	 */
	public abstract int deleteBuddy(int id, int flagCallback);

	public abstract BuddyInfo[] queryBuddyInfos();

	public abstract String queryBuddyInfosShow(int state);

	public abstract long setOnline(int onlineState);

	/**
	 * 将所有联系人的已删除字段设置为未删除
	 * 
	 * @return
	 */
	public abstract long updateDeletedMarkAll();

	public abstract long insertBuddyInfos(BuddyInfo[] pBuddyInfos);

	public abstract long updateBuddyInfos(BuddyInfo[] pBuddyInfos);

	/**
	 * Takes a single buddy id despite the plural-looking name; setDeletedMarkAll applies a state
	 * to every buddy and also takes an origin flag.
	 */
	public abstract int setDeletedMark(int nBuddyIds, int nState);

	public abstract int setDeletedMarkAll(int nState, int nFlagFrom);

	public abstract PersonInfo queryPersonInfo();

	public abstract String queryPersonInfosShow();

	public abstract BuddyInfo queryByUsername(String pUserName);

	public abstract BuddyInfo queryByPhone(String pPhone);

	public abstract BuddyInfo queryByUsernameAll(String pUserName);

	public abstract int handleRegisterBuddy(Parcelable[] pNicknameAndUsername);

	public abstract int getBuddyPrestate(int buddyId);

	public abstract int getBuddyState(int buddyId);

	public abstract int addPersonInfo(PersonInfo pPersonInfo);

	public abstract int editPersonInfo(PersonInfo pPersonInfo);

	public abstract int getBuddyCount();

	public abstract Cursor queryBuddyInfoList(String[] projection);

	public abstract int refreshBuddyList(Parcelable[] pInfo);

	public abstract boolean isOnline(int nBuddyId);

	public abstract int getBuddyIdByUsername(String pBuddyUserName);

	public abstract Cursor queryBlockList(String[] projection);

	/**
	 * Takes a set of candidate entries and returns a Parcelable array of the same element type.
	 */
	public abstract Parcelable[] getNewRegisterFriend(
			Parcelable[] tempRecommendFriendInfo);

	/**
	 * 新增一条好友数据
	 * 
	 * @param username
	 * @param phone
	 * @param imageId
	 * @param nickname
	 * @return
	 */
	public abstract int newBuddyInfo(String username, String phone,
			int imageId, String nickname);

	public abstract BuddyInfo getBuddyInfo(int id);
}
