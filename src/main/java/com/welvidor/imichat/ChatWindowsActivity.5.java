/*
 * Opens a one-to-one chat screen for a single peer and, when the launching intent asks for video,
 * also starts, accepts or dials an audio/video session. onCreate resolves the peer from intent
 * extras and the buddy service, loads the latest stored messages into a list adapter, registers
 * one broadcast receiver for the many chat and call actions, and installs this activity as the
 * PtsWrapper message and video listener. The buddy id, user name, nickname and the
 * isContactsBuddy/isBuddy flags it settles are shared by the later UI, SMS-invite and session
 * steps, so resolution has to finish before those steps run.
 */
package com.welvidor.imichat;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.ui.RootRelative;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for surface, list-item, click, key, scroll and touch events, and for
 * PtsWrapper message and video callbacks.
 */
public class ChatWindowsActivity extends ListActivity implements SurfaceHolder.Callback,
		AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener , View.OnTouchListener{

	private ListView mList;
	private IChatService mIChatService;
	private IBuddyService mIBuddyService;

	/**
	 * Stays -1 until the peer is found by user name or phone, or a new buddy record is created for
	 * it.
	 */
	private int mBuddyId = -1;
	private String mBuddyPhone;
	private int mBuddyImageId;
	private String mBuddyNickName;
	private String mBuddyUserName;

	private boolean isHaveInvited = false;

	private Timer mTimer;
	private boolean isOnLine = false;
	private boolean isSendMissedMsg = false;
	/**
	 * Starts true and turns false only for a non-null user name that SystemUtils.isSnsAccount
	 * rejects, so a missing user name counts as the new kind.
	 */
	private boolean isNewUserName = true;
	private boolean isContactsBuddy = false;
	private boolean isBuddy = false;
	private boolean isTranscriptMode = true; // 当前浏览记录状态true 停留在最后

	private ArrayList<ChatMessage> items;
	private ChatMessageList2Adapter mMessageAdapter;

	private SmsManager smsMgr;
	LocationManager mLocMan;

	private RelativeLayout chat_av_full_view;
	private RelativeLayout chat_textview;
	private LinearLayout chatav_wait;

	private String mPeerDisplayname; // 聊天对方显示名字
	private InputMethodManager imm;

	private Context mCtx;

	private boolean isVideo = false; // 是否是视频聊天

	private int mP2PType;
	private int mSId;
	private int mCameraNum;
	private int mSessionId;
	private String mTimerFormat;
	private View chat_windows_list_header;
	private boolean isHeaderShow;
	private Handler mVideoHandler;
	private Timer mVideoTimer;
	/**
	 * Stays -1 until a video session is started here or its id arrives in the intent.
	 */
	private int mChatP2PSessionId = -1;

	private boolean isNeedRotate = false;
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Releases playback through stopPlayingSound once a clip ends; it is attached to mMediaPlayer
	 * in onCreate.
	 */
	private MediaPlayer.OnCompletionListener pComListen = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlayingSound();
		}
	};

	private int screenSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_windows);
		Log.i("ChatWindowsActivity", "onCreate.");

		// Fills the shared screen sizes with thirds alongside them, e.g. a 480-pixel width gives
		// screenwdhpro 160.
		Globals.screenwdh = getWindowManager().getDefaultDisplay().getWidth();
		Globals.screenhgt = getWindowManager().getDefaultDisplay().getHeight();
		Globals.screenwdhpro = Globals.screenwdh / 3;
		Globals.screenhgtpro = Globals.screenhgt / 3;

		final RootRelative layout = (RootRelative) findViewById(R.id.chat_window_rootview);
		// Tracks root-view resizes to tell the soft keyboard's effect apart from a plain relayout;
		// the first layout (oldh 0) records h as the reference screenSize.
		layout.setOnResizeListener(new RootRelative.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Log.i("ChatWindowsActivity", "OnResize");
				if(0 == oldh){
					screenSize = h;
				}

				Rect rect = new Rect();
				layout.getWindowVisibleDisplayFrame(rect);

				Log.i("ChatWindowsActivity", "h::"+h+">>>oldh::"+oldh+">>>rect.top::"+rect.top+">>>screenSize::"+screenSize);
				// When the visible frame's top plus h equals the stored size, only the reference
				// is updated. Otherwise a taller-or-equal height sends message 1 and a shorter one
				// sends 2; e.g. screenSize 800, h 500, rect.top 25 gives 525, not 800, and 500 <
				// 800, so message 2 is sent.
				if(rect.top+h==screenSize){
					screenSize = h;
				} else if(h >= screenSize){
					screenSizeHandler.sendEmptyMessage(1);
				} else {
					screenSizeHandler.sendEmptyMessage(2);
				}
			}
		});

		chatav_wait = (LinearLayout) findViewById(R.id.chatav_wait);
		chat_textview = (RelativeLayout) findViewById(R.id.chat_textview);
		chat_av_full_view = (RelativeLayout) findViewById(R.id.chat_av_full_view);
		mCtx = this;

		mList = getListView();

		// 设置当前activity使用音乐扬声器
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 注册视频handler
		initVideoHandler();

		// 注册视频聊天状态监听，超时自动退出
		initVideoAutoExitWatch();

		// 初始化上传错误处理
		initUploadErrHdl();

		// Registers for video events before any session is started further down, so early
		// callbacks reach this activity.
		PtsWrapper.setVideoListener(this);

		// Camera.getNumberOfCameras exists only from API level 9, so older devices are assumed to
		// have a single camera.
		if (SystemUtils.getSDKVersion() >= 9) {
			mCameraNum = Camera.getNumberOfCameras();
		} else {
			mCameraNum = 1;
		}
		// 获取输入法管理器对象
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mIBuddyService = BuddyService.getInstance(this);
		mIChatService = ChatService.getInstance(this);

		smsMgr = SmsManager.getDefault();

		initHandler();

		// 注册聊天界面超时退出
		initAutoExitWatch();

		Intent intent = getIntent();
		// The peer may arrive identified by phone, user name, id or any mix of these, and the code
		// below fills in whatever is missing.
		mBuddyPhone = intent.getStringExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE");
		mBuddyUserName = intent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME");
		mBuddyNickName = intent.getStringExtra("com.welvidor.imichat.intent.extra.NICK_NAME");
		Log.e("debug", "oncreate chat--->" + mBuddyUserName + "\t"
				+ mBuddyNickName);
		mBuddyId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_ID", -1);
		mBuddyImageId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", -1);
		mSId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_SID", -1);

		// An absent image extra (-1) falls back to image 0.
		if (mBuddyImageId == -1)
			mBuddyImageId = 0;

		if (mBuddyUserName != null && !SystemUtils.isSnsAccount(mBuddyUserName)) {
			isNewUserName = false;
		}

		mP2PType = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);

		if (isNewUserName) // 先判断是否是新版本
		{
			// Dial type 2 skips this lookup and resolves the peer by phone in the video branch
			// further down.
			if (mP2PType != 2) {
				if (mBuddyId == -1) // 根据用户名获得userid
				{
					// Lookup order is user name first, then phone, ignoring empty phones and the
					// "-1" phone value; a phone match also supplies the user name and nickname.
					if (mBuddyUserName != null && !"".equals(mBuddyUserName)) {
						mBuddyId = mIBuddyService
								.getBuddyIdByUsername(mBuddyUserName);
					} else if (mBuddyPhone != null && !"".equals(mBuddyPhone)
							&& !"-1".equals(mBuddyPhone)) {
						// 根据手机号查询回用户名
						BuddyInfo mBuddyInfo = mIBuddyService
								.queryByPhone(mBuddyPhone);
						if (mBuddyInfo != null
								&& mBuddyInfo.getBuddy_username() != null) {
							mBuddyUserName = mBuddyInfo.getBuddy_username();
							mBuddyId = mBuddyInfo.getId();
							mBuddyNickName = mBuddyInfo.getBuddy_nickname();
						}
					}
				}

				// No match means a first chat, so a buddy record is created with the phone value
				// "-1".
				if (mBuddyId == -1)
				{ // 新建一个buddy --- 第一次聊天
					mBuddyId = mIBuddyService.newBuddyInfo(mBuddyUserName, "-1",
							0, mBuddyNickName);
				}

				// State 0 marks a contact only. State 1 marks a registered buddy, who also counts
				// as a contact when the previous state was 0. Any other state is a stranger;
				// registered buddies and strangers have their user info requested with type 1 or 2
				// respectively.
				int registerState = mIBuddyService.getBuddyState(mBuddyId);
				int registerPreState = mIBuddyService.getBuddyPrestate(mBuddyId);

				if (registerState == 0) {
					isContactsBuddy = true;
				} else if (registerState == 1) {
					if (registerPreState == 0) {
						isContactsBuddy = true;
					}

					isBuddy = true;
					// 注册用户且是buddy
					PtsWrapper.getUserInfo(mBuddyUserName, 1);
				} else {
					// 陌生人
					PtsWrapper.getUserInfo(mBuddyUserName, 2);
				}
			}
			// 查看是否在线
			isOnLine = mIBuddyService.isOnline(mBuddyId);
		} else// 如果是OLD版本
		{
			// For the older account kind, the nickname is reformatted as a mobile number and the
			// peer is always shown online.
			Log.i("ChatWindowsActivity", "NO SNS BEFORE NICKNAME = " + mBuddyNickName);
			mBuddyNickName = PhoneUtils.formatMobileNumber(mBuddyNickName);
			Log.i("ChatWindowsActivity", "NO SNS AFTER NICKNAME = " + mBuddyNickName);
			isOnLine = true;
			SetInputState(R.string.chatonline);
		}

		// A contact who is not a registered buddy is addressed by phone from here on, so
		// Globals.CurP2PUser and the broadcast below carry the phone.
		if (isContactsBuddy && !isBuddy) {
			mBuddyUserName = mBuddyPhone;
		}

		// The display name is taken before the empty or "null" nickname falls back to the user
		// name.
		mPeerDisplayname = getShowNick(mBuddyNickName);
		Globals.CurP2PUser = mBuddyUserName;

		if (mBuddyNickName == null || mBuddyNickName.length() == 0
				|| "null".equals(mBuddyNickName.trim())) {
			mBuddyNickName = mBuddyUserName;
		}

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(pComListen);
		mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mTimer = new Timer();
		items = new ArrayList<ChatMessage>();

		// Loads up to 30 stored messages. The same limit of 30 is passed to the check below, so
		// the header row appears only when older messages remain, and clicks on it come back to
		// this activity's onClick.
		ChatMessage[] chatMessage = mIChatService.queryChatMessageOfBuddy(
				mBuddyId, 30, null);
		int offLineSms = SystemPreferencesUtils.getOffLineSms(this);
		if (offLineSms == 1) {
			isSendMissedMsg = true;
		}

		chat_windows_list_header = LayoutInflater.from(this).inflate(
				R.layout.chat_windows_list_header, null);
		boolean isSurplus = mIChatService.isHasMoreChatMessage(mBuddyId,
				30, null);
		if (isSurplus) {
			isHeaderShow = true;// 还有部分聊天记录
			getListView().addHeaderView(chat_windows_list_header);
			LinearLayout chat_list_header = (LinearLayout) chat_windows_list_header
					.findViewById(R.id.chat_list_header);
			chat_list_header.setOnClickListener(this);
		}

	    mMessageAdapter = new ChatMessageList2Adapter(this,
				R.layout.msg_item_adapter, items);

        setListAdapter(mMessageAdapter);

		// The adapter is cleared and refilled, then the list jumps to the last row and keeps
		// following new rows in always-scroll transcript mode, which isTranscriptMode mirrors.
		mMessageAdapter.clear();
		setMessageToAdapter(chatMessage);
		Log.d("ChatWindowsActivity", "set TRANSCRIPT_MODE_ALWAYS_SCROLL1111111111");
		mList.setSelection(mMessageAdapter.getCount() - 1);
		mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		isTranscriptMode = true;
		adapterRefresh(0);

		AddTimeMsg();

		// Contacts who have not registered get an SMS invitation entry.
		if (isContactsBuddy && !isBuddy) { // 给未注册好友发邀请短信
			addSMSInvite();
		}

		final IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.welvidor.imichat.intent.action.CHAT_P2P_MSG_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.SEND_INPUT_FLAG");
		mFilter.addAction("com.welvidor.imichat.intent.action.INPUT_FLAG_IND");
		mFilter.addAction("com.welvidor.imichat.intent.action.CHAT_MSG_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.action.P2P_MSG_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.action.CHAT_MSG_READ_RECEIPT");
		mFilter.addAction("com.welvidor.imichat.intent.action.SMS_MSG_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.action.AUTO_EXIT");
		mFilter.addAction("com.welvidor.imichat.intent.action.MEMBER_INVITE_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.action.ADD_MEMBER_RESULT_SHOW");

		mFilter.addAction("com.welvidor.imichat.intent.action.ONLINE_NOTIFY");
		mFilter.addAction("com.welvidor.imichat.intent.action.MODIFY_MEMBER_NOTE_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACTION_P2P_ATTACH_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACTION_P2P_MAPPOS_SHOW");
		mFilter.addAction("com.welvidor.imichat.intent.ation.GETP2PUSERINFO");
		mFilter.addAction("com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACCESS_FIN");
		mFilter.addAction("com.welvidor.imichat.intent.action.RELAY_FIN");
		mFilter.addAction("com.welvidor.imichat.intent.action.CALL_INVITE");
		mFilter.addAction("com.welvidor.imichat.intent.action.CALL_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACCEPT_CALL_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.CALL_SESSION");
		mFilter.addAction("com.welvidor.imichat.intent.action.CHAT_RELAY");
		mFilter.addAction("com.welvidor.imichat.intent.action.CALL_CONTROL_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL");
		mFilter.addAction("com.welvidor.imichat.intent.action.CHAT_OPTION");
		mFilter.addAction("com.welvidor.imichat.intent.action.ACCESS_DISCONNECT");
		mFilter.addAction("com.welvidor.imichat.intent.action.RELAY_CONNECTED");
		mFilter.addAction("com.welvidor.imichat.intent.action.FIND_DONE");
		mFilter.addAction("com.welvidor.imichat.intent.action.AUDIO_INDICATOR");

		// A single receiver handles every chat, attachment, map-position and call action listed
		// above, and is registered at high priority.
		mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mIntentReceiver, mFilter);

		if (isHaveInvited) {
			showDialog(1066);
		}

		// Broadcasts the peer's user name as resolved at this point; dial type 2 may still replace
		// it below.
		Intent intentMessageState = new Intent(
				"com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");
		intentMessageState.putExtra("MessageUserName", mBuddyUserName);
		sendBroadcast(intentMessageState);

		isVideo = intent.getBooleanExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", false);

		mTimerFormat = getString(R.string.chat_timer_format);

		PtsWrapper.setMessageListener(this);
		
		// Records whether the screen started in portrait.
		isNeedRotate = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if (isVideo) {
			// Type 0 places an outgoing call: it shows the waiting view, opens a local chat
			// session, then starts the PtsWrapper session with the saved video mode and the local
			// phone.
			if (mP2PType == 0) {
				drawOutWaitView();

				mChatP2PSessionId = SessionManager.startChatSession(
						1, true,
						1,
						SystemPreferencesUtils.getVedioMode(this, 1),
						mBuddyUserName, mBuddyNickName, null);

				// 外拨
				PtsWrapper.startSession(mBuddyUserName,
						SystemPreferencesUtils.getVedioMode(this, 1),
						PreferencesUtils.getPhone(this), 1);

				// Any earlier watchdog timer is cancelled first so only one is pending; after
				// 120000 ms it posts message 1 to mVideoHandler, which keeps the follow-up work
				// off the timer thread.
				if (mVideoTimer != null) {
					mVideoTimer.cancel();
					mVideoTimer = null;
				}
				mVideoTimer = new Timer();
				mVideoTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (mVideoHandler != null) {
							mVideoHandler
									.sendEmptyMessage(1);
						}
					}
				}, 2 * 60 * 1000);
			} else if (mP2PType == 1) {
				// Type 1 answers an incoming call using the session ids from the intent; it marks
				// the peer online, and its watchdog is shorter at 60000 ms.
				drawChatWindow();
				isOnLine = true;
				SetInputState(R.string.chatonline);
				mSessionId = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID", 0);
				mChatP2PSessionId = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.CHAT_SESSION_ID", 0);

				// 内拨
				PtsWrapper.acceptSession(mBuddyUserName, mSessionId);

				if (mVideoTimer != null) {
					mVideoTimer.cancel();
					mVideoTimer = null;
				}
				mVideoTimer = new Timer();
				mVideoTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (mVideoHandler != null) {
							mVideoHandler
									.sendEmptyMessage(1);
						}
					}
				}, 1 * 60 * 1000);

			} else if (mP2PType == 2) {
				// Type 2 dials by phone. The dial flag stays set only while the peer is resolved
				// and its state is checked.
				SessionManager.setIschatavtypedial(true);

				BuddyInfo buddyInfo = mIBuddyService.queryByPhone(mBuddyPhone);
				if (buddyInfo != null
						&& buddyInfo.getBuddy_username() != null) {
					mBuddyUserName = buddyInfo.getBuddy_username();
					mBuddyNickName = buddyInfo.getBuddy_nickname();
					mBuddyImageId = buddyInfo.getBuddy_imageId();
					mBuddyId = buddyInfo.getId();

					// A stored buddy with a user name repeats the account-kind, display-name and
					// register-state checks that onCreate skipped for type 2.
					if (mBuddyUserName != null
							&& !SystemUtils.isSnsAccount(mBuddyUserName)) {
						isNewUserName = false;
					}

					mPeerDisplayname = getShowNick(mBuddyNickName);

					drawOutWaitView();

					int registerState = mIBuddyService.getBuddyState(mBuddyId);
					int registerPreState = mIBuddyService.getBuddyPrestate(mBuddyId);

					if (registerState == 0) {
						isContactsBuddy = true;
					} else if (registerState == 1) {
						if (registerPreState == 0) {
							isContactsBuddy = true;
						}

						isBuddy = true;
						// 注册用户且是buddy
						PtsWrapper.getUserInfo(mBuddyUserName, 1);
					} else {
						// 陌生人
						PtsWrapper.getUserInfo(mBuddyUserName, 2);
					}

					SessionManager.setIschatavtypedial(false);

					// An unregistered contact is looked up by phone instead of being called. A
					// blocked buddy gets a toast and the window closes. Otherwise the call starts
					// exactly as for type 0, with the same 2-minute watchdog.
					if (isContactsBuddy && !isBuddy) {
						PtsWrapper.find(mBuddyPhone);
					} else {
						// 是否是黑名单联系人
						if(mBuddyUserName != null
								&& mIBuddyService.isBlockBuddy(mBuddyUserName))
	                    {
							Toast.makeText(this, this.getString(R.string.buddy_block_message), Toast.LENGTH_SHORT).show();
							closeWindow();
	                    } else{
	                    	mChatP2PSessionId = SessionManager.startChatSession(
									1, true,
									1,
									SystemPreferencesUtils.getVedioMode(this, 1),
									mBuddyUserName, mBuddyNickName, null);

							PtsWrapper.startSession(mBuddyUserName,
									SystemPreferencesUtils.getVedioMode(this, 1),
									PreferencesUtils.getPhone(this), 1);

							if (mVideoTimer != null) {
								mVideoTimer.cancel();
								mVideoTimer = null;
							}
							mVideoTimer = new Timer();
							mVideoTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									if (mVideoHandler != null) {
										mVideoHandler
												.sendEmptyMessage(1);
									}
								}
							}, 2 * 60 * 1000);
	                    }
					}

				} else {
					// With no usable user name, the nickname comes from the stored record or,
					// failing that, from the phone, and a phone lookup is started.
					if (buddyInfo != null) {
						mBuddyNickName = buddyInfo.getBuddy_nickname();
					} else {
						mBuddyNickName = mBuddyPhone;
					}

					mPeerDisplayname = getShowNick(mBuddyNickName);

					drawOutWaitView();
					PtsWrapper.find(mBuddyPhone);
				}
			} else {
				Log.e("ChatWindowsActivity", "onCreate() p2p type error!!!");
			}

			// The display name is refreshed after the branches above, since they may have changed
			// the nickname.
			mPeerDisplayname = getShowNick(mBuddyNickName);
		} else {
			// Plain text chat shows only the chat window.
			drawChatWindow();
		}
	}

}
