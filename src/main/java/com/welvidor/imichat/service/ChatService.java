/*
 * Stores incoming chat traffic in the local message and session tables and offers queries and
 * updates over them. The traffic covers peer text, attachments, map positions, friend invitations
 * and their confirmations, and messages fetched later. getInstance must run before any other
 * method, because it opens the static message and session adapters and binds the buddy service
 * that every handler uses. Each receive or handle method follows the same path: find the buddy
 * record by username, or create one; build a ChatMessage and insert it; only if that insert
 * succeeds, insert or update the session row so it points at the new msgId with data1 set to 2. It
 * returns 1 or 0. destoryChatService closes the adapters, and a later getInstance reopens them.
 */
package com.welvidor.imichat.service;

import android.content.Context;
import android.database.Cursor;

import com.welvidor.imichat.R;
import com.welvidor.imichat.SessionManager;
import com.welvidor.imichat.db.ChatMessageAdapter;
import com.welvidor.imichat.db.ChatSessionAdapter;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.entity.ChatSession;
import com.welvidor.imichat.protocol.ChatMessageInfo;
import com.welvidor.imichat.protocol.MemberInvitationInfo;
import com.welvidor.imichat.protocol.MessageReceiptInfo;
import com.welvidor.imichat.protocol.MissedAttachInfo;
import com.welvidor.imichat.protocol.MissedMapposInfo;
import com.welvidor.imichat.protocol.MissedMessageInfo;
import com.welvidor.imichat.protocol.P2pAttachMessageInfo;
import com.welvidor.imichat.protocol.P2pMessageInfo;
import com.welvidor.imichat.protocol.P2pPosMessageInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

public class ChatService implements IChatService {
	
	private static final String TAG = "ChatService";
	/**
	 * Created eagerly and returned by every getInstance call. The constructor is public, but all
	 * state lives in static fields, so any instance works on the same adapters.
	 */
	private static ChatService instance = new ChatService();
	/**
	 * Overwritten on each getInstance call. The receive methods use it to load string resources
	 * for attachment, position, invitation and confirmation text.
	 */
	private static Context mContext;
	private static IBuddyService mIBuddyService = null;
	/**
	 * Opened lazily by getInstance and set back to null by destoryChatService or finalize, which
	 * is how getInstance knows to reopen it.
	 */
	private static ChatSessionAdapter mChatSessionAdapter = null;
	private static ChatMessageAdapter mChatMessageAdapter = null;
	/**
	 * Static flags that are only read and written through the getter/setter pairs further down;
	 * nothing else in this class changes them.
	 */
	private static boolean hasNewMessage = false;
	private static boolean hasInChatWindows = false;
	
	public ChatService(){
		init();
	}
	
	/**
	 * 无需初始化内容
	 */
	public void init(){
		
	}
	
	@Override
	public void destoryChatService() {
		// Each adapter is closed and nulled only when it is non-null, so a second call does not
		// close an adapter twice.
		Log.d(TAG, "destoryChatService");
		if(mChatSessionAdapter != null) {
			mChatSessionAdapter.close();
			mChatSessionAdapter = null;
		}
		
		if(mChatMessageAdapter != null) {
			mChatMessageAdapter.close();
			mChatMessageAdapter = null;
		}
		
		mIBuddyService.destoryBuddyService();
	}
	
	/**
	 * The context is stored first so that any adapter created in this call is built on the newest
	 * context. Adapters and the buddy service are created only when their field is null; otherwise
	 * the existing ones are kept even though the context changed.
	 */
	public static ChatService getInstance(Context ctx){
		mContext = ctx;
		if(mChatSessionAdapter == null) {
			mChatSessionAdapter = new ChatSessionAdapter(mContext);
			mChatSessionAdapter.open();
		}
		
		if(mChatMessageAdapter == null) {
			mChatMessageAdapter = new ChatMessageAdapter(mContext);
			mChatMessageAdapter.open();
		}
		
		if(mIBuddyService == null) {
			mIBuddyService = BuddyService.getInstance(mContext);
		}
		
		return instance;
	}
	
	public static Context getMContext() {
		return mContext;
	}


	public static void setMContext(Context context) {
		mContext = context;
	}


	@Override
	protected void finalize() throws Throwable {
		// The adapters are static, so finalizing any ChatService instance closes the adapters the
		// singleton uses and nulls them, and the next getInstance opens fresh ones.
		if(mChatSessionAdapter != null) {
			mChatSessionAdapter.close();
			mChatSessionAdapter = null;
		}
		
		if(mChatMessageAdapter != null) {
			mChatMessageAdapter.close();
			mChatMessageAdapter = null;
		}
	    super.finalize();
	}
	
