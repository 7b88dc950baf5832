/*
 * Runs the main tabbed screen of a logged-in chat session and keeps that session alive. A small
 * online-status state machine in mOnlineStatus is driven by broadcasts about access, connectivity,
 * login, kick-off and call invitations. It is also driven by a 60-second heartbeat and by reLogin,
 * which resolves the access host on a worker thread and then logs in on the UI thread. The login
 * result comes back as a broadcast that moves the status to on or error. Options-menu actions,
 * numbered dialogs and the tab views in the flipper share that state. onDestroy either restarts
 * the login activity or kills the whole process.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.madhouse.android.ads.AdView;
import com.welvidor.imichat.download.MulThreadDownloader;
import com.welvidor.imichat.protocol.GroupchatInvitationInfo;
import com.welvidor.imichat.protocol.InvitationInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.SpMessageParaInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.imiLinearLayout;
import com.welvidor.imichat.ui.imiTab;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The status constants below are ordered on purpose. Checks such as "> ONLINE_STATUS_OFF" mean
 * logging in, on or in a call, and "< ONLINE_STATUS_OFF" means error, kicked off or sent to
 * network settings. Keep that order if new states are added.
 */
public class MainActivity extends Activity {
	public final static String TAG = "MainActivity";
	private imiTab mTabs;
	private ViewFlipper mFlipper;
	private imiLinearLayout mCurView;
	/**
	 * Used both as the tab id and as the flipper child index, so each tab id has to equal the
	 * position of its view inside the flipper.
	 */
	private int mCurTabIndex = 0;
	/**
	 * mReleseNote and mUpdateApkUrl are written by the update-check thread before it posts to the
	 * UI thread, and are read when dialog 1301 or 1302 is built.
	 */
	private String mReleseNote;
	private String mUpdateApkUrl;
	/**
	 * Changed only through mCheckRecoHandler and read each time the options menu is prepared to
	 * show or hide the recommend item.
	 */
	private boolean bRecommend = false;
	/**
	 * Set when the upgrade progress dialog is cancelled; the update thread checks it before
	 * touching any dialog, so a late reply shows nothing.
	 */
	private boolean isUpdateCancel;
	/**
	 * Acquired once in onCreate and released in onDestroy if still held.
	 */
	private WifiManager.WifiLock wf_lock = null;
	/**
	 * Created on the main thread when the activity is constructed, so the recommend thread's
	 * messages are applied on the UI thread. Unknown message codes are ignored.
	 */
	private Handler mCheckRecoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_RECO:
				bRecommend = false;
				break;
			case IS_RECO:
				bRecommend = true;
				break;
			}
		}
	};
	private Thread mCheckRecoThread;
	private Thread mUpdateCheckThread;
	/**
	 * bReboot makes onDestroy start LoginProcessActivity and skip the process kill. bRebootByCrash
	 * marks an onCreate that bailed out early, so onDestroy must not touch the receiver or views
	 * that were never set up.
	 */
	private boolean bReboot = false;
	private boolean bRebootByCrash = false;
	/**
	 * Built in initHandler. It must exist before keepAccessAlive, the receiver or any dialog posts
	 * to it.
	 */
	private Handler mHandler;
	/**
	 * Set only by the forced-update button so that onDestroy leaves the process alive while the
	 * downloader runs.
	 */
	private boolean bForceUpdate = false;

	private static final int REQUEST_CODE_SHOW_INVITE_VIEW = 1001;
	/**
	 * Non-null while the disconnect dialog 1101 exists. Every path that might show that dialog
	 * checks it first, so the dialog is never stacked twice.
	 */
	private AlertDialog mDialogDisconnected = null;

	/**
	 * MESSAGE_FINISH only finishes the activity; MESSAGE_LOGOUT calls PtsWrapper.logout() first.
	 */
	protected static final int MESSAGE_FINISH = 0;
	protected static final int MESSAGE_LOGOUT = 1;

	private static final int ONLINE_STATUS_ERROR = -1;
	private static final int ONLINE_STATUS_EXIT = -2;
	private static final int ONLINE_STATUS_NET_SETTING = -3;
	private static final int ONLINE_STATUS_OFF = 0;
	private static final int ONLINE_STATUS_LOGIN = 1;
	private static final int ONLINE_STATUS_ON = 2;
	private static final int ONLINE_STATUS_INCALL = 3;

	private static final int NO_RECO = 0;
	private static final int IS_RECO = 1;

	public static final int TAB_BUDDY = 0;
	public static final int TAB_LOG = 1;
	public static final int TAB_SEARCH = 2;
	public static final int TAB_CHATROOM = 3;

	/**
	 * Heartbeat period in milliseconds: 60 * 1000 = 60000, one minute.
	 */
	private static final int IMICHAT_ACCESS_HEART_BEAT = 60 * 1000;

	/**
	 * Kept across recreation via onSaveInstanceState and onCreate, because dialog 1064 reads its
	 * prompt, phone and message when it is built.
	 */
	private SpMessageParaInfo mSpMessageParaInfo;

	/**
	 * Registered only when onCreate finds PTS initialized. It runs on the main thread, so it can
	 * change status and show dialogs directly.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(getLocalClassName(), intent.toString());

			// ACCESS_FIN and ACCESS_ERROR act only when a login has started (status LOGIN, ON or
			// INCALL). They drop to OFF, tear PTS down, and log in again at once if the last known
			// network state was available.
			if ("com.welvidor.imichat.intent.action.ACCESS_FIN".equals(action)) {
				if (getOnlineStatus() > ONLINE_STATUS_OFF) {
					Log.d(TAG, "set login status off when access close!!!!");
					setOnlineStatus(ONLINE_STATUS_OFF);
					PtsWrapper.unInitializePts();

					if (bNetworkAvailable) {
						Log.d(TAG, "re-login when access close!!");
						reLogin();
					}
				}
			} else if ("com.welvidor.imichat.intent.action.ACCESS_ERROR".equals(action)) {
				if (getOnlineStatus() > ONLINE_STATUS_OFF) {
					Log.d(TAG, "set login status off when access error!!!!");
					setOnlineStatus(ONLINE_STATUS_OFF);
					PtsWrapper.unInitializePts();

					if (bNetworkAvailable) {
						Log.d(TAG, "re-login when access error!!");
						reLogin();
					}
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Connectivity changes are ignored once the status is error, exit or net-setting,
				// so a user who quit or was kicked off is not logged back in.
				if (getOnlineStatus() >= ONLINE_STATUS_OFF) {
					boolean bNeedReLogin = false;

					Log.d(TAG,
							"Pre Network Available = "
									+ String.valueOf(bNetworkAvailable));
					// Refreshed before any decision below. keepAccessAlive and the access handlers
					// read this same field.
					bNetworkAvailable = SystemUtils.hasActiveNetwork(context);
					Log.d(TAG,
							"now Network Available = "
									+ String.valueOf(bNetworkAvailable));

					// On losing the network during a phone call, with the last network type 0, the
					// session is only marked INCALL and PTS is kept. In every other case PTS is
					// torn down and, after 2 s, the disconnect dialog is shown if the status is
					// still OFF by then.
					if (bNetworkAvailable == false) {
						TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE
								&& mNetworkType == 0) {
							setOnlineStatus(ONLINE_STATUS_INCALL);
							Log.d(TAG, "set online status incall");
						} else {
							PtsWrapper.unInitializePts();
							setOnlineStatus(ONLINE_STATUS_OFF);

							mHandler.postDelayed(new Runnable() {
								public void run() {
									if (getOnlineStatus() == ONLINE_STATUS_OFF
											&& mDialogDisconnected == null) {
										showDialog(1101);
									}
								}
							}, 2 * 1000);
						}
					} else {
						// Network is back after a call. If the type is still 0 the session simply
						// returns to ON without a re-login; any other type forces a teardown and a
						// fresh login.
						if (getOnlineStatus() == ONLINE_STATUS_INCALL) {
							mNetworkType = SystemUtils
									.getNetworkType(context);

							if (mNetworkType == 0) {
								setOnlineStatus(ONLINE_STATUS_ON);
								Log.d(TAG, "set online status on after call");
								bNeedReLogin = false;
							} else {
								PtsWrapper.unInitializePts();
								setOnlineStatus(ONLINE_STATUS_OFF);
								bNeedReLogin = true;
							}
						} else {
							// When OFF, a re-login is scheduled. When still logging in, the
							// half-finished attempt is torn down and restarted on the new network.
							if (getOnlineStatus() == ONLINE_STATUS_OFF) {
								bNeedReLogin = true;
								mNetworkType = SystemUtils
										.getNetworkType(context);
							} else if (getOnlineStatus() == ONLINE_STATUS_LOGIN) {
								bNeedReLogin = true;
								mNetworkType = SystemUtils
										.getNetworkType(context);
								PtsWrapper.unInitializePts();
								setOnlineStatus(ONLINE_STATUS_OFF);
							} else {
								// While online, only a change of network type forces a reconnect.
								// For example, type 1 before and 0 now leads to a teardown and
								// re-login, while the same type on both sides leaves the session
								// untouched.
								int preNetworkType = mNetworkType;
								Log.d(TAG, "Pre Network Type= " + mNetworkType);
								mNetworkType = SystemUtils
										.getNetworkType(context);
								Log.d(TAG, "now Network Type= " + mNetworkType);

								if (mNetworkType != preNetworkType) {
									PtsWrapper.unInitializePts();
									setOnlineStatus(ONLINE_STATUS_OFF);
									bNeedReLogin = true;
								}
							}
						}
					}

					// The delayed runnable checks again that the status is still OFF, so if
					// another path has started a login in that second, no second login is begun.
					if (bNeedReLogin) {
						mHandler.postDelayed(new Runnable() {
							public void run() {
								if (getOnlineStatus() == ONLINE_STATUS_OFF) {
									Log.d(TAG,
											"re-login when connectivity on!!");
									reLogin();
								}
							}
						}, 1000);
					}

				}
			} else if ("com.welvidor.imichat.intent.action.LOGIN".equals(action)) {
				// The default of 1 means a LOGIN broadcast without a result extra is treated as
				// success.
				int result = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.RESULT", 1);

				if (result == 1) {
					Log.d(TAG, "set online status on when login success!!!!");
					setOnlineStatus(ONLINE_STATUS_ON);

					// Uses the same two checks that reLogin combines into the flag passed to
					// initializePts; the bandwidth report is sent only when both hold.
					if ((SystemUtils.isCPUFreqOK()) && (SystemUtils.isHighSpeedConnection(MainActivity.this))) {
						PtsWrapper.reportBandwidth(2);
					}

					Intent newIntent = new Intent("com.welvidor.imichat.intent.action.RELOGIN_SUCCESS");
					sendBroadcast(newIntent);	
				} else {
					Log.d(TAG, "set online status error when login fail!!!!");
					setOnlineStatus(ONLINE_STATUS_ERROR);

					// Also sets status ERROR, which stops the heartbeat and connectivity handling
					// until the user picks an action in dialog 1101.
					runOnUiThread(new Runnable() {
						public void run() {
							if (mDialogDisconnected == null) {
								showDialog(1101);
							}
						}
					});
					ImiNotification.setOffline();
				}
			} else if ("com.welvidor.imichat.intent.action.EXIT".equals(action)) {
				Log.d(TAG, "set online status exit when kick off!!!!");
				// Status EXIT (-2) is below OFF, so the heartbeat loop stops and connectivity
				// changes are ignored from now on; only dialog 1102 decides what happens next.
				setOnlineStatus(ONLINE_STATUS_EXIT);

				mHandler.post(new Runnable() {
					public void run() {
						showDialog(1102);
					}
				});
				ImiNotification.setOffline();
			} else if ("com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL".equals(action)) {
				PtsWrapper.avChatClose();
			} else if ("com.welvidor.imichat.intent.action.CALL_INVITE".equals(action)) {
				// Invitations are rejected in this order. A blocked peer is rejected with flag
				// false. A busy p2p session or an outgoing dial is rejected with flag true. A
				// chatroom session in status 1 is also rejected with flag true. Only if none of
				// these apply does the call ring.
				InvitationInfo invite_info = (InvitationInfo) intent.getSerializableExtra("com.welvidor.imichat.intent.extra.CHAT_INVITE_DATA");

				if (invite_info != null && invite_info.getPeerUsername() != null) {
					if (BuddyService.getInstance(context).isBlockBuddy(invite_info.getPeerUsername())) {
						PtsWrapper.rejectSession(invite_info.getPeerUsername(), invite_info.getSid(), false);
						Log.d(TAG, "reject for p2p session block");
					} else {
						if (SessionManager.hasP2pSession() || SessionManager.isIschatavtypedial()) {
							PtsWrapper.rejectSession(invite_info.getPeerUsername(), invite_info.getSid(), true);
							Log.d(TAG, "reject for p2p session busy");
						} else {

							if (SessionManager.hasChatroomSession()) {
								int sStatus = SessionManager.getStatus(SessionManager.getCurrentChatroomSession());

								if (sStatus == 1) {
									PtsWrapper.rejectSession(invite_info.getPeerUsername(), invite_info.getSid(), true);

									Log.d(TAG, "reject for entering into chatroom");
									// Leaves onReceive entirely, so neither the session, the ring
									// nor the invite screen is started.
									return;
								}
							}

							if (invite_info.getPeerUsername() != null) {
								// Starts the incoming session and rings; when the app is in the
								// background, a notification carries the caller's formatted
								// nickname instead.
								SessionManager.startChatSession(
										1, true,
										4,
										SystemPreferencesUtils.getVedioMode(context, 1),
										invite_info.getPeerUsername(),
										invite_info.getPeerNickname(),
										invite_info.getMessage() != null ? invite_info.getMessage() : null);

								Ringer.ring(2);

								if (ImiNotification.isAppRunningBackground()) {
									ImiNotification.UpdateBackgroudNotification(String.format(context
											.getString(R.string.imchat_notification_call_invited),
											PhoneUtils.formatMobileNumber(invite_info.getPeerNickname())));
								}
							}
							// The invite screen is started with REQUEST_CODE_SHOW_INVITE_VIEW so
							// that a later cancel from the peer can close it with finishActivity.
							Intent intentNew = new Intent(MainActivity.this, ChatAVInvitedActivity.class);
							intentNew.putExtra("com.welvidor.imichat.intent.extra.CHAT_INVITE_DATA", invite_info);

							startActivityForResult(intentNew, REQUEST_CODE_SHOW_INVITE_VIEW);

						}
					}
				}
			} else if ("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL".equals(action)) {
				// A cancel is applied only when the current p2p session belongs to this peer and
				// its status is 4, 5 or 1. A cancel for any other session is ignored.
				String peerUserName = intent.getStringExtra("com.welvidor.imichat.intent.extra.RCL_USERNAME");

				int chatP2PSessionId = SessionManager.getCurrentP2PSession();

				if (chatP2PSessionId != -1 && SessionManager.getUserName(chatP2PSessionId).equals(peerUserName) && (SessionManager.getStatus(chatP2PSessionId) == 4 || SessionManager.getStatus(chatP2PSessionId) == 5 || SessionManager.getStatus(chatP2PSessionId) == 1)) {
					
					if(SessionManager.getStatus(chatP2PSessionId) == 1)
					{
						Log.d(TAG,"SessionManager.getStatus(chatP2PSessionId) = SessionManager.CHATP2P_STATUS_INVITE_WAITING & stopChatSession(chatP2PSessionId); sample_user_01");
					}

					if(ImiNotification.isAppRunningBackground())
					{
						ImiNotification.UpdateBackgroudNotification(String.format(context.getString(R.string.imchat_notification_call_cancel), 
								PhoneUtils.formatMobileNumber(SessionManager.getNickName(chatP2PSessionId))));
					} else {
						Toast.makeText(context,R.string.chat_other_cancel,Toast.LENGTH_LONG).show();
					}
					// The session is stopped first, then the invite screen opened under request
					// code 1001 is closed.
					SessionManager.stopChatSession(chatP2PSessionId);

					finishActivity(REQUEST_CODE_SHOW_INVITE_VIEW);
				}
			} else if ("com.welvidor.imichat.intent.action.SP_MSG_PARA".equals(action)) {
				// Ignored on devices without SMS. The data is stored in the field because dialog
				// 1064 reads it when it is created on the UI thread.
				if (SystemUtils.hasSMSFeature(context)) {
					mSpMessageParaInfo = (SpMessageParaInfo)intent.getParcelableExtra("com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA");

					mHandler.post(new Runnable() {
						public void run() {
							showDialog(1064);
						}
					});
				}
			} else if ("com.welvidor.imichat.intent.action.GET_BINDPHONE".equals(action)) {
				// Only a result of 1 (also the default when the extra is missing) stores the
				// number in preferences.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", 1);

				if (result == 1){
					String phone = intent.getStringExtra("com.welvidor.imichat.intent.extra.BINDPHONE_NUM");
					Log.i(TAG,"phone has be binded,num = " + phone);
					PreferencesUtils.setPhone(context, phone);
				}
			} else if ("com.welvidor.imichat.intent.action.GROUP_CALL_INVITE".equals(action)) {
				Log.i(TAG,"Globals.ACTION_GROUP_CALL_INVITE.equals(action)");
				// Group invites are rejected with code 2 while a p2p session exists. Otherwise the
				// invite is kept in the static field so CleanOut can reject it if the user exits
				// before answering.
				GroupchatInvitationInfo m_invit_info =(GroupchatInvitationInfo) intent.getParcelableExtra("com.welvidor.imichat.intent.extra.GROUP_INVITE_DATA");

				if (m_invit_info != null && m_invit_info.getHostid() != null) {
					if (SessionManager.hasP2pSession()) { 
						PtsWrapper.rejectGroupChatSession(m_invit_info.getHostid(), m_invit_info.getSid(), 2);
						Log.d(TAG, "reject for session busy");
					} else { 
						MainActivity.mGroupchatInvitationInfo = m_invit_info;

						if (m_invit_info.getHostid() != null) {
							// The host id is passed as both the user name and the nickname of the
							// new session.
							SessionManager.startChatSession(1, true,
									1,
									2,
									m_invit_info.getHostid(), 
									m_invit_info.getHostid(), 
									null);

							Ringer.ring(2);

							if (ImiNotification.isAppRunningBackground()) {
								ImiNotification.UpdateBackgroudNotification(String.format(context
												.getString(R.string.imchat_notification_call_invited),
												PhoneUtils.formatMobileNumber(m_invit_info.getHostid())));
							}
							
							Intent intentGroupChat = new Intent(MainActivity.this, ChatAVInvitedActivity.class);
							intentGroupChat.putExtra("com.welvidor.imichat.intent.extra.GROUP_INVITE_DATA",m_invit_info);
							intentGroupChat.putExtra("com.welvidor.imichat.intent.extra.EXTRA_IS_GROUP_INVITE", true);
							startActivityForResult(intentGroupChat, REQUEST_CODE_SHOW_INVITE_VIEW);
						} else {
							MainActivity.mGroupchatInvitationInfo = null;
						}
					}
				}
			}
		}

	};
	/**
	 * Last known network availability. onCreate sets it to true, and the connectivity branch
	 * recomputes it on each change.
	 */
	private boolean bNetworkAvailable;
	/**
	 * Static, so the pending group invite is shared by every instance of this activity. The shown
	 * code only clears it when the host id is null.
	 */
	public static GroupchatInvitationInfo mGroupchatInvitationInfo = null; 
	/**
	 * Starts at 0, which is ONLINE_STATUS_OFF. All changes go through setOnlineStatus.
	 */
	private int mOnlineStatus;
	/**
	 * Last network type reported by SystemUtils.getNetworkType. The value 0 is what lets a phone
	 * call keep the session in the connectivity branch.
	 */
	private int mNetworkType;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// Restored before super.onCreate runs, so the SMS prompt data is in place if dialog 1064
		// is rebuilt.
		if (savedInstanceState != null) {
			mSpMessageParaInfo = (SpMessageParaInfo) savedInstanceState
					.getParcelable("com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must come before keepAccessAlive and receiver registration, since both post to mHandler.
		initHandler();

		// The screen only runs when PTS is already initialized. Otherwise both reboot flags are
		// set and the activity finishes, so onDestroy opens the login flow without unregistering a
		// receiver that was never registered.
		if (PtsWrapper.isInitialize()) {
			PtsWrapper.setSearchMaskStatus(SystemPreferencesUtils.getSearchSet(this));

			setOnlineStatus(ONLINE_STATUS_ON);
			mNetworkType = SystemUtils.getNetworkType(this);
			bNetworkAvailable = true;
			// Starts the self-rescheduling heartbeat; the first tick fires one period from now.
			keepAccessAlive();


			// Keeps Wi-Fi on while this screen exists; the lock is released in onDestroy.
			if (this.wf_lock == null) {
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				this.wf_lock = wm.createWifiLock("imichat wifi");
				this.wf_lock.acquire();
				Log.i(TAG,"[WiFi][Lock]");
			}

			// Every action here must have a branch in mIntentReceiver; an action added without a
			// branch is silently ignored.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.welvidor.imichat.intent.action.ACCESS_FIN");
			filter.addAction("com.welvidor.imichat.intent.action.ACCESS_ERROR");
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("com.welvidor.imichat.intent.action.LOGIN");
			filter.addAction("com.welvidor.imichat.intent.action.EXIT");
			filter.addAction("com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL");
			filter.addAction("com.welvidor.imichat.intent.action.CALL_INVITE");
			filter.addAction("com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL");
			filter.addAction("com.welvidor.imichat.intent.action.SP_MSG_PARA");
			filter.addAction("com.welvidor.imichat.intent.action.GET_BINDPHONE");
			filter.addAction("com.welvidor.imichat.intent.action.GROUP_CALL_INVITE");
			SystemUtils.registerReceiver(this, mIntentReceiver, filter);
			
			mTabs = (imiTab) findViewById(R.id.Tabs);
			mFlipper = (ViewFlipper) findViewById(R.id.tabFlipper);
			mTabs.addTabMember(new imiTab.TabMember(TAB_BUDDY, getString(R.string.tab_buddy), R.drawable.tab1_normal, R.drawable.tab1_over));
			mTabs.addTabMember(new imiTab.TabMember(TAB_LOG, getString(R.string.tab_log), R.drawable.tab2_normal, R.drawable.tab2_over));
			mTabs.addTabMember(new imiTab.TabMember(TAB_SEARCH, getString(R.string.tab_search), R.drawable.tab3_normal, R.drawable.tab3_over));
			
			LinearLayout adLayout=new LinearLayout(this);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adLayout.setLayoutParams(lp);
			
			// The ad sits inside a full-height layout and is pushed down by a top padding chosen
			// from the screen density. For density 1.5 and a height of 800 px, top = 800 - 80 - 72
			// - 38 = 610 px.
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			float density = metric.density;
			int screenHeight = metric.heightPixels;
			int tabHeight = 0;
			int adHeight = 0;
			int adMeasure = 0;
			int top = 0;
			Log.i(TAG,"screenHeight:= " + screenHeight);
			Log.i(TAG,"density:= " + density);
			if(density <= 0.75){
				tabHeight = 40;
				adHeight = 36;
				adMeasure = 2;
				top = screenHeight - tabHeight - adHeight - 19;
			}else if(density <= 1.0f){
				tabHeight = 53;
				adHeight = 48;
				adMeasure = 3;
				top = screenHeight - tabHeight - adHeight - 28;
			}else if(density <= 1.5){
				tabHeight = 80;
				adHeight = 72;
				adMeasure = 5;
				top = screenHeight - tabHeight - adHeight - 38;
			}else{
				tabHeight = 107;
				adHeight = 120;
				adMeasure = 6;
				top = screenHeight - tabHeight - adHeight - 50;
			}
			Log.i(TAG,"top:= " + top);
			adLayout.setPadding(0, top, 0, 0);
			
			AdView ad = new AdView(this,null,0,"YOUR_AD_SPACE_ID",60,adMeasure,4,false);
			adLayout.addView(ad);
			addContentView(adLayout, lp);

			// Without the chatroom feature, flipper child 3 is removed so the child indexes still
			// match the tab ids 0 to 2.
			if (SystemUtils.hasChatroomTabFeature(this)) {
				mTabs.addTabMember(new imiTab.TabMember(TAB_CHATROOM,getString(R.string.tab_chatroom), R.drawable.tab4_normal, R.drawable.tab4_over));
			} else {
				mFlipper.removeViewAt(TAB_CHATROOM);
			}
			// Clicking a tab shows the flipper child at the same index and refreshes it. Later
			// lifecycle, menu and dialog callbacks are forwarded to this mCurView.
			mTabs.setOnTabClickListener(new imiTab.OnTabClickListener() {
				public void onTabClick(int tabId) {
					mCurTabIndex = tabId;
					mFlipper.setDisplayedChild(mCurTabIndex);
					mCurView = (imiLinearLayout) mFlipper.getChildAt(mCurTabIndex);
					mCurView.onUpdate();
				}
			});

			mCurView = (imiLinearLayout) mFlipper.getChildAt(mCurTabIndex);

			// Each tab view gets onCreate once, including hidden ones, because dialogs and
			// onDestroy are later handed to all children.
			for (int i = 0; i < mFlipper.getChildCount(); i++) {
				((imiLinearLayout) mFlipper.getChildAt(i)).onCreate(this);
			}

			mCurView.onUpdate();

			if (Globals.NEED_CHECK_RECOMMEND) {
				checkRecommend();
			}

			// If no bound phone number is stored, PTS is asked for it after 10 s. The
			// GET_BINDPHONE branch of the receiver saves the number when that broadcast arrives.
			if (PreferencesUtils.getPhone(this) == null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						PtsWrapper.getBindPhoneNum();
					}
				}, 10000);
			}
		} else {
			Log.d(TAG, "not isInitialized");
			bReboot = true;
			bRebootByCrash = true;
			finish();
		}
	}

	/**
	 * Swaps the log tab's icons between the new-message pair and the normal pair, then redraws the
	 * tab bar.
	 */
	public void setTabLogNewMessageFlag(boolean newMessage) {
		if (newMessage) {
			mTabs.setTabMember(
					TAB_LOG,
					new imiTab.TabMember(TAB_LOG, getString(R.string.tab_log),
							R.drawable.tab2_new_normal,
							R.drawable.tab2_new_over));
		} else {
			mTabs.setTabMember(
					TAB_LOG,
					new imiTab.TabMember(TAB_LOG, getString(R.string.tab_log),
							R.drawable.tab2_normal,
							R.drawable.tab2_over));
		}
		mTabs.invalidate();
	}

	protected void onRestart() {
		Log.i(TAG, "onRestart");
		mCurView.onRestart();
		super.onRestart();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA", mSpMessageParaInfo);
	}

	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		// Status -3 is set when the user leaves for network settings from dialog 1101. On return
		// the activity finishes with bReboot set, so onDestroy starts the login flow again.
		if (getOnlineStatus() == ONLINE_STATUS_NET_SETTING) {
			bReboot = true;
			mHandler.sendEmptyMessage(MESSAGE_FINISH);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the visible tab view receives results, and super.onActivityResult is not called.
		mCurView.onActivityResult(requestCode, resultCode, data);
	}

	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Drops every pending runnable and message, including the next heartbeat and any delayed
		// re-login or dialog.
		mHandler.removeCallbacksAndMessages(null);

		if (bReboot) {
			Intent intent = new Intent(MainActivity.this,
					LoginProcessActivity.class);
			startActivity(intent);
		}

		// Skipped after the early bail-out in onCreate, since the receiver was never registered
		// and the views never had onCreate called.
		if (bRebootByCrash == false) {
			if (mFlipper != null) {
				for (int i = 0; i < mFlipper.getChildCount(); i++) {
					((imiLinearLayout) mFlipper.getChildAt(i)).onDestroy();
				}
			}
			unregisterReceiver(mIntentReceiver);
		}

		if (wf_lock != null) {
			if (wf_lock.isHeld()) {
				wf_lock.release();
				wf_lock = null;
				Log.i(TAG,"[Wifi][unLock]");
			}
		}
		
		// Unless the app is restarting its login or a forced update is downloading, leaving this
		// screen ends the whole process.
		if ((bForceUpdate == false) && (bReboot == false)) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	public void initHandler() {
		// Messages are ignored once the activity is finishing, so a second MESSAGE_FINISH or a
		// late MESSAGE_LOGOUT does nothing.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (isFinishing() == false) {
					switch (msg.what) {
					case MESSAGE_FINISH:
						Log.i(TAG, "MESSAGE_FINISH,finish mainactivity!!");
						finish();
						break;

					case MESSAGE_LOGOUT:
						Log.i(TAG, "MESSAGE_LOGOUT,finish mainactivity!!");
						PtsWrapper.logout();
						finish();
						break;
					}
				}
			}
		};
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mCurView.onCreateContextMenu(menu, v, menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		mCurView.onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs each time the menu opens, so the recommend item follows the latest value of bRecommend.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (bRecommend) {
			if (menu.findItem(R.id.menuReco) == null) {
				menu.add(0, R.id.menuReco, 0, R.string.menu_imi_recommend)
						.setIcon(R.drawable.menu_reco);
			}
		} else {
			menu.removeItem(R.id.menuReco);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuReco:
			Intent intentReco = new Intent(this, ImiRecommendActivity.class);
			startActivity(intentReco);
			break;
		case R.id.menuProfile:
			Intent intent = new Intent(this, PersonalProfileActivity.class);
			startActivity(intent);
			break;
		case R.id.menuSystemSet:
			Intent system_set = new Intent(this, SystemProfileActivity.class);
			startActivity(system_set);
			break;
		// Resets the cancel flag before showing progress dialog 1300. checkVersionForUpgrade then
		// replaces that dialog with 1301, 1302, 1303 or a toast.
		case R.id.menuUpgrade:
			isUpdateCancel = false;
			showDialog(1300);
			checkVersionForUpgrade();
			break;
		case R.id.menuAbout:
			showDialog(1401);
			break;
		case R.id.menuExit:
			// The usage event is uploaded and pending group invites are rejected before logging
			// out. The logout and finish run 200 ms later through mHandler.
			String mLogOutTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(getApplicationContext(), mLogOutTime,
					"010003", mLogOutTime);
			// upload data before exit
			DataUploadUtils.uploadBeforeExit(getApplicationContext());
			CleanOut();// 离开前拒绝尚未处理的群聊邀请
			mHandler.sendEmptyMessageDelayed(MESSAGE_LOGOUT, 200);
			break;
		default:
		}
		return true;
	}

	/**
	 * Ids handled here: 1064 SMS prompt, 1101 disconnected, 1102 kicked off by a login elsewhere,
	 * 1300 update progress, 1301 forced update, 1302 optional update, 1303 no update, 1401 about.
	 * Any other id goes to the tab views.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1064:
			AlertDialog spMessageDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.prompt_title)
					.setMessage(mSpMessageParaInfo.getPrompt())
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Sends one text message to the phone and body from
									// mSpMessageParaInfo, with no sent or delivery intents.
									SmsManager.getDefault().sendTextMessage(
											mSpMessageParaInfo.getPhone(), null,
											mSpMessageParaInfo.getMessage(),
											null, null);
									Log.i(TAG, "send sp message to"
											+ mSpMessageParaInfo.getPhone()
											+ " content: "
											+ mSpMessageParaInfo.getMessage());
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.dialog_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).setCancelable(true).create();

			spMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "upgradeDialog onDismiss");
				}
			});

			return spMessageDialog;
		case 1101:
			// All three exits clear the reference and tear PTS down; only the settings button
			// keeps the process, by moving to status -3 before opening wireless settings.
			mDialogDisconnected = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.no_connection_prompt))
					.setTitle(getString(R.string.no_connection_title))
					.setPositiveButton(getString(R.string.dialog_btn_network_setting),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mDialogDisconnected = null;
									PtsWrapper.unInitializePts();
									setOnlineStatus(ONLINE_STATUS_NET_SETTING);

									Intent settingIntent = new Intent();
									ComponentName settingComponentName = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									settingIntent.setComponent(settingComponentName);
									startActivity(settingIntent);
								}
							})
					.setNegativeButton(getString(R.string.dialog_btn_quit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mDialogDisconnected = null;
									PtsWrapper.unInitializePts();
									mHandler.sendEmptyMessage(MESSAGE_FINISH);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mDialogDisconnected = null;
							PtsWrapper.unInitializePts();
							mHandler.sendEmptyMessage(MESSAGE_FINISH);
						}
					}).create();

			mDialogDisconnected.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "DIALOG_NETWORK_DISCONNECT onDismiss!!");
					// removeDialog forces a fresh build the next time 1101 is shown, and clearing
					// the field lets the show-once checks pass again.
					removeDialog(1101);
					mDialogDisconnected = null;
				}
			});

			return mDialogDisconnected;
		case 1102:
			Dialog offsiteLoginDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.dialog_msg_exit_by_offsite_login))
					.setTitle(getString(R.string.dialog_title_exit_by_offsite_login))
					.setPositiveButton(getString(R.string.dialog_btn_relogin),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// mHandler runs the finish message only after this click
									// handler returns, so bReboot is already true when finish and
									// onDestroy run, and the login flow is restarted.
									PtsWrapper.unInitializePts();
									mHandler.sendEmptyMessage(MESSAGE_FINISH);
									bReboot = true;
								}
							})
					.setNegativeButton(getString(R.string.dialog_btn_quit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PtsWrapper.unInitializePts();
									mHandler.sendEmptyMessage(MESSAGE_FINISH);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							PtsWrapper.unInitializePts();
							mHandler.sendEmptyMessage(MESSAGE_FINISH);
						}
					}).create();

			return offsiteLoginDialog;
		case 1300:
			ProgressDialog mDialogSearchWaiting = new ProgressDialog(this);
			mDialogSearchWaiting.setMessage(getText(R.string.upgrad_waiting));
			mDialogSearchWaiting.setIndeterminate(true);
			mDialogSearchWaiting.setCancelable(true);
			// Cancelling only sets the flag and removes the dialog; the check thread keeps running
			// but shows nothing when it ends.
			mDialogSearchWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isUpdateCancel = true;
					removeDialog(1300);
				}
			});
			return mDialogSearchWaiting;
		case 1301:
			Dialog forceUpdateDialog = new AlertDialog.Builder(
					this)
					.setTitle(R.string.upgrad_title)
					.setMessage(
							new StringBuilder(getString(R.string.upgrad_must))
									.append(mReleseNote).toString())
					.setPositiveButton(R.string.dialog_btn_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									// Starts the downloader, uploads the exit event and logs out.
									// bForceUpdate then keeps onDestroy from killing the process,
									// so the downloader can continue.
									Intent intent = new Intent(
											MainActivity.this,
											MulThreadDownloader.class);
									intent.putExtra(
											"com.welvidor.imichat.intent.extra.IS_FORCE_UPDATE", true);
									intent.putExtra("com.welvidor.imichat.intent.extra.UPDATE_URL",
											mUpdateApkUrl);
									startActivity(intent);
									String mOutTime = TimeUtils
											.getCurrentDateTimeForUpload();
									DataUploadUtils.uploadData(
											getApplicationContext(), mOutTime,
											"010003", mOutTime);
									// upload data before exit
									DataUploadUtils
											.uploadBeforeExit(getApplicationContext());
									PtsWrapper.logout();
									bForceUpdate = true;
									mHandler.sendEmptyMessage(MESSAGE_FINISH);
								}
							})
					.setNegativeButton(R.string.dialog_btn_quit,
							new DialogInterface.OnClickListener() {
								// Both quitting and cancelling the forced update log out and
								// finish; with bForceUpdate still false, onDestroy then kills the
								// process.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									String mOutTime = TimeUtils
											.getCurrentDateTimeForUpload();
									DataUploadUtils.uploadData(
											getApplicationContext(), mOutTime,
											"010003", mOutTime);
									// upload data before exit
									DataUploadUtils
											.uploadBeforeExit(getApplicationContext());
									PtsWrapper.logout();
									mHandler.sendEmptyMessage(MESSAGE_FINISH);
								}

							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							String mOutTime = TimeUtils
									.getCurrentDateTimeForUpload();
							DataUploadUtils.uploadData(getApplicationContext(),
									mOutTime, "010003", mOutTime);
							// upload data before exit
							DataUploadUtils
									.uploadBeforeExit(getApplicationContext());
							PtsWrapper.logout();
							mHandler.sendEmptyMessage(MESSAGE_FINISH);
						}
					}).create();

			forceUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "upgradeDialog onDismiss");
					dialog.dismiss();
				}
			});

			return forceUpdateDialog;
		case 1302:
			Dialog confirmUpdateDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upgrad_title)
					.setMessage(mReleseNote)
					.setPositiveButton(R.string.dialog_btn_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									// The optional update starts the downloader and leaves this
									// activity running.
									Intent intent = new Intent(
											MainActivity.this,
											MulThreadDownloader.class);
									intent.putExtra(
											"com.welvidor.imichat.intent.extra.IS_FORCE_UPDATE", false);
									intent.putExtra("com.welvidor.imichat.intent.extra.UPDATE_URL",
											mUpdateApkUrl);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.dialog_btn_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}

					}).create();

			confirmUpdateDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Log.d(TAG, "upgradeDialog onDismiss");
						}
					});

			return confirmUpdateDialog;
		case 1303:
			Dialog noUpdateDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.menu_upgrade)
					.setMessage(R.string.upgrad_no)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}

					}).create();

			noUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "noUpdateDialog onDismiss");
				}
			});

			return noUpdateDialog;
		case 1401:
			String s = getString(R.string.about_imi);
			try {
				// Formats the about text with the OS release and this package's version name.
				Dialog about = new AlertDialog.Builder(this)
						.setTitle(R.string.menu_about)
						.setMessage(
								String.format(s, Build.VERSION.RELEASE,
										this.getPackageManager().getPackageInfo("com.welvidor.imichat", 0).versionName))
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				about.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(1401);
					}
				});
				return about;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				break;
			}
		}

		// Lookup order for other ids: the visible tab view first, then every flipper child in
		// index order, then the superclass.
		Dialog d = mCurView.onCreateDialog(id);

		if (d == null) {
			for (int i = 0; i < mFlipper.getChildCount(); i++) {
				d = ((imiLinearLayout) mFlipper.getChildAt(i)).onCreateDialog(id);
				if (d != null) {
					break;
				}
			}
			if (d == null) {
				d = super.onCreateDialog(id);
			}
		}

		return d;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;

		// Back sends the whole task to the background instead of finishing, so the session stays
		// alive. Any other key returns false without calling super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			bHandled = true;
		}
		return bHandled;
	}

	/**
	 * True only when ImiNotification reports this activity as the running one and the given tab is
	 * the one shown.
	 */
	public boolean IsCurFocusTab(int tabId) {
		return (ImiNotification.getRunningActivity() == this) && (mCurTabIndex == tabId);
	}

	/**
	 * Each tick reads status and the unanswered-keepalive count. Below OFF the loop stops without
	 * rescheduling. With fewer than 2 misses and status above OFF, a keepalive is sent if the
	 * network is up. Otherwise the session is torn down, set OFF, and re-logged in when the
	 * network is up. For example, 2 missed replies while ON lead to a teardown. A status already
	 * OFF also takes that path, so a re-login is tried each minute while OFF.
	 */
	private void keepAccessAlive() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Log.d(TAG, "bNetworkAvailable = " + bNetworkAvailable);
				if (getOnlineStatus() < ONLINE_STATUS_OFF) {
					return;
				}

				if ((PtsWrapper.getKeepAliveNoRespCount() < 2) && (getOnlineStatus() > ONLINE_STATUS_OFF)) {

					if (bNetworkAvailable) {
						PtsWrapper.keepAlive(null);
						Log.d(TAG, "keepAccessAlive");
					}
				} else {
					PtsWrapper.unInitializePts();
					Log.d(TAG, "set login status off when keep alive time out!!!!");
					setOnlineStatus(ONLINE_STATUS_OFF);
					Log.d(TAG, "re-login when keepAlive time out!!");
					if (bNetworkAvailable) {
						reLogin();
					}
				}

				// Schedules the next tick; the chain ends when status drops below OFF or when
				// onDestroy clears mHandler.
				keepAccessAlive();
			}
		}, IMICHAT_ACCESS_HEART_BEAT);
	}

	/**
	 * PTS is initialized only if needed. The host lookup is blocking network work, so it runs on a
	 * new thread. A lookup failure shows the disconnect dialog. Success hands the login call back
	 * to the UI thread. The outcome arrives later as the LOGIN broadcast.
	 */
	private void reLogin() {
		if (PtsWrapper.isInitialize() == false) {
			boolean bCPUOK = SystemUtils.isCPUFreqOK();
			boolean bIsHighSpeed = SystemUtils.isHighSpeedConnection(MainActivity.this);
			PtsWrapper.initializePts(bCPUOK && bIsHighSpeed);
		}

		// Read on the calling thread before the worker starts, then captured by the inner
		// runnables.
		final String mLang = SystemUtils.getLocalLang();

		new Thread() {
			public void run() {
				final String accessIpAddress;
				try {
					accessIpAddress = InetAddress.getByName("p4.chat.example").getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							if (mDialogDisconnected == null) {
								showDialog(1101);
							}
						}
					});
					return;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						PtsWrapper.login(accessIpAddress, "2",
								PreferencesUtils.getUserName(MainActivity.this),
								PreferencesUtils.getToken(MainActivity.this), PreferencesUtils.getImsi(MainActivity.this),
								"mobim-android15-220", "100",
								"303", "6",
								PreferencesUtils.getImei(MainActivity.this), "+8613800100500",
								mLang, 3);
						// Stays LOGIN until the LOGIN broadcast sets ON or ERROR; a connectivity
						// change in this state restarts the attempt.
						setOnlineStatus(ONLINE_STATUS_LOGIN);

						// A successful lookup closes any open disconnect dialog; its dismiss
						// listener then removes it and clears mDialogDisconnected.
						if (mDialogDisconnected != null) {
							dismissDialog(1101);
						}
						String mCurrentTime = TimeUtils.getCurrentDateTimeForUpload();
						// The event code uploaded depends on whether the app is running in the
						// background at this moment.
						DataUploadUtils.uploadData(MainActivity.this, mCurrentTime,
								(ImiNotification.isAppRunningBackground() ? "010019" : "010020"), mCurrentTime);
					}
				});
			}
		}.start();
	}

	/**
	 * Sends a GET with the IMSI on a low-priority thread. A reply containing "false" anywhere
	 * hides the menu item, and any other reply shows it. With no IMSI the URL stays empty, new URL
	 * throws, and the exception is only logged, so bRecommend keeps its value.
	 */
	private void checkRecommend() {
		mCheckRecoThread = new Thread() {
			public void run() {
				String reco_addr = "http://cons.chat.example/recommend.do?imsi=%s";
				String url = "";
				if (PreferencesUtils.getImsi(MainActivity.this) != null) {
					url = String.format(reco_addr, PreferencesUtils.getImsi(MainActivity.this));
					Log.i(TAG, "url =" + url.toString());
				}
				InputStream is = null;
				BufferedInputStream bis = null;

				try {
					URL recoURL = new URL(url);
					URLConnection conn = recoURL.openConnection();
					HttpURLConnection httpUrlConn = (HttpURLConnection) conn;

					httpUrlConn.setDoOutput(true);
					httpUrlConn.setDoInput(true);
					httpUrlConn.setUseCaches(false);
					httpUrlConn.setRequestMethod("GET");
					httpUrlConn.setConnectTimeout(10 * 1000);
					httpUrlConn.setReadTimeout(10 * 1000);
					httpUrlConn.connect();

					is = httpUrlConn.getInputStream();

					bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(150);

					int current = 0;

					// Reads the reply one byte at a time into a growable buffer starting at 150
					// bytes, then decodes it with the platform charset.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					String content = new String(baf.toByteArray());

					if (content.trim().contains("false")) {
					    Log.i(TAG, "1240 bRecommend:false");
						mCheckRecoHandler.sendEmptyMessage(NO_RECO);
					} else {
					    Log.i(TAG, "1237 bRecommend:true");
						mCheckRecoHandler.sendEmptyMessage(IS_RECO);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (bis != null) {
							bis.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};

		mCheckRecoThread.setPriority(Thread.MIN_PRIORITY);
		mCheckRecoThread.start();
	}

	/**
	 * The reply must start with "true" and is split on ';'. Field 1 equal to "true" selects the
	 * forced dialog 1301, field 2 is the APK URL, and field 4, if present, is the URL-decoded
	 * release note. For example, "true;false;U;x;N" gives URL "U", note "N" and dialog 1302. A
	 * reply that starts with "true" but has fewer than three fields posts nothing.
	 */
	private void checkVersionForUpgrade() {
		Log.d(TAG, "checkVersionForUpgrade! ");

		mUpdateCheckThread = new Thread() {
			public void run() {
				// Falls back to "1.0" if this package's info cannot be read.
				String strVersion = "1.0";
				try {
					strVersion = getPackageManager().getPackageInfo(
							"com.welvidor.imichat", 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				try {
					final String update_addr = "http://update.chat.example/android?version=%s&platform=android_v%s&modelNumber=%s&buildNumber=%s&imei=%s&imsi=%s&DHID=%s&DCID=%s&DPID=%s&LOCA=%s&NET=%s&devtype=%s&resolution=%s";
					String url = String.format(
							update_addr,
							strVersion,
							SystemUtils.getSDKVersion(),
							SystemUtils.getModelNumber(),
							SystemUtils.getBuildNumber(),
							PreferencesUtils.getImei(MainActivity.this),
							PreferencesUtils.getImsi(MainActivity.this),
							"100", "303",
							"6", SystemUtils.getSysLang(),
							SystemUtils
									.getNetworkTypeForUpdate(MainActivity.this),
							"phone",
							SystemUtils
									.getDeviceResulotion(MainActivity.this));
					Log.d(TAG, "CHECK_VERSION_REQ: " + url);

					URL updateURL = new URL(url);
					URLConnection conn = updateURL.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.connect();

					InputStream is = conn.getInputStream();

					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(150);

					try {
						for (int current = 0; (current = bis.read()) != -1;) {
							baf.append((byte) current);
						}
					} finally {
						bis.close();
					}

					final String content = new String(baf.toByteArray());
					Log.d(TAG, "CHECK_VERSION_RSP: " + content);
					if ((content != null) && (content.startsWith("true"))) {
						final String[] arr = content.split(";");

						if ((arr != null) && (arr.length > 2)) {
							mUpdateApkUrl = arr[2];
							if (arr.length >= 5) {
								mReleseNote = URLDecoder.decode(arr[4]);
							} else {
								mReleseNote = "";
							}

							runOnUiThread(new Runnable() {
								public void run() {
									// Skipped if the activity is finishing or the user cancelled
									// progress dialog 1300.
									if (isFinishing() == false
											&& isUpdateCancel == false) {
										dismissDialog(1300);
										if (arr[1] != null
												&& arr[1].equals("true")) {
											showDialog(1301);
										} else {
											showDialog(1302);
										}
									}
								}
							});
						}
					} else {
						// Any reply that does not start with "true" is shown as "no update
						// available".
						runOnUiThread(new Runnable() {
							public void run() {
								if (isFinishing() == false
										&& isUpdateCancel == false) {
									dismissDialog(1300);
									showDialog(1303);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "Update Request Failed");
					// A network or parse failure closes the progress dialog and shows the
					// no-connection toast instead.
					runOnUiThread(new Runnable() {
						public void run() {
							if (isFinishing() == false
									&& isUpdateCancel == false) {
								dismissDialog(1300);
								Toast.makeText(MainActivity.this, R.string.no_connection_prompt, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		};
		mUpdateCheckThread.start();
	}

	/**
	 * Every status below LOGIN (OFF, error, exit, settings) broadcasts ACCESS_DISCONNECT, even
	 * when the status was already one of them, so repeated calls send repeated broadcasts.
	 */
	private void setOnlineStatus(int onlineStatus) {
		Log.i(TAG, "PreOnlineStatus  = " + mOnlineStatus);
		Log.i(TAG, "setOnlineStatus  = " + onlineStatus);
		mOnlineStatus = onlineStatus;

		if (onlineStatus < ONLINE_STATUS_LOGIN) {
			Intent intent = new Intent("com.welvidor.imichat.intent.action.ACCESS_DISCONNECT");
			sendBroadcast(intent);
		}
	}

	private int getOnlineStatus() {
		return mOnlineStatus;
	}
	
	/**
	 * If a group invite is still pending, it is rejected with the same code 2 used for a busy
	 * rejection; the static field itself is left as it is.
	 */
	private void CleanOut()// 离开前拒绝尚未处理的群聊邀请
	{
		Log.d("MainActivity", "CleanOut() ------ MainActivity.java");
		if (mGroupchatInvitationInfo != null)// 在登出或退出时，已经收到群聊邀请，但未选择，
												// 需通知pts拒绝该群聊。
		{
			Log.d("MainActivity",
					"CleanOut() ------ mGroupchatInvitationInfo!=null");
			PtsWrapper.rejectGroupChatSession(
					mGroupchatInvitationInfo.hostid,
					mGroupchatInvitationInfo.sid,
					2);
			Log.d("MainActivity",
					"CleanOut() ------reject session. hostid = "
							+ mGroupchatInvitationInfo.hostid);
			Log.d("MainActivity", "CleanOut() ------reject session. sid = "
					+ mGroupchatInvitationInfo.sid);
		}
	}
}
