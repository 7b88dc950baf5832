/*
 * Runs a chat window with one buddy: it turns picked or camera images into picture messages, sends
 * text by peer-to-peer message, chat message or SMS, builds ChatMessage rows for the list adapter,
 * and stores outgoing messages and sessions through mIChatService. Picture picking is a chain of
 * activity results: request 0 resolves the chosen file and opens ShowImageActivity as request 1,
 * whose confirmation sends the picture, while request 2 sends a camera shot directly. The
 * lifecycle methods pair up: onResume takes the wake lock and keyguard lock and resumes video, and
 * onStop releases them, stops playback and recording, and cancels timers so the next onResume
 * starts clean.
 */
package com.welvidor.imichat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.entity.ChatSession;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PicThumb;
import com.welvidor.imichat.util.ProPicFile;
import com.welvidor.imichat.util.TimeComparator;
import com.welvidor.imichat.util.TimeUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

/**
 * Also registered as the video event listener on every onResume, so video callbacks reach this
 * instance while it is in the foreground.
 */
public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, AdapterView.OnItemClickListener,
		PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {

	private IChatService mIChatService;

	private String mBuddyNickName;		//用户昵称
	private String mBuddyUserName;		//用户name
	/**
	 * Stays -1 until a buddy is assigned; it is copied into every message and session built here.
	 */
	private int mBuddyId = -1;			//用户id
	private String mBuddyPhone;			//用户手机

	/**
	 * Holds the id most recently taken from getNextMsgId; it is overwritten by each text or
	 * picture send.
	 */
	private int mMsgId;

	/**
	 * When true, type-1 text goes out through sendP2pMsg with a pending state, and sent text is
	 * written to the message and session store; when false, neither happens.
	 */
	private boolean isNewUserName = true;

	/**
	 * Set true in onStop and cleared in onResume.
	 */
	private boolean isOnStop = false;

	private boolean isTranscriptMode = true;

	/**
	 * Set to 0 in onResume to collapse the video wait hint to zero height.
	 */
	private int textHeight;

	private RelativeLayout chat_video_hint;
	private LinearLayout chat_video_linear;
	private LinearLayout chat_relative3;
	private TextView avwaithint;
	private EditText textView;
	// 拍照和发图片 操作后 返回的URI
	private Uri uri;
	// 拍照和发图片 操作后 返回的文件
	private File file;
	// 用于判断video是否开启
	private boolean isVideo = false;
	/**
	 * Reset to true, together with clickTime, whenever onStop cancels clickTimer, so a pending
	 * timer cannot leave the control disabled.
	 */
	private boolean clickable = true;
	private boolean isNeedAudio = false;
	/**
	 * When true, onResume skips taking the wake lock and keyguard lock and the timestamp reset.
	 */
	private boolean isNetworkDisconnected = false;

	private int clickTime;
	private Timer clickTimer;

	private Timer chatAudiClickableTimer;
	private boolean chatAudiClickable = true;

	private PowerManager.WakeLock mWakelock = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	/**
	 * Both operation times are reset to the current time on each resume that takes the locks.
	 */
	private long mLatestUserOPerationTime;
	private long mVideoLatestUserOPerationTime;

	private SmsManager smsMgr;

	private InputMethodManager imm;
	private Camera mCamera;
	private ChatMessageList2Adapter mMessageAdapter;

	Timer timer;
	
	/**
	 * Wall-clock millis at which the latest picture upload thread was started.
	 */
	long uptmr;

	private LinearLayout audio_image;
	boolean isRecording = false;
	private ListView mList;

	/**
	 * Cleared in onStop together with stopping mMediaPlayer.
	 */
	private String currentPlaying = "";

	private boolean isAudioRecordOn = false;

	private MediaPlayer mMediaPlayer = null;
	/**
	 * True while an upload started by SendPicMsg is running; further pictures are queued instead
	 * of starting another thread.
	 */
	private boolean isuploadingpic = false;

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


}
