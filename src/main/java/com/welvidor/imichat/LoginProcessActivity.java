/*
 * Start-up screen that takes the user from a cold start to a logged-in session. If the protocol
 * library is already initialized, it goes straight to MainActivity; otherwise it registers a
 * receiver for the register, login and SP-message broadcasts and calls startLogin. startLogin
 * checks the network, initializes PtsWrapper, arms a 30-second timeout and resolves the server
 * host on a worker thread. registerOrLogin then either registers, when no username or token is
 * stored, and logs in from the REGED reply, or logs in directly. bWaiting gates every reply and
 * failure so that only the first outcome counts. Failures shut the library down and show a retry
 * dialog, and success calls enterApp unless an SP-message prompt is open.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.SpMessageParaInfo;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 启动界面：初始化协议库，没有账号时先注册，再登录，然后进入引导或主界面
 */
public class LoginProcessActivity extends Activity {
	private static final String TAG = "LoginProcessActivity";

	// 注册或登录等待应答的时间
	private static final int LOGIN_TIMEOUT = 30 * 1000;

	private TextView mTipView;
	private Handler mHandler = new Handler();
	/**
	 * Resolved server address, set before registerOrLogin and used by both register and login.
	 */
	private String mAccessIpAddress;
	private SpMessageParaInfo mSpMessageParaInfo;

	// 本界面已开始登录(已注册广播)
	private boolean bLogining = false;
	// 正在等待服务器地址、注册或登录的应答
	private boolean bWaiting = false;
	/**
	 * Set on login success; it stops onDestroy from shutting the library down and lets the SP
	 * dialog's dismissal enter the app.
	 */
	private boolean bLoginSuccess = false;
	/**
	 * True while the SP-message dialog is showing or is being restored; while set, a successful
	 * login waits for the dialog to close.
	 */
	private boolean bSpPrompting = false;

