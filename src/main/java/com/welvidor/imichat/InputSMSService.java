/*
 * Copies the device's received and sent SMS into the chat message store for phone numbers that
 * belong to known buddies. onCreate opens both SMS cursors and snapshots the buddy list and chat
 * sessions. onStart then runs the import on a worker thread and broadcasts the outcome on
 * ACTION_INPUTSMS. ConvertToChatMessage turns each cursor into ChatMessage arrays using three
 * helpers: getBuddyId to match the number, getDeleteTime to skip messages older than a session's
 * timestamp, and getMsgId to number messages per buddy. The cursors stay open until onDestroy
 * because the worker thread reads them.
 */
package com.welvidor.imichat;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.entity.ChatSession;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.TimeUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 短信导入服务
 */
public class InputSMSService extends Service {
    private static final String TAG = "InputSMSService";
    /**
     * Opened in onCreate and read later by the worker thread started in onStart, so they are
     * closed only in onDestroy.
     */
    Cursor cursorInbox = null;
    Cursor cursorOutbox = null;
    private ChatSession[] mChatSession;
    private BuddyInfo[] mBuddyInfo;
    private IBuddyService mIBuddyService;
    private IChatService mIChatService;
    /**
     * Keeps the last message id handed out per buddy id. It lives for the whole service instance,
     * so sent messages continue numbering after the received ones for the same buddy.
     */
    private Hashtable<Integer, Integer> mMsgId = new Hashtable<Integer, Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        mIBuddyService = BuddyService.getInstance(this);
        mIChatService = ChatService.getInstance(this);
        // Rows come newest first, so within each buddy the newest messages receive the lowest ids
        // from getMsgId.
        cursorInbox = getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] {
                        "_id", "address", "person", "body", "date"
                }, null, null, " date desc");
        cursorOutbox = getContentResolver().query(Uri.parse("content://sms/sent"),
                new String[] {
                        "_id", "address", "person", "body", "date"
                }, null, null, " date desc");
        // Snapshots taken once here; messages are matched against these arrays, not against later
        // changes in the services.
        mBuddyInfo = mIBuddyService.queryBuddyInfos();
        mChatSession = mIChatService.queryChatsession(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursorInbox != null) {
            cursorInbox.close();
            cursorInbox = null;
        }
        if (cursorOutbox != null) {
            cursorOutbox.close();
            cursorOutbox = null;
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart");
        // The import goes through the whole inbox and outbox: it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                // Existing chat messages are deleted before any insert, and received messages
                // (type 2) are converted and inserted before sent ones (type 1). That order
                // determines which messages get the earlier ids.
                mIChatService.deleteChatMessage();
                Log.i(TAG, "ChatMessage:  2");
                mIChatService.insertChatMessage(ConvertToChatMessage(cursorInbox, 2));
                Log.i(TAG, "ChatMessage:  1");
                mIChatService.insertChatMessage(ConvertToChatMessage(cursorOutbox, 1));
                sendMsg("sucess");
                Log.d(TAG, "sucess");
            }
        }.start();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // 广播导入结果
    private void sendMsg(String str) {
        Intent intent = new Intent("com.welvidor.imichat.intent.action.ACTION_INPUTSMS");
        intent.putExtra("msg", str);
        sendBroadcast(intent);
    }

    private ChatMessage[] ConvertToChatMessage(Cursor cursor, int type) {
        List<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();
        // Returns null rather than an empty array both when the cursor has no rows and when no row
        // passes the buddy and time checks.
        int resultCounts = cursor.getCount();
        long datetime;
        int buddyId = 0;
        String sms = null;
        int phoneId = 0;
        int smsId = 0;
        int dateId = 0;
        String phone = null;
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            return null;
        }
        phoneId = cursor.getColumnIndex("address");
        smsId = cursor.getColumnIndex("body");
        dateId = cursor.getColumnIndex("date");
        do {
            sms = cursor.getString(smsId);
            datetime = cursor.getLong(dateId);
            phone = cursor.getString(phoneId);
            // getBuddyId returns -1 when no buddy's phone matches, and such rows are skipped
            // entirely.
            buddyId = getBuddyId(phone);
            if (buddyId != -1) {
                long deleteTime = getDeleteTime(buddyId);
                // A deleteTime of 0 means no session for this buddy was found, so every message is
                // kept. A positive value keeps only messages dated at or after the session
                // timestamp, both compared as longs.
                if ((deleteTime > 0 && datetime >= deleteTime) || deleteTime == 0) {
                    ChatMessage chatMsg = new ChatMessage();
                    // The stored content is the sms_title string resource followed directly by the
                    // SMS body.
                    chatMsg.setContent(this.getString(R.string.sms_title) + sms);
                    chatMsg.setState(3);
                    chatMsg.setTimestamp(TimeUtils.getDateTimeFromLong(datetime));
                    chatMsg.setBuddyId(buddyId);
                    chatMsg.setType(type);
                    chatMsg.setProtocol(0);
                    chatMsg.setMsgid(getMsgId(buddyId));
                    chatMsgList.add(chatMsg);
                }
            }
        } while (cursor.moveToNext());

        return (chatMsgList != null && chatMsgList.size() > 0) ? (chatMsgList
                .toArray(new ChatMessage[chatMsgList.size()])) : null;
    }

    // 将电话号码转化为用户id
    private int getBuddyId(String phone) {
        int count = -1;
        // Only a leading "+86" is removed, e.g. "+86123" becomes "123". Numbers are then compared
        // by exact string equality, so other prefixes or formatting prevent a match.
        if (phone != null && phone.startsWith("+86")) {
            phone = phone.subSequence(3, phone.length()).toString();
        }
        if (mBuddyInfo != null) {
            for (int i = 0; i < mBuddyInfo.length; i++) {
                // The first buddy with an equal phone wins, and its id is returned.
                if (phone != null && phone.equals(mBuddyInfo[i].getBuddy_phone())) {
                    count = mBuddyInfo[i].getId();
                    break;
                }
            }
        }
        return count;
    }

    // 获取最后会话删除时间
    private long getDeleteTime(int buddyId) {
        long time = 0;
        if (mChatSession != null) {
            for (int i = 0; i < mChatSession.length; i++) {
                // Uses the first session found for the buddy; TimeUtils converts its timestamp
                // string to the long compared against the SMS date column.
                if (mChatSession[i].getBuddyId() == buddyId) {
                    time = TimeUtils.getLongFromDateTime(mChatSession[i].getTimestamp());
                    break;
                }
            }
        }
        return time;
    }

    // 获取当前消息Id
    private int getMsgId(int buddyId) {
        // The service is asked on every call, but its answer is used only the first time a buddy
        // is seen. After that the cached value is incremented: if getNextMsgId returns 7, the
        // buddy's messages get 7, 8, 9 and so on.
        int msgId = mIChatService.getNextMsgId(buddyId);
        if (mMsgId.get(buddyId) != null) {
            msgId = mMsgId.get(buddyId) + 1;
            mMsgId.put(buddyId, msgId);
        } else {
            mMsgId.put(buddyId, msgId);
        }
        return msgId;
    }
}
