/*
 * Connects the app to a native chat and calling library. Static wrapper methods forward requests
 * to native functions, and the single callback method turns each native event code into an Android
 * broadcast or a listener call. Most request wrappers return false without calling native code
 * until bInited is set, and keepAlive and sendRpt also need bLogonSuccess, which only the logon
 * confirmation sets. callback reads each event's data through the matching native getter and
 * broadcasts through the stored Context, so setContext must run before any callback. Playback uses
 * one shared AudioTrack guarded by trackLock, and recording runs on a worker thread that streams
 * microphone chunks to native code until bRecording is cleared.
 */
package com.welvidor.imichat.protocol;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;

import java.io.File;

public final class PtsWrapper {
	/**
	 * Tag for most log calls in this class; the playback and recorder paths log under their own
	 * literal tags instead.
	 */
	private static String TAG = "PtsJni"; // Java Native Interface
	/**
	 * Created eagerly when the class loads. The constructor is private, so this is the only
	 * instance, and because every field is static the instance carries no state of its own.
	 */
	private static PtsWrapper ref = new PtsWrapper(); // 用于保存实例化对象句柄
	/**
	 * Used for every broadcast in callback and in OnAVChatCloseRelayCall. It stays null until
	 * setContext runs, so a broadcasting callback that arrives earlier throws
	 * NullPointerException.
	 */
	private static Context mContext = null;
	/**
	 * Set from the boolean that start or hot_start returns, and cleared by unInitialize and
	 * unInitializePts. While it is false, most request wrappers return false without reaching
	 * native code.
	 */
	private static boolean bInited = false;
	/**
	 * Volatile because stopRecord writes it on the caller's thread while the recorder thread polls
	 * it in its loop; without volatile the loop might never see the stop. startRecord sets it
	 * before starting the thread, so a second start is refused at once.
	 */
	private static volatile boolean bRecording = false;
	/**
	 * Created by setContext and bound to the Looper of the thread that called it. callback uses it
	 * only to delay the SP_MSG_PARA broadcast when the user is already logged on.
	 */
	private static Handler mHandler;
	/**
	 * True only after a logon confirmation with a positive result. A failed logon and logout clear
	 * it, and while it is false keepAlive and sendRpt refuse to send.
	 */
	private static boolean bLogonSuccess = false;
	// 是否track播放
	private static boolean bTrackPlaying = false, bAudioTogglePaused = false;
	/**
	 * Byte length of one recording chunk. startRecord sets it from AudioRecord.getMinBufferSize,
	 * and the recorder thread copies it once when the thread starts.
	 */
	private static int recordMinLength = 0;
	/**
	 * Counts keepAlive calls since the last reset; login and each keep-alive confirmation set it
	 * back to 0. Example: three keepAlive calls with no confirmation between them leave it at 3.
	 */
	private static int keepAliveNoRespCount = 0;

	/**
	 * Playback track. OnAudioPlayInit creates it, OnPlayPCMSound writes to it, and
	 * OnAudioPlayDeInit stops and releases it and then sets it back to null.
	 */
	private static AudioTrack track = null;
	/**
	 * Held while writing to or releasing track. A release therefore cannot land in the middle of a
	 * write, and a write that comes after a release finds null and is skipped.
	 */
	private static final Object trackLock = new Object();
	/**
	 * Microphone recorder owned by the recorder thread. It is set when the thread creates it and
	 * reset to null after stop and release. startRecord refuses to start while it is non-null.
	 */
	private static AudioRecord record = null;
	/**
	 * Latest payload from the SP_MSG_PARA indication. It is kept in a field so that the delayed
	 * broadcast reads whatever value is current when it runs.
	 */
	private static SpMessageParaInfo mSpMessageParaInfo;

	// 加载库
	static {
		// Loads the library file at a fixed app-data path when that file exists; otherwise it
		// loads the library by name from the system library path. Every native method below
		// depends on one of these loads succeeding before its first call.
		File f = new File("/data/data/com.welvidor.imichat/lib/libIMIChat.so");
		if (f.exists()) {
			Log.d(TAG, "load app lib");
			System.load("/data/data/com.welvidor.imichat/lib/libIMIChat.so");
		} else {
			Log.d(TAG, "load system lib");
			System.loadLibrary("IMIChat");
		}
	}

	/**
	 * Receives the video events that OnInitGraphics, OnLocalFrameUpdate and OnRemoteFrameUpdate
	 * forward; every argument arrives unchanged.
	 */
	public interface VideoEventListener {
		void OnInitGraphics(int sx, int sy, int ex, int ey);

		void OnLocalFrameUpdate(byte[] pRGB, int rgbLength, int width, int height, int offset2, int offset3);

		void OnRemoteFrameUpdate(byte[] pRGB, int rgbLength, int dstX, int dstY, int width, int height);
	}

	/**
	 * Single listener slot. setVideoListener replaces it, and while it is null the graphics and
	 * frame events are dropped.
	 */
	private static VideoEventListener mChatVideoListener = null;

	/**
	 * Receives chatroom messages straight from callback rather than through a broadcast.
	 */
	public interface MessageEventListener {
		void onRecvMessage(ChatroomMessageInfo message);
	}

	/**
	 * Single slot set by setMessageListener. While it is null, chatroom message indications are
	 * only logged and the message is never fetched.
	 */
	private static MessageEventListener mChatMsgListener = null;

	/* 回调命令码 */
	public interface CB_Cmd {
		/**
		 * callback compares cb_command against these values, one switch case per handled code.
		 * Codes that have no case, such as 3, 7, 19 or 66, fall to the default branch and are only
		 * logged as errors.
		 */
		final int IMIWORLD_PROT_PROV_CFM = 0;
		final int IMIWORLD_PROT_LOGON_CFM = 1;
		final int IMIWORLD_PROT_CALL_CFM = 2;
		final int IMIWORLD_PROT_SEARCH_CFM = 3;
		final int IMIWORLD_PROT_LIST_CHANNEL_CFM = 4;
		final int IMIWORLD_PROT_LIST_CHATROOM_CFM = 5;
		final int IMIWORLD_PROT_LIST_MEMBER_CFM = 6;
		final int IMIWORLD_PROT_BIND_CFM = 7;
		final int IMIWORLD_PROT_SET_CFM = 8;
		final int IMIWORLD_PROT_CHANGENICKNAME_CFM = 9;
		final int IMIWORLD_PROT_ACCEPT_CFM = 10;
		final int IMIWORLD_PROT_ACCESS_SEND_CFM = 11;
		final int IMIWORLD_PROT_ACCESS_RECV_IND = 12;
		final int IMIWORLD_PROT_INVITE_IND = 13;
		final int IMIWORLD_PROT_CONTROL_CFM = 14;
		final int IMIWORLD_PROT_HELP_CFM = 15;
		final int IMIWORLD_PROT_GETBINDPHONE_CFM = 16;
		final int IMIWORLD_PROT_QUIT_CFM = 17;
		final int IMIWORLD_PROT_KEEPALIVE_CFM = 18;
		final int IMIWORLD_PROT_CCK_CFM = 19;
		final int IMIWORLD_PROT_RECVCONTROL_IND = 20;
		final int IMIWORLD_PROT_BINDNOTIFY_IND = 21;
		final int IMIWORLD_PROT_GETCHATROOM_MEMBERNUM_CFM = 22;
		final int IMIWORLD_PROT_SET_BLOCK_MEMBER_CFM = 23;
		final int IMIWORLD_PROT_LIST_FRIEND_CFM = 24;
		final int IMIWORLD_PROT_PASSWORD_MODIFY_CFM = 25;
		final int IMIWORLD_PROT_GET_PASSWORD_CFM = 26;
		final int IMIWORLD_PROT_GET_USER_INFO_CFM = 27;
		final int IMIWORLD_PROT_SET_USER_INFO_CFM = 28;
		final int IMIWORLD_PROT_ADD_MEMBER_CFM = 29;
		final int IMIWORLD_PROT_DELETE_MEMBER_CFM = 30;
		final int IMIWORLD_PROT_MEMBER_INVITE_IND = 31;
		final int IMIWORLD_PROT_MEMBER_INVITE_CONFIRM_CFM = 32;
		final int IMIWORLD_PROT_MODIFY_MEMBER_NOTE_CFM = 33;
		final int IMIWORLD_PROT_SEARCH_NICK_ACCOUNT_CFM = 34;
		final int IMIWORLD_PROT_SEARCH_ACCOUNT_CFM = 35;
		final int IMIWORLD_PROT_SET_SERRCH_MASK_FLG_CFM = 36;
		final int IMIWORLD_PROT_ERROR_CFM = 37;
		final int IMIWORLD_PROT_SERRCH_MEMBER_BY_GENDER_CFM = 38;
		final int IMIWORLD_PROT_GET_MISSED_MSG_CFM = 39;
		final int IMIWORLD_PROT_RCV_MISSED_MSG_IND = 40;
		final int IMIWORLD_PROT_RCV_MISSED_RECEIPT_IND = 41;
		final int IMIWORLD_PROT_SET_PAIR_TYPE_CFM = 42;
		final int IMIWORLD_PROT_ACCESS_CHATROOM_RECV_IND = 43;
		final int IMIWORLD_PROT_SEND_INPUT_FLAG_CFM = 44;
		final int IMIWORLD_PROT_INPUT_NOTIFY_IND = 45;
		final int IMIWORLD_PROT_SEND_P2P_MSG_CFM = 46;
		final int IMIWORLD_PROT_P2P_MSG_IND = 47;
		final int IMIWORLD_PROT_SEND_P2P_MSG_READ_RECEIPT_CFM = 48;
		final int IMIWORLD_PROT_P2P_MSG_READ_RECEIPT_NOTIFY_IND = 49;
		final int IMIWORLD_PROT_ONLINE_NOTIFY_IND = 50;
		final int IMIWORLD_PROT_EXIT_IND = 51;
		final int IMIWORLD_PROT_SP_MSG_PARA_IND = 52;
		final int IMIWORLD_PROT_GROUP_CFM = 53;
		final int IMIWORLD_PROT_MODIFY_FRIEND_GROUP_CFM = 54;
		final int IMIWORLD_PROT_GET_GROUP_LIST_CFM = 55;
		final int IMIWORLD_PROT_REPORT_BANDWIDTH_CFM = 56;
		final int IMIWORLD_PROT_GET_REGISTER_USER_CFM = 57;
		final int IMIWORLD_PROT_UPLOAD_ADDRESS_BOOK_CFM = 58;
		final int IMIWORLD_PROT_INTELLIGENT_MATCH_CFM = 59;
		final int IMIWORLD_PROT_VOTE_CFM = 60;
		final int IMIWORLD_PROT_GET_RANDOM_CHATROOM_CFM = 61;
		final int IMIWORLD_PROT_FIND_CFM = 62;
		final int IMIWORLD_PROT_SESSION_IND = 63;
		final int IMIWORLD_PROT_SESSION_EXTEND_IND = 64;
		final int IMIWORLD_PROT_ACCESS_CLOSED_IND = 65;
		final int IMIWORLD_PROT_RELAY_RECV_IND = 66;
		final int IMIWORLD_PROT_RELAY_CLOSED_IND = 67;
		final int IMIWORLD_PROT_RELAY_OK = 68;
		final int IMIWORLD_PROT_GROUP_CALL_IND = 69;
		final int IMIWORLD_PROT_GROUP_INVITE_ACCEPT_CFM = 70;
		final int IMIWORLD_PROT_GROUP_CONTROL_CFM = 71;
		final int IMIWORLD_PROT_GROUP_SEND_MSG_CFM = 72;
		final int IMIWORLD_PROT_GROUP_RECEIVE_MSG_IND = 73;
		final int IMIWORLD_PROT_ACCESS_AUDIO_IND = 74;
		final int IMIWORLD_PORT_ACCESS_ATTACH_CFM = 75;
		final int IMIWORLD_PORT_ACCESS_ATTACH_IND = 76;
		final int IMIWORLD_PORT_ACCESS_MAPPOS_CFM = 77;
		final int IMIWORLD_PORT_ACCESS_MAPPOS_IND = 78;
		final int IMIWORLD_PORT_RCV_MISSED_ATTACH_IND = 79;
		final int IMIWORLD_PROT_RCV_MISSED_MAPPOS_IND = 80;
		final int IMIWORLD_PROT_RCV_CHATROOM_BROADCAST_IND = 81;
		final int IMIWORLD_PROT_SET_USER_PROFILE_CFM = 82;
	}