	private Runnable mTimeoutTask = new Runnable() {
		public void run() {
			// Shows the timeout dialog unless the wait already ended, because loginFailed returns
			// early when bWaiting is false.
			loginFailed(1067);
		}
	};

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, intent.toString());

			if ("com.welvidor.imichat.intent.action.REGED".equals(action)) {
				// Replies that arrive after a timeout, a failure or leaving the screen are
				// ignored.
				if (!bWaiting) {
					return;
				}
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", 0);

				if (result == 1) {
					PreferencesUtils.setUserName(context,
							intent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME"));
					PreferencesUtils.setToken(context,
							intent.getStringExtra("com.welvidor.imichat.intent.extra.EXTRA_TOKEN"));
					// 首次注册，进入主界面后导入联系人
					PreferencesUtils.setValue(context, "isRegister", 1);
					// login re-arms the timeout, so the login step gets its own full 30 seconds
					// after registering.
					login();
				} else {
					Log.e(TAG, "register fail");
					loginFailed(1068);
				}
			} else if ("com.welvidor.imichat.intent.action.LOGIN".equals(action)) {
				if (!bWaiting) {
					return;
				}
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", 0);

				if (result == 1) {
					// The wait is ended before anything else so a pending timeout or late failure
					// cannot show a dialog over a successful login.
					bWaiting = false;
					mHandler.removeCallbacks(mTimeoutTask);
					bLoginSuccess = true;

					// reportBandwidth is called only when both the CPU check and the
					// connection-speed check pass.
					if ((SystemUtils.isCPUFreqOK()) && (SystemUtils.isHighSpeedConnection(context))) {
						PtsWrapper.reportBandwidth(2);
					}

					// When the SP prompt is open, entering the app is left to that dialog's
					// dismiss listener.
					if (!bSpPrompting) {
						enterApp();
					}
				} else {
					Log.e(TAG, "login fail, error id = "
							+ intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", -1));
					loginFailed(1068);
				}
			} else if ("com.welvidor.imichat.intent.action.SP_MSG_PARA".equals(action)) {
				if (SystemUtils.hasSMSFeature(context) && !isFinishing()) {
					// The info must be stored before showDialog, because onCreateDialog reads it
					// to build dialog 1064.
					mSpMessageParaInfo = (SpMessageParaInfo) intent
							.getParcelableExtra("com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA");
					bSpPrompting = true;
					showDialog(1064);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// The SP info is read back first so that a recreated dialog 1064 has its data and
		// bSpPrompting keeps enterApp deferred.
		if (savedInstanceState != null) {
			mSpMessageParaInfo = (SpMessageParaInfo) savedInstanceState
					.getParcelable("com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA");
			bSpPrompting = mSpMessageParaInfo != null;
		}
		super.onCreate(savedInstanceState);

		// 已登录(如从通知栏进入)时直接回到主界面
		if (PtsWrapper.isInitialize()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.logining);
		mTipView = (TextView) findViewById(R.id.logining_tip_textview);
		final ImageView animView = (ImageView) findViewById(R.id.logining_anim_imgview);
		animView.setBackgroundDrawable(getResources().getDrawable(R.anim.logining_anim));
		animView.post(new Runnable() {
			public void run() {
				((AnimationDrawable) animView.getBackground()).start();
			}
		});

		// The library gets the application context before startLogin calls into it.
		PtsWrapper.setContext(getApplicationContext());

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welvidor.imichat.intent.action.REGED");
		filter.addAction("com.welvidor.imichat.intent.action.LOGIN");
		filter.addAction("com.welvidor.imichat.intent.action.SP_MSG_PARA");
		SystemUtils.registerReceiver(this, mIntentReceiver, filter);
		// Marks the receiver as registered; the early-return path above never sets it, so
		// onDestroy does not unregister there.
		bLogining = true;

		startLogin();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (bSpPrompting) {
			outState.putParcelable("com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA",
					mSpMessageParaInfo);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Removing the timeout keeps it from firing against a destroyed activity.
		mHandler.removeCallbacks(mTimeoutTask);

		if (bLogining) {
			unregisterReceiver(mIntentReceiver);
			// 未登录成功就离开时关闭协议库，下次启动重新登录
			if (!bLoginSuccess) {
				bWaiting = false;
				PtsWrapper.unInitialize();
			}
		}
	}

	private void startLogin() {
		mTipView.setText(R.string.Login_process_init);
		// Without a network the dialog is shown directly; bWaiting stays false and no timeout is
		// armed.
		if (!SystemUtils.hasActiveNetwork(this)) {
			showDialog(1060);
			return;
		}

		// After loginFailed has called unInitialize, a retry through this method initializes the
		// library again.
		if (PtsWrapper.isInitialize() == false) {
			boolean bCPUOK = SystemUtils.isCPUFreqOK();
			boolean bIsHighSpeed = SystemUtils.isHighSpeedConnection(this);
			SessionManager.init();
			PtsWrapper.initialize(bCPUOK && bIsHighSpeed);
		}

		bWaiting = true;
		// This first timeout covers host resolution and registration.
		mHandler.postDelayed(mTimeoutTask, LOGIN_TIMEOUT);

		// 解析服务器地址不能在主线程进行
		new Thread() {
			public void run() {
				String address = null;
				try {
					// A lookup failure leaves address null, which is reported as a connection
					// failure on the UI thread.
					address = InetAddress.getByName("p4.chat.example").getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

				final String ipAddress = address;
				runOnUiThread(new Runnable() {
					public void run() {
						// The result is dropped if a timeout or onDestroy ended the wait while the
						// lookup ran.
						if (!bWaiting) {
							return;
						}
						if (ipAddress == null) {
							loginFailed(1068);
						} else {
							mAccessIpAddress = ipAddress;
							registerOrLogin();
						}
					}
				});
			}
		}.start();
	}

	private void registerOrLogin() {
		// IMSI and IMEI are saved first because register and login read them back from
		// preferences.
		PreferencesUtils.setImsi(this, SystemUtils.getImsi(this));
		PreferencesUtils.setImei(this, SystemUtils.getImei(this));

		// A missing username or token triggers registration; the REGED handler stores both and
		// then calls login.
		if (PreferencesUtils.getUserName(this) == null
				|| PreferencesUtils.getToken(this) == null) {
			mTipView.setText(R.string.Login_process_register);
			boolean ret = PtsWrapper.register(mAccessIpAddress,
					"100", "303", "6",
					PreferencesUtils.getImsi(this), PreferencesUtils.getImei(this),
					"+8613800100500", SystemUtils.getLocalLang(), 3);
			// A false return means the request was not sent, so no REGED broadcast will come.
			if (!ret) {
				loginFailed(1068);
			}
		} else {
			login();
		}
	}

	private void login() {
		// Removing before posting restarts the 30-second window instead of stacking a second
		// timeout.
		mHandler.removeCallbacks(mTimeoutTask);
		mHandler.postDelayed(mTimeoutTask, LOGIN_TIMEOUT);
		mTipView.setText(R.string.login_process_start);

		boolean ret = PtsWrapper.login(mAccessIpAddress, "2",
				PreferencesUtils.getUserName(this),
				PreferencesUtils.getToken(this), PreferencesUtils.getImsi(this),
				"mobim-android15-220", "100",
				"303", "6",
				PreferencesUtils.getImei(this), "+8613800100500",
				SystemUtils.getLocalLang(), 3);
		if (!ret) {
			loginFailed(1068);
		}
	}

	/**
	 * The bWaiting guard lets only the first failure act; for example, a timeout that fires after
	 * a failed login returns here without a second dialog.
	 */
	private void loginFailed(int dialogId) {
		if (!bWaiting) {
			return;
		}
		bWaiting = false;
		mHandler.removeCallbacks(mTimeoutTask);
		// Shutting the library down makes the next startLogin initialize it afresh.
		PtsWrapper.unInitialize();

		if (!isFinishing()) {
			showDialog(dialogId);
		}
	}

	private void enterApp() {
		Intent intent;
		// isRegister is set to 1 only by a successful registration, so a new account sees
		// GuideActivity and a returning one sees MainActivity.
		if (PreferencesUtils.getIntValue(this, "isRegister", 0) == 1) {
			intent = new Intent(this, GuideActivity.class);
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Dialog ids are 1060 for no network, 1067 for timeout, 1068 for register or login failure and
	 * 1064 for the SP-message prompt.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1060:
			return createRetryDialog(id, R.string.no_connection_title,
					R.string.no_connection_prompt);
		case 1067:
			return createRetryDialog(id, R.string.prompt_title,
					R.string.message_prompt_connection_timeout);
		case 1068:
			return createRetryDialog(id, R.string.prompt_title,
					R.string.message_prompt_connecting_failure);
		case 1064:
			AlertDialog spMessageDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.prompt_title)
					.setMessage(mSpMessageParaInfo.getPrompt())
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The text goes to the phone number in the SP info with no
									// sent or delivery callbacks.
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
					// Removing the dialog makes a later prompt rebuild it with new SP info rather
					// than reuse the old text.
					removeDialog(1064);
					bSpPrompting = false;
					// 登录已成功时，提示处理完再进入
					if (bLoginSuccess) {
						enterApp();
					}
				}
			});

			return spMessageDialog;
		}
		return super.onCreateDialog(id);
	}

	// 重试或退出
	private Dialog createRetryDialog(final int id, int titleId, int messageId) {
		// Retry removes the dialog so a new failure rebuilds it; quit and cancel finish the
		// activity, and onDestroy then shuts down the unfinished login.
		return new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_btn_relogin,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								removeDialog(id);
								startLogin();
							}
						})
				.setNegativeButton(R.string.dialog_btn_quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								removeDialog(id);
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(id);
						finish();
					}
				}).create();
	}
}
