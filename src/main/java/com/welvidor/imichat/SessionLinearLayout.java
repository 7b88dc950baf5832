/*
 * Shows the chat session list as a tab layout and keeps it current by reacting to chat, SMS and
 * contact broadcasts. onCreate builds a SessionAdapter over the session cursor from the chat
 * service, registers the broadcast receiver and the optional SMS observer, then asks for missed
 * messages; onDestroy undoes these registrations and closes the cursors. Each broadcast branch
 * stores its payload through the chat or buddy service and, when that reports 1, calls
 * refreshSessionList, which requeries the cursor and redraws the list. A single Session object
 * holds whichever row was last clicked or long-pressed, and the context menu handler and dialogs
 * read it afterwards, so they depend on that earlier selection. Unread state is spread across
 * three places that must move together: the main activity's tab flag, the chat service's
 * new-message state and the list of usernames with pending messages.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.protocol.AddMemberConfirmInfo;
import com.welvidor.imichat.protocol.ChatMessageInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.MemberInvitationInfo;
import com.welvidor.imichat.protocol.MessageReceiptInfo;
import com.welvidor.imichat.protocol.MissedAttachInfo;
import com.welvidor.imichat.protocol.MissedMapposInfo;
import com.welvidor.imichat.protocol.MissedMessageInfo;
import com.welvidor.imichat.protocol.P2pAttachMessageInfo;
import com.welvidor.imichat.protocol.P2pMessageInfo;
import com.welvidor.imichat.protocol.P2pPosMessageInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.service.SMSObserver;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.imiLinearLayout;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionLinearLayout extends imiLinearLayout implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	private static final String TAG = "SessionLinearLayout";

	/**
	 * Request code passed to startActivityForResult when MemberInviteActivity is opened from the
	 * context menu.
	 */
	private static final int RESULT_CODE = 1;

	/**
	 * Item ids for the session context menu; onContextItemSelected switches on these same values,
	 * so the four must stay distinct.
	 */
	private static final int CONTEXT_MENU_ITEM_CALL = 0;

	private static final int CONTEXT_MENU_ITEM_VIEW = 1;

	private static final int CONTEXT_MENU_ITEM_ADD = 2;

	private static final int CONTEXT_MENU_ITEM_DELETE = 3;

	/**
	 * Service singletons are fetched again in onRestart and onUpdate, because onDestroy tears down
	 * the chat service and nulls its reference.
	 */
	private IBuddyService mIBuddyService;

	private IChatService mIChatService;

	/**
	 * The adapter reads cursor columns by index: 0 row id, 1 buddy id, 2 time, 3 image id, 4
	 * nickname, 5 last message, 7 unread count, 8 phone, 9 username, 10 online flag.
	 */
	private SessionAdapter mAdapter;

	/**
	 * Row picked by the last item click or long-press; the context menu actions and the delete and
	 * invite dialogs read it later, so it must be filled before they run.
	 */
	private Session mSessionInfo;

	/**
	 * Default SMS manager, used by the invite dialog to text the selected contact.
	 */
	private SmsManager smsMgr;

	/**
	 * First session cursor, handed to the adapter at creation and closed in onDestroy.
	 */
	private Cursor cursor;

	/**
	 * Registered on the SMS content URI only when SMS integration is on; a non-null value tells
	 * onDestroy that it must be unregistered.
	 */
	private SMSObserver smsObserver;

	private Activity mActivity;

	/**
	 * Set on each long-press from the buddy state: state 0 sets both flags, state 1 sets only
	 * isBuddy, and any other value leaves both false.
	 */
	private boolean isContactsBuddy = false;

	private boolean isBuddy = false;

	/**
	 * True when the integrate-SMS preference was 1 at creation; incoming SMS broadcasts are
	 * ignored otherwise.
	 */
	private boolean isIntegrateMeaasge = false;

	/**
	 * Set when a message arrives while the app runs in the background and has already rung with
	 * its notification; the next non-current-peer branch clears it instead of ringing a second
	 * time.
	 */
	private boolean isBackground = false;

	LayoutInflater mInflate;

	protected ListView mList;

	/**
	 * Usernames whose messages raised the tab's new-message flag; each name is added at most once
	 * and removed on NEWMESSAGE_STATE, and the flag clears when the last one goes.
	 */
	private List<String> usernameLise = new ArrayList<String>();

	/**
	 * Both constructors only pass through to the parent; all set-up waits for onCreate, which
	 * needs the hosting Activity as its context.
	 */
	public SessionLinearLayout(Context context) {
		super(context);
	}

	public SessionLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set-up runs in a fixed order: services first, because the adapter's first cursor comes from
	 * getChatsessionList; then the list with its click and context-menu listeners; then the
	 * optional SMS observer and the receivers; and last the missed-message request, so the
	 * ACTION_RCV_MISSED_* broadcasts handled below are already being listened for. ctx must be the
	 * hosting Activity, since it is cast to that type and used for dialogs and receivers.
	 */
	@Override
	public void onCreate(Context ctx) {
		Log.d(TAG, "onCreate");
		//init title
		((TextView) this.findViewById(R.id.option_title))
				.setText(R.string.sessionlinearlayout_tab_title);

		mIBuddyService = BuddyService.getInstance(ctx);

		mIChatService = ChatService.getInstance(ctx);

		//init smsmanager
		smsMgr = android.telephony.SmsManager.getDefault();

		mActivity = (Activity) ctx;

		mInflate = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = (ListView) findViewById(R.id.session_list);

		Log.d("SessionLinearLayout", "mList = " + mList.getId());

		// This cursor also serves as the adapter's mCursor until the first refresh replaces it.
		cursor = mIChatService.getChatsessionList();
		mAdapter = new SessionAdapter(mActivity, cursor);

		mSessionInfo = new Session();

		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnCreateContextMenuListener(this);

		// 初始化短信集成功能
		int integrateSms = SystemPreferencesUtils.getIntegrateSms(ctx);
		if (integrateSms == 1) {
			isIntegrateMeaasge = true;
			smsObserver = new SMSObserver(ctx.getContentResolver(), new Handler(), mIBuddyService);
			ctx.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
					smsObserver);
		}
		// 接收广播
		IntentFilter filter = new IntentFilter();
		// Priority 1300 places this receiver relative to other receivers of the same ordered
		// broadcasts.
		filter.setPriority(1300);
		filter.addAction("com.welvidor.imichat.intent.action.CHAT_P2P_MSG");
		if (SystemUtils.hasSMSFeature(ctx)) {
			// The phone's SMS come from outside the app: a filter of their own lets them in.
			IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			smsFilter.setPriority(1300);
			mActivity.registerReceiver(mIntentReceiver, smsFilter);
		}
		filter.addAction("com.welvidor.imichat.intent.action.MEMBER_INVITE_INT");
		filter.addAction("com.welvidor.imichat.intent.action.ADD_MEMBER_CFM");
		filter.addAction("com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MSG");
		filter.addAction("com.welvidor.imichat.intent.action.RCV_MISSED_RECEIPT");
		filter.addAction("com.welvidor.imichat.intent.action.CHAT_MSG");
		filter.addAction("com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");

		filter.addAction("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH");
		filter.addAction("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS");
		filter.addAction("com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_ATTACH");
		filter.addAction("com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MAPPOS");
		filter.addAction("com.welvidor.imichat.intent.action.RELOGIN_SUCCESS");
		// Every action added above is routed to mIntentReceiver, the same receiver that may
		// already hold the SMS filter; onDestroy unregisters it.
		SystemUtils.registerReceiver(mActivity, mIntentReceiver, filter);

		// 获取漏消息
		PtsWrapper.getMissedMessage();
	}

	/**
	 * Refetches both services, since onDestroy drops mIChatService, and requeries the list so that
	 * changes made while away show up.
	 */
	@Override
	public void onRestart() {
		mIBuddyService = BuddyService.getInstance(mActivity);
		mIChatService = ChatService.getInstance(mActivity);
		refreshSessionList();
	}

	/**
	 * Releases what onCreate acquired: the SMS observer if one was registered, the adapter's
	 * current cursor and the first cursor, the chat service, and the receiver. mIChatService is
	 * null afterwards, so onRestart or onUpdate must run before any method that uses it.
	 */
	@Override
	public void onDestroy() {
		if (smsObserver != null) {
			mActivity.getContentResolver().unregisterContentObserver(smsObserver);
			smsObserver = null;
		}
		if (mAdapter != null) {
			if (mAdapter.mCursor != null) {
				mAdapter.mCursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		mIChatService.destoryChatService();
		this.mIChatService = null;
		mActivity.unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Does the same refetch and requery as onRestart, and also logs a timestamped line.
	 */
	@Override
	public void onUpdate() {
		mIBuddyService = BuddyService.getInstance(mActivity);
		mIChatService = ChatService.getInstance(mActivity);
		Log.i(TAG, "ACTION_SESSION_UPDATE: " + TimeUtils.getCurrentTime());
		refreshSessionList();
	}

	// dialog
	@Override
	public Dialog onCreateDialog(int id) {
		// Builds one of three dialogs by id and returns null for any other id: 1023 confirms
		// deleting the selected session, 1037 tells the user the contact is blocked, and 1080
		// offers to text an invitation to the selected phone. A dialog closed through removeDialog
		// is rebuilt on the next showDialog, so it picks up the current mSessionInfo.
		Dialog dialog = null;
		switch (id) {
		case 1023:
			dialog = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.session_delete_title)
					.setMessage(R.string.session_delete_message)
					.setPositiveButton(mActivity.getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								// Broadcasts NEWMESSAGE_STATE first, so the receiver drops this
								// peer from the unread list, using the phone when the username is
								// null; it then deletes the session by buddy id and requeries the
								// list.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intentMessageState = new Intent(
											"com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");
									intentMessageState
											.putExtra(
													"MessageUserName",
													mSessionInfo.getUsername() == null ? mSessionInfo
															.getPhone()
															: mSessionInfo
																	.getUsername());
									mActivity.sendBroadcast(intentMessageState);
									mIChatService.deleteSession(mSessionInfo
											.getBuddyId());
									refreshSessionList();
									Toast.makeText(
											mActivity,
											R.string.buddylinearlayout_success,
											Toast.LENGTH_SHORT).show();
									mActivity
											.removeDialog(1023);
								}
							})
					.setNegativeButton(mActivity.getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
									mActivity
											.removeDialog(1023);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mActivity.removeDialog(1023);
						}
					}).create();
			break;
		case 1037:
			// Both OK and cancel only dismiss this dialog without removing it, so the Activity
			// keeps and reuses it; its text carries nothing specific to the session.
			dialog = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.buddy_block_title)
					.setMessage(R.string.buddy_block_message)
					.setPositiveButton(mActivity.getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK */
									dialog.dismiss();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();

						}
					}).create();
			break;
		case 1080:

			dialog = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.invite_friend)
					.setMessage(R.string.invite_msg)
					.setPositiveButton(mActivity.getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Sends the invite text straight to mSessionInfo's phone with
									// no sent or delivery callbacks; that phone comes from the
									// long-pressed row or from the avatar click in bindView.
									smsMgr.sendTextMessage(
											mSessionInfo.getPhone(), null,
											mActivity
													.getString(R.string.invite_sms_info),
											null, null);
									mActivity
											.removeDialog(1080);
								}
							})
					.setNegativeButton(mActivity.getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
									mActivity
											.removeDialog(1080);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						// Cancel only dismisses here, so unlike the two buttons it leaves the
						// dialog cached.
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();

						}
					}).create();
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Copies the row's buddy id, image id, nickname, phone and username into mSessionInfo, then
	 * either shows the blocked dialog or opens ChatWindowsActivity with those values as extras.
	 * CLEAR_TOP lets a chat window already on the stack be reused by clearing whatever sits above
	 * it.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.d(TAG, "onItemClick,position = " + position);
		// getItem returns the adapter's shared cursor moved to this position, so its columns must
		// be read before anything else moves it.
		Cursor cursor = (Cursor) mAdapter.getItem(position);

		mSessionInfo.setBuddyId(cursor.getInt(1));
		mSessionInfo.setImageId(cursor.getInt(3));
		mSessionInfo.setNickname(cursor.getString(4));
		mSessionInfo.setPhone(cursor.getString(8));
		mSessionInfo.setUsername(cursor.getString(9));
		if (mIBuddyService.isBlockBuddy(mSessionInfo.getUsername())) {
			mActivity.showDialog(1037);
		} else {
			DataUploadUtils.uploadData(mActivity, TimeUtils
					.getCurrentDateTimeForUpload(), "010006", "1");
			Intent intent = new Intent(mActivity, ChatWindowsActivity.class);
			intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_ID", mSessionInfo.getBuddyId());
			intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSessionInfo
					.getUsername());
			intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSessionInfo
					.getNickname());
			intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE", mSessionInfo.getPhone());
			intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", mSessionInfo
					.getImageId());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Fills mSessionInfo from the long-pressed row, then picks the menu items from the buddy
	 * state. Example: state 1 gives video chat (unless SystemUtils.isImiCustomer accepts the
	 * username), profile and delete; state 0 gives only delete; any other state also adds the add
	 * item. Delete is always offered.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onCreateContextMenu");
		AdapterView.AdapterContextMenuInfo info;
		// A menuInfo that is not an AdapterContextMenuInfo carries no row position, so the menu is
		// left empty.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		Cursor cursor = (Cursor) mAdapter.getItem(info.position);
		mSessionInfo.setBuddyId(cursor.getInt(1));
		mSessionInfo.setImageId(cursor.getInt(3));
		mSessionInfo.setNickname(cursor.getString(4));
		mSessionInfo.setPhone(cursor.getString(8));
		mSessionInfo.setUsername(cursor.getString(9));

		menu.setHeaderTitle(mSessionInfo.getNickname());

		// The flags are reset first because they are fields reused across long-presses, and
		// onContextItemSelected reads them later.
		int registerState = mIBuddyService.getBuddyState(mSessionInfo
				.getBuddyId());
		isContactsBuddy = false;
		isBuddy = false;
		if (registerState == 0) {
			isBuddy = true;
			isContactsBuddy = true;
		} else if (registerState == 1) {
			isBuddy = true;
		}

		// 通过phone显示，不是buddy，无法操作
		if (!isContactsBuddy) {
			if (!SystemUtils.isImiCustomer(mSessionInfo.getUsername())) {
				menu.add(0, CONTEXT_MENU_ITEM_CALL, 0,
						R.string.menu_buddy_videoChat);
			}
			menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0,
					R.string.menu_buddy_profile);

		}
		if (!isBuddy) {
			menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, R.string.menu_buddy_add);
		}
		menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, R.string.menu_buddy_delSession);
	}

	/**
	 * Acts on mSessionInfo and on the flags set by the last onCreateContextMenu. Unknown ids fall
	 * through to the parent handler, whose answer is returned; handled ids return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected,ItemId = " + item.getItemId());
		boolean ret = true;
		switch (item.getItemId()) {
		// Opens the chat window with the video flag and AV type 0, passing the same peer extras as
		// a normal chat except the buddy id.
		case CONTEXT_MENU_ITEM_CALL:
			DataUploadUtils.uploadData(mActivity, TimeUtils
					.getCurrentDateTimeForUpload(), "010011", "1");
			Intent intent = new Intent(mActivity, ChatWindowsActivity.class);
			intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
			intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
			intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSessionInfo
					.getUsername());
			intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSessionInfo
					.getNickname());
			intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE", mSessionInfo.getPhone());
			intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", mSessionInfo
					.getImageId());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;

		// A contacts-only entry shows the invite dialog instead of a profile.
		case CONTEXT_MENU_ITEM_VIEW:
			String myFriendCode = mSessionInfo.getUsername();
			if (isContactsBuddy) {
				mActivity.showDialog(1080);
			} else {
				DataUploadUtils.uploadData(mActivity, TimeUtils
						.getCurrentDateTimeForUpload(), "010005", "2");
				Intent friendProfile = new Intent(mActivity,
						OtherProfileActivity.class);
				friendProfile.putExtra("username", myFriendCode);
				mActivity.startActivity(friendProfile);
			}
			break;

		// MemberInviteActivity is opened for a result, with RESULT_CODE as the request code.
		case CONTEXT_MENU_ITEM_ADD:
			if (isContactsBuddy) {
				mActivity.showDialog(1080);
			} else {
				DataUploadUtils.uploadData(mActivity, TimeUtils
						.getCurrentDateTimeForUpload(), "010014", "1");
				//邀请多方对话窗
				Intent intent1 = new Intent(mActivity,
						MemberInviteActivity.class);
				intent1.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSessionInfo
						.getUsername());
				intent1.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSessionInfo
						.getNickname());
				mActivity.startActivityForResult(intent1, RESULT_CODE);
			}
			break;
		// Deletion waits for confirmation in dialog 1023.
		case CONTEXT_MENU_ITEM_DELETE:
			mActivity.showDialog(1023);
			break;

		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Dispatches on the intent action. Most message branches follow one pattern: skip payloads
	 * without result 1 or data, skip blocked peers, post a notification when the app is in the
	 * background, store through the chat service, and when storing returns 1, refresh the list,
	 * mark unread for peers other than Globals.CurP2PUser, and either forward to the open chat
	 * window or ring.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welvidor.imichat.intent.action.CHAT_MSG".equals(action)) {
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.CHAT_MSG_DATA");
				if (parcels != null) {
					ChatMessageInfo info = (ChatMessageInfo) parcels;

					String peerusername = info.getPeerUsername();

					// 判断是否是屏蔽用户的消息
					if (!mIBuddyService.isBlockBuddy(peerusername)) {
						// For this action the background notification is posted only for SNS
						// accounts, but isBackground is set for any peer.
						if (ImiNotification.isAppRunningBackground()) {
							String username = info.getNickname();
							// A nickname that is null, blank or the literal text null falls back
							// to the peer username; the branches below use the same fallback.
							if (username == null
									|| "".equals(username.trim())
									|| "null".equals(username.trim())) {
								username = info.getPeerUsername();
							}
							String say = context
									.getString(R.string.session_say);
							if (SystemUtils.isSnsAccount(peerusername)) {
								ImiNotification
										.UpdateBackgroudNotification(String
												.format(say, username, info
														.getMessage()));
							}
							isBackground = true;
						}
						// msgId stays 0 when no local buddy matches the peer username; otherwise
						// it is the next id for that buddy, and it travels with the CHAT_MSG_SHOW
						// broadcast.
						int msgId = 0;
						BuddyInfo tmp = mIBuddyService.queryByUsernameAll(info
								.getPeerUsername());
						if (tmp != null) {
							msgId = mIChatService.getNextMsgId(tmp.getId());
						}
						int resultInt = mIChatService.receiveChatMsg(info,
								msgId);
						if (resultInt == 1) {
							refreshSessionList();

							// 不是当前聊天好友，并为非系统账号
							if (!peerusername.equals(Globals.CurP2PUser)
									&& SystemUtils
											.isSnsAccount(peerusername)) {
								((MainActivity) mActivity)
										.setTabLogNewMessageFlag(true);
								mIChatService.setNewMessageState(true);
								if (!usernameLise.contains(peerusername)) {
									usernameLise.add(peerusername);
								}
							}
							// The ring is decided against SessionManager's current peer, not
							// against Globals.CurP2PUser, and only for SNS accounts.
							if (SystemUtils.isSnsAccount(peerusername)
									&& !peerusername
											.equals(SessionManager
													.getCurrentP2PPeerUsername())) {
								Ringer.ring(1);
							}

							// CHAT_MSG_SHOW is sent for every stored message, whichever chat is
							// open, together with the msgId it was stored under.
							Intent intentMessage = new Intent(
									"com.welvidor.imichat.intent.action.CHAT_MSG_SHOW");
							intentMessage.putExtra("com.welvidor.imichat.intent.extra.CHAT_MSG_DATA",
									info);
							intentMessage.putExtra(
									"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", msgId);
							mActivity.sendBroadcast(intentMessage);
						}
					}
				}

			} else if ("com.welvidor.imichat.intent.action.CHAT_P2P_MSG".equals(action)) {
				// A missing RESULT extra reads as -1, so only an explicit 1 is processed.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_MESSAGE_DATA");
				if (result == 1 && parcels != null) {
					P2pMessageInfo messageInfo = (P2pMessageInfo) parcels;

					String peerusername = messageInfo.getPeerUsername();

					//判断是否是屏蔽用户的消息
					if (!mIBuddyService.isBlockBuddy(peerusername)) {
						// Unlike CHAT_MSG, every background message here posts a notification and
						// rings, and isBackground then makes the later else-branch skip its own
						// ring.
						if (ImiNotification.isAppRunningBackground()) {
							String username = messageInfo.getPeerUsernick();
							if (username == null
									|| "".equals(username.trim())
									|| "null".equals(username.trim())) {
								username = messageInfo.getPeerUsername();
							}
							String say = context
									.getString(R.string.session_say);

							ImiNotification
									.UpdateBackgroudNotification(String.format(
											say, username, messageInfo
													.getMessage()));
							isBackground = true;
							Ringer.ring(1);
						}
						int resultInt = mIChatService
								.receiveMsg(messageInfo);
						if (resultInt == 1) {
							refreshSessionList();

							// 如果是当前聊天的好友
							if (peerusername.equals(Globals.CurP2PUser)) {
								// The open chat window receives the message directly, and no
								// unread flag is set.
								Intent intentMessage = new Intent(
										"com.welvidor.imichat.intent.action.P2P_MSG_SHOW");
								intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
										1);
								intentMessage
										.putExtra(
												"com.welvidor.imichat.intent.extra.P2P_MESSAGE_DATA",
												messageInfo);
								mActivity.sendBroadcast(intentMessage);
							} else {
								// 不是当前聊天好友
								((MainActivity) mActivity)
										.setTabLogNewMessageFlag(true);
								mIChatService.setNewMessageState(true);
								if (!usernameLise.contains(peerusername)) {
									usernameLise.add(peerusername);
								}
								// Example: a background message from a peer whose chat is not open
								// rings once above and sets isBackground; this branch then only
								// clears the flag, so the user hears one ring, while a foreground
								// message rings here instead.
								if (isBackground) {
									isBackground = false;
								} else {
									Ringer
											.ring(1);
								}

							}
						}
					}
				}
			} else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
				// Handled only when SMS integration is on. The message text joins the bodies of
				// every PDU in order, and the sender is taken from the first PDU.
				Bundle bundle = intent.getExtras();
				if (!isIntegrateMeaasge || bundle == null) {
					return;
				}
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] messages = new SmsMessage[pdus.length];
				String msg = "";
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					msg += messages[i].getMessageBody();
				}
				String to = messages[0].getOriginatingAddress();
				// Strips a leading +86 before the lookup by phone, for example "+86123" becomes
				// "123"; numbers without it are looked up as received.
				if (to.startsWith("+86")) {
					to = to.subSequence(3, to.length()).toString();
				}
				BuddyInfo buddyInfo = mIBuddyService.queryByPhone(to);
				// SMS from a number with no buddy record are ignored here.
				if (buddyInfo == null) {
					return;
				}
				if (!mIBuddyService.isBlockBuddy(buddyInfo.getBuddy_username())) {
					String uname = buddyInfo.getBuddy_username();

					// The buddy's phone stands in for a blank username when the next message id is
					// picked.
					if (uname == null || "".equals(uname.trim())
							|| "null".equals(uname.trim())) {
						uname = buddyInfo.getBuddy_phone();
					}
					int msgId = mIChatService.getNextMsgId(mIBuddyService
							.getBuddyIdByUsername(uname));
					// Stores the SMS against the buddy; only a result of 1 refreshes the list and
					// broadcasts SMS_MSG_SHOW with the text, the stripped number and the message
					// id.
					int resultInt = mIChatService.insertOrUpdate(
							buddyInfo, msg, msgId, 1);
					if (resultInt == 1) {
						refreshSessionList();

						Intent intentMessage = new Intent(
								"com.welvidor.imichat.intent.action.SMS_MSG_SHOW");
						intentMessage.putExtra("com.welvidor.imichat.intent.extra.SMS_MSG", msg);
						intentMessage.putExtra("com.welvidor.imichat.intent.extra.SMS_PHONE", to);
						intentMessage.putExtra(
								"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", msgId);
						mActivity.sendBroadcast(intentMessage);
					}

				}
			} else if ("com.welvidor.imichat.intent.action.MEMBER_INVITE_INT".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.MEMBER_INTITE_DATA");
				if (result == 1 && parcels != null) {
					MemberInvitationInfo menberInviteInfo = (MemberInvitationInfo) parcels;
					String peerusername = menberInviteInfo.getPeerUsername();

					// An invitation from a blocked peer is answered at once through
					// comfirmMemberInvition with 0; other invitations are handled only when
					// isHaveToHandle is false for the peer.
					if (mIBuddyService.isBlockBuddy(peerusername)) {
						PtsWrapper.comfirmMemberInvition(menberInviteInfo
								.getSid(), peerusername,
								menberInviteInfo.getPeerNickname(), 0);
					} else if (!mIChatService.isHaveToHandle(peerusername)) {
						if (ImiNotification.isAppRunningBackground()) {
							String username = menberInviteInfo
									.getPeerNickname();
							if (username == null
									|| "".equals(username.trim())
									|| "null".equals(username.trim())) {
								username = menberInviteInfo.getPeerUsername();
							}
							String session_memberinvite = context
									.getString(R.string.session_memberinvite);
							ImiNotification
									.UpdateBackgroudNotification(String.format(
											session_memberinvite, username));
							isBackground = true;
							Ringer.ring(1);
						}

						int resultInt = mIChatService
								.receiveMemberInvitationInfo(menberInviteInfo);
						if (resultInt == 1) {
							refreshSessionList();

							if (!peerusername.equals(Globals.CurP2PUser)) {
								((MainActivity) mActivity)
										.setTabLogNewMessageFlag(true);
								mIChatService.setNewMessageState(true);
								if (!usernameLise.contains(peerusername)) {
									usernameLise.add(peerusername);
								}

							}

							// 如果是当前聊天好友
							if (peerusername.equals(Globals.CurP2PUser)) {
								Intent intentMessage = new Intent(
										"com.welvidor.imichat.intent.action.MEMBER_INVITE_SHOW");
								intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
										1);
								intentMessage
										.putExtra(
												"com.welvidor.imichat.intent.extra.MEMBER_INTITE_DATA",
												menberInviteInfo);
								mActivity.sendBroadcast(intentMessage);
							} else {
								// 不是当前聊天好友
								if (isBackground) {
									isBackground = false;
								} else {
									Ringer
											.ring(1);
								}
							}
						}
					}

				}
			} else if ("com.welvidor.imichat.intent.action.ADD_MEMBER_CFM".equals(action)) {
				// Handles the reply to an add-contact request. Result 1, or result 0 with error 8,
				// records the outcome, rings with 3, and broadcasts ADD_MEMBER_RESULT_SHOW when
				// storing returned 1 or the result was 0; among the other result-0 errors, 6 and
				// 42 only show a toast and 43 records and broadcasts a limit message.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				int errorId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", -1);

				String username = null;
				String nickname = null;
				String phonenum = null;
				AddMemberConfirmInfo info = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.ADD_MEMBER_CONFIRM_DATA");
				// Without the confirm data, the three peer fields stay null.
				if (info != null) {
					username = info.getPeerUsername();
					nickname = info.getPeerNickname();
					phonenum = info.getPeerPhone();
				}

				Intent intentMessage = new Intent(
						"com.welvidor.imichat.intent.action.ADD_MEMBER_RESULT_SHOW");
				String content = "";
				if (result == 1
						|| (result == 0 && errorId == 8)) {
					// 如果不是当前聊天好友

					if (!username.equals(Globals.CurP2PUser)) {
						((MainActivity) mActivity)
								.setTabLogNewMessageFlag(true);
						mIChatService.setNewMessageState(true);
						if (!usernameLise.contains(username)) {
							usernameLise.add(username);
						}
					}
					int msgId = mIChatService.getNextMsgId(mIBuddyService
							.getBuddyIdByUsername(username));
					int resultInt = mIChatService.confirmAddMember(result,
							msgId, errorId, username, nickname, phonenum);

					Ringer.ring(3);
					// Result 0 with error 8 is broadcast even when storing did not return 1, while
					// a result of 1 needs storing to return 1.
					if ((resultInt == 1)
							|| (result == 0)) {
						// NICK_NAME carries the raw nickname; the fallback to the username below
						// changes only the content text.
						intentMessage.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
								username);
						intentMessage
								.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", nickname);
						if (nickname == null || "".equals(nickname.trim())
								|| "null".equals(nickname.trim())) {
							nickname = username;
						}
						if (result == 1) {
							String session_addmemberok = context
									.getString(R.string.session_addmemberok);

							content = String.format(session_addmemberok,
									nickname);
							if (ImiNotification.isAppRunningBackground()) {
								ImiNotification
										.UpdateBackgroudNotification(content);
							}

							intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
									1);

							// On success a search for the peer's account is started; the
							// SEARCH_ACCOUNT_DONE branch below copies a search result into the
							// local buddy record.
							PtsWrapper.searchWithAccount(username);
						} else if (errorId == 8) {
							String session_addmemberfail = context
									.getString(R.string.session_addmemberfail);
							content = String.format(session_addmemberfail,
									nickname);
							if (ImiNotification.isAppRunningBackground()) {
								ImiNotification
										.UpdateBackgroudNotification(content);
							}
							intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
									0);
						}
						intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT_INFO",
								content);
						intentMessage.putExtra(
								"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", msgId);
						mActivity.sendBroadcast(intentMessage);
					}

				}
				else if (result == 0) {
					// Error 6 shows the offline toast and error 42 the limit toast, neither
					// storing anything; any other result-0 error id does nothing here.
					if (errorId == 6) {

						Toast.makeText(mActivity, R.string.buddy_offline,
								Toast.LENGTH_SHORT).show();

					} else if (errorId == 43) {
						// 如果不是当前聊天好友
						if (!username.equals(Globals.CurP2PUser)) {
							((MainActivity) mActivity)
									.setTabLogNewMessageFlag(true);
							mIChatService.setNewMessageState(true);
							if (!usernameLise.contains(username)) {
								usernameLise.add(username);
							}
						}
						// Error 43 is stored like a result message and forwarded with RESULT 0 and
						// the other-limit text.
						int msgId = mIChatService.getNextMsgId(mIBuddyService
								.getBuddyIdByUsername(username));
						mIChatService.confirmAddMember(result, msgId, errorId,
								username, nickname, phonenum);

						intentMessage.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
								username);
						intentMessage
								.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", nickname);
						if (nickname == null || "".equals(nickname.trim())
								|| "null".equals(nickname.trim())) {
							nickname = username;
						}
						content = String.format(context
								.getString(R.string.buddy_other_num_limit),
								nickname);
						if (ImiNotification
								.isAppRunningBackground()) {
							ImiNotification
									.UpdateBackgroudNotification(content);
						}
						intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
								0);
						intentMessage
								.putExtra("com.welvidor.imichat.intent.extra.RESULT_INFO", content);
						intentMessage.putExtra("com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", msgId);
						mActivity.sendBroadcast(intentMessage);

					} else if (errorId == 42) {

						Toast
								.makeText(mActivity,
										R.string.buddy_num_limit,
										Toast.LENGTH_SHORT).show();
					}
				}
				// Runs for every ADD_MEMBER_CFM, whatever the result.
				refreshSessionList();
			} else if ("com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE".equals(action)) {
				Log
						.i(
								"SessionLinearLayout",
								"ACTION_SEARCH_ACCOUNT_DONE: "
										+ intent);
				// Only the first search hit is used, and only when a local buddy with that
				// username exists; its profile fields are overwritten, then ACTION_ADDBUDDY is
				// broadcast.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					Parcelable[] parcels = intent
							.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA");
					FoundMemberInfo info = (FoundMemberInfo) parcels[0];
					BuddyInfo buddyInfo = mIBuddyService.queryByUsername(info
							.getUsername());
					if (buddyInfo != null) {
						buddyInfo.setBuddy_imageId(info.getImageId());
						buddyInfo.setBuddy_nickname(info.getUsernick());
						buddyInfo.setBuddy_signature(info.getSignature());
						buddyInfo.setBuddy_gender(info.getSex());
						buddyInfo.setBuddy_phone(info.getPhone());
						buddyInfo.setBuddy_onlineStatus(info.getOnlineStatus());

						mIBuddyService.editBuddyInfo(buddyInfo);

						Intent intentAddBuddy = new Intent(
								"com.welvidor.imichat.intent.action.ACTION_ADDBUDDY");
						mActivity.sendBroadcast(intentAddBuddy);
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MSG".equals(action)) {
				// A missed message marks unread for its peer without checking the open chat or
				// ringing; the list refreshes only when handleMissedMsg returns 1.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.MISSED_MSG_DATA");
				if (result == 1 && parcels != null) {
					MissedMessageInfo missedMessageInfo = (MissedMessageInfo) parcels;
					int resultInt = mIChatService.handleMissedMsg(
							missedMessageInfo);
					if (resultInt == 1) {
						String peerusername = missedMessageInfo
								.getPeerUsername();
						//使tab的log出现new
						((MainActivity) mActivity)
								.setTabLogNewMessageFlag(true);
						mIChatService.setNewMessageState(true);
						if (!usernameLise.contains(peerusername)) {
							usernameLise
									.add(peerusername);
						}
						refreshSessionList();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.RCV_MISSED_RECEIPT".equals(action)) {
				// Receipts, missed attachments and missed map positions only refresh the list, and
				// only when their handler returns 1.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.MISSED_RECEIPT_DATA");
				if (result == 1 && parcels != null) {
					MessageReceiptInfo messageReceiptInfo = (MessageReceiptInfo) parcels;
					int resultInt = mIChatService.handleMsgReceipt(messageReceiptInfo);
					if (resultInt == 1) {
						refreshSessionList();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.NEWMESSAGE_STATE".equals(action)) {
				// Clears unread tracking for one peer while the new-message state is on. Example:
				// with [a, b] pending, a removes a and keeps the tab flag; a later b finds a
				// single entry equal to it, clears the tab flag and the service state, then
				// removes it.
				String UserName = intent.getStringExtra("MessageUserName");
				Log.d(TAG, "userName::" + UserName);
				if (UserName != null && mIChatService.getNewMessageState()) {
					if (usernameLise == null) return;
					if (usernameLise.size() == 1
							&& UserName.equals(usernameLise.get(0))) {
						((MainActivity) mActivity)
								.setTabLogNewMessageFlag(false);
						mIChatService.setNewMessageState(false);
					}
					usernameLise.remove(UserName);
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH".equals(action)) {

				Log.d(TAG, "ACTION_CHAT_P2P_ATTACH");
				// Follows the same flow as CHAT_P2P_MSG; the notification text depends on the file
				// type, with type 1 using session_attach_pic and any other type
				// session_attach_amr.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_ATTACH_DATA");
				if (result == 1 && parcels != null) {
					P2pAttachMessageInfo attachmessageInfo = (P2pAttachMessageInfo) parcels;
					String peerusername = attachmessageInfo.getPeerUsername();
					//判断是否是屏蔽用户的消息
					if (!mIBuddyService.isBlockBuddy(peerusername)) {
						if (ImiNotification.isAppRunningBackground()) {
							String username = attachmessageInfo
									.getPeerNickname();
							if (username == null
									|| "".equals(username.trim())
									|| "null".equals(username.trim())) {
								username = attachmessageInfo.getPeerUsername();
							}
							String say;
							if (attachmessageInfo.getFiletype() == 1) {
								say = context
										.getString(R.string.session_attach_pic);
							} else {
								say = context
										.getString(R.string.session_attach_amr);
							}
							ImiNotification
									.UpdateBackgroudNotification(String.format(
											say, username));
							isBackground = true;
							Ringer.ring(1);
						}
						int resultInt = mIChatService.receiveAttach(
								attachmessageInfo);
						if (resultInt == 1) {
							refreshSessionList();
							if (!peerusername.equals(Globals.CurP2PUser)) {
								((MainActivity) mActivity)
										.setTabLogNewMessageFlag(true);
								mIChatService.setNewMessageState(true);
								if (!usernameLise.contains(peerusername)) {
									usernameLise.add(peerusername);
								}
							}
							// 如果是当前聊天的好友
							if (peerusername.equals(Globals.CurP2PUser)) {
								Intent intentMessage = new Intent(
										"com.welvidor.imichat.intent.action.ACTION_P2P_ATTACH_SHOW");
								intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
										1);
								intentMessage
										.putExtra(
												"com.welvidor.imichat.intent.extra.P2P_ATTACH_DATA",
												attachmessageInfo);
								mActivity.sendBroadcast(intentMessage);
							} else {
								// 不是当前聊天好友
								if (isBackground) {
									isBackground = false;
								} else {
									Ringer
											.ring(1);
								}
							}
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS".equals(action)) {
				Log.i(TAG, "ACTION_CHAT_P2P_MAPPOS");
				// The same flow again for map position messages, with the result of receiveMapPos
				// logged.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_MAPPOS_DATA");
				if (result == 1 && parcels != null) {
					P2pPosMessageInfo posmessageInfo = (P2pPosMessageInfo) parcels;
					String peerusername = posmessageInfo.getPeerUsername();
					//判断是否是屏蔽用户的消息
					if (!mIBuddyService.isBlockBuddy(peerusername)) {
						if (ImiNotification.isAppRunningBackground()) {
							String username = posmessageInfo
									.getPeerNickname();
							if (username == null
									|| "".equals(username.trim())
									|| "null".equals(username.trim())) {
								username = posmessageInfo.getPeerUsername();
							}
							String say = context
									.getString(R.string.session_mappos);
							ImiNotification
									.UpdateBackgroudNotification(String.format(
											say, username));
							isBackground = true;
							Ringer.ring(1);
						}
						int resultInt = mIChatService.receiveMapPos(
								posmessageInfo);
						Log
								.i(
										"SessionLinearLayout",
										"ACTION_CHAT_P2P_MAPPOS receiveMapPos = "
												+ resultInt);
						if (resultInt == 1) {
							refreshSessionList();
							if (!peerusername.equals(Globals.CurP2PUser)) {
								((MainActivity) mActivity)
										.setTabLogNewMessageFlag(true);
								mIChatService.setNewMessageState(true);
								if (!usernameLise.contains(peerusername)) {
									usernameLise.add(peerusername);
								}
							}
							// 如果是当前聊天的好友
							if (peerusername.equals(Globals.CurP2PUser)) {
								Intent intentMessage = new Intent(
										"com.welvidor.imichat.intent.action.ACTION_P2P_MAPPOS_SHOW");
								intentMessage.putExtra("com.welvidor.imichat.intent.extra.RESULT",
										1);
								intentMessage
										.putExtra(
												"com.welvidor.imichat.intent.extra.P2P_MAPPOS_DATA",
												posmessageInfo);
								mActivity.sendBroadcast(intentMessage);
							} else {
								if (isBackground) {
									isBackground = false;
								} else {
									// 不是当前聊天好友
									Ringer
											.ring(1);
								}

							}
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_ATTACH".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.RCV_MISSED_ATTACH_DATA");
				if (result == 1 && parcels != null) {
					MissedAttachInfo missedAttachInfo = (MissedAttachInfo) parcels;
					int resultInt = mIChatService.handleMissedAttach(missedAttachInfo);
					if (resultInt == 1) {
						refreshSessionList();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MAPPOS".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.RCV_MISSED_MAPPOS_DATA");
				if (result == 1 && parcels != null) {
					MissedMapposInfo missedMapposInfo = (MissedMapposInfo) parcels;

					int resultInt = mIChatService.handleMissedMappos(missedMapposInfo);
					if (resultInt == 1) {
						refreshSessionList();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.RELOGIN_SUCCESS".equals(action)) {
				// A fresh login requests missed messages again, as onCreate does.
				Log.i(TAG, "ACTION_RELOGIN_SUCCESS");
				PtsWrapper.getMissedMessage();
			}

		}
	};

	/**
	 * Requeries through the adapter's own onContentChanged, which swaps in a fresh cursor on the
	 * calling thread, then tells the list to redraw from it.
	 */
	private void refreshSessionList() {
		mAdapter.onContentChanged();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Plain holder for the selected row's values; one instance is created in onCreate and
	 * overwritten on each selection.
	 */
	private class Session {
		private int buddyId;

		private int imageId;

		private String username;

		private String nickname;

		private String phone;

		public Session() {
		}

		public int getBuddyId() {
			return buddyId;
		}

		public void setBuddyId(int buddyId) {
			this.buddyId = buddyId;
		}

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

	}

	/**
	 * Keeps its own mCursor alongside the parent's and reads only that one in getCount, getItem,
	 * getItemId and getView, so replacing mCursor in onContentChanged is enough to show new data.
	 */
	private class SessionAdapter extends CursorAdapter {

		Context mContext;

		Cursor mCursor;

		public SessionAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			mContext = context;
			mCursor = cursor;
		}

		@Override
		public int getCount() {
			// A null cursor shows as an empty list.
			return mCursor != null ? mCursor.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the shared cursor itself, moved to the row, or null when there is no cursor.
			if (mCursor != null) {
				mCursor.moveToPosition(position);
				return mCursor;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			if (mCursor != null) {
				mCursor.moveToPosition(position);
				// Column 0 serves as the row id; the id is 0 when there is no cursor.
				return mCursor.getLong(0);
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "position = " + position + ",convertView = "
					+ convertView + ",parent = " + parent);
			// A position the cursor cannot reach is treated as a broken adapter state and throws.
			if (!mCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position "
						+ position);
			}
			View v;

			// A recycled view is reused only when it carries a tag, which newView sets to the
			// ViewHolder; a view without one is inflated fresh.
			if (convertView == null || convertView.getTag() == null) {
				v = newView(mContext, mCursor, parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, mCursor);
			return v;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Ignores the filter text and returns the full session list.
			return mIChatService.getChatsessionList();
		}

		@Override
		protected void onContentChanged() {
			// Closes the current cursor before querying a new one, so nothing still holding the
			// old cursor, such as an item obtained through getItem, may read it afterwards.
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			mCursor = mIChatService.getChatsessionList();
		}

		/**
		 * Inflates a session row and stores its child views in a ViewHolder tag, so bindView needs
		 * no view lookups.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = new View(context);
			view = mInflate.inflate(R.layout.chat_session_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.buddyShowView = (ImageView) view
					.findViewById(R.id.buddy_show);
			holder.messageView = (TextView) view.findViewById(R.id.message);
			holder.nicknameView = (TextView) view.findViewById(R.id.nickname);
			holder.numView = (TextView) view.findViewById(R.id.messagenum);
			holder.timeView = (TextView) view.findViewById(R.id.session_time);

			view.setTag(holder);
			return view;
		}

		/**
		 * Fills one row from the cursor's current position, including an avatar click listener
		 * built fresh for each bind.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			int imgId = cursor.getInt(3);
			int online = cursor.getInt(10);
			// Only an online flag of exactly 1 picks the online picture for the image id; any
			// other value gets the offline one.
			if (1 == online) {
				holder.buddyShowView.setImageResource(PictureUtils
						.getImageOnline(imgId));
			} else {
				holder.buddyShowView.setImageResource(PictureUtils
						.getImageOffline(imgId));
			}

			holder.buddyShowView.setTag(cursor.getPosition());
			// The row's username, buddy id and phone are captured now, because the click runs
			// later, after the cursor has moved on.
			final String username = cursor.getString(9);
			final int buddyId = cursor.getInt(1);
			final String phone = cursor.getString(8);
			holder.buddyShowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Buddy state 0 sets only the phone in mSessionInfo and shows the invite
					// dialog; any other state opens the profile by username.
					if (mIBuddyService.getBuddyState(buddyId) == 0) {
						mSessionInfo.setPhone(phone);
						mActivity.showDialog(1080);
					} else {
						DataUploadUtils.uploadData(mActivity,
								TimeUtils.getCurrentDateTimeForUpload(),
								"010005", "1");
						Intent friendProfile = new Intent(mContext,
								OtherProfileActivity.class);

						friendProfile.putExtra("username", username);

						mContext.startActivity(friendProfile);
					}
				}
			});

			String msg = cursor.getString(5);
			// A null last message shows as empty; otherwise the text passes through
			// ChatEmotion.string2Symbol before display.
			if (msg == null) {
				holder.messageView.setText("");
			} else {
				holder.messageView.setText(ChatEmotion.string2Symbol(context,
						msg));
			}

			String nameValue = cursor.getString(4);
			holder.nicknameView.setText(nameValue);

			long num = cursor.getLong(7);
			// The unread badge appears only for counts above 0, for example 3 shows "3" and 0
			// hides it.
			if (num > 0) {
				holder.numView.setText("" + num);
				holder.numView.setVisibility(View.VISIBLE);
			} else {
				holder.numView.setVisibility(View.GONE);
			}
			String timeStr = cursor.getString(2);
			// A session with no time hides the time field; otherwise the field shows the text
			// TimeUtils.getDistanceTime returns for it.
			if (timeStr == null) {
				holder.timeView.setVisibility(View.GONE);
			} else {
				timeStr = TimeUtils.getDistanceTime(timeStr, mActivity);
				holder.timeView.setText(timeStr);
				holder.timeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Child views of one inflated row, stored as its tag by newView.
	 */
	static class ViewHolder {
		ImageView buddyShowView;

		ImageView messageShowView;

		TextView messageView;

		TextView nicknameView;

		TextView numView;

		TextView timeView;
	}

}
