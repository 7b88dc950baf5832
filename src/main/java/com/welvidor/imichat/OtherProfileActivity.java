/*
 * Shows a user's profile and lets the viewer chat, add the user as a friend or edit a friend's
 * remark. onCreate reads the username from the intent, shows the locally stored remark and sends a
 * user-info request. The receiver fills the views when a reply for that same username arrives. A
 * user counts as a friend only when a local buddy with state 1 exists and it is not the viewer.
 * Friendship decides which menu items are visible and whether a remark can be edited. Saving a
 * remark sends modifyMemberNote and keeps the new text in mNewRemark until the done broadcast
 * writes it into the local buddy record.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.UserInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;

/**
 * 查看其他用户(或自己)的资料；好友可以修改备注
 */
public class OtherProfileActivity extends Activity {
	private static final String TAG = "OtherProfileActivity";

	/**
	 * Never null after onCreate; a missing extra becomes "", so equals calls on it are safe.
	 */
	private String mUserName;
	private IBuddyService mIBuddyService;
	/**
	 * Null until the first matching info reply, so menu actions fall back to an empty nickname and
	 * omit the image id.
	 */
	private UserInfo mUserInfo;
	/**
	 * Non-null only while a remark change sent from this screen is pending.
	 */
	private String mNewRemark;

	private ImageView mPortraitView;
	private TextView mNickView;
	private TextView mAccountView;
	private TextView mSexView;
	private TextView mBirthView;
	private TextView mSignatureView;
	private TextView mRemarkView;

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 自己的资料来自 GETINFO，别人的由 BuddyLinearLayout 以 ACTION_OTHER_BUDDYINFO 转来
			if ("com.welvidor.imichat.intent.ation.GETINFO".equals(action) ? isSelf()
					: "com.welvidor.imichat.intent.action.ACTION_OTHER_BUDDYINFO".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					UserInfo userInfo = (UserInfo) intent
							.getParcelableExtra("com.welvidor.imichat.intent.extra.GETINFO");
					// Replies for other usernames are ignored, since these broadcasts reach every
					// listener.
					if (userInfo != null && mUserName.equals(userInfo.getUsername())) {
						mUserInfo = userInfo;
						showUserInfo();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.MODIFY_MEMBER_NOTE_DONE".equals(action)) {
				// With no pending change from this screen, a done broadcast meant for another
				// screen is ignored.
				if (mNewRemark == null) {
					return;
				}
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// Friendship is checked again at reply time; if the user is no longer a friend,
				// the failure toast shows even when the result is 1.
				BuddyInfo buddy = getFriend();
				if (result == 1 && buddy != null) {
					buddy.setBuddy_note(mNewRemark);
					mIBuddyService.editBuddyInfo(buddy);
					mRemarkView.setText(mNewRemark);
					Toast.makeText(context, R.string.addnote_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.buddylinearlayout_fail, Toast.LENGTH_SHORT).show();
				}
				// Cleared in both outcomes so the next done broadcast is not applied twice.
				mNewRemark = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_profile);

		mUserName = getIntent().getStringExtra("username");
		if (mUserName == null) {
			mUserName = "";
		}
		mIBuddyService = BuddyService.getInstance(this);

		TextView titleView = (TextView) findViewById(R.id.option_title);
		titleView.setText(R.string.menu_buddy_profile);
		mPortraitView = (ImageView) findViewById(R.id.other_profile_protrait);
		mNickView = (TextView) findViewById(R.id.other_nick_value);
		mAccountView = (TextView) findViewById(R.id.other_account_value);
		mSexView = (TextView) findViewById(R.id.other_sex_value);
		mBirthView = (TextView) findViewById(R.id.other_birth_value);
		mSignatureView = (TextView) findViewById(R.id.other_signature_value);
		mRemarkView = (TextView) findViewById(R.id.friend_remark);

		mAccountView.setText(mUserName);
		// The stored remark is shown right away, before any server reply.
		BuddyInfo buddy = getFriend();
		if (buddy != null) {
			mRemarkView.setText(buddy.getBuddy_note());
		}

		IntentFilter filter = new IntentFilter("com.welvidor.imichat.intent.ation.GETINFO");
		filter.addAction("com.welvidor.imichat.intent.action.ACTION_OTHER_BUDDYINFO");
		filter.addAction("com.welvidor.imichat.intent.action.MODIFY_MEMBER_NOTE_DONE");
		// The receiver is registered before the request so a fast reply is not missed.
		SystemUtils.registerReceiver(this, mIntentReceiver, filter);

		PtsWrapper.getUserInfo(mUserName, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mIntentReceiver);
	}

