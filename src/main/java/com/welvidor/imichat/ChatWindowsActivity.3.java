/*
 * Runs the one-to-one chat screen for a single buddy. Its broadcast receiver turns service intents
 * into list entries and stored message states, and drives the audio/video call. Incoming text,
 * attachment and map-position messages are matched against mBuddyUserName, shown through
 * deleteMesssage/addMesssage2List or addMappos2List, and persisted through mIChatService. Call
 * intents move the SessionManager status of mChatP2PSessionId, start and cancel the video timers,
 * and start or pause recording through PtsWrapper. The shared flags isOnLine, isVideo, isBeClose
 * and mChatP2PSessionId carry state between broadcasts, so the order in which the intents arrive
 * decides each result.
 */
package com.welvidor.imichat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.ChatMessageInfo;
import com.welvidor.imichat.protocol.InputNotifyInfo;
import com.welvidor.imichat.protocol.MemberInvitationInfo;
import com.welvidor.imichat.protocol.MessageReceiptInfo;
import com.welvidor.imichat.protocol.OnlineNotifyInfo;
import com.welvidor.imichat.protocol.P2pAttachMessageInfo;
import com.welvidor.imichat.protocol.P2pMessageInfo;
import com.welvidor.imichat.protocol.P2pPosMessageInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, AdapterView.OnItemClickListener,
		PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener, View.OnClickListener,
		View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {

	/**
	 * Id of the outgoing message that the CHAT_P2P_MSG_DONE and ACTION_CHAT_P2P_MAPPOS_DONE
	 * broadcasts refer to; neither broadcast carries an id of its own, so this field chooses which
	 * stored row they update.
	 */
	private int mMsgId;
	private String mBuddyUserName;
	private String mBuddyNickName;
	private String mPeerDisplayname;
	/**
	 * Cancelled and cleared both when a call fails in CALL_DONE and when the relay connects.
	 */
	private Timer muperrTmr = null;

	private IBuddyService mIBuddyService;
	LinearLayout chat_av_connect_med;
	RelativeLayout chat_av_waiting_med;
	/**
	 * Refreshed to the current time when a call is accepted as a video chat and when the relay
	 * connects.
	 */
	private long mVideoLatestUserOPerationTime;
    /**
     * One-shot timer that posts message 3 to mVideoHandler 30000 ms after a call is accepted;
     * RELAY_CONNECTED or a failed CALL_DONE cancels it first, so the message is posted only if the
     * relay never connects in time.
     */
    private Timer mVideoTimer;
    private Handler mVideoHandler;

    /**
     * Set when CALL_DONE or RELAY_CONNECTED arrives with no video session; BUDDY_CALL_CONTROL and
     * RELAY_FIN then skip chatAvClose.
     */
    private boolean isBeClose;

    /**
     * Buddy presence as last inferred from broadcasts: any incoming message or call invite sets
     * it, and ONLINE_NOTIFY, a failed CALL_DONE with error 6, or a P2P send result of 6 clears it.
     */
    private boolean isOnLine = false;
    /**
     * Starts true; FIND_DONE clears it for a non-SNS username, and only while it is still true
     * does FIND_DONE look up or create the buddy id.
     */
    private boolean isNewUserName = true;
    private boolean isContactsBuddy = false;
    private boolean isBuddy = false;
	/**
	 * Once set, the offline SMS note is not added again by later send results in this activity
	 * instance.
	 */
	private boolean isViewSendbySmsNote = false;

	private boolean isInput = false;
	private boolean isVideo = false;
	private boolean isVideoClick = false;
	private int mBuddyId = -1;
	private boolean isAudioRecordOn = false;
	/**
	 * Read when SEND_INPUT_FLAG succeeds: 0 makes isInput false and any other value makes it true.
	 */
	private int inputType = 0;
    private MediaPlayer mMediaPlayer = null;
    private boolean isplaying = false;

    private LinearLayout chat_header_layout_timer;
    private RelativeLayout chat_video_hint;
	private LinearLayout chat_video_linear;
	private TextView nickView;
	private boolean isConnect;

    /**
     * Default rate; CALL_SESSION replaces it with 3 or 8 according to the session type.
     */
    private int mFramePerSecond = 3;
    /**
     * Integer milliseconds per frame, so the default gives 1000 / 3 = 333 ms rather than 333.3.
     */
    private int mFramePerTime = 1000 / mFramePerSecond;
    private long mTimerStart;
    private boolean isOnStop = false;

	private Context mCtx;

    private String mBuddyPhone;

	/**
	 * Three worker threads; attachment downloads are submitted here so they run off the thread
	 * that delivers broadcasts.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private SurfaceView mSurfaceViewNormal;
	private SurfaceView mSurfaceViewBuddy;

    private IChatService mIChatService;

    private boolean isNeedAudio = false;

	/**
	 * Cleared when an AV_CLOSE_RELAY_CALL broadcast arrives.
	 */
	private boolean isQuitAVForAcc = false;
	/**
	 * Set when a member invitation from this buddy is shown in the list.
	 */
	private boolean isHaveInvited = false;

    /**
     * P2P session handle in SessionManager; -1 means no session, and the close paths reset it to
     * -1 after stopping the session.
     */
    private int mChatP2PSessionId = -1;

    /**
     * Released and cleared when the relay connects, before PtsWrapper.startRecord is called.
     */
    AudioRecord audioRecord = null;
    /**
     * Time at which the relay last connected.
     */
    private long connectTime = 0;

    // Handles chat, P2P message, call and relay broadcasts for the current buddy.
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		// Compares the action against each action string in turn; only the first matching branch
		// runs, and every branch reads its own extras from the intent.
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("ChatWindowsActivity", intent.toString());
			// Broadcasts that arrive while the activity is finishing are dropped, so no list or
			// dialog update runs on a screen that is being torn down.
			if (isFinishing()) {

				return;
			}

			String action = intent.getAction();
			if ("com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL"
					.equals(action)) {
				if (isQuitAVForAcc) {
					isQuitAVForAcc = false;
				}
			} else if ("com.welvidor.imichat.intent.action.CHAT_P2P_MSG_DONE"
					.equals(action)) {
				int result = intent
						.getIntExtra(
								"com.welvidor.imichat.intent.extra.RESULT",
								-1);
				// The update returns how many rows changed; only when it is above zero is the list
				// entry rebuilt, so a result for a message that was not stored leaves the list
				// untouched.
				if (mIChatService.updateChatMessageState(mMsgId,
						mBuddyId, 2,
						1) > 0L) {
					// Removing the entry before re-adding it replaces the row in place instead of
					// showing the same message twice.
					deleteMesssage(mBuddyUserName, mMsgId,
							1);
					// The list entry is rebuilt from the stored row, which keeps the content,
					// original timestamp and file fields that the broadcast does not carry.
					ChatMessage chatmessage = mIChatService.queryChatMessage(mBuddyId, mMsgId,
							1);
					addMesssage2List(false, 1,
							2,
							mBuddyUserName, mMsgId,
							chatmessage.getContent(),
							chatmessage.getTimestamp(),
							chatmessage.getProtocol(),
							chatmessage.getFiletype(),
							chatmessage.getFilelength(),
							chatmessage.getFileurl(),
							chatmessage.getFilepath(),
							chatmessage.getThumbfilepath());
					Log.d("ChatWindowsActivity",
							"ACTION_CHAT_P2P_MSG_DONE:: result = "
									+ result);
					// A send result of 6 marks the buddy offline and may add the SMS hint below.
					if (result == 6) {
						isOnLine = false;
						Log.d("ChatWindowsActivity",
								"ACTION_CHAT_P2P_MSG_DONE:: isContactsBuddy = "
										+ isContactsBuddy);
						Log.d("ChatWindowsActivity",
								"ACTION_CHAT_P2P_MSG_DONE:: SystemPreferencesUtils.getOffLineSms(ChatWindowsActivity.this) = "
										+ SystemPreferencesUtils
												.getOffLineSms(ChatWindowsActivity.this));
						Log.d("ChatWindowsActivity",
								"ACTION_CHAT_P2P_MSG_DONE:: isViewSendbySmsNote ="
										+ isViewSendbySmsNote);
						// The SMS note is added at most once, only for a contacts buddy and only
						// when the offline-SMS preference reads 0.
						if (isContactsBuddy
								&& SystemPreferencesUtils.getOffLineSms(ChatWindowsActivity.this) == 0
								&& !isViewSendbySmsNote) {
							addMesssage2List(
									true,
									1,
									0,
									mBuddyUserName,
									mMsgId,
									getString(
											R.string.note_send_by_sms),
									TimeUtils.getCurrentDateTime(),
									4,
									0, 0,
									"", "", "");
							isViewSendbySmsNote = true;
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.P2P_MSG_SHOW"
					.equals(action)) {

				// Receiving a message is taken as proof that the peer is online, even before the
				// result is checked.
				isOnLine = true;
            	SetInputState(R.string.chatonline);
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_MESSAGE_DATA");

				// Both a result of 1 and a payload are needed; otherwise the broadcast changes
				// nothing but the online label.
				if (result == 1 && parcels != null) {
					P2pMessageInfo messageInfo = (P2pMessageInfo) parcels;
					// Messages from any other peer are ignored, because this screen shows one
					// buddy only.
					if (mBuddyUserName.equals(messageInfo
							.getPeerUsername())) {
						// The received id is removed first so that a redelivered message replaces
						// its old row.
						deleteMesssage(
								mBuddyUserName,
								messageInfo.getMessageId(),
								2);
						addMesssage2List(
								false,
								2,
								0,
								mBuddyUserName,
								messageInfo.getMessageId(),
								messageInfo.getMessage(), TimeUtils
										.getCurrentDateTime(),
								2, 0,
								0, "", "", "");
						// The read receipt goes out as soon as the message is shown, and then the
						// stored state and the chat session are updated for the same id.
						PtsWrapper.sendP2pMsgReadReceipt(
								mBuddyUserName,
								messageInfo.getMessageId());
						mIChatService.updateChatMessageState(
								messageInfo.getMessageId(),
								mBuddyId,
								3,
								2);
						saveChatSession(messageInfo.getMessageId(),
								2);
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH_DONE"
						.equals(action)) {
				Log.i("ChatWindowsActivity", "ATTACH SEND OK!");
			} else if ("com.welvidor.imichat.intent.action.ACTION_P2P_ATTACH_SHOW"
						.equals(action)) {

				isOnLine = true;
            	SetInputState(R.string.chatonline);
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_ATTACH_DATA");

				if (result == 1 && parcels != null) {
					P2pAttachMessageInfo attachmessageInfo = (P2pAttachMessageInfo) parcels;
					if (mBuddyUserName.equals(attachmessageInfo.getPeerUsername())) {
						String typecontent;
						int filetype = attachmessageInfo.getFiletype();
						// Filetype 0 gets the chatamr label and every other filetype the chatpic
						// label; the list shows this label until the file is present.
						if (filetype == 0) {
							typecontent =  getString(R.string.chatamr);
						} else {
							typecontent =  getString(R.string.chatpic);
						}
						// Deleted first so that a redelivered attachment replaces its row instead
						// of being listed twice.
						deleteMesssage(mBuddyUserName,
										 attachmessageInfo.getMessageId(),
										 2);
						addMesssage2List(false,
										2,
										0,
										 mBuddyUserName,
										 attachmessageInfo.getMessageId(),
										 typecontent,
										 TimeUtils.getCurrentDateTime(),
										 5,
										 attachmessageInfo.getFiletype(),
										 attachmessageInfo.getFilesize(),
										 attachmessageInfo.getDownloadUrl(),
										 "", "");
						mIChatService.updateChatMessageState(attachmessageInfo
								.getMessageId(), mBuddyId,
								0,
								2);
						saveChatSession(attachmessageInfo.getMessageId(),
								2);
						// The second boolean passed to the download task is true only for filetype
						// 1.
						boolean z = false;
						if (attachmessageInfo.getFiletype() == 1) {
							z = true;
						}
						// The download runs on the executor pool, so this branch returns at once
						// and the read receipt below is sent before the file has arrived.
						DownloadFileThread dfThr = new DownloadFileThread(attachmessageInfo
								.getMessageId(),
								attachmessageInfo.getDownloadUrl(), true, z,
								attachmessageInfo.getFilesize());
						executorService.submit(dfThr);
						PtsWrapper.sendP2pMsgReadReceipt(
								mBuddyUserName,
								attachmessageInfo.getMessageId());
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS_DONE"
					.equals(action)) {
				// The result extra is read but not used, so the stored state is updated whatever
				// the outcome, unlike the text-message done branch, which checks the update count.
				intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				mIChatService.updateChatMessageState(mMsgId,
						mBuddyId,
						2,
						1);
				deleteMesssage(mBuddyUserName, mMsgId, 1);
				ChatMessage chatmessage = mIChatService.queryChatMessage(mBuddyId, mMsgId,
						1);
				
				// The list is rebuilt only when the stored row is found; the old entry has already
				// been removed either way.
				if(chatmessage != null) {
					addMappos2List(2, 1,
						mBuddyUserName, mBuddyId, mMsgId, chatmessage.getTimestamp(),
						5, chatmessage.getFiletype(),
						chatmessage.getLongitude(), chatmessage.getLatitude());
				}
			} else if ("com.welvidor.imichat.intent.action.ACTION_P2P_MAPPOS_SHOW"
						.equals(action)) {
				// Incoming map position: it marks the peer online, replaces any row with the same
				// id, and stores and acknowledges it like a text message.
				Log.i("ChatWindowsActivity", "SHOW MAPPOS");

				isOnLine = true;
            	SetInputState(R.string.chatonline);
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_MAPPOS_DATA");

				if (result == 1 && parcels != null) {
					P2pPosMessageInfo posmessageInfo = (P2pPosMessageInfo) parcels;
					if (mBuddyUserName.equals(posmessageInfo
							.getPeerUsername())) {
						deleteMesssage(
								mBuddyUserName,
								posmessageInfo.getMessageId(),
								2);

						// Incoming positions are always added with filetype 2, the same value that
						// the read-receipt branch uses to tell map positions apart.
						addMappos2List(0,
								2,
								mBuddyUserName,
								mBuddyId,
								posmessageInfo.getMessageId(),
								TimeUtils.getCurrentDateTime(),
								5,
								2,
								posmessageInfo.getLongitude(),
								posmessageInfo.getLatitude());

						mIChatService
								.updateChatMessageState(
										posmessageInfo.getMessageId(),
										mBuddyId,
										0,
										2);
						saveChatSession(posmessageInfo.getMessageId(),
								2);
						PtsWrapper.sendP2pMsgReadReceipt(
								mBuddyUserName,
								posmessageInfo.getMessageId());
					}
				}
			} else if ("com.welvidor.imichat.intent.ation.GETP2PUSERINFO"
					.equals(action)) {

				// Peer profile reply: mBuddyNickName is assigned from the extra before the
				// username check below, and the stored buddy record and header are updated only
				// when the name matches.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);

				if (result == 1) {
					mBuddyNickName = intent.getStringExtra("com.welvidor.imichat.intent.extra.USERINFO_NICKNAME");
					String name = intent.getStringExtra("com.welvidor.imichat.intent.extra.USERNAME");

					if ((name != null) && (name.equals(mBuddyUserName))) {
						mPeerDisplayname = getShowNick(mBuddyNickName);
						BuddyInfo mBuddyInfo = mIBuddyService
								.getBuddyInfo(mBuddyId);
						// A null BuddyInfo skips both the database update and the header text
						// change, so only the in-memory display name is refreshed.
						if (mBuddyInfo != null) {
							mBuddyInfo.setBuddy_nickname(mBuddyNickName);
							mIBuddyService
									.updateBuddyInfos(new BuddyInfo[] { mBuddyInfo });
							// nickView may not exist yet when the reply arrives, so the header is
							// updated only when it does.
							if (nickView != null) {

								nickView.setText(mPeerDisplayname);
							}
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.CHAT_MSG_SHOW"
					.equals(action)) {

				// Server-relayed chat message: the id comes from a separate extra, and unlike P2P
				// messages no row is removed first and no read receipt is sent.
				isOnLine = true;
            	SetInputState(R.string.chatonline);
				Parcelable parcels = intent.getParcelableExtra(
						"com.welvidor.imichat.intent.extra.CHAT_MSG_DATA");
				int msgId = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", -1);

				if (parcels != null) {
					ChatMessageInfo messageInfo = (ChatMessageInfo) parcels;
					if (mBuddyUserName.equals(messageInfo
							.getPeerUsername())) {

						addMesssage2List(false,
								2,
								0,
								mBuddyUserName, msgId, messageInfo
										.getMessage(), TimeUtils
										.getCurrentDateTime(),
								2, 0,
								0, "", "", "");

						mIChatService.updateChatMessageState(
								msgId,
								mBuddyId,
								3,
								2);
					}
				}

			} else if ("com.welvidor.imichat.intent.action.SMS_MSG_SHOW"
					.equals(action)) {

				// SMS message: only the stored state of a matching buddy's message is updated;
				// nothing is added to the list.
				String smsPhone = intent
						.getStringExtra("com.welvidor.imichat.intent.extra.SMS_PHONE");
				intent.getStringExtra("com.welvidor.imichat.intent.extra.SMS_MSG");
				int msgId = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", -1);

				if (smsPhone.equals(mBuddyPhone)) {

					mIChatService.updateChatMessageState(
							msgId, mBuddyId,
							3,
							2);
				}
			} else if ("com.welvidor.imichat.intent.action.MEMBER_INVITE_SHOW".equals(action)) {

				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);

				Parcelable parcels = intent.getParcelableExtra(
						"com.welvidor.imichat.intent.extra.MEMBER_INTITE_DATA");

				if (result == 1 && parcels != null) {

					MemberInvitationInfo menberInciteInfo = (MemberInvitationInfo) parcels;

					if (mBuddyUserName.equals(menberInciteInfo
							.getPeerUsername())) {
						String msg = getString(R.string.session_memberinvite_msg);
						String comment = menberInciteInfo
								.getComment();

						// A blank or whitespace-only comment counts as none; with a comment the
						// note format is appended and filled with the nickname and comment,
						// otherwise only the nickname is filled in.
						if (comment != null && !"".equals(comment.trim())) {

							String note = getString(R.string.session_memberinvite_note);
							msg = msg + note;

							msg = String.format(
									msg,
									getShowNick(mBuddyNickName),
									comment);
						} else {

							msg = String.format(
									msg,
									getShowNick(mBuddyNickName));
						}

						// The message text and invitation session id are stored before dialog 1066
						// is shown.
						setApplyMessage(msg);
						setMSId(menberInciteInfo.getSid());

						// The invitation session id is used as the list entry's message id.
						addMesssage2List(true,
								2,
								0,
								mBuddyUserName,
								menberInciteInfo.getSid(),
								msg,
								TimeUtils.getCurrentDateTime(),
								4,
								0, 0, "", "", "");
						isHaveInvited = true;
						showDialog(1066);
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ADD_MEMBER_RESULT_SHOW".equals(action)) {

				// NEWMESSAGE_STATE is broadcast with this buddy's name before the result is
				// checked, so it goes out on success and on failure.
				Intent intentMessageState = new Intent(
						"com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");
				intentMessageState.putExtra("MessageUserName",
						mBuddyUserName);
				sendBroadcast(intentMessageState);

				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);
				String username = intent
						.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME");
				intent.getStringExtra("com.welvidor.imichat.intent.extra.NICK_NAME");
				String resultInfo = intent
						.getStringExtra("com.welvidor.imichat.intent.extra.RESULT_INFO");
				int msgId = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", -1);

				// isBuddy is set on a result of 1 even when the reply concerns a different
				// username.
				if (result == 1) {
					isBuddy = true;
				}

				if (mBuddyUserName.equals(username)) {

					addMesssage2List(true,
							2,
							0,
							mBuddyUserName, msgId, resultInfo,
							TimeUtils.getCurrentDateTime(),
							4, 0,
							0, "", "", "");

					mIChatService.updateChatMessageState(msgId,
							mBuddyId,
							3,
							2);
				}
			} else if ("com.welvidor.imichat.intent.action.CHAT_MSG_READ_RECEIPT"
						.equals(action)) {

				// Read receipt: the buddy is marked online, and when the stored row changes the
				// outgoing entry is rebuilt with the new state.
				isOnLine = true;
            	
				int result = intent
						.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.P2P_MESSAGE_READ_RECEIPT_DATA");

				if (result == 1 && parcels != null) {

					MessageReceiptInfo messageReceiptInfo = (MessageReceiptInfo) parcels;
					if (mIChatService
							.updateChatMessageState(
									messageReceiptInfo.getMessageId(),
									mBuddyId,
									3,
									1) > 0L) {
						deleteMesssage(
								messageReceiptInfo.getPeerUsername(),
								messageReceiptInfo.getMessageId(),
								1);
						ChatMessage chatmessage = mIChatService
								.queryChatMessage(
										mBuddyId,
										messageReceiptInfo.getMessageId(),
										1);
						if (chatmessage != null) {
							// Stored filetype 2 marks a map position, so that row is rebuilt with
							// addMappos2List and its coordinates; every other type goes back
							// through addMesssage2List.
							if (chatmessage.getFiletype() == 2) {

								addMappos2List(3,
										1,
										messageReceiptInfo.getPeerUsername(),
										mBuddyId,
										messageReceiptInfo.getMessageId(),
										chatmessage.getTimestamp(),
										5,
										2,
										chatmessage.getLongitude(),
										chatmessage.getLatitude());
							} else {
								addMesssage2List(false,
										1,
										3,
										messageReceiptInfo.getPeerUsername(),
										messageReceiptInfo.getMessageId(),
										chatmessage.getContent(),
										chatmessage.getTimestamp(),
										chatmessage.getProtocol(),
										chatmessage.getFiletype(),
										chatmessage.getFilelength(),
										chatmessage.getFileurl(),
										chatmessage.getFilepath(),
										chatmessage.getThumbfilepath());
							}
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.SEND_INPUT_FLAG".equals(action)) {

				int result = intent
						.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					// Confirms our own typing notification: isInput follows inputType, 0 meaning
					// not typing.
					if(inputType == 0)
					{
						isInput = false;
					}
					else
					{
						isInput = true;
					}
				}
			} else if ("com.welvidor.imichat.intent.action.INPUT_FLAG_IND"
						.equals(action)) {

				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent.getParcelableExtra("com.welvidor.imichat.intent.extra.INPUT_FLAG_DATA");

				if (result == 1 && parcels != null) {
					InputNotifyInfo inputNotifyInfo = (InputNotifyInfo) parcels;
					if (mBuddyUserName != null
							&& mBuddyUserName.equals(inputNotifyInfo
									.getPeerUsername())) {

						isOnLine = true;
						// Flag 1 shows the typing label; any other flag shows the presence label,
						// and because isOnLine was set just above, that is the online label.
						if(1 == inputNotifyInfo.getFlag())
						{
							SetInputState(R.string.chattextinput);
						}
						else
						{
							if (isOnLine) {
								SetInputState(R.string.chatonline);
							} else {
								SetInputState(R.string.chatoffline);
							}
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.AUTO_EXIT"
					.equals(action)) {
				startAutoExitProcess();
			} else if ("com.welvidor.imichat.intent.action.ONLINE_NOTIFY"
					.equals(action)) {
				
				Log.i("ChatWindowsActivity", "ACTION_ONLINE_NOTIFY_IND: " + intent);

				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable parcels = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.ONLINE_NOTIFY_INFO");

				if (result == 1 && parcels != null) {
					OnlineNotifyInfo info = (OnlineNotifyInfo) parcels;
					if (mBuddyUserName != null
							&& mBuddyUserName.equals(info.getPeerUsername())) {
						
						// Flag 1 marks the buddy online and any other flag marks it offline; both
						// the label and the stored buddy state are updated.
						if (info.getFlag() == 1) {

							isOnLine = true;
		                	SetInputState(R.string.chatonline);

							mIBuddyService.setOnline(mBuddyId, 1);

						} else {

							isOnLine = false;
		                	SetInputState(R.string.chatoffline);
							mIBuddyService.setOnline(mBuddyId, 0);
						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_SHOW"
					.equals(action)) {
				
				Log.i("ChatWindowsActivity", "ACTION_SET_BLOCK_MEMBER_DONE: " + intent);

				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// Block request result: on success the buddy is looked up again and setBlockBuddy
				// is called; the chat closes only if that call returns 1, and dialog 2020 is
				// removed in every case.
				if (result == 1) {

					BuddyInfo mBuddy = mIBuddyService
							.queryByUsername(mBuddyUserName);
					int resultInt = 0;
					if (mBuddy != null) {
						resultInt = mIBuddyService
								.setBlockBuddy(mBuddy.getId(),
										0);
					}

					removeDialog(2020);
					if (1 == resultInt) {
						Toast.makeText(ChatWindowsActivity.this,
								R.string.buddylinearlayout_success, Toast.LENGTH_SHORT).show();
						closeChatSession(true);
					}
				} else {
					removeDialog(2020);
					Toast.makeText(ChatWindowsActivity.this,
							R.string.buddylinearlayout_fail, Toast.LENGTH_SHORT).show();
				}
			} else if ("com.welvidor.imichat.intent.action.CALL_INVITE".equals(action)) {

				Log.i("ChatWindowsActivity", "P2P ACTION_CALL_INVITE");

				isOnLine = true;
            	SetInputState(R.string.chatonline);

				// An incoming call invite finishes any sub-activities started with request codes
				// 3, 0 and 2.
				finishActivity(3);
				finishActivity(0);
				finishActivity(2);
			} else if ("com.welvidor.imichat.intent.action.CALL_DONE".equals(action)) {
				// A call result with no video in progress or no session handle tears down the
				// session, resets the handle to -1 and stops.
				if(!isVideo || mChatP2PSessionId == -1) {
					Log.d("ChatWindowsActivity", "ACTION_CALL_DONE>>>");
					isBeClose = true;
					PtsWrapper.avPause();
					PtsWrapper.closeSession(mBuddyUserName);
					SessionManager.stopChatSession(mChatP2PSessionId);
					SessionManager.setStatus(mChatP2PSessionId, 0);
					mChatP2PSessionId = -1;
					return;
				}
				Log.d("ChatWindowsActivity", "ACTION_CALL_DONE>>>");
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// On success, status 1 moves to 3 and the 30 s timer starts; status 6 moves to 7
				// without a timer. Any other status only logs an error.
				if (result == 1) {
					Globals.CurP2PUser = mBuddyUserName;
					isOnLine = true;
					isInput = false;
		        	SetInputState(R.string.chatonline);
					if (SessionManager.getStatus(mChatP2PSessionId) == 1) {
	                    mTimerStart = System.currentTimeMillis();
	                    SessionManager.setStatus(mChatP2PSessionId, 3);
	                    if (mVideoTimer != null) {
							mVideoTimer.cancel();
							mVideoTimer = null;
	                    }
	                    mVideoTimer = new Timer();
	                    // The timer runs on its own thread and cannot touch views, so it only
	                    // posts message 3 to mVideoHandler, and not at all if the handler is gone.
	                    mVideoTimer.schedule(new TimerTask(){

							@Override
							public void run() {
								if(mVideoHandler!=null)
								mVideoHandler.sendEmptyMessage(3);
							}

	                    }, 30000);

	                    // The video layout is drawn only when the user chose video; otherwise the
	                    // normal chat layout is redrawn.
	                    if(isVideoClick) {
							drawChatVideoWindow();
	                    } else {
							drawChatWindow();
	                    }
	                    if(SessionManager.isVideoChat(mChatP2PSessionId)) {
	                    	mVideoLatestUserOPerationTime = System.currentTimeMillis();
	                    }
	                    // if current chatroom has a session, it need be pause.
	                    if(SessionManager.hasChatroomSession()) {
	                    	int cs = SessionManager.getCurrentChatroomSession();
	                    	SessionManager.setStatus(cs, 3);
	                    }
					} else if (SessionManager.getStatus(mChatP2PSessionId) == 6) {
	                    mTimerStart = System.currentTimeMillis();
	                    SessionManager.setStatus(mChatP2PSessionId, 7);
	                    if(SessionManager.isVideoChat(mChatP2PSessionId)) {
	                    	mVideoLatestUserOPerationTime = System.currentTimeMillis();
	                    }
					} else {
						Log.e("ChatWindowsActivity", "==> Error status!!!!");
					}
				} else {

	            	// The error toasts appear only while the session is still at status 1: error 3
	            	// reports no support, 6 also marks the buddy offline, and 8 or 9 report busy.
	            	if (SessionManager.getStatus(mChatP2PSessionId) == 1) {
	            		int nErrId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", -1);
						if(nErrId == 3) {
							Toast.makeText(mCtx,
								R.string.chat_other_not_support, Toast.LENGTH_SHORT)
								.show();
	            		} else if (nErrId == 6) {
							isOnLine = false;
		                	SetInputState(R.string.chatoffline);
							Toast.makeText(mCtx,
								R.string.chat_other_offline, Toast.LENGTH_SHORT)
								.show();
	            		} else if(nErrId == 8 || nErrId == 9) {
							Toast.makeText(mCtx, R.string.chat_other_busy, Toast.LENGTH_SHORT).show();
	            		}
	            	}

					// Both timers are cancelled before the session is stopped, so neither can fire
					// against a session that no longer exists.
					if (mVideoTimer != null) {
						mVideoTimer.cancel();
						mVideoTimer = null;
					}
					if (muperrTmr != null) {
						muperrTmr.cancel();
						muperrTmr = null;
					}

					StopP2PChatSession();
					SessionManager.setStatus(mChatP2PSessionId, 0);

					// If the video hint is showing, startOrStopV handles the failure; otherwise
					// the chat screen is closed.
					if(chat_video_hint != null && chat_video_hint.isShown()) {

	    				startOrStopV();
					} else {

						closeChatSession(false);
					}
				}
			} else if ("com.welvidor.imichat.intent.action.CALL_SESSION".equals(action)) {
				// A session report moves a pending status of 1 or 6 to 3 before the relay
				// connection is started.
				if(SessionManager.getStatus(mChatP2PSessionId) == 1
						|| SessionManager.getStatus(mChatP2PSessionId) == 6) {
					SessionManager.setStatus(mChatP2PSessionId, 3);
				}
	        	PtsWrapper.connectRelay(false);
	        	int nType = intent.getIntExtra("com.welvidor.imichat.intent.extra.SESSION_TYPE_DATA", 0);
	        	// Type 0 gives 3 fps (1000 / 3 = 333 ms per frame) and type 1 gives 8 fps (1000 /
	        	// 8 = 125 ms); any other type keeps the previous rate, which is still passed to
	        	// avSetFps.
	        	if(nType == 0) {
	        		mFramePerSecond = 3;
	        		mFramePerTime = 1000 / mFramePerSecond;

	        	} else if (nType == 1) {
	        		mFramePerSecond = 8;
	        		mFramePerTime = 1000 / mFramePerSecond;
	        	} else {
	        		Log.e("ChatWindowsActivity", "Unknown Session Type");
	        	}
	        	PtsWrapper.avSetFps(mFramePerSecond);
			} else if ("com.welvidor.imichat.intent.action.RELAY_CONNECTED".equals(action)) {
				Log.i("ChatWindowsActivity", "ACTION_RELAY_CONNECTED");
				// Same teardown as in CALL_DONE, for a relay that connects when no video session
				// is active.
				if(!isVideo || mChatP2PSessionId == -1) {
					isBeClose = true;
					PtsWrapper.avPause();
					PtsWrapper.closeSession(mBuddyUserName);
					SessionManager.stopChatSession(mChatP2PSessionId);
					SessionManager.setStatus(mChatP2PSessionId, 0);
					mChatP2PSessionId = -1;
					return;
				}

				// A sound that is still playing is stopped before the call media starts.
				if(isplaying) {
					mMediaPlayer.stop();
					stopPlayingSound();
				}

				Log.i("ChatWindowsActivity", "SET VIDEO EXIT START!");
				mVideoLatestUserOPerationTime = System.currentTimeMillis();
                
				startAutoExitWatch();


			  // Both timers are cancelled here, so the 30 s timer started in CALL_DONE never fires
			  // once the relay is up.
			  connectTime = System.currentTimeMillis();
			  isConnect = true;
              if (mVideoTimer != null) {
					mVideoTimer.cancel();
					mVideoTimer = null;
              }
			  if (muperrTmr != null) {
					muperrTmr.cancel();
					muperrTmr = null;
			  }

			  // Any AudioRecord held by this screen is released first, before
			  // PtsWrapper.startRecord is called below.
			  isAudioRecordOn = true;
  			  if(audioRecord != null) {
  			  		audioRecord.release();
  			  		audioRecord = null;
  			  }

      	      addAdViewLayout("AD_UNIT_ID_PLACEHOLDER");

				// The remote video surface is created only once; later relay connects reuse it.
				if (mSurfaceViewBuddy == null) {
				Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (5)");

					drawChatVideoWindow();

                    showViewStub();
	           }

			   // When the activity is stopped, recording and media stay paused and isNeedAudio
			   // records that audio must start later; otherwise the camera, recording and media
			   // start at once.
			   if(isOnStop) {
			 	 	isNeedAudio = true;
					isAudioRecordOn = false;
					PtsWrapper.stopRecord();
			 	 	PtsWrapper.avPause();
			   } else {
				   initCamera();
					isAudioRecordOn = true;
				   PtsWrapper.startRecord();
				   PtsWrapper.avResume();
			   }
			   stopAnimation();

			// The waiting layout is swapped for the connected layout and the call timer header
			// only while the video area is visible.
			if (chat_video_linear != null
					&& chat_video_linear.getVisibility() == View.VISIBLE) {
				chat_av_waiting_med.setVisibility(RelativeLayout.GONE);
				if(mSurfaceViewNormal != null)
				{
					mSurfaceViewNormal.setVisibility(View.VISIBLE);
				}
				showLocalImageView(true);
				chat_av_connect_med.setVisibility(LinearLayout.VISIBLE);
				if (chat_header_layout_timer != null) {

					setVideoTime();
					chat_header_layout_timer.setVisibility(View.VISIBLE);
				}

			}

			// The call timer counts from the moment the relay connected, replacing the start time
			// set in CALL_DONE.
			mTimerStart = System.currentTimeMillis();
				updateTimerView();
			} else if ("com.welvidor.imichat.intent.action.CALL_CONTROL_DONE".equals(action)) {
				// Clears isConnect, which the relay connection set.
				isConnect = false;
			} else if ("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL"
					.equals(action)) {

				Log.d("ChatWindowsActivity",
						"[Relay] ACTION_BUDDY_CALL_CONTROL Processing");
				String peerUserName = intent
						.getStringExtra("com.welvidor.imichat.intent.extra.RCL_USERNAME");
				// The peer's close request ends the call only while video is active and no earlier
				// close has set isBeClose.
				if(isVideo && !isBeClose) {
					chatAvClose(peerUserName);
				}
			} else if ("com.welvidor.imichat.intent.action.ACCESS_DISCONNECT"
					.equals(action)) {
				
				Log.d("ChatWindowsActivity", "[Relay] ACTION_ACCESS_DISCONNECT");
				
				// Losing the access connection during a video call shows a prompt and closes the
				// chat.
				if(isVideo) {
					Toast.makeText(context, R.string.as_closed_insession_prompt_content, Toast.LENGTH_LONG).show();
					closeChatSession(true);
				}
			} else if ("com.welvidor.imichat.intent.action.RELAY_FIN".equals(action)) {

				Log.d("ChatWindowsActivity", "[Relay] ACTION_RELAY_CLOSED Processing");
				// A relay closed by the network ends the call, under the same condition as a close
				// request from the peer.
				if(isVideo && !isBeClose) {
					chatAvClose(mBuddyUserName);
				}
			} else if ("com.welvidor.imichat.intent.action.AUTO_EXIT"
					.equals(action)) {
				if(isVideo) {

					startAutoExitProcess();
				}
			} else if ("com.welvidor.imichat.intent.action.FIND_DONE".equals(action)) {
				// Lookup result for a dialled buddy: the relationship flags are reset and the
				// username taken from the intent before the buddy record is resolved.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);

				if (result == 1) {

					isContactsBuddy = false;
					isBuddy = false;

					mBuddyUserName = intent
							.getStringExtra("com.welvidor.imichat.intent.extra.USERNAME");
					if (mBuddyUserName != null
							&& !SystemUtils
									.isSnsAccount(mBuddyUserName)) {

						isNewUserName = false;
					}
					mPeerDisplayname = getShowNick(mBuddyNickName);
					drawOutWaitView();
					
					if (mIBuddyService.isBlockBuddy(mBuddyUserName)) {
						finish();
					}
					

					// A username not yet stored gets a new buddy record with "-1" and 0 as its
					// second and third arguments and the current nickname.
					if (isNewUserName) {
						mBuddyId = mIBuddyService
								.getBuddyIdByUsername(mBuddyUserName);
						if (mBuddyId == -1) {
							mBuddyId = mIBuddyService.newBuddyInfo(
									mBuddyUserName, "-1", 0, mBuddyNickName);
						}
					}

					int registerState = mIBuddyService
							.getBuddyState(mBuddyId);
					
					int registerPreState = mIBuddyService
							.getBuddyPrestate(mBuddyId);
					
					// Register state 0 makes the buddy a contacts buddy; state 1 makes it a buddy,
					// and also a contacts buddy when its previous state was 0.
					if (registerState == 0) {
						isContactsBuddy = true;
					} else {
						if (registerState == 1) {
							if (registerPreState == 0) {
								isContactsBuddy = true;
							}
							isBuddy = true;
						}
					}
					// With no P2P session open, message 2 is posted to mVideoHandler; otherwise
					// the dial flag is cleared.
					if(!SessionManager.hasP2pSession())
					{
						mVideoHandler.sendEmptyMessage(2);
					}
					else
					{
						SessionManager.setIschatavtypedial(false);
					}
				} else {

					// Error 4 and error 5 each show their own toast; every failure clears the dial
					// flag and closes the screen.
					int nErrId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", -1);
					if (nErrId == 4) {

						Toast.makeText(context, getString(R.string.chat_dial_incorrect_phonenum),
								Toast.LENGTH_SHORT).show();
					} else if (nErrId == 5) {

						Toast.makeText(context, getString(R.string.chat_dial_find_no_body),
								Toast.LENGTH_SHORT).show();
					}

					SessionManager.setIschatavtypedial(false);
					closeChatSession(true);
				}
			} else if ("com.welvidor.imichat.intent.action.AUDIO_INDICATOR"
					.equals(action)) {

				// The peer's audio indicator adds a local note to the list: result 1 adds the
				// start note, 2 adds the stop note, and any other value is only logged.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);

				if (result == 1) {

					addMesssage2List(true,
							1,
							0,
							mBuddyUserName, 0,
							getString(R.string.chat_peer_start_audio),
							TimeUtils.getCurrentDateTime(),
							4, 0, 0,
							"", "", "");
				} else if (result == 2) {

					addMesssage2List(true,
							1,
							0,
							mBuddyUserName, 0,
							getString(R.string.chat_peer_stop_audio),
							TimeUtils.getCurrentDateTime(),
							4, 0, 0,
							"", "", "");
				} else {
					Log.e("ChatWindowsActivity", "[ACTION_AUDIO_INDICATOR]: invalid flag");
				}
			}
		}
	};
}
