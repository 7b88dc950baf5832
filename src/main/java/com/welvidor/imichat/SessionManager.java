/*
 * Keeps an in-memory registry of chat sessions of two kinds, chatroom and peer-to-peer, keyed by
 * an integer id. A start method creates a Session, stores it, raises the counter for its type and
 * makes it the current session of that type; stopChatSession reverses those steps. The per-id
 * setters do nothing for an unknown id, while the getters return ERROR or null for one. All state
 * is static, so the whole process shares one registry. isConnected and isInvitedChat read a status
 * number according to the session's type.
 */
package com.welvidor.imichat;

import com.welvidor.imichat.util.Log;

import java.util.Hashtable;

public class SessionManager
{
    private static String TAG = "SessionManager";
    
    /**
     * Last id handed out. It is pre-incremented, so after init the first session gets 1 and the
     * next gets 2; an id is not handed out again after its session stops.
     */
    private static int sessionIndex;
    /**
     * Live session counts per type. Start, stop and clear keep them in step with mSessions, and
     * hasP2pSession and hasChatroomSession read them instead of scanning the table.
     */
    private static int p2pSessionCount;
    private static int chatroomSessionCount;
    /**
     * Id of the most recently started session of each type, or -1 once that session is stopped or
     * cleared or after init. getCurrentP2PPeerUsername compares this with ERROR because the two
     * share the value -1.
     */
    private static int currentChatroomSessionId;
    private static int currentP2PSessionId;
    
    /**
     * Returned by the int getters for an unknown id; it lies outside the status range 0..7.
     */
    public static final int ERROR = -1;
    /**
     * The start, stop and isConnected methods count any type other than SESSION_TYPE_CHATROOM as
     * peer-to-peer, whereas isInvitedChat checks for SESSION_TYPE_CHATP2P explicitly.
     */
    public static final int SESSION_TYPE_CHATROOM = 0; 
    public static final int SESSION_TYPE_CHATP2P = 1;
    public static final int CHATROOM_STATUS_NONE = 0;
    public static final int CHATROOM_STATUS_ENTER_INTO_WAITING = 1;
    public static final int CHATROOM_STATUS_CONNECTED = 2;
    public static final int CHATROOM_STATUS_DISCONNCETED = 3;
    /**
     * Peer-to-peer statuses divide into outgoing (INVITE_*, 1–3) and incoming (INVITED_*, 4–7).
     * Their numbers overlap the chatroom values, so a status means nothing without the session
     * type.
     */
    public static final int CHATP2P_STATUS_NONE = 0;
    public static final int CHATP2P_STATUS_INVITE_WAITING = 1;
    public static final int CHATP2P_STATUS_INVITE_REMOTE_ACCEPT = 2;
    public static final int CHATP2P_STATUS_INVITE_CONNECTED = 3;
    public static final int CHATP2P_STATUS_INVITED_REQUEST = 4;
    public static final int CHATP2P_STATUS_INVITED_WAITING_QUIT_AV = 5;
    public static final int CHATP2P_STATUS_INVITED_CONFIRM = 6;
    public static final int CHATP2P_STATUS_INVITED_CONNECTED = 7;
    
    /**
     * Every method that adds or removes an entry also updates the counters and current ids above,
     * keeping the three in step.
     */
    private static Hashtable<Integer, Session> mSessions = new Hashtable<Integer, Session>();
    
    /**
     * Only stored and returned here. No other method of this class reads it.
     */
    private static boolean ischatavtypedial = false;
    
    public static boolean isIschatavtypedial() {
    	return ischatavtypedial;
    }

    public static void setIschatavtypedial(boolean ischatavtypedial) {
    	SessionManager.ischatavtypedial = ischatavtypedial;
    }
    
