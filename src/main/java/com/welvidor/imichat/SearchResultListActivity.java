/*
 * Shows the members returned by a search and lets the user open a chat, a video chat, a profile or
 * an invite screen for one of them. onCreate copies the members passed in the launching Intent
 * into memberInfoArray. The inner adapter reads that array for each row, and the click handlers
 * index it by list position. A long press builds a context menu and stores the pressed row in
 * SelectedMemberInfo, which onContextItemSelected reads afterwards. Before a chat opens, the buddy
 * service is asked whether the peer is blocked, and a blocking alert is shown instead if so.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.TimeUtils;

public class SearchResultListActivity extends ListActivity implements
		View.OnCreateContextMenuListener, View.OnClickListener {

	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String TAG = "SearchResultListActivity";

	// 搜索结果列表
	FoundMemberInfo[] memberInfoArray;

	/**
	 * Logged-in user name read from preferences in onCreate; each result's username is compared
	 * with it to recognise the user's own entry.
	 */
	private String mUserName;
	/**
	 * Obtained in onCreate and used here only to ask whether a peer is blocked before a chat is
	 * opened.
	 */
	private IBuddyService mIBuddyService;

	// 列表项上下文菜单
	private static final int CONTEXT_MENU_ITEM_TEXT = 0;
	/**
	 * onContextItemSelected dispatches on these ids; any id it does not handle is passed to the
	 * superclass.
	 */
	private static final int CONTEXT_MENU_ITEM_CALL = 1;
	private static final int CONTEXT_MENU_ITEM_VIEW = 2;
	private static final int CONTEXT_MENU_ITEM_ADD = 3;

	// 当前选择的成员信息
	private FoundMemberInfo SelectedMemberInfo;

	// 结果编号
	private final static int RESULT_CODE = 1;

	// 预定义匹配类型
	private static final int MATCH_NONE = 0x0000;
	/**
	 * Compared with getMatchType in getView to choose the note line under a member's name; the
	 * common address book and common friends values share one branch.
	 */
	private static final int MATCH_PEER_ADDRESS_BOOK = 0x0001;
	private static final int MATCH_COMMON_ADDRESS_BOOK = 0x0002;
	private static final int MATCH_COMMON_FRIENDS = 0x0003;
	private static final int MATCH_SYSTEM_RECOMMEND = 0x0004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The layout must be set before findViewById, otherwise the title lookup below finds no
		// view.
		setContentView(R.layout.search_friend_result_list);

		mUserName = PreferencesUtils.getUserName(this);
		mIBuddyService = (IBuddyService) BuddyService
				.getInstance(SearchResultListActivity.this);

		TextView titleTextView = (TextView) findViewById(R.id.option_title);
		titleTextView.setText(R.string.search_result_title);

		// 获取意图数据
		Intent intent = getIntent();
		// The extra comes back typed as Parcelable[], so each element is cast on its own into a
		// FoundMemberInfo array rather than casting the array itself.
		Parcelable[] retArray = intent
				.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA");
		memberInfoArray = new FoundMemberInfo[retArray.length];
		for (int i = 0; i < retArray.length; i++) {
			memberInfoArray[i] = (FoundMemberInfo) retArray[i];
		}

		// 创建适配器
		ListAdapter adapter = new SearchResultListAdapter();
		// The adapter reads memberInfoArray directly, so the array has to be filled before the
		// adapter is attached.
		setListAdapter(adapter);

		// 注册上下文菜单
		ListView contextmenu = getListView();
		// Makes a long press on a row call onCreateContextMenu below.
		contextmenu.setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onCreateContextMenu");
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only AdapterContextMenuInfo carries the row position; for any other kind the error
			// is logged and no items are added.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// Saved because onContextItemSelected runs later and receives only the MenuItem, not the
		// row.
		SelectedMemberInfo = memberInfoArray[info.position];

		String str = SelectedMemberInfo.getUsernick();
		// An empty nick falls back to the username, the same rule the row label uses; nick "" with
		// username "abc" gives the header "abc".
		if (str.equals("")) {
			menu.setHeaderTitle(SelectedMemberInfo.getUsername());
		} else {
			menu.setHeaderTitle(str);
		}
		// 在搜素列表中，如果是自己则不能再和自己聊天关注什么的，只能查看个人资料
		boolean isSelf = SelectedMemberInfo.getUsername().equals(mUserName);
		// The user's own entry gets only the profile item; any other member gets video chat,
		// profile and add, in that order.
		if (isSelf) {
			menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0,
					R.string.menu_buddy_profile);
		} else {
			menu.add(0, CONTEXT_MENU_ITEM_CALL, 0,
					R.string.menu_buddy_videoChat);
			menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0,
					R.string.menu_buddy_profile);
			menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, R.string.menu_buddy_add);

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected!");
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_CALL:
			// Each action first uploads a usage record stamped with the current time, so the
			// record is sent even when the chat is then refused as blocked.
			String videoTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(SearchResultListActivity.this,
					videoTime, "010011", "3");

			// Blocked peers get dialog 1037, built in onCreateDialog, instead of a chat window.
			if (mIBuddyService.isBlockBuddy(SelectedMemberInfo.getUsername())) {
				showDialog(1037);
			} else {

				Intent intent = new Intent(SearchResultListActivity.this,
						ChatWindowsActivity.class);
				// These two extras are what set this launch apart from the plain chat opened in
				// onListItemClick, which puts neither of them.
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE",
						0);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
						SelectedMemberInfo.getUsername());
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME",
						SelectedMemberInfo.getUsernick());
				intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE",
						SelectedMemberInfo.getPhone());
				intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID",
						SelectedMemberInfo.getImageId());
				// CLEAR_TOP closes any activities above an existing ChatWindowsActivity in the
				// task, so the intent is delivered to that instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;

		case CONTEXT_MENU_ITEM_VIEW:
			String logTime2 = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(SearchResultListActivity.this, logTime2,
					"010005", "6");

			String friendCode = SelectedMemberInfo.getUsername();
			Intent intent2 = new Intent(SearchResultListActivity.this,
					OtherProfileActivity.class);
			// The profile screen takes the plain "username" key, not the namespaced USER_NAME key
			// the chat screen uses.
			intent2.putExtra("username", friendCode);
			startActivity(intent2);
			break;
		case CONTEXT_MENU_ITEM_ADD:
			String logTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(SearchResultListActivity.this, logTime,
					"010014", "3");

			Intent addIntent = new Intent(SearchResultListActivity.this,
					MemberInviteActivity.class);
			addIntent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
					SelectedMemberInfo.getUsername());
			addIntent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME",
					SelectedMemberInfo.getUsernick());
			// The invite screen gets the user and nick names and is started with RESULT_CODE as
			// its request code.
			startActivityForResult(addIntent, RESULT_CODE);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Returning true tells the framework this selection was handled.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "onListItemClick,position = " + position);

		// The position indexes memberInfoArray directly because the adapter shows the array in
		// order, one row per element.
		FoundMemberInfo memberInfo = memberInfoArray[position];

		// 在搜索过程中，如果是自己身份则调用OtherProfileActivity
		boolean isSelf = memberInfo.getUsername().equals(mUserName);
		// Tapping the user's own row opens the profile; tapping anyone else opens a chat unless
		// the service reports the peer as blocked.
		if (isSelf) {
			String logTime1 = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(SearchResultListActivity.this, logTime1,
					"010005", "5");

			Intent intent2 = new Intent(SearchResultListActivity.this,
					OtherProfileActivity.class);
			intent2.putExtra("username",
					memberInfo.getUsername());
			startActivity(intent2);
		} else {
			String logTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(SearchResultListActivity.this, logTime,
					"010006", "3");

			if (mIBuddyService.isBlockBuddy(memberInfo.getUsername())) {
				showDialog(1037);
			} else {

				Intent intent = new Intent(SearchResultListActivity.this,
						ChatWindowsActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
						memberInfo.getUsername());
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME",
						memberInfo.getUsernick());
				intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE",
						memberInfo.getPhone());
				intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID",
						memberInfo.getImageId());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	// 列表适配器
	private class SearchResultListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One row per search result.
			return memberInfoArray.length;
		}

		@Override
		public Object getItem(int position) {
			// Positions outside 0 to length - 1 return null rather than throwing.
			if ((memberInfoArray != null) && (position >= 0)
					&& (position < memberInfoArray.length)) {
				return memberInfoArray[position];
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id, so ids are not stable across data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "position = " + position + ",convertView = "
					+ convertView + ",parent = " + parent);
			LinearLayout view;
			int num;
			String str, str1, temp;

			// Reuse or inflate the view
			if (convertView == null) {
				// attachToRoot is false because the ListView adds the returned row itself.
				view = (LinearLayout) LayoutInflater.from(
						SearchResultListActivity.this).inflate(
						R.layout.search_friend_result_item, parent, false);
			} else {
				view = (LinearLayout) convertView;
			}

			// icon
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			num = memberInfoArray[position].getImageId();
			// An online status of 1 selects the online picture; any other value uses the offline
			// picture for the same image id.
			if (memberInfoArray[position].getOnlineStatus() == 1) {
				imageView.setImageResource(PictureUtils.getImageOnline(num));
			} else {
				imageView.setImageResource(PictureUtils.getImageOffline(num));
			}
			// 设置头像
			imageView.setTag(position);
			// The tag is rewritten on every bind because a recycled row still carries the previous
			// position, and onClick reads it to find the member.
			imageView.setOnClickListener(SearchResultListActivity.this);

			// label
			TextView textView = (TextView) view.findViewById(R.id.label);
			str = memberInfoArray[position].getUsernick();
			// Same fallback as the menu header: an empty nick shows the username.
			if (str.equals("")) {
				str = memberInfoArray[position].getUsername();
				textView.setText(str);
			} else {
				textView.setText(str);
			}

			// note
			textView = (TextView) view.findViewById(R.id.note);
			Log.d(TAG,
					"list,MatchType = "
							+ memberInfoArray[position].getMatchType());
			switch (memberInfoArray[position].getMatchType()) {
			case MATCH_NONE:
				textView.setText(memberInfoArray[position].getSignature());
				break;
			case MATCH_PEER_ADDRESS_BOOK:
				textView.setText(getString(R.string.search_intelligent_familiar));
				break;
			case MATCH_COMMON_ADDRESS_BOOK:
			case MATCH_COMMON_FRIENDS:
				num = memberInfoArray[position].getCommonFriendsCount();
				temp = getString(R.string.search_intelligent_common_friends);
				// The common count is formatted into the string resource's placeholder; a count of
				// 3 fills that placeholder with 3.
				str1 = String.format(temp, num);
				textView.setText(str1);
				break;
			case MATCH_SYSTEM_RECOMMEND:
				textView.setText(getString(R.string.search_intelligent_recommend));
				break;
			}

			return view;
		}
	}

	// 点击头像查看其详细信息
	@Override
	public void onClick(View v) {
		// Only the icon is handled, and getView registers this listener on the icon alone.
		switch (v.getId()) {
		case R.id.icon:
			String logTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(SearchResultListActivity.this, logTime,
					"010005", "5");

			// The position comes from the tag set in getView when the row was bound.
			int position = (Integer) v.getTag();
			String friendCode = memberInfoArray[position].getUsername();
			Intent intent2 = new Intent(SearchResultListActivity.this,
					OtherProfileActivity.class);
			intent2.putExtra("username", friendCode);
			startActivity(intent2);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The block alert has a single OK button, and both OK and cancel just dismiss it; the
		// built dialog is kept by the activity and reused by later showDialog(1037) calls.
		case 1037:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.buddy_block_title)
					.setMessage(R.string.buddy_block_message)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							}).create();
		case 1080:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.invite_friend)
					.setMessage(R.string.invite_msg)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// removeDialog discards the cached dialog, so the next
									// showDialog(1080) builds it anew.
									removeDialog(1080);
								}
							})
					.setNegativeButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(1080);
								}
							}).create();
		}
		// Ids without a case here are left to the superclass.
		return super.onCreateDialog(id);
	}
}