	/**
	 * 查询会话列表，包含最后一条消息及未读消息数
	 * @return 会话列表游标
	 */
	@Override
	public Cursor getChatsessionList(){
		// Joins each type 1 session to its buddy and to exactly one message, the one whose msgid
		// equals session.msgId and whose type equals session.data1. This is why every receive path
		// writes data1 = 2 together with message type 2. The subquery counts messages with state 2
		// and type 2, the state the receive methods give to messages from a peer who is not the
		// current P2P peer. Newest sessions come first.
		String sql = "select imichat_chatsession._id,imichat_chatsession.buddyId,imichat_chatsession.timestamp,imichat_buddyinfo.buddy_imageId" +
				",imichat_buddyinfo.displayName,imichat_chatmessage.content,imichat_chatmessage.state" +
				",(select count(*) from imichat_chatmessage where imichat_chatmessage.buddyId=imichat_chatsession.buddyId and imichat_chatmessage.state=" 
				+ 2 + " and imichat_chatmessage.type=" + 2 
				+ "),imichat_buddyinfo.buddy_phone,imichat_buddyinfo.buddy_username,imichat_buddyinfo.buddy_onlineStatus"
				+ " from imichat_chatsession,imichat_buddyinfo,imichat_chatmessage where "
				+ "imichat_chatsession.type=" + 1
				+ " and imichat_chatsession.buddyId=imichat_buddyinfo._id and imichat_chatsession.buddyId=imichat_chatmessage.buddyId" +
				" and imichat_chatsession.msgId=imichat_chatmessage.msgid and imichat_chatsession.data1 =imichat_chatmessage.type" +
				" order by imichat_chatsession.timestamp desc";
		// All values are concatenated into the SQL text, so no bind arguments are needed.
		String[] selectionArgs = new String[] {};
		return mChatSessionAdapter.queryChatsessionList(sql, selectionArgs);
	}