    /**
     * One session record. Its id comes from the shared sessionIndex at construction and its type
     * never changes; the outer class's static setters change the other fields by id.
     */
    private static class Session
    {
        private int mId;
        private int mType;
        private int mStatus;
        private int mChatMode;
        private String mUserName;
        private String mNickName;
        private String mNumber;
        private boolean mIsVideoChat;
        
        /**
         * Defaults: status 0 (NONE for both types), chat mode 0, names and number null, and video
         * chat on.
         */
        Session(int chatType)
        {
            mId = ++sessionIndex;
            mType = chatType;
            mStatus = 0;
            mChatMode = 0;
            mUserName = null;
            mNickName = null;  
            mNumber = null;
            mIsVideoChat = true;
        }
        
        Session(int chatType, boolean isVideoChat)
        {
            mId = ++sessionIndex;
            mType = chatType;
            mStatus = 0;
            mChatMode = 0;
            mUserName = null;
            mNickName = null; 
            mNumber = null;
            mIsVideoChat = isVideoChat;
        }
        
        private void setStatus(int status){ mStatus = status; }
        private void setUserName(String userName){ mUserName = userName; }
        private void setChatMode(int mode){ mChatMode = mode; }
        private void setNickName(String nickName){ mNickName = nickName; }
        private void setNumber(String number){ mNumber = number; }
        private int getId(){ return mId; }
        private int getType(){ return mType; }
        private int getStatus(){ return mStatus; }
        private String getUserName(){ return mUserName; } 
        private String getNickName(){ return mNickName; }
        private String getNumber(){ return mNumber; }
        private int getChatMode(){ return mChatMode; }
        private boolean isVideoChat(){ return mIsVideoChat; }
    }
    
    public static void init()
    {
        sessionIndex = 0;
        p2pSessionCount = 0;
        chatroomSessionCount = 0;
        currentChatroomSessionId = -1;
        currentP2PSessionId = -1;
    }
    
    /**
     * Creates a session with default fields, registers it and returns its id. For example, right
     * after init, startChatSession(SESSION_TYPE_CHATROOM) returns 1 and leaves
     * chatroomSessionCount at 1 and currentChatroomSessionId at 1.
     */
    public static int startChatSession(int sessionType)
    {
        Session s = new Session(sessionType);
        mSessions.put(s.mId, s);
        if(sessionType == SESSION_TYPE_CHATROOM)
        {
            chatroomSessionCount++;
            currentChatroomSessionId = s.mId;
        }
        else
        {
            p2pSessionCount++;
            currentP2PSessionId = s.mId;
        }
        Log.i(TAG, "startChatSession ==> cahtType =" + s.getType() + 
              ", sessionId =" + s.getId());
        return s.mId;
    }
    
    public static int startChatSession(int sessionType, boolean isVideoChat)
    {
        Session s = new Session(sessionType, isVideoChat);
        mSessions.put(s.mId, s);
        if(sessionType == SESSION_TYPE_CHATROOM)
        {
            chatroomSessionCount++;
            currentChatroomSessionId = s.mId;
        }
        else
        {
            p2pSessionCount++;
            currentP2PSessionId = s.mId;
        }
        Log.i(TAG, "startChatSession ==> cahtType =" + s.getType() + ", isVideoChat =" + s.isVideoChat() +
              ", sessionId =" + s.getId());
        return s.mId;
    }
    
    /**
     * Fills every field before the put, so the session never sits in the table half-initialised.
     */
    public static int startChatSession(int sessionType, boolean isVideoChat, int status, int chatMode, String userName, 
                                       String nickName, String number)
    {
        Session s = new Session(sessionType, isVideoChat);
        s.setStatus(status);
        s.setChatMode(chatMode);
        s.setUserName(userName);
        s.setNickName(nickName); 
        s.setNumber(number);
        mSessions.put(s.mId, s);
        if(sessionType == SESSION_TYPE_CHATROOM)
        {
            chatroomSessionCount++;
            currentChatroomSessionId = s.mId;
        }
        else
        {
            p2pSessionCount++;
            currentP2PSessionId = s.mId;
        }
        Log.i(TAG, "startChatSession ==> cahtType =" + s.getType() + ", isVideoChat =" + s.isVideoChat() + 
              ",/n setStatus =" + status + ", chatMode =" + chatMode + ", userName =" + userName + ",/n nickName =" + nickName + 
              ", number =" + number + ", sessionId =" + s.getId());
        return s.getId();
    }
    
