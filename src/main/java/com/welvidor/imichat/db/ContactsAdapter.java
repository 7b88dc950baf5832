/*
 * Reads and writes contact rows in one SQLite table. Each row holds an explicit _id, a display
 * name, an account name and type, a version, and dirty and deleted flags. open() must run first to
 * set mDb, which every other method uses, and close() releases it. The batch writes,
 * insert(Contacts[]) and updateContacts, run inside one transaction and report 1 or -1 instead of
 * row counts. Reads pass the cursor to ConvertToContacts, which returns an array or null, and then
 * close the cursor themselves.
 */
package com.welvidor.imichat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvidor.imichat.entity.Contacts;
import com.welvidor.imichat.util.Log;

public class ContactsAdapter extends DBAdapter
{
    public static final String TAG = "ContactsAdapter";
    public static final String ID = "_id";
    public static final String TABLE_NAME = "imichat_contacts";
    public static final String DISPLAY_NAME = "display_name";
    public static final String CONTACTS_NAME = "account_name";
    public static final String CONTACTS_TYPE = "account_type";
    public static final String CONTACTS_VERSION = "version";
    public static final String CONTACTS_DIRTY = "dirty";
    public static final String CONTACTS_DELETED = "deleted";
    private Context mContext;
    private SQLiteDatabase mDb;
    private DBOpenHelper mDBOpenHelper;

    public ContactsAdapter(Context context)
    {
        this.mContext = context;
    }

    /**
     * As with sessions, if a writable database cannot be opened a read-only one is used, and
     * writes through mDb cannot succeed.
     */
    public void open() throws SQLiteException
    {
        mDBOpenHelper = new DBOpenHelper(mContext);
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
        if (mDb != null)
        {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * The entity's id is written into _id, so the row keeps the caller's id. Returns the row id,
     * or -1 on failure.
     */
    public long insert(Contacts data)
    {
        ContentValues newValues = new ContentValues();
        newValues.put(ID, data.getId());
        newValues.put(DISPLAY_NAME, data.getDisplay_name());
        newValues.put(CONTACTS_NAME, data.getAccount_name());
        newValues.put(CONTACTS_TYPE, data.getAccount_type());
        newValues.put(CONTACTS_VERSION, data.getVersion());
        newValues.put(CONTACTS_DIRTY, data.getDirty());
        newValues.put(CONTACTS_DELETED, data.getDeleted());

        return mDb.insert(TABLE_NAME, null, newValues);
    }

    /**
     * Applies the whole array in one transaction. Returns 1 when it commits and -1 when an
     * exception ends it early; a null array commits nothing and still returns 1.
     */
    public long insert(Contacts data[])
    {
        mDb.beginTransaction();
        try
        {
            if(data != null)
            {
                for (int i = 0; i < data.length; i++)
                {
                    ContentValues newValues = new ContentValues();
                    newValues.put(ID, data[i].getId());
                    newValues.put(DISPLAY_NAME, data[i].getDisplay_name());
                    newValues.put(CONTACTS_NAME, data[i].getAccount_name());
                    newValues.put(CONTACTS_TYPE, data[i].getAccount_type());
                    newValues.put(CONTACTS_VERSION, data[i].getVersion());
                    newValues.put(CONTACTS_DIRTY, data[i].getDirty());
                    newValues.put(CONTACTS_DELETED, data[i].getDeleted());
                    
                    // A row whose dirty flag is 1 is replaced by deleting it and re-inserting it
                    // under the same id, which also creates it if absent. Any other dirty value
                    // only updates an existing row, so an id not yet stored changes nothing.
                    if(1 == data[i].getDirty())
                    {
                        mDb.delete(TABLE_NAME, ID + "=" + data[i].getId(), null);
                        mDb.insert(TABLE_NAME, null, newValues);
                    }
                    else
                    {
                        mDb.update(TABLE_NAME, newValues, ID + "=" + data[i].getId(), null);
                    }
                    
                }
            }
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            // Calling endTransaction without setTransactionSuccessful rolls back every row written
            // earlier in this batch.
            mDb.endTransaction();
            return -1;
        }
        // This point is reached only after setTransactionSuccessful, so this endTransaction
        // commits.
        mDb.endTransaction();
        return 1;
    }

    public long deleteOneData(long id)
    {
        return mDb.delete(TABLE_NAME, ID + "=" + id, null);
    }

    public long deleteAllData()
    {
        return mDb.delete(TABLE_NAME, null, null);
    }

    public Contacts[] queryOneData(long id)
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[] {ID, DISPLAY_NAME, CONTACTS_NAME, CONTACTS_TYPE, CONTACTS_VERSION, CONTACTS_DIRTY, CONTACTS_DELETED} , ID + "=" + id, null, null, null, null);
        Contacts[] contacts = ConvertToContacts(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        return contacts;
    }

    public Contacts[] queryAllData()
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[] {ID, DISPLAY_NAME, CONTACTS_NAME, CONTACTS_TYPE, CONTACTS_VERSION, CONTACTS_DIRTY, CONTACTS_DELETED} , null, null, null, null, null);
        Contacts[] contacts = ConvertToContacts(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        return contacts;
    }
    
