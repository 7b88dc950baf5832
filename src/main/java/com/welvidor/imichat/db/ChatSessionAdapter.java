/*
 * Reads and writes chat-session rows in one SQLite table, mapping each row to a ChatSession with
 * the _id key plus eleven data columns. open() creates the helper and the database handle that
 * every other method uses through mDb, so it must run before any query or write, and close()
 * releases that handle. Writes build a ContentValues from the entity's getters. Reads run a query
 * with the full column list and hand the cursor to ConvertToChatSession, which returns an array,
 * or null when nothing matches; single-row lookups take its first element.
 */
package com.welvidor.imichat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvidor.imichat.entity.ChatSession;
import com.welvidor.imichat.util.Log;

public class ChatSessionAdapter extends DBAdapter
{
    public static final String TAG = "ChatSessionAdapter";
    public static final String ID = "_id";
    /**
     * Every query, insert, update and delete in this class uses these table and column names. ID
     * must stay first in each projection because ConvertToChatSession reads it by position 0.
     */
    public static final String TABLE_NAME = "imichat_chatsession";
    public static final String CHATSESSION_USERNAME = "username";
    public static final String CHATSESSION_TIMESTAMP = "timestamp";
    public static final String CHATSESSION_TYPE = "type";
    public static final String CHATSESSION_BUDDYID = "buddyId";
    public static final String CHATSESSION_MSGID = "msgId";
    public static final String CHATSESSION_DATA1 = "data1";
    public static final String CHATSESSION_DATA2 = "data2";
    public static final String CHATSESSION_SYNC1 = "sync1";
    public static final String CHATSESSION_SYNC2 = "sync2";
    public static final String CHATSESSION_SYNC3 = "sync3";
    public static final String CHATSESSION_SYNC4 = "sync4";
    private Context mContext;
    /**
     * The constructor stores the context, and open() uses it to build the helper. open() sets this
     * handle and close() sets it back to null. Every insert, update, delete and query dereferences
     * it, so calling them before open() or after close() throws a NullPointerException.
     */
    private SQLiteDatabase mDb;
    private DBOpenHelper mDBOpenHelper;
    public ChatSessionAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * If a writable database cannot be obtained, a read-only handle is used instead. In that case
     * later inserts, updates and deletes through mDb cannot succeed, while queries still work.
     */
    public void open() throws SQLiteException
    {
        // Each call creates a new helper, replacing any earlier one.
        mDBOpenHelper = new DBOpenHelper(mContext);//new出一個DBOpenHelper
        try
        {
            mDb = mDBOpenHelper.getWritableDatabase();
        }
        catch (SQLiteException ex)
        {
            /**Open database for read only access**/
            mDb = mDBOpenHelper.getReadableDatabase();
        }
    }