    /**
     * For an unknown id this only logs and changes nothing. Otherwise it lowers the type's counter
     * and clears the current id only when it matches, so stopping an older session of the same
     * type leaves the current pointer on the newer one.
     */
    public static void stopChatSession(int sessionId)
    {
        Log.i(TAG, "stopChatSession ==> sessionId =" + sessionId);
        Session s = mSessions.get(sessionId);
        if(s==null)
        {
            Log.e(TAG, String.format("get null session with sessinid = %d", sessionId));
        }
        else
        {
            if(s.getType() == SESSION_TYPE_CHATROOM)
            {
                chatroomSessionCount--;
                if(currentChatroomSessionId == sessionId)
                    currentChatroomSessionId = -1;
            }
            else
            {
                p2pSessionCount--;
                if(currentP2PSessionId == sessionId)
                    currentP2PSessionId = -1;
            }
            
            mSessions.remove(sessionId);
        }
    }
   
    /**
     * Acts only while at least one peer-to-peer session is counted. It removes the current
     * peer-to-peer session from the table, lowers the count by one and clears the current id,
     * leaving chatroom sessions and any other peer-to-peer sessions in place.
     */
    public static void clearChatSession()
    {
        if(p2pSessionCount > 0)
        {
            mSessions.remove(currentP2PSessionId);
            p2pSessionCount--;
            currentP2PSessionId = -1;
        }
        
    }
    
