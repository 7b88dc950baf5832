/*
 * Defines an SQLite schema of six tables and the helper that creates and rebuilds it. DBOpenHelper
 * names the database file after the user name returned by PreferencesUtils. SQLiteOpenHelper calls
 * onCreate when that file is first created, and onCreate runs the six CREATE TABLE constants. When
 * the stored version is below DB_VERSION, onUpgrade drops all six tables and calls onCreate again,
 * so every stored row is lost. The helper is a non-static inner class, so it can only be built
 * from a DBAdapter instance, such as a subclass calling new DBOpenHelper.
 */
package com.welvidor.imichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PreferencesUtils;

/**
 * DBAdapter holds no state of its own; it is the enclosing instance DBOpenHelper needs, which is
 * why table adapters such as DataAdapter extend it.
 */
public class DBAdapter
{
    private static final String TAG = "DBAdapter";
    /**
     * Raising this makes the next open of an older file run onUpgrade, which wipes and recreates
     * every table rather than migrating the data.
     */
    private static final int DB_VERSION = 2;

    /**
     * Each instance is tied to one database file, chosen when it is constructed.
     */
    public class DBOpenHelper extends SQLiteOpenHelper
    {
        /**
         * Public and set once by the constructor; the helper's own methods never read it.
         */
        public Context mContext;
        /**
         * The column list of an INSERT into imichat_buddyinfo, thirteen columns long; it ends
         * before any VALUES or SELECT clause, so a caller must append one supplying thirteen
         * values in this order before it can run.
         */
        String INSERT_DATA1 =
                "INSERT INTO imichat_buddyinfo (_id , buddy_username , buddy_nickname , buddy_signature , buddy_onlineStatus , buddy_gender , " +
                "state , prestate , groups , deleted , displayName , displayEnglish , iscustom) ";
        /**
         * The column list of an INSERT into imichat_personinfo, ten columns long; as with
         * INSERT_DATA1, a VALUES or SELECT clause with ten values in this order must be appended.
         */
        String INSERT_DATA2 =
                "INSERT INTO imichat_personinfo (_id , username, displayPicture, birthday,gender , signature,password,registerTime,updateTime,isconfirmed)";
        /**
         * prestate is NOT NULL with no default, so every insert must supply it; if omitted, state
         * becomes 1 and groups, deleted and iscustom become 0.
         */
        private static final String DB_CREATE_BUDDYINFO = "CREATE TABLE imichat_buddyinfo (_id integer primary key autoincrement, " +
                                                          "buddy_username TEXT " +
                                                          ",buddy_nickname TEXT " +
                                                          ",buddy_signature TEXT " +
                                                          ",buddy_note TEXT " +
                                                          ",buddy_phone TEXT " +
                                                          ",buddy_onlineStatus INTEGER " +
                                                          ",buddy_gender INTEGER " +
                                                          ",buddy_birthday TEXT " +
                                                          ",buddy_imageId INTEGER " +
                                                          ",buddy_email INTEGER " +
                                                          ",state INTEGER DEFAULT 1 not null" +
                                                          ",prestate INTEGER not null" +
                                                          ",groups INTEGER DEFAULT 0 not null" +
                                                          ",deleted INTEGER DEFAULT 0 not null" +
                                                          ",displayName TEXT " +
                                                          ",displayEnglish TEXT " +
                                                          ",iscustom INTEGER DEFAULT 0 not null" +
                                                          ",data1 INTEGER " +
                                                          ",data2 INTEGER " +
                                                          ",sync1 TEXT " +
                                                          ",sync2 TEXT " +
                                                          ",sync3 TEXT " +
                                                          ",sync4 TEXT" +
                                                          ");";
        /**
         * _id is an integer primary key without AUTOINCREMENT, so SQLite may reuse the id of a
         * deleted highest row; display_name and version must be supplied, while dirty and deleted
         * both default to 1.
         */
        private static final String DB_CREATE_CONTACTS = "CREATE TABLE imichat_contacts (_id integer primary key, " +
                                                         "display_name TEXT not null" +
                                                         ", account_name TEXT " +
                                                         ", account_type  TEXT" +
                                                         ",version INTEGER  not null" +
                                                         ",dirty INTEGER DEFAULT 1 not null" +
                                                         ",deleted INTEGER DEFAULT 1 not null" +

                                                         ");";

        /**
         * Rows here are linked to a contact only by contact_id, with a mimetype and three text
         * slots; contact_id and data_version must be supplied, and DataAdapter maps exactly these
         * seven columns.
         */
        private static final String DB_CREATE_DATA = "CREATE TABLE imichat_data (_id integer primary key autoincrement, " +
                                                     "mimetype TEXT" +
                                                     ", contact_id  INTEGER not null" +
                                                     ",data1 TEXT" +
                                                     ",data2 TEXT " +
                                                     ",data3 TEXT " +
                                                     ",data_version INTEGER not null" +
                                                     ");";