    public void close()
    {
        // The null check means a second close(), or a close() without open(), does nothing.
        if(mDb != null)
        {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Stores every field of the entity except its id, so SQLite assigns _id. Returns that new row
     * id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(ChatSession data)
    {
        /**ContentValues是專門給sqlite的資料庫用來裝value用的**/
        ContentValues newValues = new ContentValues();
        newValues.put(CHATSESSION_USERNAME, data.getUsername());
        newValues.put(CHATSESSION_TIMESTAMP, data.getTimestamp());
        newValues.put(CHATSESSION_TYPE, data.getType());
        newValues.put(CHATSESSION_BUDDYID, data.getBuddyId());
        newValues.put(CHATSESSION_MSGID, data.getMsgId());
        newValues.put(CHATSESSION_DATA1, data.getData1());
        newValues.put(CHATSESSION_DATA2, data.getData2());
        newValues.put(CHATSESSION_SYNC1, data.getSync1());
        newValues.put(CHATSESSION_SYNC2, data.getSync2());
        newValues.put(CHATSESSION_SYNC3, data.getSync3());
        newValues.put(CHATSESSION_SYNC4, data.getSync4());

        return mDb.insert(TABLE_NAME, null, newValues);
    }

    /**
     * The type argument replaces data.getType() in the stored row and also selects which row to
     * match. If a row with the same buddyId and this type exists, the first one is overwritten by
     * its _id; otherwise a new row is added. The return value differs by branch: update returns
     * the number of rows changed, insert returns the new row id. For example, if buddyId 7 with
     * type 2 is already stored as _id 12, row 12 is updated and 1 is returned.
     */
    public long insertOrUpdate(ChatSession data, int type)
    {
        /**ContentValues是專門給sqlite的資料庫用來裝value用的**/
        ContentValues newValues = new ContentValues();
        newValues.put(CHATSESSION_USERNAME, data.getUsername());
        newValues.put(CHATSESSION_TIMESTAMP, data.getTimestamp());
        newValues.put(CHATSESSION_TYPE, type);
        newValues.put(CHATSESSION_BUDDYID, data.getBuddyId());
        newValues.put(CHATSESSION_MSGID, data.getMsgId());
        newValues.put(CHATSESSION_DATA1, data.getData1());
        newValues.put(CHATSESSION_DATA2, data.getData2());
        newValues.put(CHATSESSION_SYNC1, data.getSync1());
        newValues.put(CHATSESSION_SYNC2, data.getSync2());
        newValues.put(CHATSESSION_SYNC3, data.getSync3());
        newValues.put(CHATSESSION_SYNC4, data.getSync4());
        // The lookup must run before the write, because its _id is the key for the update below.
        ChatSession session = queryChatSessionByBuddyId(data.getBuddyId(),type);
        if(null != session)
        {
            return mDb.update(TABLE_NAME, newValues, "_id=" + session.getId(), null);
        }
        else
        {
            return mDb.insert(TABLE_NAME, null, newValues);
        }
    }

    /**
     * Returns the number of rows removed, or 0 when no row has this id.
     */
    public long deleteOneData(long id)
    {
        return mDb.delete(TABLE_NAME, ID + "=" + id, null);
    }

    /**Delete the sessions of a buddy with the given type**/
    public long deleteByBuddyId(int buddyId,int type)
    {
        return mDb.delete(TABLE_NAME, CHATSESSION_BUDDYID + "=" + buddyId + " and " + CHATSESSION_TYPE + "=" + type, null);
    }

    /**
     * Removes every session of the given type whatever its buddy; rows of other types are kept.
     */
    public long deleteALLSession(int type)
    {
        return mDb.delete(TABLE_NAME, CHATSESSION_TYPE + "=" + type, null);
    }

    /**Delete all sessions**/
    public long deleteAllData()
    {
        return mDb.delete(TABLE_NAME, null, null);
    }

    /**
     * Returns null, not an empty array, when no row has this id.
     */
    public ChatSession[] queryOneData(long id)
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[]
                {
                    ID, 
                    CHATSESSION_USERNAME, 
                    CHATSESSION_TIMESTAMP, 
                    CHATSESSION_TYPE, 
                    CHATSESSION_BUDDYID, 
                    CHATSESSION_MSGID, 
                    CHATSESSION_DATA1, 
                    CHATSESSION_DATA2, 
                    CHATSESSION_SYNC1, 
                    CHATSESSION_SYNC2, 
                    CHATSESSION_SYNC3, 
                    CHATSESSION_SYNC4} , ID + "=" + id, null, null, null, null);
        // The cursor is closed here, after conversion, because ConvertToChatSession leaves it
        // open.
        ChatSession[] chatSession = ConvertToChatSession(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        return chatSession;
    }

    /**
     * The buddyId text is written straight into the selection, so it must be text SQLite can
     * compare with the column as written, such as plain digits. Rows of any type match, and only
     * the first returned row is used.
     */
    public ChatSession queryChatSessionByBuddyId(String buddyId)
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[] 
                {
                    ID, 
                    CHATSESSION_USERNAME, 
                    CHATSESSION_TIMESTAMP, 
                    CHATSESSION_TYPE, 
                    CHATSESSION_BUDDYID, 
                    CHATSESSION_MSGID, 
                    CHATSESSION_DATA1, 
                    CHATSESSION_DATA2, 
                    CHATSESSION_SYNC1, 
                    CHATSESSION_SYNC2, 
                    CHATSESSION_SYNC3, 
                    CHATSESSION_SYNC4} , CHATSESSION_BUDDYID + "=" + buddyId, null, null, null, null);
        ChatSession[] chatSession = ConvertToChatSession(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        ChatSession chat = null;
        if(chatSession != null && chatSession.length >0)
        {
            chat = chatSession[0];
        }
        return chat;
    }

