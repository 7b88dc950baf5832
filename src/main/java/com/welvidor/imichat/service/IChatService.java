package com.welvidor.imichat.service;

import android.database.Cursor;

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

public interface IChatService {

	/**
	 * destory this service
	 */
	public abstract void destoryChatService();

	/**
	 * receive map position msg
	 * 
	 * @param pChatMessage
	 * @return
	 */
	public abstract int receiveMapPos(P2pPosMessageInfo pChatMessage);

	public abstract int receiveMsg(P2pMessageInfo pMessageInfo);

	public abstract int insertOrUpdate(BuddyInfo pBuddyInfo, String pMsg, int nMsgId, int nType);

	/**
	 * 接方收到消息反馈
	 * 
	 * @param pChatMessage
	 * @return
	 */
	public abstract int handleMsgReceipt(MessageReceiptInfo pChatMessage);

	/**
	 * 接方收到对方未收到的附件
	 * 
	 * @param pChatMessage
	 * @return
	 */
	public abstract int handleMissedAttach(MissedAttachInfo pChatMessage);

	/**
	 * 接方收到对方未收到的位置信息
	 * 
	 * @param pChatMessage
	 * @return
	 */
	public abstract int handleMissedMappos(MissedMapposInfo pChatMessage);

	public abstract int handleMissedMsg(MissedMessageInfo pChatMessage);

	public abstract long updateChatMessageState(int msgId, int msgState,
			int buddyId, int msgType);
	/**
	 * receive attach msg
	 * 
	 * @param pAttachType
	 * @return
	 */
	public abstract int receiveAttach(P2pAttachMessageInfo pAttachType);

	/**
	 * this text message
	 * 
	 * @param pChatMessageInfo
	 * @param pHandlemsgId
	 * @return
	 */
	public abstract int receiveChatMsg(ChatMessageInfo pChatMessageInfo,
			int pHandlemsgId);

	/**
	 * receive member invitation msg
	 * 
	 * @param pInvitationType
	 * @return
	 */
	public abstract int receiveMemberInvitationInfo(
			MemberInvitationInfo pInvitationType);

	public int confirmAddMember(int nReqId, int nOlderId, int nState,
			String pUserName, String pNickName, String pMobile);

	/**
	 * insert or update chat session
	 * 
	 * @param pChatSession
	 * @param nSessionId
	 */
	public abstract void insertOrUpdateChatSession(ChatSession pChatSession,
			int nSessionId);

	/**
	 * update msgstatus
	 * 
	 * @param buddyId
	 * @param msgId
	 */
	public abstract void updateState(int buddyId, int msgId);

	/**
	 * delete chat msg
	 * 
	 * @return
	 */
	public abstract long deleteChatMessage();

	/**
	 * delete all chat msg from buddyId
	 */
	public abstract void deleteChatMessageByBuddyId(int pBuddyId);

	public abstract long deleteOneChatMessage(int pBuddyId, int msgId,
			int msgType);

	/**
	 * insert chat msg to db
	 * 
	 * @param chatMessages
	 * @return
	 */
	public abstract long insertChatMessage(ChatMessage[] chatMessages);

	/**
	 * insert chat msg to db
	 * 
	 * @param chatMessage
	 */
	public abstract void insertChatMessage(ChatMessage chatMessage);

	/**
	 * get Xmsgid
	 * 
	 * @return
	 */
	public abstract int getNextMsgId(int buddyId);

	public abstract Cursor getChatsessionList();

	/**
	 * query msg and session
	 * 
	 * @param buddyId
	 * @param sessionId
	 * @param username
	 * @return
	 */
	public abstract boolean isHasMoreChatMessage(int buddyId, int sessionId,
			String username);

	/**
	 * query msg and session
	 * 
	 * @param buddyId
	 * @param sessionId
	 * @param username
	 * @return
	 */
	public abstract ChatMessage[] queryChatMessageOfBuddy(int buddyId,
			int sessionId, String username);

	/**
	 * query msg and session
	 * 
	 * @param id
	 * @param msgId
	 * @param type
	 * @return
	 */
	public abstract ChatMessage queryChatMessage(int id, int msgId, int type);

	
	public abstract long updateChatMessageFilepath(int msgId, String filepath, String thumbpath, boolean isImage);
	
	public abstract long updateChatMessagePos(int msgId, String locationAddress, int latitude, int longitude, String mapType);

	public abstract String queryDeleteTime(int buddyId);

	public abstract ChatSession[] queryChatsession(int messageRead);

	public abstract boolean getNewMessageState();

	public abstract void setNewMessageState(boolean b);

	public abstract boolean getChatState();

	public abstract void setChatState(boolean state);

	/**
	 * 判断是否为签到
	 * 
	 * @param chatString
	 * @return
	 */
	public abstract boolean isHaveToHandle(String chatString);

	public abstract int deleteSession(int buddyId);

}
