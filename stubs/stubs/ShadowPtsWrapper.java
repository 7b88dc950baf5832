/*
 * Stand-in for libIMIChat.so: a Robolectric shadow that gives every native method of
 * protocol.PtsWrapper a body. Requests go over an ImiClient to the stand-in IMI server at the
 * ip_addr that do_prov/do_login get and the port of -Dimi.server.port (8900). Each answer or pushed
 * event fills the slot its get_* method returns, then PtsWrapper.callback(code, result) runs on the
 * library's own callback thread, one at a time. Media has no codec: encoding copies the bytes, and
 * relay frames reach the peer's OnRemoteFrameUpdate as they were sent (and the sender's own
 * OnLocalFrameUpdate); recorded call audio goes through the relay as a frame of size 0x0, which the
 * peer's library plays with PtsWrapper's player (OnAudioPlayInit, OnPlayPCMSound, OnAudioPlayDeInit).
 */
package stubs;

import com.welvidor.imichat.protocol.AddMemberConfirmInfo;
import com.welvidor.imichat.protocol.AddressBookInfo;
import com.welvidor.imichat.protocol.BuddyControlInfo;
import com.welvidor.imichat.protocol.ChannelInfo;
import com.welvidor.imichat.protocol.ChatMessageInfo;
import com.welvidor.imichat.protocol.ChatroomBroadcastInfo;
import com.welvidor.imichat.protocol.ChatroomMessageInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.FriendInfo;
import com.welvidor.imichat.protocol.GroupchatInvitationInfo;
import com.welvidor.imichat.protocol.InputNotifyInfo;
import com.welvidor.imichat.protocol.InvitationInfo;
import com.welvidor.imichat.protocol.MemberInvitationInfo;
import com.welvidor.imichat.protocol.MessageReceiptInfo;
import com.welvidor.imichat.protocol.MissedAttachInfo;
import com.welvidor.imichat.protocol.MissedMapposInfo;
import com.welvidor.imichat.protocol.MissedMessageInfo;
import com.welvidor.imichat.protocol.OnlineNotifyInfo;
import com.welvidor.imichat.protocol.P2pAttachMessageInfo;
import com.welvidor.imichat.protocol.P2pMessageInfo;
import com.welvidor.imichat.protocol.P2pPosMessageInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.RoomInfo;
import com.welvidor.imichat.protocol.SessionInfo;
import com.welvidor.imichat.protocol.SpMessageParaInfo;
import com.welvidor.imichat.protocol.UserInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each shadowed native call of PtsWrapper does one of three things: it sends a request over the
 * one shared ImiClient and returns whether that send succeeded, it returns a fixed value, or it
 * does nothing. Only do_prov, do_prov2 and do_login call connect, which opens a client, so while
 * no client exists every other request returns false. Every event, whether it comes from the
 * client or from a failed connect, runs deliver on the single daemon thread. There, a code-66
 * frame becomes player or frame calls; any other event is stored in slots under its code and sets
 * errorId before PtsWrapper.callback runs. The get_* methods read the last stored event for their
 * code through d, str and num. If that event or one of its fields is missing, they give empty
 * arrays, empty strings and zeros. The client, the slots, errorId and the relay, playing and
 * recording flags are static and shared by all callers.
 */
@Implements(PtsWrapper.class)
public class ShadowPtsWrapper {

