/*
 * Stores and reads chat message rows in one SQLite table, through a database handle that open()
 * creates and close() releases. Each write builds ContentValues from a ChatMessage's getters, one
 * column constant per field. Each list read projects the same columns and passes the cursor to
 * ConvertToChatMessage, which turns the rows back into ChatMessage objects. Most rows are found by
 * the triple of buddy id, message id and chat type; the single-message insert uses that triple to
 * choose between updating and inserting. The shared handle mDb is null until open() runs, so
 * open() must come before any other call.
 */
package com.welvidor.imichat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemPreferencesUtils;

/**
 * Instances are not usable right after construction: the caller calls open() to get a handle, runs
 * queries or writes, then calls close().
 */
public class ChatMessageAdapter extends DBAdapter {
    /**
     * Log tag used by the batch insert and by ConvertToChatMessage when they trace row counts and
     * contents.
     */
    public static final String TAG = "ChatMessageAdapter";
    
    /**TABLE Name */
    public static final String TABLE_NAME = "imichat_chatmessage";
    
    /**Columns Name */
    public final static String ID = "_id";
    /**
     * Column names shared by every projection, selection and ContentValues key in this class, so
     * renaming one changes the SQL of every method that uses it.
     */
    public final static String CHATMESSAGE_MSGID = "msgid";
    public final static String CHATMESSAGE_USERNAME = "username";
    public final static String CHATMESSAGE_CONTENT = "content";
    public final static String CHATMESSAGE_PROTOCOL = "protocol";
    public final static String CHATMESSAGE_TIMESTAMP = "timestamp";
    public final static String CHATMESSAGE_STATE = "state";
    public final static String CHATMESSAGE_TYPE = "type";
    public static final String CHATMESSAGE_BUDDYID = "buddyId";
    public static final String CHATMESSAGE_FILETYPE = "filetype";
    public static final String CHATMESSAGE_FILELENGTH = "filelength";
    public static final String CHATMESSAGE_FILEURL = "fileurl";
    public static final String CHATMESSAGE_FILEPATH = "filepath";
    public static final String CHATMESSAGE_THUMBFILEPATH = "thumbfilepath";
    public static final String CHATMESSAGE_LONGITUDE = "longitude";
    public static final String CHATMESSAGE_LATITUDE = "latitude";
    public static final String CHATMESSAGE_DATA1 = "data1";
    public static final String CHATMESSAGE_DATA2 = "data2";
    public static final String CHATMESSAGE_SYNC1 = "sync1";
    public static final String CHATMESSAGE_SYNC2 = "sync2";
    public static final String CHATMESSAGE_SYNC3 = "sync3";
    public static final String CHATMESSAGE_SYNC4 = "sync4";
   
    /**
     * Created anew on each open(); it supplies the database handle below.
     */
    private DBOpenHelper mDBOpenHelper;
    /**
     * Null until open() and again after close(); every query and write method dereferences it
     * without a null check.
     */
    private SQLiteDatabase mDb;
    /**
     * Kept from the constructor for building the open helper and for reading the SMS integration
     * preference in queryChatMessageOfBuddy.
     */
    private Context mContext;
    
    public ChatMessageAdapter(Context context) {
        mContext = context;
    }

    public void open() throws SQLiteException {
        // A new helper is built on each call, so calling open() twice replaces the handle from the
        // first call without closing it.
        mDBOpenHelper = new DBOpenHelper(mContext);
        try {
            // If the writable handle cannot be obtained, the catch falls back to a readable one;
            // in that case the insert, update and delete methods here throw or fail when they run.
            mDb = mDBOpenHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            mDb = mDBOpenHelper.getReadableDatabase();
        }
    }

    public void close() {
        // The null check and the reset to null make a second close() call do nothing.
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }
    
