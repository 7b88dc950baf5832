/*
 * Runs a group chat room screen. It joins a room, either the one passed in the intent or one
 * requested at random, and shows a scrolling message list with an emoji grid and text input. It
 * also paints the remote video stream onto a SurfaceView. Network events arrive two ways:
 * PtsWrapper listener callbacks (messages and video frames) and broadcast intents handled by
 * mIntentReceiver, and these drive the session status that SessionManager keeps under
 * mChatroomSessionId. Once connected, a call timer, a member-count poll and an inactivity watch
 * start, and ten idle minutes lead to a ten-second countdown dialog. Every exit path ends in
 * closeChatSession or closeWindow, which stop the session and finish the activity.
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
import android.content.res.Resources;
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.welvidor.imichat.adapter.ChatroomMessageListAdapter;
import com.welvidor.imichat.adapter.EmotionAapter;
import com.welvidor.imichat.entity.Chatroom;
import com.welvidor.imichat.entity.ChatroomMessage;
import com.welvidor.imichat.entity.UserContainer;
import com.welvidor.imichat.protocol.ChatroomMessageInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.RoomInfo;
import com.welvidor.imichat.protocol.SessionInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.ui.RootRelative;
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

public class GroupChatWindowsActivity extends ListActivity
		implements
			View.OnCreateContextMenuListener,
			View.OnClickListener,
			PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener, AbsListView.OnScrollListener{
	private static final String TAG = "GroupChatWindowsActivity";
	/**
	 * Session handle from SessionManager. -1 means no session is held; closeWindow checks for -1
	 * before stopping the session and resets the field to it afterwards.
	 */
	private int mChatroomSessionId = -1;
	/**
	 * Room being joined, supplied by the intent extra in onCreate or built from a random-room
	 * result in mIntentReceiver. Its name doubles as the room uid that incoming messages, sends
	 * and member-count requests are matched against.
	 */
	private Chatroom mChatroom;

	/**
	 * Backing list handed to the adapter; rows are appended through mMessageAdapter, not through
	 * this list directly.
	 */
	private ArrayList<ChatroomMessage> items;
	private ChatroomMessageListAdapter mMessageAdapter;
	private ListView mList;
	private InputMethodManager imm;
	
	private EditText mMsgInputView;
	private GridView mGridView;
	
	/**
	 * Local user's account name, compared with sender and target names to mark messages as local
	 * or addressed to this user.
	 */
	private String mUserName;
	
	/**
	 * Sender name that marks a message as system output; compared in recvMessage and when building
	 * the context menu.
	 */
	private String mSystemName;
	private String mSystemNickName;
	/**
	 * Display formats loaded once in onCreate and filled with String.format. The say-to and
	 * whisper-to forms take a speaker and a target, the I-forms take only a target, and each call
	 * passes a trailing empty string.
	 */
	private String mSystemSay;
	private String mChatroomSay;
	private String mChatroomSayTo;
	private String mChatroomWhisperTo;
	private String mChatroomISay;
	private String mChatroomISayTo;
	private String mChatroomIWhisperTo;
	private String mChatroomMe;
	private String mChatroomCompere;
	
	/**
	 * Cancelled and cleared by the waiting dialog's dismiss listener.
	 */
	private TimerTask mWaitingTimerTask;
	/**
	 * Wall-clock millis when the chat became connected; the header timer shows the seconds elapsed
	 * since this value.
	 */
	private long mTimerStart;
	
	/**
	 * Two-field format for the header timer. It receives hours and minutes once an hour has
	 * passed, and minutes and seconds before that.
	 */
	private String mTimerFormat;
	
	/**
	 * Outgoing message mode: 1 formats titles as say-to, 0 as whisper-to, and any other value
	 * (default 2) as a plain broadcast. mUserNameSayTo carries the target for modes 0 and 1.
	 */
	private int mChatMessageType = 2;
	private String mUserNameSayTo = null;
	private String mNickNameSayTo = null;
	
	/**
	 * Two surfaces show the same decoded frame. The full one is used when mWindowsType is 3 and
	 * the normal one otherwise, and mSurfaceViewBuddy points at whichever is active.
	 */
	private SurfaceView mSurfaceViewFull;
	private SurfaceView mSurfaceViewNormal;
	private SurfaceView mSurfaceViewBuddy;
	
	// buddy video data
	private int bmpWidth;
	/**
	 * bmpLength is width*height*2 bytes, the RGB_565 size (176x144 gives 50688). Each incoming
	 * frame's length is checked against it.
	 */
	private int bmpHeight;
	private int bmpLength;
	
	// canvas for showing video
	private Canvas mRemoteCanvas;
	/**
	 * Source crop of the latest remote frame, stored by OnRemoteFrameUpdate so showViewStub can
	 * repaint it after a layout switch.
	 */
	private int mStartx;
	private int mStarty;
	private int mDataWidth;
	private int mDataHeight;
	/**
	 * Pixel size of the active surface's destination rectangle, converted from the Screen dp
	 * constants.
	 */
	private int mBuddyVideoWidth;
	private int mBuddyVideoHeight;
	
	// windows type
	private int mWindowsType = 2;
	
	/**
	 * Whether remote video is shown. toggleCamera flips it, OnRemoteFrameUpdate paints only while
	 * it is true, and onResume resumes AV only while it is true.
	 */
	private boolean isVideoOn = true;
	
	LinearLayout mFullView;
	LinearLayout mTopView;

	/**
	 * Becomes true once the first frame is painted and the placeholder background is removed.
	 * Clicks on the video switch layout only after that.
	 */
	private boolean isRemoteViewStarted = false;
	
	/**
	 * Frame bitmap and its staging buffer are allocated together in OnInitGraphics and released
	 * together in onDestroy; the repaint runnables also lock on the bitmap.
	 */
	private Bitmap		mRemoteRGB;
	private ByteBuffer 	mRemoteRGBBuf;	
	/**
	 * UI-thread handler, created in initHandler before anything posts to it. onDestroy nulls it,
	 * so every poster checks it first.
	 */
	private Handler mHandler; 
	
	
	/**
	 * Waiting dialog built by onCreateDialog(1093). Non-null means it is still up and must be
	 * dismissed once connected.
	 */
	private ProgressDialog mDialogChatroomWaiting = null;
	private Dialog mDialogExit = null;
	/**
	 * Screen and keyguard locks are held from onResume to onStop. Each is created only while null,
	 * so repeated resumes don't acquire twice.
	 */
	private PowerManager.WakeLock mWakelock = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	
	/**
	 * Id of the last dialog built by onCreateDialog; the waiting dialog's dismiss listener removes
	 * this id.
	 */
	private int mDialogId;
	/**
	 * Reason code from a buddy call-control broadcast; it selects the message text of dialog 1096.
	 */
	private int mBuddyControlType;
	
	/**
	 * Header counters. The member count is refreshed by the member-number broadcast and the flower
	 * and shoes counts by the vote broadcast.
	 */
	private Integer mMemberNum = 2;
	private Integer mFlowerNum = 0;
	private Integer mShoesNum = 0;
	
	private TextView mTimerView;
	
	/**
	 * Context menu ids. onContextItemSelected handles all of them, but onCreateContextMenu adds
	 * only COPY, VIEW, ADD, HIDE and CANCEL_HIDE.
	 */
	private static final int CONTEXT_MENU_ITEM_COPY = 0;
	private static final int CONTEXT_MENU_ITEM_SAYS_TO = 1;
	private static final int CONTEXT_MENU_ITEM_WHISPER_TO = 2;
	private static final int CONTEXT_MENU_ITEM_CALL = 3;
	private static final int CONTEXT_MENU_ITEM_VIEW = 4;
	
	private static final int CONTEXT_MENU_ITEM_ADD = 5;

	private static final int CONTEXT_MENU_ITEM_HIDE = 6;
	private static final int CONTEXT_MENU_ITEM_CANCEL_HIDE = 7;
	
	/**
	 * Request code for the member list activity; closeWindow also finishes that child by this
	 * code.
	 */
	private static final int REQUEST_CODE_LIST_MEMBER = 1;
	
	private static final int CHATROOM_VOTE_GET = 0;
	private static final int CHATROOM_VOTE_FLOWER = 1;
	private static final int CHATROOM_VOTE_SHOES = 2;
	
	/**
	 * Codes that the root layout's resize listener sends to mHandler when the keyboard appears or
	 * disappears.
	 */
	private static final int SOTF_INPUT_SHOW = 0;
	private static final int SOTF_INPUT_HIDE = 1;
	
	// auto exit processing
	private IBuddyService mIBuddyService;
	/**
	 * Time of the last key, touch or trackball event, reset by the dispatch overrides; the
	 * auto-exit check measures idleness from it.
	 */
	private long mLatestUserOPerationTime;	// millisecond
	/**
	 * Seconds left in the auto-exit dialog, starting at 10 and decremented once per tick.
	 */
	private Integer mAutoExitCountDown;	// second
	private Runnable mAutoExitCheckRunnable;
	private TextView mCountDownTextView;
	
	/**
	 * Single Timer created in onCreate and cancelled in onDestroy. Its tasks run off the UI thread
	 * and post back through mHandler.
	 */
	private Timer mTimer;
	private TimerTask mAutoExitTimerTask;
	private AlertDialog mDialogAutoExit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate.");
		super.onCreate(savedInstanceState);
		
		// Service used later to check whether a member is blocked before calling them.
		mIBuddyService = BuddyService.getInstance(this);
		
		// Handler and auto-exit runnable must exist before the resize listener or any broadcast
		// can post to them.
		initHandler();
		initAutoExitWatch();
		
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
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
		
		mTimerFormat = getString(R.string.chat_timer_format);

		// Adapter over an empty list with notify-on-change, so each add in addMesssage2List
		// refreshes the list view.
		items = new ArrayList<ChatroomMessage>();
		mMessageAdapter = new ChatroomMessageListAdapter(this, R.layout.chatroom_msg_item, items);
		setListAdapter(mMessageAdapter);
		mMessageAdapter.clear();
		mMessageAdapter.setNotifyOnChange(true);
		
		// With no room in the intent, a random room is requested; otherwise the current P2P
		// session id is adopted as this room's session.
		mChatroom = (Chatroom)intent.getSerializableExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA");
		
		if (mChatroom == null) {
			PtsWrapper.getRandomRoom();
		} else {
			mChatroomSessionId = SessionManager.getCurrentP2PSession();
		}
		
		// register for session, relay and chatroom intents
		IntentFilter filter = new IntentFilter();
		
		// Only these actions reach mIntentReceiver; each of its branches has its action here.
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

		// Unregistered in onDestroy; the receiver also ignores everything once the activity is
		// finishing.
		SystemUtils.registerReceiver(this, mIntentReceiver, filter);

		// The layout must be inflated before the waiting dialog appears and before any message row
		// is added.
		drawChatWindow();
		// Connecting progress dialog. It is dismissed by the relay-connected or call-session
		// broadcast, and closes the window itself after a 60-second timeout.
		showDialog(1093);
		
		// Registers for message callbacks now; video callbacks are registered in each onResume.
		PtsWrapper.setMessageListener(this);

		if (mChatroom != null) {
			Log.i(TAG, "onCreate,PtsWrapper.acceptGroupChatSession(" + mChatroom.getName() + ","+ mChatroom.getId() +");" );	
			// Joins the room's group session with the room name and id.
			PtsWrapper.acceptGroupChatSession(mChatroom.getName(), mChatroom.getId());
		}
		
		// Local welcome line added first, flagged as system and not local.
		String announce = getString(R.string.groupchatwindow_announce);
		addMesssage2List("*system", "system", 
				 true,  
				 false,
				 false,
				 false,
				 null, announce, TimeUtils.getCurrentTime());
		
	}
	
	/**
	 * Both overloads do nothing; the two-argument form forwards with isNotResize true to the empty
	 * three-argument form.
	 */
	protected void adjustInfoByViewSize(Context context, int viewMode)
	{
		adjustInfoByViewSize(context, viewMode, true);
	}
	
	protected void adjustInfoByViewSize(Context context, int viewMode, boolean isNotResize)
	{
	}
	
	
	
	/**
	 * Inflates the chat layout and wires the controls. The emoji grid inserts symbols at the
	 * cursor, send cleans the text and passes it to sendMessage, delete clears text or resets the
	 * target, and root-layout resizes are read as keyboard show or hide.
	 */
	private void drawChatWindow() {
		Log.i(TAG, "drawChatWindow.");
		setContentView(R.layout.chatroom_groupchat_windows);
		
		if(mChatroom != null){
			TextView titleView = (TextView)findViewById(R.id.option_title);
			titleView.setText(mChatroom.getNickName());
		}
		
		// Video views are looked up only when no room was given or the session is a video chat.
		// Otherwise mFullView and mTopView stay null, and the helpers that null-check them do
		// nothing.
		if ((mChatroom == null) || SessionManager.isVideoChat(mChatroomSessionId)) {
			mSurfaceViewFull = (SurfaceView)this.findViewById(R.id.chatroom_header_img_full);
			
			mFullView = (LinearLayout)this.findViewById(R.id.full_view);
			mTopView = (LinearLayout)this.findViewById(R.id.chat_window_top);
		} 
		
		// showViewStub picks the surface for the current mWindowsType and sets mSurfaceViewBuddy,
		// which showImiChatLogo at the end relies on.
		showViewStub();
		
		mList = getListView();
		mList.setOnCreateContextMenuListener(this);
		mList.setOnScrollListener(this);
		
		
		mMsgInputView = (EditText)findViewById(R.id.message_input); 
		mMsgInputView.addTextChangedListener(new Watcher());
		
		mGridView = (GridView)findViewById(R.id.emo_window);

		mMsgInputView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "mMsgInputView,onClick");
				// Tapping the field hides the emoji grid and requests the keyboard without forcing
				// it.
				showSoftInput(false);
			}
		});	
		// Default hint is the plain say format with an empty argument, matching message type 2.
		mMsgInputView.setHint(String.format(mChatroomISay, ""));
		// ADJUST_RESIZE shrinks the root view when the keyboard opens, and the resize listener
		// below depends on that height change.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mGridView.setAdapter(new EmotionAapter(this));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The emoji symbol at the tapped index goes in at the cursor; the Watcher then
				// turns it into an image span.
				int curpos = mMsgInputView.getSelectionStart();
				mMsgInputView.getText().insert(curpos, ChatEmotion.EMO_SYMBOLS[position]); 
				mMsgInputView.invalidate();
			}
		});
		mGridView.setSelector(R.drawable.chat_emotion_select);
		ImageButton imgButton = (ImageButton) findViewById(R.id.chat_smile_button);
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				toggleGridView();
			}
		});
		Button button = (Button) findViewById(R.id.chat_send_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				String message= mMsgInputView.getText().toString();
				// Every char with code 65532 becomes char code 32 before sending. The first hit
				// already replaces all occurrences, so later hits repeat the same replace.
				char[] mcs = message.toCharArray();
				int length = mcs.length;
				for (int i = 0; i < length; i++) {
					if ((char) (65532) == mcs[i])
						message = message.replace(mcs[i], (char) (32));
				}
				Log.i(TAG, "MSG = " + message);
				// Empty input sends nothing. A send closes the keyboard and grid, restores the
				// header after its delay and clears the field.
				if (message != null && message.length() > 0) {
					hideSoftInput();
					hideGridView();
					showTopView();
					sendMessage(message);
					mMsgInputView.setText(null);
				}
			}
		});	
		
		ImageButton delButton = (ImageButton)findViewById(R.id.chatmessage_del);
		delButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				// A press on a field with text clears it; a press on an empty field resets the
				// target to a plain broadcast (type 2) and restores the default hint.
				String message= mMsgInputView.getText().toString();
				if (message != null && message.length() > 0) {
					mMsgInputView.setText(null);
				}
				else
				{
					mChatMessageType = 2;
					mUserNameSayTo = null;
					mNickNameSayTo = null;
					mMsgInputView.setHint(String.format(mChatroomISay, ""));
				}
			}
		});

		RootRelative layout = (RootRelative)findViewById(R.id.chatroom_window_rootview);
		layout.setOnResizeListener(new RootRelative.OnResizeListener() {			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// The first resize (oldh 0) records the full height. After that, the same height
				// means the keyboard closed and any other height means it opened: with 800
				// recorded, 480 sends SOFT_INPUT_SHOW and a return to 800 sends SOFT_INPUT_HIDE.
				Log.i(TAG, "h::"+ h + ">>>oldh::"+ oldh);
				if(oldh==0) mOrientHeight = h; 
				else
				{
					if(h == mOrientHeight)
                    { 
                        mHandler.sendEmptyMessage(SOTF_INPUT_HIDE);
                    }
                    else
                    { 
                    	mHandler.sendEmptyMessage(SOTF_INPUT_SHOW);
                    } 
				}
			}	
		});
		
		// Puts the placeholder background on the video surface until the first frame, and resets
		// isRemoteViewStarted.
		showImiChatLogo();
	}
	
	private void showViewStub() {
		showViewStub(true);
	}
	
	/**
	 * Switches between full-screen video (mWindowsType 3) and the normal header layout. It sets
	 * mSurfaceViewBuddy and its target size, repaints the last frame if there is one, then
	 * refreshes the member count and timer text. isNotResize is only logged.
	 */
	private void showViewStub(boolean isNotResize) {
		Log.i(TAG, "showViewStub: " + isNotResize);
		if ((mChatroom == null) || SessionManager.isVideoChat(mChatroomSessionId)) {
			// Full-screen mode hides the header and the normal surface, and fills a 320x400 dp
			// area with the frame rotated by mLandscapeMatrix.
			if (mWindowsType == 3) {
				this.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mSurfaceViewNormal.setVisibility(View.INVISIBLE);
				mTopView.setVisibility(View.INVISIBLE);
				mFullView.setVisibility(View.VISIBLE);
				mSurfaceViewFull.setVisibility(View.VISIBLE);

				mSurfaceViewBuddy = mSurfaceViewFull;

				mSurfaceViewBuddy.setOnClickListener(this);

				mBuddyVideoWidth =  SystemUtils.Dip2Px(this, Screen.MODE_MAX_WIDTH);
				mBuddyVideoHeight = SystemUtils.Dip2Px(this, Screen.MODE_MAX_HEIGHT);

				// The last frame is repainted on the handler, so the new surface isn't blank until
				// the next frame arrives.
				if (mRemoteRGB != null) {
					mHandler.post(new Runnable() {
						public void run() {
							synchronized (mRemoteRGB) {
								// The previous rotated bitmap is recycled before being replaced,
								// freeing its pixels.
								if(mLandscapeBitmap != null)
									mLandscapeBitmap.recycle();

								mLandscapeBitmap = Bitmap.createBitmap(mRemoteRGB, mStartx, mStarty, mDataWidth, mDataHeight, mLandscapeMatrix, true);

								mRemoteCanvas = mSurfaceViewBuddy.getHolder()
										.lockCanvas();
								
								// lockCanvas returns null when the surface isn't ready; the
								// repaint is then skipped and logged.
								if (mRemoteCanvas == null) {
									Log.e(TAG, "canvas is busy.");
								} else {		
									mRemoteCanvas.drawBitmap(mLandscapeBitmap, null,
											new Rect(0, 0, mBuddyVideoWidth,
													mBuddyVideoHeight), null);

									mSurfaceViewBuddy.getHolder()
											.unlockCanvasAndPost(mRemoteCanvas);
								}
							}
						}
					});
				}
			} else {
				// Normal mode leaves full screen, shows the header and sizes the normal surface to
				// 244x190 dp.
				this.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mFullView.setVisibility(View.GONE);
				mSurfaceViewFull.setVisibility(View.INVISIBLE);
				mTopView.setVisibility(View.VISIBLE);
				
				// The normal surface is fetched lazily, since drawChatWindow fetches only the full
				// one.
				if(mSurfaceViewNormal == null)
					mSurfaceViewNormal = (SurfaceView)this.findViewById(R.id.chatroom_header_img_normal);
				mSurfaceViewNormal.setVisibility(View.VISIBLE);

				mBuddyVideoWidth =  SystemUtils.Dip2Px(this, Screen.MODE_MED_WIDTH);
				mBuddyVideoHeight = SystemUtils.Dip2Px(this, Screen.MODE_MED_HEIGHT);

				mSurfaceViewBuddy = mSurfaceViewNormal;

				// Editing the existing LayoutParams object in place sets the size used at the next
				// layout pass.
				ViewGroup.LayoutParams ltparams = mSurfaceViewBuddy.getLayoutParams();

				ltparams.width = mBuddyVideoWidth ;
				ltparams.height = mBuddyVideoHeight;

				mSurfaceViewBuddy.setOnClickListener(this);
				
				if (mRemoteRGB != null) {
					mHandler.post(new Runnable() {
						public void run() {
							synchronized (mRemoteRGB) {
								mRemoteCanvas = mSurfaceViewBuddy.getHolder()
										.lockCanvas();

								if (mRemoteCanvas == null) {
									Log.e(TAG, "canvas is busy.");
								} else {
									mRemoteCanvas.drawBitmap(mRemoteRGB,
											new Rect(mStartx, mStarty, mStartx + mDataWidth, mStarty + mDataHeight), new Rect(0, 0,
													mBuddyVideoWidth,
													mBuddyVideoHeight), null);

									mSurfaceViewBuddy.getHolder()
											.unlockCanvasAndPost(mRemoteCanvas);
								}
							}
						}
					});
				}
			}
			TextView numView = (TextView)findViewById(R.id.chat_header_member_num);
			if (numView != null) {
				numView.setText(mMemberNum.toString());
			}	

		}

		mTimerView = (TextView) findViewById(R.id.chat_header_timer);
		if (mTimerView != null) {
			// The timer is set only when connected. 3725 s elapsed gives 1 hour and (3725 %
			// 3600)/60 = 2 minutes, while 125 s gives 2 minutes and 5 seconds.
			if (SessionManager.isConnected(mChatroomSessionId)) {
				long time = (System.currentTimeMillis() - mTimerStart) / 1000;

				String timeStr = null;

				if ((time / 60 / 60) > 0)
					timeStr = String.format(mTimerFormat, time / 60 / 60, (time % 3600) / 60);
				else
					timeStr = String.format(mTimerFormat, (time % 3600) / 60, time % 60);

				mTimerView.setText(timeStr);
			} 
		}
	}
	
	/**
	 * Hides the video header while the keyboard or emoji grid needs the space.
	 */
	private void hideTopView()
	{
		if(mTopView!=null)
			mTopView.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the header after 500 ms, giving the keyboard time to close. It stays hidden if the
	 * emoji grid is visible by then, and otherwise the last frame is redrawn on the saved canvas.
	 */
	private void showTopView()
	{
		if(mTopView!=null){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mTopView!=null && !mGridView.isShown()){
						mTopView.setVisibility(View.VISIBLE);
				
						if(mRemoteCanvas!=null && mRemoteRGB!= null)
					 		mRemoteCanvas.drawBitmap(mRemoteRGB, null,
						 			new Rect(0, 0, mBuddyVideoWidth, mBuddyVideoHeight), null);
						}
					}
				}, 500);
		}
		
	}

	/**
	 * Opening the grid hides the header and keyboard first and shows the grid 50 ms later; closing
	 * the grid restores the header.
	 */
	private void toggleGridView(){
		 if (mGridView.isShown() == false) {
			 hideTopView(); 
			 hideSoftInput();
			 mHandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	               	 mGridView.setVisibility(View.VISIBLE);
	                }
	            }, 50);// 50 is time in miliseconds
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
	 * With bForced the keyboard is toggled with SHOW_FORCED, as after returning from the member
	 * list; otherwise a normal show request is made for the input field.
	 */
	private void showSoftInput(boolean bForced) {
		hideGridView();
		if(bForced)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		else
			imm.showSoftInput(mMsgInputView, 0);
	}
	
	/**
	 * Flips between full-screen (3) and normal (2) layouts, and full screen also hides the input
	 * field and keyboard. The new mode is then passed to PtsWrapper.setRemoteVideoMode.
	 */
	private void onClickBuddyVideo() {
		if (mWindowsType == 3) {
			mWindowsType = 2;
			
			mMsgInputView.setVisibility(View.VISIBLE);
		} else {
			mWindowsType = 3;
			
			if(getCurrentFocus() != null)
			{
				hideSoftInput();
			}	
			mMsgInputView.setVisibility(View.INVISIBLE);
		}
		showViewStub(false);

		PtsWrapper.setRemoteVideoMode(mWindowsType);
	}
	
	/**
	 * Reformats the elapsed time and reposts itself every second through mUpdateTimer, so one call
	 * keeps the timer running while mHandler exists. It uses the same hours/minutes versus
	 * minutes/seconds split as showViewStub.
	 */
	private void updateTimerView() {
		long time = (System.currentTimeMillis() - mTimerStart) / 1000;

		String timeStr = null;
		
		if ((time / 60 / 60) > 0)
			timeStr = String.format(mTimerFormat, time / 60 / 60, (time % 3600) / 60);
		else
			timeStr = String.format(mTimerFormat, (time % 3600) / 60, time % 60);
		
		if (mTimerView != null) {
			mTimerView.setText(timeStr);
		}
		if (mHandler != null) {
			mHandler.postDelayed(mUpdateTimer, 1000);
		}
	}
	
	/**
	 * Requests the room's member count and reschedules itself every 20 seconds; the answer arrives
	 * as a member-number broadcast.
	 */
	private void getMemberAndVoteNum() {
				
		Log.d(TAG, "getMemberAndVoteNum,mChatroom =" + mChatroom.toString() 
		          + "," + mChatroom.getNickName() + "," 
				  + mChatroom.getName());
		PtsWrapper.getMembersNumOfRoom(mChatroom.getName());
		if (mHandler != null) {
			mHandler.postDelayed(mGetMemberAndVoteNumRunnable, 20 * 1000);
		} 
	}
	
	/**
	 * Runnables are held in fields so they can be reposted and removed by identity.
	 */
	Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};
	
	/**
	 * Removed in onDestroy together with the auto-exit check.
	 */
	Runnable mGetMemberAndVoteNumRunnable = new Runnable() {
		public void run() {
			getMemberAndVoteNum();
		}
	};
	
	/**
	 * A click on either video surface toggles full screen, but only while video is on and a frame
	 * has already been painted.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatroom_header_img_normal:
		case R.id.chatroom_header_img_full:
			if (isVideoOn && isRemoteViewStarted) {
				onClickBuddyVideo();
			}
		default:
			break;
		}
	}
	
	/**
	 * Mirrors the list's transcript mode, where true means it auto-scrolls to new rows. Scrolling
	 * away from the bottom turns it off, and reaching the bottom or sending a message turns it
	 * back on.
	 */
	private boolean isTranscriptMode = true;
	
	/**
	 * Appends one row. A local message re-enables auto-scroll so the sender sees it even after
	 * scrolling up, and the content is also converted to an emoji span for display.
	 */
	private void addMesssage2List(String userName, String nickName, 
								 boolean isSystem,  
								 boolean isCompere,
									boolean isLocal,
									boolean isSayToMe,
									String title, String content, String timestamp)
	{

		if(isLocal && !isTranscriptMode)
		{
			mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			Log.d(TAG, "set TRANSCRIPT_MODE_ALWAYS_SCROLL");
			isTranscriptMode = true;
		}
		
		ChatroomMessage message = new ChatroomMessage(userName, nickName, isSystem, 
											 isCompere, isLocal, isSayToMe, title, content, timestamp);
		if(content!=null)
			message.setSsContent(ChatEmotion.string2Symbol(this, content));
		
		mMessageAdapter.add(message);
		mMessageAdapter.setNotifyOnChange(true);
	}

	/**
	 * Acts only in a video chat. It pauses or resumes the AV stream, swaps the placeholder
	 * background in or out, and updates the video menu item.
	 */
	private void toggleCamera() {
		if(SessionManager.isVideoChat(mChatroomSessionId))
		{
			if(isVideoOn == true)
			{
				PtsWrapper.avPause();
				isVideoOn = false;

				if(mSurfaceViewBuddy!=null){
					Resources res = getResources();
					mSurfaceViewBuddy.setBackgroundDrawable(res.getDrawable(R.drawable.imi_icon_l));
				}
			}
			else
			{
				PtsWrapper.avResume();

				isVideoOn = true;
				
				if(mSurfaceViewBuddy!=null)
					mSurfaceViewBuddy.setBackgroundDrawable(null);

			}
			
			updateChatMenuItem(chatMenuItem);
		}
	}
	
	/**
	 * Back (first press only, repeats ignored) first leaves full screen, then closes the emoji
	 * grid, and only then asks to confirm leaving via dialog 1043. Other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mWindowsType == 3) {
				onClickBuddyVideo();
			}
			else
			{
				GridView gridView = (GridView)findViewById(R.id.emo_window);
				if (gridView != null && gridView.isShown() == true) {
					gridView.setVisibility(View.GONE);
					showTopView();
				}
				else {
					showDialog(1043);
				}
			}
			
			handled = true;
			
		}   

		return handled;
	}
	
	/**
	 * Closes the group session. When connected it clears the hidden-member list, otherwise it
	 * cancels the pending command; it then sets status 0 and finishes via closeWindow.
	 */
	private void closeChatSession()
	{
		Log.i(TAG, "closeChatSession.");
		// Uses the peer name that SessionManager stores for this id, so it must run before
		// closeWindow resets the id to -1.
		PtsWrapper.closeGroupChatSession(SessionManager.getUserName(mChatroomSessionId), 0);

		if(SessionManager.isConnected(mChatroomSessionId))
		{
			UserContainer.getInstance().clearHideOnes();
		}
		else
		{
			PtsWrapper.cancelCmd();
		}

		SessionManager.setStatus(mChatroomSessionId, 0);
		
		closeWindow();
	}
	
	/**
	 * Sends through PtsWrapper with the current mode and target, then adds a local echo. The title
	 * shows say-to or whisper-to only when a target nickname is set, and the plain form otherwise.
	 */
	private void sendMessage(String content) {
		if (content != null && content.length() > 0) {
			Log.i(TAG, "sendMessage, hostid = " + mChatroom.getName());
			PtsWrapper.sendGroupChatMsg(mChatroom.getName(), content, 
					    mChatMessageType, mUserNameSayTo);
			
			String title;

			if (mChatMessageType == 1 && mNickNameSayTo != null)
				title = String.format(mChatroomISayTo, checkNickName(mUserNameSayTo, mNickNameSayTo),"");
			else if(mChatMessageType == 0 && mNickNameSayTo != null)
				title = String.format(mChatroomIWhisperTo, checkNickName(mUserNameSayTo, mNickNameSayTo),"");
			else
				title = String.format(mChatroomISay,"");
			
			addMesssage2List(mUserName, mChatroomMe, false, false,
					true, false,
					title, content, TimeUtils.getCurrentTime());
		}
	}
	
	/**
	 * Only messages for this room are shown. Sender flags come from name checks against the system
	 * name, the room name (compere) and the local user; empty messages and senders on the hidden
	 * list are dropped.
	 */
	private void recvMessage(ChatroomMessageInfo message) {
		if (message.getRoomUid().equals(mChatroom.getName())) {
			
			boolean isSystem = false;
			boolean isCompere = false;
			boolean isLocal = false;
			boolean isSayToMe = false;
			String title = null;
			
			isSystem = message.getPeerUsername().equals(mSystemName); 
			isCompere = message.getPeerUsername().equals(mChatroom.getName()); 
					
 			isLocal = message.getPeerUsername().equals(mUserName);
			
 			if(message!=null && message.getMessage()!=null && message.getMessage().length() > 0 && message.getPeerUsername()!=null)
 			{
 				
 				//Strip hide sender messages
				if(UserContainer.getInstance().isHideOne(message.getPeerUsername()))
					return;
 				
				String text = message.getMessage();
 				String objName = message.getObjName();
 				if(objName!=null && objName.equals(mUserName))
 	 				isSayToMe = true;
				int type = message.getMsgType();
				
				// The sender nickname is normalised before it is used in titles; the local user,
				// for example, becomes the me string.
				message.setNickname(checkNickName(message.getPeerUsername(), message.getNickname()));
				
				// Type 1 with a target gives say-to and type 0 with a target gives whisper-to,
				// each in the I-form when local. Otherwise the title is the system form for the
				// system sender, or plain say.
				if(type == 1 && objName != null)
				{
					if(isLocal)
						title   = String.format(mChatroomISayTo, checkNickName(objName, message.getObjnick()),"");
					else
				 		title  = String.format(mChatroomSayTo, message.getNickname(), checkNickName(objName, message.getObjnick()),"");
				}
				else if(type == 0 && objName != null)
				{
					if(isLocal)
						title   = String.format(mChatroomIWhisperTo, checkNickName(objName, message.getObjnick()),"");
					else
						title   = String.format(mChatroomWhisperTo, message.getNickname(), checkNickName(objName, message.getObjnick()),"");
				}
				else if(message.getPeerUsername().equals(mSystemName))
					title = String.format(mSystemSay,"");
				else
					if(isLocal)
						title = String.format(mChatroomISay,"");
					else
						title = String.format(mChatroomSay, message.getNickname(),"");
				
				addMesssage2List(message.getPeerUsername(), message.getNickname(), isSystem,
						 isCompere,  
						 isLocal,
						 isSayToMe,
						 title, text, TimeUtils.getCurrentTime());
				}
		}
	}
	
	/**
	 * Returns the display name. It is the me string for the local user, the compere string for the
	 * room account, and the last four characters of a nickname that PhoneUtils treats as a mobile
	 * number. An empty nickname falls back to the username, cut to its last four characters when
	 * longer; username abcdef1234 gives 1234.
	 */
	private String checkNickName(String userName, String nickName)
	{
		if(userName.equals(mUserName))
			return getString(R.string.chatroom_me);
		else if(userName.equals(mChatroom.getName()))
			return mChatroomCompere;
		else {
			if(PhoneUtils.isMobileNumber(nickName))
			{
				int len = nickName.length();
				nickName = nickName.substring(len-4);
			}
			
			if(nickName==null || nickName.length() == 0)
			{
				nickName = userName;
				
				if(nickName != null && nickName.length() > 4)
				{
					int len = nickName.length();
					nickName = nickName.substring(len-4);
				}
			}
			
			return nickName; 
		}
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
		
		// Video callbacks are attached on each resume, and video resumes only if the user hadn't
		// turned it off.
		PtsWrapper.setVideoListener(this);
		
		if (isVideoOn) {
			PtsWrapper.avResume();
		}

		// The screen is kept dimmed but on, and is woken when the lock is acquired; released in
		// onStop.
		if (mWakelock == null) {
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GroupChatWindowsActivity");
			mWakelock.acquire();
		}

		if (mKeyguardLock == null) {
			KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			mKeyguardLock = km.newKeyguardLock("GroupChatWindowsActivity");
			mKeyguardLock.disableKeyguard();
		}

		// Resuming counts as user activity for the idle check.
		mLatestUserOPerationTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause.");
		// Video always pauses when leaving the foreground; onResume brings it back only if
		// isVideoOn.
		PtsWrapper.avPause();

		hideSoftInput();

		super.onPause();
	}

	@Override
	protected void onStop() {  
		Log.i(TAG, "onStop.");
		// Releases what onResume acquired and nulls the fields so the next onResume acquires
		// again.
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
		// Stops the receiver, cancels timer tasks, drops handler callbacks and nulls mHandler so
		// late posters skip their work, then frees the bitmaps.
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
		
		if(mLandscapeBitmap != null)
		{
			mLandscapeBitmap.recycle();
			mLandscapeBitmap = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The member picked from the list becomes the target. Option 0 sets say-to mode (1) and option
	 * 1 sets whisper mode (0), each with a new hint, and the keyboard is then forced open. Any
	 * other option keeps the previous mode but still takes the new target.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(TAG, "onActivityResult.");
		super.onActivityResult(requestCode, resultCode, data);
		
		// See which child activity is calling us back.
		if (resultCode == android.app.Activity.RESULT_OK) { 
			switch (requestCode) {
			case REQUEST_CODE_LIST_MEMBER:
				FoundMemberInfo member = (FoundMemberInfo) data.getParcelableExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA");

				if(member!=null && member.getUsername() !=null)
				{
					mUserNameSayTo = member.getUsername();
					mNickNameSayTo = member.getUsernick();
				}
				
				int optionId = data.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_OPTION", -1);
				
				if (optionId == 0) {
					mChatMessageType = 1;
					String text = String.format(mChatroomSayTo, mChatroomMe,checkNickName(mUserNameSayTo, mNickNameSayTo),  "");
					mMsgInputView.setHint(text);
				} else if (optionId == 1) {
					mChatMessageType = 0;
					String text = String.format(mChatroomWhisperTo, mChatroomMe,checkNickName(mUserNameSayTo, mNickNameSayTo),  "");
					
					mMsgInputView.setHint(text);
				}
				
				showSoftInput(true);
				break;
			}	
		}
	}
	
	private ChatroomMessage mSelectChatroomMessage;

	/**
	 * Copy is added for every row. Rows from other users also get a header and view-profile;
	 * unless the sender is the room account, they get add (for accounts SystemUtils marks as SNS)
	 * and hide or unhide, depending on the hidden list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onCreateContextMenu");
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		
		// The selected row is kept in a field because onContextItemSelected reads it later.
		mSelectChatroomMessage = mMessageAdapter.getItem(info.position);
		
		String userName = mSelectChatroomMessage.getUserName();
		String nickName = mSelectChatroomMessage.getNickName();
		
		menu.add(0, CONTEXT_MENU_ITEM_COPY, 0, R.string.menu_chatroom_member_copy);

		if(!userName.equals(mSystemName) && !userName.equals(mUserName)){
		int len = nickName.length();
		if(PhoneUtils.isMobileNumber(nickName))
		{
			// Phone-number nicknames are cut to their last four characters for the header, as in
			// checkNickName.
			nickName = nickName.substring(len-4);
		}
		
		menu.setHeaderTitle(nickName);
		
		menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0, R.string.menu_chatroom_member_view);
		
		if(!userName.equals(mChatroom.getName())){
		if(SystemUtils.isSnsAccount(userName))
			menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, R.string.menu_chatroom_member_add);
		
			if(!UserContainer.getInstance().isHideOne(userName)){
				menu.add(0, CONTEXT_MENU_ITEM_HIDE, 0, R.string.menu_chatroom_member_hide);
			}
			else {
				menu.add(0, CONTEXT_MENU_ITEM_CANCEL_HIDE, 0, R.string.menu_chatroom_member_cancel_hide);
			}
		}
		
		}
		
	}
	
	/**
	 * Acts on mSelectChatroomMessage, which was stored when the menu was built.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected!");
		String userName = mSelectChatroomMessage.getUserName();
		String nickName = mSelectChatroomMessage.getNickName();
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_COPY:
			
			// Copies the raw content text, not the emoji span.
			ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
			clip.setText(mSelectChatroomMessage.getContent());
			return true;
		case CONTEXT_MENU_ITEM_SAYS_TO:
			if(userName != null && nickName != null){
				mUserNameSayTo = userName;
				mNickNameSayTo = nickName;
				mChatMessageType = 1;
				String text = String.format(mChatroomISayTo,checkNickName(mUserNameSayTo, mNickNameSayTo), "");
				mMsgInputView.setHint(text);
				
				showSoftInput(false);
			}
			
			return true;
		case CONTEXT_MENU_ITEM_WHISPER_TO:
			if(userName != null && nickName != null){
				mUserNameSayTo = userName;
				mNickNameSayTo = nickName;
				mChatMessageType = 0;
				String text = String.format(mChatroomIWhisperTo,checkNickName(mUserNameSayTo, mNickNameSayTo), "");
				mMsgInputView.setHint(text);
				
				showSoftInput(false);
			}
			
			return true;
		case CONTEXT_MENU_ITEM_CALL:
			// Blocked users get dialog 1037 instead of a call; anyone else gets a video call
			// window for that user, clearing activities above it.
			if(mIBuddyService.isBlockBuddy(userName)){
				showDialog(1037);
			}
			else
			{
				Intent intent = new Intent(this, ChatWindowsActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", userName);
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", nickName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
			}
			
			return true;
		case CONTEXT_MENU_ITEM_VIEW:
			Intent friendProfile = new Intent(this, OtherProfileActivity.class);
			friendProfile.putExtra("username", userName);
			startActivity(friendProfile);
			return true;
		case CONTEXT_MENU_ITEM_ADD:
			Intent intent = new Intent(this, MemberInviteActivity.class);
			intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", userName);
			intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", nickName);
			startActivity(intent);
			return true;
		case CONTEXT_MENU_ITEM_HIDE:
			// Hide adds the user to UserContainer's list and refreshes the rows; recvMessage then
			// drops that user's new messages.
			FoundMemberInfo info = new FoundMemberInfo();
			info.setUsername(userName);
			info.setNickname(mSelectChatroomMessage.getNickName());
			UserContainer.getInstance().addOne(info);
			mMessageAdapter.notifyDataSetChanged();
			return true;
			
		case CONTEXT_MENU_ITEM_CANCEL_HIDE:
			// Unhide removes the user by a fresh FoundMemberInfo carrying the same user name and
			// nickname.
			FoundMemberInfo info1 = new FoundMemberInfo();
			info1.setUsername(mSelectChatroomMessage.getUserName());
			info1.setNickname(mSelectChatroomMessage.getNickName());
			UserContainer.getInstance().removeOne(info1);
			mMessageAdapter.notifyDataSetChanged();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Menu item whose icon and title follow isVideoOn; updateChatMenuItem skips it while it is
	 * null.
	 */
	private MenuItem chatMenuItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.groupchat, menu);
		return super.onCreateOptionsMenu(menu);
	}
	 

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No options menu in full-screen video. Opening it otherwise closes the keyboard and grid
		// and brings the header back.
		if(mWindowsType == 3)
			return false;
		else
		{
			hideSoftInput();
			hideGridView();
			showTopView();
			return super.onPrepareOptionsMenu(menu);
		}
	}
	
	private void updateChatMenuItem(MenuItem menuItem) {
		if (menuItem != null) {
			if (isVideoOn) {
				menuItem.setIcon(R.drawable.menu_video_close);
				menuItem.setTitle(String.format(getString(R.string.menu_video_opt), getString(R.string.menu_video_close)));
			} else {
				menuItem.setIcon(R.drawable.menu_video_open);
				menuItem.setTitle(String.format(getString(R.string.menu_video_opt), getString(R.string.menu_video_open)));
			}
		}
	}
	
	/**
	 * Clear empties only the visible list. The member list opens for a result handled in
	 * onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuClear:
				mMessageAdapter.clear();
				mMessageAdapter.notifyDataSetChanged();
				break;
			case R.id.menuMemberList:
				Intent intent = new Intent(this, GroupChatroomMemberActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA", mChatroom);
				startActivityForResult(intent, REQUEST_CODE_LIST_MEMBER);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Builds dialogs by id: 1037 block notice, 1043 exit confirmation, 1093 connecting progress,
     * 1096 removal notice chosen by mBuddyControlType, 1100 disconnected notice and 1095 auto-exit
     * countdown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	mDialogId = id;
    	Dialog dialog;
    	switch (id) {
		case 1037: {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.buddy_block_title)
			.setMessage(R.string.buddy_block_message)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.create();
			break;
		}
		case 1043: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);   
    		builder.setTitle(getString(R.string.close_chatroom_window_title));   

     		builder.setMessage(R.string.close_chatroom_window_msg);

     		builder.setPositiveButton(getString(R.string.dialog_btn_ok),   
    				   new DialogInterface.OnClickListener() {   
    				       public void onClick(DialogInterface dialog, int which) {
    				    	   closeChatSession();
    				           dialog.dismiss();   

    				       }   
    				   }); 

    		builder.setNegativeButton(getString(R.string.dialog_btn_cancel),
    				  new DialogInterface.OnClickListener() {
    				      public void onClick(DialogInterface dialog, int which) {
    				          dialog.dismiss();

    				      }
    				  });

    		mDialogExit = builder.create();	
			dialog = mDialogExit;
			break; 
		}
		case 1093: {
			// Cancelling ends the session. Dismissing, which also happens in code once connected,
			// cancels the waiting task and removes the dialog, so the next showDialog(1093) builds
			// a fresh one.
			mDialogChatroomWaiting = new ProgressDialog(this); 
			mDialogChatroomWaiting.setMessage(getString(R.string.chat_connect_waiting));
			mDialogChatroomWaiting.setIndeterminate(true);
			mDialogChatroomWaiting.setCancelable(true);
			mDialogChatroomWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					Log.i(TAG, "DIALOG_CHATROOM_WAITING onCancel...");
					closeChatSession();
				}
			});
			mDialogChatroomWaiting.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (mWaitingTimerTask != null) {
						mWaitingTimerTask.cancel();
						mWaitingTimerTask = null;
					}
					removeDialog(mDialogId);
					mDialogChatroomWaiting = null;
				}
			});

			// After 60 s without connecting it shows a toast, cancels the pending command and
			// closes the window, without going through closeChatSession.
			mDialogChatroomWaiting.setTimeOut(60 * 1000L, 
			new ProgressDialog.OnTimeOutListener() 
			{
				@Override
				public void onTimeOut(ProgressDialog dialog) {
					Toast.makeText(GroupChatWindowsActivity.this, R.string.message_prompt_connecting_timeout, Toast.LENGTH_LONG).show();
					PtsWrapper.cancelCmd();
					closeWindow();
				}
			});
			
			dialog = mDialogChatroomWaiting; 
			break;
		}
		case 1096: {

			String msg;
			// Codes 1 to 4 fill the kick_off format with a matching reason string; any other code
			// shows the chat_other_cancel text. OK and cancel both close the session.
			switch (mBuddyControlType) {
				case 1:
					msg = String.format(getString(R.string.kick_off), getString(R.string.kick_off_reason_uncourteous));
					break;
				case 2:
					msg = String.format(getString(R.string.kick_off), getString(R.string.kick_off_reason_spam));
					break;
				case 3:
					msg = String.format(getString(R.string.kick_off), getString(R.string.kick_off_reason_advertise));
					break;
				case 4:
					msg = String.format(getString(R.string.kick_off), getString(R.string.kick_off_reason_rules));
					break;
				default:
					msg = getString(R.string.chat_other_cancel);
					break;
			}		

			dialog = new AlertDialog.Builder(this).setMessage(msg)
				.setTitle(getString(R.string.prompt_title))
  
				.setPositiveButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						closeChatSession();
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						closeChatSession();
					}
				})
				.create();
			break;
		}
		// disconnect state
		case 1100: {
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prompt_title))
			.setMessage(getString(R.string.as_closed_insession_prompt_content))
			.setPositiveButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Removing the dialog before closing means it is rebuilt fresh if shown again.
					removeDialog(1100);
					closeChatSession();
				}
			})
			.create();
			break;
		}
		
		case 1095: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Continue stops the countdown task, resets the idle clock, discards the dialog and
			// rearms the 10-minute watch. The dialog isn't cancelable, so the countdown ends only
			// by Continue or by reaching zero.
			builder.setTitle(getString(R.string.prompt_title))
			.setNeutralButton(getString(R.string.dialog_btn_continue), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAutoExitTimerTask.cancel();
					mLatestUserOPerationTime = System.currentTimeMillis();
					removeDialog(1095);
					mDialogAutoExit = null;
					startAutoExitWatch();
				}
			})
			.setCancelable(false);

	 		mDialogAutoExit = builder.create();
	 		
	 		// The countdown text view is saved in mCountDownTextView so each timer tick can update
	 		// it.
	 		LayoutInflater inflator = LayoutInflater.from(this);   
	 		LinearLayout countDownTView = (LinearLayout)inflator.inflate(R.layout.auto_exit_count_down_view, null);   
	 		
	 		mCountDownTextView = (TextView)countDownTView.findViewById(R.id.countdowntext);
	 		mCountDownTextView.setText(mAutoExitCountDown.toString());
			mDialogAutoExit.setView(countDownTView);
			
			dialog = mDialogAutoExit;
			break;
		}
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	

    /**
     * Stops the session if one is held and resets the id, so a second call skips the stop. It also
     * finishes the member list child if one is open.
     */
    private void closeWindow() {
		if (mChatroomSessionId != -1) {
			SessionManager.stopChatSession(mChatroomSessionId);
			mChatroomSessionId = -1;
		}
		finishActivity(REQUEST_CODE_LIST_MEMBER);
		finish();
	}

	private void showImiChatLogo() {
		if(mSurfaceViewBuddy != null)
		{
			mSurfaceViewBuddy.setBackgroundResource(R.drawable.imi_icon_l);
			isRemoteViewStarted = false;
		}
	}
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) { 
		Log.d(TAG, "surfaceChanged.");
	}  
    
    Matrix 		mLandscapeMatrix;
    private Bitmap		mLandscapeBitmap;
    
	/**
	 * Reallocates the RGB_565 frame bitmap and a byte buffer of width*height*2, recycling any
	 * previous pair first. It also prepares a 90-degree rotation matrix for full-screen drawing.
	 */
	@Override
	public void OnInitGraphics(int width, int height, int dataWidth,
			int dataHeight) {
		Log.d(TAG, "OnInitGraphics: " + width + "; " + height);
		
		bmpWidth = width;
		bmpHeight = height;

		bmpLength = bmpWidth * bmpHeight * 2;

		if (mRemoteRGB != null) {
			mRemoteRGB.recycle();
			mRemoteRGB = null;

			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;
		}

		mRemoteRGB = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);

		mRemoteRGBBuf = ByteBuffer.allocate(bmpLength);
		// Landscape
		{
		// matrix
		mLandscapeMatrix = new Matrix();
		
		mLandscapeMatrix.setRotate(90);
		
		mLandscapeBitmap = null;
		
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if(mSurfaceViewBuddy == null)
						return;
				}
			
			});
		}
		}
	}

	@Override
	public void OnLocalFrameUpdate(byte[] data, int len, int bmpWidth, int bmpHeight, int startx, int starty) {
	}

	/**
	 * Draws inside this callback instead of posting to mHandler. Frames are skipped while the
	 * window lacks focus, and a length mismatch is only logged. The crop is saved for later
	 * repaints, and the first painted frame posts removal of the placeholder background.
	 */
	@Override
	public void OnRemoteFrameUpdate(byte[] data, int len, int startx, int starty, int width, int height) { 
		if (!hasWindowFocus()) { 
			return;
		}

		Log.d(TAG, "OnRemoteFrameUpdate: " + data.length + "; " + len + "; " + width + "; " + height);
		if (len != bmpLength)
			Log.e(TAG, "[Error] : Data length incorrect !!!" + bmpLength);

		if (mRemoteRGB != null) {
			mStartx = startx;
			mStarty = starty;
			mDataWidth = width;
			mDataHeight = height;

			// Rewinding before put writes the frame from index 0, and rewinding after lets
			// copyPixelsFromBuffer read from the start.
			mRemoteRGBBuf.rewind();
			mRemoteRGBBuf.put(data);
			mRemoteRGBBuf.rewind();
			mRemoteRGB.copyPixelsFromBuffer(mRemoteRGBBuf);

			Canvas cvs = null;
			SurfaceHolder holder = null;
			try {
					if (isVideoOn) synchronized (mRemoteRGB) {
						holder = mSurfaceViewBuddy.getHolder();
						cvs = mRemoteCanvas = holder.lockCanvas();

						if (mRemoteCanvas == null) {
							Log.e(TAG, "canvas is busy.");
						} else {
							if (!isRemoteViewStarted && mHandler != null) {
								mHandler.post(new Runnable() {
									public void run() {
										if (isVideoOn) {
											mSurfaceViewBuddy.setBackgroundDrawable(null);
											isRemoteViewStarted = true;
										}
									}
								});
							}
							// The filter turns on anti-aliasing and bitmap filtering while the
							// crop is scaled into the destination rectangle.
							mRemoteCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
									Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

							// Full screen builds a new rotated bitmap from the crop for each frame
							// and recycles the previous one; normal mode scales the crop directly.
							if (mWindowsType == 3) {
								if(mLandscapeBitmap != null)
									mLandscapeBitmap.recycle();

								mLandscapeBitmap = Bitmap.createBitmap(mRemoteRGB, startx, starty, width, height, mLandscapeMatrix, true);
								mRemoteCanvas.drawBitmap(mLandscapeBitmap, null,
											new Rect(0, 0, mBuddyVideoWidth, mBuddyVideoHeight), null);
							} else {
								mRemoteCanvas.drawBitmap(mRemoteRGB, new Rect(startx, starty, startx + width, starty + height),
										new Rect(0, 0, mBuddyVideoWidth, mBuddyVideoHeight), null);
							}
							holder.unlockCanvasAndPost(mRemoteCanvas);
							cvs = null;
						}
					}
			} catch (Throwable e) {
				e.printStackTrace();
				if (cvs != null) {
					holder.unlockCanvasAndPost(cvs);
				}
			}
		} 
	}
	
	/**
	 * Hands the message to recvMessage on mHandler so list changes run on the UI thread; it is
	 * dropped if the handler is already gone.
	 */
	@Override
	public void onRecvMessage(ChatroomMessageInfo message) {
		Log.i(TAG, "onRecvMessage: " + message);
		final ChatroomMessageInfo pm = message;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						recvMessage(pm);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Handles the resize listener's keyboard codes. Keyboard shown hides the header and grid;
	 * keyboard hidden shows the header unless the grid is open.
	 */
	private void initHandler() {
		mHandler = new Handler() { 
			public void handleMessage(Message msg) {    
				switch (msg.what) {
				
				case SOTF_INPUT_SHOW:
					hideTopView();
					hideGridView();
					break;
					
				case SOTF_INPUT_HIDE:
					if(!mGridView.isShown())
						showTopView();
					break;
					
				default:
					super.handleMessage(msg);
					break;
				}
			}   
		};	
	}
	
    /**
     * Root view height recorded on the first resize and treated as the keyboard-closed height.
     */
    private int        	mOrientHeight;
    
    /**
     * Dispatches session broadcasts by action, ignoring them all once the activity is finishing.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.toString());
			if (isFinishing()) {
				return;
			}
			String action = intent.getAction();
			Log.e(TAG, "Connect Relay in chatroom Session ----------- 1");
			
			if ("com.welvidor.imichat.intent.action.GET_RANDOM_CHATROOM_DONE".equals(action)) {
				Log.i(TAG, "ACTION_GET_RANDOM_CHATROOM_DONE: " + intent);

				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// On success, a Chatroom with id -1 is built from the RoomInfo and a session is
				// started, with video unless the room type is 4, followed by the PTS session. Any
				// other result shows the room-full toast and closes.
				if (result == 1) {
					RoomInfo roominfo = (RoomInfo) intent.getParcelableExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA");
					mChatroom = new Chatroom();
					mChatroom.setId(-1);
					mChatroom.setName(roominfo.getRoomUid());
					mChatroom.setNickName(roominfo.getRoomNick());
					mChatroom.setCount(roominfo.getOnlineNum());
					mChatroom.setMaxCount(roominfo.getMaxNum());
					mChatroom.setType(roominfo.getType());
					
					TextView titleView = (TextView)findViewById(R.id.option_title);
					titleView.setText(mChatroom.getNickName());
					
					mChatroomSessionId = SessionManager.startChatSession(
							1,
							(mChatroom.getType() != 4),
							1,
							SystemPreferencesUtils.getVedioMode(GroupChatWindowsActivity.this, 1),
							mChatroom.getName(),
							mChatroom.getNickName(),
							null);

					PtsWrapper.startSession(mChatroom.getName(), SystemPreferencesUtils.getVedioMode(GroupChatWindowsActivity.this, 0), 
							PreferencesUtils.getPhone(GroupChatWindowsActivity.this), 2);

				} else {
					Toast.makeText(context, R.string.chatroom_limit_full, Toast.LENGTH_LONG).show();
					closeWindow();
				}
			} else if ("com.welvidor.imichat.intent.action.CALL_DONE".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result != 1) {

					// A failed call is handled only at status 1. Error codes 6, 11 and 36 get
					// their own toasts and anything else a generic failure; every case then closes
					// the session, which closes the window.
					if (SessionManager.getStatus(mChatroomSessionId) == 1) {
						
						int errorId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", 100);
						switch (errorId) {
						// other disconnect
						case 6:
							Toast.makeText(context, R.string.chat_other_offline,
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
						default:{
							Toast.makeText(context,
									R.string.message_prompt_connecting_failure,
									Toast.LENGTH_LONG).show();
							break;
							}
						}
						
						closeChatSession();
					} else
						Log.e(TAG, "==> p2p session  error, no need handle at this");
				}
			} else if ("com.welvidor.imichat.intent.action.ACCEPT_CALL_DONE".equals(action)) {
	
			} else if ("com.welvidor.imichat.intent.action.CALL_SESSION".equals(action)) {
				// Ignored unless a room is set and the session peer is this room. At status 1 a
				// video chat connects the relay and waits for RELAY_CONNECTED. A non-video chat is
				// set up here instead: the timer start is recorded, the status becomes 7 and the
				// waiting dialog is dismissed.
				SessionInfo si = (SessionInfo) intent.getParcelableExtra("com.welvidor.imichat.intent.extra.SESSION_DATA");
				
				Log.e(TAG, "Connect Relay in chatroom Session ----------- 2");
				
				if(mChatroom==null){
					Log.e(TAG, "Connect Relay in chatroom Session ----------- 3");
					return;
				}
				if(!si.getPeerUsername().equals(mChatroom.getName())){
					return;
				}
				Log.e(TAG, "Connect Relay in chatroom Session ----------- 4");
				if (SessionManager.getStatus(mChatroomSessionId) != 1) {
					Log.e(TAG, "Connect Relay in chatroom Session ----------- 5");
				} else if (SessionManager.isVideoChat(mChatroomSessionId)) {
					Log.e(TAG, "Connect Relay in chatroom Session");
					PtsWrapper.connectRelay(true);
				} else {
					Log.e(TAG, "Connect Relay in chatroom Session ----------- 6");
					mTimerStart = System.currentTimeMillis();
					SessionManager.setStatus(mChatroomSessionId, 7);
					
					if (mDialogChatroomWaiting != null) {
						dismissDialog(1093);
					}
				}

			} else if ("com.welvidor.imichat.intent.action.RELAY_CONNECTED".equals(action)) {
				// With the relay up for a video chat at status 1, this starts the timer loop and
				// arms the idle watch from now. It also begins member-count polling, sets status 7
				// and dismisses the waiting dialog.
				if (SessionManager.getStatus(mChatroomSessionId) == 1
					&& SessionManager.isVideoChat(mChatroomSessionId)) {
					mTimerStart = System.currentTimeMillis();
					updateTimerView();

					mLatestUserOPerationTime = System.currentTimeMillis();
					startAutoExitWatch();
                
                    getMemberAndVoteNum();

					SessionManager.setStatus(mChatroomSessionId, 7);

					if (mDialogChatroomWaiting != null) {
						dismissDialog(1093);
					}
				
				}
			} else if ("com.welvidor.imichat.intent.action.CALL_CONTROL_DONE".equals(action)) {
				// Closes the window only when the session status is already 0.
				if (SessionManager.getStatus(mChatroomSessionId) == 0) {
					UserContainer.getInstance().clearHideOnes(); 
					closeWindow();
				}
			} else if ("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL".equals(action)) {
				String peerUserName = intent.getStringExtra("com.welvidor.imichat.intent.extra.RCL_USERNAME");

				Log.e(TAG, "Globals.ACTION_BUDDY_CALL_CONTROL.equals(action) -----------mChatroomSessionId = " + mChatroomSessionId);
							
				// Control from this session's peer closes the session only when connected, after a
				// toast naming the room; control naming any other user is not about this call.
				if (SessionManager.getUserName(mChatroomSessionId) != null && SessionManager.getUserName(mChatroomSessionId).equals(peerUserName)) {
					if (SessionManager.isConnected(mChatroomSessionId)) {
						Log.i(TAG, "==> peer closed session!!!");
						mBuddyControlType =  intent.getIntExtra("com.welvidor.imichat.intent.extra.RCL_TYPE", 0);
						
						if(mChatroom.getNickName() != null)
							Toast.makeText(context, getResources().getString(R.string.chat_other_exit, mChatroom.getNickName()), Toast.LENGTH_LONG).show();
						else	
							Toast.makeText(context, getResources().getString(R.string.chat_other_exit, mChatroom.getName()), Toast.LENGTH_LONG).show();
                        closeChatSession();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.CHATROOM_MSG".equals(action)) {
				// Broadcast messages go through the same recvMessage as listener callbacks; a
				// receiver registered without a handler already runs on the main thread.
				ChatroomMessageInfo cm = (ChatroomMessageInfo) intent.getSerializableExtra("com.welvidor.imichat.intent.extra.CHAT_MSG_DATA");
				recvMessage(cm);
			} else if ("com.welvidor.imichat.intent.action.CHATROOM_MEMBER_NUM_DONE".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					// Falls back to 0 when the extra is missing.
					mMemberNum = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_NUM", 0);
					TextView numView = (TextView)findViewById(R.id.chat_header_member_num);
					if (numView != null) {
						numView.setText(mMemberNum.toString());
					}
				}
			} else if ("com.welvidor.imichat.intent.action.VOTE_DONE".equals(action)) {	
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					mFlowerNum = intent.getIntExtra("com.welvidor.imichat.intent.extra.VOTE_FLOWER_NUM", 0);
					mShoesNum = intent.getIntExtra("com.welvidor.imichat.intent.extra.VOTE_SHOES_NUM", 0);

					Button flowerButton = (Button)findViewById(R.id.chat_header_flower);
					Button shoesButton = (Button)findViewById(R.id.chat_header_shoes);
					if (flowerButton != null && shoesButton != null) {
						flowerButton.setText(mFlowerNum.toString());
						shoesButton.setText(mShoesNum.toString());
					}
				} else {
					Toast.makeText(context, R.string.chatroom_vote_full, Toast.LENGTH_LONG).show();
				}				
			// disconnect action
			} else	if ("com.welvidor.imichat.intent.action.ACCESS_DISCONNECT".equals(action)) {	
				// Loss of access shows a toast and closes the session at once.
				Toast.makeText(context, R.string.as_closed_insession_prompt_content, Toast.LENGTH_LONG).show();
                closeChatSession();
			} else	if ("com.welvidor.imichat.intent.action.RELAY_FIN".equals(action)) {	
				Log.d(TAG, "[Relay] ACTION_RELAY_CLOSED Processing");
				// Only a connected session reacts, with the same exit toast as peer control.
				if (SessionManager.isConnected(mChatroomSessionId)) {
					if(mChatroom.getNickName() != null)
						Toast.makeText(context, getResources().getString(R.string.chat_other_exit, mChatroom.getNickName()), Toast.LENGTH_LONG).show();
					else	
						Toast.makeText(context, getResources().getString(R.string.chat_other_exit, mChatroom.getName()), Toast.LENGTH_LONG).show();
					closeChatSession();
				}
			} else	if ("com.welvidor.imichat.intent.action.AUTO_EXIT".equals(action)) {	
				// Sent by the idle check in initAutoExitWatch.
				startAutoExitProcess();
			}
		}
	};
    
	/**
	 * Each input dispatch counts as user activity, recorded before the event reaches any view.
	 */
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
	 * After 600000 ms (10 minutes) without input the check broadcasts AUTO_EXIT; otherwise it
	 * reposts itself for the remaining time, so 4 minutes idle reposts after 360000 ms. It stops
	 * once the activity is finishing.
	 */
	private void initAutoExitWatch() {
		mAutoExitCheckRunnable = new Runnable() {
			@Override
			public void run() {
				if (!GroupChatWindowsActivity.this.isFinishing()) {
					long noOperationInterval = System.currentTimeMillis() - mLatestUserOPerationTime;
					Log.i(TAG, "user no operation interval: " + noOperationInterval);
					
					if (noOperationInterval >= 600000L) {
						Intent intent = new Intent("com.welvidor.imichat.intent.action.AUTO_EXIT");
						sendBroadcast(intent);
					} else {
						if (mHandler != null) {
							mHandler.postDelayed(mAutoExitCheckRunnable, 
									600000L - noOperationInterval);
						}
					}
				}
			}
		};
	}

	/**
	 * The first check runs a full 10 minutes after arming. It is armed on relay connect and again
	 * after Continue in the countdown dialog.
	 */
	private void startAutoExitWatch() {
		if (mHandler != null) {
			mHandler.postDelayed(mAutoExitCheckRunnable, 
					600000L);
		}
	}

	/**
	 * Shows the countdown dialog from 10 and ticks on mTimer, posting each tick to the UI thread.
	 * At zero it dismisses the dialog and closes the session; Continue cancels the task.
	 */
	private void startAutoExitProcess() {
		// counts down to 0, then closes the window
		mAutoExitCountDown = 10;
		showDialog(1095);
		
		mAutoExitTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!GroupChatWindowsActivity.this.isFinishing()) {
								--mAutoExitCountDown;
								if (mDialogAutoExit != null) {
									mCountDownTextView.setText(mAutoExitCountDown.toString());
									if (mAutoExitCountDown == 0) {
										mDialogAutoExit.dismiss();
										closeChatSession();
									}
								}
							}
						}
					});
				}
			}
		};
		
		// First tick after 1 s and then every 1 s, so the window closes about ten seconds after
		// the dialog appears.
		mTimer.scheduleAtFixedRate(mAutoExitTimerTask, 1000, 1000);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		
	}

	/**
	 * Stopping at the last row turns auto-scroll on, and stopping anywhere else turns it off, so
	 * new messages don't pull a reader away from older rows. Fling and touch scroll are only
	 * logged.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState) 
	    { 
	    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
	    	Log.d(TAG, "start.......SCROLL_STATE_IDLE");
	        // 停止滑动 
	    	if(view.getLastVisiblePosition() == view.getCount()-1){
					if(!isTranscriptMode)
					{
						mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						Log.d(TAG, "set TRANSCRIPT_MODE_ALWAYS_SCROLL");
						isTranscriptMode = true;
					}
				}
				else
				{
					if(isTranscriptMode)
					{
						Log.d(TAG, "set TRANSCRIPT_MODE_DISABLED");
						mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						isTranscriptMode = false;
					}
				}
	        break; 
	     case AbsListView.OnScrollListener.SCROLL_STATE_FLING: 
	        // 未停止滑动，表现为手指抬起时，ListView还在滑动 
	    	 Log.d(TAG, "start.......SCROLL_STATE_FLING");
	         break; 
	    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
		        // 未停止滑动，手指未抬起 
		    Log.d(TAG, "ongonging...SCROLL_STATE_TOUCH_SCROLL");
	        break; 
	    } 
		
	}
	
	/**
	 * Video surface sizes in dp, converted by showViewStub with Dip2Px: MAX for full screen, MED
	 * for the normal header.
	 */
	static class Screen {
		public static final int MODE_MAX_WIDTH = 320;
		public static final int MODE_MAX_HEIGHT = 400;
		public static final int MODE_MAX_FPS = 3;
		
		public static final int MODE_MED_WIDTH = 244;
		public static final int MODE_MED_HEIGHT = 190;
		public static final int MODE_MED_FPS = 4;
		
		public static final int MODE_MIN_WIDTH = 160;
		public static final int MODE_MIN_HEIGHT = 128;
		public static final int MODE_MIN_FPS = 5;
		
		/**
		 * Always returns -1.
		 */
		public static  int getScreenWidth()
		{
			
			return -1;
			
		}
	}
	

	
	/**
	 * Keeps the Watcher from reacting to its own setText calls.
	 */
	private boolean isTextChange = false; 
	
	/**
	 * Turns typed text into emoji spans after each edit. beforeTextChanged records the old length
	 * and cursor. afterTextChanged skips single ASCII-letter insertions, deletions and text
	 * containing a backtick; in other cases it rebuilds the whole field as a span and restores the
	 * cursor.
	 */
	class Watcher implements TextWatcher {
		
		int  len1 = 0, start1 = 0;	
		
		@Override
		public void afterTextChanged(Editable s) {
			
			
			if(s.toString().length() ==0 || isTextChange)
				return ;
			
            SpannableString ss = null;
            // A one-character growth that is an ASCII letter is left alone, so ordinary typing
            // doesn't rebuild the span on every keystroke.
            if(s.length() - len1 == 1)  
            { 
                char ch1 = s.toString().charAt(start1);
                Log.d(TAG, "ch1::"+ch1);
                
                if((ch1>='a' && ch1<='z')||(ch1>='A' && ch1<='Z'))
                    return; 
            }   
            else
            if(len1>s.length())
                return;
            
            if(s.toString().contains("`"))
                return;
            Log.d(TAG, ">>>string2Symbol");
            // setText would re-enter this watcher, and the flag makes those nested calls return at
            // once.
            isTextChange = true;    
            mMsgInputView.setText(null); 
            
             ss =ChatEmotion.string2Symbol(GroupChatWindowsActivity.this, s.toString());
           
            mMsgInputView.setText(ss); 
            mMsgInputView.invalidate();
            isTextChange = false;
    
            Log.i("TextWatcher","Slen = "+s.length());
            // The cursor moves by the length added: old length 5 with cursor 3, pasted up to
            // length 9, lands at 9-5+3 = 7.
            mMsgInputView.setSelection(s.length()-len1+start1);
        
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
	 
			
			if(!isTextChange)
			{
				len1 = s.length();
                int st = mMsgInputView.getSelectionStart();
                int ed = mMsgInputView.getSelectionEnd();
                // Records the larger end of the selection as the cursor.
                start1 = (st<ed)?ed:st; 
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
	
		}  
	}
}
