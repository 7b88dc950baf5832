/*
 * Drives a one-to-one chat screen that also hosts a voice or video call area, and keeps the views
 * in step with call state held in fields such as isVideo, isConnect, isVideoClick and textHeight.
 * Background Timer tasks never touch views directly: they post messages to Handlers, which run on
 * the thread that created them and resize, show or hide the waiting hint, video surfaces and call
 * animation. Message 0 to mVedioShowHandler is the switch between the connected, waiting and
 * hidden video layouts. When the user started the call, that same path opens the session and arms
 * a two-minute timeout. Every timer field is cancelled and set to null once done, so a null field
 * means that timer is not running.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One object serves as the listener for list clicks, surface lifecycle, clicks, scrolling, keys,
 * touches and both PtsWrapper message and video events, so those callbacks all share this
 * activity's fields.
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

    private Context mCtx;
    private ArrayList<ChatMessage> items;

    private LinearLayout chat_video_linear;
    private RelativeLayout chat_video_hint;
    private TextView inside_call_text;
    private TextView mVideoCountDownTextView;
    private TextView avwaithint;

    private int mSessionId;
    private int mSId;
    private int mMsgId;
    private String mPeerDisplayname;
    /**
     * Starts at 2 until the screen sets a window type.
     */
    private int mWindowsType = 2;
    private boolean isNetworkDisconnected = false;
    private ProgressDialog mDialogSendMessageWaiting = null;

    private boolean chatAudiClickable = true;
    private boolean clickable = true;

    long audiorecordstarttmr;
    long audiorecordendtmr;

    private int bmpLength;
    private String amrflpath, picName;
    private MenuItem toggleCameraMenuItem;
    private MenuItem recordMenuItem;
    private MenuItem chatMenuItem;

    private int mStartx;
    private int mStarty;

    private int mDialogId;

    /**
     * Upper and lower bounds, in pixels, used for the width or height of an uploaded picture.
     */
    private int MAXUPWH = 960;
    private int MINUPWH = 100;

    private boolean isViewSendbySmsNote = false;

    private boolean isExtendEditText = false;

    /**
     * At most 5 pictures per upload batch; uploadpicnum counts those taken so far and
     * isuploadingpic is true while a batch is in progress.
     */
    private int MAXUPLOADPIC = 5;
    private int uploadpicnum = 0;
    private boolean isuploadingpic = false;
    List<Map<String, Object>> uppiclist = new ArrayList<Map<String, Object>>();
    private Timer muperrTmr = null;

    private long mLatestUserOPerationTime;
    private Handler uperrHdl;

    /**
     * A pool of three worker threads, so up to three background jobs run at once and further jobs
     * wait in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);

    /**
     * Message 0 hides the advertisement bar; the null check covers a message that arrives before
     * adLayout is set.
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
    private String chatMessageSms;
    //SMS
    private String message;//短信内容
    private SmsManager smsMgr;//短信管理
    private LinearLayout adLayout;

    /**
     * Shared click listener that only opens the dialog with id 1080.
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
    private LinearLayout chatav_wait;
    private RelativeLayout chat_textview;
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
     */
    private int textHeight;
    private long lastPreviewTime;
    private long currentTime;

    private long mVideoLatestUserOPerationTime;
    private android.os.Handler mHandler;
    private Handler mVideoHandler;
    private AnimationDrawable mAnim;
    private AnimationDrawable mOutAnim;
    private java.util.Timer mAniTimer;
    private Timer mOutAniTimer;
    private Timer mAnimTextTimer;
    private AniTimerTask mOutAniTimerTask;
    LinearLayout chat_av_connect_med;
    RelativeLayout chat_av_waiting_med;
    private ChatMessageList2Adapter mMessageAdapter;
    private TextView mHeardTimerView;//会话计时器
    private TextView mTimerView;

    private Timer mVideoTimer;
    private Timer mVideoShowtimer;
    private Timer mTimer;//计时器

    private long mTimerStart;//计时器起始时间
    private String mTimerFormat;//时间格式
    private Integer mVideoAutoExitCountDown;
    private TimerTask mVideoAutoExitTimerTask;//定时器
    private Runnable mVideoAutoExitCheckRunnable;
    private Runnable mAutoExitCheckRunnable;
    private Dialog mVideoDialogExit = null;
    private AlertDialog mVideoDialogAutoExit = null;
    private TextView nickView;
    private IChatService mIChatService;
    private IBuddyService mIBuddyService;
    private int mBuddyImageId;
    private String mBuddyNickName;
    private String mBuddyUserName;
    private String mBuddyPhone;
    private TextView mInputState;
    private boolean isNewUserName = true;
    private ImageView mContactbuddy;
    private ImageButton mTakePhoto;
    private boolean isBeClose = false;
    private boolean isContactsBuddy = false;
    private boolean isBuddy = false;
    private boolean isOnStop = false;
    private boolean isInput = false;
    private ImageView mQuickDel;
    private boolean isTranscriptMode = true;
    private EditText textView;
    private InputMethodManager imm;
    private ListView mList;
    private ImageView mSmileView;
    private ImageButton mSelectPic;
    private Button mSendView;
    private TextView chat_audio, chat_audio_show;
    private LinearLayout audio_image, chat_relative3;
    private ImageView portrate, chat_audioimg;
    private RelativeLayout chat_audio_hint;
    private int inputType = 0;

    private String applyMessage;
    private boolean isHeaderShow;
    private SurfaceView mSurfaceViewNormal;
    private ImageView soundvolumn;
    private boolean isPreviewCreated = false;
    private boolean mPreviewRunning = false;
    ChatMessage chatMsg;
    private ChatMessage mSelectChatMessage;
    private File file;
    private Uri uri;
    // get media player

    private MediaPlayer mMediaPlayer = null;

    private boolean isplaying = false;
    private Message audioMessage;
    private String currentPlaying = "";

    private boolean isConnect = false;
    private boolean isVideo = false; //false 音频   true 视频
    private boolean isVideoClick = false; //判断是否主动点击视频
    private long connectTime = 0;   //连接时间
    /**
     * -1 means no P2P chat session has been opened yet; it is replaced by the id from
     * SessionManager.startChatSession.
     */
    private int mChatP2PSessionId = -1;
    /**
     * -1 until a buddy id is known.
     */
    private int mBuddyId = -1;

    private boolean isNeedAudio = false;//是否需要发音频文件

    long downtmr;
    long uptmr;
    private boolean isAudioRecordOn = false;//录音状态
    private boolean isAudioRecordInit = false;
    private boolean isNeedRotate = false;
    private SurfaceView mSurfaceViewFull;
    private SurfaceView mSurfaceViewBuddy; //视频中对方视频展示
    /**
     * Default preview size, 320 × 240 pixels.
     */
    private int mPreWidth = 320, mPreHeight = 240;
    private ByteBuffer mRemoteRGBBuf, mLocalRGBBuf;
    private Bitmap mRemoteRGB, mLocalRGB;
    private Bitmap mLandscapeBitmapRemote, mLandscapeBitmapLocal;
    /**
     * Flags that track whether remote and local frames have been copied into the RGB bitmaps and
     * whether remote video has started.
     */
    private boolean isRemoteRGBcopyPixels = false, isLocalRGBcopyPixels = false, isRemoteViewStarted = false;
    Matrix mLandscapeMatrix;

    private PowerManager.WakeLock mWakelock = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    private int screenSize;

    private int mDataWidth, mDataHeight, mDataW, mDataH;
    private int mBuddyVideoWidth, mBuddyVideoHeight;

    // get soundinput devices.
    AudioRecord audioRecord = null;
    int recBufSize;
    int playBufSize;


    Ringer ringer;

    boolean isRecording = false;
    private TimerTask mWaitingTimerTask;
    TimerTask task;
    Timer timer;

    private int mP2PType;
    /**
     * 1800000 ms is 30 minutes.
     */
    long intervalTime = 1800000L;
    private boolean isOnLine = false;//好友在线状态
    private boolean isSendMissedMsg = false;//离线消息缓存
    private int mWaitStatus;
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
    private boolean isQuitAVForAcc = false;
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

    /**
     * A one-shot Timer task: it starts the given AnimationDrawable and then cancels itself, so its
     * run happens at most once even on a repeating schedule.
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