        /**
         * username, password, registerTime and updateTime must be supplied; the other NOT NULL
         * columns fall back to defaults (displayPicture 1, gender 2, isconfirmed 0), and birthday
         * gets a fixed date string when omitted.
         */
        private static final String DB_CREATE_PERSONINFO = "CREATE TABLE imichat_personinfo (_id integer primary key autoincrement, " +
                                                           "username TEXT not null" +
                                                           ", displayPicture INTEGER DEFAULT 1 not null" +
                                                           ",nickname TEXT " +
                                                           ",birthday TEXT DEFAULT '1988-08-08'" +
                                                           ",gender INTEGER DEFAULT 2 not null" +
                                                           ",signature TEXT " +
                                                           ",signatureDatatime TEXT " +
                                                           ",password text not null" +
                                                           ",displayPictureBinary blob" +
                                                           ",registerTime TEXT not null" +
                                                           ",updateTime TEXT not null" +
                                                           ",email TEXT " +
                                                           ",isconfirmed INTEGER DEFAULT 0 not null" +
                                                           ",data1 INTEGER " +
                                                           ",data2 INTEGER " +
                                                           ",sync1 TEXT " +
                                                           ",sync2 TEXT " +
                                                           ",sync3 TEXT " +
                                                           ",sync4 TEXT" +
                                                           ");";

        /**
         * msgid, protocol, timestamp, state, type and buddyId must be supplied; the file and
         * location columns may stay null. timestamp is TEXT, so sorting on it compares strings,
         * not numbers.
         */
        private static final String DB_CREATE_CHATMESSAGE = "CREATE TABLE imichat_chatmessage (_id integer primary key autoincrement, " +
                                                            "msgid INTEGER not null" +
                                                            ", username TEXT " +
                                                            ", content TEXT " +
                                                            ",protocol INTEGER not null" +
                                                            ",timestamp TEXT not null" +
                                                            ",state INTEGER not null" +
                                                            ",type INTEGER not null" +
                                                            ",buddyId INTEGER not null" +
                                                            ",filetype INTEGER " +
                                                            ",filelength INTEGER " +
                                                            ",fileurl TEXT " +
                                                            ",filepath TEXT " +
                                                            ",thumbfilepath TEXT " +
                                                            ",longitude INTEGER " +
                                                            ",latitude INTEGER " +
                                                            ",data1 INTEGER " +
                                                            ",data2 INTEGER " +
                                                            ",sync1 TEXT " +
                                                            ",sync2 TEXT " +
                                                            ",sync3 TEXT " +
                                                            ",sync4 TEXT " +
                                                            ");";

        /**
         * username, timestamp, type, buddyId and msgId must be supplied; the data and sync columns
         * are nullable.
         */
        private static final String DB_CREATE_CHATSESSION = "CREATE TABLE imichat_chatsession (_id integer primary key autoincrement, " +
                                                            "username TEXT not null" +
                                                            ", timestamp TEXT not null" +
                                                            ",type INTEGER  not null" +
                                                            ",buddyId INTEGER not null" +
                                                            ",msgId INTEGER not null" +
                                                            ",data1 INTEGER " +
                                                            ",data2 INTEGER " +
                                                            ",sync1 TEXT " +
                                                            ",sync2 TEXT " +
                                                            ",sync3 TEXT " +
                                                            ",sync4 TEXT  " +

                                                            ");";

        /**
         * The file name is read once, here: a user name of "user1" gives "user1.db", so each user
         * gets a separate file. A helper built earlier keeps pointing at the old file even if the
         * stored name changes.
         */
        public DBOpenHelper(Context context)
        {
            super(context, PreferencesUtils.getUserName(context) + ".db", null, DB_VERSION);

            mContext = context;
        }

        /**
         * None of these statements uses IF NOT EXISTS, so this must only run on a database without
         * these tables; SQLiteOpenHelper calls it only for a newly created file, and onUpgrade
         * drops the tables first.
         */
        public void onCreate(SQLiteDatabase _db)
        {
            _db.execSQL(DB_CREATE_PERSONINFO);
            _db.execSQL(DB_CREATE_CONTACTS);
            _db.execSQL(DB_CREATE_DATA);
            _db.execSQL(DB_CREATE_CHATMESSAGE);
            _db.execSQL(DB_CREATE_BUDDYINFO);
            _db.execSQL(DB_CREATE_CHATSESSION);
            Log.i(TAG, "onCreate");
        }

        /**
         * Both version numbers are ignored: a file at version 1 opened with DB_VERSION 2 has all
         * six tables dropped and recreated empty. IF EXISTS lets each drop succeed even when a
         * table is absent.
         */
        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
        {
            _db.execSQL("DROP TABLE IF EXISTS imichat_personinfo");
            _db.execSQL("DROP TABLE IF EXISTS imichat_contacts");
            _db.execSQL("DROP TABLE IF EXISTS imichat_data");
            _db.execSQL("DROP TABLE IF EXISTS imichat_chatmessage");
            _db.execSQL("DROP TABLE IF EXISTS imichat_buddyinfo");
            _db.execSQL("DROP TABLE IF EXISTS imichat_chatsession");
            // Must come after all six drops, because each CREATE TABLE would fail on a table that
            // still exists.
            onCreate(_db);
            Log.i(TAG, "Upgrade");
        }

    }
}