    /**
     * Returns the first row matching both buddyId and type, or null when none match.
     * insertOrUpdate uses this result to choose between update and insert.
     */
    public ChatSession queryChatSessionByBuddyId(int buddyId, int type)
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[]
                {
                        ID, 
                        CHATSESSION_USERNAME, 
                        CHATSESSION_TIMESTAMP, 
                        CHATSESSION_TYPE, 
                        CHATSESSION_BUDDYID, 
                        CHATSESSION_MSGID, 
                        CHATSESSION_DATA1, 
                        CHATSESSION_DATA2, 
                        CHATSESSION_SYNC1, 
                        CHATSESSION_SYNC2, 
                        CHATSESSION_SYNC3, 
                        CHATSESSION_SYNC4} , 
                        CHATSESSION_BUDDYID + "=" + buddyId
                        + " and " 
                        + CHATSESSION_TYPE + "=" + type, 
                        null, 
                        null, 
                        null, 
                        null);
        ChatSession[] chatSession = ConvertToChatSession(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        ChatSession chat = null;
        if(chatSession != null && chatSession.length >0)
        {
            chat = chatSession[0];
        }
        return chat;
    }
    
    /**
     * Looks up the session of type 2 for this buddy and returns its timestamp text.
     */
    public String queryDeleteTime(int buddyId)
    {
        int type = 2;
        String selection = CHATSESSION_BUDDYID + "=" + buddyId + " and " + CHATSESSION_TYPE + "= " + type +" ";
        
        Cursor results =  mDb.query(TABLE_NAME, new String[] 
            {
                ID, 
                CHATSESSION_USERNAME, 
                CHATSESSION_TIMESTAMP, 
                CHATSESSION_TYPE, 
                CHATSESSION_BUDDYID, 
                CHATSESSION_MSGID, 
                CHATSESSION_DATA1, 
                CHATSESSION_DATA2, 
                CHATSESSION_SYNC1, 
                CHATSESSION_SYNC2, 
                CHATSESSION_SYNC3, 
                CHATSESSION_SYNC4} , selection, null, null, null, null);
        // This fallback is returned when no row matches; otherwise the first matching row's
        // timestamp replaces it.
        String deleteTime = "1900-01-01 01:01:01";
        ChatSession[] chatSession = ConvertToChatSession(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        if(chatSession != null && chatSession.length > 0)
        {
            deleteTime = chatSession[0].getTimestamp();
        }
        return deleteTime;
    }
    
    /**
     * Returns all sessions of one type ordered by the timestamp column, largest first. SQLite
     * compares the stored values, so text timestamps sort as strings. Returns null when the type
     * has no rows.
     */
    public ChatSession[] queryAllData(int type)
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[]
        		{
        			ID, 
        			CHATSESSION_USERNAME, 
        			CHATSESSION_TIMESTAMP, 
        			CHATSESSION_TYPE, 
        			CHATSESSION_BUDDYID, 
        			CHATSESSION_MSGID, 
        			CHATSESSION_DATA1, 
        			CHATSESSION_DATA2, 
        			CHATSESSION_SYNC1, 
        			CHATSESSION_SYNC2, 
        			CHATSESSION_SYNC3, 
        			CHATSESSION_SYNC4} 
        		, CHATSESSION_TYPE + "=" + type, 
        		null, 
        		null, 
        		null, 
        		CHATSESSION_TIMESTAMP + " DESC");
        ChatSession[] chatSession = ConvertToChatSession(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        return chatSession;
    }

    /**
     * Overwrites every column except _id of the row with this id. Returns the number of rows
     * changed, or 0 when the id is absent.
     */
    public long updateOneData(long id, ChatSession data)
    {
        ContentValues newValues = new ContentValues();
        newValues.put(CHATSESSION_USERNAME, data.getUsername());
        newValues.put(CHATSESSION_TIMESTAMP, data.getTimestamp());
        newValues.put(CHATSESSION_TYPE, data.getType());
        newValues.put(CHATSESSION_BUDDYID, data.getBuddyId());
        newValues.put(CHATSESSION_MSGID, data.getMsgId());
        newValues.put(CHATSESSION_DATA1, data.getData1());
        newValues.put(CHATSESSION_DATA2, data.getData2());
        newValues.put(CHATSESSION_SYNC1, data.getSync1());
        newValues.put(CHATSESSION_SYNC2, data.getSync2());
        newValues.put(CHATSESSION_SYNC3, data.getSync3());
        newValues.put(CHATSESSION_SYNC4, data.getSync4());
        return mDb.update(TABLE_NAME, newValues, ID + "=" + id, null);
    }

    /**
     * Runs caller-supplied SQL with positional arguments and returns the open cursor. The caller
     * must close it, and its columns depend entirely on the SQL given.
     */
    public Cursor queryChatsessionList(String sql, String[] args)
    {
        return mDb.rawQuery(sql, args);
    }

    /**cursor是類似指標的東西***/
    private ChatSession[] ConvertToChatSession(Cursor cursor)
    {
        // Builds one ChatSession per cursor row. It reads _id by position 0 and every other column
        // by name, so the projection must put ID first but may order the rest freely. The cursor
        // is advanced but not closed. For a three-row result the array has length 3, and row i
        // fills element i.
        int resultCounts = cursor.getCount();//先取cursor的data number
        // Because of this null return, callers check for null before indexing element 0.
        if (resultCounts == 0 || !cursor.moveToFirst())//沒有data，或者cursor指不到第一個data，就回傳null
        {
            return null;
        }
        ChatSession[] chatSession = new ChatSession[resultCounts];//array的size等於data number
        Log.i(TAG, "ChatSession len:" + chatSession.length);
        for (int i = 0; i < resultCounts; i++)
        {
            /**建立一個chatSession的object **/
            chatSession[i] = new ChatSession();
            // Position 0 is the _id column in every projection this class passes in.
            chatSession[i].setId(cursor.getInt(0));
            chatSession[i].setUsername(
                    cursor.getString(cursor.getColumnIndex(CHATSESSION_USERNAME)));
            chatSession[i].setTimestamp(
                    cursor.getString(cursor.getColumnIndex(CHATSESSION_TIMESTAMP)));
            chatSession[i].setType(cursor.getInt(cursor.getColumnIndex(CHATSESSION_TYPE)));
            chatSession[i].setBuddyId(cursor.getInt(cursor.getColumnIndex(CHATSESSION_BUDDYID)));
            chatSession[i].setMsgId(cursor.getInt(cursor.getColumnIndex(CHATSESSION_MSGID)));
            chatSession[i].setData1(cursor.getInt(cursor.getColumnIndex(CHATSESSION_DATA1)));
            chatSession[i].setData2(cursor.getInt(cursor.getColumnIndex(CHATSESSION_DATA2)));
            chatSession[i].setSync1(cursor.getString(cursor.getColumnIndex(CHATSESSION_SYNC1)));
            chatSession[i].setSync2(cursor.getString(cursor.getColumnIndex(CHATSESSION_SYNC2)));
            chatSession[i].setSync3(cursor.getString(cursor.getColumnIndex(CHATSESSION_SYNC3)));
            chatSession[i].setSync4(cursor.getString(cursor.getColumnIndex(CHATSESSION_SYNC4)));
            
            // One log line is written per row, so large results log once for each row.
            Log.i(TAG, "ChatSession " + i + "info :" + chatSession[i].toString());
            /**cursor指向下一個row**/
            cursor.moveToNext();
        }


        return chatSession;
    }
}
