/*
 * Runs one chatroom screen. It either asks for a random room or starts a session for the room
 * passed in the intent, then waits behind progress dialog 1093 until the session reaches status 2.
 * After that it shows a message list, an input box with an emotion grid, vote buttons and, for
 * video rooms, the peer's video drawn onto a surface. Broadcast intents drive the session steps,
 * while PtsWrapper callbacks deliver chat messages and raw frames, which go through mHandler or
 * straight to the surface. An inactivity check posted on mHandler broadcasts an auto-exit after
 * ten idle minutes, which opens a ten-second countdown. Every exit path ends in closeWindow, which
 * stops the session and finishes the activity.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.madhouse.android.ads.AdView;
import com.welvidor.imichat.adapter.ChatroomMessageListAdapter;
import com.welvidor.imichat.adapter.EmotionAapter;
import com.welvidor.imichat.entity.Chatroom;
import com.welvidor.imichat.entity.ChatroomMessage;
import com.welvidor.imichat.entity.UserContainer;
import com.welvidor.imichat.protocol.ChatroomBroadcastInfo;
import com.welvidor.imichat.protocol.ChatroomMessageInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.RoomInfo;
import com.welvidor.imichat.protocol.SessionInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.ui.MarqueeTextView;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.ui.RootRelative;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for view clicks, context menus, list scrolling and the
 * PtsWrapper message and video callbacks, so one instance holds all chat, session and video state.
 */