	private boolean isSelf() {
		// Compares against the username stored at login.
		return mUserName.equals(PreferencesUtils.getUserName(this));
	}

	// 好友(state 1)的本地记录，不是好友时为 null
	private BuddyInfo getFriend() {
		BuddyInfo buddy = mIBuddyService.queryByUsername(mUserName);
		// The viewer is never treated as a friend of themselves, even if a matching buddy row
		// exists.
		if (buddy != null && buddy.getState() == 1 && !isSelf()) {
			return buddy;
		}
		return null;
	}

	private void showUserInfo() {
		mPortraitView.setImageResource(PictureUtils.getImage136(mUserInfo.getImageId()));
		mNickView.setText(mUserInfo.getUsernick());
		mAccountView.setText(mUserInfo.getUsername());

		String[] sexItems = getResources().getStringArray(R.array.person_profile_geder_array);
		int sex = mUserInfo.getSex();
		// An out-of-range value such as -1 is shown as entry 2 of the array.
		if (sex < 0 || sex >= sexItems.length) {
			sex = 2;
		}
		mSexView.setText(sexItems[sex]);

		// The parts are joined with no zero padding, so month 3 prints as "3" rather than "03".
		StringBuffer birthday = new StringBuffer();
		birthday.append(mUserInfo.getBirthdayYear()).append("-")
				.append(mUserInfo.getBirthdayMonth()).append("-")
				.append(mUserInfo.getBirthdayDay());
		mBirthView.setText(birthday.toString());
		mSignatureView.setText(mUserInfo.getSignature());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.buddy_profile, menu);
		inflater.inflate(R.menu.add_remark_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		BuddyInfo buddy = getFriend();

		// Video is hidden for self, Add Friend only shows for other users who are not friends, and
		// the remark item only shows for friends.
		menu.findItem(R.id.menuVideoOpt).setVisible(!isSelf());
		menu.findItem(R.id.menuAddFriend).setVisible(!isSelf() && buddy == null);
		MenuItem remarkItem = menu.findItem(R.id.add_remark);
		remarkItem.setVisible(buddy != null);
		if (buddy != null) {
			// An empty note makes the title "add remark"; otherwise it reads "edit remark".
			remarkItem.setTitle("".equals(buddy.getBuddy_note()) ? R.string.add_remark_str
					: R.string.edit_remark_str);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Empty until the info reply has arrived.
		String nickName = (mUserInfo != null) ? mUserInfo.getUsernick() : "";

		switch (item.getItemId()) {
		case R.id.menuVideoOpt:
			if (mIBuddyService.isBlockBuddy(mUserName)) {
				showDialog(1037);
			} else {
				Intent intent = new Intent(this, ChatWindowsActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mUserName);
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", nickName);
				if (mUserInfo != null) {
					intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID",
							mUserInfo.getImageId());
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		case R.id.menuAddFriend:
			Intent addIntent = new Intent(this, MemberInviteActivity.class);
			addIntent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mUserName);
			addIntent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", nickName);
			startActivity(addIntent);
			break;
		case R.id.menuQueryProfile:
			// Refreshes the info; the reply is handled by the receiver.
			PtsWrapper.getUserInfo(mUserName, 0);
			break;
		case R.id.add_remark:
			showDialog(1018);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1018:
			// Every exit removes the dialog, so it is rebuilt each time and the field starts from
			// the current note.
			final EditText remarkEdit = new EditText(this);
			remarkEdit.setSingleLine(true);
			BuddyInfo buddy = getFriend();
			if (buddy != null) {
				remarkEdit.setText(buddy.getBuddy_note());
			}
			return new AlertDialog.Builder(this)
					.setTitle(R.string.edit_remark_str)
					.setView(remarkEdit)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The text is trimmed, and an empty remark is sent as is.
									mNewRemark = remarkEdit.getText().toString().trim();
									if (!PtsWrapper.modifyMemberNote(mUserName, mNewRemark)) {
										// A request that was not sent leaves nothing pending, so a
										// later done broadcast is not applied to it.
										mNewRemark = null;
										Toast.makeText(OtherProfileActivity.this,
												R.string.buddylinearlayout_fail,
												Toast.LENGTH_SHORT).show();
									}
									removeDialog(1018);
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(1018);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(1018);
						}
					}).create();
		case 1037:
			// Shown when video chat is picked for a blocked user; OK just dismisses it.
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
