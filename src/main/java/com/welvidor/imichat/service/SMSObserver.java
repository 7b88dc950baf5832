package com.welvidor.imichat.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.util.Log;

public class SMSObserver extends ContentObserver {
    public static final String TAG = "SMSObserver";  
    
	/**
	 * MESSAGE TYPE: Inbox
	 */
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int PROTOCOL_MMS = 1;

	public static final String TYPE = "type";
	
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_PHONE = 2;

	/**
	 * Inbox column projection
	 */
	private static final String[] PROJECTION = new String[] {
			/* 0 */"_id", /* 1 */TYPE,
			/* 2 */"address", /* 3 */"body",
			/* 4 */"date",
			/* 5 */"thread_id",
			/* 6 */"read",
			/* 7 */"protocol"};                                                                                                                   
	
	/**
	 * Selection to fetch inbox sms
	 */
	private static final String SELECTION = " (type = 1 and read=? )";
	
	private ContentResolver mResolver;
	private IBuddyService mIBuddyService;

    public SMSObserver(ContentResolver resolver,Handler handler, IBuddyService buddyService) {  
           super(handler);
           this.mResolver = resolver;
           this.mIBuddyService = buddyService;
    }  
    
    @Override
    public void onChange(boolean selfChange) {
    	Log.i(TAG, "onChange : " + selfChange + "; " + SELECTION);
    	super.onChange(selfChange);

    	Cursor cursor = mResolver.query(Uri.parse("content://sms/inbox"), PROJECTION, SELECTION, new String[]{"0"}, "date desc");
		if (cursor != null) {
			// contentValues用于将接收的短信标记为已读
			ContentValues contentValues = new ContentValues();
			contentValues.put("read", 1);

			if (cursor.moveToFirst()) {
					String address = cursor.getString(COLUMN_INDEX_PHONE);
					
					if(address.startsWith("+86")) {
						address = address.subSequence(3, address.length()).toString();
					}
					
					BuddyInfo buddyInfo = mIBuddyService.queryByPhone(address);
					if(buddyInfo!=null){
						boolean isBlockBuddy = mIBuddyService.isBlockBuddy(buddyInfo.getBuddy_username());
						if(isBlockBuddy){
							//为黑名单好友的话，它的短信不做任何处理
							return;
						}else{
							mResolver.update(Uri.parse("content://sms/inbox"),
									contentValues,
									" address like ?",
									new String[]{"%" + address + "%"});
						}
					}
					cursor.moveToNext();
			}
		}
    }
}