public class ChatroomWindowsActivity extends ListActivity implements
		View.OnCreateContextMenuListener, View.OnClickListener,
		PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		AbsListView.OnScrollListener {
	private static final String TAG = "ChatroomWindowsActivity";

	/**
	 * Codes passed to PtsWrapper.roomVote: 0 only asks for the current counts, which come back in
	 * VOTE_DONE, while 1 and 2 cast a flower or shoes vote for the room.
	 */
	private static final int CHATROOM_VOTE_GET = 0;
	private static final int CHATROOM_VOTE_FLOWER = 1;
	private static final int CHATROOM_VOTE_SHOES = 2;
	/**
	 * Request code for the member list screen; onActivityResult handles only this code, and
	 * closeWindow finishes that screen by it.
	 */
	private static final int REQUEST_CODE_LIST_MEMBER = 1;
	/**
	 * Item ids for the message context menu, matched by the switch in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ITEM_COPY = 0;
	private static final int CONTEXT_MENU_ITEM_SAYS_TO = 1;
	private static final int CONTEXT_MENU_ITEM_WHISPER_TO = 2;
	private static final int CONTEXT_MENU_ITEM_CALL = 3;
	private static final int CONTEXT_MENU_ITEM_VIEW = 4;
	private static final int CONTEXT_MENU_ITEM_ADD = 5;
	private static final int CONTEXT_MENU_ITEM_HIDE = 6;
	private static final int CONTEXT_MENU_ITEM_CANCEL_HIDE = 7;

	private EditText mMsgInputView;

	private String mSystemName;
	private String mSystemSay;
	private String mChatroomMe;
	private String mChatroomCompere;
	private String mChatroomSay;
	private String mChatroomISay;
	private String mChatroomSayTo;
	private String mChatroomISayTo;
	private String mChatroomWhisperTo;
	private String mChatroomIWhisperTo;
	/**
	 * Local user name, compared against each sender to decide whether a message is the user's own
	 * and whether it is addressed to them.
	 */
	private String mUserName;
	private IBuddyService mIBuddyService;

	/**
	 * Root layout height recorded on its first resize; later resizes compare against it to tell
	 * whether the soft keyboard is up.
	 */
	private int mOrientHeight;
	/**
	 * Message codes the resize listener sends to mHandler.
	 */
	private static final int SOTF_INPUT_SHOW = 0;
	private static final int SOTF_INPUT_HIDE = 1;

	private GridView mGridView;
	private InputMethodManager imm;
	private Timer mTimer;

	LinearLayout mTopView;
	LinearLayout mFullView;
	/**
	 * Session id from SessionManager for this room; -1 means none yet, and closeWindow resets it
	 * to -1 after stopping the session.
	 */
	private int mChatroomSessionId = -1;
	// 2: say to all, 1: say to one, 0: whisper
	private int mChatMessageType = 2;
	/**
	 * Last id passed to onCreateDialog; the waiting dialog's dismiss listener removes the dialog
	 * with this id.
	 */
	private int mDialogId;
	private SurfaceView mSurfaceViewNormal;
	private SurfaceView mSurfaceViewFull;
	/**
	 * Whichever of the normal or full surfaces currently receives the peer's frames; showViewStub
	 * switches it and the frame callback draws on it.
	 */
	private SurfaceView mSurfaceViewBuddy;
	/**
	 * Target of say-to or whisper messages; onActivityResult and the context menu set them, and
	 * the delete button clears them when the input is already empty.
	 */
	private String mUserNameSayTo = null;
	private String mNickNameSayTo = null;
	private Chatroom mChatroom;

	// 2: normal video window, 3: full-screen video window
	private int mWindowsType = 2;
	/**
	 * Only the declaration assigns this flag, so frame drawing, avResume and the video-size toggle
	 * all run with it true.
	 */
	private boolean isVideoOn = true;
	/**
	 * Set when no room came in the intent, so closeChatSession cancels the random-room request
	 * instead of the room entry.
	 */
	private boolean isEnteringIntoRamdomRoom = false;
	/**
	 * Becomes true once the first remote frame clears the logo; clicks on the video toggle its
	 * size only after that.
	 */
	private boolean isRemoteViewStarted = false;
	/** Chatroom message content list view */
	private ListView mList;
	/** Chatroom message content data list */
	private ArrayList<ChatroomMessage> items;
	/** Chatroom message content adapter */
	private ChatroomMessageListAdapter mMessageAdapter;

	private ProgressDialog mDialogChatroomWaiting = null;
	private Dialog mDialogExit = null;
	private AlertDialog mDialogAutoExit = null;
	private TimerTask mWaitingTimerTask;
	private PowerManager.WakeLock mWakelock = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	/**
	 * Counts shown on the flower and shoes buttons, replaced from each successful VOTE_DONE
	 * broadcast.
	 */
	private Integer mFlowerNum = 0;
	private Integer mShoesNum = 0;
	/**
	 * Message whose row opened the context menu; onContextItemSelected reads the target user and
	 * content from it.
	 */
	private ChatroomMessage mSelectChatroomMessage;
	/**
	 * Reason code from BUDDY_CALL_CONTROL, read when dialog 1096 is built to pick the kick-off
	 * text.
	 */
	private int mBuddyControlType;
	/**
	 * Mirrors the list's transcript mode so it is only changed when it differs; true means the
	 * list always scrolls to the newest row.
	 */
	private boolean isTranscriptMode = true;
	private TimerTask mAutoExitTimerTask;
	/**
	 * Seconds left in the auto-exit dialog; set to 10 and decremented once a second by the timer
	 * task.
	 */
	private Integer mAutoExitCountDown;
	private TextView mCountDownTextView;
	
	//ad
	private Timer adTimer;
	/**
	 * Holds the ad view added over the content; adHandler hides it.
	 */
	private LinearLayout adLayout;
	/**
	 * Handler bound to the thread that constructs the activity; message 0 from the ad timer hides
	 * the ad layout, so the timer thread never touches the view itself.
	 */
	private Handler adHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (null != adLayout) {
					adLayout.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	
	/**
	 * Width, height and frame-rate presets for three video sizes; getScreenWidth returns -1 on
	 * every call.
	 */
	static class Screen{
		public static final int MODE_MAX_WIDTH = 320;
		public static final int MODE_MAX_HEIGHT = 400;
		public static final int MODE_MAX_FPS = 3;
		
		public static final int MODE_MED_WIDTH = 240;
		public static final int MODE_MED_HEIGHT = 192;
		public static final int MODE_MED_FPS = 4;
		
		public static final int MODE_MIN_WIDTH = 160;
		public static final int MODE_MIN_HEIGHT = 128;
		public static final int MODE_MIN_FPS = 5;
		
		public static int getScreenWidth(){
			return -1;
		}
	}
	
	/**
	 * Delegates to the three-argument form with isNotResize set to true.
	 */
	protected void adjustInfoByViewSize(Context context, int chatMode) {
		adjustInfoByViewSize(context, chatMode, true);
	}
	
	protected void adjustInfoByViewSize(Context context, int chatMode, boolean isNotResize){
	}
	
	/**
	 * Time in milliseconds of the last key, touch or trackball event, also reset on resume, on
	 * relay connect and on pressing continue; the auto-exit check measures idle time from it.
	 */
	private long mLatestUserOPerationTime;
	/**
	 * Handler for UI work posted from callbacks and timers; onDestroy sets it to null, which is
	 * why every post checks it first.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate.");
		super.onCreate(savedInstanceState);
		// The handler and the auto-exit runnable must exist before anything posts to them, so they
		// are built before the session starts.
		initHandler();
		initAutoExitWatch();
		mIBuddyService = BuddyService.getInstance(this);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		Intent intent = getIntent();
		mSystemName = getString(R.string.chatroom_system_name);
		mSystemSay = getString(R.string.chatroom_system);
		mChatroomSay = getString(R.string.chatroom_say);
		mChatroomSayTo = getString(R.string.chatroom_say_to);
		mChatroomWhisperTo = getString(R.string.chatroom_whisper_to);
		mChatroomISay = getString(R.string.chatroom_i_say);
		mChatroomISayTo = getString(R.string.chatroom_i_say_to);
		mChatroomIWhisperTo = getString(R.string.chatroom_i_whisper_to);
		mChatroomMe = getString(R.string.chatroom_i);
		mChatroomCompere = getString(R.string.chatroom_compere);
		mUserName = PreferencesUtils.getUserName(this);

		mTimer = new Timer();
		items = new ArrayList<ChatroomMessage>();
		mMessageAdapter = new ChatroomMessageListAdapter(ChatroomWindowsActivity.this,
				R.layout.chatroom_msg_item, items);
		// The adapter wraps items directly, so adding to the adapter is what fills the list.
		setListAdapter(mMessageAdapter);
		mMessageAdapter.clear();
		mMessageAdapter.setNotifyOnChange(true);

		// A null room means random mode: the room is filled in later by GET_RANDOM_CHATROOM_DONE,
		// which starts the session exactly as the else branch does.
		mChatroom = (Chatroom) intent
				.getSerializableExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA");
		if (mChatroom == null) {
			// find a new room
			PtsWrapper.getRandomRoom();
			isEnteringIntoRamdomRoom = true;
		} else {
			// enter the given chatroom
			mChatroomSessionId = SessionManager.startChatSession(
					0, mChatroom.getType() != 4,
					1,
					SystemPreferencesUtils.getVedioMode(ChatroomWindowsActivity.this, 0),
					mChatroom.getName(), mChatroom.getNickName(), null);
			// A room type other than 4 asks SessionManager for a video session; the protocol
			// session is opened with the room name, the stored video mode and the local phone
			// number.
			PtsWrapper.startSession(mChatroom.getName(),
					SystemPreferencesUtils.getVedioMode(ChatroomWindowsActivity.this, 0), PreferencesUtils.getPhone(this),
					2);
		}
		// The actions cover the whole session: random room result, call and relay progress, chat
		// messages, votes, room broadcasts and the exit triggers.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welvidor.imichat.intent.action.GET_RANDOM_CHATROOM_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.ACCESS_FIN");
		filter.addAction("com.welvidor.imichat.intent.action.RELAY_FIN");
		filter.addAction("com.welvidor.imichat.intent.action.CALL_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.CHAT_RELAY");
		filter.addAction("com.welvidor.imichat.intent.action.CALL_CONTROL_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL");
		filter.addAction("com.welvidor.imichat.intent.action.ACCEPT_CALL_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.CHATROOM_MSG");
		filter.addAction("com.welvidor.imichat.intent.action.CHATROOM_MEMBER_NUM_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.VOTE_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.CHAT_OPTION");
		filter.addAction("com.welvidor.imichat.intent.action.ACCESS_DISCONNECT");
		filter.addAction("com.welvidor.imichat.intent.action.AUTO_EXIT");
		filter.addAction("com.welvidor.imichat.intent.action.CALL_SESSION");
		filter.addAction("com.welvidor.imichat.intent.action.RELAY_CONNECTED");
		filter.addAction("com.welvidor.imichat.intent.action.CHATROOM_BROADCAST");
		// Registered here and unregistered only in onDestroy, so broadcasts still arrive while the
		// screen is stopped; the receiver returns early once the activity is finishing.
		SystemUtils.registerReceiver(this, mIntentReceiver, filter);

		drawChatWindow();
		// waiting for entering the chatroom
		showDialog(1093);
		// Chat messages reach onRecvMessage through this listener; the video listener is set
		// separately in onResume.
		PtsWrapper.setMessageListener(this);
	}

	/**
	 * Draw the basic layout.
	 */

	private void drawChatWindow() {
		Log.i(TAG, "drawChatWindow.");
		// The ad layout is added to the window right after this content view is set.
		setContentView(R.layout.chatroom_windows);
		
		addAdViewLayout("YOUR_MADHOUSE_AD_ID");
		
		if (mChatroom != null) {
			TextView titleView = (TextView) findViewById(R.id.option_title);
			titleView.setText(mChatroom.getNickName());
		}

		// The full-screen views are looked up only for video sessions or in random mode, the same
		// condition showViewStub checks before using them.
		if (mChatroom == null
				|| SessionManager.isVideoChat(mChatroomSessionId)) {
			mSurfaceViewFull = (SurfaceView) findViewById(R.id.chatroom_header_img_full);
			mFullView = (LinearLayout) findViewById(R.id.full_view);
			mTopView = (LinearLayout) findViewById(R.id.chat_window_top);
		}

		showViewStub();

		mList = getListView();
		mList.setOnCreateContextMenuListener(this);
		mList.setOnScrollListener(this);

		mMsgInputView = (EditText) findViewById(R.id.message_input);
		// The watcher turns typed or inserted emotion codes into symbols as the text changes.
		mMsgInputView.addTextChangedListener(new Watcher());
		mGridView = (GridView) findViewById(R.id.emo_window);
		// Tapping the input shows the keyboard without forcing it and closes the emotion grid.
		mMsgInputView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "mMsgInputView,onClick");
				showSoftInput(false);
			}
		});

		// The hint starts as the plain I-say text; the delete button puts it back whenever the
		// say-to target is cleared.
		mMsgInputView.setHint(String.format(mChatroomISay, ""));
		// ADJUST_RESIZE makes the root layout shrink when the keyboard opens, which fires the
		// resize listener set up below.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		/** Emotion GridView adapter */
		mGridView.setAdapter(new EmotionAapter(this));
		/** Emotion GridView item listener */
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Inserts the clicked cell's symbol text at the cursor; the watcher then converts it,
			// since the insertion is longer than one letter.
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// 获取光标在edittext文本域中所在的位置
				int curpos = mMsgInputView.getSelectionStart();
				mMsgInputView.getText().insert(curpos,
						ChatEmotion.EMO_SYMBOLS[position]);
				mMsgInputView.invalidate();
			}
		});
		/** Emotion GridView item background drawable */
		mGridView.setSelector(R.drawable.chat_emotion_select);
		// The smile button shows or hides the emotion grid in place of the keyboard.
		ImageButton imgButton = (ImageButton) findViewById(R.id.chat_smile_button);
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleGridView();
			}
		});

		Button button = (Button) findViewById(R.id.chat_send_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = mMsgInputView.getText().toString();
				// Every U+FFFC object replacement character in the text is turned into a space
				// before sending, e.g. "a", U+FFFC, "b" is sent as "a b".
				char[] mcs = message.toCharArray();
				int length = mcs.length;
				for (int i = 0; i < length; i++) {
					if ('\uFFFC' == mcs[i]) {
						// replace object replacement characters with spaces
						message = message.replace(mcs[i], ' ');
					}
				}
				Log.i(TAG, "MSG = " + message);
				// Only non-empty text is sent; the keyboard and grid close first, and the box is
				// cleared after the message has been echoed into the list.
				if (message != null && message.length() > 0) {
					hideSoftInput();
					hideGridView();
					showTopView();
					sendMessage(message);
					mMsgInputView.setText(null);
				}
			}
		});

		// With text present the delete button clears it; with an empty box it clears the say-to
		// target instead, going back to type 2 and the default hint.
		ImageButton delButton = (ImageButton) findViewById(R.id.chatmessage_del);
		delButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = mMsgInputView.getText().toString();
				if (message != null && message.length() > 0) {
					mMsgInputView.setText(null);
				} else {
					mChatMessageType = 2;
					mUserNameSayTo = null;
					mNickNameSayTo = null;
					mMsgInputView.setHint(String.format(mChatroomISay, ""));
				}
			}
		});

		// The vote buttons exist only in some layouts, hence the null checks; each one sends a
		// vote for the current room, and the new counts arrive in VOTE_DONE.
		Button flowerButton = (Button) findViewById(R.id.chat_header_flower);
		if (flowerButton != null) {
			flowerButton.setText(mFlowerNum.toString());
			flowerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PtsWrapper.roomVote(mChatroom.getName(),
							CHATROOM_VOTE_FLOWER);
				}
			});
		}

		Button shoesButton = (Button) findViewById(R.id.chat_header_shoes);
		if (shoesButton != null) {
			shoesButton.setText(mShoesNum.toString());
			shoesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PtsWrapper.roomVote(mChatroom.getName(),
							CHATROOM_VOTE_SHOES);
				}
			});
		}

		// UI changes when SoftInput show or hide
		RootRelative layout = (RootRelative) findViewById(R.id.chatroom_window_rootview);
		// The first resize records the full height; later, a height equal to it means the keyboard
		// closed and any other height means it opened, e.g. 800 then 480 sends SOTF_INPUT_SHOW.
		layout.setOnResizeListener(new RootRelative.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Log.i(TAG, "h::" + h + ">>>oldh::" + oldh);
				if (oldh == 0) {
					mOrientHeight = h;
				} else {
					if (h == mOrientHeight) {
						mHandler.sendEmptyMessage(SOTF_INPUT_HIDE);
					} else {
						mHandler.sendEmptyMessage(SOTF_INPUT_SHOW);
					}
				}
			}
		});
		// The logo drawable stays on the video surface until the first remote frame clears it.
		showImiChatLogo();
	}

	private void showViewStub() {
		showViewStub(true);
	}

	// switch the buddy video surface between normal and full-screen size
	private void showViewStub(boolean isNotResize) {
		Log.i(TAG, "showViewStub: " + isNotResize);
		// Only video sessions, or random mode before the room is known, have the video views this
		// method uses.
		if (mChatroom == null
				|| SessionManager.isVideoChat(mChatroomSessionId)) {
			// Type 2 shows the small surface at 240 by 192 dp above the chat; type 3 goes full
			// screen, hides the chat top and uses the full surface at 320 by 400 dp.
			if (mWindowsType != 3) {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mFullView.setVisibility(View.GONE);
				mSurfaceViewFull.setVisibility(View.INVISIBLE);
				mTopView.setVisibility(View.VISIBLE);

				if (mSurfaceViewNormal == null) {
					mSurfaceViewNormal = (SurfaceView) findViewById(R.id.chatroom_header_img_normal);
				}

				mSurfaceViewNormal.setVisibility(View.VISIBLE);
				mBuddyVideoWidth = SystemUtils.Dip2Px(this, 240);
				mBuddyVideoHeight = SystemUtils.Dip2Px(this, 192);
				mSurfaceViewBuddy = mSurfaceViewNormal;
				// The surface's own layout params are changed to the new pixel size.
				ViewGroup.LayoutParams ltparams = mSurfaceViewBuddy
						.getLayoutParams();
				ltparams.width = mBuddyVideoWidth;
				ltparams.height = mBuddyVideoHeight;
				mSurfaceViewBuddy.setOnClickListener(this);

				// If a frame was already received, it is redrawn at once on the new surface so the
				// switch does not leave the surface blank until the next frame.
				if (mRemoteRGB != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Synchronizes on the shared frame bitmap while drawing from it.
							synchronized (mRemoteRGB) {
								Canvas cvs = mSurfaceViewBuddy.getHolder()
										.lockCanvas();
								if (cvs == null) {
									Log.e(TAG, "canvas is busy.");
								} else {
									// The source rectangle starts at mStartx and mStarty, is
									// mDataWidth by mDataHeight, and is scaled to fill the whole
									// surface.
									cvs.drawBitmap(mRemoteRGB, new Rect(
											mStartx, mStarty, mStartx + mDataWidth,
											mStarty + mDataHeight), new Rect(0, 0,
											mBuddyVideoWidth, mBuddyVideoHeight),
											null);
									mSurfaceViewBuddy.getHolder()
											.unlockCanvasAndPost(cvs);
								}
							}
						}
					});
				}
				
			} else {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mSurfaceViewNormal.setVisibility(View.INVISIBLE);
				mTopView.setVisibility(View.INVISIBLE);
				mFullView.setVisibility(View.VISIBLE);

				mSurfaceViewFull.setVisibility(View.VISIBLE);
				mSurfaceViewBuddy = mSurfaceViewFull;
				mSurfaceViewBuddy.setOnClickListener(this);
				mBuddyVideoWidth = SystemUtils.Dip2Px(this, 320);
				mBuddyVideoHeight = SystemUtils.Dip2Px(this, 400);

				if (mRemoteRGB != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							synchronized (mRemoteRGB) {
								if (mLandscapeBitmap != null) {
									mLandscapeBitmap.recycle();
								}
								// In full screen the cropped region is rotated 90 degrees by
								// mLandscapeMatrix into a new bitmap; the previous rotated bitmap
								// is recycled first.
								mLandscapeBitmap = Bitmap.createBitmap(
										mRemoteRGB, mStartx, mStarty,
										mDataWidth, mDataHeight,
										mLandscapeMatrix, true);
								Canvas cvs = mSurfaceViewBuddy.getHolder()
										.lockCanvas();
								if (cvs == null) {
									Log.e(TAG, "canvas is busy.");
								} else {
									cvs.drawBitmap(mLandscapeBitmap, null,
											new Rect(0, 0, mBuddyVideoWidth,
													mBuddyVideoHeight), null);
									mSurfaceViewBuddy.getHolder()
											.unlockCanvasAndPost(cvs);
								}
							}
						}
					});
				}
			}
		}
	}

	private void hideTopView() {
		if (mTopView != null) {
			mTopView.setVisibility(View.GONE);
		}
	}

	/**
	 * The top view reappears after 500 ms, and the grid is checked again inside the runnable, so
	 * it stays hidden if the grid opened in the meantime.
	 */
	private void showTopView() {
		if (mTopView != null && mGridView.isShown() == false) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mTopView != null && mGridView.isShown() == false) {
						mTopView.setVisibility(View.VISIBLE);
					}

				}
			}, 500);
		}
	}

	/**
	 * Opening the grid hides the top view and keyboard first and shows the grid 50 ms later;
	 * closing it brings the top view back through the delayed showTopView.
	 */
	private void toggleGridView() {
		if (mGridView.isShown() == false) {
			hideTopView();
			hideSoftInput();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mGridView.setVisibility(View.VISIBLE);
				}
			}, 50);
		} else {
			mGridView.setVisibility(View.GONE);
			showTopView();

		}
	}

	private void hideGridView() {
		mGridView.setVisibility(View.GONE);
	}

	private void hideSoftInput() {
		imm.hideSoftInputFromWindow(mMsgInputView.getWindowToken(), 0);
	}

	/**
	 * With bForced the keyboard is toggled with SHOW_FORCED, as after picking a member from the
	 * list; otherwise it is requested for the input box.
	 */
	private void showSoftInput(boolean bForced) {
		hideGridView();
		if (bForced) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
		} else {
			imm.showSoftInput(mMsgInputView, 0);
		}

	}

	/**
	 * Toggle the peer's video between normal and full-screen size.
	 */
	private void onClickBuddyVideo() {
		// Entering full screen hides the keyboard and the input; leaving it shows the input again.
		// The new type is applied to the views and then passed to PtsWrapper as the remote video
		// mode.
		if (mWindowsType == 3) {
			mWindowsType = 2;
			mMsgInputView.setVisibility(View.VISIBLE);
		} else {
			mWindowsType = 3;
			if(getCurrentFocus() != null){
				hideSoftInput();
			}
			mMsgInputView.setVisibility(View.INVISIBLE);
		}
		showViewStub(false);
		PtsWrapper.setRemoteVideoMode(mWindowsType);
	}

	/**
	 * Queries the counts with vote code 0 and reschedules itself every two minutes; onDestroy
	 * removes the runnable and drops the handler to end the loop.
	 */
	private void getMemberAndVoteNum() {
		Log.d(TAG, "getMemberAndVoteNum,mChatroom =" + mChatroom.toString()
				+ "," + mChatroom.getNickName() + "," + mChatroom.getName());
		PtsWrapper.roomVote(mChatroom.getName(), CHATROOM_VOTE_GET);
		// schedule the next refresh in two minutes
		if (mHandler != null) {
			mHandler.postDelayed(mGetMemberAndVoteNumRunnable, 120000L);
		}
	}

	/**
	 * Kept in a field so onDestroy can remove the pending post by reference.
	 */
	Runnable mGetMemberAndVoteNumRunnable = new Runnable() {

		@Override
		public void run() {
			getMemberAndVoteNum();
		}
	};

	/**
	 * Dispatches on the action string; each branch checks the session status or room name before
	 * acting, so broadcasts for other sessions or rooms are ignored.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.toString());
			// Broadcasts that arrive after the activity started finishing are ignored.
			if (isFinishing() == true) {
				return;
			}
			String action = intent.getAction();
			if ("com.welvidor.imichat.intent.action.GET_RANDOM_CHATROOM_DONE".equals(action)) {
				Log.i(TAG, "ACTION_GET_RANDOM_CHATROOM_DONE: " + intent);
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// Result 1 means the room can take the user; the room fields are copied from
				// RoomInfo and the session is started the same way onCreate does for a given room.
				if (result == 1) {
					// Chatroom limit is not full than you can go to this one
					RoomInfo roominfo = (RoomInfo) intent
							.getParcelableExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA");

					mChatroom = new Chatroom();
					mChatroom.setId(-1);
					mChatroom.setName(roominfo.getRoomUid());
					mChatroom.setNickName(roominfo.getRoomNick());
					mChatroom.setCount(roominfo.getOnlineNum());
					mChatroom.setMaxCount(roominfo.getMaxNum());
					mChatroom.setType(roominfo.getType());
					isEnteringIntoRamdomRoom = false;

					TextView titleView = (TextView) findViewById(R.id.option_title);
					titleView.setText(mChatroom.getNickName());
					// create video call session here
					mChatroomSessionId = SessionManager.startChatSession(
							0,
							mChatroom.getType() == 4 ? false : true,
							1, SystemPreferencesUtils.getVedioMode(ChatroomWindowsActivity.this, 0),
							mChatroom.getName(), mChatroom.getNickName(), null);
					PtsWrapper.startSession(mChatroom.getName(),
							SystemPreferencesUtils.getVedioMode(ChatroomWindowsActivity.this, 0),
							PreferencesUtils.getPhone(ChatroomWindowsActivity.this),
							2);
				} else {
					Toast.makeText(context, R.string.chatroom_limit_full,
							Toast.LENGTH_LONG).show();
					closeWindow();
				}
			} else if ("com.welvidor.imichat.intent.action.CALL_DONE".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// Failures matter only while the session status is 1. Errors 6, 11 and 36 pick
				// their own toast and any other shows the connecting-failure toast; every case
				// then runs closeChatSession, which closes the window.
				if (result != 1) {
					if (SessionManager.getStatus(mChatroomSessionId) == 1) {
						int errorId = intent.getIntExtra(
								"com.welvidor.imichat.intent.extra.ERROR_ID", 100);
						switch (errorId) {
						case 6:
							Toast.makeText(
									context,
									R.string.message_prompt_chatroom_other_exit,
									Toast.LENGTH_LONG).show();
							break;
						case 11:
							Toast.makeText(context,
									R.string.message_prompt_prohibit_enter_chatroom,
									Toast.LENGTH_LONG).show();
							break;
						case 36:
							Toast.makeText(context,
									R.string.chatroom_limit_full,
									Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(context,
									R.string.message_prompt_connecting_failure,
									Toast.LENGTH_LONG).show();
							break;
						}
						
						closeChatSession();
					} else {
						Log.e(TAG, "==> p2p session  error, no need handle at this");
					}
				}

			} else if ("com.welvidor.imichat.intent.action.ACCEPT_CALL_DONE".equals(action)) {
				/*
				 * do nothing !
				 */

			} else if ("com.welvidor.imichat.intent.action.CALL_SESSION".equals(action)) {
				// Only a session with the room itself counts. At status 1 a video room goes on to
				// connect the relay, while a text room moves straight to status 2 and drops the
				// waiting dialog.
				SessionInfo sessionInfo = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.SESSION_DATA");
				if (mChatroom != null
						&& sessionInfo.getPeerUsername().equals(
								mChatroom.getName())) {
					if (SessionManager.getStatus(mChatroomSessionId) == 1) {
						if (SessionManager.isVideoChat(mChatroomSessionId)) {
							Log.e(TAG, "Connect Relay in chatroom Session");
							PtsWrapper.connectRelay(false);
						} else {
							SessionManager.setStatus(mChatroomSessionId, 2);
							if (mDialogChatroomWaiting != null) {
								dismissDialog(1093);
							}
						}

					}
				}
			} else if ("com.welvidor.imichat.intent.action.RELAY_CONNECTED".equals(action)) {
				// For video rooms the room counts as entered here: the idle clock resets, the
				// auto-exit watch and the two-minute vote refresh start, status becomes 2 and the
				// waiting dialog goes away.
				if (SessionManager.getStatus(mChatroomSessionId) == 1) {
					if (SessionManager.isVideoChat(mChatroomSessionId)) {

						mLatestUserOPerationTime = System.currentTimeMillis();
						startAutoExitWatch();
						getMemberAndVoteNum();
						SessionManager.setStatus(mChatroomSessionId, 2);
						if (mDialogChatroomWaiting != null) {
							dismissDialog(1093);
						}
					}

				}
			} else if ("com.welvidor.imichat.intent.action.CALL_CONTROL_DONE".equals(action)) {
				// CALL_CONTROL_DONE closes the window only when the session status is 3, clearing
				// the hidden users first.
				if (SessionManager.getStatus(mChatroomSessionId) == 3) {
					UserContainer.getInstance().clearHideOnes();
					closeWindow();
				}
			} else if ("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL".equals(action)) {
				// A control message from this session's peer while connected shows dialog 1096,
				// whose text depends on the RCL_TYPE stored here.
				String peerUserName = intent
						.getStringExtra("com.welvidor.imichat.intent.extra.RCL_USERNAME");
				if (peerUserName.equals(
						SessionManager.getUserName(mChatroomSessionId))
						&& SessionManager.isConnected(mChatroomSessionId)) {
					Log.i(TAG, "==> peer closed session!!!");
					mBuddyControlType = intent.getIntExtra(
							"com.welvidor.imichat.intent.extra.RCL_TYPE", 0);

					showDialog(1096);
				}
			} else if ("com.welvidor.imichat.intent.action.CHATROOM_MSG".equals(action)) {
				// handle chatroom message
				ChatroomMessageInfo chatroomMsg = (ChatroomMessageInfo) intent
						.getSerializableExtra("com.welvidor.imichat.intent.extra.CHAT_MSG_DATA");
				recvMessage(chatroomMsg);
			} else if ("com.welvidor.imichat.intent.action.VOTE_DONE".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					// A successful vote result carries both counts, which replace the button
					// texts; any other result shows the vote-full toast.
					mFlowerNum = intent.getIntExtra(
							"com.welvidor.imichat.intent.extra.VOTE_FLOWER_NUM", 0);
					mShoesNum = intent.getIntExtra(
							"com.welvidor.imichat.intent.extra.VOTE_SHOES_NUM", 0);
					Button flowerButton = (Button) findViewById(R.id.chat_header_flower);
					Button shoesButton = (Button) findViewById(R.id.chat_header_shoes);
					if (flowerButton != null && shoesButton != null) {
						flowerButton.setText(mFlowerNum.toString());
						shoesButton.setText(mShoesNum.toString());
					}
				} else {
					Toast.makeText(context, R.string.chatroom_vote_full,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.welvidor.imichat.intent.action.ACCESS_DISCONNECT".equals(action)) {
				// Losing the access server closes the session at once, whatever its status.
				Toast.makeText(context,
						R.string.as_closed_insession_prompt_content,
						Toast.LENGTH_LONG).show();
				closeChatSession();
			} else if ("com.welvidor.imichat.intent.action.RELAY_FIN".equals(action)) {
				Log.d(TAG, "[Relay] ACTION_RELAY_CLOSED Processing");
				// The relay ending closes the session only if it was connected.
				if (SessionManager.isConnected(mChatroomSessionId)) {
					Toast.makeText(context,
							R.string.message_prompt_chatroom_other_exit,
							Toast.LENGTH_LONG).show();
					closeChatSession();
				}
			} else if ("com.welvidor.imichat.intent.action.AUTO_EXIT".equals(action)) {
				// AUTO_EXIT is sent by the idle check in initAutoExitWatch and starts the
				// ten-second countdown.
				startAutoExitProcess();
			} else if ("com.welvidor.imichat.intent.action.CHATROOM_BROADCAST"
					.equals(action)) {
				// recv chatroom broadcast
				ChatroomBroadcastInfo broadcastInfo = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.CHATROOM_BROADCAST_DATA");
				if (broadcastInfo == null) {
					return;
				}
				Log.d(TAG,
						"ACTION_CHATROOM_BROADCAST , uid = "
								+ broadcastInfo.getRoomUid() + "message = "
								+ broadcastInfo.getMessage());
				// Broadcasts for this room with non-empty text scroll in the notice line; those
				// for other rooms are dropped.
				if (mChatroom != null
						&& broadcastInfo.getRoomUid().equals(
								mChatroom.getName()) == true) {
					String msg = broadcastInfo.getMessage();
					MarqueeTextView noticeView = (MarqueeTextView) findViewById(R.id.chatroom_notice_line);
					if (noticeView != null && msg != null && !msg.equals("")) {
						noticeView.setMarqueeText(msg);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatroom_header_img_normal:
		case R.id.chatroom_header_img_full:

			// The size toggle works only after the first remote frame has cleared the logo.
			if (isVideoOn && isRemoteViewStarted) {
				onClickBuddyVideo();
			}
			break;
		}
	}

	private void addMesssage2List(String senderUserName, String senderNick,
			boolean isSystem, boolean isServer, boolean isMe, boolean isSayToMe,
			String info, String content, String time) {
		// Sending one's own message turns auto-scroll back on, so the new line is brought into
		// view even if the user had scrolled up.
		if (isMe == true && isTranscriptMode == false) {
			mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			Log.d(TAG, "set TRANSCRIPT_MODE_ALWAYS_SCROLL");
			isTranscriptMode = true;
		}
		ChatroomMessage mMessage = new ChatroomMessage(senderUserName,
				senderNick, isSystem, isServer, isMe, isSayToMe, info, content,
				time);
		if (content != null) {
			// The content is also kept as span text with emotion symbols for display.
			mMessage.setSsContent(ChatEmotion.string2Symbol(this, content));
		}
		mMessageAdapter.add(mMessage);
		mMessageAdapter.setNotifyOnChange(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps out in order: full-screen video returns to normal size, an open grid closes,
		// otherwise exit confirmation dialog 1043 opens. Other keys, and repeats, return false.
		boolean handle = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (mWindowsType == 3) {
				// 点击全屏对方视频时，点击back为预览视频，小窗口
				onClickBuddyVideo();
				handle = true;
			} else {
				GridView grid = (GridView) findViewById(R.id.emo_window);
				if (grid != null && grid.isShown()) {
					grid.setVisibility(View.GONE);
					showTopView();
					handle = true;
				} else {
					// ask whether to leave the chatroom
					showDialog(1043);
					handle = true;
				}
			}
		}
		return handle;
	}

	/**
	 * Closes the protocol session, then clears the hidden users if connected or, if not yet
	 * connected, cancels the pending random-room or room-entry request. Status is set to 0 before
	 * closeWindow stops the session.
	 */
	private void closeChatSession() {
		Log.i(TAG, "closeChatSession.");
		PtsWrapper.closeSession(SessionManager.getUserName(mChatroomSessionId));
		if (SessionManager.isConnected(mChatroomSessionId)) {
			UserContainer.getInstance().clearHideOnes();
		} else {
			if(isEnteringIntoRamdomRoom){
				PtsWrapper.cancelRamdomChatroom();
				isEnteringIntoRamdomRoom = false;
			}else{
				PtsWrapper.cancelEnterChatroom();
			}
		}			
		
		SessionManager.setStatus(mChatroomSessionId, 0);
		closeWindow();
	}

	/**
	 * Send chatroom message
	 * 
	 * @param message
	 */
	private void sendMessage(String message) {
		// The message is sent with the current type and target; the local echo uses the I-form
		// matching the type, or plain I-say when no target nickname is set.
		if (message != null && message.length() > 0) {
			PtsWrapper.sendChatMsg(mChatroom.getName(), message,
					mChatMessageType, mUserNameSayTo);

			// 画出消息框里的内容。
			String info;
			if (mChatMessageType == 1
					&& mNickNameSayTo != null) {
				info = String.format(mChatroomISayTo,
						checkNickName(mUserNameSayTo, mNickNameSayTo), "");
			} else if (mChatMessageType == 0
					&& mNickNameSayTo != null) {
				info = String.format(mChatroomIWhisperTo,
						checkNickName(mUserNameSayTo, mNickNameSayTo), "");
			} else {
				info = String.format(mChatroomISay, "");
			}
			addMesssage2List(mUserName, mChatroomMe, false, false, true, false,
					info, message, TimeUtils.getCurrentTime());
		}
	}

	/**
	 * Process message from the chatroom
	 * 
	 * @param chatroomMsg
	 */
	private void recvMessage(ChatroomMessageInfo chatroomMsg) {
		// filt server messge with room name
		if (chatroomMsg == null || mChatroom == null
				|| chatroomMsg.getPeerUsername() == null
				|| chatroomMsg.getRoomUid().equals(mChatroom.getName()) == false) {
			return;
		}
		// Sender flags: the system name marks system lines, the room name marks the host, whom
		// checkNickName shows as compere, and the own user name marks the user's own lines.
		boolean isSayToMe = false;
		boolean isSystem = chatroomMsg.getPeerUsername().equals(mSystemName);
		boolean isServer = chatroomMsg.getPeerUsername().equals(
				mChatroom.getName());
		boolean isMe = chatroomMsg.getPeerUsername().equals(mUserName);
		if (chatroomMsg != null && chatroomMsg.getMessage() != null
				&& chatroomMsg.getMessage().length() > 0
				&& chatroomMsg.getPeerUsername() != null) {
			String message = chatroomMsg.getMessage();
			String info;
			// Messages from users hidden through the context menu are not added.
			if (UserContainer.getInstance().isHideOne(
					chatroomMsg.getPeerUsername())) {
				return;
			}

			// the message is addressed to me
			String objUsername = chatroomMsg.getObjName();
			if (objUsername != null && objUsername.equals(mUserName)) {
				isSayToMe = true;

			}
			int msgType = chatroomMsg.getMsgType();

			// The sender's nickname is normalized by checkNickName before it goes into the info
			// text.
			chatroomMsg.setNickname(checkNickName(
					chatroomMsg.getPeerUsername(), chatroomMsg.getNickname()));

			// Type 1 with a target uses the say-to text, type 0 with a target uses whisper, a
			// system sender uses the system text, and anything else plain say; own messages use
			// the I-forms naming only the target.
			if (msgType == 1 && objUsername != null) {
				// 如果 name = me , 说 nick 对 后面说
				if (isMe) {
					info = String.format(
							mChatroomISayTo,
							checkNickName(objUsername,
									chatroomMsg.getObjnick()), "");
				} else {
					info = String.format(
							mChatroomSayTo,
							chatroomMsg.getNickname(),
							checkNickName(objUsername,
									chatroomMsg.getObjnick()), "");
				}
			} else if (msgType == 0
					&& objUsername != null) {
				if (isMe) {
					info = String.format(
							mChatroomIWhisperTo,
							checkNickName(objUsername,
									chatroomMsg.getObjnick()), "");
				} else {
					info = String.format(
							mChatroomWhisperTo,
							chatroomMsg.getNickname(),
							checkNickName(objUsername,
									chatroomMsg.getObjnick()), "");
				}
			} else if (chatroomMsg.getPeerUsername().equals(mSystemName)) {
				info = String.format(mSystemSay, "");
			} else {
				if (isMe) {
					info = String.format(mChatroomISay, "");
				} else {
					info = String.format(mChatroomSay,
							chatroomMsg.getNickname(), "");
				}
			}
			addMesssage2List(chatroomMsg.getPeerUsername(),
					chatroomMsg.getNickname(), isSystem, isServer, isMe,
					isSayToMe, info, message, TimeUtils.getCurrentTime());
		}
	}

	/**
	 * The own user shows as me and the room name as compere. A nickname that PhoneUtils treats as
	 * a mobile number is cut to its last four digits. An empty nickname falls back to the user
	 * name cut to its last four characters, e.g. abc123456 becomes 3456.
	 */
	private String checkNickName(String userName, String nickName) {
		String nameString;
		if (userName.equals(mUserName)) {
			nameString = getString(R.string.chatroom_me);
		} else if (userName.equals(mChatroom.getName())) {
			nameString = mChatroomCompere;
		} else {
			if (PhoneUtils.isMobileNumber(nickName)) {
				nickName = nickName.substring(nickName.length() - 4);
			}
			if (nickName == null || nickName.length() == 0) {
				nickName = userName;
				if (nickName != null && nickName.length() > 4) {
					nickName = nickName.substring(nickName.length() - 4);
				}
			}
			nameString = nickName;
		}
		return nameString;
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart.");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume.");
		super.onResume();
		// The activity becomes the video listener on every resume, and avPause in onPause stops
		// frames while it is hidden.
		PtsWrapper.setVideoListener(this);
		if (isVideoOn) {
			PtsWrapper.avResume();
		}
		// The wake lock and keyguard override are taken on resume and released in onStop, so the
		// screen stays on and unlocked only while the chat is shown.
		if (mWakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakelock = pm.newWakeLock(
					(PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.SCREEN_DIM_WAKE_LOCK),
					"ChatroomWindowsActivity");
			mWakelock.acquire();
		}
		if (mKeyguardLock == null) {
			KeyguardManager keyguardService = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = keyguardService.newKeyguardLock("ChatroomWindowsActivity");
			mKeyguardLock.disableKeyguard();
		}
		// Returning to the screen counts as user activity for the idle check.
		mLatestUserOPerationTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause.");
		PtsWrapper.avPause();
		hideSoftInput();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop.");
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy.");
		// Releases the receiver, the pending handler posts and the frame bitmaps; with mHandler
		// null, later posts from callbacks and timers are skipped by their null checks.
		unregisterReceiver(mIntentReceiver);
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mHandler != null) {

			mHandler.removeCallbacks(mAutoExitCheckRunnable);
			mHandler.removeCallbacks(mGetMemberAndVoteNumRunnable);
			mHandler = null;
		}
		if (mRemoteRGB != null) {
			mRemoteRGB.recycle();
			mRemoteRGB = null;
			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;
		}
		if (mLandscapeBitmap != null) {
			mLandscapeBitmap.recycle();
			mLandscapeBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(TAG, "onActivityResult.");
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LIST_MEMBER:
				// The member list returns the chosen member; without one the previous target is
				// kept.
				FoundMemberInfo foundMemberInfo = (FoundMemberInfo) data
						.getParcelableExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA");
				if (foundMemberInfo != null
						&& foundMemberInfo.getUsername() != null) {
					mUserNameSayTo = foundMemberInfo.getUsername();
					mNickNameSayTo = foundMemberInfo.getUsernick();
				}
				// Option 0 sets say-to and option 1 sets whisper, with me as the sender in the
				// hint; in both cases the keyboard is then forced open.
				int optionId = data.getIntExtra(
						"com.welvidor.imichat.intent.extra.CHAT_OPTION", -1);
				String info;

				if (optionId == 0) {
					mChatMessageType = 1;
					info = String.format(mChatroomSayTo, mChatroomMe,
							checkNickName(mUserNameSayTo, mNickNameSayTo), "");
					mMsgInputView.setHint(info);
				} else if (optionId == 1) {
					mChatMessageType = 0;
					info = String.format(mChatroomWhisperTo, mChatroomMe,
							checkNickName(mUserNameSayTo, mNickNameSayTo), "");
					mMsgInputView.setHint(info);
				}
				showSoftInput(true);
				break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onCreateContextMenu");
		AdapterView.AdapterContextMenuInfo adapterMenuInfo;
		// Menus from views other than list rows carry no adapter info and are skipped.
		try {
			adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// The row's message is stored for onContextItemSelected, which runs later.
		mSelectChatroomMessage = mMessageAdapter
				.getItem(adapterMenuInfo.position);
		String username = mSelectChatroomMessage.getUserName();
		String usernick = mSelectChatroomMessage.getNickName();
		menu.add(Menu.NONE, CONTEXT_MENU_ITEM_COPY, Menu.NONE,
				R.string.menu_chatroom_member_copy);
		// 如果是系统的只能拷贝。不能点击，自己只有拷贝。不能点击。
		if (username.equals(mSystemName) || username.equals(mUserName)) {
			return;
		}

		// Other users get say-to and whisper; the room itself stops there, and everyone else also
		// gets call, hide or unhide, and view and add for sns accounts.
		int length = usernick.length();
		if (PhoneUtils.isMobileNumber(usernick)) {
			usernick = usernick.substring(length - 4);
		}
		menu.setHeaderTitle(usernick);
		menu.add(Menu.NONE, CONTEXT_MENU_ITEM_SAYS_TO, Menu.NONE,
				R.string.menu_chatroom_member_say_to);
		menu.add(Menu.NONE, CONTEXT_MENU_ITEM_WHISPER_TO, Menu.NONE,
				R.string.menu_chatroom_member_whisper_to);
		if (username.equals(mChatroom.getName())) {
			return;
		}
		menu.add(Menu.NONE, CONTEXT_MENU_ITEM_CALL, Menu.NONE,
				R.string.menu_chatroom_member_call);
		if (SystemUtils.isSnsAccount(username)) {
			// and menu item "view" if snsAccount
			menu.add(Menu.NONE, CONTEXT_MENU_ITEM_VIEW, Menu.NONE,
					R.string.menu_chatroom_member_view);
			menu.add(Menu.NONE, CONTEXT_MENU_ITEM_ADD, Menu.NONE,
					R.string.menu_chatroom_member_add);
		}
		if (!UserContainer.getInstance().isHideOne(username)) {
			menu.add(Menu.NONE, CONTEXT_MENU_ITEM_HIDE, Menu.NONE,
					R.string.menu_chatroom_member_hide);
		}
		else{
			menu.add(Menu.NONE, CONTEXT_MENU_ITEM_CANCEL_HIDE, Menu.NONE,
					R.string.menu_chatroom_member_cancel_hide);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected!");
		String username = mSelectChatroomMessage.getUserName();
		String usernick = mSelectChatroomMessage.getNickName();
		String DateTime;
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_COPY:
			// Copies the raw message text, not its symbol form.
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(mSelectChatroomMessage.getContent()); // 复制

			return true;
		case CONTEXT_MENU_ITEM_SAYS_TO:
			if (username == null || usernick == null) {
				return true;
			}
			// Say-to sets type 1 and the target, then shows the target in the hint and opens the
			// keyboard.
			mUserNameSayTo = username;
			mNickNameSayTo = usernick;
			mChatMessageType = 1;
			String info = String.format(mChatroomISayTo,
					checkNickName(mUserNameSayTo, mNickNameSayTo), "");
			mMsgInputView.setHint(info);
			showSoftInput(false);
			return true;
		case CONTEXT_MENU_ITEM_WHISPER_TO:
			if (username == null || usernick == null) {
				return true;
			}
			mUserNameSayTo = username;
			mNickNameSayTo = usernick;
			mChatMessageType = 0;
			info = String.format(mChatroomIWhisperTo,
					checkNickName(mUserNameSayTo, mNickNameSayTo), "");
			mMsgInputView.setHint(info);
			showSoftInput(false);
			return true;
		// Records a usage event, then either shows blocked dialog 1037 or opens a video chat
		// window with the member.
		case CONTEXT_MENU_ITEM_CALL:
			DateTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(this, DateTime,
					"010011", mChatroom.getType() == 4 ? "5" : "6");
			if (mIBuddyService.isBlockBuddy(username)) {
				// buddy is blocked
				showDialog(1037);
			} else {
				Intent intent = new Intent(this, ChatWindowsActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", username);
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", usernick);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			return true;
		case CONTEXT_MENU_ITEM_VIEW:
			// view profile
			DateTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(this, DateTime,
					"010005",
					mChatroom.getType() == 4 ? "9" : "10");
			Intent friendProfile = new Intent(this, OtherProfileActivity.class);
			friendProfile.putExtra("username", username);
			startActivity(friendProfile);
			return true;
		case CONTEXT_MENU_ITEM_ADD:
			// invite as buddy
			DateTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(this, DateTime,
					"010014",
					mChatroom.getType() == 4 ? "4" : "5");
			Intent intentInviteMember = new Intent(this, MemberInviteActivity.class);
			intentInviteMember.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", username);
			intentInviteMember.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", usernick);
			startActivity(intentInviteMember);
			return true;
		case CONTEXT_MENU_ITEM_HIDE:
			DateTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(this, DateTime,
					"010016", DateTime);
			// hide messages from this member
			FoundMemberInfo hideOne = new FoundMemberInfo();
			// Hidden users are kept in the shared UserContainer, and recvMessage drops their later
			// messages; the rows are redrawn after the change.
			hideOne.setUsername(username);
			hideOne.setNickname(mSelectChatroomMessage.getNickName());
			UserContainer.getInstance().addOne(hideOne);

			mMessageAdapter.notifyDataSetChanged();
			return true;
		case CONTEXT_MENU_ITEM_CANCEL_HIDE:
			FoundMemberInfo cancelHideOne = new FoundMemberInfo();
			cancelHideOne.setUsername(mSelectChatroomMessage.getUserName());
			cancelHideOne.setNickname(mSelectChatroomMessage.getNickName());
			UserContainer.getInstance().removeOne(cancelHideOne);

			mMessageAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chatroom, menu);
		// Text rooms lose the video and vote items; video rooms get the video item's icon and
		// title set from isVideoOn.
		if (!SessionManager.isVideoChat(mChatroomSessionId)) {
			menu.removeItem(R.id.menuVideoOpt);
			menu.removeItem(R.id.menuVoteFlowers);
			menu.removeItem(R.id.menuVoteShoes);
		} else {
			chatMenuItem = menu.findItem(R.id.menuVideoOpt);
			updateChatMenuItem(chatMenuItem);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false in full screen keeps the menu from opening; otherwise the keyboard and
		// grid close first.
		if (mWindowsType == 3) {
			return false;
		} else {
			hideSoftInput();
			hideGridView();
			showTopView();
			return super.onPrepareOptionsMenu(menu);
		}

	}

	private MenuItem chatMenuItem;

	private void updateChatMenuItem(MenuItem menuItem) {
		if (menuItem != null) {
			if (isVideoOn) {
				menuItem.setIcon(R.drawable.menu_video_close);
				menuItem.setTitle(String.format(
						getString(R.string.menu_video_opt),
						getString(R.string.menu_video_close)));
			} else {
				menuItem.setIcon(R.drawable.menu_video_open);
				menuItem.setTitle(String.format(
						getString(R.string.menu_video_opt),
						getString(R.string.menu_video_open)));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuVoteFlowers:
			PtsWrapper.roomVote(mChatroom.getName(),
					CHATROOM_VOTE_FLOWER);
			break;
		case R.id.menuVoteShoes:
			PtsWrapper.roomVote(mChatroom.getName(),
					CHATROOM_VOTE_SHOES);
			break;
		case R.id.menuMemberList:
			Intent intent = new Intent(this,
					ChatroomMemberActivity.class);
			intent.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA",
					mChatroom);
			// The result comes back in onActivityResult as the say-to or whisper target.
			startActivityForResult(intent, REQUEST_CODE_LIST_MEMBER);
			break;
		case R.id.menuClear:
			// Clears only the local list; nothing is sent to the room.
			mMessageAdapter.clear();
			mMessageAdapter.notifyDataSetChanged();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id and reused by showDialog until removeDialog drops it,
		// which is why the waiting, auto-exit and 1100 dialogs remove themselves.
		mDialogId = id;
		Dialog dialog = null;
		switch (id) {
		case 1093:
			// waiting for entering the chatroom
			mDialogChatroomWaiting = new ProgressDialog(this);
			mDialogChatroomWaiting.setMessage(getString(R.string.waiting_enter_chatroom));
			mDialogChatroomWaiting.setIndeterminate(true);
			// Cancelling the waiting dialog with back closes the session; dismissing it cancels
			// the waiting timer task and removes it.
			mDialogChatroomWaiting.setCancelable(true);
			mDialogChatroomWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					Log.i(TAG, "DIALOG_CHATROOM_WAITING onCancel...");
					closeChatSession();
				}
			});
			mDialogChatroomWaiting
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (mWaitingTimerTask != null) {
								mWaitingTimerTask.cancel();
								mWaitingTimerTask = null;
							}
							removeDialog(mDialogId);
							mDialogChatroomWaiting = null;
						}
					});
			// After 60 seconds without entering the room, the pending protocol command is
			// cancelled and the window closes.
			mDialogChatroomWaiting.setTimeOut(60000, new ProgressDialog.OnTimeOutListener() {

				@Override
				public void onTimeOut(ProgressDialog dialog) {
					Toast.makeText(ChatroomWindowsActivity.this,
							R.string.message_prompt_connecting_timeout, Toast.LENGTH_LONG)
							.show();
					PtsWrapper.cancelCmd();
					closeWindow();
				}
			});
			dialog = mDialogChatroomWaiting;
			break;
		case 1043:
			// confirm leaving the chatroom
			AlertDialog.Builder builderExit = new AlertDialog.Builder(this);
			builderExit
					.setTitle(getString(R.string.close_chatroom_window_title));
			builderExit.setMessage(R.string.close_chatroom_window_msg);
			builderExit.setPositiveButton(getString(R.string.dialog_btn_ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							closeChatSession();
							dialog.dismiss();
						}
					});
			builderExit.setNegativeButton(
					getString(R.string.dialog_btn_cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			mDialogExit = builderExit.create();
			dialog = mDialogExit;
			break;
		case 1096:
			// the chatroom was closed by the peer
			String message = "";
			// Reason types 1 to 4 fill the kick-off text; any other type shows the plain cancel
			// text. Confirming or cancelling both close the session.
			switch (mBuddyControlType) {
			case 1:
				message = String.format(getString(R.string.kick_off),
						getString(R.string.kick_off_reason_uncourteous));
				break;
			case 2:
				message = String.format(getString(R.string.kick_off),
						getString(R.string.kick_off_reason_spam));
				break;
			case 3:
				message = String.format(getString(R.string.kick_off),
						getString(R.string.kick_off_reason_advertise));
				break;
			case 4:
				message = String.format(getString(R.string.kick_off),
						getString(R.string.kick_off_reason_rules));
				break;
			default:
				message = getString(R.string.chat_other_cancel);
				break;
			}
			dialog = new AlertDialog.Builder(this)
					.setMessage(message)
					.setTitle(getString(R.string.prompt_title))
					.setPositiveButton(getString(R.string.dialog_btn_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									closeChatSession();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							closeChatSession();
						}
					}).create();
			break;
		case 1037:
			// buddy is blocked
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.buddy_block_title)
					.setMessage(R.string.buddy_block_message)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					}).create();
			break;
		case 1100:
			// access server closed during the session
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.prompt_title))
					.setMessage(
							getString(R.string.as_closed_insession_prompt_content))
					.setPositiveButton(getString(R.string.dialog_btn_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// The cached dialog is removed before the session closes.
									removeDialog(1100);
									closeChatSession();
								}
							}).create();
			break;
		case 1095:
			// auto exit count down
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The countdown dialog cannot be cancelled, so only continue or reaching zero ends it;
			// continue stops the countdown, resets the idle clock and restarts the ten-minute
			// watch.
			builder.setTitle(getString(R.string.prompt_title));
			builder.setNeutralButton(getString(R.string.dialog_btn_continue),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							mAutoExitTimerTask.cancel();
							mLatestUserOPerationTime = System.currentTimeMillis();
							removeDialog(1095);
							mDialogAutoExit = null;
							startAutoExitWatch();
						}
					});
			builder.setCancelable(false);
			mDialogAutoExit = builder.create();
			// The countdown text view is kept in a field so the timer ticks can update it.
			LinearLayout ltView = (LinearLayout) LayoutInflater
					.from(this)
					.inflate(R.layout.auto_exit_count_down_view, null);
			mCountDownTextView = (TextView) ltView
					.findViewById(R.id.countdowntext);
			mCountDownTextView.setText(mAutoExitCountDown.toString());
			mDialogAutoExit.setView(ltView);
			dialog = mDialogAutoExit;

			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Close current chat window
	 */
	private void closeWindow() {

		// The session is stopped only once, and the member list screen is closed along with this
		// one.
		if (mChatroomSessionId != -1) {
			SessionManager.stopChatSession(mChatroomSessionId);
			mChatroomSessionId = -1;
		}

		finishActivity(REQUEST_CODE_LIST_MEMBER);
		this.finish();
	}

	/**
	 * Shows the logo drawable and marks the remote view as not started, so the next frame clears
	 * it again.
	 */
	private void showImiChatLogo() {
		if (mSurfaceViewBuddy != null) {
			mSurfaceViewBuddy.setBackgroundResource(R.drawable.imi_icon_l);
			isRemoteViewStarted = false;
		}
	}

	/**
	 * Remote frame size in RGB_565 pixels; bmpLength is its byte count at two bytes per pixel,
	 * e.g. 176 by 144 gives 50688.
	 */
	private int bmpWidth;
	private int bmpHeight;
	private int bmpLength;
	/**
	 * Bitmap and buffer holding the latest remote frame; OnInitGraphics replaces them and
	 * onDestroy frees them.
	 */
	private Bitmap mRemoteRGB;
	private ByteBuffer mRemoteRGBBuf;
	
	/**
	 * Rotation for full-screen mode, set up in OnInitGraphics.
	 */
	Matrix mLandscapeMatrix;
	/**
	 * Crop rectangle of the last frame, kept so showViewStub can redraw it when the surface
	 * changes.
	 */
	private int mStartx;
	private int mStarty;
	private int mDataWidth;
	private int mDataHeight;
	private Bitmap mLandscapeBitmap;
	private int mBuddyVideoWidth;
	private int mBuddyVideoHeight;
	
	/**
	 * Rewrites the input as span text after an insertion other than a single letter; isTextChange
	 * keeps it from reacting to its own setText.
	 */
	class Watcher implements TextWatcher {
		int len1 = 0;
		int start1 = 0;

		public void afterTextChanged(Editable s) {

			if (s.toString().length() == 0) {
				return;
			}
			if (isTextChange) {
				return;
			}
			// A single inserted letter a to z or A to Z is left alone, as are deletions; other
			// insertions, such as a picked emotion code, are converted.
			if ((s.length() - len1) == 1) {
				char ch1 = s.toString().charAt(start1);
				Log.d(TAG, "ch1::" + ch1);
				if ((ch1 >= 97 && ch1 <= 122) || (ch1 >= 65 && ch1 <= 90)) {
					return;
				}

			} else {
				if (len1 > s.length()) {
					// 减少文字
					return;
				}
			}
			String v = s.toString();

			// Text containing a backquote is never converted.
			if (v.contains("`")) {
				return;
			}

			Log.d(TAG, ">>>string2Symbol");
			// The flag is raised around the two setText calls so the watcher's own edits return
			// early.
			isTextChange = true;
			mMsgInputView.setText(null);
			SpannableString ss = ChatEmotion.string2Symbol(
					ChatroomWindowsActivity.this, s.toString());
			mMsgInputView.setText(ss);
			mMsgInputView.invalidate();
			isTextChange = false;

			// The cursor is set to s.length() - len1 + start1, e.g. a length going from 10 to 14
			// with the cursor at 3 puts it at 7.
			Log.i("TextWatcher", "Slen = " + s.length());
			// move the cursor behind the inserted text
			mMsgInputView.setSelection(s.length() - len1 + start1);

		}

		/**
		 * Records the length and cursor before the change, using the end of a selection if there
		 * is one; skipped during the watcher's own edits.
		 */
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (isTextChange) {
				return;
			}
			len1 = s.length();
			int st = mMsgInputView.getSelectionStart();// 获取光标开始位置
			int ed = mMsgInputView.getSelectionEnd();// 获取光标结束位置
			if (st < ed) {
				st = ed;
			}
			start1 = st;

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged.");
	}

	// video callbacks
	@Override
	public void OnInitGraphics(int bmpW, int bmpH, int dataW, int dataH) {

		// Called when the frame size is known; the old bitmap and buffer are freed and new ones
		// sized to match.
		Log.d(TAG, "OnInitGraphics: " + bmpW + "; " + bmpH);
		bmpWidth = bmpW;
		bmpHeight = bmpH;
		bmpLength = bmpWidth * bmpHeight * 2;
		if (mRemoteRGB != null) {
			mRemoteRGB.recycle();
			mRemoteRGB = null;
			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;
		}
		// RGB_565 matches the two bytes per pixel counted in bmpLength.
		mRemoteRGB = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
		mRemoteRGBBuf = ByteBuffer.allocate(bmpLength);

		// initialize the rotation for the landscape bitmap
		mLandscapeMatrix = new Matrix();
		mLandscapeMatrix.setRotate(90.0f);
		mLandscapeBitmap = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mSurfaceViewBuddy == null) {
						return;
					}

				}
			});
		}

	}

	@Override
	public void OnLocalFrameUpdate(byte[] data, int size, int w, int h, int dw,
			int dh) {

	}

	@Override
	public void OnRemoteFrameUpdate(byte[] data, int size, int w, int h, int dw,
			int dh) {
		// Frames are skipped while the window lacks focus.
		if(hasWindowFocus() == false){
			return;
		}
		Log.d(TAG, "OnRemoteFrameUpdate: " + data.length + "; " + size + "; "
				+ dw + "; " + dh);
		if (size != bmpLength) {
			Log.e(TAG, "[Error] : Data length incorrect !!!" + bmpLength);
		}
		if (mRemoteRGB != null) {

			mStartx = w;
			mStarty = h;
			mDataWidth = dw;
			mDataHeight = dh;

			// Rewinding before and after put makes copyPixelsFromBuffer read from position 0.
			mRemoteRGBBuf.rewind();
			mRemoteRGBBuf.put(data);
			mRemoteRGBBuf.rewind();
			mRemoteRGB.copyPixelsFromBuffer(mRemoteRGBBuf);

			Canvas cvs = null;
			SurfaceHolder holder = null;
			try {
				if (isVideoOn) synchronized (mRemoteRGB) {
					holder = mSurfaceViewBuddy.getHolder();
					cvs = holder.lockCanvas();
					if(cvs == null){
						Log.e(TAG, "canvas is busy.");
						return;
					}
					
					// The first drawn frame clears the logo background on the handler's thread and
					// marks the remote view as started.
					if (!isRemoteViewStarted && mHandler != null) {
						// remove the logo once the remote video starts
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (isVideoOn) {
									mSurfaceViewBuddy
											.setBackgroundDrawable(null);
									isRemoteViewStarted = true;
								}
							}
						});
					}
					// Turns on anti-aliasing and bitmap filtering for the scaled draw.
					cvs.setDrawFilter(new PaintFlagsDrawFilter(0,
							(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)));
					// Full screen draws the rotated crop; normal mode draws the dw by dh crop at
					// w, h scaled to the surface.
					if (mWindowsType == 3) {

						if (mLandscapeBitmap != null) {
							mLandscapeBitmap.recycle();
						}
						mLandscapeBitmap = Bitmap.createBitmap(mRemoteRGB,
								mStartx, mStarty, mDataWidth, mDataHeight,
								mLandscapeMatrix, true);
						cvs.drawBitmap(mLandscapeBitmap, null, new Rect(0, 0,
								mBuddyVideoWidth, mBuddyVideoHeight), null);
					} else {
						cvs.drawBitmap(mRemoteRGB, new Rect(w, h, w + dw, h + dh),
								new Rect(0, 0, mBuddyVideoWidth,
										mBuddyVideoHeight), null);
					}
					holder.unlockCanvasAndPost(cvs);
					cvs = null;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				if (cvs != null) {
					holder.unlockCanvasAndPost(cvs);
				}
			}
		}
	}

	@Override
	public void onRecvMessage(ChatroomMessageInfo message) {
		Log.i(TAG, "onRecvMessage: " + message);
		// Posted to mHandler so recvMessage changes the list on the handler's thread; exceptions
		// from a bad message are caught and printed.
		final ChatroomMessageInfo mMessage = message;
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						recvMessage(mMessage);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	private void initHandler() {
		// When the keyboard opens the top view and grid are hidden; when it closes the top view
		// returns unless the grid is shown.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SOTF_INPUT_HIDE:
					if (!mGridView.isShown()) {
						showTopView();
					}
					break;
				case SOTF_INPUT_SHOW:
					hideTopView();
					hideGridView();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}

	private boolean isTextChange = false;

	// record the time of the latest user operation
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		mLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		mLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * If the user stops operating for 10 minutes, the auto exit is started.
	 */

	private void initAutoExitWatch() {
		// The check runs on mHandler and reschedules itself for the rest of the ten minutes, e.g.
		// after 4 idle minutes it runs again in 6.
		mAutoExitCheckRunnable = new Runnable() {

			@Override
			public void run() {
				if (isFinishing() == true) {
					return;
				}
				// Idle time counts from the latest key, touch or trackball event, or from the last
				// reset.
				long noOperationInterval = System.currentTimeMillis()
						- mLatestUserOPerationTime;
				Log.i(TAG, "user no operation interval: "
						+ noOperationInterval);
				
				
				// Past ten idle minutes it broadcasts AUTO_EXIT, which the receiver turns into the
				// countdown, instead of rescheduling.
				if (noOperationInterval >= 600000L) {
					Intent intent = new Intent("com.welvidor.imichat.intent.action.AUTO_EXIT");
					sendBroadcast(intent);
				} else {
					if (mHandler != null) {
						mHandler.postDelayed(
								mAutoExitCheckRunnable,
								600000L
										- noOperationInterval);
					}
				}
			}
		};
	}
	
	private Runnable mAutoExitCheckRunnable;
	/**
	 * Started when the relay connects and again after continue; the first check comes ten minutes
	 * later.
	 */
	private void startAutoExitWatch() {
		if (mHandler != null) {
			mHandler.postDelayed(mAutoExitCheckRunnable,
					600000L);
		}
	}

	// count down 10 seconds and exit;
	private void startAutoExitProcess() {
		// Every tick hops to mHandler, decrements the count and updates the dialog; at zero it
		// dismisses the dialog and closes the session, about ten seconds after the dialog appears.
		mAutoExitCountDown = 10;
		showDialog(1095);

		mAutoExitTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (isFinishing() == true) {
								return;
							}
							mAutoExitCountDown--;
							if (mDialogAutoExit != null) {
								mCountDownTextView.setText(mAutoExitCountDown
										.toString());
								if (mAutoExitCountDown == 0) {
									mDialogAutoExit.dismiss();
									closeChatSession();
								}
							}
						}
					});
				}
			}
		};

		// First tick after one second, then one per second, on the activity's shared timer that
		// onDestroy cancels.
		mTimer.scheduleAtFixedRate(mAutoExitTimerTask, 1000, 1000);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops on the last row, auto-scroll is turned on; stopping anywhere else
		// turns it off, so new rows don't move the list.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.d("ChatroomWindowsActivity", "start.......SCROLL_STATE_IDLE");
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (isTranscriptMode == false) {
					mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					Log.d(TAG, "set TRANSCRIPT_MODE_ALWAYS_SCROLL");
					isTranscriptMode = true;
				}
			} else {
				if (isTranscriptMode == true) {
					Log.d(TAG, "set TRANSCRIPT_MODE_DISABLED");
					mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					isTranscriptMode = false;
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d("ChatroomWindowsActivity", "ongonging...SCROLL_STATE_TOUCH_SCROLL");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d("ChatroomWindowsActivity", "start.......SCROLL_STATE_FLING");
			break;
		}
	}
	
	
	/**
	 * Adds an ad view over the content and hides it after ten seconds through adHandler.
	 */
	public void addAdViewLayout(String adId){
		// 广告的根布局
		adLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		adLayout.setLayoutParams(lp);
		adLayout.setPadding(0, 0, 0, 0);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		int adMeasure = 0;

		// ad size by screen density
		if (density == 0.75f) {
			adMeasure = 2;
		} else if (density == 1.0f) {
			adMeasure = 3;
		} else if (density == 1.5f) {
			adMeasure = 5;
		} else if (density == 2.0f) {
			adMeasure = 6;
		}

		final AdView ad = new AdView(this, null, 0, adId,
				60, adMeasure, 4, false);

		// 将广告添加到层上
		adLayout.addView(ad);
		this.addContentView(adLayout, lp);
		
		// 10秒后消除广告
		adTimer = new Timer();
		// The timer runs off the main thread, so it only sends message 0 and adHandler hides the
		// view.
		adTimer.schedule(new TimerTask() {
			public void run() {
				adHandler.sendEmptyMessage(0);
			}
		}, 1000 * 10);
		
	}
}