	/**
	 * 摘要:收到消息存入数据库<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param messageInfo P2P消息
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int receiveMsg(P2pMessageInfo messageInfo) {
		// Stays true unless the message insert or the session upsert returns -1; it is mapped to 1
		// or 0 at the end.
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(messageInfo.getPeerUsername());
		int buddyId = 0;
		if(buddyInfo == null){
			// An unknown sender gets a new buddy record with "-1" as phone and 0 as the third
			// argument, and the returned id is used for the message and session rows.
			buddyId = mIBuddyService.newBuddyInfo(messageInfo.getPeerUsername(),"-1", 0, messageInfo.getPeerUsernick());
		}
		else{
			buddyId = buddyInfo.getId();
			// An existing record always has its nickname overwritten with the one carried by the
			// message before it is saved through editBuddyInfo.
			buddyInfo.setBuddy_nickname(messageInfo.getPeerUsernick());
			mIBuddyService.editBuddyInfo(buddyInfo);
		}
		int msgId = messageInfo.getMessageId(); 
		
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setContent(messageInfo.getMessage());
		chatMessage.setMsgid(msgId);
		chatMessage.setUsername(messageInfo.getPeerUsername());
		chatMessage.setBuddyId(buddyId);
		chatMessage.setProtocol(2);
		// The message is stored with state 3 when the sender is the peer returned by
		// SessionManager.getCurrentP2PPeerUsername(), and with state 2 otherwise. Only state 2
		// rows are counted as unread in getChatsessionList.
		if(messageInfo.getPeerUsername().equals(SessionManager.getCurrentP2PPeerUsername())){
			chatMessage.setState(3);
		}
		else{
			chatMessage.setState(2);
		}
		chatMessage.setType(2);
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		// The session is touched only after the message row exists, because the session's msgId
		// and data1 must match a stored message for getChatsessionList to return it.
		if(mChatMessageAdapter.insert(chatMessage) == -1){
			ret = false;
		}
		else {
			ChatSession chatSession = new ChatSession();
			chatSession.setUsername(messageInfo.getPeerUsername());
			chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
			chatSession.setBuddyId(buddyId);
			chatSession.setMsgId(msgId);
			chatSession.setData1(2);
			chatSession.setType(1);
			// Operation type 1 is the one every receive path passes. deleteSession uses 2, and
			// other callers pass their own value through insertOrUpdate or
			// insertOrUpdateChatSession.
			if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
				ret = false;
			}
		}
		return ret?1:0;
		
	}
	
	/**
	 * 摘要:am消息存入数据库<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param messageInfo 
	 * @param msgId消息id
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int receiveChatMsg(ChatMessageInfo messageInfo, int msgId) {
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(messageInfo.getPeerUsername());
		int buddyId = 0;
		if(buddyInfo == null){
			buddyId = mIBuddyService.newBuddyInfo(messageInfo.getPeerUsername(),"-1", 0, messageInfo.getNickname());
		}
		else{
			buddyId = buddyInfo.getId();
			//官方账号不更新昵称
			if(!"1000000".equals(buddyInfo.getBuddy_username()) && !"2000000".equals(buddyInfo.getBuddy_username())){
				buddyInfo.setBuddy_nickname(messageInfo.getNickname());
				mIBuddyService.editBuddyInfo(buddyInfo);
			}
		}
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setContent(messageInfo.getMessage());
		chatMessage.setMsgid(msgId);
		chatMessage.setUsername(messageInfo.getPeerUsername());
		chatMessage.setProtocol(2);
		chatMessage.setBuddyId(buddyId);
		if(messageInfo.getPeerUsername().equals(SessionManager.getCurrentP2PPeerUsername())){
			chatMessage.setState(3);
		}
		else{
			chatMessage.setState(2);
		}
		chatMessage.setType(2);
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		//仅当isSnsAccount为真时才存储消息实体
		if(SystemUtils.isSnsAccount(messageInfo.getPeerUsername())){
			if(mChatMessageAdapter.insert(chatMessage) == -1){
				ret = false;
			}
		}
		if(ret) {
			ChatSession chatSession = new ChatSession();
			chatSession.setUsername(messageInfo.getPeerUsername());
			chatSession.setBuddyId(buddyId);
			chatSession.setMsgId(msgId);
			chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
			chatSession.setData1(2);
			chatSession.setType(1);
			//仅当isSnsAccount为真时才存储会话
			if(SystemUtils.isSnsAccount(messageInfo.getPeerUsername())){
				if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
					ret = false;
				}
			}
		}
		return ret?1:0;
	}


	/**
	 * 摘要:收到文件消息存入数据库<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param attachmessageInfo P2P文件消息
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int receiveAttach(P2pAttachMessageInfo attachmessageInfo) {
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(attachmessageInfo.getPeerUsername());
		int buddyId = 0;
		if(buddyInfo == null){
			buddyId = mIBuddyService.newBuddyInfo(attachmessageInfo.getPeerUsername(),"-1", 0,attachmessageInfo.getPeerNickname());
		}
		else{
			buddyId = buddyInfo.getId();
			buddyInfo.setBuddy_nickname(attachmessageInfo.getPeerNickname());
			mIBuddyService.editBuddyInfo(buddyInfo);
		}	

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setMsgid(attachmessageInfo.getMessageId());
		chatMessage.setUsername(attachmessageInfo.getPeerUsername());
		// Attachments and positions are stored with protocol 5. Text uses 2, SMS 0, invitations 3
		// and confirmations 4.
		chatMessage.setProtocol(5);
		chatMessage.setBuddyId(buddyId);
		if(attachmessageInfo.getPeerUsername().equals(SessionManager.getCurrentP2PPeerUsername())){
			chatMessage.setState(3);
		}
		else{
			chatMessage.setState(2);
		}		
		chatMessage.setType(2);
		chatMessage.setFiletype(attachmessageInfo.getFiletype());
		// Filetype 1 gets the chatpic text and any other value gets chatamr. handleMissedAttach
		// maps the other way round, with 0 giving chatamr and anything else chatpic.
		if(1 == attachmessageInfo.getFiletype()){
			chatMessage.setContent(mContext.getString(R.string.chatpic));	
		}
		else{
			chatMessage.setContent(mContext.getString(R.string.chatamr));	
		}
		chatMessage.setFilelength(attachmessageInfo.getFilesize());
		chatMessage.setFileurl(attachmessageInfo.getDownloadUrl());
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		// Unlike the session step, the message insert here does not depend on isSnsAccount. For a
		// non-SNS sender the message is stored and no session is written.
		if(mChatMessageAdapter.insert(chatMessage) == -1){
			ret = false;
		}
		else {
			ChatSession chatSession = new ChatSession();
			chatSession.setUsername(attachmessageInfo.getPeerUsername());
			chatSession.setBuddyId(buddyId);
			chatSession.setMsgId(attachmessageInfo.getMessageId());
			chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
			chatSession.setData1(2);
			chatSession.setType(1);
			//仅当isSnsAccount为真时才存储会话
			if(SystemUtils.isSnsAccount(attachmessageInfo.getPeerUsername())){
				if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
					ret = false;
				}
			}
		}
		return ret?1:0;
		
	}

	/**
	 * 摘要:收到位置消息存入数据库<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param posmessageInfo P2P位置消息
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int receiveMapPos(P2pPosMessageInfo posmessageInfo) {
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(posmessageInfo.getPeerUsername());
		int buddyId = 0;
		if(buddyInfo == null){
			buddyId = mIBuddyService.newBuddyInfo(posmessageInfo.getPeerUsername(),"-1", 0,posmessageInfo.getPeerNickname());
		}
		else{
			buddyId = buddyInfo.getId();
			buddyInfo.setBuddy_nickname(posmessageInfo.getPeerNickname());
			mIBuddyService.editBuddyInfo(buddyInfo);
		}	

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setMsgid(posmessageInfo.getMessageId());
		chatMessage.setUsername(posmessageInfo.getPeerUsername());
		chatMessage.setProtocol(5);
		chatMessage.setBuddyId(buddyId);
		if(posmessageInfo.getPeerUsername().equals(SessionManager.getCurrentP2PPeerUsername())){
			chatMessage.setState(3);
		}
		else{
			chatMessage.setState(2);
		}		
		chatMessage.setType(2);
		chatMessage.setContent(mContext.getString(R.string.chatpos));	
		//2代表是位置信息
		chatMessage.setFiletype(2);
		chatMessage.setLongitude(posmessageInfo.getLongitude());
		chatMessage.setLatitude(posmessageInfo.getLatitude());
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		String posemu = mContext.getString(R.string.mappos_url);
		// The integer coordinates are divided by 1000.0 and passed to the mappos_url format as
		// latitude first, then longitude. For example, latitude 39915 and longitude 116404 are
		// passed as 39.915 and 116.404.
		String posurl = String.format(posemu, posmessageInfo.getLatitude()/1000.0, posmessageInfo.getLongitude()/1000.0);
		Log.i(TAG, "receiveMapPos url = " + posurl);
		chatMessage.setFileurl(posurl);
		
		if(mChatMessageAdapter.insert(chatMessage) == -1){
			ret = false;
		}
		else {
			ChatSession chatSession = new ChatSession();
			chatSession.setUsername(posmessageInfo.getPeerUsername());
			chatSession.setBuddyId(buddyId);
			chatSession.setMsgId(posmessageInfo.getMessageId());
			chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
			chatSession.setData1(2);
			chatSession.setType(1);
			//仅当isSnsAccount为真时才存储会话
			if(SystemUtils.isSnsAccount(posmessageInfo.getPeerUsername())){
				if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
					ret = false;
				}
			}
		}
		return ret?1:0;
		
	}
	/**
	 * 摘要:短信消息<br>
	 * 1，存入或更新到imichat_chatsession表中<br>
	 * 2，存入到imichat_chatmessage表中<br>
	 * @param buddyInfo 好友信息
	 * @param msg 消息内容
	 * @param msgId 消息id
	 * @param type 会话操作类型
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int insertOrUpdate(BuddyInfo buddyInfo, String msg, int msgId, int type) {
		// The SMS title resource is prefixed to the message text, so the stored content is the
		// title followed directly by msg, with no separator added here.
		String smsTitle = mContext.getString(R.string.sms_title);
		ChatSession chatSession = new ChatSession();
		String username = buddyInfo.getBuddy_username();
		chatSession.setUsername(username);
		chatSession.setBuddyId(buddyInfo.getId());
		chatSession.setMsgId(msgId);
		chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
		chatSession.setData1(2);
		// The session is written with the caller's operation type before the message is inserted,
		// so the session row is kept even when the message insert then fails.
		long result = mChatSessionAdapter.insertOrUpdate(chatSession,type);
		ChatMessage chatMessage = new ChatMessage();
		//简单的拼凑模拟的消息
		chatMessage.setContent(new StringBuilder(smsTitle).append(msg).toString());
		chatMessage.setMsgid(msgId);
		chatMessage.setUsername(username);
		chatMessage.setBuddyId(buddyInfo.getId());
		chatMessage.setProtocol(0);
		// SMS messages are always stored with state 3 and are never counted as unread.
		chatMessage.setState(3);
		chatMessage.setType(2);
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		// Returns 0 if the message insert returned -1. Otherwise it returns 1 only if the session
		// write did not return -1.
		return mChatMessageAdapter.insert(chatMessage)==-1?0:result!=-1?1:0;
	}

	/**
	 * 摘要:好友请求消息<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * 3，更新buddy表中好友请求状态<br>
	 * @param menberInviteInfo 好友请求消息
	 * @return 0,失败或已直接确认；1,成功；
	 */
	@Override
	public int receiveMemberInvitationInfo(MemberInvitationInfo menberInviteInfo) {
		boolean ret = false;
		//如果存在昵称更新显示昵称，否则显示昵称
		BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(menberInviteInfo.getPeerUsername());
		// Stays -1 unless an existing record was found on the slow path. It tells the phone lookup
		// below whether there is an earlier record to delete and which id to fall back on.
		int buddyId = -1;
		// Fast path for a live record, one that is not deleted and not in state 2: it is refreshed
		// to state 1, the invitation is confirmed through PtsWrapper with 1, and no message or
		// session is written. ret stays false, so the method returns 0.
		if(buddyInfo != null && buddyInfo.getDeleted()==0
				&& buddyInfo.getState()!=2){
			buddyInfo.setBuddy_username(menberInviteInfo.getPeerUsername());
			buddyInfo.setBuddy_nickname(menberInviteInfo.getPeerNickname()); 
			buddyInfo.setBuddy_gender(menberInviteInfo.getSex());
			buddyInfo.setState(1);
			buddyInfo.setBuddy_onlineStatus(1);
			buddyInfo.setDeleted(0);
			mIBuddyService.editBuddyInfo(buddyInfo);
			PtsWrapper.comfirmMemberInvition(menberInviteInfo.getSid() , menberInviteInfo.getPeerUsername(), menberInviteInfo.getPeerNickname(), 1);
		}else{
			if(buddyInfo != null ){
				// A record that is deleted or already in state 2 is kept, undeleted and put in
				// state 2, and its id is remembered for the steps below.
				buddyId = buddyInfo.getId();
				buddyInfo.setState(2);
				buddyInfo.setBuddy_onlineStatus(1);
				buddyInfo.setDeleted(0);
				mIBuddyService.editBuddyInfo(buddyInfo);
			}
			if(PhoneUtils.isMobileNumber(menberInviteInfo.getPeerPhone())){
				// buddyInfo is replaced here by the record found by phone, possibly null. Without
				// a mobile number it still holds the username record or null.
				buddyInfo = mIBuddyService.queryByPhone(menberInviteInfo.getPeerPhone());
				if(buddyInfo!=null && buddyInfo.getState()!=2){
					if(buddyId != -1&&buddyInfo != null){
						// When a phone record exists alongside the earlier username record, the
						// username record is deleted, and the phone record takes over the peer's
						// username, nickname and gender.
						mIBuddyService.deleteBuddy(buddyId,1);//删除之前的owner
					}
					buddyInfo.setBuddy_username(menberInviteInfo.getPeerUsername());
					buddyInfo.setBuddy_nickname(menberInviteInfo.getPeerNickname()); 
					buddyInfo.setBuddy_gender(menberInviteInfo.getSex());
					buddyInfo.setBuddy_onlineStatus(1);
					// A phone record that is not deleted is treated like a known contact: it is
					// set to state 1 and group 0, the invitation is confirmed, and the method
					// returns 0 without storing a message. A deleted one is only undeleted, and
					// processing continues.
					if(1 != buddyInfo.getDeleted()){
						buddyInfo.setState(1);
						buddyInfo.setGroup(0);
						PtsWrapper.comfirmMemberInvition(menberInviteInfo.getSid() , menberInviteInfo.getPeerUsername(), menberInviteInfo.getPeerNickname(), 1);
						mIBuddyService.editBuddyInfo(buddyInfo);
						return 0;
					}
					buddyInfo.setDeleted(0);
					mIBuddyService.editBuddyInfo(buddyInfo);
				}
			}
			// The phone record's id wins when one is held; otherwise the earlier id is used. Only
			// when neither exists is a new buddy created. For example, a buddyId of 12 and a null
			// phone lookup leave buddyId at 12.
			if(buddyId !=-1 || buddyInfo != null){
				buddyId = buddyInfo==null?buddyId:buddyInfo.getId();
			}
			else{
				buddyId = mIBuddyService.newBuddyInfo(menberInviteInfo.getPeerUsername(),
					"-1", 0,menberInviteInfo.getPeerNickname());
			}
			ChatMessage chatMessage = new ChatMessage();
			String memberinvite = mContext.getString(R.string.session_memberinvite_msg);
			String comment = menberInviteInfo.getComment();
			// A comment that is blank or the literal text "null" is ignored. Otherwise the note
			// pattern is appended to the invitation pattern and receives the comment as its second
			// format argument.
			if(comment!=null && !"".equals(comment.trim()) && !"null".equals(comment.trim())){
				memberinvite += mContext.getString(R.string.session_memberinvite_note);
				chatMessage.setContent(String.format(memberinvite, mIBuddyService.queryBuddyInfosShow(buddyId),comment));
			}
			else{
				chatMessage.setContent(String.format(memberinvite, mIBuddyService.queryBuddyInfosShow(buddyId)));
			}
			// The invitation's sid doubles as msgId for both the message row and the session row.
			chatMessage.setMsgid(menberInviteInfo.getSid());
			chatMessage.setUsername(menberInviteInfo.getPeerUsername());
			chatMessage.setProtocol(3);
			chatMessage.setBuddyId(buddyId);
			if(menberInviteInfo.getPeerUsername().equals(SessionManager.getCurrentP2PPeerUsername())){
				chatMessage.setState(3);
			}
			else{
				chatMessage.setState(2);
			}
			chatMessage.setType(2);
			chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
			if(mChatMessageAdapter.insert(chatMessage) == -1){
				ret = false;
			}
			else {
				ChatSession chatSession = new ChatSession();
				chatSession.setUsername(menberInviteInfo.getPeerUsername());
				chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
				chatSession.setBuddyId(buddyId);
				chatSession.setMsgId(menberInviteInfo.getSid());
				chatSession.setData1(2);
				chatSession.setType(1);
				// Only this branch sets ret. A successful session upsert is the only way this
				// method returns 1.
				ret = mChatSessionAdapter.insertOrUpdate(chatSession,1) != -1;
			}
		}
		return ret ? 1 : 0;
	}