	/**
	 * Private, so the instance made for getHandle stays the only one.
	 */
	private PtsWrapper() {
		// dummy constructor
	}

	// 通过该函数返回的实例来访问NDK上的方法
	public static PtsWrapper getHandle() {
		// Returns the instance created at class load, so the result is never null.
		return ref;
	}

	public static void setContext(Context context) {
		Log.d(TAG, "-->[initialize]:" + context);
		// Stores the context used for all later broadcasts. new Handler() binds to the calling
		// thread's Looper, so this must run on a thread that has one, such as the main thread. A
		// second call replaces both the context and the handler.
		mContext = context;
		mHandler = new Handler();
	}

	public static boolean isInitialize() {
		return bInited;
	}

	public static void initialize(boolean groupchat_enabled) {
		// bInited takes start's return value. A failed start therefore leaves every guarded
		// wrapper returning false.
		bInited = start(groupchat_enabled);
	}

	public static void unInitialize() {
		// stop's return value is ignored, and bInited is cleared whatever stop reports.
		stop();
		bInited = false;
	}

	public static void initializePts(boolean groupchat_enabled) {
		// Sets the same flag as initialize but through hot_start. The two kinds of start are not
		// tracked separately, so either stop path clears the flag.
		bInited = hot_start(groupchat_enabled);
	}

	public static void unInitializePts() {
		hot_stop();
		bInited = false;
	}

	public static int getKeepAliveNoRespCount() {
		// Only read here. Callers decide how many unanswered keep-alives mean the link is lost.
		Log.d(TAG, "-->[getKeepAliveNoRespCount]:" + keepAliveNoRespCount);
		return keepAliveNoRespCount;
	}

	private static int getOSVersion() {
		return SystemUtils.getSDKVersion();
	}

	public static boolean queryAacpSupportInfo() {
		// Forwards straight to native code, without the bInited check that most wrappers apply.
		return query_aacp_support_info();
	}

	public static int getSessionType() {
		// Also skips the bInited check and returns the native value unchanged.
		return get_session_type();
	}

	public static void OnAVChatCloseRelayCall() {
		// The broadcast has no package set, so any receiver registered for this action gets it.
		// mContext must already be set.
		Intent iIntent = new Intent(
				"com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL");
		mContext.sendBroadcast(iIntent);
	}

	public static void avChatClose() {
		// Passes straight through with no bInited check.
		av_chat_close();
	}

	// ///////////////////////////SoundPlayer////////////////////////////////////////////////////////
	private static int minTrackBuffer;

	public static void AudioDoneNotification() {
		Log.d("TestAudio", "[Sound]: AudioDoneNotification");
		// Tells the native side that playback has finished; there is no bInited check.
		av_audio_play_done();
	}

