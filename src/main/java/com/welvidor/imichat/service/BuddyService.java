/*
 * Singleton service over the local buddy table, the current user's person record and chat
 * messages, reached through three database adapters held in static fields. getInstance must run
 * first: it stores the context and opens any adapter that is null, and destoryBuddyService closes
 * and nulls them so a later getInstance reopens them. Friend lists from the server and
 * found-member lists are merged into buddy rows by matching username or phone, while list screens
 * read cursors built from raw SQL. Most single-row operations load a row by id, change fields and
 * write it back through editBuddyInfo, which maps adapter results to RESULT_OK or RESULT_FAIL.
 */
package com.welvidor.imichat.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import com.welvidor.imichat.db.BuddyInfoAdapter;
import com.welvidor.imichat.db.ChatMessageAdapter;
import com.welvidor.imichat.db.PersonInfoAdapter;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.PersonInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.FriendInfo;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class BuddyService implements IBuddyService {
	private static final String TAG = "BuddyService";

	private static BuddyService instance = new BuddyService();

	/**
	 * Shared by every caller and replaced on each getInstance call, so the most recent context
	 * wins.
	 */
	private static Context mContext;

	private static BuddyInfoAdapter mBuddyInfoAdapter;
	private static PersonInfoAdapter mPersonInfoAdapter;
	private static ChatMessageAdapter mChatMessageAdapter;

	/**
	 * Snapshot of all rows taken by refreshBuddyList and searched by getBuddyInfoByPhoneUsername;
	 * it is not refreshed by other writes.
	 */
	BuddyInfo[] mBuddyInfo = null;
	private String mLang;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int mHandleBlockType;

	private BuddyService() {
	}

	@Override
	public int getMHandleBlockType() {
		return mHandleBlockType;
	}

	@Override
	public void setMHandleBlockType(int mHandleBlockType) {
		this.mHandleBlockType = mHandleBlockType;
	}

	public static BuddyService getInstance(Context context) {
		mContext = context;

		// Adapters are opened only when null, so repeated calls reuse open connections; after
		// destoryBuddyService they are opened again here.
		if (mBuddyInfoAdapter == null) {
			mBuddyInfoAdapter = new BuddyInfoAdapter(mContext);
			mBuddyInfoAdapter.open();
		}

		if (mPersonInfoAdapter == null) {
			mPersonInfoAdapter = new PersonInfoAdapter(mContext);
			mPersonInfoAdapter.open();
		}

		if (mChatMessageAdapter == null) {
			mChatMessageAdapter = new ChatMessageAdapter(mContext);
			mChatMessageAdapter.open();
		}

		return instance;
	}

	@Override
	public void destoryBuddyService() {
		if (mBuddyInfoAdapter != null) {
			mBuddyInfoAdapter.close();
			// Nulling is what lets getInstance reopen; any other method called in between would
			// dereference a null adapter.
			mBuddyInfoAdapter = null;
		}

		if (mPersonInfoAdapter != null) {
			mPersonInfoAdapter.close();
			mPersonInfoAdapter = null;
		}

		if (mChatMessageAdapter != null) {
			mChatMessageAdapter.close();
			mChatMessageAdapter = null;
		}
	}

	@Override
	public Cursor queryBuddyInfoList(String[] fileds) {
		Cursor cursor = null;
		StringBuffer sb = new StringBuffer();
		String[] sel_args = {};

		// A null or empty field list yields a null cursor.
		if (fileds != null && fileds.length > 0) {
			sb.append("select ");

			// Each field gets a trailing comma because literal columns follow it.
			for (String filed : fileds) {
				sb.append(filed).append(",");
			}

			// An IMSI starting with 460 puts the row with username 1000000 at the head of the
			// list; any other IMSI uses 2000000 instead.
			String imsi = SystemUtils.getImsi(mContext);
			if (imsi.startsWith("460")) {
				sb.append(
						"'0' imi,'0' imicustom,iscustom custom,buddy_onlineStatus onlineStatus,'0' imic from "
								+ "imichat_buddyinfo "
								+ "where deleted=0 and state=1 and groups=0 and ( buddy_username =='1000000') "
								+ "union all select ");
			} else {
				sb.append(
						"'0' imi,'0' imicustom,iscustom custom,buddy_onlineStatus onlineStatus,'0' imic from "
								+ "imichat_buddyinfo "
								+ "where deleted=0 and state=1 and groups=0 and ( buddy_username =='2000000') "
								+ "union all select ");
			}

			for (String filed : fileds) {
				sb.append(filed).append(",");
			}

			// Second part: online buddies other than the two fixed usernames, tagged imic '1'.
			sb.append("'0' imi,'0' imicustom,iscustom custom,buddy_onlineStatus onlineStatus,'1' imic from "
					+ "imichat_buddyinfo "
					+ "where deleted=0 and state=1 and groups=0 and buddy_onlineStatus=1 and buddy_username!='2000000' and buddy_username!='1000000' "
					+ "union all select ");

			for (String filed : fileds) {
				sb.append(filed).append(",");
			}

			// Third part repeats every visible buddy with imic '2', so an online buddy appears
			// twice; ordering by imic puts the fixed row (0) first, then online buddies (1), then
			// the full list (2).
			sb.append("'1' imi,iscustom imicustom,'0' custom,'1' onlineStatus,'2' imic from "
					+ "imichat_buddyinfo "
					+ "where buddy_username!='2000000' and buddy_username!='1000000' and deleted=0 and state=1 and groups=0 order by "
					+ "imic,imicustom,onlineStatus desc,custom,"
					+ "displayEnglish ");
			cursor = mBuddyInfoAdapter.queryBuddyInfoListBySql(sb.toString(), sel_args);
			return cursor;
		}

		return cursor;
	}

	@Override
	public Cursor queryBlockList(String[] fileds) {
		Cursor cursor = null;
		StringBuffer sb = new StringBuffer();
		String[] sel_args = {};

		if (fileds != null && fileds.length > 0) {
			sb.append("select ");

			// The last field has no comma because " from" is appended directly after it.
			for (int i = 0; i < fileds.length; i++) {
				String filed = fileds[i];
				if (i == (fileds.length - 1)) {
					sb.append(filed);
				} else {
					sb.append(filed).append(",");
				}
			}

			// state!=0 admits both IMI and stranger rows; groups=1 is the block group.
			sb.append(" from imichat_buddyinfo "
					+ "where deleted=0 and state!=0 and groups=1 order by " + "iscustom,displayEnglish");
			cursor = mBuddyInfoAdapter.queryBuddyInfoListBySql(sb.toString(), sel_args);
			return cursor;
		}

		return cursor;
	}

	@Override
	public int deleteBuddy(int id, int type) {
		int ret = BuddyConstants.RESULT_FAIL;
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);

		if (bi != null) {
			// Type 0 sets the deleted mark to 1 and keeps the row; type 1 removes it; any other
			// type, or an unknown id, returns RESULT_FAIL.
			if (BuddyConstants.DELETEMARK_NORMAL == type) {
				ret = setDeletedMark(id, BuddyConstants.DELETEMARK_DELETE);
			} else if (BuddyConstants.DELETEMARK_DELETE == type) {
				ret = mBuddyInfoAdapter.deleteOneData(id);
			}

		}

		return ret;
	}

	@Override
	public int refreshBuddyList(Parcelable[] buddyinfos) {
		if ((buddyinfos != null) && (buddyinfos.length > 0)) {
			// All rows are loaded once so each incoming friend is matched in memory instead of by
			// a query per friend.
			mBuddyInfo = queryBuddyInfos();
			String myUsername = PreferencesUtils.getUserName(mContext);

			FriendInfo[] friendinfos = new FriendInfo[buddyinfos.length];
			BuddyInfo[] bis = new BuddyInfo[buddyinfos.length];

			for (int i = 0; i < buddyinfos.length; i++) {
				// Each element must be a FriendInfo or the cast throws ClassCastException.
				friendinfos[i] = (FriendInfo) buddyinfos[i];
				bis[i] = getBuddyInfoByPhoneUsername(friendinfos[i].getUsername(), friendinfos[i].getPhone());
				// A friend with no stored match gets id 0 and IMI prestate because no existing row
				// supplies them.
				if (bis[i] == null) {
					bis[i] = new BuddyInfo();
					bis[i].setId(0);
					bis[i].setPrestate(BuddyConstants.BUDDY_PRESTATE_IMI);
				}

				bis[i].setBuddy_username(friendinfos[i].getUsername());
				// The phone is overwritten only with a mobile number, so a stored phone survives
				// an invalid one.
				if (PhoneUtils.isMobileNumber(friendinfos[i].getPhone())) {
					bis[i].setBuddy_phone(friendinfos[i].getPhone());
				}
				bis[i].setBuddy_nickname(friendinfos[i].getNickname());
				bis[i].setBuddy_signature(friendinfos[i].getSignature());
				bis[i].setBuddy_onlineStatus(friendinfos[i].getOnlineStatus());
				bis[i].setBuddy_gender(friendinfos[i].getSex());
				bis[i].setBuddy_imageId(friendinfos[i].getImageId());
				bis[i].setState(BuddyConstants.BUDDY_STATE_IMI);

				// The user's own entry is stored with the deleted mark, which keeps it out of
				// every deleted=0 query.
				if (myUsername.equals(friendinfos[i].getUsername())) {
					bis[i].setDeleted(BuddyConstants.DELETEMARK_DELETE);
				} else {
					bis[i].setDeleted(BuddyConstants.DELETEMARK_NORMAL);
				}
				// Block status goes straight into group, so a value of 1 lands the row in
				// queryBlockList.
				bis[i].setGroup(friendinfos[i].getBlockStatus());
			}

			// All rows are written in one call; its result is ignored and RESULT_OK is returned.
			mBuddyInfoAdapter.updateOrInsertFriend(bis);

			return BuddyConstants.RESULT_OK;
		}
		return BuddyConstants.RESULT_FAIL;
	}

	@Override
	public int handleRegisterBuddy(Parcelable[] buddyinfos) {
		int ret = BuddyConstants.RESULT_FAIL;
		if ((buddyinfos != null) && (buddyinfos.length > 0)) {
			// Any non-empty input returns RESULT_OK, even if no row matches or an update fails.
			ret = BuddyConstants.RESULT_OK;
			FoundMemberInfo info = null;
			BuddyInfo bi = null;
			String myusername = PreferencesUtils.getUserName(mContext);

			for (int i = 0; i < buddyinfos.length; i++) {
				info = (FoundMemberInfo) buddyinfos[i];
				bi = queryByPhone(info.getPhone());

				Log.d(TAG, "FoundMemberInfo+++" + info.getPhone());

				if (bi != null) {
					// Only rows that came from contacts are filled with the member's account data;
					// rows with IMI prestate are left unchanged.
					if (bi.getPrestate() == BuddyConstants.BUDDY_PRESTATE_CONTACTS) {
						bi.setBuddy_username(info.getUsername());
						bi.setBuddy_imageId(info.getImageId());
						bi.setBuddy_nickname(info.getUsernick());
						bi.setBuddy_onlineStatus(info.getOnlineStatus());
						bi.setBuddy_gender(info.getSex());
						bi.setBuddy_signature(info.getSignature());
						bi.setState(BuddyConstants.BUDDY_STATE_IMI);

						if (myusername.equals(info.getUsername())) {
							bi.setDeleted(BuddyConstants.DELETEMARK_DELETE);
						} else {
							bi.setDeleted(BuddyConstants.DELETEMARK_NORMAL);
						}
						editBuddyInfo(bi);

						Log.d(TAG, "BuddyInfo---" + bi.getBuddy_phone());
					}
				}
			}
		}

		return ret;
	}

	@Override
	public int setBlockBuddy(int id, int type) {
		int ret = BuddyConstants.RESULT_FAIL;
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);

		if (bi != null) {
			// Blocking moves the row to group 1, clears the deleted mark so the row shows in
			// queryBlockList, and removes its chat messages; unblocking only resets the group.
			if (BuddyConstants.TYPE_SETBLOCK == type) {
				bi.setGroup(1);
				bi.setDeleted(0);
				mChatMessageAdapter.deleteByBuddyId(id);
			} else if (BuddyConstants.TYPE_CANCLEBLOCK == type) {
				bi.setGroup(0);
			}

			// An unrecognised type still rewrites the row unchanged and returns that result.
			ret = editBuddyInfo(bi);
		}

		return ret;
	}

	@Override
	public boolean isOnline(int id) {
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);
		// Missing, deleted or any status other than 1 all give false.
		return (bi != null) && (bi.getDeleted() == BuddyConstants.DELETEMARK_NORMAL) && (1 == bi.getBuddy_onlineStatus());
	}

	@Override
	public int getBuddyState(int id) {
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);
		// -1 cannot be confused with a real state, whose values are 0 to 2.
		return ((bi != null) && (bi.getDeleted() == BuddyConstants.DELETEMARK_NORMAL)) ? bi.getState() : BuddyConstants.RESULT_NO;
	}

	@Override
	public int getBuddyPrestate(int id) {
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);
		return ((bi != null) && (bi.getDeleted() == BuddyConstants.DELETEMARK_NORMAL)) ? bi.getPrestate() : BuddyConstants.RESULT_NO;
	}

	@Override
	public int setOnline(int id, int flag) {
		int ret = BuddyConstants.RESULT_FAIL;
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);

		if (bi != null) {
			bi.setBuddy_onlineStatus(flag);

			ret = editBuddyInfo(bi);
		}

		return ret;
	}

	@Override
	public int setDeletedMark(int id, int mark) {
		int ret = BuddyConstants.RESULT_FAIL;
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);

		if (bi != null) {
			bi.setDeleted(mark);

			ret = editBuddyInfo(bi);
		}

		return ret;
	}

	@Override
	public int setDeletedMarkAll(int mark, int type) {
		long ret = BuddyConstants.RESULT_NO;
		// Type 0 marks contact rows; any other value marks IMI rows.
		if (BuddyConstants.BUDDY_TYPE_CONTACTS == type) {
			ret = mBuddyInfoAdapter.updateDeleteMarkContacts(mark);
		} else {
			ret = mBuddyInfoAdapter.updateDeleteMarkImi(mark);
		}

		if (ret <= BuddyConstants.RESULT_NO) {
			return BuddyConstants.RESULT_FAIL;
		} else {
			return BuddyConstants.RESULT_OK;
		}
	}

	@Override
	public int addBuddyInfo(BuddyInfo bi) {
		long ret = mBuddyInfoAdapter.insert(bi);
		// Only an exact -1 counts as failure here, whereas editBuddyInfo fails on any value of -1
		// or less.
		return ((ret == BuddyConstants.RESULT_NO) ? BuddyConstants.RESULT_FAIL : BuddyConstants.RESULT_OK);
	}

	@Override
	public int editBuddyInfo(BuddyInfo bi) {
		long ret = mBuddyInfoAdapter.updateOneData(bi.getId(), bi);
		// An update that touches 0 rows still gives RESULT_OK: 0 is greater than -1.
		return ((ret <= BuddyConstants.RESULT_NO) ? BuddyConstants.RESULT_FAIL : BuddyConstants.RESULT_OK);
	}

	@Override
	public int addPersonInfo(PersonInfo pi) {
		long ret = mPersonInfoAdapter.insert(pi);
		return ((ret == BuddyConstants.RESULT_NO) ? BuddyConstants.RESULT_FAIL : BuddyConstants.RESULT_OK);
	}

	@Override
	public int editPersonInfo(PersonInfo pi) {
		long ret = mPersonInfoAdapter.updateOneData(pi);
		return ((ret <= BuddyConstants.RESULT_NO) ? BuddyConstants.RESULT_FAIL : BuddyConstants.RESULT_OK);
	}

	@Override
	public String queryBuddyInfosShow(int id) {
		String ret = "";
		BuddyInfo bi = mBuddyInfoAdapter.queryOneData(id);
		if (bi != null) {
			ret = bi.getDisplayName();
		}

		return ret;
	}

	@Override
	public PersonInfo queryPersonInfo() {
		String username = PreferencesUtils.getUserName(mContext);
		return mPersonInfoAdapter.queryOneData(username);
	}

	@Override
	public int getBuddyIdByUsername(String username) {
		int id = BuddyConstants.RESULT_NO;
		// Returns -1 when no row matches the username.
		BuddyInfo bi = queryByUsernameAll(username);

		if (bi != null) {
			id = bi.getId();
		}

		return id;
	}

	@Override
	public BuddyInfo queryByUsername(String username) {
		return mBuddyInfoAdapter.queryByUsername(username);
	}

	@Override
	public BuddyInfo queryByUsernameAll(String username) {
		// Resolves the id first and then loads that row, unlike queryByUsername, which uses the
		// adapter's own username query.
		return getBuddyInfo(mBuddyInfoAdapter.getBuddyId(username));
	}

	@Override
	public BuddyInfo queryByPhone(String phone) {
		return mBuddyInfoAdapter.queryByPhone(phone);
	}

	@Override
	public boolean isBlockBuddy(String username) {
		boolean ret = false;

		BuddyInfo bi = queryByUsernameAll(username);
		if (bi != null) {
			// Requires both a cleared deleted mark and group 1.
			if (bi.getDeleted() == 0 && 1 == bi.getGroup()) {
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public int newBuddyInfo(String username, String phone, int imageId,
			String nickname) {
		BuddyInfo bi = new BuddyInfo();

		bi.setBuddy_username(username);
		bi.setBuddy_imageId(imageId);
		bi.setBuddy_nickname(nickname);
		bi.setBuddy_onlineStatus(BuddyConstants.BUDDY_ONLINE);
		bi.setBuddy_signature("");
		// The two fixed usernames become IMI buddies; anyone else is stored as a stranger (state
		// 2).
		if ("1000000".equals(username)
				|| "2000000".equals(username)) {
			bi.setState(BuddyConstants.BUDDY_STATE_IMI);
		} else {
			bi.setState(BuddyConstants.BUDDY_STATE_STRANG);
		}
		bi.setPrestate(BuddyConstants.BUDDY_PRESTATE_IMI);
		bi.setGroup(BuddyConstants.BUDDY_GROUPS_MINE);
		bi.setDeleted(BuddyConstants.DELETEMARK_NORMAL);

		int id = mBuddyInfoAdapter.getBuddyId(username);
		// A row is inserted only when the username is absent; an existing id is returned without
		// updating its fields.
		if (id == -1) {
			id = (int) mBuddyInfoAdapter.insert(bi);
		}

		return id;
	}

	@Override
	public String queryPersonInfosShow() {
		String ret = "";
		PersonInfo pi = queryPersonInfo();

		if (pi == null) {
			ret = "";
		} else {
			ret = pi.getNickname();
			// Falls back to the username when the nickname is null, blank or the literal text
			// "null".
			if ((ret == null) || ("".equals(ret.trim())) || ("null".equals(ret.trim()))) {
				ret = pi.getUsername();
			}

		}

		return ret;
	}

	@Override
	public int getBlackListNumber() {
		return mBuddyInfoAdapter.getBlockBuddyCount();
	}

	@Override
	public long insertBuddyInfos(BuddyInfo[] infos) {
		return mBuddyInfoAdapter.insert(infos);
	}

	@Override
	public long updateBuddyInfos(BuddyInfo[] infos) {
		return mBuddyInfoAdapter.updateOrInsertFriend(infos);
	}

	@Override
	public BuddyInfo[] queryBuddyInfos() {
		return mBuddyInfoAdapter.queryAllData();
	}

	@Override
	public long setOnline(int flag) {
		return mBuddyInfoAdapter.updateBuddyOnlineStatus(flag);
	}

	@Override
	public Parcelable[] getNewRegisterFriend(Parcelable[] newfriends) {
		List<Parcelable> regist = new ArrayList<Parcelable>();

		if (newfriends != null && newfriends.length > 0) {
			FoundMemberInfo info = null;
			BuddyInfo bi = null;
			for (int i = 0; i < newfriends.length; i++) {
				info = (FoundMemberInfo) newfriends[i];
				bi = queryByPhone(info.getPhone());

				Log.d(TAG, "FoundMemberInfo+++" + info.getPhone());

				if (bi != null) {
					// Keeps contact-state rows that are not deleted and have an empty username,
					// meaning they are not yet linked to an account.
					if (bi.getState() == BuddyConstants.BUDDY_STATE_CONTACTS && "".equals(bi.getBuddy_username()) && bi.getDeleted() == BuddyConstants.DELETEMARK_NORMAL) {
						regist.add(newfriends[i]);
					}
				}
			}

			if (regist != null && regist.size() > 0) {
				return regist.toArray(new Parcelable[regist.size()]);
			}

		}

		// Returns null, not an empty array, when the input is empty or nothing matches.
		return null;
	}

	@Override
	public long updateDeletedMarkAll() {
		return mBuddyInfoAdapter.updateDeleteMark();
	}

	@Override
	public BuddyInfo getBuddyInfo(int id) {
		return mBuddyInfoAdapter.queryOneData(id);
	}

	@Override
	public int getBuddyCount() {
		return mBuddyInfoAdapter.getBuddyCount();
	}

	private BuddyInfo getBuddyInfoByPhoneUsername(String username, String phone) {
		if (mBuddyInfo != null) {
			// Each row is checked for username before phone, and the first row matching either
			// wins; if row 0 matches only the phone and row 3 matches the username, row 0 is
			// returned.
			for (int i = 0; i < mBuddyInfo.length; i++) {
				if (username != null && username.equals(mBuddyInfo[i].getBuddy_username())) {
					return mBuddyInfo[i];
				} else if (phone != null && PhoneUtils.isMobileNumber(phone) && phone.equals(mBuddyInfo[i]
						.getBuddy_phone())) {
					return mBuddyInfo[i];
				}
			}
		}

		return null;
	}
}