	/**
	 * 摘要:确认添加消息<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，更新到imichat_chatsession表中<br>
	 * 3，更新buddy表中好友请求状态<br>
	 * @param result 1-成功
	 * @param msgId 消息id
	 * @param errorId 失败时的错误码
	 * @param username 源成员名
	 * @param nickname 源成员昵称
	 * @param phonenum 源成员手机号
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int confirmAddMember(int result, int msgId, int errorId,
			String username, String nickname, String phonenum) {
		boolean ret = false;
		//如果存在昵称更新显示昵称，否则显示昵称
		BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(username);
		int buddyId = 0;
		// An unknown username falls back to a lookup by phone, but only for a mobile number. If
		// both miss, a record is created with the given phone and reloaded so it can be changed
		// below.
		if(buddyInfo == null){
			if(PhoneUtils.isMobileNumber(phonenum)){
				buddyInfo = mIBuddyService.queryByPhone(phonenum);
			}
			if(buddyInfo==null){
				buddyId = mIBuddyService.newBuddyInfo(username,phonenum, 0, nickname);
				buddyInfo = mIBuddyService.getBuddyInfo(buddyId);
				// This value is not saved here. It reaches storage only through the editBuddyInfo
				// call in the result == 1 branch.
				buddyInfo.setPrestate(1);
			}
			else{
				buddyId = buddyInfo.getId();
				buddyInfo.setBuddy_nickname(nickname);
				buddyInfo.setBuddy_phone(phonenum);
				buddyInfo.setDeleted(0);
				mIBuddyService.editBuddyInfo(buddyInfo);
			}
		}
		else{
			buddyId = buddyInfo.getId();
			if(PhoneUtils.isMobileNumber(phonenum)){
				buddyInfo = mIBuddyService.queryByPhone(phonenum);
				// The username record and a different phone record are merged by deleting the
				// phone record and copying the phone onto the username record. When they are the
				// same record, or there is no phone record, the username record is simply
				// reloaded.
				if(buddyInfo!=null && buddyId!=buddyInfo.getId()){
					mIBuddyService.deleteBuddy(buddyInfo.getId(), 1);
					buddyInfo = mIBuddyService.getBuddyInfo(buddyId);
					buddyInfo.setBuddy_nickname(nickname);
					buddyInfo.setBuddy_phone(phonenum);
					buddyInfo.setDeleted(0);
					mIBuddyService.editBuddyInfo(buddyInfo);
				}
				else{
					buddyInfo = mIBuddyService.getBuddyInfo(buddyId);
				}
			}
		}
		ChatMessage chatMessage = new ChatMessage();
		// On success the buddy record is filled from the arguments and set to state 1, group 0 and
		// not deleted. The message text is built from queryBuddyInfosShow before those edits are
		// saved.
		if(result==1){
			String session_addmemberok = mContext.getString(R.string.session_addmemberok);
			String content = String.format(session_addmemberok, mIBuddyService.queryBuddyInfosShow(buddyId));
			chatMessage.setContent(content);
			buddyInfo.setBuddy_username(username);
			buddyInfo.setBuddy_nickname(nickname);
			buddyInfo.setBuddy_onlineStatus(1);
			buddyInfo.setBuddy_phone(phonenum);
			buddyInfo.setState(1);
			buddyInfo.setGroup(0);//该成员已经变换组
			buddyInfo.setDeleted(0);
			mIBuddyService.editBuddyInfo(buddyInfo);
		}
		else{
			//拒绝好友
			if(errorId==8){
				String session_addmemberfail = mContext.getString(R.string.session_addmemberfail);
				String content = String.format(session_addmemberfail, mIBuddyService.queryBuddyInfosShow(buddyId));
				chatMessage.setContent(content);
			}
			//对方好友数量已达上限
			else if(errorId==43){
				// Uses the nickname unless it is blank or the literal text "null", in which case
				// the username is shown instead.
				String name = null;
				if(nickname != null && !"".equals(nickname.trim()) && !"null".equals(nickname.trim())){
					name = nickname;
				}
				else{
					name = username;
				}
				String content = String.format(mContext.getString(R.string.buddy_other_num_limit),name);
				chatMessage.setContent(content);
			}
		}
		// For a failure whose errorId is neither 8 nor 43, no content is set before the message is
		// stored.
		chatMessage.setMsgid(msgId);
		chatMessage.setUsername(username);
		chatMessage.setProtocol(4);
		chatMessage.setBuddyId(buddyId);
		if(username.equals(SessionManager.getCurrentP2PPeerUsername())){
			chatMessage.setState(3);
		}
		else{
			chatMessage.setState(2);
		}
		chatMessage.setType(2);
		chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		if(mChatMessageAdapter.insert(chatMessage) == -1){
			ret = false;
		}
		else {
			ChatSession chatSession = new ChatSession();
			chatSession.setUsername(username);
			chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
			chatSession.setBuddyId(buddyId);
			chatSession.setMsgId(msgId);
			chatSession.setData1(2);
			// Unlike the receive methods, this session row is written without setType(1). ret is
			// true only when the session upsert does not return -1.
			ret = mChatSessionAdapter.insertOrUpdate(chatSession,1) != -1;
		}
		return ret ? 1 : 0;
		
	}

	/**
	 * 删除buddy相关的会话<br>
	 * 1，删除imichat_chatmessage表中，与该用户相关的所用信息<br>
	 * 2，更新imichat_chatsession表中相关的数据<br>
	 * 3，结果0,失败；1,成功；<br>
	 * @param buddyId 用户内部id
	 * @return 
	 */
	@Override
	public int deleteSession(int buddyId) {
		long result = 0;
		boolean ret = false;
		// Every message row of the buddy is removed first. The session steps run only if that
		// delete did not return -1.
		result = mChatMessageAdapter.deleteByBuddyId(buddyId);
		if(result != -1){
			ChatSession chatSession = new ChatSession();
			chatSession.setBuddyId(buddyId);
			chatSession.setTimestamp(TimeUtils.getCurrentDateTime());
			chatSession.setMsgId(0);
			chatSession.setUsername("");
			chatSession.setData1(0);
			// A session row is written with operation type 2, the current time, msgId 0, an empty
			// username and data1 0, and then the type 1 session rows of the buddy are deleted. The
			// result of the operation type 2 write does not affect the return value.
			mChatSessionAdapter.insertOrUpdate(chatSession,2);
			result = mChatSessionAdapter.deleteByBuddyId(buddyId,1);
			ret = result==-1?false:true;
		}
		return ret ? 1 : 0;
	}
	