    /*
     * 插入聊天记录
     */
    public long insert(ChatMessage chatMessage){
        // Upsert keyed on buddy id, msgid and type. The return value has two meanings: on the
        // update path it is the number of rows changed, and on the insert path it is the new row
        // id, or -1 if insert fails.
        ContentValues newValues = new ContentValues();
        
        newValues.put(CHATMESSAGE_MSGID, chatMessage.getMsgid());
        newValues.put(CHATMESSAGE_USERNAME, chatMessage.getUsername());
        newValues.put(CHATMESSAGE_CONTENT, chatMessage.getContent());
        newValues.put(CHATMESSAGE_PROTOCOL, chatMessage.getProtocol());
        newValues.put(CHATMESSAGE_TIMESTAMP, chatMessage.getTimestamp());
        newValues.put(CHATMESSAGE_STATE, chatMessage.getState());
        newValues.put(CHATMESSAGE_TYPE, chatMessage.getType());
        newValues.put(CHATMESSAGE_BUDDYID, chatMessage.getBuddyId());
        newValues.put(CHATMESSAGE_FILETYPE, chatMessage.getFiletype());
        newValues.put(CHATMESSAGE_FILELENGTH, chatMessage.getFilelength());
        newValues.put(CHATMESSAGE_FILEURL, chatMessage.getFileurl());
        newValues.put(CHATMESSAGE_FILEPATH, chatMessage.getFilepath());
        newValues.put(CHATMESSAGE_THUMBFILEPATH, chatMessage.getThumbfilepath());
        newValues.put(CHATMESSAGE_LONGITUDE, chatMessage.getLongitude());
        newValues.put(CHATMESSAGE_LATITUDE, chatMessage.getLatitude());
        newValues.put(CHATMESSAGE_DATA1, chatMessage.getData1());
        newValues.put(CHATMESSAGE_DATA2, chatMessage.getData2());
        newValues.put(CHATMESSAGE_SYNC1, chatMessage.getSync1());
        newValues.put(CHATMESSAGE_SYNC2, chatMessage.getSync2());
        newValues.put(CHATMESSAGE_SYNC3, chatMessage.getSync3());
        newValues.put(CHATMESSAGE_SYNC4, chatMessage.getSync4());
        
        
        // The lookup has to run before the write, because the write itself is chosen by the
        // result. Example: if a row with buddyId 5, msgid 3 and type 2 already exists, the same
        // triple goes to update instead of adding a duplicate row.
        boolean hasInsert = hasMoreMsg(chatMessage.getBuddyId(), chatMessage.getMsgid(), chatMessage.getType());
        if(hasInsert){
            // Every row matching the triple is overwritten with all columns, so existing
            // duplicates all receive the same values and the count can be greater than 1.
            return mDb.update(TABLE_NAME, newValues, CHATMESSAGE_TYPE + "=" + chatMessage.getType() + " and "+ CHATMESSAGE_BUDDYID + "=" + chatMessage.getBuddyId() + " and " + CHATMESSAGE_MSGID + "=" + chatMessage.getMsgid(), null);
        }
        return mDb.insert(TABLE_NAME, null, newValues);
    }

    public long updateMsgId(int buddyId,int type){
        // Marks every message of one buddy and chat type with msgid -1 and returns how many rows
        // changed. After this, those rows all share the same triple for later lookups by msgid.
        ContentValues newValues = new ContentValues();
        newValues.put(CHATMESSAGE_MSGID, -1);
        return mDb.update(TABLE_NAME, newValues, CHATMESSAGE_TYPE + "=" + type + " and "+ CHATMESSAGE_BUDDYID + "=" + buddyId  , null);
    }
    
    public long insert(ChatMessage[] chatMessage){
        // Batch insert that always adds new rows: unlike the single-message insert, it skips the
        // existence check.
        Log.i(TAG, "ChatMessage  info start:");
        long result = -1;
        // One transaction covers the whole array, so an exception on any element rolls back every
        // row inserted before it.
        mDb.beginTransaction();
        try{
            // A null array commits an empty transaction and still returns 1.
            if(chatMessage != null){
                for(int index = 0; index < chatMessage.length; index++){
                    
                    ContentValues newValues = new ContentValues();
                    
                    newValues.put(CHATMESSAGE_MSGID, chatMessage[index].getMsgid());
                    newValues.put(CHATMESSAGE_USERNAME, chatMessage[index].getUsername());
                    newValues.put(CHATMESSAGE_CONTENT, chatMessage[index].getContent());
                    newValues.put(CHATMESSAGE_PROTOCOL, chatMessage[index].getProtocol());
                    newValues.put(CHATMESSAGE_TIMESTAMP, chatMessage[index].getTimestamp());
                    newValues.put(CHATMESSAGE_STATE, chatMessage[index].getState());
                    newValues.put(CHATMESSAGE_TYPE, chatMessage[index].getType());
                    newValues.put(CHATMESSAGE_BUDDYID, chatMessage[index].getBuddyId());
                    newValues.put(CHATMESSAGE_FILETYPE, chatMessage[index].getFiletype());
                    newValues.put(CHATMESSAGE_FILELENGTH, chatMessage[index].getFilelength());
                    newValues.put(CHATMESSAGE_FILEURL, chatMessage[index].getFileurl());
                    newValues.put(CHATMESSAGE_FILEPATH, chatMessage[index].getFilepath());
                    newValues.put(CHATMESSAGE_THUMBFILEPATH, chatMessage[index].getThumbfilepath());
                    newValues.put(CHATMESSAGE_LONGITUDE, chatMessage[index].getLongitude());
                    newValues.put(CHATMESSAGE_LATITUDE, chatMessage[index].getLatitude());
                    newValues.put(CHATMESSAGE_DATA1, chatMessage[index].getData1());
                    newValues.put(CHATMESSAGE_DATA2, chatMessage[index].getData2());
                    newValues.put(CHATMESSAGE_SYNC1, chatMessage[index].getSync1());
                    newValues.put(CHATMESSAGE_SYNC2, chatMessage[index].getSync2());
                    newValues.put(CHATMESSAGE_SYNC3, chatMessage[index].getSync3());
                    newValues.put(CHATMESSAGE_SYNC4, chatMessage[index].getSync4());
                    
                    // SQLiteDatabase.insert reports a failed row by returning -1 instead of
                    // throwing; that value is ignored here, so such a row does not roll back the
                    // batch.
                    mDb.insert(TABLE_NAME, null, newValues);
                }
            }
            // Marking success only after the loop means endTransaction commits only when every
            // element was processed without an exception.
            mDb.setTransactionSuccessful();
        } catch(Exception ex) {
            // This path is reached on any exception, for example a null element in the array.
            // endTransaction runs without setTransactionSuccessful, so the batch is rolled back
            // and -1 is returned.
            result = -1;
            mDb.endTransaction();
            return result;
        }
        // On the normal path the transaction is committed here, and the method returns a fixed 1
        // rather than a row id or a row count.
        mDb.endTransaction();
        Log.i(TAG, "ChatMessage  info end:");
        return 1;
    }
    /*
     * 删除一条消息
     */
    public long deleteOneData(long id) {
        // Deletes by the table's _id column and returns the number of rows removed, which is 0
        // when the id is not present.
        return mDb.delete(TABLE_NAME, ID + "=" + id, null);
    }
    