    public static void setStatus(int sessionId, int status)
    {
        Log.i(TAG, "setStatus ==> sessionId =" + sessionId + ", status =" + status);
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            s.setStatus(status);
        }
    }
    
    /**
     * Gives ERROR (-1) for an unknown id, which a caller can tell apart from any real status.
     */
    public static int getStatus(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            return s.getStatus();
        }
        else
        {
            return ERROR;
        }
    }
    
    public static void setChatMode(int sessionId, int chatMode)
    {
        Log.i(TAG, "setChatMode ==> sessionId =" + sessionId + ", ChatMode =" + chatMode);
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            s.setChatMode(chatMode);
        }
    }
    
    /**
     * Gives ERROR for an unknown id; otherwise the stored mode, 0 unless it was set.
     */
    public static int getChatMode(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            return s.getChatMode();
        }
        else
        {
            return ERROR;
        }
    }
    
    public static void setUserName(int sessionId, String userName)
    {
        Log.i(TAG, "setUserName ==> sessionId =" + sessionId + ", userName =" + userName);
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            s.setUserName(userName);
        }
    }
    
    public static String getUserName(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            return s.getUserName();
        }
        else
        {
            return null;
        }
    }
    
    public static void setNickName(int sessionId, String nickName)
    {
        Log.i(TAG, "setNickName ==> sessionId =" + sessionId + ", nickName =" + nickName);
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            s.setNickName(nickName);
        }
    }
    
    public static String getNickName(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            return s.getNickName();
        }
        else
        {
            return null;
        }
    }
    
    public static void setNumber(int sessionId, String number)
    {
    	Log.i(TAG, "setNumber ==> sessionId =" + sessionId + ", number =" + number);
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            s.setNumber(number);
        }
    }
    
    public static String getNumber(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        if(s != null)
        {
            return s.getNumber();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Connected means status CONNECTED (2) for a chatroom, or INVITE_CONNECTED (3) or
     * INVITED_CONNECTED (7) for peer-to-peer. An unknown id gives false. For example, a chatroom
     * at status 3 counts as disconnected even though 3 means connected for peer-to-peer.
     */
    public static boolean isConnected(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        boolean isConnected = false;
        if(s != null)
        {
            if(s.getType() == SESSION_TYPE_CHATROOM)
            {
                isConnected = s.getStatus() == CHATROOM_STATUS_CONNECTED;
            }
            else
            {
                isConnected = (s.getStatus() == CHATP2P_STATUS_INVITE_CONNECTED)||
                              (s.getStatus() == CHATP2P_STATUS_INVITED_CONNECTED)?true:false;
            }
        }
        return isConnected;
    }
    
    /**
     * An unknown id gives false, although a new session defaults to video.
     */
    public static boolean isVideoChat(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        boolean isVideoChat = false;
        if(s != null)
        {
            isVideoChat = s.isVideoChat();
        }
        Log.i(TAG, "isVideoChat() ==> sessionId =" + sessionId + ", return =" + isVideoChat);
        return isVideoChat;
    }
    
    /**
     * True only for a peer-to-peer session in an incoming status, 4 through 7. Chatroom sessions
     * and unknown ids give false.
     */
    public static boolean isInvitedChat(int sessionId)
    {
        Session s = mSessions.get(sessionId);
        boolean isInvited = false;
        if(s != null)
        {
            if(s.getType() == SESSION_TYPE_CHATP2P)
            {
                isInvited = (s.getStatus() == CHATP2P_STATUS_INVITED_REQUEST)||
                            (s.getStatus() == CHATP2P_STATUS_INVITED_WAITING_QUIT_AV)||
                            (s.getStatus() == CHATP2P_STATUS_INVITED_CONFIRM)||
                            (s.getStatus() == CHATP2P_STATUS_INVITED_CONNECTED)?true:false;
            }
        }
        Log.i(TAG, "isInvitedChat() ==> sessionId =" + sessionId + ", return =" + isInvited);
        return isInvited;
    }
    
    /**
     * Looks at the table itself, not the counters, so it is true while a session of either type is
     * stored.
     */
    public static boolean hasSession()
    {
         Log.i(TAG, "hasSession() mSessions.size = " + mSessions.size() +",return = " +!mSessions.isEmpty());
        return !mSessions.isEmpty();
    }
    
    public static boolean hasP2pSession()
    {
        Log.i(TAG, "hasP2pSession() p2pSessionCount = " + p2pSessionCount);
        return p2pSessionCount > 0;
    }
    
    public static boolean hasChatroomSession()
    {
        Log.i(TAG, "hasChatroomSession() chatroomSessionCount = " + chatroomSessionCount);
        return chatroomSessionCount > 0;
    }
    
    public static int getCurrentChatroomSession()
    {
        Log.i(TAG, "getCurrentChatroomSession() id = " + currentChatroomSessionId);
        return currentChatroomSessionId;
    }
    
    public static int getCurrentP2PSession()
    {
        Log.i(TAG, "getCurrentP2PSession() id = " + currentP2PSessionId);
        return currentP2PSessionId;
    }
    
    /**
     * Returns null when no current peer-to-peer session is set (id -1); otherwise it reads the
     * user name from the session under the current id.
     */
    public static String getCurrentP2PPeerUsername()
    {
        if(currentP2PSessionId == ERROR)
        {
            return null;
        }
        else
        {
            Session s = mSessions.get(currentP2PSessionId);
            return s.getUserName();
        }
    }
    
    /**
     * The null check matters because the count can be positive while the current id is -1. For
     * example: start chatroom 1, start chatroom 2, stop 2; the count is now 1 and the current id
     * is -1, so the lookup finds nothing and the result is false.
     */
    public static boolean isCurrentChatroomTypeVideo()
    {
        boolean isVideo = false;
        if(hasChatroomSession())
        {
            Session s = mSessions.get(getCurrentChatroomSession());
            isVideo = s != null && s.isVideoChat();
        }
        
        return isVideo;
    }
}