	/**
	 * 查询与buddy的聊天消息<br>
	 * @param buddyId 用户内部id
	 * @param length 数据长度
	 * @param date 数据时间
	 * @return
	 */
	@Override
	public ChatMessage[] queryChatMessageOfBuddy(int buddyId, int length, String date) {
		// Passes 0 as the second adapter argument. isHasMoreChatMessage calls the same adapter
		// method with length in that position.
		return mChatMessageAdapter.queryChatMessageOfBuddy(buddyId, 0, length, date);
	}
	
	@Override
	public String queryDeleteTime(int buddyId) {
		return mChatSessionAdapter.queryDeleteTime(buddyId);
	}
	
	/**
	 * 查询与buddy聊天的session中，即将到来的msgid<br>
	 * @param buddyId 用户内部id
	 * @return 消息id
	 */
	@Override
	public int getNextMsgId(int buddyId) {
		return mChatMessageAdapter.getNextMsgId(buddyId);
	}
	
	@Override
	public void insertChatMessage(ChatMessage chatMessage) {
		mChatMessageAdapter.insert(chatMessage);
	}
	
	@Override
	public void deleteChatMessageByBuddyId(int buddyId) {
		mChatMessageAdapter.deleteByBuddyId(buddyId);
	}
	
	/**
	 * 漫游消息处理<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param missedMessageInfo 漫游消息
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int handleMissedMsg(MissedMessageInfo missedMessageInfo) {
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		if(missedMessageInfo != null) {
			BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(missedMessageInfo.getPeerUsername());
			int buddyId = 0;
			if(buddyInfo == null){
				buddyId = mIBuddyService.newBuddyInfo(missedMessageInfo.getPeerUsername(),"-1", 0, missedMessageInfo.getPeerUsernick());
			}else{
				buddyId = buddyInfo.getId();
				buddyInfo.setBuddy_nickname(missedMessageInfo.getPeerUsernick());
				mIBuddyService.editBuddyInfo(buddyInfo);
			}
			
			int msgId = missedMessageInfo.getMessageId(); 
			// A fetched message whose id is 0 is given the next id from getNextMsgId for that
			// buddy, so it does not collide with the buddy's existing message ids.
			if(0 == msgId) {
				msgId = getNextMsgId(buddyId);
			}
			
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setContent(missedMessageInfo.getMessage());
			chatMessage.setMsgid(msgId);
			chatMessage.setUsername(missedMessageInfo.getPeerUsername());
			chatMessage.setProtocol(2);
			
			// Fetched messages always get state 2, with no check against the current P2P peer, so
			// each one counts as unread in getChatsessionList.
			chatMessage.setState(2);
			
			chatMessage.setType(2);
			chatMessage.setBuddyId(buddyId);
			// The stored timestamp is the message's own date and time joined by one space, not the
			// current time. The session receives the same string, so the session order in
			// getChatsessionList follows the original send time.
			String time = new StringBuilder(String.valueOf(missedMessageInfo.getDate())).append(" ").append(missedMessageInfo.getTime()).toString();
			chatMessage.setTimestamp(time);
			// Unlike receiveChatMsg and receiveAttach, the fetched message and position handlers
			// skip the isSnsAccount check and always write both the message and the session.
			if(mChatMessageAdapter.insert(chatMessage) == -1){
				ret = false;
			}
			else {
				ChatSession chatSession = new ChatSession();
				chatSession.setUsername(missedMessageInfo.getPeerUsername());
				chatSession.setBuddyId(buddyId);
				chatSession.setMsgId(msgId);
				chatSession.setTimestamp(time);
				chatSession.setData1(2);
				if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
					ret = false;
				}
			}
		}
		else {
			ret = false;
		}
		
		return ret?1:0;
	}
	
	/**
	 * 未读文件处理<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param missedAttachInfo 未读文件消息
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int handleMissedAttach(MissedAttachInfo missedAttachInfo){
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		if(missedAttachInfo != null) {
			BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(missedAttachInfo.getPeerUsername());
			int buddyId = 0;
			if(buddyInfo == null){
				buddyId = mIBuddyService.newBuddyInfo(missedAttachInfo.getPeerUsername(),"-1", 0, missedAttachInfo.getPeerNickname());
			}else{
				buddyId = buddyInfo.getId();
				buddyInfo.setBuddy_nickname(missedAttachInfo.getPeerNickname());
				mIBuddyService.editBuddyInfo(buddyInfo);
			}

			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMsgid(missedAttachInfo.getMessageId());
			chatMessage.setBuddyId(buddyId);
			chatMessage.setUsername(missedAttachInfo.getPeerUsername());
			chatMessage.setFilelength(missedAttachInfo.getFilesize());
			chatMessage.setFiletype(missedAttachInfo.getFiletype());
			// The filetype is read back from the message after it has been set, so 0 maps to
			// chatamr and every other value to chatpic.
			if(0 == chatMessage.getFiletype()) {
				chatMessage.setContent(mContext.getString(R.string.chatamr));
			}
			else {
				chatMessage.setContent(mContext.getString(R.string.chatpic));
			}
			Log.i(TAG, "handleMissedAttach url = " + missedAttachInfo.getUrl());
			chatMessage.setFileurl(missedAttachInfo.getUrl());
			chatMessage.setProtocol(5);
			
			chatMessage.setState(2);
			
			chatMessage.setType(2);
			
			String time = new StringBuilder(String.valueOf(missedAttachInfo.getDate())).append(" ").append(missedAttachInfo.getTime()).toString();
			chatMessage.setTimestamp(time);
			if(mChatMessageAdapter.insert(chatMessage) == -1){
				ret = false;
			}
			else {
				ChatSession chatSession = new ChatSession();
				chatSession.setUsername(missedAttachInfo.getPeerUsername());
				chatSession.setBuddyId(buddyId);
				chatSession.setMsgId(missedAttachInfo.getMessageId());
				chatSession.setTimestamp(time);
				chatSession.setData1(2);
				if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
					ret = false;
				}
			}
		}
		else {
			ret = false;
		}
		
		return ret?1:0;
	}

	/**
	 * 漫游位置消息<br>
	 * 依赖：先判断BuddyList中是否有该buddy，无则加入<br>
	 * 1，存入到imichat_chatmessage表中<br>
	 * 2，存入或更新到imichat_chatsession表中<br>
	 * @param missedMapposInfo 漫游位置消息
	 * @return 0,失败；1,成功；
	 */
	@Override
	public int handleMissedMappos(MissedMapposInfo missedMapposInfo) {
		boolean ret = true;
		//如果存在昵称更新显示昵称，否则显示昵称
		if(missedMapposInfo != null) {
			BuddyInfo buddyInfo = mIBuddyService.queryByUsernameAll(missedMapposInfo.getPeerUsername());
			int buddyId = 0;
			if(buddyInfo == null){
				buddyId = mIBuddyService.newBuddyInfo(missedMapposInfo.getPeerUsername(),"-1", 0, missedMapposInfo.getPeerNickname());
			}else{
				buddyId = buddyInfo.getId();
				buddyInfo.setBuddy_nickname(missedMapposInfo.getPeerNickname());
				mIBuddyService.editBuddyInfo(buddyInfo);
			}

			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setContent(mContext.getString(R.string.chatpos));
			chatMessage.setMsgid(missedMapposInfo.getMessageId());
			chatMessage.setBuddyId(buddyId);
			chatMessage.setUsername(missedMapposInfo.getPeerUsername());
			chatMessage.setLongitude(missedMapposInfo.getLongitude());
			chatMessage.setLatitude(missedMapposInfo.getLatitude());
			chatMessage.setProtocol(5);
			chatMessage.setState(2);
			chatMessage.setType(2);
			chatMessage.setFiletype(2);
			String posemu = mContext.getString(R.string.mappos_url);
			// Same conversion as in receiveMapPos: the coordinates are divided by 1000.0 and
			// formatted as latitude, then longitude.
			String posurl = String.format(posemu, missedMapposInfo.getLatitude()/1000.0, missedMapposInfo.getLongitude()/1000.0);
			Log.i(TAG, "handleMissedMappos url = " + posurl);
			chatMessage.setFileurl(posurl);
			
			String time = new StringBuilder(String.valueOf(missedMapposInfo.getDate())).append(" ").append(missedMapposInfo.getTime()).toString();
			chatMessage.setTimestamp(time);
			if(mChatMessageAdapter.insert(chatMessage) == -1){
				ret = false;
			}
			else {
				ChatSession chatSession = new ChatSession();
				chatSession.setUsername(missedMapposInfo.getPeerUsername());
				chatSession.setBuddyId(buddyId);
				chatSession.setMsgId(missedMapposInfo.getMessageId());
				chatSession.setTimestamp(time);
				chatSession.setData1(2);
				if(mChatSessionAdapter.insertOrUpdate(chatSession,1) == -1){
					ret = false;
				}
			}
		}
		else {
			ret = false;
		}

		return ret?1:0;
	}
	
