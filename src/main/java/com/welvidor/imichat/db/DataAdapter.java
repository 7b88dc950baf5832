/*
 * Reads and writes rows of the imichat_data table as Data objects. open() builds a DBOpenHelper
 * for the current user's file and keeps the resulting handle in mDb, which every other method
 * uses. So open() must come first, and again after close(). Writers copy a Data's fields into
 * ContentValues under the column constants. Readers run a query, turn the cursor into a Data array
 * with ConvertToData, and close the cursor.
 */
package com.welvidor.imichat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welvidor.imichat.entity.Data;
import com.welvidor.imichat.util.Log;

public class DataAdapter extends DBAdapter
{
    public static final String TAG = "DataAdapter";
    public static final String TABLE_NAME = "imichat_data";
    public static final String ID = "_id";
    public static final String DATA_MIMETYPE = "mimetype";
    public static final String DATA_CONTACT_ID = "contact_id";
    public static final String DATA_DATA1 = "data1";
    public static final String DATA_DATA2 = "data2";
    public static final String DATA_DATA3 = "data3";
    public static final String DATA_DATA_VERSION = "data_version";


    /**
     * A new helper is created on every open(), using this object as the enclosing DBAdapter.
     */
    private DBOpenHelper mDBOpenHelper;
    /**
     * Null before open() and after close().
     */
    private SQLiteDatabase mDb;
    private Context mContext;