	private static void OnAudioPlayInit(int channels, int sample_rate,
			int sample_bit) {
		final int nStreamType = AudioManager.STREAM_MUSIC;
		// Only a channel count of exactly 2 selects stereo. Any other count, including 1 or 0,
		// gives mono.
		final int nChannelCfg = (channels == 2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
				: AudioFormat.CHANNEL_CONFIGURATION_MONO;
		// In the same way, only 16 selects 16-bit PCM, and every other width falls back to 8-bit.
		final int nSampleFormat = (sample_bit == 16) ? AudioFormat.ENCODING_PCM_16BIT
				: AudioFormat.ENCODING_PCM_8BIT;
		// Floor of 8192 bytes for the track buffer.
		final int nMinBufSize = 8*1024;

		// getMinBufferSize returns a negative error code for unsupported parameters, and the
		// comparison below then picks the floor. Examples: 4096 becomes 8192, 12288 stays 12288,
		// and -2 becomes 8192.
		minTrackBuffer = AudioTrack.getMinBufferSize(sample_rate, nChannelCfg,
				nSampleFormat);
		int minBuffer = (minTrackBuffer > nMinBufSize) ? minTrackBuffer
				: nMinBufSize;

		Log.d("TestAudio", "[Java][Sound]: OnAudioPlayInit minBuffer = "
				+ minBuffer);

		// Streaming mode, so OnPlayPCMSound pushes data in chunks instead of loading it all at
		// once.
		track = new AudioTrack(nStreamType, sample_rate, nChannelCfg,
				nSampleFormat, minBuffer, AudioTrack.MODE_STREAM);

		if (track == null) {
			Log.e(TAG, "AudioTrack create failed!!!");
		} else {
			// A scale of 1.0 sets both channels to the track's maximum volume.
			float nScale = 1.0f; // 0.1 --> 1.0
			track.setStereoVolume(AudioTrack.getMaxVolume() * nScale,
					AudioTrack.getMaxVolume() * nScale);
			Log.d("TestAudio",
					"[Java][Sound]: onAudioPlayInit minBufSize = "
							+ String.valueOf(minBuffer));
		}
	}

	private static void OnPlayPCMSound(byte[] pPCM, int nLength) {
		Log.d("TestAudio", "[Java][Sound]: OnPlayPCMSound length = "
				+ String.valueOf(nLength));

		// Writes first and then calls play. In stream mode the write blocks until the buffer has
		// room, and calling play on a track that is already playing keeps it playing.
		// bTrackPlaying is set on each write that reaches a live track.
		synchronized (trackLock) {
			// When track is null, because it was never initialised or was already released, the
			// PCM chunk is dropped without any log.
			if (track != null) {
				bTrackPlaying = true;
				track.write(pPCM, 0, nLength);
				track.play();
			}
		}
	}

	private static void OnAudioPlayDeInit() {
		Log.d("TestAudio", "[Java][Sound]: OnAudioPlayDeInit");

		// Stops, releases and nulls the track under the lock. A concurrent OnPlayPCMSound
		// therefore either finishes its write first or finds null afterwards. A second call finds
		// null and does nothing.
		synchronized (trackLock) {
			if (track != null) {
				track.stop();
				track.release();
				track = null;
				bTrackPlaying = false;
			}
		}
	}

	public static boolean startAudioU(String strPeerUser, int seq) {
		// Passes straight to native code with no bInited check and returns its result.
		return do_start_audio_u(strPeerUser, seq);
	}

	// ///////////////////////////SoundPlayer END ////////////////////////////////////////
	// ///////////////////////////SoundRecorder/////////////////////////////////////////
	private static final int recordSampleRate = 8000;

	/**
	 * Body of the recorder thread: it opens the microphone as 8000 Hz mono 16-bit, then reads
	 * chunk after chunk and hands each one to av_audio_record_data_cb until bRecording is cleared,
	 * and finally stops and releases the recorder.
	 */
	private static Runnable mTasks = new Runnable() {
		public void run() {
			final int nChannelCfg = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			final int nSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
			// Copied once at the start, so a later startRecord that changes recordMinLength does
			// not resize this thread's buffer while it runs.
			final int nRecordMinLen = recordMinLength;
			// Mono 16-bit audio at 8000 Hz is 16000 bytes per second, so this gives the chunk's
			// duration in ms. Example: a 640-byte chunk gives 640*1000/16000 = 40 ms.
			final long nWaitInterval = (nRecordMinLen * 1000) / 16000;

			// A single buffer is reused for every read. The same array goes to the native callback
			// each time, so its contents are overwritten on the next iteration.
			byte[] dataRecorded = new byte[nRecordMinLen];
			try {
				// The AudioRecord buffer is exactly one chunk long. An invalid size or
				// configuration throws IllegalArgumentException, and the handler below clears
				// bRecording so that startRecord can try again.
				record = new AudioRecord(MediaRecorder.AudioSource.MIC,
						recordSampleRate, nChannelCfg, nSampleFormat,
						nRecordMinLen);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e(TAG, "[Mii] [Error]: create AudioRecord failed : %d");
				bRecording = false;
				return;
			}
			if (record != null) {
				bRecording = true;

				try {
					// startRecording throws IllegalStateException when the recorder failed to
					// initialise. The handler releases the recorder and resets record and
					// bRecording, so a later startRecord is not blocked by a stale object.
					record.startRecording();
				} catch (Throwable th) {
					th.printStackTrace();
					Log.e("ERROR", th.getMessage());
					record.release();
					record = null;
					bRecording = false;
					return;
				}

				// Runs until stopRecord clears the flag. The flag is checked only between reads,
				// so a stop takes effect once the current read returns.
				while (bRecording) {

					// Blocks until the requested bytes are read. The return value can be smaller
					// than the chunk, or a negative error code on failure.
					final int nActualLen = record.read(dataRecorded, 0,
							nRecordMinLen);
					if (nActualLen == nRecordMinLen) {
						Log.d("Record", String.format(
								"one frame recorded len = %d", nRecordMinLen));
					} else {
						Log.d("Record", "part frame recorded");
					}
					// Every read result goes to native code unchanged, whether full, partial or
					// negative, with 0 as the last argument.
					av_audio_record_data_cb(nActualLen, dataRecorded, 0);
				}
				// Cleanup runs on this thread after the loop, so record becomes null only when the
				// thread is ending. Until then startRecord keeps refusing.
				record.stop();
				record.release();
				record = null;
				dataRecorded = null;
			} else {
				Log.e(TAG, "[Mii] [Error]: record == null!!!");
			}
		}
	};

	/**
	 * synchronized makes the check and set of bRecording atomic across concurrent startRecord
	 * calls; stopRecord does not take this lock.
	 */
	public static synchronized boolean startRecord() {
		Log.d("record", "start recording");

		// Computed before the busy check, so even a refused call overwrites recordMinLength. A
		// thread that is already running keeps its own copy.
		recordMinLength = AudioRecord.getMinBufferSize(recordSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Refused while recording is flagged or while a previous thread still holds record. The
		// second check covers the gap between the flag being cleared and that thread releasing the
		// recorder.
		if (record != null || bRecording) {
			return false;
		} else {
			// The order is flag, then native start with the chunk size, then thread. Native code
			// therefore receives the chunk length before any recorded data arrives.
			bRecording = true;
			av_audio_record_start(recordMinLength);
			new Thread(mTasks).start();
		}
		return true;
	}

	public static void stopRecord() {
		Log.d("record", "stop recording");
		// Clearing the flag only asks the thread to stop after its current read, and the recorder
		// is released later on that thread. The native stop runs immediately, so one last chunk
		// can still reach av_audio_record_data_cb after av_audio_record_stop.
		bRecording = false;
		av_audio_record_stop();
	}

	// ///////////////////////////SoundRecorder END/////////////////////////////////////////////

	public static void setVideoListener(VideoEventListener l) {
		// Replaces any earlier listener; passing null stops delivery of graphics and frame events.
		mChatVideoListener = l;
	}

	protected static void OnInitGraphics(int sx, int sy, int ex, int ey) {
		// The four coordinates are forwarded unchanged. Events that arrive while no listener is
		// set are lost.
		Log.d(TAG, "OnInitGraphics lauched");
		if (mChatVideoListener != null) {
			mChatVideoListener.OnInitGraphics(sx, sy, ex, ey);
		}
	}

	protected static void OnLocalFrameUpdate(byte[] pRGB, int rgbLength,
			int width, int height, int offset2, int offset3) {
		// The RGB array and lengths go to the listener as they are, with no copy made here.
		if (mChatVideoListener != null) {
			mChatVideoListener.OnLocalFrameUpdate(pRGB, rgbLength, width,
					height, offset2, offset3);
		}
	}

	protected static void OnRemoteFrameUpdate(byte[] pRGB, int rgbLength,
			int dstX, int dstY, int width, int height) {
		// Same forwarding for the remote frame, including its destination x and y.
		if (mChatVideoListener != null) {
			mChatVideoListener.OnRemoteFrameUpdate(pRGB, rgbLength, dstX, dstY,
					width, height);
		}
	}

	public static void connectRelay(boolean group_chat) {
		// The native return value is discarded, and there is no bInited check.
		do_connect_relay(group_chat);
	}

	public static void avSetFps(int fps) {
		// Forwards the frame rate as given, with no range check here.
		av_set_fps(fps);
	}

	public static void avPause() {
		// avPause and avResume call native code directly and return nothing.
		av_pause();
	}

	public static void avResume() {
		av_resume();
	}

	public static void setRemoteVideoMode(int mRemoteMode) {
		// The mode integer is passed through unchanged.
		set_remotevideo_mode(mRemoteMode);
	}

	public static void setMessageListener(MessageEventListener l) {
		// Replaces the chatroom message listener; passing null means chatroom messages are no
		// longer fetched.
		mChatMsgListener = l;
	}

	public static boolean register(String ip_addr, String dhid, String dcid,
			String dpid, String imsi, String imei, String smsc,
			String language, int phone_type) {
		// Without initialisation nothing is sent. Otherwise the native result is returned, and the
		// PROV_CFM case of callback broadcasts the registration outcome later.
		if (!bInited) {
			return false;
		}
		return do_prov(ip_addr, dhid, dcid, dpid, imsi, imei, smsc, language,
				phone_type);
	}

	public static boolean register2(String ip_addr, String dhid, String dcid,
			String dpid, String imsi, String imei, String smsc,
			String language, int phone_type, String cfcode) {
		// Same as register but with cfcode as an extra argument at the end.
		if (!bInited) {
			return false;
		}
		return do_prov2(ip_addr, dhid, dcid, dpid, imsi, imei, smsc, language,
				phone_type, cfcode);
	}

	// 正常登陆
	public static boolean login(String ip_addr, String version,
			String username, String token, String imsi, String vid, String dhid,
			String dcid, String dpid, String imei, String smsc, String language,
			int phone_type) {
		boolean ret = false;
		if (bInited) {
			// The keep-alive counter restarts with each login attempt, before the request goes
			// out. bLogonSuccess is not set here; only the LOGON_CFM case of callback sets it, so
			// keepAlive stays refused until that event arrives.
			keepAliveNoRespCount = 0;
			ret = do_login(ip_addr, version, username, token, imsi, vid, dhid,
					dcid, dpid, imei, smsc, language, phone_type);
		}
		return ret;
	}

	public static boolean logout() {
		boolean ret = false;
		if (bInited) {
			// bLogonSuccess is cleared before the native logout, so keep-alive and report calls
			// stop at once. unInitialize then stops the library and clears bInited, after which
			// every guarded wrapper returns false until initialize runs again. The value returned
			// is do_logout's; stop's result is not reported.
			bLogonSuccess = false;
			ret = do_logout();
			unInitialize();
		}
		return ret;
	}

	public static boolean cancelCmd() {
		if (!bInited) {
			return false;
		}
		// Cancels through native code. The three cancel wrappers differ only in the native
		// function they call.
		return do_cancel();
	}

	public static boolean cancelRamdomChatroom() {
		if (!bInited) {
			return false;
		}
		return do_cancel_random_chatroom();
	}

	public static boolean cancelEnterChatroom() {
		if (!bInited) {
			return false;
		}
		return do_cancel_enter_chatroom();
	}

	public static boolean modifyPassword(String password) {
		if (!bInited) {
			return false;
		}
		// The PASSWORD_MODIFY_CFM result is only logged by callback, with no broadcast.
		return do_password_modify(password);
	}

	public static boolean getPassword(String e164) {
		if (!bInited) {
			return false;
		}
		// The reply is read by the GET_PASSWORD_CFM case, which discards the value and broadcasts
		// nothing.
		return do_get_password(e164);
	}

	public static boolean getUserInfo(String strPeerUsername, int nGetImageFlg) {
		if (!bInited) {
			return false;
		}
		// The user data comes back as a GETINFO broadcast, which is sent only when the result is
		// 1.
		return do_get_user_info(strPeerUsername, nGetImageFlg);
	}

	public static boolean setUserInfo(String strUserNick, String strSignature,
			int nSex, int nBirthdayYear, int nBirthdayMonth, int nBirthdayDay,
			int nImageId, String strEmail, int nEmailStatus) {
		if (!bInited) {
			return false;
		}
		// The outcome is broadcast as PERSONALPROFILE_SAVE, with the returned username and
		// signature attached on success.
		return do_set_user_info(strUserNick, strSignature, nSex, nBirthdayYear,
				nBirthdayMonth, nBirthdayDay, nImageId, strEmail, nEmailStatus);
	}

	public static boolean setUserProfile(int type, int value) {
		if (!bInited) 
			return false;
		// The number is converted with String.valueOf, so 25 is sent as "25". Both overloads end
		// in the same native call.
		return do_set_user_profile(type, String.valueOf(value));
	}
	
	public static boolean setUserProfile(int type, String value) {
		if (!bInited) 
			return false;
		// The confirmation is broadcast as SET_USER_PROFILE, with the returned value attached only
		// on success.
		return do_set_user_profile(type, value);
	}

	public static boolean keepAlive(String cellid) {
		// Counted before the guard, so attempts made while not initialised or not logged on still
		// raise the counter; only login and KEEPALIVE_CFM reset it. Example: two refused calls and
		// one sent call leave it at 3 until a confirmation arrives.
		keepAliveNoRespCount++;
		if (!bInited || !bLogonSuccess) {
			return false;
		}
		return do_keep_alive(cellid);
	}

	public static boolean sendRpt(String cellid) {
		// Needs both initialisation and a successful logon, like keepAlive, but does not touch the
		// counter.
		if (!bInited || !bLogonSuccess) {
			return false;
		}
		return do_send_rpt(cellid);
	}

	public static boolean searchWithAccount(String strSearchWith) {
		if (!bInited) {
			return false;
		}
		// The result comes back as an ordered SEARCH_ACCOUNT_DONE broadcast holding at most one
		// match, wrapped in an array.
		return do_search_with_account(strSearchWith);
	}

	public static boolean searchWithNickname(String strSearchWith) {
		if (!bInited) {
			return false;
		}
		// Matches come back as SEARCH_NICK_DONE under SEARCH_DATA; a failure forwards cmd_result
		// together with ERROR_ID.
		return do_search_with_nickname(strSearchWith);
	}

	public static boolean searchWithGender(int nGender) {
		if (!bInited) {
			return false;
		}
		// Answered with SEARCH_GENDER_DONE, using the same SEARCH_DATA key as the other searches.
		return do_search_with_gender(nGender);
	}

	public static boolean intelligentMatch() {
		if (!bInited) {
			return false;
		}
		// Answered with INTELLIGENT_MATCH_DONE, using the same SEARCH_DATA key as the searches.
		return do_intelligent_match();
	}

	public static boolean setSearchMaskStatus(int nSearchMask) {
		if (!bInited) {
			return false;
		}
		// The confirmation is only logged by callback.
		return do_set_search_mask_status(nSearchMask);
	}

	public static boolean addMember(String strSearchId, String strSubject,
			String strNote) {
		if (!bInited) {
			return false;
		}

		// The confirmation, ADD_MEMBER_CFM, carries the peer data whether or not the request
		// succeeded.
		return do_add_member(strSearchId, strSubject, strNote);
	}

	public static boolean comfirmMemberInvition(int sid,
			String strPeerUsername, String strPeerNickname, int nAnswer) {
		if (!bInited) {
			return false;
		}
		// The confirmation is broadcast with RESULT only; the returned peer names are only logged.
		return do_member_invition_comfirm(sid, strPeerUsername,
				strPeerNickname, nAnswer);
	}

	public static boolean deleteMember(String strPeerUserID) {
		if (!bInited) {
			return false;
		}
		// On success the broadcast carries the deleted member's user name, read back from native
		// code.
		return do_delete_member(strPeerUserID);
	}

	public static boolean getFriendList() {
		if (!bInited) {
			return false;
		}
		// The list may arrive in several broadcasts; HAS_CONTINUE_DATA tells a receiver whether
		// more pages follow.
		return do_get_friend_list();
	}

	public static boolean setBlockMember(String strPeerUserID, int nBlock) {
		if (!bInited) {
			return false;
		}
		// The confirmation is broadcast as SET_BLOCK_MEMBER_DONE with RESULT 1 or 0.
		return do_set_block_member(strPeerUserID, nBlock);
	}

	public static boolean modifyMemberNote(String strPeerUserID,
			String strModifyNote) {
		if (!bInited) {
			return false;
		}
		// The confirmation is broadcast as MODIFY_MEMBER_NOTE_DONE with RESULT 1 or 0.
		return do_modify_member_note(strPeerUserID, strModifyNote);
	}

	public static boolean sendInputFlag(String strPeerUserID, int intFlag) {
		if (!bInited) {
			return false;
		}
		Log.d(TAG, "send input flag");
		// The confirmation is broadcast as SEND_INPUT_FLAG with RESULT 1 or 0.
		return do_send_input_flag(strPeerUserID, intFlag);
	}

	public static boolean sendP2pMsg(String strPeerUserID, String strMsg,
			int intMsgId) {
		if (!bInited) {
			return false;
		}
		// The confirmation, CHAT_P2P_MSG_DONE, carries a message id read back from native code,
		// and RESULT is 1, 6 or 0.
		return do_send_p2p_msg(strPeerUserID, strMsg, intMsgId);
	}

	public static boolean sendP2pMsgReadReceipt(String strPeerUserID,
			int intSn) {
		if (!bInited) {
			return false;
		}
		// The confirmation for this receipt is only logged by callback.
		return do_send_p2p_msg_read_receipt(strPeerUserID, intSn);
	}

	public static boolean getMissedMessage() {
		if (!bInited) {
			return false;
		}
		// Missed items arrive later as separate RCV_MISSED_* indications; the GET_MISSED_MSG_CFM
		// itself is only logged.
		return do_get_missed_message();
	}

	public static boolean bindPhone(String strUsername, String strBindPhone) {
		if (!bInited) {
			return false;
		}
		// No case in callback handles the bind confirmation, so its code reaches the default
		// branch.
		return do_bind_phone_with_username(strUsername, strBindPhone);
	}

	public static boolean getBindPhoneNum() {
		if (!bInited) {
			return false;
		}
		// On success the reply carries the bound number under BINDPHONE_NUM.
		return do_get_bind_phone();
	}

	public static boolean reportBandwidth(int nType) {
		if (!bInited) {
			return false;
		}
		// The confirmation forwards the raw cmd_result as RESULT.
		return do_report_bandwidth(nType);
	}

	public static boolean getRegisterUser() {
		if (!bInited) {
			return false;
		}
		return do_get_register_user();
	}

	public static boolean uploadAddressBook(AddressBookInfo[] arrayInfo) {
		if (!bInited) {
			return false;
		}
		// The array is passed as is, and the confirmation forwards the raw cmd_result.
		return do_upload_address_book(arrayInfo);
	}

	public static boolean getChannelList() {
		if (!bInited) {
			return false;
		}
		// The channel array is sent on success under GETINFO.
		return do_get_channel_list();
	}

	public static boolean getRoomListOfChannel(String strDirName) {
		if (!bInited) {
			return false;
		}
		// The room array is sent on success under GETINFO, the same key that the channel list
		// uses.
		return do_get_room_list_of_channel(strDirName);
	}

	public static boolean getMembersListOfRoom(String strRoomName) {
		if (!bInited) {
			return false;
		}
		// On success the members are sent under CHATROOM_MEMBER_DATA; a failure forwards
		// cmd_result.
		return do_get_members_list_of_room(strRoomName);
	}

	public static boolean getMembersNumOfRoom(String strRoomId) {
		if (!bInited) {
			return false;
		}
		// On success the count is sent under CHATROOM_MEMBER_NUM.
		return do_get_members_num_of_room(strRoomId);
	}

	public static boolean roomVote(String strRoomId, int nGender) {
		if (!bInited) {
			return false;
		}
		// On success the two counts returned by get_room_vote_info are broadcast.
		return do_room_vote(strRoomId, nGender);
	}

	public static boolean getRandomRoom() {
		if (!bInited) {
			return false;
		}
		// On success one RoomInfo is sent under CHATROOM_DATA.
		return do_get_random_room();
	}

	public static boolean sendChatMsg(String roomUid, String message) {
		if (!bInited) {
			return false;
		}
		// Two-argument form; the four-argument overload below adds a type and an object name.
		return do_send_chat_msg(roomUid, message);
	}

	public static boolean sendChatMsg(String roomUid, String message,
			int msgType, String objName) {
		if (!bInited)
			return false;
		// Same guard, and the four-argument native overload is called.
		return do_send_chat_msg(roomUid, message, msgType, objName);
	}

	public static boolean find(String strPhoneNumber) {
		if (!bInited) {
			return false;
		}
		// On success the matched user name is sent under USERNAME; a failure adds ERROR_ID.
		return do_find(strPhoneNumber);
	}

	public static boolean startSession(String strPeerUserID, int mode,
			String strMyPhoneNum, int nMyNativePhoneStatus) {
		if (!bInited) {
			return false;
		}
		// All four arguments pass through; session events arrive later as CALL_SESSION broadcasts.
		return do_start_session(strPeerUserID, mode, strMyPhoneNum,
				nMyNativePhoneStatus);
	}

	public static boolean acceptSession(String strPeerUserID, int seq_num) {
		if (!bInited) {
			return false;
		}
		// The confirmation is broadcast as ACCEPT_CALL_DONE with RESULT 1 or the raw cmd_result.
		return do_accept_session(strPeerUserID, seq_num);
	}

	public static boolean rejectSession(String strPeerUserID, int seq_num,
			boolean b_busy) {
		if (!bInited) {
			return false;
		}
		// b_busy is passed to native code unchanged.
		return do_reject_session(strPeerUserID, seq_num, b_busy);
	}

	public static boolean closeSession(String strPeerUserID) {
		if (!bInited) {
			return false;
		}
		// stop Audio Recorder
		stopRecord();

		// This point is reached only when initialised, so for an uninitialised call the recorder
		// stop above does not happen either; when initialised, the recorder is told to stop before
		// the native close.
		return do_close_session(strPeerUserID);
	}

	public static boolean acceptGroupChatSession(String home_id, int seq_num) {
		if (!bInited) {
			return false;
		}
		// Group chat wrappers use the same bInited guard, and their confirmations are only logged
		// by callback.
		return do_accept_groupchat_session(home_id, seq_num);
	}

	public static boolean rejectGroupChatSession(String home_id, int seq_num,
			int e_errorResult) {
		if (!bInited) {
			return false;
		}
		Log.d("rejectGroupChatSession", "state = " + e_errorResult);
		// The reject state is logged before it is sent.
		return do_reject_groupchat_session(home_id, seq_num, e_errorResult);
	}

	public static boolean closeGroupChatSession(String home_id, int clientType) {
		if (!bInited) {
			return false;
		}
		// clientType passes through to native code unchanged.
		return do_close_groupchat_session(home_id, clientType);
	}

	public static boolean sendGroupChatMsg(String strHomeId, String strMsgText,
			int nMsgType, String strObjName) {
		if (!bInited) {
			return false;
		}
		// The group send confirmation is only logged by callback.
		return do_send_groupchat_msg(strHomeId, strMsgText, nMsgType, strObjName);
	}
	
	public static boolean sendRelayData(byte[] rgb_data, int width, int height,
			boolean b_need_rotate, int flip_angle) {
		boolean ret = false;
		if (!bInited) {
			return false;
		}
		// The length comes from the array itself, so a null array throws NullPointerException here
		// before reaching native code. Width, height, the rotate flag and the angle pass through
		// unchanged.
		ret = do_send_relay_data(rgb_data, rgb_data.length, width, height,
				b_need_rotate, flip_angle);
		return ret;
	}

	/**
	 * The outcome arrives as the ACCESS_ATTACH_CFM case of callback and is broadcast as
	 * ACTION_CHAT_P2P_ATTACH_DONE with RESULT 1 or 0.
	 */
	public static boolean sendP2pAttach(String strPeerUserID, int intMsgId,
			int nAttachType, int nAttachSize, String strAttachKey,
			String strURL) {
		if (!bInited) {
			return false;
		}
		return do_send_p2p_attach(strPeerUserID, intMsgId, nAttachType,
				nAttachSize, "TESTKEY", strURL);
	}

	public static boolean sendP2pMappos(String strPeerUserID, int type,
			int nLongItude, int nLatItude) {
		if (!bInited) {
			return false;
		}
		// The integer coordinates are passed as given. The outcome is broadcast as
		// ACTION_CHAT_P2P_MAPPOS_DONE.
		return do_send_p2p_mappos(strPeerUserID, type, nLongItude, nLatItude);
	}

	public static void audioencinit(int bitmask) {
		// The encoder wrappers have no bInited check and call native code directly.
		do_audio_enc_init(bitmask);
	}

	public static int audioencpro(byte[] buffer, int buffer_size,
			byte[] audiodata) {
		// Both arrays and the size pass straight through, and the native int is returned
		// unchanged.
		return do_audio_enc_pro(buffer, buffer_size, audiodata);
	}

	public static void audioencdeinit() {
		// Releases encoder state on the native side; nothing is returned.
		do_audio_enc_deinit();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Notification Data Process Functions
	// /////////////////////////////////////////////////////////////////////////////
	public static void callback(int cb_command, int cmd_result) {

		// Dispatches one native event. cb_command selects a CB_Cmd case and cmd_result is its
		// status, where 1 is treated as success in most cases. Most cases build an Intent, read
		// data through the matching native getter, attach RESULT and data extras and broadcast
		// through mContext; some only log or update state. Failure values differ per case: some
		// send 0, others forward cmd_result as is.
		Log.d(TAG, "-->[callback] type = " + String.valueOf(cb_command)
				+ ",result = " + String.valueOf(cmd_result));

		Intent iIntent;

		switch (cb_command) {
		case CB_Cmd.IMIWORLD_PROT_PROV_CFM:
			Log.d(TAG, "IMIWORLD_PROT_PROV_CFM !!+ result = " + cmd_result);
			iIntent = new Intent("com.welvidor.imichat.intent.action.REGED");
			// setPackage limits delivery to receivers inside this app's package. Cases without it
			// broadcast to any receiver that matches the action.
			iIntent.setPackage(mContext.getPackageName());
			if (cmd_result == 1)
			{
				String[] strArray = null;
				// Fetched only on success. Index 0 is logged and sent as the user name, and index
				// 1 as the token.
				strArray = get_account_info();

				Log.d(TAG, "username= " + strArray[0]);
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.USER_NAME",
						strArray[0]);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.EXTRA_TOKEN",
						strArray[1]);
			} else {
				// Any result other than 1 is reported as 0, with no error id.
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_LOGON_CFM:
			Log.d(TAG, "IMIWORLD_PROT_LOGON_CFM!!+ result = " + cmd_result);
			iIntent = new Intent("com.welvidor.imichat.intent.action.LOGIN");
			// Any positive result counts as a successful logon, unlike most cases, which test for
			// exactly 1. This flag gates keepAlive, sendRpt and the SP_MSG_PARA delay.
			if (cmd_result > 0)
			{
				bLogonSuccess = true;
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				bLogonSuccess = false;
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
				// On failure, get_error_id supplies the ERROR_ID extra.
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_CALL_CFM:
			Log.d(TAG, "IMIWORLD_PROT_CALL_CFM!!");
			iIntent = new Intent("com.welvidor.imichat.intent.action.CALL_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				// On failure the raw cmd_result is forwarded along with ERROR_ID, so RESULT can be
				// any non-1 value.
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_LIST_CHANNEL_CFM:
			Log.d(TAG, "IMIWORLD_PROT_LIST_CHANNEL_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHANNEL_LIST_DONE");
			if (cmd_result == 1) {
				// Fetched only on success and sent whole under GETINFO; the loop only logs each
				// entry.
				ChannelInfo[] arrayChannelInfo = get_channels_info();

				for (int i = 0; i < arrayChannelInfo.length; i++) {
					Log.d(TAG, "DirName = "
							+ arrayChannelInfo[i].getDirName() + ", DirNick = "
							+ arrayChannelInfo[i].getDirNick() + ", MaxNum = "
							+ arrayChannelInfo[i].getMaxNum() + ", onlineNum = "
							+ arrayChannelInfo[i].getOnlineNum() + "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.GETINFO",
						arrayChannelInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_LIST_CHATROOM_CFM:
			Log.d(TAG, "IMIWORLD_PROT_LIST_CHATROOM_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHATROOM_LIST_DONE");
			if (cmd_result == 1) {
				// Same pattern as the channel list: fetched on success, each entry logged, then
				// sent whole.
				RoomInfo[] arrayRoomInfo = get_rooms_info();

				for (int i = 0; i < arrayRoomInfo.length; i++) {
					Log.d(TAG, "RoomUid = " + arrayRoomInfo[i].getRoomUid()
							+ ", RoomNick = " + arrayRoomInfo[i].getRoomNick()
							+ ", MaxNum = " + arrayRoomInfo[i].getMaxNum()
							+ ", onlineNum = "
							+ arrayRoomInfo[i].getOnlineNum() + "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.GETINFO",
						arrayRoomInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_LIST_MEMBER_CFM:
			Log.d(TAG, "IMIWORLD_PROT_LIST_MEMBER_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHATROOM_MEMBER_LIST_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// The member data is attached only on success; a failure forwards the raw
				// cmd_result.
				FoundMemberInfo[] arrayInfo = get_room_members_info();
				
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA",
						arrayInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_ACCEPT_CFM:
			Log.d(TAG, "IMIWORLD_PROT_ACCEPT_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACCEPT_CALL_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_ACCESS_SEND_CFM:
			// Send confirmations for access messages are only logged, with no broadcast.
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_SEND_CFM!!");
			break;
		case CB_Cmd.IMIWORLD_PROT_ACCESS_RECV_IND:
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_RECV_IND!!");
			iIntent = new Intent("com.welvidor.imichat.intent.action.CHAT_MSG");
			iIntent.setPackage(mContext.getPackageName());
			// Fetched and broadcast whatever cmd_result is, with no RESULT extra.
			ChatMessageInfo chatMsg = get_chat_msg();
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.CHAT_MSG_DATA",
					chatMsg);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_INVITE_IND:
			Log.d(TAG, "IMIWORLD_PROT_INVITE_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CALL_INVITE");
			iIntent.setPackage(mContext.getPackageName());
			// As with chat messages, the invitation is fetched and sent regardless of cmd_result.
			InvitationInfo invitationInfo = get_invitation_info();
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.CHAT_INVITE_DATA",
					invitationInfo);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_CONTROL_CFM:
			Log.d(TAG, "IMIWORLD_PROT_CONTROL_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CALL_CONTROL_DONE");
			// Success sends 1, and anything else forwards cmd_result unchanged.
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GETBINDPHONE_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GETBINDPHONE_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.GET_BINDPHONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// The bound number is read and attached only on success.
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.BINDPHONE_NUM",
						get_bind_phone_num());
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_QUIT_CFM:
			// Only logged.
			Log.d(TAG, "IMIWORLD_PROT_QUIT_CFM!!+ result = " + cmd_result);
			break;
		case CB_Cmd.IMIWORLD_PROT_KEEPALIVE_CFM:
			// Resets the counter that getKeepAliveNoRespCount reads; nothing is broadcast.
			keepAliveNoRespCount = 0;
			Log.d(TAG, "IMIWORLD_PROT_KEEPALIVE_CFM!!+ result = " + cmd_result);
			break;
		case CB_Cmd.IMIWORLD_PROT_RECVCONTROL_IND:
			Log.d(TAG, "IMIWORLD_PROT_RECVCONTROL_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL");
			Log.d(TAG,
					"-->[callback] processing IMICHAT_PROT_RECVCONTROL_IND");
			// Only the peer name and the control type are copied into extras, not the whole
			// object.
			BuddyControlInfo control_info = get_recv_control_info();
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.RCL_USERNAME",
					control_info.getPeerUsername());
			iIntent.putExtra("com.welvidor.imichat.intent.extra.RCL_TYPE",
					control_info.getControlType());
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GETCHATROOM_MEMBERNUM_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GETCHATROOM_MEMBERNUM_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHATROOM_MEMBER_NUM_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// The count is read only on success; a failure forwards cmd_result.
				int nMemberNum = get_room_members_num();
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_NUM",
						nMemberNum);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_SET_BLOCK_MEMBER_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SET_BLOCK_MEMBER_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_DONE");
			// Success sends 1, and every other result becomes 0.
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_LIST_FRIEND_CFM:
			Log.d(TAG, "IMIWORLD_PROT_LIST_FRIEND_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.BUDDY_LIST");
			if (cmd_result == 1) {
				FriendInfo[] arrayFriendInfo = get_friend_list_info();

				for (int i = 0; i < arrayFriendInfo.length; i++) {
					Log.d(TAG, "username = " + arrayFriendInfo[i].getUsername()
							+ ", nickname = " + arrayFriendInfo[i].getNickname()
							+ ", BlockStatus = "
							+ arrayFriendInfo[i].getBlockStatus()
							+ ", Onlinestatus = "
							+ arrayFriendInfo[i].getOnlineStatus()
							+ ", Note = " + arrayFriendInfo[i].getNote() + "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.BUDDY_LIST_DATA",
						get_friend_list_info());
				// When get_error_id returns 0x30, HAS_CONTINUE_DATA is true and the log marks the
				// list as continuing; any other value marks it finished.
				if (get_error_id() == 0x30) {
					iIntent.putExtra(
							"com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA",
							true);
					Log.d(TAG, "get friend list continue!");
				} else {
					iIntent.putExtra(
							"com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA",
							false);
					Log.d(TAG, "get friend list finish!");
				}
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_PASSWORD_MODIFY_CFM:
			Log.d(TAG, "IMIWORLD_PROT_PASSWORD_MODIFY_CFM!!+ result = "
					+ cmd_result);
			// Only logged; no broadcast reports a password change.
			break;
		case CB_Cmd.IMIWORLD_PROT_GET_PASSWORD_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GET_PASSWORD_CFM!!+ result = "
					+ cmd_result);
			if (cmd_result == 1) {
				// The returned value is discarded and nothing is broadcast; only the log line
				// records that it arrived.
				get_password();
				Log.d(TAG, "token received");
			}
			break;
		case CB_Cmd.IMIWORLD_PROT_GET_USER_INFO_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GET_USER_INFO_CFM!!+ result = "
					+ cmd_result);
			if (cmd_result == 1) {
				// On failure nothing is broadcast at all, so receivers of this action only ever
				// see RESULT 1.
				iIntent = new Intent("com.welvidor.imichat.intent.ation.GETINFO");
				UserInfo updateInfo = get_user_info();
				Log.d(TAG, " username = "
						+ updateInfo.getUsername() + " nickname = "
						+ updateInfo.getUsernick() + " signature = "
						+ updateInfo.getSignature() + " sex = "
						+ updateInfo.getSex() + " imageId = "
						+ updateInfo.getImageId() + " birthday = "
						+ updateInfo.getBirthdayYear()
						+ updateInfo.getBirthdayMonth()
						+ updateInfo.birthdayDay
						+ " email =" + updateInfo.getEmail()
						+ " emailStatus =" + updateInfo.getEmailStatus());

				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra("com.welvidor.imichat.intent.extra.GETINFO",
						updateInfo);
				mContext.sendBroadcast(iIntent);
			}
			break;
		case CB_Cmd.IMIWORLD_PROT_SET_USER_INFO_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SET_USER_INFO_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.PERSONALPROFILE_SAVE");
			// Fetched before the result check. Its two entries are logged as username and
			// signature and are attached only on success.
			String[] return_modify_info = get_return_modify_info();
			if (cmd_result == 1) {
				Log.d(TAG, "username = " + return_modify_info[0]
						+ ", signature = " + return_modify_info[1]);
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.PERSONALPROFILE_DATA",
						return_modify_info);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_ADD_MEMBER_CFM:
			Log.d(TAG, "IMIWORLD_PROT_ADD_MEMBER_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ADD_MEMBER_CFM");
			// The peer info is fetched and attached whether or not the request succeeded; a
			// failure also adds ERROR_ID.
			AddMemberConfirmInfo addMemberConfirmInfo = get_add_member_peer_info();
			Log.d(TAG, "peerusername = "
					+ addMemberConfirmInfo.getPeerUsername() + ", peernickname = "
					+ addMemberConfirmInfo.getPeerNickname() + ", date = "
					+ addMemberConfirmInfo.getDate() + ", time = "
					+ addMemberConfirmInfo.getTime());
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.ADD_MEMBER_CONFIRM_DATA",
					addMemberConfirmInfo);

			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_DELETE_MEMBER_CFM:
			Log.d(TAG, "IMIWORLD_PROT_DELETE_MEMBER_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.DELETE_MEMBER_DONE");
			if (cmd_result == 1) {
				// The deleted member's name is read only on success and sent under USER_NAME.
				String member_username = get_delete_member_username();
				Log.d(TAG, "deleteMemberUsername = " + member_username);
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.USER_NAME",
						member_username);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_MEMBER_INVITE_IND:
			Log.d(TAG, "IMIWORLD_PROT_MEMBER_INVITE_IND!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.MEMBER_INVITE_INT");
			iIntent.setPackage(mContext.getPackageName());
			// Invitation data is fetched and attached only when cmd_result is 1; otherwise RESULT
			// is 0 with no data.
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				MemberInvitationInfo memberInvitationInfo = get_member_invitation_info();
				Log.d(TAG, "sid = " + memberInvitationInfo.getSid() + ", peerUsername = "
						+ memberInvitationInfo.getPeerUsername()
						+ ", PeerNickname = "
						+ memberInvitationInfo.getPeerNickname() + ", comment = "
						+ memberInvitationInfo.getComment() + ", date = "
						+ memberInvitationInfo.getDate() + ", time = "
						+ memberInvitationInfo.getTime());
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.MEMBER_INTITE_DATA",
						memberInvitationInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_MEMBER_INVITE_CONFIRM_CFM:
			Log.d(TAG,
					"IMIWORLD_PROT_MEMBER_INVITE_CONFIRM_CFM!!+ result = "
							+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_MEMBER_INVITE_CONFIRM_CFM");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// The confirmation data is only logged; the broadcast carries RESULT alone.
				String[] comfirmMemberPeerInfo = get_comfirm_members_peer_info();
				Log.d(TAG, "peerusername = " + comfirmMemberPeerInfo[0]
						+ ", peernickname = " + comfirmMemberPeerInfo[1]);

			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_MODIFY_MEMBER_NOTE_CFM:
			Log.d(TAG, "IMIWORLD_PROT_MODIFY_MEMBER_NOTE_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.MODIFY_MEMBER_NOTE_DONE");
			// Success sends 1, and every other result becomes 0.
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_SEARCH_NICK_ACCOUNT_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SEARCH_NICK_ACCOUNT_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.SEARCH_NICK_DONE");
			if (cmd_result == 1) {
				// Fetched on success; each entry is logged, and the whole array goes under
				// SEARCH_DATA.
				FoundMemberInfo[] arrayFoundMemberInfo = get_search_with_nickname_member_info();

				for (int i = 0; i < arrayFoundMemberInfo.length; i++) {
					Log.d(TAG, "username = "
							+ arrayFoundMemberInfo[i].getUsername()
							+ ", nickname = "
							+ arrayFoundMemberInfo[i].getUsernick()
							+ ", Signature = "
							+ arrayFoundMemberInfo[i].getSignature() + "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.SEARCH_DATA",
						arrayFoundMemberInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_SEARCH_ACCOUNT_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SEARCH_ACCOUNT_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE");
			if (cmd_result == 1) {
				// The single account match is wrapped in a one-element array, so receivers read
				// SEARCH_DATA the same way as for the nickname, gender and match searches.
				FoundMemberInfo ArrayFoundMemberInfo[] = new FoundMemberInfo[1];
				FoundMemberInfo searchWithAccountMemberInfo = get_search_with_account_member_info();
				ArrayFoundMemberInfo[0] = searchWithAccountMemberInfo;
				Log.d(TAG, "username = " + searchWithAccountMemberInfo.getUsername()
						+ ", nickname = "
						+ searchWithAccountMemberInfo.getUsernick() + ", phone = "
						+ searchWithAccountMemberInfo.getPhone()
						+ ", Signature = "
						+ searchWithAccountMemberInfo.getSignature() + "\n");
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.SEARCH_DATA",
						ArrayFoundMemberInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			// Sent as an ordered broadcast with no permission, so receivers run one at a time in
			// priority order and can abort it. Every other broadcast in this method is a normal
			// one.
			mContext.sendOrderedBroadcast(iIntent, null);
			break;
		case CB_Cmd.IMIWORLD_PROT_SET_SERRCH_MASK_FLG_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SET_SERRCH_MASK_FLG_CFM!!+ result = "
					+ cmd_result);
			// Only logged.
			break;
		case CB_Cmd.IMIWORLD_PROT_ERROR_CFM:
			// Logged at error level with no broadcast, and cmd_result is not recorded.
			Log.e(TAG, "IMIWORLD_PROT_ERROR_CFM!!");
			break;
		case CB_Cmd.IMIWORLD_PROT_SERRCH_MEMBER_BY_GENDER_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SERRCH_MEMBER_BY_GENDER_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.SEARCH_GENDER_DONE");
			if (cmd_result == 1) {
				// Same shape as the nickname search, and the log also includes each image id.
				FoundMemberInfo[] arrayFoundMemberInfo = get_search_with_gender_member_info();

				for (int i = 0; i < arrayFoundMemberInfo.length; i++) {
					Log.d(TAG, "username = "
							+ arrayFoundMemberInfo[i].getUsername()
							+ ", nickname = "
							+ arrayFoundMemberInfo[i].getUsernick()
							+ ", Signature = "
							+ arrayFoundMemberInfo[i].getSignature()
							+ ", imageid = "
							+ String.format("%d",
									arrayFoundMemberInfo[i].getImageId())
							+ "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.SEARCH_DATA",
						arrayFoundMemberInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GET_MISSED_MSG_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GET_MISSED_MSG_CFM!!+ result = "
					+ cmd_result);
			// Only logged; the messages themselves come as RCV_MISSED_MSG indications.
			break;
		case CB_Cmd.IMIWORLD_PROT_RCV_MISSED_MSG_IND:
			Log.d(TAG, "IMIWORLD_PROT_RCV_MISSED_MSG_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MSG");
			iIntent.setPackage(mContext.getPackageName());
			// On failure the broadcast still goes out, but without RESULT or data extras, so
			// receivers reading RESULT get their default value.
			if (cmd_result == 1) {
				MissedMessageInfo missedMsginfo = get_missed_msg_info();
				Log.d(TAG, "peernick =" + missedMsginfo.getPeerUsernick()
						+ ", msg =" + missedMsginfo.getMessage()
						+ ", MessageId =" + missedMsginfo.getMessageId()
						+ ", date =" + missedMsginfo.getDate() + ", time ="
						+ missedMsginfo.getTime());

				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.MISSED_MSG_DATA",
						missedMsginfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_RCV_MISSED_RECEIPT_IND:
			Log.d(TAG, "IMIWORLD_PROT_RCV_MISSED_RECEIPT_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.RCV_MISSED_RECEIPT");
			// Same rule: the broadcast is sent in every outcome, and the data and RESULT appear
			// only when cmd_result is 1.
			if (cmd_result == 1) {
				MessageReceiptInfo receiptInfo = get_missed_receipt_info();
				Log.d(TAG, "peeruser =" + receiptInfo.getPeerUsername() + ", MessageId ="
						+ receiptInfo.getMessageId());

				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.MISSED_RECEIPT_DATA",
						receiptInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_ACCESS_CHATROOM_RECV_IND:
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_RECV_IND!!");
			// Chatroom messages bypass broadcasts and go straight to the listener on callback's
			// thread. The message is fetched only when a listener is set.
			if (mChatMsgListener != null) {
				ChatroomMessageInfo chatroomMsg = get_chatroom_msg();
				mChatMsgListener.onRecvMessage(chatroomMsg);
			}
			break;
		case CB_Cmd.IMIWORLD_PROT_SEND_INPUT_FLAG_CFM:
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.SEND_INPUT_FLAG");
			Log.d(TAG, "IMIWORLD_PROT_SEND_INPUT_FLAG_CFM!!+ result = "
					+ cmd_result);
			// Success sends 1, and every other result becomes 0.
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);

			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}

			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_INPUT_NOTIFY_IND: {
			Log.d(TAG, "IMIWORLD_PROT_INPUT_NOTIFY_IND!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.INPUT_FLAG_IND");
			// Fetched and sent with RESULT 1 whatever cmd_result is.
			InputNotifyInfo notifyInfo = get_input_notify_info();
			Log.d(TAG, "PeerUsername =" + notifyInfo.getPeerUsername() + ", Flag ="
					+ notifyInfo.getFlag());

			iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
					1);
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.INPUT_FLAG_DATA",
					notifyInfo);
			mContext.sendBroadcast(iIntent);
			break;
		}
		case CB_Cmd.IMIWORLD_PROT_SEND_P2P_MSG_CFM: {
			Log.d(TAG, "IMIWORLD_PROT_SEND_P2P_MSG_CFM!! result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHAT_P2P_MSG_DONE");
			// The id is read before the result check and attached in every outcome. RESULT is 1 or
			// 6 when cmd_result equals one of those, and 0 for anything else; for example, 3
			// becomes 0.
			int intMsgId = get_send_p2p_message_id();
			Log.d(TAG, "msgId= " + intMsgId);
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID",
					intMsgId);

			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			}else if (cmd_result == 6){
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						6);
			}
			else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		}
		case CB_Cmd.IMIWORLD_PROT_P2P_MSG_IND: {
			Log.d(TAG, "IMIWORLD_PROT_P2P_MSG_IND!!+ result = " + cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHAT_P2P_MSG");
			iIntent.setPackage(mContext.getPackageName());

			// Data and RESULT appear only when cmd_result is 1, and the broadcast itself is always
			// sent.
			if (cmd_result == 1) {
				P2pMessageInfo p2pInfo = get_p2p_message_info();
				Log.d(TAG, "PeerUsername =" + p2pInfo.getPeerUsername()
						+ ", nickname =" + p2pInfo.getPeerUsernick() + ", msg ="
						+ p2pInfo.getMessage() + ", msgid ="
						+ p2pInfo.getMessageId());
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.P2P_MESSAGE_DATA",
						p2pInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		}
		case CB_Cmd.IMIWORLD_PROT_SEND_P2P_MSG_READ_RECEIPT_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SEND_P2P_MSG_READ_RECEIPT_CFM!!+ result = "
					+ cmd_result);
			// Only logged.
			break;
		case CB_Cmd.IMIWORLD_PROT_P2P_MSG_READ_RECEIPT_NOTIFY_IND: {
			Log.d(TAG,
					"IMIWORLD_PROT_P2P_MSG_READ_RECEIPT_NOTIFY_IND!!+ result = "
							+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHAT_MSG_READ_RECEIPT");
			// The receipt data and RESULT are attached only when cmd_result is 1, but the
			// broadcast goes out either way.
			if (cmd_result == 1) {
				MessageReceiptInfo p2pReadMessageInfo = get_message_receipt_info();
				Log.d(TAG, "PeerUsername =" + p2pReadMessageInfo.getPeerUsername()
						+ ", msgid =" + p2pReadMessageInfo.getMessageId());
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.P2P_MESSAGE_READ_RECEIPT_DATA",
						p2pReadMessageInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		}
		case CB_Cmd.IMIWORLD_PROT_ONLINE_NOTIFY_IND:
			Log.d(TAG, "IMIWORLD_PROT_ONLINE_NOTIFY_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ONLINE_NOTIFY");
			// The info is fetched regardless of cmd_result, and RESULT is fixed at 1.
			OnlineNotifyInfo onlineNotifyInfo = get_online_notify_info();
			iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
					1);
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.ONLINE_NOTIFY_INFO",
					onlineNotifyInfo);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_EXIT_IND:
			Log.d(TAG, "IMIWORLD_PROT_EXIT_IND!!");
			// EXIT is broadcast only when get_error_id returns 11; any other exit indication is
			// only logged.
			if (get_error_id() == 11) {
				Log.e(TAG,
						"Your account logined by other,you has been kicked off!!");
				iIntent = new Intent(
						"com.welvidor.imichat.intent.action.EXIT");
				mContext.sendBroadcast(iIntent);
			}
			break;
		case CB_Cmd.IMIWORLD_PROT_SP_MSG_PARA_IND: {
			Log.d(TAG, "IMIWORLD_PROT_SP_MSG_PARA_IND!!");
			// Stored in the field before branching, so the delayed runnable reads the latest
			// value.
			mSpMessageParaInfo = get_sp_msg_para_info();
			// Before logon the broadcast goes out at once.
			if (!bLogonSuccess) {
				iIntent = new Intent(
						"com.welvidor.imichat.intent.action.SP_MSG_PARA");
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA",
						mSpMessageParaInfo);
				mContext.sendBroadcast(iIntent);
			} else {
				// After logon the broadcast is posted to mHandler with a 1000 ms delay. The
				// runnable reads mSpMessageParaInfo when it runs, so if a second indication
				// arrives within that second, both delayed broadcasts carry the newer payload.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent iIntent = new Intent(
								"com.welvidor.imichat.intent.action.SP_MSG_PARA");
						iIntent.putExtra(
								"com.welvidor.imichat.intent.extra.RESULT",
								1);
						iIntent.putExtra(
								"com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA",
								mSpMessageParaInfo);
						mContext.sendBroadcast(iIntent);
					}

				}, 1000);// 1秒后发送广播
			}
			break;
		}
		case CB_Cmd.IMIWORLD_PROT_REPORT_BANDWIDTH_CFM:
			Log.d(TAG, "IMIWORLD_PROT_REPORT_BANDWIDTH_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.REPORT_BANDWIDTH_DONE");
			// Forwards the raw cmd_result, with no getter call.
			iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
					cmd_result);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GET_REGISTER_USER_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GET_REGISTER_USER_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.GET_REGISTER_USER_DONE");
			if (cmd_result == 1) {
				FoundMemberInfo[] arrayFoundMemberInfo = get_register_user_info();

				for (int i = 0; i < arrayFoundMemberInfo.length; i++) {
					Log.d(TAG, "username = "
							+ arrayFoundMemberInfo[i].getUsername()
							+ ", nickname = "
							+ arrayFoundMemberInfo[i].getUsernick()
							+ ", Signature = "
							+ arrayFoundMemberInfo[i].getSignature() + "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.REGISTER_USER_DATA",
						arrayFoundMemberInfo);
				// Paging works as for the friend list: 0x30 from get_error_id sets
				// HAS_CONTINUE_DATA to true.
				if (get_error_id() == 0x30) {
					iIntent.putExtra(
							"com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA",
							true);
					Log.d(TAG, "get register user list continue!");
				} else {
					iIntent.putExtra(
							"com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA",
							false);
					Log.d(TAG, "get register user list finish!");
				}
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_UPLOAD_ADDRESS_BOOK_CFM:
			Log.d(TAG, "IMIWORLD_PROT_UPLOAD_ADDRESS_BOOK_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.UPLOAD_ADDRESS_BOOK_DONE");
			// Forwards the raw cmd_result as RESULT.
			iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
					cmd_result);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_INTELLIGENT_MATCH_CFM:
			Log.d(TAG, "IMIWORLD_PROT_INTELLIGENT_MATCH_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.INTELLIGENT_MATCH_DONE");
			if (cmd_result == 1) {
				// Fetched on success and sent under SEARCH_DATA, the key the searches also use.
				FoundMemberInfo[] arrayFoundMemberInfo = get_intelligent_match_info();

				for (int i = 0; i < arrayFoundMemberInfo.length; i++) {
					Log.d(TAG, "username = "
							+ arrayFoundMemberInfo[i].getUsername()
							+ ", nickname = "
							+ arrayFoundMemberInfo[i].getUsernick()
							+ ", Signature = "
							+ arrayFoundMemberInfo[i].getSignature() + "\n");
				}
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.SEARCH_DATA",
						arrayFoundMemberInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_VOTE_CFM:
			Log.d(TAG, "IMIWORLD_PROT_VOTE_CFM!!");
			iIntent = new Intent("com.welvidor.imichat.intent.action.VOTE_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// Read only on success. Index 0 is sent as the flower count and index 1 as the
				// shoes count.
				int voteInfo[] = get_room_vote_info();
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.VOTE_FLOWER_NUM",
						voteInfo[0]);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.VOTE_SHOES_NUM",
						voteInfo[1]);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GET_RANDOM_CHATROOM_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GET_RANDOM_CHATROOM_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.GET_RANDOM_CHATROOM_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// Read only on success and sent under CHATROOM_DATA.
				RoomInfo roomInfo = get_random_room_info();
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.CHATROOM_DATA",
						roomInfo);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_FIND_CFM:
			Log.d(TAG, "IMIWORLD_PROT_FIND_CFM!!");
			iIntent = new Intent("com.welvidor.imichat.intent.action.FIND_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				// The user name is read from native code only on success.
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.USERNAME",
						get_find_username());
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						cmd_result);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.ERROR_ID",
						get_error_id());
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_SESSION_IND:
			Log.d(TAG, "IMIWORLD_PROT_SESSION_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CALL_SESSION");
			// Both session indications share the CALL_SESSION action and are told apart by
			// SESSION_TYPE_DATA: 0 here, 1 for the extended form.
			SessionInfo sessionInfo = get_session_info();
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.SESSION_DATA",
					sessionInfo);
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.SESSION_TYPE_DATA", 0);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_SESSION_EXTEND_IND:
			Log.d(TAG, "IMIWORLD_PROT_SESSION_EXTEND_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CALL_SESSION");
			// The same getter as the plain session indication, with the type extra set to 1.
			SessionInfo extendSessionInfo = get_session_info();
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.SESSION_DATA",
					extendSessionInfo);
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.SESSION_TYPE_DATA", 1);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_ACCESS_CLOSED_IND:
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_CLOSED_IND!!");
			// Sent with no extras and no package restriction.
			iIntent = new Intent("com.welvidor.imichat.intent.action.ACCESS_FIN");
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_RELAY_CLOSED_IND:
			Log.d(TAG, "IMIWORLD_PROT_RELAY_CLOSED_IND!!");
			// Sent with no extras when the relay closes.
			iIntent = new Intent("com.welvidor.imichat.intent.action.RELAY_FIN");
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_RELAY_OK:
			Log.d(TAG, "IMIWORLD_PROT_RELAY_OK!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.RELAY_CONNECTED");
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GROUP_CALL_IND:
			Log.d(TAG, "IMIWORLD_PROT_GROUP_CALL_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.GROUP_CALL_INVITE");
			iIntent.setPackage(mContext.getPackageName());
			// Fetched and sent regardless of cmd_result, restricted to this app's package.
			GroupchatInvitationInfo groupInvitationInfo = get_group_invitation_info();
			iIntent.putExtra(
					"com.welvidor.imichat.intent.extra.GROUP_INVITE_DATA",
					groupInvitationInfo);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_GROUP_INVITE_ACCEPT_CFM:
			// These four group events are only logged.
			Log.d(TAG, "IMIWORLD_PROT_GROUP_INVITE_ACCEPT_CFM!!");
			break;
		case CB_Cmd.IMIWORLD_PROT_GROUP_CONTROL_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GROUP_CONTROL_CFM!!");
			break;
		case CB_Cmd.IMIWORLD_PROT_GROUP_SEND_MSG_CFM:
			Log.d(TAG, "IMIWORLD_PROT_GROUP_SEND_MSG_CFM!!");
			break;
		case CB_Cmd.IMIWORLD_PROT_GROUP_RECEIVE_MSG_IND:
			Log.d(TAG, "IMIWORLD_PROT_GROUP_RECEIVE_MSG_IND!!");
			break;
		case CB_Cmd.IMIWORLD_PROT_ACCESS_AUDIO_IND:
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_AUDIO_IND!!!");
			iIntent = new Intent("com.welvidor.imichat.intent.action.AUDIO_INDICATOR");
			// Forwards the raw cmd_result as RESULT.
			iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
					cmd_result);
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PORT_ACCESS_ATTACH_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SEND_P2P_ATTACH_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
				// An error id of 3 only adds a log line; the broadcast is the same as for any
				// other failure.
				if (get_error_id() == 3) {
					Log.d(TAG, "IMIWORLD_PORT_ACCESS_ATTACH_CFM ERROR!");
				}
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PORT_ACCESS_ATTACH_IND:
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_ATTACH_IND!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH");
			iIntent.setPackage(mContext.getPackageName());
			if (cmd_result == 1) {
				Log.d(TAG, "IMIWORLD_PROT_ACCESS_ATTACH_IND OK!");
				// Fetched only when cmd_result is 1; otherwise the broadcast has no extras.
				P2pAttachMessageInfo p2pAttachInfo = get_p2p_attach_info();
				Log.d(TAG, "PeerUsername =" + p2pAttachInfo.getPeerUsername() + ", nickname ="
						+ p2pAttachInfo.getPeerNickname() + ", msgid ="
						+ p2pAttachInfo.getMessageId());

				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.P2P_ATTACH_DATA",
						p2pAttachInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PORT_ACCESS_MAPPOS_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SEND_P2P_MAPPOS_CFM!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS_DONE");
			if (cmd_result == 1) {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
				// As with attachments, an error id of 3 adds only a log line.
				if (get_error_id() == 3) {
					Log.d(TAG, "IMIWORLD_PORT_ACCESS_MAPPOS_CFM ERROR!");
				}
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PORT_ACCESS_MAPPOS_IND:
			Log.d(TAG, "IMIWORLD_PROT_ACCESS_MAPPOS_IND!!+ result = "
					+ cmd_result);
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS");
			iIntent.setPackage(mContext.getPackageName());
			if (cmd_result == 1) {
				// The position data is fetched only on success, and the broadcast is sent either
				// way.
				P2pPosMessageInfo p2pPosInfo = get_p2p_pos_info();
				Log.d(TAG, "PeerUsername =" + p2pPosInfo.getPeerUsername()
						+ ", nickname =" + p2pPosInfo.getPeerNickname()
						+ ", msgid =" + p2pPosInfo.getMessageId());

				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.P2P_MAPPOS_DATA",
						p2pPosInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PORT_RCV_MISSED_ATTACH_IND:
			Log.d(TAG, "IMIWORLD_PORT_RCV_MISSED_ATTACH_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_ATTACH");
			iIntent.setPackage(mContext.getPackageName());
			if (cmd_result == 1) {
				// Fetched only when cmd_result is 1; otherwise the broadcast goes out without
				// extras.
				MissedAttachInfo missedAttachInfo = get_missed_attach_info();
				Log.d(TAG, "IMIWORLD_PORT_RCV_MISSED_ATTACH_IND peernick ="
						+ missedAttachInfo.getPeerNickname() + ", MessageId ="
						+ missedAttachInfo.getMessageId() + ", date ="
						+ missedAttachInfo.getDate() + ", time ="
						+ missedAttachInfo.getTime());
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.RCV_MISSED_ATTACH_DATA",
						missedAttachInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_RCV_MISSED_MAPPOS_IND:
			Log.d(TAG, "IMIWORLD_PROT_RCV_MISSED_MAPPOS_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MAPPOS");
			iIntent.setPackage(mContext.getPackageName());
			if (cmd_result == 1) {
				// Same shape as missed attachments, under RCV_MISSED_MAPPOS_DATA.
				MissedMapposInfo missedMapposInfo = get_missed_mappos_info();
				Log.d(TAG, "IMIWORLD_PROT_RCV_MISSED_MAPPOS_IND peernick ="
						+ missedMapposInfo.getPeerNickname() + ", MessageId ="
						+ missedMapposInfo.getMessageId() + ", date ="
						+ missedMapposInfo.getDate() + ", time ="
						+ missedMapposInfo.getTime());
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.RCV_MISSED_MAPPOS_DATA",
						missedMapposInfo);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_RCV_CHATROOM_BROADCAST_IND:
			Log.d(TAG, "IMIWORLD_PROT_RCV_CHATROOM_BROADCAST_IND!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.CHATROOM_BROADCAST");
			if (cmd_result == 1) {
				// Fetched on success; the broadcast has no package restriction.
				ChatroomBroadcastInfo chatroomBroadcast = get_chatroom_broadcast_Info();
				Log.d(TAG, "get_chatroom_broadcast_Info , uid = "
						+ chatroomBroadcast.getRoomUid() + "message = "
						+ chatroomBroadcast.getMessage());
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.CHATROOM_BROADCAST_DATA",
						chatroomBroadcast);
			}
			mContext.sendBroadcast(iIntent);
			break;
		case CB_Cmd.IMIWORLD_PROT_SET_USER_PROFILE_CFM:
			Log.d(TAG, "IMIWORLD_PROT_SET_USER_PROFILE_CFM!!");
			iIntent = new Intent(
					"com.welvidor.imichat.intent.action.SET_USER_PROFILE");
			// Read before the result check but attached only when cmd_result is 1.
			String value = get_user_profile_return_value();
			if (cmd_result == 1) {
				Log.d(TAG, "value = " + value);
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						1);
				iIntent.putExtra(
						"com.welvidor.imichat.intent.extra.USER_PROFILE_VALUE",
						value);
			} else {
				iIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT",
						0);
			}
			mContext.sendBroadcast(iIntent);
			break;
		default:
			// Any code without a case, including codes defined in CB_Cmd, ends here and is logged
			// as an error.
			Log.e(TAG, "-->[callback] CB_Cmd ERROR : " + String.valueOf(cb_command));
			break;
		}
	}

	/* JNI Methods */
	static native boolean start(boolean bSupportP2PSuperMode);

	/**
	 * unInitialize ignores this return value.
	 */
	static native boolean stop();

	/**
	 * initializePts stores its result in bInited.
	 */
	static native boolean hot_start(boolean bSupportP2PSuperMode);

	/**
	 * unInitializePts ignores this return value.
	 */
	static native boolean hot_stop();

	static native boolean query_aacp_support_info();

	/**
	 * register passes its arguments in this same order.
	 */
	static native boolean do_prov(String client_ip, String dhid, String dcid,
			String dpid, String imsi, String imei, String smsc, String lang,
			int phone_type);

	static native boolean do_prov2(String client_ip, String dhid, String dcid,
			String dpid, String imsi, String imei, String smsc, String lang,
			int phone_type, String cfcode);

	/**
	 * callback reads index 0 as the user name and index 1 as the token after a PROV_CFM result of
	 * 1.
	 */
	static native String[] get_account_info();

	/**
	 * Reached through login, whose arguments arrive in the same order.
	 */
	static native boolean do_login(String client_ip, String version,
			String username, String token, String imsi, String vid, String dhid,
			String dcid, String dpid, String imei, String smsc, String language,
			int phone_type);

	/**
	 * Read in callback after failures or paged results; the values compared there are 0x30, 11 and
	 * 3.
	 */
	static native int get_error_id();

	/**
	 * Its boolean result is discarded by connectRelay.
	 */
	static native boolean do_connect_relay(boolean group_call);

	static native boolean do_close_session(String strPeerUsername);

	/**
	 * getSessionType returns this unchanged.
	 */
	static native int get_session_type();

	static native boolean do_accept_session(String strPeerUsername, int sid);

	// --------------------------------------------------------
	static native boolean do_reject_session(String strPeerUsername, int sid,
			boolean b_busy);

	// --------------------------------------------------------
	static native boolean do_accept_groupchat_session(String home_id, int sid);

	static native boolean do_reject_groupchat_session(String home_id, int sid,
			int state);

	static native boolean do_close_groupchat_session(String home_id,
			int clientType);

	// --------------------------------------------------------

	static native boolean do_send_relay_data(byte[] data, int datalen,
			int width, int height, boolean needRotate, int rotate);

	/**
	 * Called by startSession with its four arguments in order.
	 */
	static native boolean do_start_session(String strPeerUsername, int mode,
			String strMyPhoneNum, int nMyNativePhoneStatus);

	static native void do_audio_enc_init(int bitmask);

	/**
	 * The int result is returned unchanged by audioencpro.
	 */
	static native int do_audio_enc_pro(byte[] input, int input_size,
			byte[] output);

	static native void do_audio_enc_deinit();

	/**
	 * Called by logout before unInitialize.
	 */
	static native boolean do_logout();

	static native boolean do_start_audio_u(String sess, int mode);

	static native boolean do_cancel();

	static native void set_remotevideo_mode(int mode);

	static native void av_chat_close();

	static native void av_pause();

	static native void av_set_fps(int fps);

	static native void av_resume();

	static native boolean do_cancel_random_chatroom();

	static native boolean do_cancel_enter_chatroom();

	static native boolean do_password_modify(String password);

	static native boolean do_get_password(String e164);

	static native boolean do_get_user_info(String peer_name, int nGetImageFlg);

	static native boolean do_set_user_info(String strUserNick,
			String strSignature, int nSex, int nBirthdayYear,
			int nBirthdayMonth, int nBirthdayDay, int nImageId,
			String strEmail, int nEmailStatus);

	/**
	 * Both setUserProfile overloads end here, with the value always as a string.
	 */
	static native boolean do_set_user_profile(int type, String value);
	
	/**
	 * Reached only when initialised and logged on.
	 */
	static native boolean do_keep_alive(String cellid);

	static native boolean do_send_rpt(String cellid);

	static native boolean do_search_with_account(String strSearchWith);

	static native boolean do_search_with_nickname(String strSearchWith);

	static native boolean do_search_with_gender(int nGender);

	static native boolean do_set_search_mask_status(int nSearchMask);

	static native boolean do_intelligent_match();

	static native boolean do_add_member(String strSearchId, String strSubject,
			String strNote);

	static native boolean do_member_invition_comfirm(int sid,
			String strPeerUsername, String strPeerNickname, int nAnswer);

	static native boolean do_delete_member(String strPeerUserID);

	static native boolean do_get_friend_list();

	static native boolean do_set_block_member(String strPeerUserID, int nBlock);

	static native boolean do_modify_member_note(String strPeerUserID,
			String strModifyNote);

	static native boolean do_send_input_flag(String strPeerUserID, int intFlag);

	static native boolean do_send_p2p_msg(String strPeerUserID, String strMsg,
			int intMsgId);

	static native boolean do_send_p2p_msg_read_receipt(String strPeerUserID,
			int nSn);

	static native boolean do_get_missed_message();

	static native boolean do_bind_phone_with_username(String strUsername,
			String strBindPhone);

	static native boolean do_get_bind_phone();

	static native boolean do_report_bandwidth(int nTypeChar);

	static native boolean do_get_register_user();

	/**
	 * Receives the array from uploadAddressBook unchanged.
	 */
	static native boolean do_upload_address_book(AddressBookInfo[] infoArray);

	static native boolean do_get_channel_list();

	static native boolean do_get_room_list_of_channel(String strDirname);

	static native boolean do_get_members_list_of_room(String strRoomName);

	static native boolean do_get_members_num_of_room(String strRoomUid);

	static native boolean do_room_vote(String roomUid, int nGenderFlg);

	static native boolean do_get_random_room();

	static native boolean do_send_chat_msg(String roomUid, String message);

	/**
	 * Called by sendGroupChatMsg with the message text in the second position.
	 */
	static native boolean do_send_groupchat_msg(String strHomeId, String strAckId, int nMsgType, String strObjName);

	static native boolean do_find(String strPhoneNumber);

	/**
	 * Receives recordMinLength before the recorder thread starts.
	 */
	static native void av_audio_record_start(int send_rec_len);

	/**
	 * Called by stopRecord right after bRecording is cleared.
	 */
	static native void av_audio_record_stop();

	static native void av_audio_play_done();

	/**
	 * rec_len is AudioRecord.read's return value, which may be partial or negative; the recorder
	 * thread passes 0 for isEnc.
	 */
	static native void av_audio_record_data_cb(int rec_len,
			byte[] nsamples, int isEnc);
	/**
	 * Four-argument overload used by the matching sendChatMsg overload.
	 */
	static native boolean do_send_chat_msg(String roomUid, String message, int nMsgType, String objName);
	
	/**
	 * callback calls this only when a chatroom message listener is set.
	 */
	static native ChatroomMessageInfo get_chatroom_msg();
	
	static native ChatroomMessageInfo get_groupchat_msg();

	static native MessageReceiptInfo get_groupchat_message_receipt_info();
	
	static native SessionInfo get_groupchat_session_info();
	
	static native BuddyControlInfo get_recv_groupchat_control_info();

	/**
	 * callback copies only the peer name and the control type from the result.
	 */
	static native BuddyControlInfo get_recv_control_info();

	static native GroupchatInvitationInfo get_group_invitation_info();

	static native InvitationInfo get_invitation_info();

	/**
	 * The key argument here comes from the wrapper sendP2pAttach.
	 */
	static native boolean do_send_p2p_attach(String strPeerUserID, int msgid,
			int attach_type, int attach_size, String strAttachKey,
			String strURL);

	static native boolean do_send_p2p_mappos(String strPeerUserID, int msgid,
			int longtitude, int latitude);

	/**
	 * callback reads this after a LIST_FRIEND_CFM result of 1.
	 */
	static native FriendInfo[] get_friend_list_info();

	static native UserInfo get_user_info();

	static native OnlineNotifyInfo get_online_notify_info();

	/**
	 * callback logs index 0 as the username and index 1 as the signature.
	 */
	static native String[] get_return_modify_info();

	static native AddMemberConfirmInfo get_add_member_peer_info();

	static native String[] get_comfirm_members_peer_info();

	static native String get_delete_member_username();

	static native MemberInvitationInfo get_member_invitation_info();

	static native FoundMemberInfo[] get_search_with_nickname_member_info();

	/**
	 * Returns a single member, which callback wraps in a one-element array.
	 */
	static native FoundMemberInfo get_search_with_account_member_info();

	static native FoundMemberInfo[] get_search_with_gender_member_info();

	static native FoundMemberInfo[] get_register_user_info();

	static native FoundMemberInfo[] get_intelligent_match_info();

	/**
	 * callback reads this id for every SEND_P2P_MSG_CFM outcome.
	 */
	static native int get_send_p2p_message_id();

	static native P2pMessageInfo get_p2p_message_info();

	static native MessageReceiptInfo get_message_receipt_info();

	static native String get_find_username();

	static native InputNotifyInfo get_input_notify_info();

	static native MissedMessageInfo get_missed_msg_info();

	static native MessageReceiptInfo get_missed_receipt_info();

	static native P2pAttachMessageInfo get_p2p_attach_info();

	static native P2pPosMessageInfo get_p2p_pos_info();

	static native MissedAttachInfo get_missed_attach_info();

	static native MissedMapposInfo get_missed_mappos_info();

	static native SessionInfo get_session_info();

	static native RoomInfo[] get_rooms_info();

	/**
	 * callback reads index 0 as the flower count and index 1 as the shoes count.
	 */
	static native int[] get_room_vote_info();

	static native RoomInfo get_random_room_info();

	static native ChatMessageInfo get_chat_msg();

	/**
	 * callback calls this on GET_PASSWORD_CFM success and discards the value.
	 */
	static native String get_password();

	static native int get_room_members_num();

	static native String get_bind_phone_num();

	static native FoundMemberInfo[] get_room_members_info();

	static native ChannelInfo[] get_channels_info();

	/**
	 * The result is stored in mSpMessageParaInfo before any broadcast.
	 */
	static native SpMessageParaInfo get_sp_msg_para_info();

	static native ChatroomBroadcastInfo get_chatroom_broadcast_Info();

	/**
	 * callback reads this before checking the result of SET_USER_PROFILE_CFM.
	 */
	static native String get_user_profile_return_value();

}
