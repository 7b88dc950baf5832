/*
 * Lists the members passed in the REGISTER_USER_DATA extra and lets the user chat with them or
 * view their profiles. The array is built once in onCreate, and the adapter, the click handlers
 * and the context menu all index it by list position. Tapping a row opens a chat, and tapping the
 * avatar opens OtherProfileActivity. A long press offers both actions, keeping the chosen member
 * until a menu item is picked. A blocked member gets dialog 1037 instead of a chat.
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
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;

/**
 * 通讯录中新注册的联系人列表：聊天、查看资料
 */
public class NewRegisterBuddyListActivity extends ListActivity implements
		View.OnCreateContextMenuListener, View.OnClickListener {

	private static final String TAG = "NewRegisterBuddyListActivity";

	// 新注册的联系人
	FoundMemberInfo[] memberInfoArray;

	private IBuddyService mIBuddyService;

	// 列表项上下文菜单
	private static final int CONTEXT_MENU_ITEM_TEXT = 0;
	private static final int CONTEXT_MENU_ITEM_VIEW = 1;

	// 当前选择的成员信息
	private FoundMemberInfo SelectedMemberInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newregister_buddy_result_list);

		mIBuddyService = BuddyService.getInstance(this);

		TextView titleTextView = (TextView) findViewById(R.id.option_title);
		titleTextView.setText(R.string.buddylinearlayout_newregisterbuddy_title);

		Parcelable[] retArray = getIntent()
				.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.REGISTER_USER_DATA");
		// A missing extra gives an empty list rather than a null array.
		if (retArray == null) {
			retArray = new Parcelable[0];
		}
		memberInfoArray = new FoundMemberInfo[retArray.length];
		for (int i = 0; i < retArray.length; i++) {
			// Each element must be a FoundMemberInfo, or the cast throws.
			memberInfoArray[i] = (FoundMemberInfo) retArray[i];
		}

		setListAdapter(new NewRegisterListAdapter());
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only list-row menu info carries a position; anything else leaves the menu empty.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		SelectedMemberInfo = memberInfoArray[info.position];
		menu.setHeaderTitle(getDisplayName(SelectedMemberInfo));
		menu.add(0, CONTEXT_MENU_ITEM_TEXT, 0, R.string.menu_newbuddy_chatMessage);
		menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0, R.string.menu_buddy_profile);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_TEXT:
			openChat(SelectedMemberInfo);
			break;
		case CONTEXT_MENU_ITEM_VIEW:
			openProfile(SelectedMemberInfo);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "onListItemClick,position = " + position);
		openChat(memberInfoArray[position]);
	}

	// 点击头像查看其详细信息
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon:
			// The tag holds the row position set in getView.
			int position = (Integer) v.getTag();
			openProfile(memberInfoArray[position]);
			break;
		}
	}

	private void openChat(FoundMemberInfo memberInfo) {
		// A blocked member gets the block dialog and no chat window is opened.
		if (mIBuddyService.isBlockBuddy(memberInfo.getUsername())) {
			showDialog(1037);
			return;
		}
		Intent intent = new Intent(this, ChatWindowsActivity.class);
		intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
				memberInfo.getUsername());
		intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME",
				memberInfo.getUsernick());
		intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE",
				memberInfo.getPhone());
		intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID",
				memberInfo.getImageId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK with CLEAR_TOP closes any activities above an existing chat window in its task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void openProfile(FoundMemberInfo memberInfo) {
		Intent intent = new Intent(this, OtherProfileActivity.class);
		intent.putExtra("username", memberInfo.getUsername());
		startActivity(intent);
	}

	// 通讯录中的名字，没有时用昵称或账号
	private String getDisplayName(FoundMemberInfo memberInfo) {
		// Looks up the local buddy by the member's phone; for example, a buddy with an empty
		// display name falls through to the nickname, and an empty nickname falls through to the
		// username.
		BuddyInfo buddy = mIBuddyService.queryByPhone(memberInfo.getPhone());
		if (buddy != null && !"".equals(buddy.getDisplayName())) {
			return buddy.getDisplayName();
		}
		if (!"".equals(memberInfo.getUsernick())) {
			return memberInfo.getUsernick();
		}
		return memberInfo.getUsername();
	}

	// 列表适配器
	private class NewRegisterListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return memberInfoArray.length;
		}

		@Override
		public Object getItem(int position) {
			return memberInfoArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			// Row views are reused when the list recycles them and inflated only when none is
			// given.
			if (convertView == null) {
				view = (LinearLayout) LayoutInflater.from(
						NewRegisterBuddyListActivity.this).inflate(
						R.layout.newregister_buddy_result_item, parent, false);
			} else {
				view = (LinearLayout) convertView;
			}

			FoundMemberInfo memberInfo = memberInfoArray[position];

			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			// Online status 1 selects the online avatar; any other value shows the offline one.
			if (memberInfo.getOnlineStatus() == 1) {
				imageView.setImageResource(PictureUtils.getImageOnline(memberInfo.getImageId()));
			} else {
				imageView.setImageResource(PictureUtils.getImageOffline(memberInfo.getImageId()));
			}
			// Tag and listener are reset on every bind because a reused row may have shown another
			// position.
			imageView.setTag(position);
			imageView.setOnClickListener(NewRegisterBuddyListActivity.this);

			TextView textView = (TextView) view.findViewById(R.id.label);
			textView.setText(getDisplayName(memberInfo));

			textView = (TextView) view.findViewById(R.id.note);
			textView.setText(memberInfo.getSignature());

			return view;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1037:
			// Shown by openChat for blocked members; OK just dismisses it.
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
							}).create();
		}
		return super.onCreateDialog(id);
	}
}