    /**
     * count(*) always yields exactly one row, so moveToFirst and getLong(0) are valid even for an
     * empty table, which gives 0.
     */
    public long getCount()
    {

        String sql = "SELECT count(*) FROM " + TABLE_NAME;
        Cursor cursor = mDb.rawQuery(sql, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
    
    /**
     * Pages through rows whose dirty flag is not 3, highest _id first. The order string carries
     * SQLite's LIMIT offset,count form, so startIndex 20 and maxCount 10 return the 21st to 30th
     * rows in that order. Returns null when the page is empty.
     */
    public Contacts[] getScrollData(long startIndex, long maxCount)
    {
        Cursor results =  mDb.query(TABLE_NAME, new String[] {ID, DISPLAY_NAME, CONTACTS_NAME, CONTACTS_TYPE, CONTACTS_VERSION, CONTACTS_DIRTY, CONTACTS_DELETED}
        , CONTACTS_DIRTY + "!= 3 ", null, null, null, ID + " DESC LIMIT " + startIndex + "," + maxCount);
        Contacts[] contacts = ConvertToContacts(results);
        if(results != null && !results.isClosed())
        {
            results.close();
        }
        return contacts;
    }
    
    /**
     * Writes every column except _id onto the row with this id, and returns the number of rows
     * changed.
     */
    public long updateOneData(long id, Contacts data)
    {
        ContentValues newValues = new ContentValues();
        newValues.put(DISPLAY_NAME, data.getDisplay_name());
        newValues.put(CONTACTS_NAME, data.getAccount_name());
        newValues.put(CONTACTS_TYPE, data.getAccount_type());
        newValues.put(CONTACTS_VERSION, data.getVersion());
        newValues.put(CONTACTS_DIRTY, data.getDirty());
        newValues.put(CONTACTS_DELETED, data.getDeleted());

        return mDb.update(TABLE_NAME, newValues, ID + "=" + id, null);
    }

    /**
     * Clears both the dirty and deleted flags of one contact, leaving its other columns unchanged.
     */
    public long updateDeleteMark(int contactId)
    {
        ContentValues newValues = new ContentValues();
        newValues.put(CONTACTS_DIRTY, 0);
        newValues.put(CONTACTS_DELETED, 0);
        return mDb.update(TABLE_NAME, newValues, ID + "=" + contactId, null);
    }
    /**
     * Sets the dirty flag to 0 on every row whose deleted flag is 1, and returns how many rows
     * changed.
     */
    public long updateContactsDirty()
    {
        ContentValues newValues = new ContentValues();
        newValues.put(CONTACTS_DIRTY, 0);
        return mDb.update(TABLE_NAME, newValues, CONTACTS_DELETED + "=1", null);
    }
    
    /**
     * Updates each contact by its id inside one transaction; because nothing is inserted, ids not
     * in the table change nothing. Returns 1 on commit, -1 after rolling back on an exception, and
     * 1 for a null array.
     */
    public long updateContacts(Contacts[] contacts)
    {
        
        mDb.beginTransaction();
        try
        {
            if(contacts != null)
            {
                for(int i = 0;i < contacts.length;i++)
                {
                    ContentValues newValues = new ContentValues();
                    newValues.put(ID, contacts[i].getId());
                    newValues.put(DISPLAY_NAME, contacts[i].getDisplay_name());
                    newValues.put(CONTACTS_NAME, contacts[i].getAccount_name());
                    newValues.put(CONTACTS_TYPE, contacts[i].getAccount_type());
                    newValues.put(CONTACTS_VERSION, contacts[i].getVersion());
                    newValues.put(CONTACTS_DIRTY, contacts[i].getDirty());
                    newValues.put(CONTACTS_DELETED, contacts[i].getDeleted());

                    mDb.update(TABLE_NAME, newValues, ID + "=" + contacts[i].getId(), null);
                }
            }
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            mDb.endTransaction();
            return -1;
        }
        mDb.endTransaction();
        return 1;
    }
    
    private Contacts[] ConvertToContacts(Cursor cursor)
    {
        // Same mapping as for sessions: _id is read by position 0 and every other column by name,
        // so ID must lead the projection. The cursor is advanced but left open for the caller, and
        // a zero-row result returns null.
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst())
        {
            return null;
        }
        Contacts[] contacts = new Contacts[resultCounts];
        Log.i(TAG, "contacts len:" + contacts.length);
        for (int i = 0; i < resultCounts; i++)
        {
            contacts[i] = new Contacts();
            contacts[i].setId(cursor.getInt(0));
            contacts[i].setDisplay_name(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
            contacts[i].setAccount_name(cursor.getString(cursor.getColumnIndex(CONTACTS_NAME)));
            contacts[i].setAccount_type(cursor.getString(cursor.getColumnIndex(CONTACTS_TYPE)));
            contacts[i].setVersion(cursor.getInt(cursor.getColumnIndex(CONTACTS_VERSION)));
            contacts[i].setDirty(cursor.getInt(cursor.getColumnIndex(CONTACTS_DIRTY)));
            contacts[i].setDeleted(cursor.getInt(cursor.getColumnIndex(CONTACTS_DELETED)));
            Log.i(TAG, "contacts " + i + "info :" + contacts[i].getId());
            cursor.moveToNext();
        }

        return contacts;
    }
}