    /**
     * Only stores the context; no database is touched until open().
     */
    public DataAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * If a writable handle cannot be obtained, falls back to a read-only one, so later writes
     * fail. If the read-only attempt also throws, the SQLiteException reaches the caller.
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
            mDb = mDBOpenHelper.getReadableDatabase();
        }
    }


    /**
     * Closes only the database handle. Setting mDb to null makes a second close() a no-op.
     */
    public void close()
    {
        if (mDb != null)
        {
            mDb.close();
            mDb = null;
        }
    }


    /**
     * Returns the new row's _id, or -1 if SQLiteDatabase.insert fails, for example when contact_id
     * or data_version is null.
     */
    public long insert(Data data)
    {
        ContentValues newValues = new ContentValues();

        // Assign values for each row.
        newValues.put(DATA_MIMETYPE, data.getMimetype());
        newValues.put(DATA_CONTACT_ID, data.getContact_id());
        newValues.put(DATA_DATA1, data.getData1());
        newValues.put(DATA_DATA2, data.getData2());
        newValues.put(DATA_DATA3, data.getData3());
        newValues.put(DATA_DATA_VERSION, data.getData_version());

        return mDb.insert(TABLE_NAME, null, newValues);
    }


    /**
     * All rows go in one transaction, and the result of each insert is ignored. The method returns
     * 1 once the loop finishes, including for a null or empty array. An exception, such as a null
     * element, ends the transaction unmarked, so rows already inserted are rolled back and -1 is
     * returned.
     */
    public long insert(Data[] datas)
    {
        mDb.beginTransaction();
        try
        {
            // Create a new row of values to insert.
            if (datas != null)
            {
                for (int i = 0; i < datas.length; i++)
                {
                    ContentValues newValues = new ContentValues();
                    newValues.put(DATA_MIMETYPE, datas[i].getMimetype());
                    newValues.put(DATA_CONTACT_ID, datas[i].getContact_id());
                    newValues.put(DATA_DATA1, datas[i].getData1());
                    newValues.put(DATA_DATA2, datas[i].getData2());
                    newValues.put(DATA_DATA3, datas[i].getData3());
                    newValues.put(DATA_DATA_VERSION, datas[i].getData_version());
                    mDb.insert(TABLE_NAME, null, newValues);
                }
            }
            mDb.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // Ending without setTransactionSuccessful rolls back every insert made in this
            // transaction.
            mDb.endTransaction();
            return -1;
        }
        mDb.endTransaction();
        return 1;
    }


    /**
     * Returns the number of rows deleted, 0 or 1, since _id is the primary key.
     */
    public long deleteOneData(long rowIndex)
    {
        return mDb.delete(TABLE_NAME, ID + "=" + rowIndex, null);
    }

    public long deleteAllData()
    {
        return mDb.delete(TABLE_NAME, null, null);
    }

    /**
     * Each element removes every row with its contact_id, not just one row, so an element can
     * delete many rows or none. Transaction handling and the 1/-1 return work as in
     * insert(Data[]).
     */
    public long deleteDatas(Data[] datas)
    {
        mDb.beginTransaction();
        try
        {
            if (datas != null)
            {
                for (int i = 0; i < datas.length; i++)
                {
                    mDb.delete(TABLE_NAME, DATA_CONTACT_ID + "=" + datas[i].getContact_id(), null);
                }
            }
            mDb.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            mDb.endTransaction();
            return -1;
        }
        mDb.endTransaction();
        return 1;
    }


    // return the queried rows
    public Data[] queryOneData(long rowIndex)
    {
        // Returns an array of at most one element, or null rather than an empty array when no row
        // has that _id.
        Cursor result = mDb.query(TABLE_NAME, new String[] { ID, DATA_MIMETYPE, DATA_CONTACT_ID, DATA_DATA1, DATA_DATA2, DATA_DATA3,
                                                             DATA_DATA_VERSION }, ID + "=" + rowIndex, null, null, null, null);
        Data[] data = ConvertToData(result);
        if (result != null && !result.isClosed())
            result.close();
        return data;
    }

    // return the first row of the contact with a non-empty data1
    public Data queryContactsData(int persionId)
    {
        // length(NULL) is NULL, so the condition excludes both null and empty data1. With no ORDER
        // BY, "first" is whatever row SQLite returns first.
        Cursor result = mDb.query(TABLE_NAME, new String[] { ID, DATA_MIMETYPE, DATA_CONTACT_ID, DATA_DATA1, DATA_DATA2, DATA_DATA3,
                                                             DATA_DATA_VERSION }, DATA_CONTACT_ID + "=" + persionId + " and length("
                                                                                  + DATA_DATA1 + ") > 0", null, null, null, null);
        Data[] data = ConvertToData(result);
        if (result != null && !result.isClosed())
            result.close();
        return (data != null && data.length > 0) ? data[0] : null;
    }

    // return the contact id of the first row whose data1 matches the phone
    public Integer queryContactsId(String phone)
    {
        // The phone is bound through the ? placeholder rather than concatenated into the SQL text.
        Cursor result = mDb.query(TABLE_NAME, new String[] { ID, DATA_MIMETYPE, DATA_CONTACT_ID, DATA_DATA1, DATA_DATA2, DATA_DATA3,
                                                             DATA_DATA_VERSION }, DATA_DATA1 + "=? ", new String[] { phone }, null, null, null);
        Data[] data = ConvertToData(result);
        if (result != null && !result.isClosed())
            result.close();
        return (data != null && data.length > 0) ? data[0].getContact_id() : null;
    }

    /**
     * Returns null, not an empty array, when the table has no rows.
     */
    public Data[] queryAllData()
    {
        Cursor result = mDb.query(TABLE_NAME, new String[] { ID, DATA_MIMETYPE, DATA_CONTACT_ID, DATA_DATA1, DATA_DATA2, DATA_DATA3,
                                                             DATA_DATA_VERSION }, null, null, null, null, null);
        Data[] data = ConvertToData(result);
        if (result != null && !result.isClosed())
            result.close();
        return data;

    }


    /**
     * Overwrites all six data columns, not only the changed ones, and returns the number of rows
     * changed: 0 when no row has that _id.
     */
    public long updateOneData(long rowIndex, Data data)
    {
        ContentValues newValues = new ContentValues();

        newValues.put(DATA_MIMETYPE, data.getMimetype());
        newValues.put(DATA_CONTACT_ID, data.getContact_id());
        newValues.put(DATA_DATA1, data.getData1());
        newValues.put(DATA_DATA2, data.getData2());
        newValues.put(DATA_DATA3, data.getData3());
        newValues.put(DATA_DATA_VERSION, data.getData_version());

        return mDb.update(TABLE_NAME, newValues, ID + "=" + rowIndex, null);
    }


    /**
     * Expects a non-null cursor whose first column is _id, as in every projection here; the other
     * columns are looked up by name. For a cursor of 3 rows it builds a 3-element array, reading a
     * row and then advancing, three times. Returns null for 0 rows.
     */
    private Data[] ConvertToData(Cursor cursor)
    {
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst())
        {
            return null;
        }
        Data[] data = new Data[resultCounts];
        Log.i(TAG, "Data len:" + data.length);
        for (int i = 0; i < resultCounts; i++)
        {
            data[i] = new Data();
            data[i].setId(cursor.getInt(0));
            data[i].setMimetype(cursor.getString(cursor.getColumnIndex(DATA_MIMETYPE)));
            data[i].setContact_id(cursor.getInt(cursor.getColumnIndex(DATA_CONTACT_ID)));
            data[i].setData1(cursor.getString(cursor.getColumnIndex(DATA_DATA1)));
            data[i].setData2(cursor.getString(cursor.getColumnIndex(DATA_DATA2)));
            data[i].setData3(cursor.getString(cursor.getColumnIndex(DATA_DATA3)));
            data[i].setData_version(cursor.getInt(cursor.getColumnIndex(DATA_DATA_VERSION)));
            // Writes each row's data1 value to the log.
            Log.i(TAG, "Data " + i + "info :" + data[i].getData1());
            cursor.moveToNext();
        }
        return data;
    }

}