	private static final ExecutorService library = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "imi-library");
		t.setDaemon(true);
		return t;
	});
	private static final Map<Integer, ImiClient.Event> slots = new ConcurrentHashMap<Integer, ImiClient.Event>();
	private static volatile ImiClient client;
	private static volatile int errorId;
	private static boolean relay, playing;
	private static volatile boolean recording;
	private static int remoteWidth, remoteHeight;

	@Resetter
	public static void reset() {
		close();
		slots.clear();
		errorId = 0;
		playing = false;
	}

	private static void close() {
		if (client != null) {
			client.close();
			client = null;
		}
		relay = false;
	}

	private static boolean send(Object... request) {
		ImiClient c = client;
		return c != null && c.send(request);
	}

	/** Connects to the server if not yet connected; a failed connection answers code with 0, error 30. */
	private static boolean connect(String ip, int code, Object... request) {
		if (client == null || client.isClosed()) {
			try {
				client = new ImiClient(ip, Integer.getInteger("imi.server.port", 8900), e -> library.execute(() -> deliver(e)));
			} catch (IOException e) {
				library.execute(() -> deliver(new ImiClient.Event(code, 0, 30)));
				return true;
			}
		}
		return send(request);
	}

	private static void deliver(ImiClient.Event e) {
		if (e.code == 66) {
			byte[] frame = Base64.getDecoder().decode(e.data[0]);
			int w = num(e.data, 1), h = num(e.data, 2);
			if (w == 0 && h == 0) { // call audio: 8 kHz 16-bit mono, as PtsWrapper records it
				if (!playing) {
					playing = true;
					ReflectionHelpers.callStaticMethod(PtsWrapper.class, "OnAudioPlayInit", ClassParameter.from(int.class, 1),
							ClassParameter.from(int.class, 8000), ClassParameter.from(int.class, 16));
				}
				ReflectionHelpers.callStaticMethod(PtsWrapper.class, "OnPlayPCMSound", ClassParameter.from(byte[].class, frame),
						ClassParameter.from(int.class, frame.length));
				return;
			}
			if (w != remoteWidth || h != remoteHeight) {
				remoteWidth = w;
				remoteHeight = h;
				ReflectionHelpers.callStaticMethod(PtsWrapper.class, "OnInitGraphics", ClassParameter.from(int.class, w),
						ClassParameter.from(int.class, h), ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
			}
			ReflectionHelpers.callStaticMethod(PtsWrapper.class, "OnRemoteFrameUpdate", ClassParameter.from(byte[].class, frame),
					ClassParameter.from(int.class, frame.length), ClassParameter.from(int.class, 0),
					ClassParameter.from(int.class, 0), ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
			return;
		}
		slots.put(e.code, e);
		errorId = e.error;
		PtsWrapper.callback(e.code, e.result);
	}

	/** The data of the last event with this code. */
	private static String[] d(int code) {
		ImiClient.Event e = slots.get(code);
		return e == null ? new String[0] : e.data;
	}

	private static String str(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private static int num(String[] f, int i) {
		return str(f, i).isEmpty() ? 0 : Integer.parseInt(str(f, i));
	}

	private static FoundMemberInfo member(String[] f) {
		FoundMemberInfo m = new FoundMemberInfo();
		m.username = str(f, 0);
		m.usernick = str(f, 1);
		m.signature = str(f, 2);
		m.sex = num(f, 3);
		m.imageId = num(f, 4);
		m.phone = str(f, 5);
		m.onlineStatus = num(f, 6);
		return m;
	}

	private static FoundMemberInfo[] members(int code) {
		String[] d = d(code);
		FoundMemberInfo[] a = new FoundMemberInfo[d.length];
		for (int i = 0; i < d.length; i++) {
			a[i] = member(ImiClient.decode(d[i]));
		}
		return a;
	}

	private static RoomInfo room(String[] f) {
		RoomInfo r = new RoomInfo();
		r.roomUid = str(f, 0);
		r.roomNick = str(f, 1);
		r.onlineNum = num(f, 2);
		r.maxNum = num(f, 3);
		r.type = num(f, 4);
		return r;
	}

	private static MessageReceiptInfo receipt(int code) {
		MessageReceiptInfo r = new MessageReceiptInfo();
		r.peerUsername = str(d(code), 0);
		r.messageId = num(d(code), 1);
		return r;
	}

	private static SessionInfo session() {
		SessionInfo s = new SessionInfo();
		s.setSid(num(d(63), 0));
		s.setPeerUsername(str(d(63), 1));
		return s;
	}

	private static BuddyControlInfo control() {
		BuddyControlInfo b = new BuddyControlInfo();
		b.peerUsername = str(d(20), 0);
		b.peerNickname = str(d(20), 1);
		b.controlType = num(d(20), 2);
		return b;
	}

	private static ChatroomMessageInfo chatroomMessage() {
		String[] f = d(43);
		ChatroomMessageInfo m = new ChatroomMessageInfo();
		m.roomUid = str(f, 0);
		m.peerUsername = str(f, 1);
		m.nickname = str(f, 2);
		m.message = str(f, 3);
		m.msgType = num(f, 4);
		m.objName = str(f, 5);
		m.objNick = str(f, 6);
		return m;
	}

	// ---- the library's life cycle and connection

	@Implementation
	protected static boolean start(boolean bSupportP2PSuperMode) {
		return true;
	}

	@Implementation
	protected static boolean stop() {
		close();
		return true;
	}

	@Implementation
	protected static boolean hot_start(boolean bSupportP2PSuperMode) {
		return true;
	}

	@Implementation
	protected static boolean hot_stop() {
		close();
		return true;
	}

	@Implementation
	protected static boolean query_aacp_support_info() {
		return false;
	}

	@Implementation
	protected static boolean do_prov(String client_ip, String dhid, String dcid, String dpid, String imsi, String imei,
			String smsc, String lang, int phone_type) {
		return connect(client_ip, 0, "do_prov", imsi);
	}

	@Implementation
	protected static boolean do_prov2(String client_ip, String dhid, String dcid, String dpid, String imsi, String imei,
			String smsc, String lang, int phone_type, String cfcode) {
		return connect(client_ip, 0, "do_prov", imsi);
	}

	@Implementation
	protected static boolean do_login(String client_ip, String version, String username, String token, String imsi,
			String vid, String dhid, String dcid, String dpid, String imei, String smsc, String language, int phone_type) {
		return connect(client_ip, 1, "do_login", username, token);
	}

	@Implementation
	protected static boolean do_logout() {
		return send("do_logout");
	}

	@Implementation
	protected static boolean do_cancel() {
		return true;
	}

	@Implementation
	protected static boolean do_keep_alive(String cellid) {
		return send("do_keep_alive");
	}

	@Implementation
	protected static boolean do_send_rpt(String cellid) {
		return send("do_send_rpt", cellid);
	}

	@Implementation
	protected static boolean do_report_bandwidth(int nTypeChar) {
		return send("do_report_bandwidth", nTypeChar);
	}

	@Implementation
	protected static boolean do_password_modify(String password) {
		return send("do_password_modify", password);
	}

	@Implementation
	protected static boolean do_get_password(String e164) {
		return send("do_get_password", e164);
	}

	// ---- profile, search, friends

	@Implementation
	protected static boolean do_get_user_info(String peer_name, int nGetImageFlg) {
		return send("do_get_user_info", peer_name);
	}

	@Implementation
	protected static boolean do_set_user_info(String strUserNick, String strSignature, int nSex, int nBirthdayYear,
			int nBirthdayMonth, int nBirthdayDay, int nImageId, String strEmail, int nEmailStatus) {
		return send("do_set_user_info", strUserNick, strSignature, nSex, nBirthdayYear, nBirthdayMonth, nBirthdayDay,
				nImageId, strEmail, nEmailStatus);
	}

	@Implementation
	protected static boolean do_set_user_profile(int type, String value) {
		return send("do_set_user_profile", type, value);
	}

	@Implementation
	protected static boolean do_search_with_account(String strSearchWith) {
		return send("do_search_with_account", strSearchWith);
	}

	@Implementation
	protected static boolean do_search_with_nickname(String strSearchWith) {
		return send("do_search_with_nickname", strSearchWith);
	}

	@Implementation
	protected static boolean do_search_with_gender(int nGender) {
		return send("do_search_with_gender", nGender);
	}

	@Implementation
	protected static boolean do_set_search_mask_status(int nSearchMask) {
		return send("do_set_search_mask_status", nSearchMask);
	}

	@Implementation
	protected static boolean do_intelligent_match() {
		return send("do_intelligent_match");
	}

	@Implementation
	protected static boolean do_add_member(String strSearchId, String strSubject, String strNote) {
		return send("do_add_member", strSearchId, strSubject, strNote);
	}

	@Implementation
	protected static boolean do_member_invition_comfirm(int sid, String strPeerUsername, String strPeerNickname,
			int nAnswer) {
		return send("do_member_invition_comfirm", sid, strPeerUsername, strPeerNickname, nAnswer);
	}

	@Implementation
	protected static boolean do_delete_member(String strPeerUserID) {
		return send("do_delete_member", strPeerUserID);
	}

	@Implementation
	protected static boolean do_get_friend_list() {
		return send("do_get_friend_list");
	}

	@Implementation
	protected static boolean do_set_block_member(String strPeerUserID, int nBlock) {
		return send("do_set_block_member", strPeerUserID, nBlock);
	}

	@Implementation
	protected static boolean do_modify_member_note(String strPeerUserID, String strModifyNote) {
		return send("do_modify_member_note", strPeerUserID, strModifyNote);
	}

	@Implementation
	protected static boolean do_bind_phone_with_username(String strUsername, String strBindPhone) {
		return send("do_bind_phone_with_username", strBindPhone);
	}

	@Implementation
	protected static boolean do_get_bind_phone() {
		return send("do_get_bind_phone");
	}

	@Implementation
	protected static boolean do_get_register_user() {
		return send("do_get_register_user");
	}

	@Implementation
	protected static boolean do_upload_address_book(AddressBookInfo[] infoArray) {
		Object[] request = new Object[infoArray.length + 1];
		request[0] = "do_upload_address_book";
		for (int i = 0; i < infoArray.length; i++) {
			request[i + 1] = infoArray[i].getnumber();
		}
		return send(request);
	}

	@Implementation
	protected static boolean do_find(String strPhoneNumber) {
		return send("do_find", strPhoneNumber);
	}

	// ---- one-to-one messages

	@Implementation
	protected static boolean do_send_input_flag(String strPeerUserID, int intFlag) {
		return send("do_send_input_flag", strPeerUserID, intFlag);
	}

	@Implementation
	protected static boolean do_send_p2p_msg(String strPeerUserID, String strMsg, int intMsgId) {
		return send("do_send_p2p_msg", strPeerUserID, strMsg, intMsgId);
	}

	@Implementation
	protected static boolean do_send_p2p_msg_read_receipt(String strPeerUserID, int nSn) {
		return send("do_send_p2p_msg_read_receipt", strPeerUserID, nSn);
	}

	@Implementation
	protected static boolean do_get_missed_message() {
		return send("do_get_missed_message");
	}

	@Implementation
	protected static boolean do_send_p2p_attach(String strPeerUserID, int msgid, int attach_type, int attach_size,
			String strAttachKey, String strURL) {
		return send("do_send_p2p_attach", strPeerUserID, msgid, attach_type, attach_size, strAttachKey, strURL);
	}

	@Implementation
	protected static boolean do_send_p2p_mappos(String strPeerUserID, int msgid, int longtitude, int latitude) {
		return send("do_send_p2p_mappos", strPeerUserID, msgid, longtitude, latitude);
	}

	// ---- chat rooms and group calls

	@Implementation
	protected static boolean do_get_channel_list() {
		return send("do_get_channel_list");
	}

	@Implementation
	protected static boolean do_get_room_list_of_channel(String strDirname) {
		return send("do_get_room_list_of_channel", strDirname);
	}

	@Implementation
	protected static boolean do_get_members_list_of_room(String strRoomName) {
		return send("do_get_members_list_of_room", strRoomName);
	}

	@Implementation
	protected static boolean do_get_members_num_of_room(String strRoomUid) {
		return send("do_get_members_num_of_room", strRoomUid);
	}

	@Implementation
	protected static boolean do_room_vote(String roomUid, int nGenderFlg) {
		return send("do_room_vote", roomUid, nGenderFlg);
	}

	@Implementation
	protected static boolean do_get_random_room() {
		return send("do_get_random_room");
	}

	@Implementation
	protected static boolean do_cancel_random_chatroom() {
		return true;
	}

	@Implementation
	protected static boolean do_cancel_enter_chatroom() {
		return true;
	}

	@Implementation
	protected static boolean do_send_chat_msg(String roomUid, String message) {
		return send("do_send_chat_msg", roomUid, message, 2, "");
	}

	@Implementation
	protected static boolean do_send_chat_msg(String roomUid, String message, int nMsgType, String objName) {
		return send("do_send_chat_msg", roomUid, message, nMsgType, objName);
	}

	@Implementation
	protected static boolean do_send_groupchat_msg(String strHomeId, String strAckId, int nMsgType, String strObjName) {
		return send("do_send_groupchat_msg", strHomeId, strAckId, nMsgType, strObjName);
	}

	@Implementation
	protected static boolean do_accept_groupchat_session(String home_id, int sid) {
		return send("do_accept_groupchat_session", home_id, sid);
	}

	@Implementation
	protected static boolean do_reject_groupchat_session(String home_id, int sid, int state) {
		return send("do_reject_groupchat_session", home_id, sid);
	}

	@Implementation
	protected static boolean do_close_groupchat_session(String home_id, int clientType) {
		closeRelay();
		return send("do_close_groupchat_session", home_id);
	}

	// ---- calls, relay and media

	@Implementation
	protected static boolean do_start_session(String strPeerUsername, int mode, String strMyPhoneNum,
			int nMyNativePhoneStatus) {
		return send("do_start_session", strPeerUsername, mode, strMyPhoneNum);
	}

	@Implementation
	protected static boolean do_accept_session(String strPeerUsername, int sid) {
		return send("do_accept_session", strPeerUsername, sid);
	}

	@Implementation
	protected static boolean do_reject_session(String strPeerUsername, int sid, boolean b_busy) {
		return send("do_reject_session", strPeerUsername, sid, b_busy);
	}

	@Implementation
	protected static boolean do_close_session(String strPeerUsername) {
		closeRelay();
		return send("do_close_session", strPeerUsername);
	}

	/** A session with a relay closes it, and the library tells the app so (AV_CLOSE_RELAY_CALL). */
	private static void closeRelay() {
		if (relay) {
			relay = false;
			library.execute(PtsWrapper::OnAVChatCloseRelayCall);
		}
		library.execute(() -> {
			if (playing) {
				playing = false;
				ReflectionHelpers.callStaticMethod(PtsWrapper.class, "OnAudioPlayDeInit");
			}
		});
	}

	@Implementation
	protected static int get_session_type() {
		return 0;
	}

	@Implementation
	protected static boolean do_connect_relay(boolean group_call) {
		relay = true;
		return send("do_connect_relay");
	}

	@Implementation
	protected static boolean do_send_relay_data(byte[] data, int datalen, int width, int height, boolean needRotate,
			int rotate) {
		byte[] frame = Arrays.copyOf(data, datalen);
		library.execute(() -> ReflectionHelpers.callStaticMethod(PtsWrapper.class, "OnLocalFrameUpdate",
				ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, datalen),
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height)));
		return send("do_send_relay_data", Base64.getEncoder().encodeToString(frame), width, height);
	}

	@Implementation
	protected static boolean do_start_audio_u(String sess, int mode) {
		return send("do_start_audio_u", sess, mode);
	}

	@Implementation
	protected static void do_audio_enc_init(int bitmask) {
	}

	@Implementation
	protected static int do_audio_enc_pro(byte[] input, int input_size, byte[] output) {
		int n = Math.min(input_size, output.length);
		System.arraycopy(input, 0, output, 0, n);
		return n;
	}

	@Implementation
	protected static void do_audio_enc_deinit() {
	}

	@Implementation
	protected static void set_remotevideo_mode(int mode) {
	}

	@Implementation
	protected static void av_chat_close() {
	}

	@Implementation
	protected static void av_pause() {
	}

	@Implementation
	protected static void av_set_fps(int fps) {
	}

	@Implementation
	protected static void av_resume() {
	}

	@Implementation
	protected static void av_audio_record_start(int send_rec_len) {
		recording = true;
	}

	@Implementation
	protected static void av_audio_record_stop() {
		recording = false;
	}

	@Implementation
	protected static void av_audio_play_done() {
	}

	/** Sends the recorded bytes to the peer, taking as long as a microphone takes to record them (16000 bytes/s). */
	@Implementation
	protected static void av_audio_record_data_cb(int rec_len, byte[] nsamples, int isEnc) {
		if (recording) {
			send("do_send_relay_data", Base64.getEncoder().encodeToString(Arrays.copyOf(nsamples, rec_len)), 0, 0);
			try {
				Thread.sleep(rec_len / 16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ---- the slots the callback reads

	@Implementation
	protected static int get_error_id() {
		return errorId;
	}

	@Implementation
	protected static String[] get_account_info() {
		return new String[] { str(d(0), 0), str(d(0), 1) };
	}

	@Implementation
	protected static FriendInfo[] get_friend_list_info() {
		String[] d = d(24);
		FriendInfo[] a = new FriendInfo[d.length];
		for (int i = 0; i < d.length; i++) {
			String[] f = ImiClient.decode(d[i]);
			a[i] = new FriendInfo();
			a[i].username = str(f, 0);
			a[i].nickname = str(f, 1);
			a[i].phone = str(f, 2);
			a[i].signature = str(f, 3);
			a[i].onlineStatus = num(f, 4);
			a[i].sex = num(f, 5);
			a[i].imageId = num(f, 6);
			a[i].blockStatus = num(f, 7);
			a[i].note = str(f, 8);
		}
		return a;
	}

	@Implementation
	protected static UserInfo get_user_info() {
		String[] f = d(27);
		UserInfo u = new UserInfo();
		u.username = str(f, 0);
		u.usernick = str(f, 1);
		u.signature = str(f, 2);
		u.sex = num(f, 3);
		u.imageId = num(f, 4);
		u.birthdayYear = num(f, 5);
		u.birthdayMonth = num(f, 6);
		u.birthdayDay = num(f, 7);
		u.email = str(f, 8);
		u.emailStatus = num(f, 9);
		return u;
	}

	@Implementation
	protected static OnlineNotifyInfo get_online_notify_info() {
		OnlineNotifyInfo o = new OnlineNotifyInfo();
		o.peerUsername = str(d(50), 0);
		o.flag = num(d(50), 1);
		return o;
	}

	@Implementation
	protected static String[] get_return_modify_info() {
		return d(28);
	}

	@Implementation
	protected static String get_user_profile_return_value() {
		return str(d(82), 0);
	}

	@Implementation
	protected static AddMemberConfirmInfo get_add_member_peer_info() {
		String[] f = d(29);
		AddMemberConfirmInfo a = new AddMemberConfirmInfo();
		a.peerUsername = str(f, 0);
		a.peerNickname = str(f, 1);
		a.sex = num(f, 2);
		a.peerPhone = str(f, 3);
		a.date = str(f, 4);
		a.time = str(f, 5);
		return a;
	}

	@Implementation
	protected static String[] get_comfirm_members_peer_info() {
		return new String[] { str(d(32), 0), str(d(32), 1) };
	}

	@Implementation
	protected static String get_delete_member_username() {
		return str(d(30), 0);
	}

	@Implementation
	protected static MemberInvitationInfo get_member_invitation_info() {
		String[] f = d(31);
		MemberInvitationInfo m = new MemberInvitationInfo();
		m.sid = num(f, 0);
		m.peerUsername = str(f, 1);
		m.peerNickname = str(f, 2);
		m.sex = num(f, 3);
		m.peerPhone = str(f, 4);
		m.comment = str(f, 5);
		m.date = str(f, 6);
		m.time = str(f, 7);
		return m;
	}

	@Implementation
	protected static FoundMemberInfo[] get_search_with_nickname_member_info() {
		return members(34);
	}

	@Implementation
	protected static FoundMemberInfo get_search_with_account_member_info() {
		return member(d(35));
	}

	@Implementation
	protected static FoundMemberInfo[] get_search_with_gender_member_info() {
		return members(38);
	}

	@Implementation
	protected static FoundMemberInfo[] get_register_user_info() {
		return members(57);
	}

	@Implementation
	protected static FoundMemberInfo[] get_intelligent_match_info() {
		return members(59);
	}

	@Implementation
	protected static FoundMemberInfo[] get_room_members_info() {
		return members(6);
	}

	@Implementation
	protected static int get_send_p2p_message_id() {
		return num(d(46), 0);
	}

	@Implementation
	protected static P2pMessageInfo get_p2p_message_info() {
		String[] f = d(47);
		P2pMessageInfo p = new P2pMessageInfo();
		p.peerUsername = str(f, 0);
		p.peerNickname = str(f, 1);
		p.message = str(f, 2);
		p.messageId = num(f, 3);
		return p;
	}

	@Implementation
	protected static MessageReceiptInfo get_message_receipt_info() {
		return receipt(49);
	}

	@Implementation
	protected static MessageReceiptInfo get_missed_receipt_info() {
		return receipt(41);
	}

	@Implementation
	protected static MessageReceiptInfo get_groupchat_message_receipt_info() {
		return receipt(49);
	}

	@Implementation
	protected static String get_find_username() {
		return str(d(62), 0);
	}

	@Implementation
	protected static InputNotifyInfo get_input_notify_info() {
		InputNotifyInfo n = new InputNotifyInfo();
		n.peerUsername = str(d(45), 0);
		n.flag = num(d(45), 1);
		return n;
	}

	@Implementation
	protected static MissedMessageInfo get_missed_msg_info() {
		String[] f = d(40);
		MissedMessageInfo m = new MissedMessageInfo();
		m.peerUsername = str(f, 0);
		m.peerNickname = str(f, 1);
		m.message = str(f, 2);
		m.messageId = num(f, 3);
		m.date = str(f, 4);
		m.time = str(f, 5);
		return m;
	}

	@Implementation
	protected static P2pAttachMessageInfo get_p2p_attach_info() {
		String[] f = d(76);
		P2pAttachMessageInfo p = new P2pAttachMessageInfo();
		p.peerUsername = str(f, 0);
		p.peerNickname = str(f, 1);
		p.messageId = num(f, 2);
		p.filetype = num(f, 3);
		p.filesize = num(f, 4);
		p.key = str(f, 5);
		p.downloadurl = str(f, 6);
		return p;
	}

	@Implementation
	protected static P2pPosMessageInfo get_p2p_pos_info() {
		String[] f = d(78);
		P2pPosMessageInfo p = new P2pPosMessageInfo();
		p.peerUsername = str(f, 0);
		p.peerNickname = str(f, 1);
		p.messageId = num(f, 2);
		p.longitude = num(f, 3);
		p.latitude = num(f, 4);
		return p;
	}

	@Implementation
	protected static MissedAttachInfo get_missed_attach_info() {
		String[] f = d(79);
		MissedAttachInfo m = new MissedAttachInfo();
		m.peerUsername = str(f, 0);
		m.peerNickname = str(f, 1);
		m.filetype = num(f, 2);
		m.filesize = num(f, 3);
		m.key = str(f, 4);
		m.downloadurl = str(f, 5);
		m.date = str(f, 6);
		m.time = str(f, 7);
		m.messageId = num(f, 8);
		return m;
	}

	@Implementation
	protected static MissedMapposInfo get_missed_mappos_info() {
		String[] f = d(80);
		MissedMapposInfo m = new MissedMapposInfo();
		m.peerUsername = str(f, 0);
		m.peerNickname = str(f, 1);
		m.messageId = num(f, 2);
		m.longitude = num(f, 3);
		m.latitude = num(f, 4);
		m.date = str(f, 5);
		m.time = str(f, 6);
		return m;
	}

	@Implementation
	protected static SessionInfo get_session_info() {
		return session();
	}

	@Implementation
	protected static SessionInfo get_groupchat_session_info() {
		return session();
	}

	@Implementation
	protected static BuddyControlInfo get_recv_control_info() {
		return control();
	}

	@Implementation
	protected static BuddyControlInfo get_recv_groupchat_control_info() {
		return control();
	}

	@Implementation
	protected static InvitationInfo get_invitation_info() {
		String[] f = d(13);
		InvitationInfo i = new InvitationInfo();
		i.peerUsername = str(f, 0);
		i.peerNickname = str(f, 1);
		i.sid = num(f, 2);
		i.message = str(f, 3);
		return i;
	}

	@Implementation
	protected static GroupchatInvitationInfo get_group_invitation_info() {
		GroupchatInvitationInfo g = new GroupchatInvitationInfo();
		g.hostid = str(d(69), 0);
		g.sid = num(d(69), 1);
		return g;
	}

	@Implementation
	protected static ChatroomMessageInfo get_chatroom_msg() {
		return chatroomMessage();
	}

	@Implementation
	protected static ChatroomMessageInfo get_groupchat_msg() {
		return chatroomMessage();
	}

	@Implementation
	protected static ChatMessageInfo get_chat_msg() {
		ChatMessageInfo m = new ChatMessageInfo();
		m.peerUsername = str(d(12), 0);
		m.nickname = str(d(12), 1);
		m.message = str(d(12), 2);
		return m;
	}

	@Implementation
	protected static ChannelInfo[] get_channels_info() {
		String[] d = d(4);
		ChannelInfo[] a = new ChannelInfo[d.length];
		for (int i = 0; i < d.length; i++) {
			String[] f = ImiClient.decode(d[i]);
			a[i] = new ChannelInfo(str(f, 0), str(f, 1), num(f, 2), num(f, 3));
		}
		return a;
	}

	@Implementation
	protected static RoomInfo[] get_rooms_info() {
		String[] d = d(5);
		RoomInfo[] a = new RoomInfo[d.length];
		for (int i = 0; i < d.length; i++) {
			a[i] = room(ImiClient.decode(d[i]));
		}
		return a;
	}

	@Implementation
	protected static RoomInfo get_random_room_info() {
		return room(d(61));
	}

	@Implementation
	protected static int[] get_room_vote_info() {
		return new int[] { num(d(60), 0), num(d(60), 1) };
	}

	@Implementation
	protected static int get_room_members_num() {
		return num(d(22), 0);
	}

	@Implementation
	protected static String get_password() {
		return str(d(26), 0);
	}

	@Implementation
	protected static String get_bind_phone_num() {
		return str(d(16), 0);
	}

	@Implementation
	protected static SpMessageParaInfo get_sp_msg_para_info() {
		SpMessageParaInfo s = new SpMessageParaInfo();
		s.phone = str(d(52), 0);
		s.message = str(d(52), 1);
		s.prompt = str(d(52), 2);
		return s;
	}

	@Implementation
	protected static ChatroomBroadcastInfo get_chatroom_broadcast_Info() {
		ChatroomBroadcastInfo b = new ChatroomBroadcastInfo();
		b.roomUid = str(d(81), 0);
		b.message = str(d(81), 1);
		return b;
	}
}
