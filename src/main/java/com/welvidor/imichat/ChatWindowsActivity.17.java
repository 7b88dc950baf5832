/*
 * Holds the helper types of a chat window activity. Worker runnables record voice, upload and
 * download files, look up a position and wait on a timeout. Each of them reports back by posting
 * numbered messages with Bundle data to mHandler. A text watcher sends typing-state flags through
 * PtsWrapper and turns typed text into emotion spans. A dialog listener adds the buddy to a black
 * list, and a one-shot timer hides an ad banner after ten seconds. Fields such as isRecording,
 * mWaitStatus and downtmr are written on one thread and read on another.
 */
package com.welvidor.imichat;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.madhouse.android.ads.AdView;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.protocol.ChatroomMessageInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DownLoadFile;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.UpLoadFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements many listener interfaces so the activity itself can be passed as the callback for
 * keys, touches, clicks, list items, scrolling, surfaces and PtsWrapper message and video events.
 */
public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, View.OnKeyListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnTouchListener {

	private LinearLayout adLayout;
	private Timer adTimer;

	private String message;

	
	private EditText textView;

	private LinearLayout audio_image;

	Location mLocation;
	private String mBuddyUserName;
	/**
	 * Typing flags are sent only when isContactsBuddy is false or isBuddy is true; see Watcher.
	 */
	private boolean isContactsBuddy = false;
	private boolean isBuddy = false;
	/**
	 * Cleared when the input box empties; while it stays false, every non-empty edit sends typing
	 * flag 1 again.
	 */
	private boolean isInput = false;

	/**
	 * Stays -1 until a buddy id is assigned, and is passed unchanged to setBlockBuddy.
	 */
	private int mBuddyId = -1;

	private IBuddyService mIBuddyService;
	private Handler mHandler;
	/**
	 * WaitThread keeps polling only while this equals the status it was built with, so changing it
	 * ends a pending wait.
	 */
	private int mWaitStatus;
	private Message audioMessage;
	AudioRecord audioRecord = null;
	int recBufSize;
	/**
	 * Checked by RecordPlayThread on each loop pass; setting it false from another thread ends
	 * recording and starts the file finishing steps.
	 */
	boolean isRecording = false;
	/**
	 * All are System.currentTimeMillis stamps: the first two bracket a recording, and downtmr is
	 * set when a download starts.
	 */
	long audiorecordstarttmr, audiorecordendtmr, downtmr;

	private int inputType = 0; // 0：输入完毕，1：正在输入，2：正在说话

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
					adLayout.setVisibility(LinearLayout.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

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

	public class CellIDInfo {
		public int cellId; // Cell Id

		public int locationAreaCode;// Location area code

		public String mobileCountryCode;// Mobile Country Code

		public String mobileNetworkCode;// Mobile Network Code

		public String radioType;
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
				long audiorecordlast = (long) ((audiorecordendtmr
						- audiorecordstarttmr + 500) / 1000);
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
	 * 添加一个文本改变的监听(EditText)
	 */
	private boolean isTextChange = false;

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
	 * 监听取消按钮事件
	 * 
	 * 
	 */

	class CancelClick implements DialogInterface.OnClickListener {
		/**
		 * Id of the dialog to remove; removeDialog drops it, so it is built again the next time it
		 * is shown.
		 */
		int id;

		public CancelClick(int id) {
			this.id = id;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			removeDialog(id);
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
	 * Starts the animation from the timer thread and then cancels itself, so even a repeating
	 * schedule runs it only once.
	 */
	public class AniTimerTask extends TimerTask {

		AnimationDrawable animation;

		public AniTimerTask(AnimationDrawable animation) {
			this.animation = animation;
		}

		@Override
		public void run() {
			animation.start();
			cancel();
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
	 * 为输入框加入点击范围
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

}
