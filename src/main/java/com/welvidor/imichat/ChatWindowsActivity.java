/*
 * Drives a one-to-one chat screen that also hosts a voice or video call area, and keeps the views
 * in step with call state held in fields such as isVideo, isConnect, isVideoClick and textHeight.
 * Background Timer tasks never touch views directly: they post messages to Handlers, which run on
 * the thread that created them and resize, show or hide the waiting hint, video surfaces and call
 * animation. Message 0 to mVedioShowHandler is the switch between the connected, waiting and
 * hidden video layouts. When the user started the call, that same path opens the session and arms
 * a two-minute timeout. Every timer field is cancelled and set to null once done, so a null field
 * means that timer is not running.
 *
 * Holds the view references and flags of a chat screen, plus main-thread handlers that other code
 * sends messages to in order to update it. screenSizeHandler shows or hides the video panel,
 * emoticon grid and input row according to the isVideo, isShowEmo and isConnect flags, so those
 * flags must be set before a message is sent. The two progress handlers take a message id in what
 * and a percentage in arg1. Each finds the matching adapter item, stores the clamped percentage on
 * it, then moves the item to the adapter's end and refreshes. The volume handler maps a sound
 * level in arg1 to one of five indicator images.
 *
 * Runs the one-to-one chat screen for a single buddy. Its broadcast receiver turns service intents
 * into list entries and stored message states, and drives the audio/video call. Incoming text,
 * attachment and map-position messages are matched against mBuddyUserName, shown through
 * deleteMesssage/addMesssage2List or addMappos2List, and persisted through mIChatService. Call
 * intents move the SessionManager status of mChatP2PSessionId, start and cancel the video timers,
 * and start or pause recording through PtsWrapper. The shared flags isOnLine, isVideo, isBeClose
 * and mChatP2PSessionId carry state between broadcasts, so the order in which the intents arrive
 * decides each result.
 *
 * Drives a chat window screen that shows the peer's input state, reacts to a block request,
 * streams camera preview frames to the peer and cleans up after sound playback. Two handlers turn
 * messages into UI changes on the thread they were created on. The preview callback shares
 * session, rotation and frame-rate fields with the rest of the activity and sends throttled frames
 * through PtsWrapper.
 *
 * Opens a one-to-one chat screen for a single peer and, when the launching intent asks for video,
 * also starts, accepts or dials an audio/video session. onCreate resolves the peer from intent
 * extras and the buddy service, loads the latest stored messages into a list adapter, registers
 * one broadcast receiver for the many chat and call actions, and installs this activity as the
 * PtsWrapper message and video listener. The buddy id, user name, nickname and the
 * isContactsBuddy/isBuddy flags it settles are shared by the later UI, SMS-invite and session
 * steps, so resolution has to finish before those steps run.
 *
 * Chat screen for one buddy: it shows stored conversation history, system notices and attachment
 * transfers in a list backed by ChatMessageList2Adapter, and it accepts peer-to-peer sessions
 * through PtsWrapper. onNewIntent either accepts a new session for the buddy already shown, or
 * switches the screen to another buddy and reloads that buddy's history. History goes through
 * setMessageToAdapter, which labels and formats each message, sends read receipts and queues
 * attachment work. Downloads go to a three-thread pool. Image uploads run one at a time from the
 * uppiclist queue, and proUploadPic is called again after a load or when uperrHdl receives message
 * 4.
 *
 * Drives a one-to-one chat screen with a single buddy, turning list taps, button clicks and
 * press-and-hold touches into voice playback, file downloads and uploads, recordings and sent
 * text. A row changes by removing its ChatMessage from mMessageAdapter, changing its state, adding
 * it back and calling adapterRefresh; stored state goes through mIChatService, keyed by mBuddyId.
 * Downloads run as DownloadFileThread tasks on a three-thread pool, while uploads start their own
 * Thread. Voice capture is capped by a Timer that posts to mHandler. The flags isBuddy and
 * isContactsBuddy gate every attachment and help decide which send mode text uses.
 *
 * Runs a chat window with one buddy: it turns picked or camera images into picture messages, sends
 * text by peer-to-peer message, chat message or SMS, builds ChatMessage rows for the list adapter,
 * and stores outgoing messages and sessions through mIChatService. Picture picking is a chain of
 * activity results: request 0 resolves the chosen file and opens ShowImageActivity as request 1,
 * whose confirmation sends the picture, while request 2 sends a camera shot directly. The
 * lifecycle methods pair up: onResume takes the wake lock and keyguard lock and resumes video, and
 * onStop releases them, stops playback and recording, and cancels timers so the next onResume
 * starts clean.
 *
 * Runs a one-to-one chat window that also drives voice and video calls through PtsWrapper, and
 * shows the message history in a list backed by ChatMessageList2Adapter. The options menu is
 * rebuilt on every display from the current state: video mode, connection, camera count and how
 * the peer relates to the user. A long-press on a message records the message and its list index
 * in shared fields. The context item handler then reads those fields to copy, delete, invite, open
 * a profile or resend an attachment. onDestroy releases the timers, handlers, bitmaps and audio
 * resources that the call features hold.
 *
 * Builds the chat window's managed dialogs, each keyed by an integer id. The ids cover a blacklist
 * confirmation, a full-blacklist notice, two kinds of progress spinner, a video-exit confirmation
 * that uploads call duration, a video auto-exit countdown, an SMS send choice, a buddy-invitation
 * accept or reject prompt, and an SMS invite. onCreateDialog builds each dialog once, reading the
 * buddy fields of this instance at that moment. Most buttons call removeDialog, so the next
 * showDialog rebuilds the dialog with current values, while a plain dismiss keeps the old one for
 * reuse. The buddy fields must therefore be set before a dialog is first shown. Two helpers raise
 * or hide the soft keyboard around input.
 *
 * Drives a chat window that can host an audio or video call, and restores or tears down the call
 * views as the emoticon grid closes or the peer ends the call. Flags shared by both methods decide
 * which views come back: isVideo, isConnect and isNewUserName, along with mChatP2PSessionId.
 * chatAvClose acts only for the current buddy. It logs a call-info message, drops pending exit
 * dialogs and clears isConnect. It then picks a teardown path from whichever call view is visible.
 *
 * A Handler turns results posted by upload, download, recording and location work into database
 * writes, chat-list updates and protocol sends. Each case reads its values from the message Bundle
 * by key, reloads the ChatMessage through mIChatService, writes the new state or file path back,
 * then refreshes the list row, either by removing and re-adding the adapter entry or through
 * deleteMesssage and addMesssage2List. Fields such as isuploadingpic, uploadpicnum, mMsgId,
 * isRecording and isplaying link these cases to the rest of the activity. initHandler must run
 * before anything posts to mHandler, and mIChatService and mMessageAdapter must already be set,
 * because every case uses them.
 *
 * Chat screen activity that records when the user last gave input, keeps the message list
 * following new entries only while the user is at the bottom, looks up a rough position from the
 * serving cell tower, and switches the screen into the video-call waiting state. Key, touch and
 * trackball dispatch refresh two shared timestamps that the auto-exit runnable reads. getLocation
 * picks the GSM or CDMA path from the network type. Both paths read mTelMan, which getLocation
 * sets, and both end in a JSON POST to a Google location service whose reply supplies latitude and
 * longitude. drawChatVideoWindow looks up the video views and stamps mTimerStart.
 *
 * Runs the chat screen of a one-to-one session, including its video mode. mWindowsType picks
 * between a normal header layout and a full-screen remote view, and showViewStub rebuilds the
 * views to match it, redraws the cached remote and local frames onto whichever SurfaceView is
 * current, and can rebind the camera preview surface. initCamera needs a connected session, a
 * created preview surface and no open camera; it picks a preview size and hands off to openCamera,
 * which starts the preview on mSurfaceHolder. Frame redraws and the once-a-second call timer both
 * run on mVideoHandler, and closeChatSession tears down the camera, protocol session and window.
 *
 * Shows a chat window with peer video. Native callbacks deliver RGB565 frames, which are copied
 * into Bitmaps sized by OnInitGraphics; remote frames are drawn straight onto the buddy
 * SurfaceView, and local frames reach an ImageView through mVideoHandler. That Handler, built by
 * initVideoHandler, runs call-control messages 1, 2 and 3, and the Timer tasks post back into it.
 * A self-reposting inactivity check broadcasts an auto-exit action after ten idle minutes, and a
 * one-second countdown stops video when it reaches zero. Frames are dropped while the Bitmaps are
 * null, so OnInitGraphics must come first, and initVideoHandler must run before anything posts.
 *
 * Holds the helper types of a chat window activity. Worker runnables record voice, upload and
 * download files, look up a position and wait on a timeout. Each of them reports back by posting
 * numbered messages with Bundle data to mHandler. A text watcher sends typing-state flags through
 * PtsWrapper and turns typed text into emotion spans. A dialog listener adds the buddy to a black
 * list, and a one-shot timer hides an ad banner after ten seconds. Fields such as isRecording,
 * mWaitStatus and downtmr are written on one thread and read on another.
 */
package com.welvidor.imichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.madhouse.android.ads.AdView;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.adapter.EmotionAapter;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.entity.ChatSession;
import com.welvidor.imichat.protocol.ChatMessageInfo;
import com.welvidor.imichat.protocol.ChatroomMessageInfo;
import com.welvidor.imichat.protocol.InputNotifyInfo;
import com.welvidor.imichat.protocol.MemberInvitationInfo;
import com.welvidor.imichat.protocol.MessageReceiptInfo;
import com.welvidor.imichat.protocol.OnlineNotifyInfo;
import com.welvidor.imichat.protocol.P2pAttachMessageInfo;
import com.welvidor.imichat.protocol.P2pMessageInfo;
import com.welvidor.imichat.protocol.P2pPosMessageInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.ui.RootRelative;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.DownLoadFile;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PicThumb;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.ProPicFile;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeComparator;
import com.welvidor.imichat.util.TimeUtils;
import com.welvidor.imichat.util.UpLoadFile;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as the listener for list clicks, surface lifecycle, clicks, scrolling, keys,
 * touches and both PtsWrapper message and video events, so those callbacks all share this
 * activity's fields.
 *
 * Acts as its own listener for surface, list-item, click, key, scroll and touch events, and for
 * PtsWrapper message and video callbacks.
 *
 * One instance is the callback for list items, view clicks, keys, touches, scrolling and
 * PtsWrapper message and video events, so all of them read and change the same fields below.
 *
 * Also registered as the video event listener on every onResume, so video callbacks reach this
 * instance while it is in the foreground.
 *
 * One instance receives the surface, list, click, key, scroll and touch callbacks as well as
 * PtsWrapper's message and video events, so all of them share the fields below.
 *
 * One instance is registered as its own listener for surface, list-item, message, video, click,
 * key, scroll and touch events, so every dialog and callback reads and writes the same buddy and
 * timer fields.
 *
 * Chat screen for one buddy; it serves as the listener for messages, video, clicks, keys,
 * scrolling, touch and the surface, while mHandler serializes work results onto one thread.
 *
 * Implements many listener interfaces so the activity itself can be passed as the callback for
 * keys, touches, clicks, list items, scrolling, surfaces and PtsWrapper message and video events.
 */