    public long deleteOneData(int buddyId,int msgId,int type) {

        // Removes every row matching the buddy, msgid and type triple; with duplicates the
        // returned count can be greater than 1.
        return mDb.delete(TABLE_NAME, CHATMESSAGE_BUDDYID + "=" + buddyId+" and " + CHATMESSAGE_MSGID+"="+msgId + " and " + CHATMESSAGE_TYPE+"="+type, null);
    }
    /*
     * 删除与某个Buddy的所有聊天记录
     */
    public long deleteByBuddyId(int buddyId) {
        // Returns the number of rows deleted; 0 when the buddy has no stored messages.
        return mDb.delete(TABLE_NAME, CHATMESSAGE_BUDDYID+"="+buddyId, null);
    }
    /*
     * 删除所有protocol为0的消息
     */
    public long deleteAllData() {
        // Rows with any other protocol value stay; the return value is the number of rows removed.
        return mDb.delete(TABLE_NAME, CHATMESSAGE_PROTOCOL+"="+0, null);
    }
    /*
     * 查询一条数据
     */
    public ChatMessage[] queryOneData(long id) {
        // Returns the ChatMessage array built by ConvertToChatMessage, which is null, not empty,
        // when no row has this id.
        ChatMessage[] chatMessage = null;
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, CHATMESSAGE_MSGID, CHATMESSAGE_USERNAME, CHATMESSAGE_CONTENT, CHATMESSAGE_PROTOCOL, CHATMESSAGE_TIMESTAMP, CHATMESSAGE_STATE, CHATMESSAGE_TYPE,
                        CHATMESSAGE_BUDDYID, CHATMESSAGE_FILETYPE, CHATMESSAGE_FILELENGTH, CHATMESSAGE_FILEURL, CHATMESSAGE_FILEPATH, CHATMESSAGE_THUMBFILEPATH,
                        CHATMESSAGE_LONGITUDE, CHATMESSAGE_LATITUDE, CHATMESSAGE_DATA1, CHATMESSAGE_DATA2, CHATMESSAGE_SYNC1, CHATMESSAGE_SYNC2, CHATMESSAGE_SYNC3, CHATMESSAGE_SYNC4}, 
                ID + "=" + id, null, null, null, null); 
        // ConvertToChatMessage does not close the cursor, so each caller closes it after
        // conversion.
        chatMessage = ConvertToChatMessage(result);
        if(result != null && !result.isClosed())
            result.close();
        return chatMessage;
    }
    
    public int getNextMsgId(int buddyId) {
        // Computes the next message id for a buddy as the highest stored msgid plus one, across
        // all chat types for that buddy.
        Cursor result = mDb.rawQuery("SELECT MAX(" + CHATMESSAGE_MSGID + ") FROM "+TABLE_NAME+" " + " WHERE " + CHATMESSAGE_BUDDYID+ " = " + buddyId + " " , null); 
        int count = result.getCount();
        // An aggregate query returns one row even when nothing matches. When the buddy has no
        // rows, MAX yields NULL, which getInt reads as 0, so the method returns 1. With stored
        // msgids 4 and 9 it returns 10.
        if (count != 0 && result.moveToFirst()) {
            int i = result.getInt(0);
            if(result != null && !result.isClosed())
                result.close();
            return i + 1;
        }
        return 0;
    }
    
    public ChatMessage[] queryChatMessageOfBuddy(int buddyId, int start, int count, String oldestTime){
        // A preference value of 1 means protocol 0 rows are shown mixed into the conversation; any
        // other value filters them out below.
        boolean isIntegrateMeaasge = false;
        if(SystemPreferencesUtils.getIntegrateSms(mContext) == 1){
            isIntegrateMeaasge = true;
        }
        ChatMessage[] chatMessage = null;
        
        String selection = "";
        String[] selectionArgs = null;
        // oldestTime that is null, blank, or the literal text "null" means no upper time bound;
        // otherwise only rows strictly older than it are paged.
        if(oldestTime != null && !"".equals(oldestTime.trim()) && !"null".equals(oldestTime.trim())){
            // The buddy id is concatenated into the SQL, and the timestamp is passed as a bound
            // argument.
            selection = CHATMESSAGE_BUDDYID + "=" + buddyId + " and " + CHATMESSAGE_TIMESTAMP + "< ?";
            selectionArgs = new String[]{oldestTime};
        }else{
            selection = CHATMESSAGE_BUDDYID + "=" + buddyId;
        }
        if(!isIntegrateMeaasge){
            // Appended after either branch, so the filter holds whether or not a time bound was
            // set.
            selection += " and " + CHATMESSAGE_PROTOCOL + "!=" + 0;
        }
        
        // Rows come back newest first, with msgid breaking ties between equal timestamps. The
        // LIMIT clause is carried inside the orderBy argument: for example, start 20 and count 10
        // skip the 20 newest matches and return the next 10. The result is null when no row
        // matches.
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, 
                                                         CHATMESSAGE_MSGID, 
                                                         CHATMESSAGE_USERNAME, 
                                                         CHATMESSAGE_CONTENT, 
                                                         CHATMESSAGE_PROTOCOL, 
                                                         CHATMESSAGE_TIMESTAMP, 
                                                         CHATMESSAGE_STATE, 
                                                         CHATMESSAGE_TYPE,
                                                         CHATMESSAGE_BUDDYID, 
                                                         CHATMESSAGE_FILETYPE, 
                                                         CHATMESSAGE_FILELENGTH, 
                                                         CHATMESSAGE_FILEURL, 
                                                         CHATMESSAGE_FILEPATH, 
                                                         CHATMESSAGE_THUMBFILEPATH,
                                                         CHATMESSAGE_LONGITUDE, 
                                                         CHATMESSAGE_LATITUDE, 
                                                         CHATMESSAGE_DATA1, 
                                                         CHATMESSAGE_DATA2, 
                                                         CHATMESSAGE_SYNC1, 
                                                         CHATMESSAGE_SYNC2, 
                                                         CHATMESSAGE_SYNC3, 
                                                         CHATMESSAGE_SYNC4}, 
                selection,  
                selectionArgs, 
                null, 
                null, 
                CHATMESSAGE_TIMESTAMP+" DESC"+","+CHATMESSAGE_MSGID+" DESC LIMIT "+start+","+count
                ); 
        chatMessage = ConvertToChatMessage(result);
        if(result != null && !result.isClosed())
            result.close();
        return chatMessage;
    }
    /*
     * @param username 登录用户phone
     * @param globalusername 查询用户globalusername
     */
    public ChatMessage queryLastChatSession(String username,String globalusername){
        // Finds the newest type 2 message for a session. username must not be null, because equals
        // is called on it.
        ChatMessage[] chatMessage = null;
        String selection = null;
        String[] selectionArgs = null;
        // When both names are the same, only protocol 0 rows for that name match.
        if(username.equals(globalusername)){
            selection = "(" + CHATMESSAGE_USERNAME + "=? and " + CHATMESSAGE_PROTOCOL + "=0 )";
            selectionArgs = new String[]{username};
        }else{
            // Otherwise the result is a row of username with any protocol, or a row of
            // globalusername with protocol 0. The two placeholders are filled in that order from
            // selectionArgs.
            selection = "( (" + CHATMESSAGE_USERNAME + "=?  ) or ";
            selection += "(" + CHATMESSAGE_USERNAME + "=? and " + CHATMESSAGE_PROTOCOL + "=0) )";
            // String.valueOf turns a null globalusername into the text "null", which is then
            // matched as a literal name.
            selectionArgs = new String[]{username, String.valueOf(globalusername)};
        }
        // The type filter is ANDed after the parenthesized alternatives, so it applies to both
        // branches.
        selection += " and " + CHATMESSAGE_TYPE + " = " + 2;
        
        
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, 
                                                         CHATMESSAGE_MSGID, 
                                                         CHATMESSAGE_USERNAME, 
                                                         CHATMESSAGE_CONTENT, 
                                                         CHATMESSAGE_PROTOCOL, 
                                                         CHATMESSAGE_TIMESTAMP, 
                                                         CHATMESSAGE_STATE, 
                                                         CHATMESSAGE_TYPE,
                                                         CHATMESSAGE_BUDDYID, 
                                                         CHATMESSAGE_FILETYPE, 
                                                         CHATMESSAGE_FILELENGTH, 
                                                         CHATMESSAGE_FILEURL, 
                                                         CHATMESSAGE_FILEPATH, 
                                                         CHATMESSAGE_THUMBFILEPATH,
                                                         CHATMESSAGE_LONGITUDE, 
                                                         CHATMESSAGE_LATITUDE, 
                                                         CHATMESSAGE_DATA1, 
                                                         CHATMESSAGE_DATA2, 
                                                         CHATMESSAGE_SYNC1, 
                                                         CHATMESSAGE_SYNC2, 
                                                         CHATMESSAGE_SYNC3, 
                                                         CHATMESSAGE_SYNC4}, 
                                                         selection,  
                                                         selectionArgs, 
                                                         null, 
                                                         null, 
                                                         CHATMESSAGE_TIMESTAMP+" DESC"+","+CHATMESSAGE_MSGID+" DESC"
                                                         ); 
        // Every matching row is converted, but only the first one, the newest by timestamp and
        // then msgid, is returned.
        chatMessage = ConvertToChatMessage(result);
        if(result != null && !result.isClosed())
            result.close();
        if(chatMessage != null && chatMessage.length>0){
            return chatMessage[0];
        }else{
            return null;
        }
    }
    
    
    public ChatMessage queryChatMessage(int buddyId,int msgid,int chattype){
        
        // Looks up one message by the buddy, msgid and type triple. If duplicates exist, the
        // ordering makes the newest one win. Returns null when nothing matches.
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, 
                                                         CHATMESSAGE_MSGID, 
                                                         CHATMESSAGE_USERNAME, 
                                                         CHATMESSAGE_CONTENT, 
                                                         CHATMESSAGE_PROTOCOL, 
                                                         CHATMESSAGE_TIMESTAMP, 
                                                         CHATMESSAGE_STATE, 
                                                         CHATMESSAGE_TYPE,
                                                         CHATMESSAGE_BUDDYID, 
                                                         CHATMESSAGE_FILETYPE, 
                                                         CHATMESSAGE_FILELENGTH, 
                                                         CHATMESSAGE_FILEURL, 
                                                         CHATMESSAGE_FILEPATH, 
                                                         CHATMESSAGE_THUMBFILEPATH,
                                                         CHATMESSAGE_LONGITUDE, 
                                                         CHATMESSAGE_LATITUDE, 
                                                         CHATMESSAGE_DATA1, 
                                                         CHATMESSAGE_DATA2, 
                                                         CHATMESSAGE_SYNC1, 
                                                         CHATMESSAGE_SYNC2, 
                                                         CHATMESSAGE_SYNC3, 
                                                         CHATMESSAGE_SYNC4}, 
                                                         CHATMESSAGE_BUDDYID + "=" + buddyId + " and " + CHATMESSAGE_MSGID + "=" + msgid + " and " +CHATMESSAGE_TYPE + "=" + chattype , 
                                                         null, 
                                                         null, 
                                                         null, 
                                                         CHATMESSAGE_TIMESTAMP+" DESC"+","+CHATMESSAGE_MSGID+" DESC"
                                                         ); 
        ChatMessage[] chatMessage = ConvertToChatMessage(result);
        if(result != null && !result.isClosed())
            result.close();
        if(chatMessage != null && chatMessage.length>0){
            return chatMessage[0];
        }
        return null;
    }
    
    public boolean isHaveToHandle(String username){
        boolean result = false;
        // Returns true when the given username has at least one row with protocol 3 and state 2;
        // the row contents themselves are not read.
        Cursor cursor = mDb.query(TABLE_NAME, new String[]{ID, 
                                                         CHATMESSAGE_MSGID, 
                                                         CHATMESSAGE_USERNAME, 
                                                         CHATMESSAGE_CONTENT, 
                                                         CHATMESSAGE_PROTOCOL, 
                                                         CHATMESSAGE_TIMESTAMP, 
                                                         CHATMESSAGE_STATE, 
                                                         CHATMESSAGE_TYPE,
                                                         CHATMESSAGE_BUDDYID, 
                                                         CHATMESSAGE_FILETYPE, 
                                                         CHATMESSAGE_FILELENGTH, 
                                                         CHATMESSAGE_FILEURL, 
                                                         CHATMESSAGE_FILEPATH, 
                                                         CHATMESSAGE_THUMBFILEPATH,
                                                         CHATMESSAGE_LONGITUDE, 
                                                         CHATMESSAGE_LATITUDE, 
                                                         CHATMESSAGE_DATA1, 
                                                         CHATMESSAGE_DATA2, 
                                                         CHATMESSAGE_SYNC1, 
                                                         CHATMESSAGE_SYNC2, 
                                                         CHATMESSAGE_SYNC3, 
                                                         CHATMESSAGE_SYNC4}, 
                                                         CHATMESSAGE_USERNAME + "=? and " + CHATMESSAGE_PROTOCOL + "=" + 3 + " and "+ CHATMESSAGE_STATE + "=" + 2,  
                                                         new String[]{String.valueOf(username)}, 
                                                         null, 
                                                         null, 
                                                         CHATMESSAGE_TIMESTAMP+" DESC"
                                                         ); 
        // The cursor is only used to test for existence; count 0 or a failed moveToFirst leaves
        // the result false.
        int count = cursor.getCount();
        if (count != 0 && cursor.moveToFirst()) {
            result = true;
        }
        if(cursor != null && !cursor.isClosed())
            cursor.close();
        return result;
    }

    public boolean isHaveMessage(){
        boolean result = false;
        // Same existence test as isHaveToHandle, but over all users, for rows where protocol,
        // state and type all equal 2.
        Cursor cursor = mDb.query(TABLE_NAME, new String[]{ID, 
                                                         CHATMESSAGE_MSGID, 
                                                         CHATMESSAGE_USERNAME, 
                                                         CHATMESSAGE_CONTENT, 
                                                         CHATMESSAGE_PROTOCOL, 
                                                         CHATMESSAGE_TIMESTAMP, 
                                                         CHATMESSAGE_STATE, 
                                                         CHATMESSAGE_TYPE,
                                                         CHATMESSAGE_BUDDYID, 
                                                         CHATMESSAGE_FILETYPE, 
                                                         CHATMESSAGE_FILELENGTH, 
                                                         CHATMESSAGE_FILEURL, 
                                                         CHATMESSAGE_FILEPATH, 
                                                         CHATMESSAGE_THUMBFILEPATH,
                                                         CHATMESSAGE_LONGITUDE, 
                                                         CHATMESSAGE_LATITUDE, 
                                                         CHATMESSAGE_DATA1, 
                                                         CHATMESSAGE_DATA2, 
                                                         CHATMESSAGE_SYNC1, 
                                                         CHATMESSAGE_SYNC2, 
                                                         CHATMESSAGE_SYNC3, 
                                                         CHATMESSAGE_SYNC4}, 
                                                         CHATMESSAGE_PROTOCOL + "=" + 2 + " and "+ CHATMESSAGE_STATE + "=" + 2 + " and " + CHATMESSAGE_TYPE + "=" +2,  
                                                         null, 
                                                         null, 
                                                         null, 
                                                         CHATMESSAGE_TIMESTAMP+" DESC"
                                                         ); 
        int count = cursor.getCount();
        if (count != 0 && cursor.moveToFirst()) {
            result = true;
        }
        if(cursor != null && !cursor.isClosed())
            cursor.close();
        return result;
    }
    
    
    /*
     * 查询所有数据
     */
    public ChatMessage[] queryAllData() {
        // With no selection and no ORDER BY, every row is returned in the order SQLite produces.
        // The result is null when the table is empty.
        ChatMessage[] chatMessage = null;
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, CHATMESSAGE_MSGID, CHATMESSAGE_USERNAME, CHATMESSAGE_CONTENT, CHATMESSAGE_PROTOCOL, CHATMESSAGE_TIMESTAMP, CHATMESSAGE_STATE, CHATMESSAGE_TYPE,
                        CHATMESSAGE_BUDDYID, CHATMESSAGE_FILETYPE, CHATMESSAGE_FILELENGTH, CHATMESSAGE_FILEURL, CHATMESSAGE_FILEPATH, CHATMESSAGE_THUMBFILEPATH,
                        CHATMESSAGE_LONGITUDE, CHATMESSAGE_LATITUDE, CHATMESSAGE_DATA1, CHATMESSAGE_DATA2, CHATMESSAGE_SYNC1, CHATMESSAGE_SYNC2, CHATMESSAGE_SYNC3, CHATMESSAGE_SYNC4}, 
                null, null, null, null, null); 
        chatMessage = ConvertToChatMessage(result);
        if(result != null && !result.isClosed())
            result.close();
        return chatMessage;
    }
    
    /*
     * 更新一条数据
     */
    public long updateOneData(long id, ChatMessage chatMessage) {
        // Overwrites every data column of the row with this _id and returns 1 if the row exists, 0
        // if it does not. Unlike insert, it never creates a row.
        ContentValues newValues = new ContentValues();
        
        newValues.put(CHATMESSAGE_MSGID, chatMessage.getMsgid());
        newValues.put(CHATMESSAGE_USERNAME, chatMessage.getUsername());
        newValues.put(CHATMESSAGE_CONTENT, chatMessage.getContent());
        newValues.put(CHATMESSAGE_PROTOCOL, chatMessage.getProtocol());
        newValues.put(CHATMESSAGE_TIMESTAMP, chatMessage.getTimestamp());
        newValues.put(CHATMESSAGE_STATE, chatMessage.getState());
        newValues.put(CHATMESSAGE_TYPE, chatMessage.getType());
        newValues.put(CHATMESSAGE_BUDDYID, chatMessage.getBuddyId());
        newValues.put(CHATMESSAGE_FILETYPE, chatMessage.getFiletype());
        newValues.put(CHATMESSAGE_FILELENGTH, chatMessage.getFilelength());
        newValues.put(CHATMESSAGE_FILEURL, chatMessage.getFileurl());
        newValues.put(CHATMESSAGE_FILEPATH, chatMessage.getFilepath());
        newValues.put(CHATMESSAGE_THUMBFILEPATH, chatMessage.getThumbfilepath());
        newValues.put(CHATMESSAGE_LONGITUDE, chatMessage.getLongitude());
        newValues.put(CHATMESSAGE_LATITUDE, chatMessage.getLatitude());
        newValues.put(CHATMESSAGE_DATA1, chatMessage.getData1());
        newValues.put(CHATMESSAGE_DATA2, chatMessage.getData2());
        newValues.put(CHATMESSAGE_SYNC1, chatMessage.getSync1());
        newValues.put(CHATMESSAGE_SYNC2, chatMessage.getSync2());
        newValues.put(CHATMESSAGE_SYNC3, chatMessage.getSync3());
        newValues.put(CHATMESSAGE_SYNC4, chatMessage.getSync4());
        
        return mDb.update(TABLE_NAME, newValues, ID + "=" + id, null);
    }
    
    public long updateState(int msgid,int buddyId,int state,int chatType){
        
        // Changes only the state column of rows matching the msgid, buddy and type triple; the
        // return value is the number of rows changed.
        ContentValues newValues = new ContentValues();
        newValues.put(CHATMESSAGE_STATE, state);
        return mDb.update(TABLE_NAME, newValues, CHATMESSAGE_MSGID + "=" + msgid + " and " + CHATMESSAGE_BUDDYID + "=" + buddyId+" and "+ CHATMESSAGE_TYPE +"="+ chatType, null);
    }
    
    private boolean hasMoreMsg(int buddyid,int msgid,int chatType){
        // Used by the single-message insert to choose between update and insert. The full
        // projection is fetched, but only the row count is read.
        Cursor result = mDb.query(TABLE_NAME, new String[]{ID, CHATMESSAGE_MSGID, CHATMESSAGE_USERNAME, CHATMESSAGE_CONTENT, CHATMESSAGE_PROTOCOL, CHATMESSAGE_TIMESTAMP, CHATMESSAGE_STATE, CHATMESSAGE_TYPE,
                        CHATMESSAGE_BUDDYID, CHATMESSAGE_FILETYPE, CHATMESSAGE_FILELENGTH, CHATMESSAGE_FILEURL, CHATMESSAGE_FILEPATH, CHATMESSAGE_THUMBFILEPATH,
                        CHATMESSAGE_LONGITUDE, CHATMESSAGE_LATITUDE, CHATMESSAGE_DATA1, CHATMESSAGE_DATA2, CHATMESSAGE_SYNC1, CHATMESSAGE_SYNC2, CHATMESSAGE_SYNC3, CHATMESSAGE_SYNC4}, 
                CHATMESSAGE_BUDDYID + "=" + buddyid + " and " + CHATMESSAGE_MSGID + "=" + msgid + " and " + CHATMESSAGE_TYPE +"="+ chatType , null, null, null, null);
        // The count is read before close and tested after it; any count above zero, including
        // duplicates, yields true.
        if(result != null && !result.isClosed()){
            int count = result.getCount();
            result.close();
            if(count>0){
                return true;
            }
        }
        return false;
    }
    
    public long updateState(int buddyId,int state){
        // Sets the state of every type 1, filetype 0 row of one buddy. In SQLite the "==" operator
        // means the same as "=".
        String where = "";
        where += "(" + CHATMESSAGE_BUDDYID+"="+buddyId +" and "+ CHATMESSAGE_TYPE+"="+1+" and "+CHATMESSAGE_FILETYPE+"=="+0 +")";
        
        ContentValues newValues = new ContentValues();
        newValues.put(CHATMESSAGE_STATE, state);
        
        return mDb.update(TABLE_NAME, newValues, where, null);
    }

    public long updateFilepath(int msgId,String userName,String result,boolean isSlt){
        ContentValues newValues = new ContentValues();
        // isSlt selects the thumbnail path column; otherwise the full file path column is written.
        // Either way, only type 2 rows with this msgid and username are changed.
        if(isSlt){
            newValues.put(CHATMESSAGE_THUMBFILEPATH, result);
        }else{
            newValues.put(CHATMESSAGE_FILEPATH, result);
        }
        // The username is bound as an argument; String.valueOf turns null into the text "null", so
        // a null name matches rows whose username is that literal text.
        return mDb.update(TABLE_NAME, newValues, CHATMESSAGE_MSGID + "=" + msgId + " and " + CHATMESSAGE_USERNAME + "=? and "+ CHATMESSAGE_TYPE+"="+2, new String[]{String.valueOf(userName)});
    }
    
    public long updateMappos(int msgId,String userName,int longitude,int latitude,String result){
        // Writes longitude, latitude and the fileurl text together, so they are always updated as
        // a set. Only type 1 rows matching the msgid and bound username are changed, and the
        // number of changed rows is returned.
        ContentValues newValues = new ContentValues();
        newValues.put(CHATMESSAGE_LONGITUDE, longitude);
        newValues.put(CHATMESSAGE_LATITUDE, latitude);
        newValues.put(CHATMESSAGE_FILEURL, result);
        return mDb.update(TABLE_NAME, newValues, CHATMESSAGE_MSGID + "=" + msgId + " and " + CHATMESSAGE_USERNAME + "=? and "+ CHATMESSAGE_TYPE+"="+1, new String[]{String.valueOf(userName)});
    }
    /*
     * 读列表填充
     */
    private ChatMessage[] ConvertToChatMessage(Cursor cursor){
        // Returns null, never an empty array, when the cursor has no rows, so callers test for
        // null. The cursor is read but not closed here.
        ChatMessage[] chatMessage = null;
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            return null;
        }
        // The array is sized from getCount, and the loop advances the cursor once per element, so
        // all rows are read in cursor order.
        chatMessage = new ChatMessage[resultCounts];
        Log.i(TAG, "ChatMessage size:"+chatMessage.length);
        for (int index = 0; index < resultCounts; index++) {
            chatMessage[index] = new ChatMessage();
            // _id is read from position 0, so each caller's projection must list ID first, as
            // every projection in this class does. The other fields are looked up by name, and
            // each of those columns must be in the projection.
            chatMessage[index].setId(cursor.getInt(0));
            chatMessage[index].setMsgid(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_MSGID)));
            chatMessage[index].setUsername(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_USERNAME)));
            chatMessage[index].setContent(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_CONTENT)));
            chatMessage[index].setProtocol(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_PROTOCOL)));
            chatMessage[index].setTimestamp(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_TIMESTAMP)));
            chatMessage[index].setState(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_STATE)));
            chatMessage[index].setType(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_TYPE)));
            chatMessage[index].setBuddyId(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_BUDDYID)));
            chatMessage[index].setFiletype(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_FILETYPE)));
            chatMessage[index].setFilelength(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_FILELENGTH)));
            chatMessage[index].setFileurl(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_FILEURL)));
            chatMessage[index].setFilepath(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_FILEPATH)));
            chatMessage[index].setThumbfilepath(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_THUMBFILEPATH)));
            chatMessage[index].setLongitude(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_LONGITUDE)));
            chatMessage[index].setLatitude(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_LATITUDE)));
            chatMessage[index].setData1(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_DATA1)));
            chatMessage[index].setData2(cursor.getInt(cursor.getColumnIndex(CHATMESSAGE_DATA2)));
            chatMessage[index].setSync1(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_SYNC1)));
            chatMessage[index].setSync2(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_SYNC2)));
            chatMessage[index].setSync3(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_SYNC3)));
            chatMessage[index].setSync4(cursor.getString(cursor.getColumnIndex(CHATMESSAGE_SYNC4)));
            Log.i(TAG, "ChatMessage "+index+"Content :"+chatMessage[index].getContent() );
            // Advancing at the end of the loop body keeps the first row, already positioned by
            // moveToFirst, from being skipped.
            cursor.moveToNext();
        }
        return chatMessage;
    }
}