	/**
	 * 消息确认处理<br>
	 * @param messageReceiptInfo 消息回执
	 * @return 0,回执为空；1,已处理；
	 */
	@Override
	public int  handleMsgReceipt(MessageReceiptInfo messageReceiptInfo){
		boolean ret = true;
		if(messageReceiptInfo != null) {
			// Marks the matching message with state 3, matched by msgid, buddyId and type 2. The
			// adapter's update count is ignored, so any non-null receipt returns 1.
			int buddyId = mIBuddyService.getBuddyIdByUsername(messageReceiptInfo.getPeerUsername());
			updateChatMessageState(messageReceiptInfo.getMessageId(),buddyId,3, 2);
		}
		else {
			ret = false;
		}
		
		return ret? 1 : 0;
	}
	
	@Override
	public void insertOrUpdateChatSession(ChatSession chatSession, int operationType) {
		mChatSessionAdapter.insertOrUpdate(chatSession, operationType);
	}

	@Override
	public long updateChatMessageFilepath(int msgid, String buddyUsername, String filepath, boolean isSlt) {
		return mChatMessageAdapter.updateFilepath(msgid, buddyUsername, filepath, isSlt);
	}

	@Override
	public long updateChatMessagePos(int msgid, String buddyUsername, int longitude, int latitude, String fileurl) {
		return mChatMessageAdapter.updateMappos(msgid, buddyUsername, longitude, latitude, fileurl);
	}
	