public class ChatWindowsActivity extends ListActivity implements AdapterView.OnItemClickListener, SurfaceHolder.Callback,
        View.OnClickListener, AbsListView.OnScrollListener, View.OnKeyListener, View.OnTouchListener,
        PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener {
    private static final String TAG = "ChatWindowsActivity";
    private static final int SELECTLENGTH = 30;

    /**
     * Context menu item ids 0 to 5, one per action; each needs its own value so a selected item
     * maps to exactly one action.
     */
    private static final int CONTEXT_MENU_ITEM_SEND_SMS = 0;
    private static final int CONTEXT_MENU_ITEM_CLIP = 1;
    private static final int CONTEXT_MENU_ITEM_DELETE = 2;
    private static final int CONTEXT_MENU_ITEM_ADDFRIEND = 3;
    private static final int CONTEXT_MENU_ITEM_PORTRATE = 4;
    private static final int CONTEXT_MENU_ITEM_RESEND = 5;

    /**
     * Handler message codes for recording, file transfer, recording timers and map position; the
     * values 1 to 9 are all different, so one switch can tell the events apart.
     */
    private static final int AMRRECODEOK = 3;

    private static final int FILEUPLOADOK = 1;
    private static final int FILEUPLOADERR = 2;
    private static final int FILEDOWNLOADOK = 4;
    private static final int FILEDOWNLOADERR = 5;
    private static final int AUDIORDTMROUT = 6;
    private static final int AUDIORDTMRSHORT = 7;

    private static final int MAPPOSOK = 8;
    private static final int MAPPOSERR = 9;

    /**
     * A pair of distinct codes, 1 and 2, for the two directions of a size change.
     */
    private static final int SMALLER = 2;
    private static final int BIGGER = 1;

    /**
     * Distinguishes a voice clip (0) from a picture (1).
     */
    private static final int AMRTYPE = 0;
    private static final int PICTYPE = 1;

    /**
     * Marks a message as sent by this side (1) or received (2).
     */
    private static final int SENDTYPE = 1;
    private static final int RCVTYPE = 2;

    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    /**
     * Request codes 0 to 3 keep the results of the picture pick, scan, camera and system scan
     * requests apart when they come back.
     */
    public static final int SELECT_IMG_CODE = 0;
    public static final int SCANE_IMG_CODE = 1;
    public static final int TAKE_IMG_CODE = 2;
    public static final int SYSTEM_SCANE_IMG_CODE = 3;
    private static final int RESULT_CODE = 3;
    /**
     * Recording format: 8000 samples per second, one channel, 16-bit PCM, so one second of raw
     * audio is 8000 × 2 = 16000 bytes.
     */
    static final int frequency = 8000;
    static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Context used for the SMS capability check that decides which dialog id 1080 produces.
     */
    private Context mCtx;
    /**
     * Backing list handed to each new ChatMessageList2Adapter, so clearing the adapter also
     * empties this list.
     */
    private ArrayList<ChatMessage> items;

    private LinearLayout chat_video_linear;
    private RelativeLayout chat_video_hint;
    private TextView inside_call_text;
    private TextView mVideoCountDownTextView;
    private TextView avwaithint;

    private int mSessionId;
    private int mSId;
    /**
     * Id of the outgoing message that the ACTION_CHAT_P2P_MAPPOS_DONE broadcast refers to; that
     * broadcast carries no id of its own, so this field chooses which stored row it updates
     * (CHAT_P2P_MSG_DONE carries the confirmed id in EXTRA_CHAT_MSG_ID).
     * Holds the id most recently taken from getNextMsgId; it is overwritten by each text or
     * picture send.
     */
    private int mMsgId;//MSG_ID
    private String mPeerDisplayname; // 聊天对方显示名字
    /**
     * Starts at 2 until the screen sets a window type.
     */
    // 2: normal window, 3: full screen
    private int mWindowsType = 2;
    /**
     * When true, onResume skips taking the wake lock and keyguard lock and the timestamp reset.
     */
    private boolean isNetworkDisconnected = false;
    // 忙等待提示框
    private ProgressDialog mDialogSendMessageWaiting = null;

    /**
     * Cleared on each accepted press of the record control and set back 2000 ms later by a Timer
     * thread; presses in between are ignored.
     */
    private boolean chatAudiClickable = true;
    /**
     * Reset to true, together with clickTime, whenever onStop cancels clickTimer, so a pending
     * timer cannot leave the control disabled.
     */
    private boolean clickable = true;

    /**
     * All are System.currentTimeMillis stamps: the first two bracket a recording, and downtmr is
     * set when a download starts.
     */
    long audiorecordstarttmr;
    long audiorecordendtmr;

    private int bmpLength;
    private String amrflpath, picName;
    private MenuItem toggleCameraMenuItem;
    /**
     * Set only when the options menu is prepared during a connected video call, so it stays null
     * otherwise and updateRecordMenuItem checks for that.
     */
    private MenuItem recordMenuItem;
    private MenuItem chatMenuItem;

    /**
     * Origin and size of the region taken from mRemoteRGB when it is redrawn; the same four fields
     * feed both the full-screen crop and the normal-mode source rectangle.
     */
    private int mStartx;
    private int mStarty;

    /**
     * Records the id most recently passed to onCreateDialog; the send-waiting dialog's dismiss
     * listener removes whatever id this holds when it runs.
     */
    private int mDialogId;

    /**
     * Upper and lower bounds, in pixels, used for the width or height of an uploaded picture.
     */
    private int MAXUPWH = 960;
    /**
     * A downloaded thumbnail whose width and height are both under 100 is kept as is; any larger
     * one is rescaled in case 4.
     */
    private int MINUPWH = 100;//縮小画像

    /**
     * Once set, the offline SMS note is not added again by later send results in this activity
     * instance.
     */
    private boolean isViewSendbySmsNote = false;

    /**
     * When true at send time, the text box keeps its content and the flag is reset, so the skip
     * applies to one send only.
     */
    private boolean isExtendEditText = false;

    /**
     * At most 5 pictures per upload batch; uploadpicnum counts those taken so far and
     * isuploadingpic is true while a batch is in progress.
     */
    private int MAXUPLOADPIC = 5;
    /**
     * Counts the entries in uppiclist; addUploadList and proUploadPic change both together, so the
     * count always matches the list size.
     * Counts entries in uppiclist and is decremented whenever an entry is removed on delete.
     * When it is 0, an upload failure (case 2) only clears isuploadingpic and schedules no retry.
     */
    private int uploadpicnum = 0;
    /**
     * True while an upload started by SendPicMsg is running; further pictures are queued instead
     * of starting another thread.
     */
    private boolean isuploadingpic = false;
    /**
     * Each map holds an Integer under "MSGID" that matches a message id, which lets a deleted
     * message be dropped from the upload queue.
     */
    List<Map<String, Object>> uppiclist = new ArrayList<Map<String, Object>>();
    /**
     * Cancelled and cleared both when a call fails in CALL_DONE and when the relay connects.
     * Holds at most one pending retry; case 2 cancels the old timer before it makes a new one.
     */
    private Timer muperrTmr = null;

    /**
     * Both operation times are reset to the current time on each resume that takes the locks.
     */
    private long mLatestUserOPerationTime;
    /**
     * Receives message 4 from muperrTmr's background thread 5000 ms after a failed picture upload.
     */
    private Handler uperrHdl;

    /**
     * A pool of three worker threads, so up to three background jobs run at once and further jobs
     * wait in the pool's queue.
     * Three worker threads; attachment downloads are submitted here so they run off the thread
     * that delivers broadcasts.
     * Runs DownloadFileThread tasks, at most three at once; uploads do not use this pool but start
     * their own thread.
     * Runs DownloadFileThread tasks for voice and image downloads, at most three at a time;
     * uploads do not use this pool.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);

    /**
     * Message 0 hides the advertisement bar; the null check covers a message that arrives before
     * adLayout is set.
     * Created as a field, so it is bound to the looper of the thread that builds the activity.
     * adTimer posts to it because TimerTask.run executes on the timer's own thread. Message 0
     * hides the ad layout; other values are ignored.
     */
    private Handler adHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (adLayout != null) {
                        adLayout.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //透传消息
    /**
     * Text of the last long-pressed text message, used by the copy action.
     */
    private String chatMessageSms;
    //SMS
    private String message;//短信内容
    /**
     * Sends the SMS invitation from dialog 1080, and only when the buddy is a contacts buddy with
     * a usable phone number.
     */
    private SmsManager smsMgr;//短信管理
    private LinearLayout adLayout;

    /**
     * Shared click listener that only opens the dialog with id 1080.
     * Click handler for the red part of the SMS invitation text; it opens dialog 1080.
     */
    View.OnClickListener ssclick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            showDialog(1080);

        }
    };

    private Timer adTimer;//广告定时器

    private Timer chatAudiClickableTimer;// 音频点击后定时器

    private Timer clickTimer;

    private RelativeLayout chat_av_full_view;
    private LinearLayout chatav_wait;	//等待
    private RelativeLayout chat_textview;
    /** 声音播放动画定时器 */
    private AniTimerTask mAniTimerTask;
    private int clickTime = 0;
    private Camera mCamera;
    private ImageView mImageViewLocal;


    private SurfaceView mSurfacePreview;
    private SurfaceHolder mSurfaceHolder;
    private int mCameraNum;
    private int mCameraId;
    /**
     * Holds one of the IMI_RT_* indices below rather than degrees; it starts at IMI_RT_90, the 90°
     * case.
     */
    private int mRotation = IMI_RT_90;
    /**
     * Rotation indices 0 to 3, standing for 0°, 90°, 180° and 270°.
     */
    private static final int IMI_RT_0 = 0;
    private static final int IMI_RT_90 = 1;
    private static final int IMI_RT_180 = 2;
    private static final int IMI_RT_270 = 3;

    /**
     * Current pixel height of the waiting hint avwaithint; the handlers below both read and change
     * it.
     * Set to 0 in onResume to collapse the video wait hint to zero height.
     */
    private int textHeight;
    private long lastPreviewTime;
    private long currentTime;

    /**
     * Refreshed to the current time when a call is accepted as a video chat and when the relay
     * connects.
     * Updated to the current time in milliseconds whenever the user chooses to continue the video
     * session.
     */
    private long mVideoLatestUserOPerationTime;
    /**
     * Receives Message.what 6 from the recording-limit TimerTask, which runs on a Timer thread and
     * posts here.
     */
    private android.os.Handler mHandler;
    private Handler mVideoHandler;
    /** 声音播放动画图片 */
    private AnimationDrawable mAnim;
    private AnimationDrawable mOutAnim;
    /** 动话变化的Timer */
    private java.util.Timer mAniTimer;
    private Timer mOutAniTimer;
    private Timer mAnimTextTimer;
    private AniTimerTask mOutAniTimerTask;
    LinearLayout chat_av_connect_med;	//连接成功 
    RelativeLayout chat_av_waiting_med; //点击摄像	
    private ChatMessageList2Adapter mMessageAdapter;
    private TextView mHeardTimerView;//会话计时器
    private TextView mTimerView;

    /**
     * One-shot timer that posts message 3 to mVideoHandler 30000 ms after a call is accepted;
     * RELAY_CONNECTED or a failed CALL_DONE cancels it first, so the message is posted only if the
     * relay never connects in time.
     * One-shot 60-second timer started for a P2P session; when it fires it sends message 1 to
     * mVideoHandler, and it is cancelled before a new one is scheduled.
     */
    private Timer mVideoTimer;
    /** 视频界面类型转换的定时器 */
    private Timer mVideoShowtimer;
    private Timer mTimer;//计时器

    private long mTimerStart;//计时器起始时间
    private String mTimerFormat;//时间格式
    /**
     * Seconds left on the auto-exit countdown; building dialog 1095 resets it to 10 and writes it
     * into mVideoCountDownTextView.
     */
    private Integer mVideoAutoExitCountDown;
    /**
     * The continue button of dialog 1095 cancels this task before restarting the watch, so the old
     * timer cannot fire against the refreshed operation time.
     */
    private TimerTask mVideoAutoExitTimerTask;//定时器
    private Runnable mVideoAutoExitCheckRunnable;
    private Runnable mAutoExitCheckRunnable;
    private Dialog mVideoDialogExit = null;
    /**
     * Holds the countdown dialog (id 1095) while it exists; it is set back to null when the user
     * chooses to continue.
     */
    private AlertDialog mVideoDialogAutoExit = null;
    private TextView nickView;
    private IChatService mIChatService;
    // 好友服务接口
    private IBuddyService mIBuddyService;
    private int mBuddyImageId;
    private String mBuddyNickName;		//用户昵称
    private String mBuddyUserName;		//用户name
    private String mBuddyPhone;			//用户手机
    private TextView mInputState;
    /**
     * Starts true; FIND_DONE clears it for a non-SNS username, and only while it is still true
     * does FIND_DONE look up or create the buddy id.
     * Starts true and turns false only for a non-empty user name that SystemUtils.isSnsAccount
     * rejects, so a missing or empty user name counts as the new kind.
     * Starts true and is set false in onNewIntent when the user name is not an SNS account; while
     * true, the buddy record is resolved and read receipts are sent.
     * When true, doUploadAmr writes new voice messages and their state changes through
     * mIChatService; when false it only changes the list and starts the upload.
     * When true, type-1 text goes out through sendP2pMsg with a pending state, and sent text is
     * written to the message and session store; when false, neither happens.
     * isNewUserName gates both saving messages and offering the delete, add and blacklist actions.
     * While true, the invitation handlers store their system message with insertChatMessage and
     * saveChatSession; when false the message is only added to the on-screen list.
     */
    private boolean isNewUserName = true;
    private ImageView mContactbuddy;
    private ImageButton mTakePhoto;
    /**
     * Set when CALL_DONE or RELAY_CONNECTED arrives with no video session; BUDDY_CALL_CONTROL and
     * RELAY_FIN then skip chatAvClose.
     */
    private boolean isBeClose = false;
    /**
     * Typing flags are sent only when isContactsBuddy is false or isBuddy is true; see Watcher.
     */
    private boolean isContactsBuddy = false;
    /**
     * With isContactsBuddy, this splits the gates: isContactsBuddy && !isBuddy gets the
     * other-contact toast, !isBuddy alone gets the buddy-attach toast, and only isBuddy may send
     * attachments.
     */
    private boolean isBuddy = false;    // 当前是否是好友
    /**
     * Set true in onStop and cleared in onResume.
     */
    private boolean isOnStop = false;
    /**
     * Cleared when a picture upload succeeds (case 1), an audio upload is started (case 3) or a
     * map position is stored (case 8).
     * Cleared when the input box empties; while it stays false, every non-empty edit sends typing
     * flag 1 again.
     */
    private boolean isInput = false;
    private ImageView mQuickDel;
    /**
     * Tracks which transcript mode was last set on mList, so setTranscriptMode is called only when
     * the mode really changes. It starts true, so a first idle stop at the bottom changes nothing.
     */
    private boolean isTranscriptMode = true; // 当前浏览记录状态true 停留在最后
    private EditText textView;
    private InputMethodManager imm;
    private ListView mList;
    private ImageView mSmileView;
    private ImageButton mSelectPic;
    private Button mSendView;
    private TextView chat_audio, chat_audio_show;
    //image
    private LinearLayout audio_image, chat_relative3;
    private ImageView portrate, chat_audioimg;
    private RelativeLayout chat_audio_hint;
    /** 输入类型 */
    /**
     * Read when SEND_INPUT_FLAG succeeds: 0 makes isInput false and any other value makes it true.
     * Sent with PtsWrapper.sendInputFlag after a text is sent, and reset to 0 at that point.
     */
    private int inputType = 0; // 0：输入完毕，1：正在输入，2：正在说话

    private String applyMessage;
    /**
     * True while the load-more header takes list position 0; onItemClick shifts tapped positions
     * by one for it, and the header is removed once no more history is reported.
     */
    private boolean isHeaderShow;
    private SurfaceView mSurfaceViewNormal;
    private ImageView soundvolumn;
    /**
     * Gate for initCamera: the camera is never opened while this is false.
     */
    private boolean isPreviewCreated = false;
    private boolean mPreviewRunning = false;
    ChatMessage chatMsg;
    private ChatMessage mSelectChatMessage;
    // 拍照和发图片 操作后 返回的文件
    private File file;
    // 拍照和发图片 操作后 返回的URI
    private Uri uri;
    // get media player

    /**
     * When null, case 4 still updates the state and the list but plays nothing.
     */
    private MediaPlayer mMediaPlayer = null;

    /** 声音播放状态变量 */
    /**
     * True from a row-started playback until it is stopped; recording and a new playback check it
     * so the old sound is stopped first.
     */
    private boolean isplaying = false;
    private Message audioMessage;
    /**
     * Key of the voice row now playing, built as msgid + "type" + type, so message 12 of type 2
     * gives "12type2"; empty when nothing plays. A tap whose key matches stops playback instead of
     * starting it.
     * Cleared in onStop together with stopping mMediaPlayer.
     * Key of the message being played, built as msgid + "type" + type, for example "12type1"; the
     * empty string means nothing is playing.
     * Key of the playing message, built as msgid + "type" + type, so msgid 12 with type 2 gives
     * "12type2".
     */
    private String currentPlaying = "";

    /** 通话中 */
    /**
     * Gates the duration upload in dialog 1043, so no duration is reported when no connection was
     * made.
     */
    private boolean isConnect = false;
    // 是否是视频聊天
    // 用于判断video是否开启
    /**
     * isVideo, isShowEmo and isConnect are read by screenSizeHandler to decide which areas to
     * show, and its case 2 resets isShowEmo to false.
     * Starts false, so the options menu treats the chat as text-only until this is set.
     * When true, case 1 does not start the next picture upload, case 2 schedules no retry, and
     * case 4 does not open a downloaded full image in a viewer.
     */
    private boolean isVideo = false; //false 音频   true 视频
    private boolean isVideoClick = false; //判断是否主动点击视频
    /**
     * Time at which the relay last connected.
     * Start of the video connection in epoch milliseconds; dialog 1043 subtracts it from the
     * current time to get the call duration.
     */
    private long connectTime = 0;   //连接时间
    /**
     * -1 means no P2P chat session has been opened yet; it is replaced by the id from
     * SessionManager.startChatSession.
     * P2P session handle in SessionManager; -1 means no session, and the close paths reset it to
     * -1 after stopping the session.
     * Stays -1 until a video session is started here or its id arrives in the intent.
     * Starts at -1; chatAvClose looks up the session's user name by this id to check whether the
     * closing peer owns the current session.
     * -1 means no active session; closeChatSession resets it to -1 after stopping the session in
     * SessionManager.
     * -1 means no P2P session is open. StopP2PChatSession tests for it and restores it, so calling
     * that method twice is harmless.
     */
    private int mChatP2PSessionId = -1;
    /**
     * -1 until a buddy id is known.
     * Stays -1 until the peer is found by user name or phone, or a new buddy record is created for
     * it.
     * -1 means the buddy is not yet known; onNewIntent then looks the buddy up by user name and
     * creates a record if the lookup also returns -1.
     * Starts at -1 and is passed as the buddy key to every mIChatService call here.
     * Stays -1 until a buddy is assigned; it is copied into every message and session built here.
     * mBuddyId starts at -1 until a peer is known; toggleCamera cycles mCameraId modulo
     * mCameraNum.
     * Starts at -1 until a buddy is known; it keys the message-id, buddy-lookup and message-state
     * calls in the invitation dialog.
     * Buddy key for every queryChatMessage and updateChatMessageState call; -1 until it is
     * assigned.
     * Stays -1 until a buddy id is assigned, and is passed unchanged to setBlockBuddy.
     */
    private int mBuddyId = -1;			//用户id

    private boolean isNeedAudio = false;//是否需要发音频文件

    /**
     * Start time of a download; case 4 subtracts it from the current time.
     */
    long downtmr;
    /**
     * Wall-clock millis at which the latest picture upload thread was started.
     * Start time of an upload; case 1 subtracts it from the current time.
     */
    long uptmr;
    private boolean isAudioRecordOn = false;//录音状态
    /**
     * Guards the one-time buffer size calculation and PtsWrapper.audioencinit call in initAudio;
     * later recordings only build a new AudioRecord.
     */
    private boolean isAudioRecordInit = false;
    private boolean isNeedRotate = false;
    private SurfaceView mSurfaceViewFull;
    private SurfaceView mSurfaceViewBuddy; //视频中对方视频展示
    /**
     * Default preview size, 320 × 240 pixels.
     * Preview size defaults; initCamera keeps 320x240 when neither 320x240 nor 640x480 is offered,
     * so these are also the fallback.
     */
    private int mPreWidth = 320, mPreHeight = 240;
    private ByteBuffer mRemoteRGBBuf, mLocalRGBBuf;
    /**
     * Each RGB bitmap is paired with a buffer; onDestroy clears a buffer only when its bitmap is
     * non-null, so the two must be set together.
     */
    private Bitmap mRemoteRGB, mLocalRGB;
    private Bitmap mLandscapeBitmapRemote, mLandscapeBitmapLocal;
    /**
     * Flags that track whether remote and local frames have been copied into the RGB bitmaps and
     * whether remote video has started.
     */
    private boolean isRemoteRGBcopyPixels = false, isLocalRGBcopyPixels = false, isRemoteViewStarted = false;
    /**
     * Rotation applied to the remote and local frames when they are shown in full-screen mode.
     */
    Matrix mLandscapeMatrix;

    private PowerManager.WakeLock mWakelock = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    private int screenSize;

    private int mDataWidth, mDataHeight, mDataW, mDataH;
    private int mBuddyVideoWidth, mBuddyVideoHeight;

    // get soundinput devices.
    /**
     * Released and cleared when the relay connects, before PtsWrapper.startRecord is called.
     */
    AudioRecord audioRecord = null;
    /**
     * Buffer size in bytes passed to AudioRecord, always a multiple of 320 after initAudio.
     */
    int recBufSize;
    int playBufSize;


    Ringer ringer;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; while true, tapping a voice row does not start
     * playback and a second press does not start another recording.
     * Case 6 clears it; case 4 plays a downloaded .amr automatically only while it is false.
     * Checked by RecordPlayThread on each loop pass; setting it false from another thread ends
     * recording and starts the file finishing steps.
     */
    boolean isRecording = false;
    /**
     * Cancelled and cleared by the send-waiting dialog's dismiss listener, so closing that dialog
     * in any way stops its pending work.
     */
    private TimerTask mWaitingTimerTask;
    TimerTask task;
    /**
     * The limit timer and its task are created for each recording and nulled in stopAudioRecord;
     * the delay is timerlast, 60000 ms.
     */
    Timer timer;

    private int mP2PType;
    /**
     * 1800000 ms is 30 minutes.
     * Thirty minutes in milliseconds (1000 × 60 × 30 = 1,800,000), used as the gap that triggers a
     * time separator.
     */
    long intervalTime = 1800000L;
    /**
     * Buddy presence as last inferred from broadcasts: any incoming message or call invite sets
     * it, and ONLINE_NOTIFY, a failed CALL_DONE with error 6, or a P2P send result of 6 clears it.
     */
    private boolean isOnLine = false;//好友在线状态
    private boolean isSendMissedMsg = false;//离线消息缓存
    /**
     * WaitThread keeps polling only while this equals the status it was built with, so changing it
     * ends a pending wait.
     */
    private int mWaitStatus;
    /**
     * Starts at 0 and changes only through setPerType.
     */
    private int perType = 0;

    View childV;

    /**
     * 是否有邀请.
     */
    private boolean isInvite = false;
    private boolean isInvited = false;
    private boolean isQuit = false;
    private LinearLayout chat_header_layout_timer;

    private GridView gridView;
    private int bmpHeight;
    private int bmpWidth;

    LocationManager mLocMan;
    TelephonyManager mTelMan;
    Location mLocation;
    private View chat_windows_list_header;
    private boolean isShowEmo = false;
    /**
     * Cleared when an AV_CLOSE_RELAY_CALL broadcast arrives.
     */
    private boolean isQuitAVForAcc = false;
    /**
     * Set when a member invitation from this buddy is shown in the list.
     */
    private boolean isHaveInvited = false;

    // Grows the waiting hint step by step while video is on, shrinks it otherwise.
    private Handler mAnimTextHandler = new Handler() {
        public void handleMessage(Message msg) {
            int count = SystemUtils.Dip2Px(ChatWindowsActivity.this, 250);
            int step = count / 20;
            if (isVideo) {
                // Growing: a layout is applied only while still under the target height.
                if (textHeight < count) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, textHeight);
                    avwaithint.setLayoutParams(params);
                    textHeight += step;
                } else if (mAnimTextTimer != null) {
                    mAnimTextTimer.cancel();
                    mAnimTextTimer = null;
                }
            } else if (textHeight > 0) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, textHeight);
                avwaithint.setLayoutParams(params);
                textHeight -= step;
            } else if (mAnimTextTimer != null) {
                mAnimTextTimer.cancel();
                mAnimTextTimer = null;
            }
        }
    };

    // Shows the video area (connected or waiting) or hides it again.
    private Handler mVedioShowHandler = new Handler() {
        // Each message 0 first cancels any pending show timer, so that timer fires at most once
        // per display change.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mVideoShowtimer != null) {
                        mVideoShowtimer.cancel();
                        mVideoShowtimer = null;
                    }
                    if (isVideo) {
                        clickable = true;
                        // Jumps straight to the full 250 dp height instead of animating.
                        textHeight = SystemUtils.Dip2Px(ChatWindowsActivity.this, 250);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, textHeight);
                        avwaithint.setLayoutParams(params);
                        chat_video_hint.setVisibility(View.VISIBLE);
                        chat_video_linear.setVisibility(View.VISIBLE);
                        // Connected: the buddy surface is created once, when it is still null,
                        // then the waiting layout is swapped for the connected one and the call
                        // timer shown.
                        if (isConnect) {
                            if (mSurfaceViewBuddy == null) {
                                Log.d(TAG, "mSurfaceViewBuddy (1)");
                                drawChatVideoWindow();
                                showViewStub();
                            }
                            chat_av_waiting_med.setVisibility(View.GONE);
                            if (mSurfaceViewNormal != null) {
                                mSurfaceViewNormal.setVisibility(View.VISIBLE);
                            }
                            showLocalImageView(true);
                            chat_av_connect_med.setVisibility(View.VISIBLE);
                            if (chat_header_layout_timer != null) {
                                // The call time is set before the header timer becomes visible, so
                                // it is never shown blank.
                                setVideoTime();
                                chat_header_layout_timer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Not connected yet: the call animation is fetched from the view's
                            // background and started through AniTimerTask.
                            mAnim = (AnimationDrawable) findViewById(R.id.inside_call_anim).getBackground();
                            mAniTimerTask = new AniTimerTask(mAnim);
                            startAnimation();
                            inside_call_text = (TextView) findViewById(R.id.inside_call_text);
                            // Only a call this side started opens the session and arms the
                            // timeout; an incoming call just shows a waiting text.
                            if (isVideoClick) {
                                inside_call_text.setText(getString(R.string.chatvideoconnectwaiting));
                                // The session record and the PtsWrapper session both get the buddy
                                // user name and the same video mode from SystemPreferencesUtils;
                                // the returned id is kept in mChatP2PSessionId.
                                mChatP2PSessionId = SessionManager.startChatSession(1, true, 1,
                                        SystemPreferencesUtils.getVedioMode(ChatWindowsActivity.this, 1),
                                        mBuddyUserName, mBuddyNickName, null);
                                PtsWrapper.startSession(mBuddyUserName,
                                        SystemPreferencesUtils.getVedioMode(ChatWindowsActivity.this, 1),
                                        PreferencesUtils.getPhone(ChatWindowsActivity.this), 1);
                                // Any earlier timeout is cancelled first, so an old timer cannot
                                // fire message 1 early for this call.
                                if (mVideoTimer != null) {
                                    mVideoTimer.cancel();
                                    mVideoTimer = null;
                                }
                                // Gives up waiting for the peer after two minutes.
                                mVideoTimer = new Timer();
                                mVideoTimer.schedule(new TimerTask() {
                                    public void run() {
                                        // After two minutes this posts message 1 to mVideoHandler,
                                        // unless that handler has been cleared by then.
                                        if (mVideoHandler != null) {
                                            mVideoHandler.sendEmptyMessage(1);
                                        }
                                    }
                                }, 120000L);
                                if (mSurfaceViewBuddy == null) {
                                    Log.d(TAG, "mSurfaceViewBuddy (2)");
                                    drawChatVideoWindow();
                                }
                            } else {
                                // Types 0 and 2 show the same waiting text as an outgoing call;
                                // any other type shows the connecting text.
                                if (mP2PType != 2 && mP2PType != 0) {
                                    inside_call_text.setText(getString(R.string.chatconnecting));
                                } else {
                                    inside_call_text.setText(getString(R.string.chatvideoconnectwaiting));
                                }
                                if (mSurfaceViewBuddy == null) {
                                    Log.d(TAG, "mSurfaceViewBuddy (3)");
                                    drawChatVideoWindow();
                                }
                            }
                        }
                    } else {
                        // Hiding: the input row chat_relative3 is shown again only if the video
                        // hint was visible before.
                        if (chat_video_hint.getVisibility() == View.VISIBLE) {
                            chat_relative3.setVisibility(View.VISIBLE);
                        }
                        // Resets the hint height to 0, so a later grow starts from nothing.
                        textHeight = 0;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, textHeight);
                        avwaithint.setLayoutParams(params);
                        // Clears the video surfaces before the connected views are hidden and the
                        // waiting layout is restored.
                        clearSurface();
                        chat_av_waiting_med.setVisibility(View.VISIBLE);
                        showLocalImageView(false);
                        chat_av_connect_med.setVisibility(View.GONE);
                        chat_video_hint.setVisibility(View.GONE);
                        chat_video_linear.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

	// 1: show the video or input area again, 2: hide it along with the emoticon grid
	private Handler screenSizeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (isVideo && !isShowEmo && chat_video_hint != null) {
					// The video area is restored only when the full-screen video view is absent or
					// gone, so it never appears on top of that view.
					if (chat_av_full_view == null || chat_av_full_view.getVisibility() == View.GONE) {
						chat_video_linear.setVisibility(View.VISIBLE);
						chat_video_hint.setVisibility(View.VISIBLE);
						// On a connected call the waiting view is swapped for the live surface,
						// the local preview and the call timer; setVideoTime runs before the timer
						// row becomes visible.
						if (isConnect) {
							chat_av_waiting_med.setVisibility(View.GONE);
							if(mSurfaceViewNormal!=null)
							mSurfaceViewNormal.setVisibility(View.VISIBLE);
							showLocalImageView(true);
							chat_av_connect_med.setVisibility(View.VISIBLE);
							if(chat_header_layout_timer != null){
								setVideoTime();
								chat_header_layout_timer.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				if (!isShowEmo && !isVideo && chat_relative3 != null) {
					chat_relative3.setVisibility(View.VISIBLE);
				}

				break;
			case 2:
				if (isVideo && chat_video_hint != null && chat_video_hint.getVisibility() == View.VISIBLE) {
					chat_video_linear.setVisibility(View.GONE);
					chat_video_hint.setVisibility(View.GONE);
				}
				isShowEmo = false;
				if (gridView != null)
				gridView.setVisibility(View.GONE);
				// The input row is hidden 100 ms later through mHandler, which must already be set
				// or this throws; only a row that is currently visible is scheduled.
				if (chat_relative3 != null && chat_relative3.getVisibility() == View.VISIBLE) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							chat_relative3.setVisibility(View.GONE);
						}
					}, 100);
				}
				break;
			}
		};
	};

	private Handler DownImagePerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what carries the message id and arg1 the percentage; values above 100 are clamped,
			// so an arg1 of 130 is stored as 100.
			int mId = msg.what;
			int per = msg.arg1;
			if (per > 100) {
				per = 100;
			}
			int position = -1;
			// Scans from the start and takes the first item with this id and type 2; downloads
			// record their progress in data1.
			for (int i = 0; i < mMessageAdapter.getCount(); i++) {
				if (mId == mMessageAdapter.getItem(i).getMsgid() && 2 == mMessageAdapter.getItem(i).getType()) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				Log.d("ChatWindowsActivity", ">>>chatMessage has downloaded per" + per);
				ChatMessage cm = mMessageAdapter.getItem(position);
				cm.setData1(per);
				// The item is removed via deleteMesssage and appended again before
				// adapterRefresh(2), so the updated item ends up last in the adapter.
				deleteMesssage(mBuddyUserName, mId, 2);
				mMessageAdapter.add(cm);
				adapterRefresh(2);
			}
		};
	};
	private Handler UpImagePerHandler = new Handler() {
		public void handleMessage(Message msg) {
			int mId = msg.what;
			int per = msg.arg1;
			if (per > 100) {
				per = 100;
			}
			int position = -1;
			// Scans from the end, so when several type 1 items share this id, the newest matching
			// upload is the one updated, in data2.
			for (int i = mMessageAdapter.getCount() - 1; i >= 0; i--) {
				if (mId == mMessageAdapter.getItem(i).getMsgid() && 1 == mMessageAdapter.getItem(i).getType()) {
					position = i;
					break;
				}
			}

			if (position != -1) {
				Log.d("ChatWindowsActivity", ">>>chatMessage has uploaded per" + per);
				ChatMessage cm = mMessageAdapter.getItem(position);
				cm.setData2(per);
				deleteMesssage(mBuddyUserName, mId, 1);
				mMessageAdapter.add(cm);
				adapterRefresh(1);
			}
		};
	};
	/* ********************* audio record ********************* */
	int timerlast = 60000;
	// Picks the volume indicator image from the recorded sound level
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int svalue = msg.arg1;
				// Levels up to 2800 show volume2; for example, 2920 falls in the band above 2900
				// up to 2950 and shows volume4, and anything above 3000 shows volume6.
				if (svalue <= 2800) {
					soundvolumn.setImageResource(R.drawable.volume2);
				} else if (svalue > 2800 && svalue <= 2900) {
					soundvolumn.setImageResource(R.drawable.volume3);
				} else if (svalue > 2900 && svalue <= 2950) {
					soundvolumn.setImageResource(R.drawable.volume4);
				} else if (svalue > 2950 && svalue <= 3000) {
					soundvolumn.setImageResource(R.drawable.volume5);
				} else if (svalue > 3000) {
					soundvolumn.setImageResource(R.drawable.volume6);
				}
				break;
			}
		}
	};
	/**
	 * Adapter index of the long-pressed message, already shifted past the list header when one is
	 * shown.
	 */
	int current = 0;

    /**
     * Default rate; CALL_SESSION replaces it with 3 or 8 according to the session type.
     */
    private int mFramePerSecond = 3;
    /**
     * Integer milliseconds per frame, so the default gives 1000 / 3 = 333 ms rather than 333.3.
     * With the default of 3 frames per second this is 1000 / 3 = 333 ms of integer division.
     */
    private int mFramePerTime = 1000 / mFramePerSecond;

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
				int msgId = intent.getIntExtra("com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID", -1);
				// The update returns how many rows changed; only when it is above zero is the list
				// entry rebuilt, so a result for a message that was not stored leaves the list
				// untouched.
				if (mIChatService.updateChatMessageState(msgId,
						mBuddyId, 2,
						1) > 0L) {
					// Removing the entry before re-adding it replaces the row in place instead of
					// showing the same message twice.
					deleteMesssage(mBuddyUserName, msgId,
							1);
					// The list entry is rebuilt from the stored row, which keeps the content,
					// original timestamp and file fields that the broadcast does not carry.
					ChatMessage chatmessage = mIChatService.queryChatMessage(mBuddyId, msgId,
							1);
					addMesssage2List(false, 1,
							2,
							mBuddyUserName, msgId,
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
									msgId,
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

    /**
     * Message 0 shows the online or offline label depending on isOnLine, message 1 shows the
     * typing label; any other value only triggers the invalidate below.
     */
    Handler mHandlerInputState = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    if (isOnLine) {
                        SetInputState(R.string.chatonline);
                    } else
                        SetInputState(R.string.chatoffline);
                    break;
                }

                case 1: {
                    SetInputState(R.string.chattextinput);
                    break;
                }
            }
            mInputState.invalidate();
        }

    };
    /**
     * Reacts to any message the same way: drops dialog 2021, sets the service's block type to 2,
     * confirms with a toast and closes the chat session.
     */
    Handler mHandlerSetblock = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            removeDialog(2021);
            mIBuddyService.setMHandleBlockType(2);
            Toast.makeText(ChatWindowsActivity.this, R.string.buddylinearlayout_success, Toast.LENGTH_SHORT).show();
            closeChatSession(true);
        }
    };

    // 设置连续发送视频帧
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arriving while the P2P session is not connected are dropped without updating
            // lastPreviewTime.
            if (SessionManager.isConnected(mChatP2PSessionId)) {
                currentTime = System.currentTimeMillis();

                // Recomputed on every frame so a changed mFramePerSecond takes effect at once.
                mFramePerTime = 1000 / mFramePerSecond;

                // A frame is sent only when more than 333 ms have passed since the last sent
                // frame, so about three frames a second go out whatever the preview rate.
                if (currentTime - lastPreviewTime > mFramePerTime) {

                    // Reset before each send so a rotation chosen for an earlier frame is not
                    // reused.
                    mRotation = 1;

                    // Camera.getCameraInfo needs SDK level 9 or later, and only camera id 1 gets
                    // an orientation check.
                    if (SystemUtils.getSDKVersion() >= 9 && mCameraId == 1) {

                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(mCameraId, info);

                        if (info.orientation == 0) {
                            mRotation = 1;
                        } else if (info.orientation == 270) {
                            if (mWindowsType == 2) {
                                mRotation = 3;
                            } else {
                                mRotation = 2;
                            }

                        } else {
                            // Any other orientation keeps the rotation at 1.
                            Log.e("ChatWindowsActivity", "FFC Orientation not supported !!!");
                        }

                    }

                    PtsWrapper.sendRelayData(data, mPreWidth, mPreHeight, isNeedRotate, mRotation);
                    lastPreviewTime = currentTime;
                }
            }
        }

    };

    /**
     * a callback which will be called when the playback for sound is finished， then clean-up the resources
     * Releases playback through stopPlayingSound once a clip ends; it is attached to mMediaPlayer
     * in onCreate.
     */
    private MediaPlayer.OnCompletionListener pComListen = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resources are released only once playback has fully completed.
            stopPlayingSound();
        }
    };
    /**
     * 添加一个文本改变的监听(EditText)
     */
    private boolean isTextChange = false;
    /**
     * This runnable is posted to mVideoHandler, and onDestroy removes it from there.
     */
    Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };

	/**
	 * 10 × 60 × 1000 = 600,000 ms. It is both the idle threshold and the first delay of the
	 * auto-exit check.
	 */
	private static final int VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS = 10 * 60 * 1000;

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

		if (mBuddyUserName != null && mBuddyUserName.length() > 0 && !SystemUtils.isSnsAccount(mBuddyUserName)) {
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
		SystemUtils.registerReceiver(this, mIntentReceiver, mFilter);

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
	
	private void SetInputState(int resid)
	{
		if(mInputState != null)
		{
			mInputState.setText(resid);
		}
	}
	
	
	
	
	
	/**
	 * Inserts a time separator when the newest shown message is at least intervalTime old.
	 * Example: last message at 10:00 and now 10:45 gives 45 minutes, which is at least 30, so a
	 * separator showing 10:00 is added; at 10:20 nothing is added.
	 */
	private void AddTimeMsg()
	{
		int msgcnt = mMessageAdapter.getCount();
		Log.i("ChatWindowsActivity","COUNT = " + msgcnt);
		if(msgcnt <= 0)
		{
			return;
		}
		
		ChatMessage lastmsg = mMessageAdapter.getItem(mMessageAdapter.getCount()-1);
		Log.i("ChatWindowsActivity","lastmsg.protocol = " + lastmsg.getProtocol());
		Log.i("ChatWindowsActivity","lastmsg.content = " + lastmsg.getContent());
		// Protocol 6 marks a time-separator message, so two separators are never stacked back to
		// back.
		if(lastmsg.getProtocol() != 6)
		{
			long lastTimelong = TimeUtils.getLongFromDateTime(lastmsg.getTimestamp());
			long currentTimelong = System.currentTimeMillis();
			if((currentTimelong - lastTimelong) >= intervalTime)
			{
				ChatMessage sysMsg = new ChatMessage();
		        sysMsg.setUsername(mBuddyUserName);
		        sysMsg.setContent(lastmsg.getTimestamp());
		        sysMsg.setProtocol(6); // system msg
		        sysMsg.setTimestamp(TimeUtils.getCurrentDateTime());
		        sysMsg.setType(1);
		        sysMsg.setState(0);
		        sysMsg.setBuddyId(mBuddyId);
		        int tmrmsgid = 0;
		        sysMsg.setMsgid(tmrmsgid);
		        
		        // The separator shows the previous message's timestamp as its content but is
		        // stamped with the current time; sysMsg only supplies that current timestamp here.
		        addTimeMsg2List(6,tmrmsgid,lastmsg.getTimestamp(),sysMsg.getTimestamp(),1);
			}
		}
	}

	/**
	 * 为输入框加入点击范围
	 * Adapts a plain View.OnClickListener to a ClickableSpan, so a click on the span's text is
	 * forwarded to the wrapped listener.
	 */

	class Clickable extends ClickableSpan implements View.OnClickListener {// 也就是一个可点击监听的动作
		/**
		 * Target of every click; one onClick(View) method serves both ClickableSpan and
		 * View.OnClickListener.
		 */
		private final View.OnClickListener mListener;

		public Clickable(View.OnClickListener l) {
			mListener = l;
		}

		public void onClick(View v) {
			mListener.onClick(v);
		}
	}
	
	/**
	 * Adds a system notice whose second sentence is red and clickable. Example: if the formatted
	 * first part is 12 characters and the second is 8, both spans cover characters 12 to 20.
	 */
	private void addSMSInvite() {
		String announce1 = getString(R.string.contacts_announce1);
		String announce2 = getString(R.string.contacts_announce2);
		String showannounce1 = String.format(announce1, getShowNick(mBuddyNickName));
		String showannounce = showannounce1 + announce2;
		
		// Spans begin where announce1 ends, so only the announce2 text gets the colour and the
		// click handler.
		int stridx = showannounce1.length();
		int strlen = showannounce.length();
		ChatMessage newChatMessage = new ChatMessage();
		SpannableString text = new SpannableString(showannounce);
		text.setSpan(new ForegroundColorSpan(Color.RED), stridx, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new Clickable(ssclick), stridx, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		newChatMessage.setSsContent(text);
		newChatMessage.setState(3);
		newChatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		newChatMessage.setUsername(mBuddyUserName);
		newChatMessage.setProtocol(4);//SYSTEM BIG MESSAGE
		newChatMessage.setType(2);
		newChatMessage.setBuddyId(mBuddyId);
		mMessageAdapter.add(newChatMessage);
	}
	
	/**
	 * Called when the activity is already running and receives a new chat intent; the user name in
	 * the intent decides between accepting a session and switching buddies.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("ChatWindowsActivity","onNewIntent...");

        /* Lock to portrait */
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        isOnLine = true;
        isBeClose = false;
        SetInputState(R.string.chatonline);
		
        String newUsername = intent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME"); 
        mP2PType = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
		// A null user name leaves the screen unchanged apart from the orientation lock and the
		// online state.
		if (newUsername != null) {
			// Same buddy: only the new session ids are read and the session is accepted; the list
			// and the buddy state stay as they are.
			if (newUsername.equals(mBuddyUserName)) {
				isVideo = false;
				mSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID", 0);
				mChatP2PSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_SESSION_ID", 0);
				PtsWrapper.acceptSession(mBuddyUserName, mSessionId);
				startOrStopV();
			} else {
				// A pending invitation dialog belongs to the previous buddy, so it is removed
				// before the switch.
				if(isHaveInvited) {
					removeDialog(1066);
				}
				isVideo = intent.getBooleanExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", false);
				mBuddyId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_ID",-1);
				mBuddyPhone = intent.getStringExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE");
				mBuddyUserName = intent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME");
				mBuddyNickName = intent.getStringExtra("com.welvidor.imichat.intent.extra.NICK_NAME");
				mBuddyImageId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", -1);
				mSId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_SID",-1);
				isContactsBuddy = false;
				isBuddy = false;
				isNewUserName = true;

				if (mBuddyUserName != null && mBuddyUserName.length() > 0 && !SystemUtils.isSnsAccount(mBuddyUserName)) {
					isNewUserName = false;
				}
				// Resolves or creates the buddy id, then uses the register state: 0 sets the
				// contacts flag; 1 marks a buddy, also a contacts buddy when the previous state is
				// 0, and refreshes info with mode 1; any other state refreshes with mode 2.
				if (isNewUserName) {
					if (mBuddyId == -1) {
						mBuddyId = mIBuddyService.getBuddyIdByUsername(mBuddyUserName);
					}
					if (mBuddyId == -1) {
						mBuddyId = mIBuddyService.newBuddyInfo(mBuddyUserName, "-1", 0, mBuddyNickName);
					} else {
						int registerState = mIBuddyService.getBuddyState(mBuddyId);
						int registerPreState = mIBuddyService.getBuddyPrestate(mBuddyId);
						if (registerState == 0) {
							isContactsBuddy = true;
						} else if (registerState == 1) {
							if (registerPreState == 0) {
								isContactsBuddy = true;
							}
							isBuddy = true;
							// refresh user info when the chat window opens

							PtsWrapper.getUserInfo(mBuddyUserName, 1);
						} else {
							PtsWrapper.getUserInfo(mBuddyUserName, 2);
						}
					}
				} else {
					Log.i("ChatWindowsActivity","NO SNS BEFORE NICKNAME = " + mBuddyNickName);
					mBuddyNickName = PhoneUtils.formatMobileNumber(mBuddyNickName);
					Log.i("ChatWindowsActivity","NO SNS AFTER NICKNAME = " + mBuddyNickName);
					isOnLine = true;
					SetInputState(R.string.chatonline);
				}
				// The header is removed and the adapter detached first, so that the header can be
				// added again before the new adapter is set.
				isHeaderShow = false;
				getListView().removeHeaderView(chat_windows_list_header);
				getListView().setAdapter(null);
				// Loads 30 stored messages; the "load more" header appears only when the service
				// reports older messages beyond them.
				ChatMessage[] chatMessage = mIChatService.queryChatMessageOfBuddy(mBuddyId, 30, null);
				boolean isSurplus = mIChatService.isHasMoreChatMessage(mBuddyId, 30, null);
				if(isSurplus) {
					isHeaderShow = true;
					getListView().addHeaderView(chat_windows_list_header);
					LinearLayout chat_list_header = (LinearLayout) chat_windows_list_header.findViewById(R.id.chat_list_header);
					chat_list_header.setOnClickListener(this);
				}
				mMessageAdapter = new ChatMessageList2Adapter(this, R.layout.msg_item_adapter, items);
				setListAdapter(mMessageAdapter);
				// Clears the shared items list so that messages from the previous buddy do not
				// remain before the new history is added.
				mMessageAdapter.clear();
				setMessageToAdapter(chatMessage);
				// Jumps to the newest message, and always-scroll mode keeps later messages in
				// view.
				mList.setSelection(mMessageAdapter.getCount() -1);
				mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				isTranscriptMode = true;
				adapterRefresh(0);
				AddTimeMsg();
				/* P2P type */
				if (mP2PType == 1) {
					// Type 1 is the only P2P type handled: it draws the window, accepts the
					// session with the ids from the intent and starts the 60-second timer.
					drawChatWindow();
					mSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID", 0);
					mChatP2PSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_SESSION_ID", 0);
					PtsWrapper.acceptSession(mBuddyUserName, mSessionId);
					
					
					// handle video timer call
					if (mVideoTimer != null) {
						mVideoTimer.cancel();
			            mVideoTimer = null;
					}
					mVideoTimer = new Timer();
					mVideoTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if (mVideoHandler != null) {
								mVideoHandler.sendEmptyMessage(1);
							}
						}
					}, 60000L);
					
				} else {
					Log.e("ChatWindowsActivity", "onCreate() p2p type error!!!");
				}
				
				
				mPeerDisplayname = getShowNick(mBuddyNickName);
				
				// Records which user's P2P chat is open in a global so that other code can read
				// it.
				Globals.CurP2PUser = mBuddyUserName;
				
			}
		}
	}
	
	/**
	 * Reads SMS newer than time whose address contains userPhone, first from the inbox as type 2
	 * (received), then from sent as type 1 (sent), each group newest first, all with state 3.
	 * Returns null when neither folder has a match.
	 */
	private ChatMessage[] integrateMessage(String userPhone,long time) {
		ChatMessage newChatMessage = null;
		List<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
		// The number is wrapped in % wildcards so that the LIKE filter matches addresses that
		// include country or other prefixes.
		String[] selectionArgs = new String[]{"%" + userPhone + "%"};
		Cursor cursor = managedQuery(Uri.parse("content://sms/inbox" ),new String[]{"_id","address","person","body","date"}," address like ? and date > " + time,selectionArgs,
		" date desc" );
		if(cursor.moveToFirst()) {
			int nameColumn = cursor.getColumnIndex("person");
	    	int phoneColumn = cursor.getColumnIndex("address");
	    	int smsColumn = cursor.getColumnIndex("body");
	    	int dateColumn = cursor.getColumnIndex("date");
	    	do{
	    		cursor.getString(nameColumn);
	    		cursor.getString(phoneColumn);
	    		String sms = cursor.getString(smsColumn);
	    		long datetime = cursor.getLong(dateColumn);
	    		newChatMessage = new ChatMessage();
	    		newChatMessage.setContent(sms);
	    		newChatMessage.setState(3);
	    		newChatMessage.setTimestamp(TimeUtils.getDateTimeFromLong(datetime));
	    		newChatMessage.setUsername(mBuddyUserName);
	    		newChatMessage.setType(2);
	    		newChatMessage.setBuddyId(mBuddyId);
	    		chatMessage.add(newChatMessage);
	    	}while(cursor.moveToNext());
		}
		cursor = managedQuery(Uri.parse("content://sms/sent" ),new String[]{"_id","address","person","body","date"}," address like ? and date > " + time,selectionArgs,
				"date desc" );
		if(cursor.moveToFirst()) {
			int nameColumn = cursor.getColumnIndex("person");
	    	int phoneColumn = cursor.getColumnIndex("address");
	    	int smsColumn = cursor.getColumnIndex("body");
	    	int dateColumn = cursor.getColumnIndex("date");
	    	do{
	    		cursor.getString(nameColumn);
	    		cursor.getString(phoneColumn);
	    		String sms = cursor.getString(smsColumn);
	    		long datetime = cursor.getLong(dateColumn);
	    		newChatMessage = new ChatMessage();
	    		newChatMessage.setContent(sms);
	    		newChatMessage.setState(3);
	    		newChatMessage.setTimestamp(TimeUtils.getDateTimeFromLong(datetime));
	    		newChatMessage.setUsername(mBuddyUserName);
	    		newChatMessage.setType(1);
	    		newChatMessage.setBuddyId(mBuddyId);
	    		chatMessage.add(newChatMessage);
	    	}while(cursor.moveToNext());
		}
		// Copies the list into an array so that callers get null, not an empty array, when nothing
		// matched.
		if(chatMessage != null && chatMessage.size() > 0) {
			ChatMessage[] result = new ChatMessage[chatMessage.size()];
			for(int i=0; i<chatMessage.size(); i++) {
				result[i] = chatMessage.get(i);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Concatenates the two arrays without comparing timestamps: chat messages first, then SMS in
	 * their original order. Example: 2 chat and 3 SMS give 5 slots; slots 2, 3 and 4 get SMS 0, 1
	 * and 2. Returns null when both are null or empty.
	 */
	private ChatMessage[] sortChatMessage(ChatMessage[] chatMessageChat,ChatMessage[] chatMessageSMS) {
		int chatLength = 0;
		if(chatMessageChat != null) {
			chatLength = chatMessageChat.length;
		}
		if(chatMessageSMS != null) {
			chatLength = chatLength + chatMessageSMS.length;
		}
		if(chatLength > 0) {
			ChatMessage[] resultChatMsg = new ChatMessage[chatLength];
			if(chatMessageChat != null) {
				for(int i=0; i< chatMessageChat.length;i++) {
					resultChatMsg[i] = chatMessageChat[i];
				}
			}
			if(chatMessageSMS != null) {
				// Fills from the end backwards, so the last slot gets the last SMS and the order
				// is kept.
				int j = 1;
				for(int l=chatMessageSMS.length; l >0 ; l--) {
					resultChatMsg[chatLength-j] = chatMessageSMS[l-1];
					j++;
				}
			}
			return resultChatMsg;
		}
		return null;
	}

	/**
	 * Prepares each message for display and appends it to the adapter; afterwards it starts the
	 * next queued image upload unless a video session is active.
	 */
	private void setMessageToAdapter(ChatMessage[] chatMessage){
		if (chatMessage != null && chatMessage.length > 0){
			for(int i = 0; i < chatMessage.length; i ++) {
				if (getPerType() == 0 || getPerType() != chatMessage[i].getType()) {
					chatMessage[i].setUsername(chatMessage[i].getUsername());
				} else {
					chatMessage[i].setUsername(chatMessage[i].getUsername());
				}
				// An unanswered invitation (protocol 3, state not 3) is remembered with its
				// message id and content, and isHaveInvited is set so that a later buddy switch
				// removes dialog 1066.
				if (3 == chatMessage[i].getProtocol() && chatMessage[i].getState() != 3) {
					setMSId(chatMessage[i].getMsgid());
					isHaveInvited = true;
					setApplyMessage(chatMessage[i].getContent());

				}					
				String say = getString(R.string.session_nousername_say);
				String iSay = getString(R.string.session_nousername_i_say);
				String showString = say;
				if(chatMessage[i].getType() == 1) {
					showString = getString(R.string.chat_me);
				} else {
					showString = getShowNick(mBuddyNickName);
				}
				// Unread received messages are marked read (state 3) in storage as they are shown,
				// and SNS buddies also get a receipt unless the protocol is 0.
				if (chatMessage[i].getType() == 2 && chatMessage[i].getState() == 2) {
					mIChatService.updateChatMessageState(chatMessage[i].getMsgid(), mBuddyId, 3, 2);
					if (isNewUserName && chatMessage[i].getProtocol() != 0) {
						// not a system message
						PtsWrapper.sendP2pMsgReadReceipt(chatMessage[i].getUsername(), chatMessage[i].getMsgid());
					}
					// Protocol 5 attachments with file type 0 or 1 and no thumbnail yet are
					// downloaded; type 1 always qualifies and type 0 needs an SD card, and
					// isdownth tells the thread which kind it is.
					if(chatMessage[i].getProtocol() == 5
						&& chatMessage[i].getFiletype() < 2
						&& "".equals(chatMessage[i].getThumbfilepath())
						&& (chatMessage[i].getFiletype() == 1
							|| CheckHasSdCard())) {
						boolean isdownth = (chatMessage[i].getFiletype() == 1);
						DownloadFileThread dfThr = new DownloadFileThread(chatMessage[i].getMsgid(),chatMessage[i].getFileurl(),true,isdownth,chatMessage[i].getFilelength());
						executorService.submit(dfThr);					
					}
				}
				// Sent image attachments still in state 1 are queued for upload rather than
				// uploaded here.
				if(chatMessage[i].getProtocol() == 5 
						&& chatMessage[i].getFiletype() == 1
						&& chatMessage[i].getType() == 1
						&& chatMessage[i].getState() == 1)
				{
					if (chatMessage[i].getFiletype() == 1
							&& chatMessage[i].getType() == 1
							&& chatMessage[i].getState() == 1)
					{
						addUploadList(chatMessage[i].getMsgid(),chatMessage[i].getFilepath());
					}
				}
				// Protocols 3 and 4 are system messages and get the system label as their prefix.
				if(3 == chatMessage[i].getProtocol() || 4 == chatMessage[i].getProtocol())
				{
					showString = getString(R.string.chat_system);
				}
				if(chatMessage[i].getContent() != null)
				{
					if (3 != chatMessage[i].getProtocol() && 4 != chatMessage[i].getProtocol())
					{
						if (chatMessage[i].getType() == 1) {
							chatMessage[i].setSsContent(ChatEmotion.string2Symbol(this, String.format(iSay, chatMessage[i].getContent())));
						} else
						{
							chatMessage[i].setSsContent(ChatEmotion.string2Symbol(this, String.format(say, chatMessage[i].getContent())));
						}
					}else
					{
						chatMessage[i].setSsContent(ChatEmotion.string2Symbol(this, String.format(showString, chatMessage[i].getContent())));
					}
				}
				chatMessage[i].setBuddyId(mBuddyId);
				mMessageAdapter.add(chatMessage[i]);
				// Saves this message's direction through setPerType, which the next message
				// compares against.
				setPerType(chatMessage[i].getType());
			}
		}
		if(!isVideo) {
			proUploadPic();
		}
	}
	
	/**
	 * Must run on a thread with a Looper, because the Handler binds to the current thread. Message
	 * 4 moves the upload queue to the next item unless a video session is active.
	 */
	private void initUploadErrHdl()
	{
		uperrHdl = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int message= msg.what;
				switch (message)
				{
				case 4:
					if(isVideo == false) {
						proUploadPic();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Appends a pending upload as a map with MSGID and FILEPATH keys, which proUploadPic reads
	 * back with casts.
	 */
	private void addUploadList(int msgid,String filepath)
	{
		uploadpicnum++;
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("MSGID", msgid);
		map.put("FILEPATH", filepath);
		uppiclist.add(map);
	}
	
	/**
	 * Takes the oldest queued upload, if any, and starts it. Only one upload is started per call,
	 * so the queue runs one item at a time.
	 */
	private void proUploadPic()
	{
		Log.i("ChatWindowsActivity","UPLOADPICNUM = " + uploadpicnum);
		if (uploadpicnum > 0)
		{
			// The entry is removed before the message lookup, so an entry whose message is not
			// found is dropped and no further upload is started on this call.
			int upmsgid = (Integer) uppiclist.get(0).get("MSGID");
			String uppath = (String) uppiclist.get(0).get("FILEPATH");
			uppiclist.remove(0);
			uploadpicnum--;
			isuploadingpic = true;
			ChatMessage attchatmsg = mIChatService.queryChatMessage(mBuddyId, upmsgid, 1);
			if (attchatmsg != null)
			{
				// Removing and re-adding the message sets it to state 5 and moves it to the end of
				// the list.
				mMessageAdapter.remove(attchatmsg);
				attchatmsg.setState(5);
				mMessageAdapter.add(attchatmsg);
				adapterRefresh(1);
				// uptmr stores when this upload began.
				uptmr = System.currentTimeMillis();
				UploadFileThread ufThr;
				ufThr = new UploadFileThread(upmsgid,uppath,1,attchatmsg.getFilelength());
				new Thread(ufThr).start();
			}
		} else
		{
			// An empty queue clears the uploading flag.
			isuploadingpic = false;
		}
		
	}

	private void drawChatWindow() {
		Log.i("ChatWindowsActivity", "drawChatWindow.");

		stopOutAnimation();
		chat_av_full_view.setVisibility(View.GONE);
		chat_textview.setVisibility(View.VISIBLE);
		chatav_wait.setVisibility(View.GONE);
		mList.setOnScrollListener(this);
		mList.setOnCreateContextMenuListener(this);
		mList.setOnItemClickListener(this);
		portrate = (ImageView) findViewById(R.id.chat_protrate);
		nickView = (TextView) findViewById(R.id.chat_nick);
		nickView.setText(getShowNick(mBuddyNickName));
		mInputState = (TextView) findViewById(R.id.message_inputstate);
		portrate.setBackgroundResource(R.drawable.app_icon);
		if (isOnLine) {
			mInputState.setText(R.string.chatonline);
		} else {
			mInputState.setText(R.string.chatoffline);
		}

		textView = (EditText) findViewById(R.id.message_input);
		textView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 焦点
				imm.showSoftInput(textView, 0);
				// 自动滚动到底部
				mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				isTranscriptMode = true;
			}
		});

		
		textView.addTextChangedListener(new Watcher());
		

		mSmileView = (ImageView) findViewById(R.id.chat_smile_button);
		mQuickDel = (ImageView) findViewById(R.id.chatmessage_del);
		mContactbuddy = (ImageView) findViewById(R.id.chat_video);
		if (isContactsBuddy && !isBuddy) {
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.chat_member_recom));
		}else{
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.chat_video));
		}
		gridView = (GridView) this.findViewById(R.id.emo_window);
		gridView.setAdapter(new EmotionAapter(this));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				
				int curpos = textView.getSelectionStart();
				textView.getText().insert(curpos, ChatEmotion.EMO_SYMBOLS[position]);
				textView.invalidate();
			}
		});
		gridView.setSelector(R.drawable.chat_emotion_select);

		mSmileView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isShowEmo = !isShowEmo;
				if (isShowEmo) {
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					gridView.setVisibility(View.VISIBLE);
					if (chat_relative3 != null) {
						chat_relative3.setVisibility(View.GONE);
					}
					if (chat_video_hint != null) {
						if (chat_video_hint.getVisibility() == View.VISIBLE) {
							chat_video_linear.setVisibility(View.GONE);
							chat_video_hint.setVisibility(View.GONE);
						}
					}
				} else {
					gridView.setVisibility(View.GONE);
					if (!isVideo) {
						if (chat_relative3 != null)
							chat_relative3.setVisibility(View.VISIBLE);
					}

					if (isVideo) {
						if (chat_video_hint.getVisibility() == View.GONE) {
							chat_video_linear.setVisibility(View.VISIBLE);
							chat_video_hint.setVisibility(View.VISIBLE);
							if (isConnect) {
								chat_av_waiting_med.setVisibility(View.GONE);
								if (mSurfaceViewNormal != null) {
									mSurfaceViewNormal.setVisibility(View.VISIBLE);
								}
								showLocalImageView(true);
								chat_av_connect_med.setVisibility(View.VISIBLE);
								if (chat_header_layout_timer!=null) {
									chat_header_layout_timer.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		});

		mQuickDel.setOnClickListener(new View.OnClickListener() {
			// 除去文本框中的所有字符
			public void onClick(View v) {
				textView.setText(null);
				if (isBuddy || !isContactsBuddy) {
					inputType = 0;
					isInput = false;
					PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
				}
			}

		});
		mContactbuddy.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isContactsBuddy && !isBuddy) {
					showDialog(1080);
				} else {
					if (clickable) {

						isVideoClick = !isVideoClick;
						if (isVideo) {
							isBeClose = true;
							if (isConnect) {
								addCallInfoMsg2List(getString(R.string.chatcallover), 1);
								DataUploadUtils.uploadData(ChatWindowsActivity.this,
										TimeUtils.getCurrentDateTimeForUpload(),
										"010010",
										(System.currentTimeMillis() - connectTime)/1000+"");
							} else {
								addCallInfoMsg2List(getString(R.string.chatcallcancel), 1);
							}

						} else {
							isBeClose = false;
							String invitemsg = getString(R.string.chatcallinvitemsg); 
							addCallInfoMsg2List(String.format(invitemsg, getShowNick(mBuddyNickName)), 1);
						}
						startOrStopV();
					} else {
						String opertoofast = getString(R.string.chattoofase);
						Toast.makeText(ChatWindowsActivity.this,
								String.format(opertoofast,clickTime), 0).show();
					}
				}
			}
		});
		if (!isNewUserName || SystemUtils.isImiCustomer(mBuddyUserName)) {
			mContactbuddy.setVisibility(View.GONE);
		}

		mSendView = (Button) findViewById(R.id.chat_send_button);
		mSendView.setOnClickListener(this);

		chat_relative3 = (LinearLayout) findViewById(R.id.chat_relative3);
		mTakePhoto = (ImageButton) findViewById(R.id.chat_takephoto);
		mTakePhoto.setOnClickListener(this);
		mSelectPic = (ImageButton) findViewById(R.id.chat_selectimage);
		mSelectPic.setOnClickListener(this);

		chat_audio_hint = (RelativeLayout) findViewById(R.id.chat_audio_hint);
		chat_audioimg = (ImageView) findViewById(R.id.chat_audioimg);
		chat_audio = (TextView) findViewById(R.id.chat_audio);
		chat_audio_show = (TextView) findViewById(R.id.chat_attach_audio_show);
		chat_audio_show.setVisibility(View.VISIBLE);
		chat_audio_show.setOnTouchListener(this);
		audio_image = (LinearLayout) findViewById(R.id.audio_image);

		if (isVideo) {
			hideSoftKeyboard();
			hideEmoWindow();
			drawChatVideoWindow();
			mVedioShowHandler.sendEmptyMessage(0);
		}
	}

	private void SendTextInputFlag() {
		if (textView == null || textView.getText() == null) {
			return;
		}

		int len = textView.getText().length();
		if (len > 0) {
			inputType = 1;
			PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
		} else {
			inputType = 0;
			isInput = false;
			PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
		}
	}
	
	private void showLocalImageView(boolean bShow) {
		if (bShow) {
			if (mLocalRGB != null) {
				synchronized (mLocalRGB) {
					if(mImageViewLocal != null) {
						mImageViewLocal.setImageBitmap(mLocalRGB);						
					}
				}
			}
		} else {
			if(mImageViewLocal != null) {
				mImageViewLocal.setImageBitmap(null);		
			}
		}
	}

	private void startOrStopV() {
		
		if (mVideoShowtimer != null) {
			mVideoShowtimer.cancel();
			mVideoShowtimer = null;
		}
		mVideoShowtimer = new Timer();
		
		if (mAnimTextTimer != null) {
			mAnimTextTimer.cancel();
			mAnimTextTimer = null;
		}
		mAnimTextTimer = new Timer();
		if (!isVideo) {
			clickable = false;
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	
			if (isShowEmo) {
				gridView.setVisibility(View.GONE);
				isShowEmo = false;
			}
			isVideo = true;
			
			drawChatVideoWindow();
			
			chat_video_hint.setVisibility(View.VISIBLE);
			chat_av_waiting_med.setVisibility(View.VISIBLE);
			showLocalImageView(false);
			chat_av_connect_med.setVisibility(View.GONE);
			chat_relative3.setVisibility(View.GONE);
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.chat_end_video));

			mAnimTextTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mAnimTextHandler.sendEmptyMessage(0);
				}
			}, 0, 25);
			
			
			chat_video_linear.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
			mVideoShowtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mVedioShowHandler.sendEmptyMessage(0);
				}
			}, 500);
		} else {
			if (chat_header_layout_timer!=null) {
				chat_header_layout_timer.setVisibility(View.GONE);
			}
			if(mVideoHandler != null) {
				mVideoHandler.removeCallbacks(mUpdateTimer);
			}
			
			stopAnimation();
			closeChatSession(false);
			if(mVideoTimer != null) {
				mVideoTimer.cancel();
				mVideoTimer = null;
			}
			if (muperrTmr != null) {
				muperrTmr.cancel();
				muperrTmr = null;
			}
			isVideo = false;
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.chat_video));
			clickable = false;
			clickTime = 5;
			clickTimer = new Timer();
			// Count down before the video button may be clicked again
			clickTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					clickTime--;
					if (clickTime == 0) {
						if (clickTimer != null) {
							clickable = true;
							clickTimer.cancel();
							clickTimer = null;
						}
					}
				}
			}, 1000, 1000);

			if (chat_video_hint.getVisibility() == View.VISIBLE) {
				mAnimTextTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mAnimTextHandler.sendEmptyMessage(0);
					}
				}, 0, 25);
				
				chat_video_linear.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_up_out));
			}
			mVideoShowtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mVedioShowHandler.sendEmptyMessage(0);
				}
			}, 500);
		}

	}

	private void clearSurface() {
		if (mSurfaceViewBuddy != null) {
			synchronized (mSurfaceViewBuddy) {
				Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (4)");
				mSurfaceViewBuddy = null;
			}
		}
		
		if (mSurfaceViewFull != null) {
			mSurfaceViewFull.setVisibility(View.GONE);
			mSurfaceViewFull = null;
		}
		if (mSurfaceViewNormal != null) {
			mSurfaceViewNormal.setVisibility(View.GONE);
			mSurfaceViewNormal = null;
		}
		if (mSurfacePreview != null) {
			if (mSurfaceHolder != null) {
				mSurfaceHolder.removeCallback(this);
				mSurfaceHolder = null;
			}
			mSurfacePreview.setVisibility(View.GONE);
			mSurfacePreview = null;
		}
		
		if(mVideoHandler != null) {
			mVideoHandler.removeCallbacks(mVideoAutoExitCheckRunnable);
			mVideoHandler.removeCallbacks(mUpdateTimer);
		}
	}

	public void startAnimation() {
		if (mAniTimer == null) {
			mAniTimer = new Timer();
			mAniTimer.schedule(mAniTimerTask, 100);
		}
	}

	public void stopAnimation() {
		Log.d("ChatWindowsActivity", "stop Animation...");
		if (mAniTimer != null) {
			mAnim.stop();
			mAnim.start();
			mAnim.stop();

			mAniTimerTask.cancel();
			mAniTimer.cancel();
			mAniTimerTask = null;
			mAniTimer = null;
			mAnim = null;
		}
	}


	public void stopPlayingSound() {
		isplaying = false;
		String[] st = currentPlaying.split("type");
		if (st != null && st.length == 2) {
			Log.d("ChatWindowsActivity", "getMsgid::" + st[0] + "getType" + st[1]);
			for (int i = 0; i < mMessageAdapter.getCount(); i++) {
				final ChatMessage c = mMessageAdapter.getItem(i);
				if (st[0].equals(c.getMsgid() + "")
						&& st[1].equals(c.getType() + "")) {
					mMessageAdapter.remove(c);
					c.setPlayingState(0);
					mMessageAdapter.add(c);
					adapterRefresh(c.getType());
					break;
				}
			}
		}
		currentPlaying = "";
	}

    /* ********************* audio record ********************* */

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        hideSoftKeyboard();

        // With the header shown, list position 1 is adapter item 0, so positions after the header
        // move down by one; position 0 is left unchanged.
        if (isHeaderShow && position != 0) {
            position--;
        }
        // Only protocol 5 messages, marked as files in doUploadAmr, react to a tap; others fall
        // through with nothing done.
        chatMsg = mMessageAdapter.getItem(position);

        /* 如果是文件 */
        if (chatMsg.getProtocol() == 5) {
            /* 在视频通话的情况下 */
            if (isVideo) {
                // During a video call no file message opens; only this toast appears.
                Toast.makeText(this, R.string.chatvedioopenfile,
                        Toast.LENGTH_SHORT).show();
            } else {
                /* 如果是语音文件 */
                if (chatMsg.getFiletype() == 0) {
                    // Voice rows (filetype 0) need the SD card both to download and to play.
                    if (!CheckHasSdCard()) {
                        Toast.makeText(this, R.string.nosdcard,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String soundfilepath = chatMsg.getFilepath();
                        Log.d("ChatWindowsActivity", "soundfilepath::" + soundfilepath);
                        // An empty path means the voice file is not local yet, so a download is
                        // started; playing state 2 marks one already running, and a second tap
                        // only shows the downloading toast.
                        if ("".equals(soundfilepath)) {

                            if (chatMsg.getPlayingState() == 2) {
                                Toast.makeText(ChatWindowsActivity.this,
                                        R.string.chat_p2p_voice_downloading,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // State 2 is set before submitting, so a tap that comes while the
                                // task is queued or running hits the check above instead of
                                // submitting a second download.
                                chatMsg.setPlayingState(2);
                                // Voice downloads pass the two flags as true, false, while image
                                // downloads below pass false, true.
                                DownloadFileThread dfThr = new DownloadFileThread(
                                        chatMsg.getMsgid(), chatMsg
                                                .getFileurl(), true, false,
                                        chatMsg.getFilelength());
                                executorService.submit(dfThr);
                            }
                        } else {
                            File soundfile = new File(soundfilepath);

                            // A path whose file is gone only shows a toast; no download is started
                            // again for voice rows.
                            if (!soundfile.exists()) {
                                Toast.makeText(this, R.string.chat_p2p_sound_del,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Matching key means this row is the one playing, so the tap stops
                                // mMediaPlayer, clears the key and resets the row to state 0.
                                if (currentPlaying.equals(chatMsg.getMsgid()
                                        + "type"
                                        + chatMsg.getType())) {
                                    isplaying = false;
                                    mMediaPlayer.stop();
                                    currentPlaying = "";
                                    // The row is removed and added back so the list shows the
                                    // changed state, then adapterRefresh runs with the message
                                    // type.
                                    mMessageAdapter.remove(chatMsg);
                                    chatMsg.setPlayingState(0);
                                    mMessageAdapter.add(chatMsg);

                                    adapterRefresh(chatMsg.getType());
                                } else {
                                    // While a recording runs, the tap on a voice row is ignored
                                    // entirely.
                                    if (!isRecording) {
                                        try {
                                            // Any other row still playing is stopped before this
                                            // one starts, so only one key is in currentPlaying.
                                            if (isplaying) {
                                                stopPlayingSound();
                                            }

                                            // The first play of a type 2 voice message whose state
                                            // is not 1 reports an upload event, stores state 1
                                            // with mIChatService and sets it on the object, so
                                            // later plays skip this block.
                                            if (chatMsg.getType() == 2
                                                    && chatMsg.getState() != 1) {
                                                DataUploadUtils.uploadData(
                                                        ChatWindowsActivity.this,
                                                        TimeUtils
                                                                .getCurrentDateTimeForUpload(),
                                                        "010015", "4");
                                                mIChatService
                                                        .updateChatMessageState(
                                                                chatMsg.getMsgid(),
                                                                mBuddyId,
                                                                1,
                                                                2);
                                                chatMsg
                                                        .setState(1);
                                            }

                                            currentPlaying = chatMsg.getMsgid()
                                                    + "type" + chatMsg.getType();
                                            Log
                                                    .i(
                                                            "ChatWindowsActivity",
                                                            ">>>getMsgid::"
                                                                    + currentPlaying);
                                            isplaying = true;
                                            mMessageAdapter.remove(chatMsg);
                                            chatMsg.setPlayingState(1);
                                            mMessageAdapter.add(chatMsg);
                                            adapterRefresh(chatMsg.getType());
                                            // reset returns the player to its idle state, which
                                            // setDataSource requires, and prepare runs
                                            // synchronously before start; an IOException from
                                            // these calls is only printed.
                                            mMediaPlayer.reset();
                                            mMediaPlayer.setDataSource(chatMsg
                                                    .getFilepath());
                                            mMediaPlayer.prepare();
                                            mMediaPlayer.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                } else {
                    // For non-voice files, the first open of a type 2 message whose state is not 1
                    // marks it 1 in the list, reports an upload event and stores the state, before
                    // image or map handling.
                    if (chatMsg.getType() == 2
                            && chatMsg.getState() != 1) {
                        chatMsg.setState(1);
                        mMessageAdapter.remove(chatMsg);
                        mMessageAdapter.add(chatMsg);
                        adapterRefresh(chatMsg.getType());
                        DataUploadUtils.uploadData(ChatWindowsActivity.this,
                                TimeUtils.getCurrentDateTimeForUpload(), "010015",
                                "4");
                        mIChatService.updateChatMessageState(
                                chatMsg.getMsgid(), mBuddyId,
                                1, 2);
                    }

                    if (chatMsg.getFiletype() == 1) {

                        /* 如果是图片文件 */
                        Log.i("ChatWindowsActivity", "filepath = " + chatMsg.getFilepath());

                        // For image rows, playing state 1 marks a download in progress, so further
                        // taps only show the downloading toast.
                        if (chatMsg.getPlayingState() == 1) {
                            Toast
                                    .makeText(ChatWindowsActivity.this,
                                            R.string.filedowning,
                                            Toast.LENGTH_SHORT).show();
                        } else if (chatMsg.getFilepath() == null
                                || "".equals(chatMsg.getFilepath())) {
                            // Only type 2 messages are downloaded when no local path exists; other
                            // types show the no-file toast.
                            if (chatMsg.getType() == 2) {
                                if (CheckHasSdCard()) {
                                    // The row is set to state 1 and refreshed before the task is
                                    // submitted, so the downloading check above catches repeat
                                    // taps.
                                    chatMsg.setPlayingState(1);
                                    mMessageAdapter.remove(chatMsg);
                                    mMessageAdapter.add(chatMsg);
                                    adapterRefresh(chatMsg.getType());
                                    DownloadFileThread dfThr = new DownloadFileThread(
                                            chatMsg.getMsgid(), chatMsg
                                                    .getFileurl(), false, true,
                                            chatMsg.getFilelength());
                                    executorService.submit(dfThr);
                                } else {
                                    Toast.makeText(this, R.string.nosdcard,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.chatnofile,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            File file = new File(chatMsg.getFilepath());
                            if (file.exists()) {
                                Intent imgit = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri
                                        .parse("file://" + file.getPath());
                                imgit.setDataAndType(uri, "image/*");
                                startActivityForResult(imgit, 3);
                            } else {
                                if (chatMsg.getType() == 2) {
                                    if (CheckHasSdCard()) {
                                        chatMsg.setPlayingState(1);
                                        mMessageAdapter.remove(chatMsg);
                                        mMessageAdapter.add(chatMsg);
                                        adapterRefresh(chatMsg.getType());
                                        DownloadFileThread dfThr = new DownloadFileThread(
                                                chatMsg.getMsgid(), chatMsg
                                                        .getFileurl(), false,
                                                true, chatMsg.getFilelength());
                                        executorService.submit(dfThr);
                                    } else {
                                        Toast.makeText(this, R.string.nosdcard,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.chatnofile,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (chatMsg.getFiletype() == 2) {
                        // Map rows open their fileurl with ACTION_VIEW only when at least one
                        // coordinate is non-zero; a row at 0,0 ignores the tap.
                        if (chatMsg.getLongitude() != 0
                                || chatMsg.getLatitude() != 0) {
                            Uri uri = Uri.parse(chatMsg.getFileurl());

                            Intent mappos = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(mappos);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches that pass the gates return true; a blocked touch shows its toast and
        // returns false, which on ACTION_DOWN means this listener gets no further events of that
        // gesture.
        boolean handled = false;

        // The gates run in this order and show one toast each: a contact who is not a buddy, then
        // any non-buddy, then no SD card.
        if (isContactsBuddy && !isBuddy) {
            Toast.makeText(this, R.string.chat_p2p_other_contact,
                    Toast.LENGTH_SHORT).show();
        } else if (!isBuddy) {
            Toast.makeText(this, R.string.chat_p2p_buddy_attach,
                    Toast.LENGTH_SHORT).show();
        } else if (!CheckHasSdCard()) {
            Toast.makeText(this, R.string.nosdcard,
                    Toast.LENGTH_SHORT).show();
        } else {
            switch (v.getId()) {
                case R.id.chat_attach_audio_show:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (chatAudiClickable) {
                            // 按下后2秒内不再响应新的录音
                            chatAudiClickable = false;
                            // Each accepted press builds a new Timer whose single task sets the
                            // flag back after 2000 ms.
                            chatAudiClickableTimer = new Timer();
                            chatAudiClickableTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    chatAudiClickable = true;
                                }
                            }, 2000L);

                            // Playback is stopped before recording begins.
                            if (isplaying) {
                                mMediaPlayer.stop();
                                stopPlayingSound();
                            }

                            // The isRecording check keeps a press during a running recording from
                            // opening a second AudioRecord.
                            if (!isRecording) {
                                isRecording = true;
                                chat_audio_hint.setBackgroundResource(R.drawable.voice_hold_bg);
                                chat_audio.setText(R.string.chataudiooff);
                                chat_audioimg.setImageResource(R.drawable.voice_hold);
                                startAudioRecord();

                                // 录音达到最长时间后通知handler
                                timer = new Timer();
                                task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Message msg = new Message();
                                        msg.what = 6;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                // Fires once after timerlast, 60000 ms, unless stopAudioRecord
                                // cancels it first when the finger is released.
                                timer.schedule(task, timerlast);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && isRecording) {
                        // isRecording is cleared before the overlay is hidden and stopAudioRecord
                        // resets the timer and UI.
                        isRecording = false;
                        audio_image.setVisibility(View.GONE);
                        stopAudioRecord();
                    }
                    break;
                default:
                    break;
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Shows the volume overlay, sends input flag 1 unless the buddy is a non-buddy contact, then
     * runs initAudio and starts RecordPlayThread; initAudio must come first because it assigns
     * audioRecord.
     */
    private void startAudioRecord() {
        audio_image.setVisibility(View.VISIBLE);
        chat_audio.setText(R.string.chataudiooff);
        // isBuddy || !isContactsBuddy is the negation of the non-buddy-contact gate;
        // stopAudioRecord uses the same test to send flag 0.
        if (isBuddy || !isContactsBuddy) {
            PtsWrapper.sendInputFlag(mBuddyUserName, 1);
        }

        initAudio();
        new RecordPlayThread().start();
    }

    private void stopAudioRecord() {
        // Task and timer are cancelled and nulled so the next press builds new ones; a cancelled
        // Timer can no longer schedule tasks. The check on timer relies on the two being set
        // together in onTouch.
        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer = null;
        }

        // Restores the record control to its idle look and sends input flag 0 under the same gate
        // as startAudioRecord.
        chat_audio_hint.setBackgroundDrawable(null);
        chat_audioimg.setImageResource(R.drawable.voice_normal);
        chat_audio.setText(R.string.chataudioon);

        if (isBuddy || !isContactsBuddy) {
            PtsWrapper.sendInputFlag(mBuddyUserName, 0);
        }
    }

    private void initAudio() {
        // The volume image view is looked up again on every recording start.
        soundvolumn = (ImageView) findViewById(R.id.volumnimg); // 判断音量大小的img

        if (isAudioRecordInit == false) {
            isAudioRecordInit = true;
            // Buffer size at 8000 Hz; the next line always adds one 320-byte block after integer
            // division, so a minimum of 1000 gives (3+1)*320 = 1280 and a minimum of 640 gives
            // 960.
            recBufSize = AudioRecord.getMinBufferSize(8000, 2, 2);
            // 向上取整为320的倍数
            recBufSize = (recBufSize / 320 + 1) * 320;
            PtsWrapper.audioencinit(1);
        }

        try {
            // If the constructor throws IllegalArgumentException, it is only printed and
            // audioRecord keeps its previous value, null on the first run.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 2, 2, recBufSize);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-zero msgId resends a voice message already in the list; zero creates a new message
     * with a fresh id, inserts it and uploads it.
     */
    private void doUploadAmr(String filepath, int audiotime, int msgId) {
        if (msgId != 0) {
            int position = -1;

            // Linear search of the adapter by msgid; when no row matches, position stays -1 and
            // nothing at all happens.
            for (int i = 0; i < mMessageAdapter.getCount(); i++) {
                if (msgId == mMessageAdapter.getItem(i)
                        .getMsgid()) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                ChatMessage chatMessage = mMessageAdapter.getItem(position);

                if (isNewUserName) {
                    mIChatService.updateChatMessageState(msgId, mBuddyId,
                            1, 1);
                }

                Log.d("ChatWindowsActivity", "refresh AMRFile state is pending...");
                // The row is deleted and rebuilt from the stored fields with the two leading int
                // arguments 1, 1, which the log calls pending.
                deleteMesssage(mBuddyUserName, msgId, 1);
                addMesssage2List(false, 1,
                        1, mBuddyUserName, msgId,
                        chatMessage.getContent(), chatMessage.getTimestamp(),
                        chatMessage.getProtocol(), chatMessage.getFiletype(),
                        chatMessage.getFilelength(), chatMessage.getFileurl(),
                        chatMessage.getFilepath(), chatMessage.getThumbfilepath());

                // The upload starts only if filepath still names a file; otherwise a no-file toast
                // is shown and the row stays rebuilt.
                if (new File(filepath).isFile()) {
                    Log.i("ChatWindowsActivity", "START AMR UPLOAD...");
                    UploadFileThread ufThr = new UploadFileThread(msgId,
                            filepath, 0, chatMessage.getFilelength());
                    new Thread(ufThr).start();
                } else {
                    Toast.makeText(ChatWindowsActivity.this,
                            getString(R.string.chatnofile), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {

            Log.i("ChatWindowsActivity", "doUploadAmr filepath = " + filepath);
            // A new id comes from the service and is kept in mMsgId, so later code can refer to
            // the last message created here.
            mMsgId = mIChatService.getNextMsgId(mBuddyId);

            ChatMessage chatMessage = new ChatMessage();
            // State 1, type 1, protocol 5 and filetype 0 describe a local voice file; its length
            // field holds audiotime.
            chatMessage.setState(1);
            chatMessage.setMsgid(mMsgId);
            chatMessage.setContent(getString(R.string.chatamr));
            chatMessage.setUsername(mBuddyUserName);
            chatMessage.setProtocol(5); // 5:文件
            chatMessage.setType(1);
            chatMessage.setFiletype(0); // 0:音频 1:图片 2:地图
            chatMessage.setBuddyId(mBuddyId);
            chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
            chatMessage.setFilepath(filepath);
            chatMessage.setFilelength(audiotime);

            Log.i("ChatWindowsActivity", "UPLOADAMRLEN = " + audiotime);

            // The message is stored and the session saved only when isNewUserName is true; the
            // list row and upload happen either way.
            if (isNewUserName) {
                mIChatService.insertChatMessage(chatMessage);
                saveChatSession(mMsgId, chatMessage.getType());
            }

            // The list row takes its path from the amrflpath field and an empty content string,
            // while the stored message and the upload use the filepath argument.
            addMesssage2List(false, 1,
                    1, mBuddyUserName, mMsgId,
                    "", TimeUtils.getCurrentDateTime(), 5, 0, chatMessage
                            .getFilelength(), "", amrflpath, "");

            Log.i("ChatWindowsActivity", "START AMR UPLOAD...");
            // Uploads run on their own new Thread, not on executorService.
            UploadFileThread ufThr = new UploadFileThread(mMsgId, filepath, 0, chatMessage
                    .getFilelength());
            new Thread(ufThr).start();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.chatbuddy_header_img_full:
            case R.id.chatbuddy_header_img_1:
                // Header taps act only during a video call with the remote view started; they
                // report an upload event and call onClickBuddyVideo.
                if (isVideo) {
                    if (isRemoteViewStarted) {
                        DataUploadUtils.uploadData(this,
                                TimeUtils.getCurrentDateTimeForUpload(), "010013",
                                TimeUtils.getCurrentDateTimeForUpload());
                        onClickBuddyVideo();
                    }
                }

                break;
            case R.id.chat_send_button:
                String message = textView.getText().toString();
                char[] mcs = message.toCharArray();
                int length = mcs.length;

                for (int i = 0; i < length; i++) {
                    if ('\ufffc' == mcs[i]) {
                        message = message.replace(mcs[i], ' ');
                    }
                }

                Log.i("ChatWindowsActivity", "MSG = " + message);

                // Only an empty box is skipped; text made only of spaces is still sent.
                if (message != null && message.length() > 0) {
                    // Send mode 1 is the default; mode 2 is chosen only outside video on a device
                    // with SMS, either for a contact who is not a buddy, or for a buddy with a
                    // mobile number who is offline while isSendMissedMsg and isContactsBuddy are
                    // both true.
                    if (isVideo) {
                        sendMessage(message, 1);
                    } else {
                        if (SystemUtils.hasSMSFeature(this)) {
                            if (isContactsBuddy && !isBuddy) {

                                sendMessage(message, 2);

                            } else if (PhoneUtils.isMobileNumber(mBuddyPhone)) {

                                if (isBuddy) {
                                    if (isOnLine) {

                                        sendMessage(message, 1);
                                    } else {
                                        if (isSendMissedMsg && isContactsBuddy) {

                                            sendMessage(message,
                                                    2);
                                        } else {

                                            sendMessage(message,
                                                    1);
                                        }
                                    }
                                } else {

                                    sendMessage(message, 1);
                                }
                            } else {

                                sendMessage(message, 1);
                            }
                        } else {

                            sendMessage(message, 1);
                        }
                    }

                    // An extended edit keeps its text for this one send; otherwise the box is
                    // cleared.
                    if (isExtendEditText) {
                        isExtendEditText = false;
                    } else {
                        textView.setText(null);
                    }

                    // Same gate as isBuddy || !isContactsBuddy; the typing flag is reset to 0 and
                    // sent so the buddy sees input end.
                    if ((isContactsBuddy && isBuddy) || !isContactsBuddy) {
                        inputType = 0;
                        isInput = false;
                        PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
                    }

                    hideSoftKeyboard();
                    hideEmoWindow();

                    // Outside video, the chat_relative3 panel is shown again after sending.
                    if (!isVideo && chat_relative3 != null) {
                        chat_relative3.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.chat_selectimage:
                if (isContactsBuddy && !isBuddy) {
                    Toast.makeText(this, R.string.chat_p2p_other_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (isBuddy) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, 0);
                    } else {
                        Toast.makeText(this, R.string.chat_p2p_buddy_attach,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.chat_takephoto:
                if (isContactsBuddy && !isBuddy) {
                    Toast.makeText(this, R.string.chat_p2p_other_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (isBuddy) {
                        if (CheckHasSdCard()) {
                            // Builds imichat/picName on external storage, creating the folder if
                            // needed and deleting an existing file of that name; EXTRA_OUTPUT
                            // points the camera at that same path, with request code 2.
                            picName = ProPicFile.getPicName();
                            file = new File(Environment
                                    .getExternalStorageDirectory(), // 获得SDCard根目录
                                    "imichat");

                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            file = new File(file, picName);

                            if (file.isFile()) {
                                file.delete();
                            }

                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                                    .fromFile(new File(Environment
                                            .getExternalStorageDirectory(),
                                            "imichat/" + picName)));
                            intent.putExtra(
                                    MediaStore.EXTRA_VIDEO_QUALITY,
                                    0);
                            startActivityForResult(intent, 2);
                        } else {
                            Toast.makeText(this, R.string.nosdcard,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.chat_p2p_buddy_attach,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.chat_list_header:
                ChatMessage[] chatMessage;

                boolean isSurplus;

                // The header loads 30 messages per click: with an empty list the query has no
                // timestamp, otherwise it uses the timestamp of adapter item 0;
                // isHasMoreChatMessage is asked with the same arguments.
                if (mMessageAdapter.getCount() == 0) {
                    chatMessage = mIChatService.queryChatMessageOfBuddy(
                            mBuddyId, 30, null);
                    isSurplus = mIChatService
                            .isHasMoreChatMessage(mBuddyId, 30, null);
                } else {
                    String timestamp = mMessageAdapter.getItem(0).getTimestamp();
                    chatMessage = mIChatService.queryChatMessageOfBuddy(
                            mBuddyId, 30, timestamp);
                    isSurplus = mIChatService.isHasMoreChatMessage(mBuddyId,
                            30, timestamp);
                }

                setMessageToAdapter(chatMessage);

                adapterRefresh(0);
                // Selection moves to position length - 1 of the loaded page, e.g. 29 after 30
                // messages.
                mList.setSelection(chatMessage.length - 1);

                // When the service reports no more history, the header is removed and isHeaderShow
                // cleared, so onItemClick stops shifting positions.
                if (!isSurplus) {
                    isHeaderShow = false;
                    getListView().removeHeaderView(chat_windows_list_header);
                }

                break;
            case R.id.disconnect:
                DataUploadUtils.uploadData(ChatWindowsActivity.this,
                        TimeUtils.getCurrentDateTimeForUpload(), "010008",
                        TimeUtils.getCurrentDateTimeForUpload());
                
                // Disconnect reports an upload event with the current time, then closes the chat
                // session with true.
                closeChatSession(true);
                
                break;
            default:
        }
    }

	@Override
	protected void onActivityResult(int qcode, int scode, Intent data) {
		
		// Request codes: 0 is the gallery pick, 1 is the ShowImageActivity preview, 2 is the
		// camera capture.
		Log.i("ChatWindowsActivity", "onActivityResult qcode = " + qcode + "| scode = " + scode);
		
		// 如果是选pic 的intent
		if (qcode == 0) {
			// 确认是正常返回的
			if (scode == Activity.RESULT_OK) {
				uri = data.getData();
				Log.d("URI", uri.toString());
				String uri_str = uri.toString();
				// A file URI must end in a dot plus one of five image extensions, compared
				// case-insensitively; for example "a.PNG" passes, while a trailing dot or no dot
				// at all shows the error toast.
				if (uri_str.startsWith("file")) {
					if (uri_str.contains(".")) {
						if (!uri_str.endsWith(".")) {
							String uri_end = uri_str.substring(uri_str
									.lastIndexOf(".") + 1);
							if (!uri_end.equalsIgnoreCase("jpg")
									&& !uri_end.equalsIgnoreCase("gif")
									&& !uri_end.equalsIgnoreCase("jpeg")
									&& !uri_end.equalsIgnoreCase("png")
									&& !uri_end.equalsIgnoreCase("bmp")) {
								Toast.makeText(this, R.string.chatpicerr,
										Toast.LENGTH_SHORT).show();
								return;
							}
							// The path is taken as the URI text after its first six characters.
							file = new File(uri.toString().substring(6));
						} else {
							Toast.makeText(this, R.string.chatpicerr,
									Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						Toast.makeText(this, R.string.chatpicerr,
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (uri_str.startsWith("content")) {
					// For content URIs the on-disk path is read from the DATA column of the first
					// row; if the query returns no row, file keeps whatever value it held before.
					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);
					if (cursor.moveToFirst()) {
						file = new File(cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
					}
				} else {
					Toast.makeText(this, R.string.chatpicerr,
							Toast.LENGTH_SHORT).show();
					return;
				}
				String file_path = file.getAbsolutePath();
				// The picture is not sent yet; it is sent only when the preview returns RESULT_OK
				// as request 1.
				Intent it = new Intent(this, ShowImageActivity.class);
				it.putExtra("com.welvidor.imichat.intent.extra.PIC_URL", file_path);
				startActivityForResult(it, 1);
			}
		}
		// 如果是通过相机拍完 返回的intent
		else if (qcode == 2) {
			if (scode == Activity.RESULT_OK) {
				DataUploadUtils.uploadData(
						this,
						TimeUtils.getCurrentDateTimeForUpload(),
						"010015",
						"2");
				// This branch does not assign file, so file must already hold the capture path
				// when this result arrives.
				PicThumb camPic = ProPicFile.proCameraPicfile(this,
						file.getAbsolutePath());
				SendPicMsg(camPic.getFilelen(), camPic.getThumb(),
						camPic.getFullpath());
				Log.i("ChatWindowsActivity", "CAMERA FILELEN = " + camPic.getFilelen());
				Log.i("ChatWindowsActivity", "CAMERA THUMBPATH = " + camPic.getThumb());
				Log.i("ChatWindowsActivity", "CAMERA FULLPATH = " + camPic.getFullpath());
			}
		}
		// 如果是 从showimage返回的 intent
		else if (qcode == 1) {
			if (scode == Activity.RESULT_OK) {
				Log.i("ChatWindowsActivity", "SHOWIMAGE DONE");
				DataUploadUtils.uploadData(
						this,
						TimeUtils.getCurrentDateTimeForUpload(),
						"010015",
						"1");
				// Uses the file chosen in the request-0 branch, so this result is only meaningful
				// after that branch has run.
				PicThumb picth = ProPicFile.proFile(this, file.getAbsolutePath());
				Log.i("ChatWindowsActivity", "PIC FILELEN = " + picth.getFilelen());
				Log.i("ChatWindowsActivity", "PIC THUMBPATH = " + picth.getThumb());
				Log.i("ChatWindowsActivity", "PIC FULLPATH = " + picth.getFullpath());
				SendPicMsg(picth.getFilelen(), picth.getThumb(),
						picth.getFullpath());
			}
		}
	}

	/**
	 * Stores the message and its session before showing it, then either queues the upload or
	 * starts it. A queued picture is listed with state 1; one that starts uploading at once is
	 * listed with state 5.
	 */
	private void SendPicMsg(int filelen, String sltpath, String fullpath) {

		mMsgId = mIChatService.getNextMsgId(mBuddyId);
		saveChatMsg(mMsgId, filelen, sltpath, fullpath);
		saveChatSession(mMsgId, 1);

		if (isuploadingpic) {
			addUploadList(mMsgId, fullpath);
			addMesssage2List(false, 1, 1, mBuddyUserName, mMsgId,
					"", TimeUtils.getCurrentDateTime(), 5,
					1, filelen, "", fullpath, sltpath);
		} else {
			addMesssage2List(false, 1, 5,
					mBuddyUserName, mMsgId, "", TimeUtils.getCurrentDateTime(),
					5, 1, filelen, "", fullpath, sltpath);
			Log.i("ChatWindowsActivity", "START UPLOAD...");
			isuploadingpic = true;
			// Records the start time of this upload and marks an upload as running, so a picture
			// sent meanwhile goes to the queue.
			uptmr = System.currentTimeMillis();
			UploadFileThread ufThr = new UploadFileThread(mMsgId,
					fullpath, 1, filelen);
			new Thread(ufThr).start();
		}

	}

	/**
	 * Writes an outgoing picture record: protocol 5, type 1 and file type 1, with the localized
	 * picture label as its content and the thumbnail and full path attached.
	 */
	private void saveChatMsg(int msgid, int filesize, String thumbpath, String upfilepath) {

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setState(1);
		chatMessage.setMsgid(msgid);
		chatMessage.setContent(getString(R.string.chatpic));
		chatMessage.setUsername(mBuddyUserName);
		chatMessage.setProtocol(5);
		chatMessage.setType(1);
		chatMessage.setFiletype(1);
		chatMessage.setFilelength(filesize);
		chatMessage.setThumbfilepath(thumbpath);
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		chatMessage.setFilepath(upfilepath);
		chatMessage.setBuddyId(mBuddyId);
		mIChatService.insertChatMessage(chatMessage);

	}

	/**
	 * The datatype argument is stored as data1; SendPicMsg passes 1, the same value text sends
	 * use.
	 */
	private void saveChatSession(int msgid, int datatype) {

		ChatSession chatSession = new ChatSession();
		chatSession.setUsername(mBuddyUserName);
		chatSession.setBuddyId(mBuddyId);
		chatSession.setType(1);
		chatSession.setMsgId(msgid);
		chatSession.setData1(datatype);
		chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
		mIChatService.insertOrUpdateChatSession(chatSession, 1);

	}

	/**
	 * Builds "mobima" followed by ten random digits and ".amr", for example
	 * "mobima0382917465.amr", giving 10^10 possible names.
	 */
	public String getAmrName()
	{
		String name = "mobima";
		Random r = new Random();
		for (int i = 0; i < 10; i++)
		{
			int n = r.nextInt(10);

			name += n;
		}
		name += ".amr";

		return name;
	}

	/**
	 * Adds a display-only row with protocol 3 and message id -1; it is never stored, and the list
	 * refresh always uses type 1 whatever type is passed.
	 */
	private void addCallInfoMsg2List(String content, int type) {

		Log.d("ChatWindowsActivity", "content::" + content);
		if (content == null) {
			content = "";
		}
		ChatMessage message = new ChatMessage();

		message.setProtocol(3);
		message.setContent(content);
		message.setTimestamp(TimeUtils.getCurrentDateTime());
		message.setMsgid(-1);
		message.setType(type);
		message.setState(0);
		message.setBuddyId(mBuddyId);

		mMessageAdapter.add(message);

		adapterRefresh(1);
	}

	/**
	 * Unlike addCallInfoMsg2List, the caller chooses the protocol and id, and the refresh follows
	 * the given type.
	 */
	private void addTimeMsg2List(int protocol, int msgid, String content,
			String timestamp, int type) {

		Log.d("ChatWindowsActivity", "content::" + content);
		if (content == null) {
			content = "";
		}

		ChatMessage message = new ChatMessage();

		message.setProtocol(protocol);
		message.setContent(content);
		message.setTimestamp(timestamp);
		message.setMsgid(msgid);
		message.setType(type);
		message.setState(0);
		message.setBuddyId(mBuddyId);

		mMessageAdapter.add(message);

		adapterRefresh(type);
	}

	private void addMesssage2List(boolean isSystem, int type, int state,
			String userName, int msgId, String content, String timestamp,
			int protocol, int filetype, int filelength, String fileurl,
			String filepath, String thumbfilepath) {

		Log.d("ChatWindowsActivity", "content::" + content);
		if (content == null) {
			content = "";
		}

		ChatMessage message = new ChatMessage();

		message.setProtocol(protocol);
		message.setFiletype(filetype);
		message.setFilelength(filelength);
		message.setFileurl(fileurl);
		message.setFilepath(filepath);
		message.setThumbfilepath(thumbfilepath);
		message.setType(type);
		message.setState(state);
		message.setMsgid(msgId);
		message.setBuddyId(mBuddyId);
		message.setTimestamp(timestamp);

		// Both branches set the same user name.
		if (getPerType() != 0 && getPerType() == type) {
			message.setUsername(userName);
		} else {
			message.setUsername(userName);
		}

		String say = getString(R.string.session_nousername_say);
		String iSay = getString(R.string.session_nousername_i_say);
		String showString;
		// Type 1 is the user's own message, so the list is forced to scroll to the bottom whenever
		// it is added.
		if (type == 1) {
			showString = getString(R.string.chat_me);
			mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			isTranscriptMode = true;
		} else {
			showString = getShowNick(mBuddyNickName);
		}
		// A system message is forced to protocol 3 and uses the chat_system string as its format
		// instead of the say strings.
		if (isSystem) {
			message.setProtocol(3);
			showString = getString(R.string.chat_system);
		}
		if (isSystem) {
			message.setContent(String.format(showString, content));
		} else if (type == 1) {
			message.setContent(String.format(iSay, content));
		} else {
			message.setContent(String.format(say, content));
		}
		// The same formatted text is run through ChatEmotion.string2Symbol, so the row holds both
		// the plain text and the emoticon form.
		if (isSystem) {
			message.setSsContent(ChatEmotion.string2Symbol(ChatWindowsActivity.this,
					String.format(showString, content)));
		} else if (type == 1) {
			message.setSsContent(ChatEmotion.string2Symbol(ChatWindowsActivity.this,
					String.format(iSay, content)));
		} else {
			message.setSsContent(ChatEmotion.string2Symbol(ChatWindowsActivity.this,
					String.format(say, content)));
		}

		mMessageAdapter.add(message);

		adapterRefresh(type);
	}

	/**
	 * The mBuddyId parameter hides the field of the same name, so the message gets the caller's
	 * value rather than this window's buddy.
	 */
	private void addMappos2List(int state, int type, String userName,
			int mBuddyId, int msgId, String timestamp, int protocol,
			int filetype, int longitude, int latitude) {

		ChatMessage message = new ChatMessage();

		message.setProtocol(protocol);
		message.setFiletype(filetype);
		message.setType(type);
		message.setState(state);
		message.setMsgid(msgId);
		message.setContent(getString(R.string.chatpos));
		message.setBuddyId(mBuddyId);
		message.setTimestamp(timestamp);

		if (getPerType() != 0 && getPerType() == type) {
			message.setUsername(userName);
		} else {
			message.setUsername(userName);
		}

		message.setLongitude(longitude);
		message.setLatitude(latitude);

		String posemu = getString(R.string.mappos_url);
		// Coordinates arrive as integers in thousandths of a degree and are formatted latitude
		// first; for example latitude 39904 becomes 39.904.
		String mapposurl = String.format(posemu, latitude / 1000.0,
				longitude / 1000.0);
		Log.i("ChatWindowsActivity", "MAPPOSURL = " + mapposurl);
		message.setFileurl(mapposurl);

		mMessageAdapter.add(message);

		adapterRefresh(type);
	}

	/**
	 * The probe sets only user name, id and type, so which row the adapter removes depends on how
	 * ChatMessage defines equality.
	 */
	private void deleteMesssage(String userName, int msgId, int type) {
		ChatMessage message = new ChatMessage();
		message.setUsername(userName);
		message.setMsgid(msgId);
		message.setType(type);
		mMessageAdapter.remove(message);
	}

	private void sendMessage(String content, int type) {

		// Null or empty text is ignored: no id is taken and nothing is sent or stored.
		if (content != null && content.length() > 0) {

			Log.i("ChatWindowsActivity", "content.length()===" + content.length());
			mMsgId = mIChatService.getNextMsgId(mBuddyId);
			ChatMessage chatMessage = new ChatMessage();

			// Type 1 goes over the chat protocol: peer-to-peer with the message id and state 1 for
			// a new user name, otherwise a plain chat message with state 3. Other types are sent
			// by SMS when the buddy has a mobile number, otherwise peer-to-peer.
			if (type == 1) {
				if (isNewUserName) {
					PtsWrapper.sendP2pMsg(mBuddyUserName, content, mMsgId);
					chatMessage.setState(1);
				} else {
					PtsWrapper.sendChatMsg(mBuddyUserName, content);
					chatMessage.setState(3);									
				}
				chatMessage.setProtocol(2);
				
			} else {
				chatMessage.setState(3);
				if (PhoneUtils.isMobileNumber(mBuddyPhone)) {
					Log.i("ChatWindowsActivity", "3311 >>>>mBuddyPhone::" + mBuddyPhone);
					// 短信回复
					DataUploadUtils.uploadData(
							this,
							TimeUtils.getCurrentDateTimeForUpload(),
							"010007", TimeUtils
									.getCurrentDateTimeForUpload());
					chatMessage.setProtocol(0);
					// The appended suffix lengthens the text, so divideMessage may split it into
					// several parts, which are then sent as one multipart SMS.
					String smscontent = content + getString(R.string.send_sms_by_imi);
					ArrayList<String> texts = smsMgr.divideMessage(smscontent);
					smsMgr.sendMultipartTextMessage(mBuddyPhone, null, texts,
							null, null);
				} else {
					chatMessage.setProtocol(2);
					PtsWrapper.sendP2pMsg(mBuddyUserName, content, mMsgId);
				}

			}
			chatMessage.setContent(content);
			chatMessage.setMsgid(mMsgId);
			chatMessage.setUsername(mBuddyUserName);
			// Whatever channel was used, the record is an outgoing type-1 message.
			chatMessage.setType(1);
			chatMessage.setBuddyId(mBuddyId);
			chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
			// The list row uses state 1 only for the peer-to-peer chat path; every other path is
			// shown with state 3.
			if (isNewUserName && type == 1) {
				addMesssage2List(false, 1,
						1, mBuddyUserName, mMsgId,
						chatMessage.getContent(), chatMessage.getTimestamp(),
						chatMessage.getProtocol(), 0, 0, "", "", "");
			} else {
				addMesssage2List(false, 1, 3,
						mBuddyUserName, mMsgId, chatMessage.getContent(),
						chatMessage.getTimestamp(), chatMessage.getProtocol(),
						0, 0, "", "", "");				
			}

			if (isNewUserName) {
				mIChatService.insertChatMessage(chatMessage);

				ChatSession chatSession = new ChatSession();
				chatSession.setUsername(mBuddyUserName);
				chatSession.setBuddyId(mBuddyId);
				chatSession.setType(1);
				chatSession.setMsgId(mMsgId);
				chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
				chatSession.setData1(1);
				
				mIChatService.insertOrUpdateChatSession(chatSession, 1);
			} 

		}
	}

	@Override
	protected void onStart() {
		Log.i("ChatWindowsActivity", "onStart.");
		super.onStart();

	}

	@Override
	protected void onResume() {
		Log.i("ChatWindowsActivity", "onResume.");
		PtsWrapper.setVideoListener(this);

		// Outside a video call the video hint and panels are hidden and the soft keyboard is
		// dismissed, so the normal input bar is shown.
		if (!isVideo) {
			if (chat_video_hint != null) {
				textHeight = 0;
				android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						textHeight);

				avwaithint.setLayoutParams(params);
				chat_video_hint.setVisibility(View.GONE);
				chat_video_linear.setVisibility(View.GONE);
			}
			if (textView != null) {
				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
			}
			if (chat_relative3 != null) {
				chat_relative3.setVisibility(View.VISIBLE);
			}
		} else {
			PtsWrapper.avResume();
			initCamera();
			// Restarts the recording that onStop stopped during a video call, and clears the flag
			// so it restarts only once.
			if (isNeedAudio) {
				isNeedAudio = false;
				isAudioRecordOn = true;
				PtsWrapper.startRecord();
			}
		}
		isOnStop = false;

		if (isNetworkDisconnected) {
			super.onResume();
		} else {
			// The locks are created only while null, so repeated resumes do not acquire twice;
			// onStop releases them and sets them back to null.
			if (mWakelock == null) {
				mWakelock = ((PowerManager) getSystemService(POWER_SERVICE))
						.newWakeLock(
								PowerManager.SCREEN_DIM_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP,
								"ChatWindowsActivity");
				mWakelock.acquire();
			}

			if (mKeyguardLock == null) {
				mKeyguardLock = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE))
					.newKeyguardLock("ChatWindowsActivity");
				mKeyguardLock.disableKeyguard();
            }

			mLatestUserOPerationTime = System.currentTimeMillis();
			mVideoLatestUserOPerationTime = System.currentTimeMillis();
			super.onResume();
		}
	}

	@Override
	protected void onPause() {
		Log.i("ChatWindowsActivity", "onPause.");
		super.onPause();
		// An unfinished voice recording is stopped and its indicator hidden, so a recording cannot
		// continue while the window is not in front.
		if (isRecording) {
			isRecording = false;
			audio_image.setVisibility(View.GONE);
			stopAudioRecord();
		}
		if (isVideo) {
			PtsWrapper.avPause();
		}
	}

	@Override
	protected void onStop() {
		Log.i("ChatWindowsActivity", "onStop.");

		isOnStop = true;
		if (isRecording) {
			isRecording = false;
			audio_image.setVisibility(View.GONE);
			stopAudioRecord();
		}
		// Records that video audio was running, so onResume can start it again.
		if (isVideo && isAudioRecordOn) {
			isNeedAudio = true;
			isAudioRecordOn = false;
			PtsWrapper.stopRecord();
		}
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}

		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}

		if (mCamera != null) {
			closeCamera();
		}
		
		currentPlaying = "";
		if(mMediaPlayer != null)
		{
			mMediaPlayer.stop();
		}

		// Items marked as playing are reset to state 0 by removing and re-adding them, which moves
		// them to the end; the sort by TimeComparator then restores time order.
		for (int i1 = 0; i1 < mMessageAdapter.getCount(); i1++) {
			ChatMessage c = mMessageAdapter.getItem(i1);
			if (c.getPlayingState() == 1) {
				mMessageAdapter.remove(c);
				c.setPlayingState(0);
				mMessageAdapter.add(c);
			}
		}
		mMessageAdapter.sort(new TimeComparator());
		mMessageAdapter.setNotifyOnChange(true);

		// Cancelling the timers without resetting the flags would leave the click and audio
		// controls disabled after returning.
		if (clickTimer != null) {
			clickable = true;
			clickTime = 0;
			clickTimer.cancel();
			clickTimer = null;
		}
		if (chatAudiClickableTimer != null) {
			chatAudiClickable = true;
			chatAudiClickableTimer.cancel();
			chatAudiClickableTimer = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.i("ChatWindowsActivity", "onDestroy.");

		// Clearing the current peer name marks that no chat window is open for any user.
		Globals.CurP2PUser = "";
		mTimer.cancel();
		unregisterReceiver(mIntentReceiver);
		// Pending auto-exit checks are removed before the handler is nulled, so no queued runnable
		// runs after the activity is gone.
		mHandler.removeCallbacks(mAutoExitCheckRunnable);
		mHandler = null;
		stopAnimation();

		if (audioRecord != null)
		{
			audioRecord.release();
			audioRecord = null;
		}

		// The audio encoder is deinitialised only if it was initialised, which avoids tearing down
		// native state that was never set up.
		if (isAudioRecordInit)
		{
			PtsWrapper.audioencdeinit();
		}

		if (mVideoTimer != null)
		{
			mVideoTimer.cancel();
			mVideoTimer = null;
		}

		if (muperrTmr != null)
		{
			muperrTmr.cancel();
			muperrTmr = null;
		}


		if (mVideoHandler != null)
		{
			mVideoHandler.removeCallbacks(mVideoAutoExitCheckRunnable);
			mVideoHandler.removeCallbacks(mUpdateTimer);
			mVideoHandler = null;
		}

		// recycle frees the bitmap's pixel memory right away instead of waiting for garbage
		// collection.
		if (mRemoteRGB != null)
		{
			mRemoteRGB.recycle();
			mRemoteRGB = null;
			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;

		}

		if (mLocalRGB != null)
		{
			mLocalRGB.recycle();
			mLocalRGB = null;
			mLocalRGBBuf.clear();
			mLocalRGBBuf = null;
		}



		if (mLandscapeBitmapRemote != null)
		{
			mLandscapeBitmapRemote.recycle();
			mLandscapeBitmapRemote = null;
		}

		if (mLandscapeBitmapLocal != null)
		{
			mLandscapeBitmapLocal.recycle();
			mLandscapeBitmapLocal = null;

		}

		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer = null;
		}

		// The superclass teardown runs last, after every resource owned here is released.
		super.onDestroy();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and reinflated every time, so items removed on an earlier call come
		// back before this call's rules are applied.
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.p2pmessage, menu);

		// The camera switch is offered only with two or more cameras, which also keeps
		// toggleCamera's modulo from ever cycling over one camera.
		if (mCameraNum <= 1)
		{
			menu.removeItem(R.id.menuToggleCamera);
		}

		if (isVideo)
		{
			menu.removeItem(R.id.menuBuddySendAddress);
			if (!isConnect)
			{
				menu.removeItem(R.id.menuToggleRecord);
			}
			else
			{
				recordMenuItem = menu.findItem(R.id.menuToggleRecord);
				updateRecordMenuItem(isAudioRecordOn);
			}

			// Camera.getCameraInfo needs SDK level 9; the icon shows the camera the toggle will
			// switch to, so a front-facing camera gets the back-camera icon.
			if (SystemUtils.getSDKVersion() >= 9)
			{
				Camera.CameraInfo info =
					        new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraId, info);
				MenuItem cameraMenuItem = menu.findItem(R.id.menuToggleCamera);
				if (cameraMenuItem != null) {
					if (info.facing  == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						cameraMenuItem.setIcon(R.drawable.bgc);
					} else {
						cameraMenuItem.setIcon(R.drawable.ffc);
					}

				}
			}
		} else {
			menu.removeItem(R.id.menuToggleRecord);
			menu.removeItem(R.id.menuToggleCamera);
		}
		
		// For a known user name, a buddy cannot be added again, and a phone contact who is not a
		// buddy gets no address, add or blacklist actions.
		if (isNewUserName) {
			if (isBuddy) {
				menu.removeItem(R.id.menuBuddyAdd);
			}
	
			if (isContactsBuddy && !isBuddy) {
				menu.removeItem(R.id.menuBuddySendAddress);
				menu.removeItem(R.id.menuBuddyAdd);
				menu.removeItem(R.id.menuBuddyAddToBlackList);
			}
	
			if (SystemUtils.isImiCustomer(mBuddyUserName)) {
				menu.removeItem(R.id.menuBuddyAddToBlackList);
			}
		} else {
			menu.removeItem(R.id.menuBuddySendAddress);
			menu.removeItem(R.id.menuBuddyAdd);
			menu.removeItem(R.id.menuBuddyAddToBlackList);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only the first creation happens here; onPrepareOptionsMenu rebuilds the visible items
		// before every display.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.p2pmessage, menu);


		return (super.onCreateOptionsMenu(menu));
	}





	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuBuddyAdd:
			if (isContactsBuddy) {
				// A phone contact is handled through dialog 1080; anyone else goes to the invite
				// screen with request code 3.
				showDialog(1080);
			} else {
				Intent intent = new Intent(this, MemberInviteActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mBuddyUserName);
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mBuddyNickName);
				startActivityForResult(intent, 3);
			}
			break;
		case R.id.menuToggleCamera:
			toggleCamera(item);
			break;
		case R.id.menuBuddySendAddress:
			// A location is sent only to a buddy, and only when the network location provider is
			// on.
			if (!isBuddy) {
				Toast.makeText(this, R.string.chat_p2p_buddy_attach, Toast.LENGTH_SHORT).show();
			} else if (!mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				Toast.makeText(this, R.string.networksettingisclose, Toast.LENGTH_SHORT).show();
			} else {
				// The service supplies the next message id for this buddy, and a local copy of it
				// is what the stored message, the list entry and the position thread all receive.
				mMsgId = mIChatService.getNextMsgId(mBuddyId);
				int tempmsgid = mMsgId;
				Log.i("ChatWindowsActivity","SEND ADDR MSGID = " + tempmsgid);
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setState(1);
				chatMessage.setMsgid(tempmsgid);
				chatMessage.setBuddyId(mBuddyId);
				chatMessage.setContent(ChatWindowsActivity.this.getString(R.string.chatpos));
				chatMessage.setUsername(mBuddyUserName);
				chatMessage.setProtocol(5);
				chatMessage.setType(1);
				chatMessage.setFiletype(2);
				chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());


				// The placeholder message is stored and the session updated only for a known user
				// name, but it is always added to the visible list.
				if (isNewUserName)
				{
					mIChatService.insertChatMessage(chatMessage);
					saveChatSession(tempmsgid, chatMessage.getType());
				}

				addMappos2List(1, 1, mBuddyUserName,mBuddyId,tempmsgid,TimeUtils.getCurrentDateTime(), 5, 2, 0 , 0);

				// The position lookup runs on a separate thread with the same message id, so the
				// UI thread is not blocked.
				GetPosThread posthr = new GetPosThread(tempmsgid);
				new Thread(posthr).start();
			}
			break;
		case R.id.menuBuddyAddToBlackList:
			showDialog(1016);
			break;
		case R.id.menuToggleRecord:
			toggleRecord();
			break;
		}

		return (super.onOptionsItemSelected(item));
	}




	void toggleRecord()
	{
		// If startRecord fails, the method returns before any state or menu change, so the flag
		// stays false.
		if (!isAudioRecordOn)
		{
			boolean bRet = PtsWrapper.startRecord();

			if (!bRet)
				return;

			isAudioRecordOn = true;
			// startAudioU gets 1 when recording starts and 2 when it stops.
			PtsWrapper.startAudioU(mBuddyUserName, 1);
		}
		else
		{
			PtsWrapper.stopRecord();
			isAudioRecordOn = false;
			PtsWrapper.startAudioU(mBuddyUserName, 2);
		}
		updateRecordMenuItem(isAudioRecordOn);
	}



	/**
	 * The item shows the action it will perform, so while recording it shows the record-off icon
	 * and title.
	 */
	void updateRecordMenuItem(boolean bRecordOn)
	{
		if (recordMenuItem != null)
		{
			if (bRecordOn)
			{
				recordMenuItem.setIcon(R.drawable.menu_record_off);
				recordMenuItem.setTitle(getString(R.string.menu_toggle_record_off));
			}
			else
			{
				recordMenuItem.setIcon(R.drawable.menu_record_on);
				recordMenuItem.setTitle(getString(R.string.menu_toggle_record_on));
			}
		}
	}

	void toggleCamera(MenuItem item)
	{
		if (SystemUtils.getSDKVersion() >= 9)
		{
			Camera.CameraInfo info =
				        new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraId, info);
				// The icon is chosen from the camera in use before the switch, so it matches the
				// camera selected after it.
				if (info.facing  == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					item.setIcon(R.drawable.bgc);
				} else {
					item.setIcon(R.drawable.ffc);
				}

				// With two cameras the id alternates 0, 1, 0; the old camera is closed before the
				// next one is opened.
				mCameraId = (mCameraId + 1) % mCameraNum;

					closeCamera();

				initCamera(mCameraId);
		}
	}
	

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		Log.d("ChatWindowsActivity", "onCreateContextMenu");
		int msgpro, msgType;

		AdapterView.AdapterContextMenuInfo info;
        // Menus opened from views that are not adapter items carry other info types; those get no
        // items.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.d("ChatWindowsActivity", "bad menuInfo", e);
            return;
        }
        current = info.position;
		// With a header shown, position 0 is the header and gets no menu, and adapter position 3
		// maps to message index 2.
		if (isHeaderShow) {
			if (current == 0) { return; }
			current--;
		}
		mSelectChatMessage = mMessageAdapter.getItem(current);
		msgpro = mSelectChatMessage.getProtocol();
		msgType = mSelectChatMessage.getType();

		// Type 1 messages use the person info as their title; other types use the peer's display
		// name.
		if (1 == msgType) {
			menu.setHeaderTitle(mIBuddyService.queryPersonInfosShow());
			if (0 == msgpro || 2 == msgpro) {

				menu.add(0, 1, 0, R.string.menu_chat_member_clip);
				if (isNewUserName) {
					menu.add(0, 2, 0,
							R.string.menu_chat_member_delete);
				}

				chatMessageSms = mSelectChatMessage.getContent();

			} else if (5 == msgpro) {

                if (isNewUserName)
                {
                    menu.add(0, 2, 0, R.string.menu_chat_member_delete);

    				int msgstate = mSelectChatMessage.getState();
    				int msgFileType = mSelectChatMessage.getFiletype();
    				Log.d("ChatWindowsActivity", "isBuddy::" + isBuddy + ">>>msgstate::" + msgstate + ">>>msgFileType::" + msgFileType);
    				// Resend is offered only to a buddy, for a message in state 4 whose file type
    				// is below 2.
    				if (isBuddy && msgstate == 4 && msgFileType < 2)
    				{
                        menu.add(0, 5, 0, R.string.menu_chat_member_resend);
    				}
                }
			}
		} else {
			menu.setHeaderTitle(mPeerDisplayname);
			if (0 == msgpro || 2 == msgpro) {

				menu.add(0, 1, 0, R.string.menu_chat_member_clip);
				if (isNewUserName) {
					menu.add(0, 2, 0,
							R.string.menu_chat_member_delete);
				}
				chatMessageSms = mSelectChatMessage.getContent();

			} else if (5 == msgpro) {
				if (isNewUserName) {
					menu.add(0, 2, 0,
							R.string.menu_chat_member_delete);
				}
			} else {
				// Protocols other than 0, 2 and 5 leave the menu with only its title.
				return;
			}

			if (isNewUserName)
			{
				if (!isContactsBuddy && !isBuddy)
				{
					menu.add(0, 3, 0, R.string.menu_chat_member_addfriend);
				}



				// The profile action is hidden for phone contacts; adding a friend needs the peer
				// to be neither a contact nor a buddy.
				if (!isContactsBuddy)
				{
					menu.add(0, 4,0,R.string.menu_chat_member_porprate);
				}
			}
		}

	}
	

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (chatMessageSms != null && !"".equals(chatMessageSms)) {
				sendMessage(chatMessageSms, 2);
			} else {
				Toast.makeText(this, R.string.chattextnull, Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			// drop the message from the pending picture upload list
			for (int upidx = 0; upidx < uppiclist.size(); upidx++) {
				// Only type 1 messages are matched, and the counter is decremented together with
				// the list so both stay in step.
				if (mSelectChatMessage.getMsgid() == (Integer)uppiclist.get(upidx).get("MSGID") && mSelectChatMessage.getType() == 1)
				{
					uppiclist.remove(upidx);
					uploadpicnum--;
					break;
				}
			}
			
			// The stored copy is deleted first; the neighbour checks below read the adapter while
			// the selected message is still in it.
			mIChatService.deleteOneChatMessage(mBuddyId, mSelectChatMessage.getMsgid(), mSelectChatMessage.getType());
			// When the last message is deleted, a protocol 6 entry right before it is deleted too,
			// and the session moves to the message before that. For example, with 5 items, current
			// 4 and item 3 of protocol 6, item 3 is removed and the session points to item 2.
			if (current == mMessageAdapter.getCount() - 1) {
				if (mMessageAdapter.getCount() > 2) {
					ChatMessage message1 = mMessageAdapter.getItem(mMessageAdapter.getCount() - 2);
					if (message1.getProtocol() == 6) {
						ChatMessage message = mMessageAdapter.getItem(mMessageAdapter.getCount() - 3);
						mIChatService.deleteOneChatMessage(mBuddyId, message1.getMsgid(), message1.getType());
						mMessageAdapter.remove(message1);
						saveChatSession(message.getMsgid(), message.getType());
					} else {
						saveChatSession(message1.getMsgid(), message1.getType());
					}
				} else if (mMessageAdapter.getCount() > 1) {
					ChatMessage message1 = mMessageAdapter.getItem(mMessageAdapter.getCount() - 2);
					if (message1.getProtocol() == 6) {
						mIChatService.deleteOneChatMessage(mBuddyId, message1.getMsgid(), message1.getType());
						mMessageAdapter.remove(message1);
					} else {
						saveChatSession(message1.getMsgid(), message1.getType());
					}
				}
			} else if (current != 0) {
				ChatMessage message1 = mMessageAdapter.getItem(current - 1);
				ChatMessage message2 = mMessageAdapter.getItem(current + 1);
				if (message1.getProtocol() == 6 && message2.getProtocol() == 6) {
					mIChatService.deleteOneChatMessage(mBuddyId, message1.getMsgid(), message1.getType());
					mMessageAdapter.remove(message1);
				}
			}
			// Playback is stopped if the deleted message is the one playing, using the same key
			// format as currentPlaying.
			if (isplaying && currentPlaying.equals(mSelectChatMessage.getMsgid()+"type" + mSelectChatMessage.getType())) {
				isplaying = false;
				mMediaPlayer.stop();
				currentPlaying = "";
			}

			// The selected message is removed only after neighbours are read, because the indices
			// above are relative to current.
			mMessageAdapter.remove(mSelectChatMessage);
			adapterRefresh(0);
			break;
		case 1:
			ClipboardManager clipmManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipmManager.setText(chatMessageSms);
			break;
		case 3:
			Intent intent = new Intent(this, MemberInviteActivity.class);
			intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mBuddyUserName);
			intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mBuddyNickName);
			startActivityForResult(intent, 3);

			break;
		case 4: {
			String myFriendCode = mBuddyUserName;

			if (isContactsBuddy && !isBuddy) {
				showDialog(1080);
			} else {
				Intent friendProfile = new Intent(this, OtherProfileActivity.class);
				friendProfile.putExtra("username", myFriendCode);
				startActivity(friendProfile);
			}
			break;

		}
		case 5: {
			int attachtype = mSelectChatMessage.getFiletype();
			String filepath =  mSelectChatMessage.getFilepath();
			File upfile = new File(filepath);

			// A resend needs the attachment file to still exist on disk; otherwise only a toast is
			// shown.
			if (!upfile.isFile())
			{
				Toast.makeText(this, this.getString(R.string.chatnofile), Toast.LENGTH_SHORT).show();
				break;
			}

			// pictures go through the upload queue, other files are sent as audio
			if (1 == attachtype) {
				addUploadList(mSelectChatMessage.getMsgid(), mSelectChatMessage.getFilepath());
				DataUploadUtils.uploadData(this,TimeUtils.getCurrentDateTimeForUpload(),"010015","2");
				// The queue is started only when no picture upload is running, so an active upload
				// keeps its place and the new entry waits.
				if (!isuploadingpic) { proUploadPic(); }
			}else {
				doUploadAmr(mSelectChatMessage.getFilepath(), mSelectChatMessage.getFilelength(), mSelectChatMessage.getMsgid());
				DataUploadUtils.uploadData(this,TimeUtils.getCurrentDateTimeForUpload(),"010015","3");
			}
		}
		default:
			break;
		}
		return (super.onContextItemSelected(item));
	}


    /**
     * Negative-button handler that removes, rather than dismisses, the dialog with the given id,
     * so the next showDialog call rebuilds it through onCreateDialog with fresh text.
     * 监听取消按钮事件
     */
    class CancelClick implements DialogInterface.OnClickListener {
        /**
         * Id of the dialog to remove; removeDialog drops it, so it is built again the next time it
         * is shown.
         */
        int id = -1;

        public CancelClick(int id) {
            super();
            this.id = id;
        }

        /**
         * removeDialog on the outer activity drops the managed instance; a plain dismiss would
         * keep it and later show it again unchanged.
         */
        public void onClick(DialogInterface dialog, int which) {
            ChatWindowsActivity.this.removeDialog(this.id);
        }
    }

    /**
     * Called by the framework only when no managed dialog for the id exists yet. Each case builds
     * its dialog from current field values, and unknown ids fall back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        mDialogId = id;

        switch (id) {
            case 1016:
                // The peer name is formatted into the message once, at build time. Cancelling only
                // dismisses, so the same text is shown again later, while the cancel button uses
                // CancelClick(1016) to force a rebuild.
                String title = getString(R.string.menu_buddy_addToBlackList);
                String msg = getString(R.string.buddylinearlayout_msg_addblacklist);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(String.format(msg, mPeerDisplayname))
                        .setPositiveButton(R.string.btn_ok, new AddBlacklist())
                        .setNegativeButton(R.string.btn_cancel,
                                new CancelClick(1016))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            case 1017:
                // Informational only; its single button removes the dialog so a later show starts
                // fresh.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.buddylinearlayout_title_prompt)
                        .setMessage(R.string.buddylinearlayout_msg_blacklistfull)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        removeDialog(1017);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            case 1041:

                // The dialog is kept in a field so other code can reach it while it is showing;
                // the dismiss listener below clears the field.
                mDialogSendMessageWaiting = new ProgressDialog(this);
                mDialogSendMessageWaiting.setTitle(R.string.waiting_title);
                mDialogSendMessageWaiting.setMessage(getString(R.string.chat_waiting_send_title));
                mDialogSendMessageWaiting.setIndeterminate(true);
                // Cancelable means the back key can close it, which also dismisses it and so runs
                // the dismiss listener.
                mDialogSendMessageWaiting.setCancelable(true);
                mDialogSendMessageWaiting
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Log.i("ChatWindowsActivity", "DIALOG_SENDMESSAGE_WAITING onCancel...");
                                dialog.dismiss();
                                ChatWindowsActivity.this.closeWindow();
                            }
                        });
                mDialogSendMessageWaiting
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Runs on every close. It stops the waiting timer task, removes the
                            // managed dialog by mDialogId, and clears the field, so a later show
                            // of 1041 builds a new spinner.
                            public void onDismiss(DialogInterface dialog) {
                                if (mWaitingTimerTask != null) {
                                    mWaitingTimerTask.cancel();
                                    mWaitingTimerTask = null;
                                }
                                removeDialog(mDialogId);
                                mDialogSendMessageWaiting = null;
                            }
                        });

                mDialogSendMessageWaiting
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                dialog = mDialogSendMessageWaiting;
                break;

            case 2021:
                // Indeterminate spinner. Cancelling it removes it from the managed set rather than
                // only hiding it.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getText(R.string.process_dealwith));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(2021);
                            }
                        });
                break;

            case 1043:
                // 退出
                final String exitString = getString(R.string.chatclosevideo);
                // The buddy's display nick is formatted into the exit prompt at build time,
                // through getShowNick.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(getString(R.string.close_chatroom_window_title));
                builder.setMessage(String.format(exitString,
                        getShowNick(mBuddyNickName)));
                builder.setPositiveButton(getString(R.string.dialog_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // upload the video chat duration in seconds
                                if (isConnect) {
                                    // Integer division truncates toward zero: with connectTime at
                                    // 1,000,000 ms and the clock at 1,090,500 ms, the upload value
                                    // is 90500 / 1000 = 90.
                                    DataUploadUtils.uploadData(ChatWindowsActivity.this,
                                            TimeUtils.getCurrentDateTimeForUpload(),
                                            "010010",
                                            ((System.currentTimeMillis() - connectTime) / 1000) + "");
                                }

                                // The session is closed before the dialog is dismissed; the cancel
                                // button only dismisses, so the built dialog stays managed for the
                                // next show.
                                closeChatSession(true);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.dialog_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                mVideoDialogExit = builder.create();
                dialog = mVideoDialogExit;

                break;

            case 1095:

                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon);
                builder.setTitle(getString(R.string.prompt_title));
                builder.setPositiveButton(getString(R.string.dialog_btn_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Stops the running countdown task, records the current time as
                                // the latest user action, and drops the dialog so the next show
                                // rebuilds it with the count back at 10, then restarts the watch.
                                mVideoAutoExitTimerTask.cancel();
                                mVideoLatestUserOPerationTime = System
                                        .currentTimeMillis();
                                removeDialog(1095);
                                mVideoDialogAutoExit = null;
                                startAutoExitWatch();
                            }
                        });

                // Not cancelable, so the back key cannot close it; the continue button is the only
                // way out.
                builder.setCancelable(false);

                mVideoDialogAutoExit = builder.create();
                // The countdown number is shown in an inflated custom view rather than the message
                // text, so the TextView can be updated in place as mVideoCountDownTextView.
                LinearLayout countDownTView = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.auto_exit_count_down_view, null);
                mVideoCountDownTextView = (TextView) countDownTView
                        .findViewById(R.id.countdowntext);
                // Every rebuild starts the visible count at 10.
                mVideoAutoExitCountDown = 10;
                mVideoCountDownTextView.setText(mVideoAutoExitCountDown
                        .toString());
                mVideoDialogAutoExit.setView(countDownTView);

                dialog = mVideoDialogAutoExit;

                break;
            case 1045:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.chat_sms_title));
                String message = getString(R.string.chat_sms_message);
                builder.setMessage(String.format(message,
                        getShowNick(mBuddyNickName)));
                // Both buttons send the current message from getMessage(); the positive one passes
                // mode 2 and the negative one passes mode 1, and only the negative button
                // dismisses explicitly.
                builder.setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessage(getMessage(), 2);

                            }
                        });
                builder.setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessage(getMessage(), 1);
                                dialog.dismiss();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case 1066:
                // The broadcast carrying the buddy's username goes out when the dialog is built,
                // not when it is answered, so a reused managed instance does not send it again.
                Intent intentMessageState = new Intent("com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");
                intentMessageState.putExtra("MessageUserName",
                        mBuddyUserName);
                sendBroadcast(intentMessageState);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.chat_buddy_apply));
                message = getApplyMessage();
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.chat_member_acp),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is removed first. The invitation message is then
                                // marked with state values 3 and 2, and the acceptance (flag 1) is
                                // sent to the server.
                                removeDialog(1066);
                                (mIChatService).updateChatMessageState(getMSId(), mBuddyId, 3, 2);
                                PtsWrapper.comfirmMemberInvition(getMSId(),
                                        mBuddyUserName, mBuddyNickName, 1);
                                // The count is read after the confirmation is sent. At 500 or more
                                // only a toast appears, and no buddy record, chat message or
                                // add-buddy broadcast follows.
                                int currentNum = (mIBuddyService).getBuddyCount();
                                Log.d("ChatWindowsActivity", "currentNum::" + currentNum);
                                if (currentNum >= 500) {
                                    Toast.makeText(ChatWindowsActivity.this, R.string.buddy_num_limit, Toast.LENGTH_SHORT).show();
                                } else {
                                    isBuddy = true;
                                    String session_memberinviteok = getString(R.string.session_memberinviteok);
                                    String content = String.format(session_memberinviteok,
                                            getShowNick(mBuddyNickName));
                                    // The stored buddy for mBuddyId is updated in place with
                                    // username, nickname and phone, plus the numeric status flags
                                    // shown, and then written back through editBuddyInfo.
                                    BuddyInfo pbuddy = mIBuddyService.getBuddyInfo(mBuddyId);
                                    pbuddy.setBuddy_username(mBuddyUserName);
                                    pbuddy.setBuddy_nickname(mBuddyNickName);
                                    pbuddy.setBuddy_phone(mBuddyPhone);
                                    pbuddy.setBuddy_onlineStatus(1);
                                    pbuddy.setState(1);
                                    pbuddy.setDeleted(0);
                                    pbuddy.setGroup(0);
                                    pbuddy.setPrestate(1);

                                    mIBuddyService.editBuddyInfo(pbuddy);

                                    // The friend list is requested again after the local edit, and
                                    // a system chat message with protocol 4, state 3 and type 1 is
                                    // built with the next message id for this buddy.
                                    PtsWrapper.getFriendList();
                                    ChatMessage chatMessage = new ChatMessage();
                                    chatMessage.setContent(content);
                                    chatMessage.setMsgid((mIChatService)
                                            .getNextMsgId(mBuddyId));
                                    chatMessage.setUsername(mBuddyUserName);
                                    chatMessage.setProtocol(4);
                                    chatMessage.setState(3);
                                    chatMessage.setType(1);
                                    chatMessage.setBuddyId(mBuddyId);
                                    chatMessage.setTimestamp(TimeUtils
                                            .getCurrentDateTime());
                                    if (isNewUserName) {
                                        mIChatService.insertChatMessage(chatMessage);
                                        saveChatSession(
                                                chatMessage.getMsgid(),
                                                chatMessage.getType());
                                    }
                                    // Added to the visible list whether or not it was persisted,
                                    // so the user sees the result even when isNewUserName is
                                    // false.
                                    addMesssage2List(true, 1, 0, mBuddyUserName, chatMessage.getMsgid(),
                                            content, TimeUtils.getCurrentDateTime(), 4, 0, 0, "", "", "");
                                    Intent intentAddBuddy = new Intent(
                                            "com.welvidor.imichat.intent.action.ACTION_ADDBUDDY");
                                    sendBroadcast(intentAddBuddy);
                                }
                            }
                        });
                builder.setNegativeButton(getString(R.string.chat_member_fail),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 邀请信息处理
                                (mIChatService).updateChatMessageState(getMSId(), mBuddyId, 3, 2);
                                PtsWrapper.comfirmMemberInvition(getMSId(),
                                        mBuddyUserName, mBuddyNickName, 0);
                                ChatMessage chatMessage = new ChatMessage();
                                String session_memberinvitefail = getString(R.string.session_memberinvitefail);
                                String content = String.format(session_memberinvitefail,
                                        getShowNick(mBuddyNickName));
                                chatMessage.setContent(content);
                                chatMessage.setMsgid((mIChatService)
                                        .getNextMsgId(mBuddyId));
                                chatMessage.setUsername(mBuddyUserName);
                                chatMessage.setProtocol(4);
                                chatMessage.setState(3);
                                chatMessage.setType(1);
                                chatMessage.setBuddyId(mBuddyId);
                                chatMessage.setTimestamp(TimeUtils
                                        .getCurrentDateTime());
                                if (isNewUserName) {
                                    mIChatService.insertChatMessage(chatMessage);
                                    saveChatSession(chatMessage.getMsgid(),
                                            chatMessage.getType());
                                }

                                addMesssage2List(true, 1, 0, mBuddyUserName, chatMessage.getMsgid(),
                                        content, TimeUtils.getCurrentDateTime(), 4, 0, 0, "", "", "");
                                removeDialog(1066);
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out only marks the invitation state and dismisses; no accept or
                    // reject is sent, so the invitation stays unanswered on the server side.
                    public void onCancel(DialogInterface dialog) {
                        (mIChatService).updateChatMessageState(
                                getMSId(), mBuddyId,
                                3, 2);
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case 1080:
                // On devices without SMS, this case builds no invite dialog and continues into the
                // 2020 spinner below.
                if (SystemUtils.hasSMSFeature(mCtx)) {
                    dialog = new AlertDialog.Builder(ChatWindowsActivity.this)
                            .setTitle(R.string.invite_friend).setMessage(R.string.invite_msg)
                            .setPositiveButton(getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The SMS is sent only for a contacts buddy whose
                                            // phone is non-null, non-empty and not "-1"; otherwise
                                            // OK just closes the dialog.
                                            if (isContactsBuddy && mBuddyPhone != null && !"".equals(mBuddyPhone) && !"-1".equals(mBuddyPhone)) {
                                                smsMgr.sendTextMessage(mBuddyPhone,
                                                        null, getString(R.string.invite_sms_info), null, null);
                                            }

                                            removeDialog(1080);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.btn_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            removeDialog(1080);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).create();
                    break;
                }
                // without SMS support this falls through to the processing dialog
            case 2020:
                // Same spinner as id 2021, but cancelling removes id 2020; it is also what id 1080
                // yields without SMS.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getText(R.string.process_dealwith));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(2020);
                            }
                        });
                break;
            default:
                // Ids not handled here go to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // 显示对话框后弹出软键盘
    public void showInputDialog(int id){
        // Shows the dialog first, then toggles the soft keyboard 100 ms later on a Timer thread,
        // so the input field can exist before the keyboard is asked for. A new Timer is created on
        // each call.
        super.showDialog(id);
        Timer timer=new Timer(); // 设置定时器
        timer.schedule(new TimerTask() { // 弹出软键盘的定时器
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ChatWindowsActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // A toggle, not a show: if the keyboard is already open at that moment, this call
                // hides it.
                inputManager.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }

    /* hide Soft Keyboard */
    private void hideSoftKeyboard() {
        // Uses the window token of textView, so textView must be set and attached to a window
        // before this runs.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

	/**
	 * Does nothing unless the emoticon grid exists and is shown. When a video call is on and its
	 * hint panel is hidden, it brings back the video panes. Only a connected call also gets the
	 * surface, local preview, media bar and refreshed timer. Without video it restores
	 * chat_relative3.
	 */
	private void hideEmoWindow() {
		final GridView gridview = (GridView) findViewById(R.id.emo_window);
		if (null != gridview && gridview.isShown()) {
			gridview.setVisibility(View.GONE);
			isShowEmo = false;
			if (isVideo && chat_video_hint.getVisibility() == View.GONE) {
				chat_video_linear.setVisibility(View.VISIBLE);
				chat_video_hint.setVisibility(View.VISIBLE);
				if (isConnect) {
                    chat_av_waiting_med.setVisibility(View.GONE);
                    if (mSurfaceViewNormal != null) {
                        mSurfaceViewNormal.setVisibility(View.VISIBLE);
                    }
                    showLocalImageView(true);
                    
                    chat_av_connect_med.setVisibility(View.VISIBLE);
                    if (chat_header_layout_timer != null) {
                        setVideoTime();
                        chat_header_layout_timer.setVisibility(View.VISIBLE);
                    }
                }
			}  else if (!isVideo){
				if(chat_relative3 != null) {
					chat_relative3.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Ignores any pname other than mBuddyUserName. When isNewUserName is false it skips all
	 * bookkeeping and just calls closeChatSession(true).
	 */
	private void chatAvClose(String pname) {
		Log.d("ChatWindowsActivity", "chatAvClose ...");

		if (mBuddyUserName != null && mBuddyUserName.equals(pname)) {
			if (isNewUserName) {
				isBeClose = true;

				// The text depends on isConnect: call over when connected, cancelled otherwise.
				// The flag must be read here before it is cleared further down.
				if (isConnect) {// 通话中，通话结束
					String videoclose = getString(R.string.chatcallbeover);
					addCallInfoMsg2List(String.format(videoclose, getShowNick(mBuddyNickName)), 2);
				} else {// 对话中取消
					String videocancel = getString(R.string.chatcallbecanceled);
					addCallInfoMsg2List(String.format(videocancel, getShowNick(mBuddyNickName)), 2);
				}

				// The timer task is cancelled with the dialog so the auto-exit cannot run after
				// the call is already closed.
				if (mVideoDialogAutoExit != null && mVideoDialogAutoExit.isShowing()) {
					mVideoDialogAutoExit.dismiss();
					mVideoAutoExitTimerTask.cancel();
				}

				if (null != mVideoDialogExit) {
					Log
							.i("ChatWindowsActivity", "==> mVideoDialogExit is exist");
					// Dialog 1043 is removed from the activity's managed dialogs and the reference
					// nulled, so a later exit prompt is built fresh.
					removeDialog(1043);
					mVideoDialogExit = null;
				}

				isConnect = false;

				// Checks run in order: the wait panel closes with true; the full-screen view first
				// leaves full screen via onClickBuddyVideo; a shown hint calls startOrStopV; a
				// gone hint resets like full screen but without the exit step; anything else
				// closes with true.
				if (SessionManager.getUserName(mChatP2PSessionId) != null
						&& SessionManager.getUserName(
								mChatP2PSessionId).equals(pname)) { 
					Log.i("ChatWindowsActivity", "==> peer closed session!!!");

					if (null != chatav_wait && chatav_wait.getVisibility() == View.VISIBLE) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait1111111");
						closeChatSession(true);
					} else if (null != chat_av_full_view && chat_av_full_view.getVisibility() == View.VISIBLE) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait222222222");
						onClickBuddyVideo();
						closeChatSession(false);
						mContactbuddy.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_video));
						if (chat_relative3 != null) {
							chat_relative3.setVisibility(View.VISIBLE);
						}
						// Height 0 with fill-parent width collapses the avwaithint view while
						// keeping it in the layout.
						textHeight = 0;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, textHeight);
						avwaithint.setLayoutParams(params);
						clearSurface();
						chat_video_hint.setVisibility(View.GONE);
						chat_video_linear.setVisibility(View.GONE);
					} else if (null != chat_video_hint && chat_video_hint.isShown()) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait33333333333");
						startOrStopV();
					} else if(null != chat_video_hint && chat_video_hint.getVisibility() == View.GONE) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait44444444");
						closeChatSession(false);
						mContactbuddy.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_video));
						textHeight = 0;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, textHeight);
						avwaithint.setLayoutParams(params);
						clearSurface();
						chat_video_hint.setVisibility(View.GONE);
						chat_video_linear.setVisibility(View.GONE);
					}else {
						Log.i("ChatWindowsActivity", "other close av...");
                        closeChatSession(true);
					}
				} else if (isVideo && mBuddyUserName.equals(pname)) {
					closeChatSession(true);
				}

			} else {
				closeChatSession(true);
			}
		}
	}

    private void initHandler() {
		// The no-argument Handler binds to the Looper of the thread that calls initHandler, so
		// every case runs on that thread, one message at a time.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes 1 to 9 are handled here; any other code passes only to
				// super.handleMessage.
				switch (msg.what) {
                //写真をアップロード成功
				case 1:
					isInput = false;
					long l = System.currentTimeMillis() - uptmr;
					Bundle bundle = msg.getData();
					int msgid = bundle.getInt("MSGID");
					int type = bundle.getInt("UPTYPE");
					String url = bundle.getString("URL");

					// The third argument 1 matches the 1 given to updateChatMessageState,
					// deleteMesssage and addMesssage2List in this case.
					ChatMessage chatmsg = mIChatService.queryChatMessage(mBuddyId, msgid, 1);

					// On null nothing is sent, but the next-upload step below still runs.
					if (chatmsg != null) {

                    Log.i("ChatWindowsActivity", "chatmsg = "+ chatmsg);

                    mMsgId = msgid;

                    // Only after the file is uploaded is the attachment sent to the buddy, with
                    // the URL returned by the upload.
                    PtsWrapper.sendP2pAttach(mBuddyUserName, msgid, chatmsg
                            .getFiletype(), chatmsg.getFilelength(), null,
                            url);

                    //状態を更新する
                    mIChatService.updateChatMessageState(msgid,mBuddyId,2,1);

                    //Chat Session保存
                    saveChatSession(msgid,1);

                    // The old row is deleted and rebuilt from the stored fields so that it shows
                    // state 2.
                    deleteMesssage(mBuddyUserName, msgid ,1);

					addMesssage2List(false, 1, 2,mBuddyUserName, msgid, chatmsg.getContent(),chatmsg.getTimestamp(),5,chatmsg.getFiletype(),chatmsg.getFilelength(),chatmsg.getFileurl(),chatmsg.getFilepath(),chatmsg.getThumbfilepath() );

					} else {
                    Log.i("ChatWindowsActivity", "chatmsg NULL");
                }

					// Type 1 outside video mode chains straight to the next picture; in any other
					// case the upload flag is cleared.
					if(!isVideo && 1==type){
                    proUploadPic();
                }else{
					  isuploadingpic = false;
				  }

					break;
                //写真をアップロード失败
				case 2:

					Bundle bundlerr = msg.getData();
					int msgerrid = bundlerr.getInt("MSGID");
					int errtype = bundlerr.getInt("UPTYPE");

					ChatMessage attchaterrmsg = mIChatService.queryChatMessage(mBuddyId, msgerrid, 1);

					// return instead of break skips super.handleMessage for this message.
					if(attchaterrmsg==null){
                    Toast.makeText(ChatWindowsActivity.this, R.string.chat_p2p_upload_error,Toast.LENGTH_SHORT).show();
                    return;
					}

                //状態を更新する
                mIChatService.updateChatMessageState(msgerrid,mBuddyId,4,1);

                //	画面のメッセージの状態を直しに行く　再表示
                mMessageAdapter.remove(attchaterrmsg);
                // The entry is removed, changed and added again so that the list draws it with
                // state 4, matching the database.
                attchaterrmsg.setState(4);
                mMessageAdapter.add(attchaterrmsg);
                adapterRefresh(1);

                mMsgId = msgerrid;

                // When no pictures remain to upload, the failure is final.
                if(uploadpicnum == 0){
                    isuploadingpic = false;
                    break;
                }


					if(!isVideo && 1==errtype){
                    if(muperrTmr!=null){
                        muperrTmr.cancel();
                        muperrTmr = null;
                    }
                    muperrTmr = new Timer();
                    // TimerTask runs on the Timer's own thread, so it only posts code 4 to
                    // uperrHdl rather than touching views.
                    muperrTmr.schedule(new TimerTask(){

                        @Override
                        public void run() {
                            if(uperrHdl!=null){
                                uperrHdl.sendEmptyMessage(4);
                            }
                        }

                    }, 5000L);
					}
					break;
                //音声アップロードする
				case 3:
					isInput = false;
					Bundle amrbundle = msg.getData();
					// Kept in a field so that the path stays available after this message is
					// handled.
					amrflpath = amrbundle.getString("FILENAME");
					Log.i("ChatWindowsActivity", "amrflpath = " + amrflpath);
					doUploadAmr(amrflpath, amrbundle.getInt("FILELENGTH"),0);
                    DataUploadUtils.uploadData(ChatWindowsActivity.this,
                            TimeUtils.getCurrentDateTimeForUpload(), "010015", "3");
					break;
                //ダウンロード成功
				case 4:

					long l4 = System.currentTimeMillis() - downtmr;

					Bundle dlbundle = msg.getData();

					int attmsgid = dlbundle.getInt("MSGID");

					boolean isSlt = dlbundle.getBoolean("SLT");

					String dwflpath = dlbundle.getString("FILENAME");

					// The third argument 2 matches the 2 given to updateChatMessageState,
					// deleteMesssage and addMesssage2List in the download cases.
					ChatMessage attchatmsg = mIChatService.queryChatMessage(mBuddyId, attmsgid, 2);

					// return instead of break skips super.handleMessage.
					if(attchatmsg == null){
                    return;
					}

					attchatmsg.setPlayingState(0);

					Log.i("ChatWindowsActivity", "FILEDOWNLOADOK filepaht = " + dwflpath);

					// SLT true marks a thumbnail download; false marks the full file, handled in
					// the else at the end of this case.
					if (isSlt) {//縮小写真をダウンロード

                    attchatmsg.setThumbfilepath(dwflpath);

                    // For .amr and .gif the downloaded file is stored as both the thumbnail path
                    // and the full path.
                    if(dwflpath.endsWith(".amr") || dwflpath.endsWith(".gif")){

                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, true);

                        attchatmsg.setFilepath(dwflpath);
                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, false);

                        //Chat Session 保存
                        saveChatSession(attmsgid, attchatmsg.getType());

                        if(dwflpath.endsWith(".amr")){

                            // Auto-play happens only when nothing is recording or playing and the
                            // app is not in the background; otherwise the message gets state 0.
                            if (!isRecording	&& !isplaying && !ImiNotification.isAppRunningBackground()) {
                                try {
                                DataUploadUtils.uploadData(ChatWindowsActivity.this,
                                        TimeUtils.getCurrentDateTimeForUpload(), "010015", "4");

                        //状態を更新する
                                mIChatService.updateChatMessageState(attchatmsg.getMsgid(),mBuddyId,1,2);

                        //メッセージをデータベースに更新したら、リストにメッセージを更新する
                        mMessageAdapter.remove(attchatmsg);
                        attchatmsg.setState(1);
                        attchatmsg.setPlayingState(1);
                        mMessageAdapter.add(attchatmsg);
                        adapterRefresh(2);

                        currentPlaying = attchatmsg.getMsgid()+ "type"+ attchatmsg.getType();

                        // reset comes before setDataSource so that a player used before can take a
                        // new source; prepare is synchronous, so start follows it directly.
                        if (mMediaPlayer!=null) {
                            isplaying = true;
                            mMediaPlayer.reset();
                            mMediaPlayer.setDataSource(dwflpath);
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        }

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        } else {
                            mIChatService.updateChatMessageState(attchatmsg.getMsgid(),mBuddyId,0,2);
                            //メッセージをデータベースに更新したら、リストにメッセージを更新する
                            mMessageAdapter.remove(attchatmsg);
                            attchatmsg.setState(0);
                            attchatmsg.setPlayingState(0);
                            mMessageAdapter.add(attchatmsg);
                            adapterRefresh(2);
                        }
                        } else {

                        // A .gif goes straight to state 0 without playback.
                        mIChatService.updateChatMessageState(attchatmsg.getMsgid(),mBuddyId,0,2);

                        //メッセージをデータベースに更新したら、リストにメッセージを更新する
                        mMessageAdapter.remove(attchatmsg);
                        attchatmsg.setState(0);
                        attchatmsg.setPlayingState(0);
                        mMessageAdapter.add(attchatmsg);
                        adapterRefresh(2);

                        }
                    } else {

    						// If decoding gives null, no thumbnail path is stored here, but the
    						// row is still rebuilt below.
    						Bitmap tmpBitmap = BitmapFactory.decodeFile(dwflpath);

                    if (tmpBitmap != null) {

						int hi = tmpBitmap.getHeight();
						int wi = tmpBitmap.getWidth();

                        if (hi < MINUPWH	&& wi < MINUPWH) {

                       //状態を更新する
                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, true);

                        //Chat Session 保存
						saveChatSession(attmsgid, attchatmsg.getType());

                		} else {
						float scale;
						// Compares aspect ratios by cross-multiplying instead of dividing. On an
						// 800 by 480 screen a 600 by 400 image gives 800*600 = 480000 >= 480*400 =
						// 192000, so the width decides and scale becomes Dip2Px(screenwdhpro)/600.
						if ((Globals.screenhgt * wi) >= (Globals.screenwdh * hi)) {
							scale = (float) SystemUtils.Dip2Px(ChatWindowsActivity.this,Globals.screenwdhpro)/ (float) wi;
						} else {
							scale = (float) SystemUtils.Dip2Px(ChatWindowsActivity.this,Globals.screenhgtpro)/ (float) hi;
						}

                        Matrix smallMatrix = new Matrix();

                        smallMatrix.postScale(scale, scale);

                        // Makes a scaled copy; the source bitmap is recycled right after, because
                        // only the copy is needed.
                        Bitmap newBf = Bitmap.createBitmap(tmpBitmap, 0, 0, wi,hi, smallMatrix, true);

                        tmpBitmap.recycle();
                        int idx = dwflpath.lastIndexOf('.');
                        File tmpfile = new File(dwflpath);
                        // The original file is deleted before the JPEG is written; the new path is
                        // recorded at the end even when the write throws, since the exception is
                        // swallowed.
                        tmpfile.delete();
                        // The extension is swapped for .jpg, so ".../a.png" becomes ".../a.jpg".
                        String newsltpic = dwflpath.substring(0,idx) + ".jpg";
                        File sltpic = new File(newsltpic);

                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sltpic));
                            newBf.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();

                        } catch (Exception e) {
                            e.getMessage();
                        }

                        newBf.recycle();

                        attchatmsg.setThumbfilepath(newsltpic);
                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName,newsltpic, true);
                        saveChatSession(attmsgid, attchatmsg.getType());

						}
                    }

                    // Every thumbnail path ends with the row rebuilt with state 0 from the updated
                    // fields.
                    deleteMesssage(mBuddyUserName, attmsgid,2);
					addMesssage2List(false, 2, 0,mBuddyUserName, attmsgid, attchatmsg.getContent(),attchatmsg.getTimestamp(),5,attchatmsg.getFiletype(),attchatmsg.getFilelength(),attchatmsg.getFileurl(),attchatmsg.getFilepath(),attchatmsg.getThumbfilepath() );

					}

                    }else {
                    	  Log.i("ChatWindowsActivity", "FULLFILE DOWNLOAD OK");

                           attchatmsg.setFilepath(dwflpath);

                          mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, false);

    						// A local thumbnail is made from the full file only when none exists;
    						// an empty string from createThumbFile means none was made, and
    						// nothing is stored then.
    						if(attchatmsg.getThumbfilepath()==null ||
    								"".equals(attchatmsg.getThumbfilepath())){
                        String thumbpath = ProPicFile.createThumbFile(ChatWindowsActivity.this,dwflpath);
                        if(!"".equals(thumbpath)){
                            attchatmsg.setThumbfilepath(thumbpath);
                            mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, thumbpath, true);
                        	}
                    		}

                          deleteMesssage(mBuddyUserName, attmsgid, 2);

                          // The full download rebuilds the row with state 1, where the thumbnail
                          // path gives state 0.
                          addMesssage2List(false, 2, 1,mBuddyUserName, attmsgid, attchatmsg.getContent(),attchatmsg.getTimestamp(),5,attchatmsg.getFiletype(),attchatmsg.getFilelength(),attchatmsg.getFileurl(),attchatmsg.getFilepath(),attchatmsg.getThumbfilepath() );

	                          if (!isVideo) {


	                            File file = new File(dwflpath);

	                            // Call Intent

	                            Intent imgit = new Intent(Intent.ACTION_VIEW);

	                            Uri mUri = Uri.parse("file://" + file.getPath());

	                            imgit.setDataAndType(mUri, "image/*");

	                            startActivity(imgit);

	                        }
                    }

					break;
                //ダウンロード失败
				case 5:
					Log.i("ChatWindowsActivity", "FILEDOWNLOADERR");

					Bundle dlbundle1 = msg.getData();

					int attmsgid1 = dlbundle1.getInt("MSGID");

					ChatMessage attchatmsg1 = mIChatService.queryChatMessage(mBuddyId, attmsgid1, 2);

					// A failed download changes only the playing state shown in the list; the
					// database is not touched.
					if(attchatmsg1 != null){
						mMessageAdapter.remove(attchatmsg1);
                        attchatmsg1.setPlayingState(0);
                        mMessageAdapter.add(attchatmsg1);
                        adapterRefresh(2);
					}

					break;
                //音声録音時間切れ
				case 6:

					isRecording = false;

					// The recording indicator is hidden before recording stops.
					audio_image.setVisibility(LinearLayout.GONE);

					stopAudioRecord();

					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.audiorecordtmrout, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					// The picture is inserted at index 0 of the toast's layout, before its text.
					LinearLayout toastView = (LinearLayout) toast.getView();
					ImageView imageCodeProject = new ImageView(getApplicationContext());
					imageCodeProject.setImageResource(R.drawable.voice_timeout);
					toastView.addView(imageCodeProject, 0);
					toast.show();
					break;
                //音声録音時間極端
				case 7:
                    Toast.makeText(ChatWindowsActivity.this,R.string.chataudiorecordtmrshort, Toast.LENGTH_SHORT).show();
					break;

				case 8:
					isInput = false;

					Bundle posbundle = msg.getData();
					int posmsgid = posbundle.getInt("MSGID");

					int mLong = posbundle.getInt("LONGITUDE");
					int mLat = posbundle.getInt("LATITUDE");
					String posurl = posbundle.getString("URL");
                    Log.i("ChatWindowsActivity", "SEND MAPPOS MSGDID = " + mMsgId);

                    // The coordinates and URL are stored first; the session is saved and the list
                    // rebuilt before the position is sent to the buddy.
                    mIChatService.updateChatMessagePos(posmsgid, mBuddyUserName, mLong,mLat, posurl);

                    //Chat Session 保存
                    saveChatSession(posmsgid,1);

                    deleteMesssage(mBuddyUserName, posmsgid ,1);

                    addMappos2List(1,1,mBuddyUserName,mBuddyId,posmsgid,TimeUtils.getCurrentDateTime(),5,2,mLong,mLat);

                    PtsWrapper.sendP2pMappos(mBuddyUserName, posmsgid, mLong, mLat);

					break;

				case 9:

					Toast.makeText(ChatWindowsActivity.this,R.string.getmapposerr, Toast.LENGTH_SHORT).show();

					Bundle poserrbundle = msg.getData();

					int poserrmsgid = poserrbundle.getInt("MSGID");

					//状態を更新する
                    mIChatService.updateChatMessageState(poserrmsgid, mBuddyId, 4, 1);

                    //Chat Session 保存
                    saveChatSession(poserrmsgid,1);

                    deleteMesssage(mBuddyUserName, poserrmsgid ,1);

                    // A failed position is listed with state 4 and coordinates 0, 0.
                    addMappos2List(4,1,mBuddyUserName,mBuddyId,poserrmsgid,TimeUtils.getCurrentDateTime(),5,2,0,0);

					break;

				}

				// Reached after every break; the early returns in cases 2 and 4 skip it.
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both idle timestamps are refreshed before the event is passed on, so the idle check sees
		// this input even if a handler down the chain consumes it.
		mLatestUserOPerationTime = System.currentTimeMillis();
		mVideoLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Same stamping as for key events; every touch counts as activity, including those that
		// start a scroll.
		mLatestUserOPerationTime = System.currentTimeMillis();
		mVideoLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		mLatestUserOPerationTime = System.currentTimeMillis();
		mVideoLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * Builds the check but does not post it; whoever schedules mAutoExitCheckRunnable decides when
	 * it runs. When isQuit is false it logs the time since the last input, e.g. now 10000 ms and
	 * last input 4000 ms gives 6000.
	 */
	private void initAutoExitWatch() {
		mAutoExitCheckRunnable = new Runnable() {
			@Override
			public void run() {
				Log.i("ChatWindowsActivity", "mAutoExitCheckRunnable run(), isquit =" + isQuit);
				if (!isQuit) {
					long noOperationInterval = System.currentTimeMillis()
							- mLatestUserOPerationTime;
					Log.i("ChatWindowsActivity",
							"user no operation interval: "
									+ noOperationInterval);
				}
			}
		};
	}

	public int getPerType() {
		return perType;
	}

	public void setPerType(int perType) {
		this.perType = perType;
	}

	public int getMSId() {
		return mSId;
	}

	public void setMSId(int s_id) {
		mSId = s_id;
	}

	public boolean isHaveInvited() {
		return isHaveInvited;
	}

	public void setHaveInvited(boolean isHaveInvited) {
		this.isHaveInvited = isHaveInvited;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getApplyMessage() {
		return applyMessage;
	}

	public void setApplyMessage(String applyMessage) {
		this.applyMessage = applyMessage;
	}

	/**
	 * Plain holder for one cell tower's identifiers as sent to the location service.
	 * get_cdmaLocation fills these GSM-named fields with CDMA values.
	 */
	public class CellIDInfo {
		public int cellId; // Cell Id

		public int locationAreaCode;// Location area code

		public String mobileCountryCode;// Mobile Country Code

		public String mobileNetworkCode;// Mobile Network Code

		public String radioType;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d("ChatWindowsActivity", "filing");
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.d("ChatWindowsActivity", "idle");
			// 如果用户滑动到底部，将TRANSCRIPT_MODE_ALWAYS_SCROLL模式
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!isTranscriptMode) {
					mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					Log.d("ChatWindowsActivity", "set TRANSCRIPT_MODE_ALWAYS_SCROLL");
					isTranscriptMode = true;
				}
			} else {
				if (isTranscriptMode) {
					Log.d("ChatWindowsActivity", "set TRANSCRIPT_MODE_DISABLED");
					mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
					isTranscriptMode = false;
				}
			}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d("ChatWindowsActivity", "touche");

			break;
		default:
			break;
		}
	}

	public Location getLocation() {
		// mTelMan is set here, and gsm_getLocation and get_cdmaLocation depend on it, so calling
		// either of them before this method finds it null.
		mTelMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int type = mTelMan.getNetworkType();
		System.out.println("type  " + type);
		// Only these four network types lead to a lookup. Any other type leaves mLocation as it
		// was, so the caller gets the previous result, or null if no lookup has succeeded yet.
		if (type == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| type == TelephonyManager.NETWORK_TYPE_1xRTT) {
			Log.i("ChatWindowsActivity", "cdma");
			mLocation = get_cdmaLocation();
		} else if (type == TelephonyManager.NETWORK_TYPE_GPRS
				|| type == TelephonyManager.NETWORK_TYPE_EDGE) {
			Log.i("ChatWindowsActivity", "gsm");
			mLocation = gsm_getLocation();
		}
		return mLocation;
	}

	// 通过google服务器获取基站的坐标，然后再得到 经纬度
	public Location gsm_getLocation() {
		Location loc = null;
		// The cast assumes a GSM cell location, which the network type checked in getLocation
		// points to. A null location, for example with no service, ends the lookup early.
		GsmCellLocation gsm = (GsmCellLocation) mTelMan.getCellLocation();
		if (gsm == null) {
			return null;
		}
		int cid = gsm.getCid(); // 获取基站id
		int lac = gsm.getLac(); // 获取位置区编码
		// The operator string is split by position: the first three characters become mcc and
		// characters 3 to 4 become ncc. For "46000" that gives mcc 460 and ncc 0.
		int mcc = Integer.valueOf(mTelMan.getNetworkOperator()
				.substring(0, 3));
		int ncc = Integer.valueOf(mTelMan.getNetworkOperator().substring(3,
				5));
		try {
			JSONObject holder = new JSONObject();
			holder.put("version", "1.1.0");
			holder.put("host", " maps.google.com");
			holder.put("address_language", "zh_CN");
			holder.put("request_address", "true");
			JSONArray jsonArray = new JSONArray();
			JSONObject data = new JSONObject();
			data.put("cell_id", cid);
			data.put("location_area_code", lac);
			data.put("mobile_country_code", mcc);
			data.put("mobile_network_code", ncc);
			jsonArray.put(data);
			holder.put("cell_towers", jsonArray);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://www.google.com/loc/json");
			StringEntity entity = new StringEntity(holder.toString());
			System.out.println();
			post.setEntity(entity);
			// The request runs synchronously on the calling thread, so the caller waits for the
			// whole network round trip.
			HttpResponse resp = client.execute(post);
			HttpEntity httpEntity = resp.getEntity();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					httpEntity.getContent()));
			StringBuffer sb = new StringBuffer();
			String result = br.readLine();
			// Response lines are joined without separators, which leaves the JSON reply intact.
			while (result != null) {
				sb.append(result);
				result = br.readLine();
			}
			data = new JSONObject(sb.toString());
			data = (JSONObject) data.get("location");
			loc = new Location(LocationManager.NETWORK_PROVIDER);
			loc.setLatitude((Double) data.get("latitude"));
			loc.setLongitude((Double) data.get("longitude"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loc;
	}

	public Location get_cdmaLocation() {
		Location location2 = null;
		CdmaCellLocation location = (CdmaCellLocation) mTelMan.getCellLocation();
		if (location == null) {
			return null;
		}
		int sid = location.getSystemId();
		int bid = location.getBaseStationId();
		int nid = location.getNetworkId();
		// Only a single tower is ever added, and cdma_callClear reads only the first entry in any
		// case.
		ArrayList<CellIDInfo> cellIDInfos = new ArrayList<CellIDInfo>();
		CellIDInfo cIdInfo = new CellIDInfo();
		// CDMA identifiers are mapped onto the GSM-style fields: base station id becomes cellId,
		// network id becomes locationAreaCode, and system id becomes mobileNetworkCode.
		cIdInfo.cellId = bid;
		cIdInfo.locationAreaCode = nid;
		cIdInfo.mobileNetworkCode = String.valueOf(sid);
		cIdInfo.mobileCountryCode = mTelMan.getNetworkOperator()
				.substring(0, 3);
		cIdInfo.radioType = "cdma";
		cellIDInfos.add(cIdInfo);
		location2 = cdma_callClear(cellIDInfos);
		return location2;
	}

	// 通过google服务器获取基站的坐标，然后再得到 经纬度
	public Location cdma_callClear(ArrayList<CellIDInfo> cellIDInfos) {
		Location loc = null;
		if (cellIDInfos == null) {
			return null;
		} else {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://www.google.com/loc/json");
			JSONObject holder = new JSONObject();
			try {
				holder.put("version", "1.1.0");
				holder.put("host", "maps.google.com");
				holder.put("home_mobile_country_code",
						cellIDInfos.get(0).mobileCountryCode);
				holder.put("home_mobile_network_code",
						cellIDInfos.get(0).mobileNetworkCode);
				holder.put("radio_type", cellIDInfos.get(0).radioType);
				holder.put("request_address", true);
				if ("460".equals(cellIDInfos.get(0).mobileCountryCode)) {
					holder.put("address_language", "zh_CN");
				} else {
					holder.put("address_language", "en_US");
				}
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				JSONObject current_data = new JSONObject();
				current_data.put("cell_id", cellIDInfos.get(0).cellId);
				current_data.put("location_area_code",
						cellIDInfos.get(0).locationAreaCode);
				current_data.put("mobile_country_code",
						cellIDInfos.get(0).mobileCountryCode);
				current_data.put("mobile_network_code",
						cellIDInfos.get(0).mobileNetworkCode);
				// These three tower values are constants, not readings taken from the radio.
				current_data.put("age", 0);
				current_data.put("signal_strength", -60);
				current_data.put("timing_advance", 5555);
				jsonArray.put(current_data);
				holder.put("cell_towers", jsonArray);
				StringEntity stringEntity = new StringEntity(holder.toString());
				post.setEntity(stringEntity);
				HttpResponse resp = client.execute(post);
				HttpEntity entity = resp.getEntity();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer();
				String result = br.readLine();
				while (result != null) {
					sb.append(result);
					result = br.readLine();
				}
				jsonObject = new JSONObject(sb.toString());
				jsonObject = (JSONObject) jsonObject.get("location");
				loc = new Location(LocationManager.NETWORK_PROVIDER);
				loc.setLatitude((Double) jsonObject.get("latitude"));
				loc.setLongitude((Double) jsonObject.get("longitude"));
				// Going through toString lets the accuracy parse whether the JSON holds it as an
				// integer or as a decimal.
				loc.setAccuracy(Float.parseFloat(jsonObject.get("accuracy")
						.toString()));
				loc.setTime(Long.valueOf(System.currentTimeMillis()));
				return loc;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loc;
		}
	}

	/**
	 * True only when external storage is mounted for reading and writing.
	 */
	private boolean CheckHasSdCard() {
		String string = Environment.getExternalStorageState();
		return string.equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressWarnings("unused")
	private void drawChatVideoWindow() {
		Log.i("ChatWindowsActivity", "drawChatVideoWindow.");
		mSurfaceViewNormal = (SurfaceView) findViewById(R.id.chatbuddy_header_img_1);
		mSurfaceViewFull = (SurfaceView) findViewById(R.id.chatbuddy_header_img_full);
		if (mContactbuddy != null) {
			Drawable d = getResources().getDrawable(R.drawable.chat_end_video);
			mContactbuddy.setBackgroundDrawable(d);
		}
		if (chat_relative3 != null) {
			chat_relative3.setVisibility(View.GONE);
		}
		chat_av_waiting_med = (RelativeLayout) findViewById(R.id.chat_av_waiting_med);
		chat_av_connect_med = (LinearLayout) findViewById(R.id.chat_av_connect_med);
		chat_video_linear = (LinearLayout) findViewById(R.id.chat_video_linear);
		chat_video_hint = (RelativeLayout) findViewById(R.id.chat_video_linear1);
		avwaithint = (TextView) findViewById(R.id.avwaithint);
		// Shows the waiting panel and hides the connected one, so the screen starts in the waiting
		// state until a connection switches the panels.
		chat_av_waiting_med.setVisibility(View.VISIBLE);
		showLocalImageView(false);
		chat_av_connect_med.setVisibility(View.GONE);
		// The logo is shown only while no connection is up.
		if (!isConnect) {
			showImiChatLogo();
		}
		// Marks when the waiting state began, for later elapsed-time use.
		mTimerStart = System.currentTimeMillis();
	}

	private void showViewStub() {
		// Convenience form that always passes true to the one-argument overload.
		showViewStub(true);
	}

	/**
	 * Only a video-chat session rebuilds the layout. Full screen swaps mSurfaceViewBuddy to
	 * mSurfaceViewFull; normal mode swaps it to mSurfaceViewNormal and re-inflates the header.
	 * isNotResize additionally rebinds the camera preview surface. Because mSurfaceViewBuddy is
	 * reassigned here, every later draw goes to whichever view was chosen last.
	 */
	private void showViewStub(boolean isNotResize) {
		Log.i("ChatWindowsActivity", "showViewStub: " + isNotResize);
		if (SessionManager.isVideoChat(mChatP2PSessionId)) {
			final LinearLayout chatTopView = (LinearLayout) findViewById(R.id.chat_window_top);
			final LayoutInflater inflater = LayoutInflater.from(this);

			if (mWindowsType == 3) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mImageViewLocal = (ImageView) findViewById(R.id.chatbuddy_header_img_4);
				// The full-screen local view is chatbuddy_header_img_4; the normal header uses
				// chatbuddy_header_img_3, so mImageViewLocal is re-found on every switch.
				showLocalImageView(false);

				// The old buddy surface is hidden before the reference is replaced, so only one
				// remote surface is visible at a time.
				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (6)");
						mSurfaceViewBuddy.setVisibility(android.view.View.GONE);
					}
				} else {
					Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (7)");
				}

				mSurfaceViewFull.setVisibility(android.view.View.VISIBLE);

				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						mSurfaceViewBuddy = mSurfaceViewFull;
					}
				} else {
					mSurfaceViewBuddy = mSurfaceViewFull;
				}
				Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (8)");
				mSurfaceViewBuddy.setOnClickListener(this);

				// full screen
				mBuddyVideoWidth = SystemUtils.Dip2Px(this, 320);
				mBuddyVideoHeight = SystemUtils.Dip2Px(this, 400);

				// redraw the last remote frame, rotated, on the full screen view
				if (mRemoteRGB != null) {
					mVideoHandler.post(new Runnable() {
						public void run() {
							synchronized (mRemoteRGB) {

								if (mLandscapeBitmapRemote != null) {
									// The previous rotated copy is recycled before being replaced,
									// so each switch frees its bitmap memory instead of leaving it
									// to the garbage collector.
									mLandscapeBitmapRemote.recycle();
								}

								mLandscapeBitmapRemote = Bitmap.createBitmap(
										mRemoteRGB, mStartx, mStarty,
										mDataWidth, mDataHeight,
										mLandscapeMatrix, true);
								if (mSurfaceViewBuddy != null
										&& mSurfaceViewBuddy.getHolder() != null) {
									Canvas canvas = mSurfaceViewBuddy
											.getHolder().lockCanvas();
									// lockCanvas returns null when the surface is not ready, for
									// example just after it was made visible; the frame is then
									// skipped and only logged.
									if (canvas == null) {
										Log.d("ChatWindowsActivity",
												"canvas is busy (2).");
									} else {
										canvas.drawBitmap(
												mLandscapeBitmapRemote,
												null,
												new Rect(0, 0, mBuddyVideoWidth,
														mBuddyVideoHeight), null);
										mSurfaceViewBuddy.getHolder()
												.unlockCanvasAndPost(canvas);
									}
								} else {
									Log.d("ChatWindowsActivity",
											"canvas is busy (1).");
								}
							}
						}
					});
				}

				// The last local frame is copied through mLandscapeMatrix so the full-screen
				// thumbnail shows the same orientation as the remote view.
				if (mLocalRGB != null) {
					synchronized (mLocalRGB) {
						if (mWindowsType == 3) {
							if (mLandscapeBitmapLocal != null) {
								mLandscapeBitmapLocal.recycle();
							}
							mLandscapeBitmapLocal = Bitmap.createBitmap(
									mLocalRGB, 0, 0, mLocalRGB.getWidth(),
									mLocalRGB.getHeight(), mLandscapeMatrix,
									true);
							mImageViewLocal.setImageBitmap(mLandscapeBitmapLocal);
						} else {
							Log.e("ChatWindowsActivity", "Bef setImageBitmap(mLocalRGB)");
							mImageViewLocal.setImageBitmap(mLocalRGB);
							Log.e("ChatWindowsActivity", "Aft setImageBitmap(mLocalRGB)");
						}
					}
				}
			} else {
				//hide
				chat_av_full_view.setVisibility(View.GONE);
				chat_textview.setVisibility(View.VISIBLE);
				chatav_wait.setVisibility(View.GONE);
				stopOutAnimation();

				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// remove full view
				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						mSurfaceViewBuddy
								.setVisibility(android.view.View.GONE);
					}
				}
				Log.e("ChatWindowsActivity", "med 0000000000");

				// set normal view
				mSurfaceViewNormal.setVisibility(android.view.View.VISIBLE);

				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						mSurfaceViewBuddy = mSurfaceViewNormal;
					}
				} else {
					mSurfaceViewBuddy = mSurfaceViewNormal;
				}

				int layoutId = 0;

				switch (mWindowsType) {
				case 2:
					layoutId = R.layout.chat_header_med;


					// Normal-mode remote video is 272x210 dip, smaller than the 320x400 dip
					// full-screen target.
					mBuddyVideoWidth = SystemUtils.Dip2Px(this, 272);
					mBuddyVideoHeight = SystemUtils.Dip2Px(this, 210);

					// Reuses the existing header timer view, if any, so the elapsed time is shown
					// straight away, before the header is inflated again below.
					if(mHeardTimerView != null){
					mTimerView = mHeardTimerView;
					setVideoTime();
						mTimerView.setVisibility(View.VISIBLE);
					}
					// The existing LayoutParams object is resized in place to the new pixel size.
					LinearLayout.LayoutParams ltparams = (LinearLayout.LayoutParams) mSurfaceViewBuddy.getLayoutParams();
					ltparams.width =  mBuddyVideoWidth;
					ltparams.height =  mBuddyVideoHeight;

					mSurfaceViewBuddy.setOnClickListener(this);
					if (mVideoHandler != null) {
					mVideoHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mRemoteRGB != null) {
								synchronized (mRemoteRGB) {
										if (mSurfaceViewBuddy != null
												&& mSurfaceViewBuddy.getHolder() != null) {
											Canvas canvas = mSurfaceViewBuddy
													.getHolder().lockCanvas();
											if (canvas == null) {
												Log.e("ChatWindowsActivity",
														"canvas is busy (5).");
											} else {
												// Unlike the full-screen path, which makes a rotated
												// copy, this path scales the cached remote frame
												// directly from the source rectangle into the
												// destination rectangle.
												canvas.drawBitmap(
														mRemoteRGB,
														new Rect(
																mStartx, mStarty,
																mStartx + mDataWidth,
																mStarty + mDataHeight),
														new Rect(
																0,
																0,
																mBuddyVideoWidth,
																mBuddyVideoHeight),
																null);
												mSurfaceViewBuddy.getHolder()
														.unlockCanvasAndPost(canvas);
											}
										
									} else {
										Log.e("ChatWindowsActivity",
												"canvas is busy (4).");
									}
								}
							}
						}
					});
					}
					
					// The header is replaced with a fresh chat_header_med, so the local image and
					// timer views must be looked up again afterwards; the old references point to
					// removed views.
					chatTopView.removeAllViews();
					final View headerView=inflater.inflate(layoutId, null);
					headerView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
					chatTopView.addView(headerView);
					chatTopView.invalidate();

					mImageViewLocal = (ImageView)findViewById(R.id.chatbuddy_header_img_3);

					showLocalImageView(true);
					
					chat_header_layout_timer = (LinearLayout)findViewById(R.id.chat_header_layout_timer);
					mHeardTimerView = (TextView)findViewById(R.id.chat_header_timer);
					mTimerView = mHeardTimerView;
					setVideoTime();
					chat_header_layout_timer.setVisibility(View.VISIBLE);

					break;
				// Any other window type returns here, which also skips the preview rebinding
				// below.
				default:
					
					return;
				}
			}
		}

		// Removing this activity as callback from the old holder before dropping it stops surface
		// events from the previous surface reaching it after the new one is bound.
		if (isNotResize) {
			if (mSurfacePreview != null) {
				if (mSurfaceHolder != null) {
					mSurfaceHolder.removeCallback(this);
					mSurfaceHolder = null;
				}
				mSurfacePreview = null;
			}

			mSurfacePreview = (SurfaceView) findViewById(R.id.chatbuddy_header_img_2);
			mSurfacePreview.setVisibility(android.view.View.VISIBLE);
			mSurfaceHolder = mSurfacePreview.getHolder();
			mSurfaceHolder.addCallback(this);
			// Push buffers are needed for camera preview surfaces on older Android versions; newer
			// versions ignore this type.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Toggles between normal (2) and full-screen (3) mode. Entering full screen hides the soft
	 * keyboard and the text chat area. showViewStub(false) rebuilds the views without rebinding
	 * the preview surface, and the new mode is then passed to PtsWrapper.
	 */
	private void onClickBuddyVideo(){
		if (2 == mWindowsType) {
			mWindowsType = 3;
			if(getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			chat_av_full_view.setVisibility(View.VISIBLE);
			chat_textview.setVisibility(View.GONE);
			chatav_wait.setVisibility(View.GONE);
			isNeedRotate = false;
		} else {
			mWindowsType = 2;
			isNeedRotate = true;
		}
		
		showViewStub(false);
		PtsWrapper.setRemoteVideoMode(mWindowsType);
	}
	
	/**
	 * Updates the timer and reschedules itself through mUpdateTimer every 1000 ms. The loop stops
	 * only when mUpdateTimer is removed from mVideoHandler, as closeChatSession(false) does, or
	 * when there is no handler.
	 */
	private void updateTimerView() {
		setVideoTime();

		if (mVideoHandler != null) {
			mVideoHandler.postDelayed(mUpdateTimer, 1000);
		}
	}

	/**
	 * Seconds since mTimerStart are split into two numbers for mTimerFormat: hours and minutes
	 * once an hour has passed, otherwise minutes and seconds. Example: 3725 s gives (1, 2), and
	 * 125 s gives (2, 5).
	 */
	private void setVideoTime() {
		long time = (System.currentTimeMillis() - mTimerStart) / 1000;

		String t;
		if ((time / 60 / 60) > 0) {
			t = String.format(mTimerFormat, (time / 60 / 60),
					((time % 3600) / 60));
		} else {
			t = String.format(mTimerFormat, ((time % 3600) / 60),
					(time % 60));
		}

		if (mTimerView != null) {
			mTimerView.setText(t);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		Log.i("onKeyDown", "keyCode = " + keyCode);

		// During video, camera and focus keys are consumed so they do nothing; only the first back
		// press, not auto-repeats, is handled.
		if (isVideo && (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS)) {
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			processed = true;
			if (isVideo) {
				// In video mode, back first leaves full screen, then closes the emoji grid and
				// restores the video hint. While the waiting view shows it ends the session;
				// otherwise it posts dialog 1043 through mHandler.
				if (mWindowsType == 3) {
					onClickBuddyVideo();
				} else {
					if (gridView != null && gridView.isShown()) {
						gridView.setVisibility(View.GONE);
						isShowEmo = false;
						if(chat_video_hint.getVisibility() == View.GONE){
							chat_video_linear.setVisibility(View.VISIBLE);
							chat_video_hint.setVisibility(View.VISIBLE);
						}
					} else if(chatav_wait != null && chatav_wait.getVisibility() == View.VISIBLE){
						processed = true;
						closeChatSession(true);
					}
					else {
						mHandler.post(new Runnable() {
							public void run() {
								showDialog(1043);
							}
						});
					}
				}
			} else {
				// Outside video mode, back closes the emoji grid if it is open. Otherwise it sends
				// input flag 0 to the buddy and exits.
				if (gridView != null && gridView.isShown()) {
					gridView.setVisibility(View.GONE);
					isShowEmo = false;
					chat_relative3.setVisibility(View.VISIBLE);
				} else {
					inputType = 0;
					isInput = false;
					PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
					isQuit = true;
					closeChatSession(true);
				}
			}
		}

		// Keys not matched above return false so the system can still handle them.
		return processed;
	}

	/**
	 * For a video session this stops the camera, closes the protocol session and SessionManager
	 * session, sets status 0 and forgets the session id. With isExit false it also stops the timer
	 * loop, closes the window if the waiting view is showing, and calls proUploadPic. For a
	 * non-video session only one pending invite flag is cleared, isInvite taking priority over
	 * isInvited. With isExit true any pending typing flag is cleared for the buddy before the
	 * window closes.
	 */
	private void closeChatSession(boolean isExit) {
		Log.i("ChatWindowsActivity", "closeChatSession.");
		if (isVideo) {
			SendTextInputFlag();
			closeCamera();
			isAudioRecordOn = false;
			if (mContactbuddy != null) {
				mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.chat_video));
			}
			stopAnimation();
			
			isConnect = false;
			
			isVideo = isVideoClick = false;
			PtsWrapper.closeSession(SessionManager.getUserName(mChatP2PSessionId));

			SessionManager.stopChatSession(mChatP2PSessionId);
			SessionManager.setStatus(mChatP2PSessionId, 0);

			mChatP2PSessionId = -1;

			if (!isExit) {

				if (mVideoHandler != null) {
					mVideoHandler.removeCallbacks(mUpdateTimer);
				}
				
				if(chatav_wait.getVisibility()==View.VISIBLE){
					closeWindow();
				}
				proUploadPic();
			}
		} else {
			if (isInvite) {
				isInvite = false;
			} else if (isInvited) {
				isInvited = false;
			}
		}

		if (isExit) {
			if (isInput) {
				inputType = 0;
				isInput = false;
				PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
				isQuit = true;
			}
			SessionManager.setIschatavtypedial(false);
			closeWindow();
		}


	}

	/**
	 * Returns without doing anything unless the session is connected, the preview surface exists
	 * and no camera is open. On SDK 9 and later it opens camera 1 when more than one camera
	 * exists, otherwise camera 0.
	 */
	public void initCamera() {
		Log.d("ChatWindowsActivity", "initCamera.");
		Log.d("ChatWindowsActivity", "isPreviewCreated::" + isPreviewCreated);
		if (((!SessionManager.isConnected(mChatP2PSessionId)) || (!isPreviewCreated))
				|| (mCamera != null)) {
			return;
		}

		if (SystemUtils.getSDKVersion() >= 9) {
			mCameraId = 0;
			if (mCameraNum > 1) {
				mCameraId = 1;
			}
			mCamera = Camera.open(mCameraId);
		} else {
			mCamera = Camera.open();
		}

		Camera.Parameters params = mCamera.getParameters();

		// the emulator keeps its default preview format
		if (!SystemUtils.isEmulator(this)) {
			params.setPreviewFormat(ImageFormat.NV21);
		}

		// set preview size
		boolean bSupport320x240 = false;
		boolean bSupport640x480 = false;
		try {
			List<Camera.Size> psizes = params.getSupportedPreviewSizes();
			// 320x240 wins and ends the scan at once; 640x480 is only remembered. Example: sizes
			// {640x480, 1280x720} give 640x480, and {1280x720} keeps the current size and shows a
			// toast.
			for (int i = 0; i < psizes.size(); i++) {
				Log.i("ChatWindowsActivity", String.format("support: %dx%d", psizes.get(i).width,
						psizes.get(i).height));

				if ((psizes.get(i).width == 320) && (psizes.get(i).height == 240)) {
						mPreWidth = 320;
						mPreHeight = 240;					
					Log.e("ChatWindowsActivity", "Support: 320x240");
					bSupport320x240 = true;
					break;
				} else if ((psizes.get(i).width == 640)
						&& (psizes.get(i).height == 480)) {
					Log.e("ChatWindowsActivity", "Support: 640x480");
					bSupport640x480 = true;
				}

			}

			if ((bSupport320x240 == false) && (bSupport640x480 == true)) {
				mPreWidth = 640;
				mPreHeight = 480;
			} else if (bSupport320x240 == false) {
				Log.e("ChatWindowsActivity", "!!!No Preview Size Matched!!!");

				Toast.makeText(this, "无法找到适合的Preview Size!!!", Toast.LENGTH_LONG)
						.show();
			}

		} catch (Throwable t) {
			t.printStackTrace();
			Log.e("ChatWindowsActivity", t.getMessage());
		}

		int nFps = params.getPreviewFrameRate();
		Log.i("ChatWindowsActivity", String.format("default preview fps = %d", nFps));

		params.setPreviewSize(mPreWidth, mPreHeight);

		mCamera.setParameters(params);

		openCamera();
	}

	/**
	 * Does nothing below SDK 9. Otherwise it reopens the camera with the stored mCameraId and the
	 * stored preview size, without scanning sizes again, under the same connected, surface-created
	 * and no-camera checks as initCamera().
	 */
	public void initCamera(int id) {
		if (SystemUtils.getSDKVersion() >= 9) {
			Log.d("ChatWindowsActivity", "initCamera(id).");
			if ((!SessionManager.isConnected(mChatP2PSessionId))
					|| (!isPreviewCreated)) {
				return;
			}

			if (SystemUtils.getSDKVersion() >= 9) {
				if (mCamera != null) {
					return;
				}

			}
			mCamera = Camera.open(mCameraId);

			Camera.Parameters params = mCamera.getParameters();

			// the emulator keeps its default preview format
			if (!SystemUtils.isEmulator(this)) {
				params.setPreviewFormat(ImageFormat.NV21);
			}

			params.setPreviewSize(mPreWidth, mPreHeight);

			int nFps = params.getPreviewFrameRate();
			Log.e("PreviewCallback", String.format("default nFps = %d", nFps));

			mCamera.setParameters(params);

			openCamera();
		}
	}

	public void pauseCamera() {
		Log.d("ChatWindowsActivity", "pauseCamera.");
	}

	public void resumeCamera() {
		Log.d("ChatWindowsActivity", "resumeCamera.");
	}

	/**
	 * A preview that is already running is stopped first, so the display and callback can be
	 * replaced. mPreviewRunning becomes true only after startPreview succeeds; any failure is
	 * reported with a toast.
	 */
	public void openCamera() {
		Log.d("ChatWindowsActivity", "openCamera.");
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mPreviewRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.chat_camera_err, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The preview callback is cleared before release so no frame callback reaches a released
	 * camera. mPreviewRunning is reset even when no camera was open.
	 */
	public void closeCamera() {
		Log.d("ChatWindowsActivity", "closeCamera.");
		if (mCamera != null) {
			if (mPreviewRunning) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
			}

			mCamera.release();
			mCamera = null;
		}
		mPreviewRunning = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged.");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated.");
		// The camera follows the preview surface: it is set up when the surface is created and
		// closed in surfaceDestroyed.
		isPreviewCreated = true;
		initCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed.");

		isPreviewCreated = false;
		closeCamera();
	}

	private void closeWindow() {
		finish();
	}

	private void showImiChatLogo() {
		if (isVideo && mSurfaceViewBuddy != null) {
			mSurfaceViewBuddy.setBackgroundResource(R.drawable.imi_icon_l);
			// Clearing the flag makes the next remote frame post the background removal again.
			isRemoteViewStarted = false;
		}
	}

	@Override
	public void OnInitGraphics(int width, int height, int dataW, int dataH) {

		Log.d(TAG, "OnInitGraphics: " + width + "; " + height + ";" + dataW
				+ ";" + dataH);

		// 取出远程视频的大小
		bmpWidth = width;
		bmpHeight = height;
		// RGB565 takes two bytes per pixel, so 176×144 gives 50,688 bytes; every remote frame's
		// length is compared with this value.
		bmpLength = bmpWidth * bmpHeight * 2;

		// 初始化远程视频的Bitmap
		if (mRemoteRGB != null) {
			mRemoteRGB.recycle();
			mRemoteRGB = null;
			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;
		}

		mRemoteRGB = Bitmap.createBitmap(bmpWidth, bmpHeight,
				Bitmap.Config.RGB_565);

		mRemoteRGBBuf = ByteBuffer.allocate(bmpLength);

		Log.d(TAG, "[New] mRemoteRGB :" + mRemoteRGB);

		// 初始化本地视频的Bitmap
		if (mLocalRGB != null) {
			mLocalRGB.recycle();
			mLocalRGB = null;
			mLocalRGBBuf.clear();
			mLocalRGBBuf = null;
		}

		// The local Bitmap is sized from dataW and dataH rather than width and height, so its size
		// can differ from the remote one.
		mLocalRGB = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);

		mLocalRGBBuf = ByteBuffer.allocate(dataW * dataH * 2);

		Log.d(TAG, "[New] mLocalRGB :" + mLocalRGB);

		// Frames are rotated by 90 degrees only when mWindowsType is 3. The rotated Bitmaps are
		// reset so the next frame builds fresh ones at the new size.
		mLandscapeMatrix = new Matrix();
		mLandscapeMatrix.setRotate(90);
		mLandscapeBitmapRemote = null;
		mLandscapeBitmapLocal = null;
	}

	@Override
	public void OnLocalFrameUpdate(byte[] data, int length, int width,
			int height, int subwidth, int subheight) {
		// Without window focus the frame is neither copied nor shown.
		if (!hasWindowFocus()) {
			return;
		}

		Log.d(TAG, "[Java][Local]: " + width + "; " + height);

		if (mLocalRGB != null) {
			// The lock on mLocalRGB keeps the posted runnable from reading the Bitmap while this
			// thread refills it.
			synchronized (mLocalRGB) {
				// The first rewind makes put write from index 0, and the second makes
				// copyPixelsFromBuffer read from the start. A data array larger than the buffer
				// makes put throw BufferOverflowException.
				mLocalRGBBuf.rewind();
				mLocalRGBBuf.put(data);
				mLocalRGBBuf.rewind();
				mLocalRGB.copyPixelsFromBuffer(mLocalRGBBuf);
				isLocalRGBcopyPixels = true;
			}
			// These values are saved for the posted runnable, which crops and rotates using them;
			// for example, 176×144 becomes a 144×176 Bitmap.
			mDataW = width;
			mDataH = height;
			if (mVideoHandler != null) {
				// The ImageView is updated on the thread that owns mVideoHandler's Looper, not on
				// the callback thread.
				mVideoHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isVideo) {
								synchronized (mLocalRGB) {
									Log.d(TAG,
											"OnLocalFrameUpdate mLocalRGBBuf set to Local RGB");
									if (mWindowsType == 3) {
										// Each frame creates a new rotated Bitmap, so the previous
										// one is recycled first to release its memory.
										if (mLandscapeBitmapLocal != null) {
											mLandscapeBitmapLocal.recycle();
										}
										mLandscapeBitmapLocal = Bitmap
												.createBitmap(mLocalRGB, 0, 0,
														mDataW, mDataH,
														mLandscapeMatrix, true);
										mImageViewLocal
												.setImageBitmap(mLandscapeBitmapLocal);
									} else {
										mImageViewLocal.setImageBitmap(mLocalRGB);
									}

								}// 本地视频Bitmap结束

							}

						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	@Override
	public void OnRemoteFrameUpdate(byte[] data, int length, int startx,
			int starty, int width, int height) {

		if (!hasWindowFocus()) {
			return;
		}

		// A wrong length is only logged; the frame is still copied and drawn.
		if (length != bmpLength) {
			Log.e(TAG, String
					.format("[Error] : Data length incorrect! len=%d bmplen=%d",
							length, bmpLength));
		}

		if (mRemoteRGB != null) {
			mStartx = startx;
			mStarty = starty;
			mDataWidth = width;
			mDataHeight = height;
			// The same lock protects mRemoteRGB as the local path does, and the logo-removal
			// runnable takes it too.
			synchronized (mRemoteRGB) {
				mRemoteRGBBuf.rewind();
				mRemoteRGBBuf.put(data);
				mRemoteRGBBuf.rewind();
				mRemoteRGB.copyPixelsFromBuffer(mRemoteRGBBuf);
				isRemoteRGBcopyPixels = true;
			}

			if (isVideo) {
				if (mSurfaceViewBuddy == null
						|| mSurfaceViewBuddy.getHolder() == null) {
					Log.e(TAG, "mSurfaceViewBuddy is not available.");
				} else {
					synchronized (mSurfaceViewBuddy) {
						// Remove the logo background once the remote video starts
						if (!isRemoteViewStarted) {
							if (mVideoHandler != null) {
								mVideoHandler.post(new Runnable() {
									@Override
									public void run() {
										synchronized (mRemoteRGB) {

											if (isVideo) {
												mSurfaceViewBuddy
														.setBackgroundDrawable(null);
												isRemoteViewStarted = true;
											}

										}
									}
								});
							}
						}
						// 开始绘制对方视频
						Canvas cvs = mSurfaceViewBuddy.getHolder().lockCanvas();
						if (cvs == null) {
							Log.e(TAG, "canvas is busy (7).");
						} else {
							// Flags 3 are ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG, which smooth the
							// image when it is scaled to the view size.
							cvs.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
							if (mWindowsType == 3) {
								if (mLandscapeBitmapRemote != null) {
									mLandscapeBitmapRemote.recycle();
								}
								// The region from startx, starty of size width×height is cut out,
								// rotated, and then stretched to fill
								// mBuddyVideoWidth×mBuddyVideoHeight.
								mLandscapeBitmapRemote = Bitmap.createBitmap(
										mRemoteRGB, mStartx, mStarty,
										mDataWidth, mDataHeight,
										mLandscapeMatrix, true);
								cvs.drawBitmap(mLandscapeBitmapRemote, null,
										new Rect(0, 0, mBuddyVideoWidth,
												mBuddyVideoHeight), null);
							} else {
								// Rect takes left, top, right and bottom: the source region ends
								// width and height past its start.
								cvs.drawBitmap(mRemoteRGB, new Rect(startx,
										starty, startx + width, starty + height), new Rect(0, 0,
										mBuddyVideoWidth, mBuddyVideoHeight),
										null);
							}
							// Every canvas that lockCanvas returned successfully is posted back,
							// which releases the surface for the next frame.
							mSurfaceViewBuddy.getHolder().unlockCanvasAndPost(
									cvs);
						}
					}
				}
			}
		}
	}

	private void initVideoHandler() {
		mVideoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Once the activity is finishing, no message has any effect.
				if (isFinishing()) {
					super.handleMessage(msg);
					return;
				}

				switch (msg.what) {
				// 要挂断电话
				case 1: {
					// In message 1, a session in status 1 ends: video is toggled off if the wait
					// view is hidden, otherwise the session is closed. Failing that, a video call
					// with mP2PType 1 is stopped with a timeout notice.
					if (SessionManager.getStatus(mChatP2PSessionId) == 1) {

						if (isVideo
								&& chatav_wait != null
								&& chatav_wait.getVisibility() == View.GONE) {
							startOrStopV();
						} else {
							closeChatSession(true);
						}
						Toast.makeText(ChatWindowsActivity.this,
								R.string.message_prompt_other_no_response,
								Toast.LENGTH_SHORT).show();
						break;
					}

					if (isVideo && mP2PType == 1) {
						Toast.makeText(ChatWindowsActivity.this,
								R.string.message_prompt_connection_timeout,
								Toast.LENGTH_SHORT).show();
						startOrStopV();
						break;
					}

					break;
				}
				case 2: {
					// Message 2 records the new session id and starts the native session with the
					// same video mode. It then schedules message 1 after 120,000 ms, cancelling
					// any earlier timer so only one timeout is pending.
					SessionManager.setIschatavtypedial(false);
					mChatP2PSessionId = SessionManager.startChatSession(
							1, true,
							1,
							SystemPreferencesUtils.getVedioMode(
									ChatWindowsActivity.this,
									1),
							mBuddyUserName, mBuddyNickName, null);
					PtsWrapper.startSession(mBuddyUserName,
							SystemPreferencesUtils.getVedioMode(
									ChatWindowsActivity.this,
									1),
							PreferencesUtils.getPhone(ChatWindowsActivity.this),
							1);

					if (mVideoTimer != null) {
						mVideoTimer.cancel();
						mVideoTimer = null;
					}
					mVideoTimer = new Timer();
					mVideoTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (mVideoHandler != null) {
								mVideoHandler.sendEmptyMessage(1);
							}
						}
					}, 2 * 60 * 1000);
					break;
				}
				case 3: {
					// Message 3 tears the call down the same way as message 1, but shows the
					// connection-timeout notice.
					if (isVideo
							&& chatav_wait != null
							&& chatav_wait.getVisibility() == View.GONE) {
						startOrStopV();
					} else {
						closeChatSession(true);
					}
					Toast.makeText(ChatWindowsActivity.this,
							R.string.message_prompt_connection_timeout,
							Toast.LENGTH_SHORT).show();
					break;
				}
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initVideoAutoExitWatch() {
		mVideoAutoExitCheckRunnable = new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				// Example: with a last operation 240,000 ms ago, the check is posted again after
				// 360,000 ms, so it lands on the ten-minute mark if nothing changes.
				long noOperationInterval = System.currentTimeMillis()
						- mVideoLatestUserOPerationTime;

				Log.i(TAG, "user no operation interval: " + noOperationInterval);

				if (noOperationInterval >= VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS) {
					if (isVideo) {
						// Start auto exit procedure
						Intent intent = new Intent(
								"com.welvidor.imichat.intent.action.AUTO_EXIT");
						sendBroadcast(intent);
					} else {
						mVideoHandler
								.removeCallbacks(mVideoAutoExitCheckRunnable);
					}
				} else {
					if (mVideoHandler != null) {
						mVideoHandler.postDelayed(mVideoAutoExitCheckRunnable,
								VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS
										- noOperationInterval);
					}
				}
			}
		};
	}

	private void startAutoExitWatch() {
		if (mVideoHandler != null) {
			// The first check comes a full ten minutes after the watch starts.
			mVideoHandler.postDelayed(mVideoAutoExitCheckRunnable,
					VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS);
		}
	}

	private void startAutoExitProcess() {
		// The count starts at 10. The timer ticks every second after a one-second delay, and the
		// count is decremented on the Handler's thread. At zero the dialog closes, a call-over
		// entry is added and video is stopped. If the dialog is null, only the count changes.
		mVideoAutoExitCountDown = 10;

		showDialog(1095);

		mVideoAutoExitTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (mVideoHandler != null) {
					mVideoHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}

							mVideoAutoExitCountDown--;

							if (mVideoDialogAutoExit != null) {

								mVideoCountDownTextView
										.setText(mVideoAutoExitCountDown
												.toString());

								if (mVideoAutoExitCountDown == 0) {

									mVideoDialogAutoExit.dismiss();

									addCallInfoMsg2List(
											getString(R.string.chatcallover),
											1);

									// Simulate to click start/stop video button
									startOrStopV();
								}
							}
						}
					});
				}
			}
		};

		// mVideoTimer is shared with message 2's timeout, so starting the countdown also cancels
		// any pending message-1 timer.
		if (mVideoTimer != null) {
			mVideoTimer.cancel();
			mVideoTimer = null;
		}
		mVideoTimer = new Timer();
		mVideoTimer.scheduleAtFixedRate(mVideoAutoExitTimerTask, 1000, 1000);
	}

	private void StopP2PChatSession() {
		if (mChatP2PSessionId != -1) {
			SessionManager.stopChatSession(mChatP2PSessionId);
			mChatP2PSessionId = -1;
		}
	}

	/**
	 * Switches to the outgoing-call wait view. Any running animation is stopped first so its Timer
	 * and task are released before new ones are made.
	 */
	private void drawOutWaitView() {
		chat_av_full_view.setVisibility(View.GONE);
		chat_textview.setVisibility(View.GONE);
		chatav_wait.setVisibility(View.VISIBLE);
		TextView buddyName = (TextView) findViewById(R.id.buddy_name);
		buddyName.setText(mPeerDisplayname);
		ImageView imageId = (ImageView) findViewById(R.id.image_id);
		imageId.setBackgroundResource(PictureUtils
				.getImage136(this.mBuddyImageId));
		ImageView iv = (ImageView) findViewById(R.id.call_anim);
		Button mButton = (Button) findViewById(R.id.disconnect);
		mButton.setOnClickListener(this);

		if (mOutAnim != null) {
			stopOutAnimation();
		}
		// The call_anim background must be an AnimationDrawable, or this cast throws.
		mOutAnim = (AnimationDrawable) iv.getBackground();

		mOutAniTimerTask = new AniTimerTask(mOutAnim);
		startOutAnimation();
	}

	public void startOutAnimation() {
		// A timer is created only when none exists. The animation starts 100 ms later on the Timer
		// thread.
		if (mOutAniTimer == null) {
			mOutAniTimer = new Timer();
			mOutAniTimer.schedule(mOutAniTimerTask, 100);
		}

	}

	public void stopOutAnimation() {
		Log.d(TAG, "stop OutAnimation...");
		if (mOutAniTimer != null) {
			mOutAnim.stop();
			mOutAnim.start();
			mOutAnim.stop();
			mOutAniTimerTask.cancel();
			mOutAniTimer.cancel();
			// Clearing these fields lets drawOutWaitView and startOutAnimation create a new timer
			// on the next call.
			mOutAniTimerTask = null;
			mOutAniTimer = null;
			mOutAnim = null;
		}
	}

	private void adapterRefresh(int type) {
		mMessageAdapter.setNotifyOnChange(true);
		// The messages are re-sorted by TimeComparator before the view type is applied.
		mMessageAdapter.sort(new TimeComparator());
		setPerType(type);
	}

	private String getShowNick(String nickn) {
		// The name is chosen in this order: note, then nickn, then user name, then "". If the
		// service returns no BuddyInfo, nickn is returned unchanged, even when it is null.
		BuddyInfo mBuddyInfo = mIBuddyService.getBuddyInfo(mBuddyId);
		if (mBuddyInfo != null) {
			String note = mBuddyInfo.getBuddy_note();
			String usern = mBuddyInfo.getBuddy_username();
			if (note != null && !"".equals(note)) {
				Log.d(TAG, "note::" + note);
				return note;
			} else if (nickn != null && !"".equals(nickn)) {
				Log.d(TAG, "nickn::" + nickn);
				return nickn;
			} else if (usern != null && !"".equals(usern)) {
				Log.d(TAG, "usern::" + usern);
				return usern;
			} else {
				return "";
			}
		}
		return nickn;
	}

	/**
	 * Blocks the current buddy, unless the black list already holds 10 or more entries; in that
	 * case dialog 1017 is shown instead and dialog 1016 is removed.
	 */
	class AddBlacklist implements DialogInterface.OnClickListener {
		public AddBlacklist() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			int resultInt = 0;
			if (mIBuddyService.getBlackListNumber() >= 10) {
				showDialog(1017);
				removeDialog(1016);
			} else {
				removeDialog(1016);
				// A locally stored buddy is moved to group 1 and blocked by user name through
				// PtsWrapper. Otherwise the service blocks by mBuddyId, and the chat session is
				// closed whatever the result.
				BuddyInfo buddyInfo = mIBuddyService
						.queryByUsername(mBuddyUserName);
				if (buddyInfo != null) {
					showDialog(2020);
					buddyInfo.setGroup(1);
					PtsWrapper.setBlockMember(buddyInfo.getBuddy_username(),
							1);
				} else {
					showDialog(2021);
					resultInt = mIBuddyService.setBlockBuddy(mBuddyId, 0);
					removeDialog(2021);
					// Only a result of 1 counts as success.
					if (resultInt == 1) {
						Toast.makeText(ChatWindowsActivity.this,
								R.string.buddylinearlayout_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ChatWindowsActivity.this,
								R.string.buddylinearlayout_fail,
								Toast.LENGTH_SHORT).show();
					}
					closeChatSession(true);
				}
				// Set on both blocking paths, but not when the list limit was hit.
				mIBuddyService.setMHandleBlockType(2);
			}
		}

	}

	@Override
	public void onRecvMessage(ChatroomMessageInfo message) {
	}

	/**
	 * Returning false leaves every key event to default handling.
	 */
	@Override
	public boolean onKey(View view, int i, KeyEvent keyEvent) {
		return false;
	}

	/**
	 * 广告
	 */
	public void addAdViewLayout(String adId) {

		adLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adLayout.setLayoutParams(lp);
		adLayout.setPadding(0, 0, 0, 0);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// Maps screen density to the size value given to AdView: 0.75 gives 2, 1.0 gives 3, 1.5
		// gives 5 and 2.0 gives 6. Any other density, such as 3.0, leaves 0.
		int adMeasure = 0;
		float dip = metric.density;
		if (dip == 0.75) {
			adMeasure = 2;
		} else if (dip == 1.0) {
			adMeasure = 3;
		} else if (dip == 1.5) {
			adMeasure = 5;
		} else if (dip == 2.0) {
			adMeasure = 6;
		}
		AdView ad = new AdView(this, null, 0, adId, 60,
				adMeasure, 4,
				false);
		adLayout.addView(ad);
		addContentView(adLayout, lp);

		// One-shot timer: 10000 ms after the ad is added, message 0 hides the whole layout.
		adTimer = new Timer();
		adTimer.schedule(new TimerTask() {
			public void run() {
				adHandler.sendEmptyMessage(0);
			}
		}, 10000);

	}

	/**
	 * Records from audioRecord, which must already exist with reads of recBufSize bytes, until
	 * isRecording turns false. Each chunk is encoded with PtsWrapper.audioencpro into a file under
	 * imichat/audio on external storage.
	 */
	class RecordPlayThread extends Thread {
		public void run() {
			try {
				byte[] buffer = new byte[recBufSize];
				// Sized at one tenth of the raw buffer, so each encoded chunk must fit in
				// recBufSize / 10 bytes.
				byte[] outbuf = new byte[recBufSize / 10]; // 编码后输出
				byte[] amrbuf = { 35, 33, 65, 77, 82, 10 }; // amr文件头

				File dir = new File(Environment.getExternalStorageDirectory(),
						"imichat/audio");
				if (!dir.exists())
					dir.mkdirs();
				String amrname = getAmrName();
				Log.i("ChatWindowsActivity", amrname);
				File file = new File(dir, amrname);
				OutputStream fos = new FileOutputStream(file);

				int audiolen = 0;
				int v, rdlen, enlen; // v：音量，rdlen：实际读取字节；enlen：编码后字节
				// Written once, before any encoded frames, so the frames that follow make a
				// complete file.
				fos.write(amrbuf);
				audiorecordstarttmr = System.currentTimeMillis();
				audioRecord.startRecording();
				while (isRecording) {
					rdlen = audioRecord.read(buffer, 0, recBufSize);
					enlen = PtsWrapper.audioencpro(buffer, rdlen, outbuf);
					fos.write(outbuf, 0, enlen);
					audiolen += enlen;
					// The volume is the mean of the squared signed byte values of the raw chunk.
					// For example, bytes 3 and -4 give (9 + 16) / 2 = 12, which is posted as arg1
					// of message 0 to handler.
					v = 0;
					for (int i = 0; i < rdlen; i++) {
						v += buffer[i] * buffer[i];
					}
					audioMessage = new Message();
					audioMessage.what = 0;
					audioMessage.arg1 = v / rdlen;
					handler.sendMessage(audioMessage);
					Log.d("spl", String.valueOf(v / rdlen));
				}
				fos.flush();
				fos.close();
				audiorecordendtmr = System.currentTimeMillis();
				// The recorder is released and the field cleared, so a new AudioRecord must be
				// created before the next recording.
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				isRecording = false;
				audio_image.setVisibility(View.GONE);
				// Rounds milliseconds to the nearest second, then clamps to 1..60. For example,
				// 2499 ms gives 2, 2500 ms gives 3, 300 ms gives 0 and becomes 1, and 75000 ms
				// becomes 60.
				long audiorecordlast = (audiorecordendtmr
						- audiorecordstarttmr + 500) / 1000;
				if (audiorecordlast > 60) {
					audiorecordlast = 60;
				} else if (audiorecordlast == 0) {
					audiorecordlast = 1;
				}
				Log.d("AUDIO LEN = ", String.valueOf(audiolen));
				// Encoded audio under 350 bytes, not counting the header, is discarded: the file
				// is deleted and message 7 is sent instead of message 3.
				if (audiolen < 350) {
					if (file.exists()) {
						file.delete();
					}
					Message message = mHandler.obtainMessage();
					message.what = 7;
					mHandler.sendMessage(message);
					return;
				}
				Log.i("ChatWindowsActivity", file.getAbsolutePath());
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				// Message 3 carries the absolute path and the rounded length in seconds.
				message.what = 3;
				bundle.putString("FILENAME", file.getAbsolutePath());
				bundle.putInt("FILELENGTH", (int) audiorecordlast);
				message.setData(bundle);
				mHandler.sendMessage(message);
			} catch (Throwable t) {
				t.printStackTrace();
				Log.e("ERROR", t.getMessage());
				return;
			}
		}
	}

	/**
	 * Drives typing notifications and emotion conversion. isTextChange is raised around its own
	 * setText calls, so the nested callbacks those calls cause skip both the snapshot in
	 * beforeTextChanged and the conversion.
	 */
	class Watcher implements TextWatcher {

		/**
		 * Text length and caret position captured just before each edit.
		 */
		int len1 = 0;

		int start1 = 0;

		public Watcher() {
		}

		/**
		 * Sends flag 1 for non-empty text and flag 0 when the text empties, both only if the buddy
		 * rule allows. Non-empty text is then converted to emotion spans, unless the edit adds
		 * exactly one ASCII letter, shrinks the text, or the text contains a backtick.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0 && !isInput) {
				if (!isContactsBuddy || isBuddy) {
					inputType = 1;
					PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
				}
			}
			if (s.length() == 0) {
				if (!isContactsBuddy || isBuddy) {
					inputType = 0;
					isInput = false;
					PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
				}
			} else if (!isTextChange) {
				char ch1;
				// A growth of exactly one means a single typed character, read at the caret
				// recorded before the edit.
				if ((s.length() - len1) == 1) {
					ch1 = s.toString().charAt(start1);
					Log.d("ChatWindowsActivity", "ch1::" + ch1); // 测试英文输入字母
					if ((ch1 >= 'a' && ch1 <= 'z') || (ch1 >= 'A' && ch1 <= 'Z')) {
						return;
					}
				} else if (len1 > s.length()) {
					return;
				}
				if (!s.toString().contains("`")) {
					Log.d("ChatWindowsActivity", ">>>string2Symbol");
					isTextChange = true;
					SpannableString ss = ChatEmotion.string2Symbol(ChatWindowsActivity.this,
							s.toString());
					textView.setText(null); // 清空内容
					textView.setText(ss); // 添加表情
					textView.invalidate(); // 从新设置视图
					isTextChange = false;
					Log.i("TextWatcher", "Slen = " + s.length());
					// Puts the caret after the inserted text. With len1 5, caret 3 and a
					// 2-character paste, the length is 7, so the caret goes to 7 - 5 + 3 = 5.
					textView.setSelection(s.length() - len1 + start1);
				}
			}

		}

		/**
		 * With a selection, the larger of start and end is taken as the caret; for example, a
		 * selection from 2 to 4 records 4.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (!isTextChange) {
				len1 = s.length();
				int st = textView.getSelectionStart();
				int ed = textView.getSelectionEnd();
				if (st < ed) {
					st = ed;
				}
				start1 = st;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	/**
	 * 文件上传线程
	 * 
	 */
	class UploadFileThread implements Runnable {

		private int msgid;
		private String filepath;
		private String url;
		private int type;
		private int filelength;
		private boolean isPic = false;

		/**
		 * Type 1 marks the file as a picture for UpLoadFile; every other type uploads as a
		 * non-picture. The type is sent back as UPTYPE.
		 */
		public UploadFileThread(int msgid, String filepath, int type,
				int filelegth) {
			this.msgid = msgid;
			this.filepath = filepath;
			this.type = type;
			this.filelength = filelegth;
			if (type == 1) {
				isPic = true;
			}
		}

		/**
		 * Blocks in UpLoadFile.upload, which reports progress to UpImagePerHandler. It then posts
		 * message 1 with URL when a non-empty URL came back, else message 2; both carry MSGID and
		 * UPTYPE.
		 */
		@Override
		public void run() {
			url = UpLoadFile.upload(ChatWindowsActivity.this, msgid, filepath,
					filelength, UpImagePerHandler, isPic);
			// If mHandler is null the result is dropped without any message.
			if (mHandler != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("MSGID", msgid);
				bundle.putInt("UPTYPE", type);
				if (url == null || "".equals(url)) {
					message.what = 2;
					message.setData(bundle);
				} else {
					message.what = 1;
					bundle.putString("URL", url);
					message.setData(bundle);
				}
				if (mHandler != null) {
					mHandler.sendMessage(message);
				}
			}
		}

	}

	/**
	 * Finds the current position for message msgid and posts it as integer thousandths of a
	 * degree, together with a URL built from the mappos_url format string.
	 */
	class GetPosThread implements Runnable {

		private int msgid;
		private int longitude;
		private int latitude;
		private String posurl = "";

		public GetPosThread(int msgId) {
			msgid = msgId;
		}

		public void run() {
			String posemu = getString(R.string.mappos_url);
			// On an emulator, fixed coordinates are used: 121599 and 31205 are formatted as
			// 121.599 and 31.205.
			if (SystemUtils.isEmulator(ChatWindowsActivity.this)) {
				longitude = 121599;
				latitude = 31205;
				posurl = String.format(posemu, (double) latitude / 1000,
						(double) longitude / 1000);
			} else {
				mLocation = getLocation();
				if (mLocation != null) {
					// Truncates to thousandths, so 31.20549 becomes 31205. Latitude goes first in
					// the URL format and longitude second.
					longitude = (int) (mLocation.getLongitude() * 1000);
					latitude = (int) (mLocation.getLatitude() * 1000);
					posurl = String.format(posemu, mLocation.getLatitude(),
							mLocation.getLongitude());
				}
			}
			if (mHandler != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("MSGID", msgid);
				bundle.putInt("LONGITUDE", longitude);
				bundle.putInt("LATITUDE", latitude);
				// An empty posurl means no location was found, so message 9 is sent with both
				// coordinates 0; otherwise message 8 adds the URL.
				if ("".equals(posurl)) {
					message.what = 9;
					message.setData(bundle);
				} else {
					message.what = 8;
					bundle.putString("URL", posurl);
					message.setData(bundle);
				}
				if (mHandler != null) {
					mHandler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Forwards status 1 or 0 as an empty message to mHandlerInputState; any other status sends
	 * nothing.
	 */
	class ChangeImageThread implements Runnable {

		private int status;

		public ChangeImageThread(int status) {
			this.status = status;
		}

		@Override
		public void run() {
			if (status == 1) {
				mHandlerInputState.sendEmptyMessage(1);
			} else if (status == 0) {
				mHandlerInputState.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * 下载图片或者语音进度条线程
	 * 
	 * 
	 */
	class DownloadFileThread implements Runnable {

		private boolean isSlt = true;
		private boolean isImage = true;
		private int msgid;
		private int fileLength;
		private String url;
		private String filepath;

		/**
		 * isSlt and isImage are passed through to DownLoadFile, and isSlt is also sent back under
		 * SLT.
		 */
		public DownloadFileThread(int msgid, String url, boolean isSlt,
				boolean isImage, int fileLength) {
			this.msgid = msgid;
			this.url = url;
			this.isSlt = isSlt;
			this.isImage = isImage;
			this.fileLength = fileLength;
		}

		/**
		 * Stamps downtmr and downloads, with progress going to DownImagePerHandler. It then posts
		 * message 4 with FILENAME when a path came back, or message 5 when it was null; both carry
		 * MSGID and SLT.
		 */
		@Override
		public void run() {
			downtmr = System.currentTimeMillis();
			filepath = DownLoadFile.downloadfile(ChatWindowsActivity.this,
					url, isSlt, msgid, DownImagePerHandler, isImage, fileLength);
			Log.i("ChatWindowsActivity", "DownloadFileThread SLT = " + isSlt
					+ "|filepath = " + filepath);
			if (mHandler != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("MSGID", msgid);
				bundle.putBoolean("SLT", isSlt);
				if (filepath != null) {
					message.what = 4;
					bundle.putString("FILENAME", filepath);
					message.setData(bundle);
				} else {
					message.what = 5;
					message.setData(bundle);
				}
				if (mHandler != null) {
					mHandler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * 语音留言窗口动画
	 * 
	 * 
	 */
	public class OutAniTimerTask extends TimerTask {

		AnimationDrawable animation;

		public OutAniTimerTask(AnimationDrawable animation) {
			this.animation = animation;
		}

		/**
		 * Same one-shot start-and-cancel as AniTimerTask.
		 */
		@Override
		public void run() {
			animation.start();
			cancel();
		}

	}

	/**
	 * Pixel sizes grouped by mode, each width paired with its height constant.
	 */
	static class Screen {
		public static int getScreenWidth() {
			return -1;
		}

		public static final int MODE_MIN_CLEAR_WIDTH = 136;
		public static final int MODE_MIN_CLEAR_HEIGHT = 120;
		public static final int MODE_MIN_HD_WIDTH = 160;
		public static final int MODE_MIN_HD_HEIGHT = 124;
		public static final int MODE_MED_WIDTH = 272;
		public static final int MODE_MED_HEIGHT = 210;
		public static final int MODE_MED_HINT_HEIGHT = 250;
		public static final int MODE_MAX_WIDTH = 320;
		public static final int MODE_MAX_HEIGHT = 400;
	}

	/**
	 * 等待状态超时后关闭对话框和窗口
	 */
	class WaitThread implements Runnable {
		/**
		 * Timeout of 70 seconds, counted from when the WaitThread is constructed, not from when
		 * run starts.
		 */
		public static final long MAX_TIME = 70000L;

		private long lifeTime = System.currentTimeMillis() + MAX_TIME;
		private int status;

		public WaitThread(int status) {
			this.status = status;
		}

		/**
		 * Wakes once a second while mWaitStatus still equals status; if it changes, the loop ends
		 * with nothing done. After 70 s it dismisses the dialog whose id is status and closes the
		 * window, so status must be a valid dialog id.
		 */
		@Override
		public void run() {
			while (status == mWaitStatus) {
				long thisTime = System.currentTimeMillis();
				if (thisTime < lifeTime) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				dismissDialog(status);
				closeWindow();
				break;
			}
		}
	}

    /**
     * A one-shot Timer task: it starts the given AnimationDrawable and then cancels itself, so its
     * run happens at most once even on a repeating schedule.
     * Starts its animation on the Timer thread the first time it runs, then cancels itself, so it
     * never fires again even if it was scheduled to repeat.
     * Starts the animation from the timer thread and then cancels itself, so even a repeating
     * schedule runs it only once.
     */
    public class AniTimerTask extends TimerTask {
        AnimationDrawable animation;

        public AniTimerTask(AnimationDrawable an) {
            this.animation = an;
        }

        public void run() {
            animation.start();
            this.cancel();
        }
    }
}