	@Override
	public boolean isHaveToHandle(String peerName) {
		return mChatMessageAdapter.isHaveToHandle(peerName);
	}
	
	@Override
	public long updateChatMessageState(int msgid, int buddyId, int state, int type) {
		return mChatMessageAdapter.updateState(msgid, buddyId, state, type);
	}

	@Override
	public boolean getNewMessageState() {
		return hasNewMessage;
	}

	@Override
	public void setNewMessageState(boolean hasnew) {
		hasNewMessage = hasnew;
	}
	
	@Override
	public boolean getChatState() {
		return hasInChatWindows;
	}

	@Override
	public void setChatState(boolean hasInChat) {
		hasInChatWindows = hasInChat;
	}
	
	@Override
	public ChatSession[] queryChatsession(int type) {
		return mChatSessionAdapter.queryAllData(type);
	}

	@Override
	public long insertChatMessage(ChatMessage[] chatMessage) {
		return mChatMessageAdapter.insert(chatMessage);
	}

	@Override
	public long deleteChatMessage() {
		return mChatMessageAdapter.deleteAllData();
	}
	@Override
	public boolean isHasMoreChatMessage(int buddyId,int length,String date){
		// Returns true only for a non-null, non-empty result of the same adapter query that
		// queryChatMessageOfBuddy uses, here called with length as both the second and third
		// argument.
		ChatMessage[] chatMsg = mChatMessageAdapter.queryChatMessageOfBuddy(buddyId, length, length, date);
		if(chatMsg!=null && chatMsg.length>0){
			return true;
		}
		return false;
	}
	@Override
	public void updateState(int buddyId,int state){
		mChatMessageAdapter.updateState(buddyId, state);
	}

	@Override
	public ChatMessage queryChatMessage(int buddyId, int msgid, int type) {
		return mChatMessageAdapter.queryChatMessage(buddyId,msgid,type);
	}

	@Override
	public long deleteOneChatMessage(int buddyId, int msgid, int type) {
		return mChatMessageAdapter.deleteOneData(buddyId,msgid,type);
	}

}
