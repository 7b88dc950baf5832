/*
 * Imports the phone's address book and reports the outcome by broadcast. onStart reads mobile
 * numbers through inputContacts, which replaces the local contacts and data tables and adds
 * unknown numbers as buddies. onStart then uploads the book through PtsWrapper and waits for two
 * broadcasts in turn. When the upload-done broadcast reports success it asks for registered users,
 * and the last page of that reply ends the import with "success,<count>". Any failed step
 * broadcasts "fail" instead. The receiver flag and bRegisterAsked are the state shared between
 * onStart, the receiver and onDestroy.
 */
package com.welvidor.imichat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.Contacts;
import com.welvidor.imichat.entity.Data;
import com.welvidor.imichat.protocol.AddressBookInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ContactsService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IContactsService;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 联系人导入服务：读取手机通讯录，保存为通讯录好友，上传通讯录后查询已注册的联系人
 */
public class InputContactsService extends Service {
	private static final String TAG = "InputContactsService";
	private IBuddyService mIBuddyService;
	private IContactsService mIContactsService;
	/**
	 * Number of unique mobile numbers read by the latest onStart; it is echoed back in the success
	 * message.
	 */
	private int mContactsCount = 0;
	/**
	 * Keeps the receiver from being registered twice when the service is started again, and tells
	 * onDestroy whether there is anything to unregister.
	 */
	private boolean bReceiverRegistered = false;
	// 已为上传的通讯录查询已注册用户(之前的应答不是本次导入的)
	private boolean bRegisterAsked = false;

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welvidor.imichat.intent.action.UPLOAD_ADDRESS_BOOK_DONE".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", 0);
				Log.d(TAG, "upload address book result = " + result);
				bRegisterAsked = true;
				// getRegisterUser is only called when the upload result is 1, because of
				// short-circuiting; a false return means the query was not sent, so no later
				// broadcast will end the import.
				if (result != 1 || !PtsWrapper.getRegisterUser()) {
					sendMsg("fail");
				}
			} else if ("com.welvidor.imichat.intent.action.GET_REGISTER_USER_DONE".equals(action) && bRegisterAsked) {
				// 已注册的联系人由 BuddyLinearLayout 处理，这里只报告导入结束
				if (!intent.getBooleanExtra("com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA", false)) {
					// Cleared after the last page so later register-user broadcasts not started by
					// this import do not report success again.
					bRegisterAsked = false;
					// The count is the number of uploaded entries, e.g. three unique mobile
					// numbers give "success,3".
					sendMsg("success," + mContactsCount);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mIBuddyService = BuddyService.getInstance(this);
		mIContactsService = ContactsService.getInstance(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bReceiverRegistered) {
			unregisterReceiver(mIntentReceiver);
			bReceiverRegistered = false;
		}
		Log.d(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");

		AddressBookInfo[] addressBook = inputContacts();
		mContactsCount = addressBook.length;
		Log.i(TAG, "contacts num = " + mContactsCount);

		// With nothing to upload, success is reported at once and no receiver is registered.
		if (mContactsCount == 0) {
			sendMsg("success,0");
			return;
		}

		// The receiver is registered before the upload so that a fast upload-done broadcast is not
		// missed.
		if (!bReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.welvidor.imichat.intent.action.UPLOAD_ADDRESS_BOOK_DONE");
			filter.addAction("com.welvidor.imichat.intent.action.GET_REGISTER_USER_DONE");
			SystemUtils.registerReceiver(this, mIntentReceiver, filter);
			bReceiverRegistered = true;
		}

		// A false return means the upload was never sent, so no done broadcast will follow.
		if (!PtsWrapper.uploadAddressBook(addressBook)) {
			sendMsg("fail");
		}
	}

	// 广播导入结果
	private void sendMsg(String str) {
		Intent intent = new Intent("com.welvidor.imichat.intent.action.INPUTCONTACTS");
		intent.putExtra("com.welvidor.imichat.intent.extra.UPLOADCONTACTS", str);
		sendBroadcast(intent);
	}

	/**
	 * 读取通讯录中的手机号码，保存到联系人表和好友表(通讯录好友)
	 * @return 要上传的通讯录
	 */
	private AddressBookInfo[] inputContacts() {
		List<Contacts> contactsList = new ArrayList<Contacts>();
		List<Data> dataList = new ArrayList<Data>();
		List<BuddyInfo> buddyList = new ArrayList<BuddyInfo>();
		List<AddressBookInfo> addressBook = new ArrayList<AddressBookInfo>();
		HashSet<String> phones = new HashSet<String>();

		// Each row is one phone number, so a contact with two numbers yields two rows that share a
		// contact id.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, null);
		// Returning here happens before deleteAllData, so the local tables keep their previous
		// contents.
		if (cursor == null) {
			return new AddressBookInfo[0];
		}

		while (cursor.moveToNext()) {
			int contactId = cursor.getInt(0);
			String name = cursor.getString(1);
			String number = cursor.getString(2);
			if (number == null) {
				continue;
			}
			// Spaces and hyphens are removed before formatting, so "123-45 67" is passed on as
			// "1234567".
			number = PhoneUtils.formatMobileNumber(number.replace(" ", "").replace("-", ""));
			// Only the first row for a given number is kept, so its name is the one stored and
			// uploaded.
			if (!PhoneUtils.isMobileNumber(number) || phones.contains(number)) {
				continue;
			}
			// A blank or whitespace-only name is replaced by the number itself.
			if (name == null || "".equals(name.trim())) {
				name = number;
			}
			phones.add(number);

			// A contact with two distinct mobile numbers produces two Contacts entries with the
			// same id.
			Contacts contacts = new Contacts();
			contacts.setId(contactId);
			contacts.setDisplay_name(name);
			contacts.setDirty(1);
			contacts.setDeleted(0);
			contactsList.add(contacts);

			Data data = new Data();
			data.setMimetype(Phone.CONTENT_ITEM_TYPE);
			data.setContact_id(contactId);
			data.setData1(number);
			dataList.add(data);

			// 不是已有好友或联系人的号码，保存为通讯录好友
			if (mIBuddyService.queryByPhone(number) == null) {
				BuddyInfo buddy = new BuddyInfo();
				buddy.setBuddy_phone(number);
				buddy.setBuddy_note(name);
				buddy.setState(0);
				buddy.setPrestate(0);
				buddy.setGroup(0);
				buddy.setDeleted(0);
				buddyList.add(buddy);
			}

			AddressBookInfo info = new AddressBookInfo();
			info.setname(name);
			info.setnumber(number);
			addressBook.add(info);
		}
		cursor.close();

		// The tables are cleared only after the cursor is fully read, then refilled, so they
		// mirror the latest import.
		mIContactsService.deleteAllData();
		mIContactsService.insertContactsService(contactsList.toArray(new Contacts[contactsList.size()]));
		mIContactsService.insertDataService(dataList.toArray(new Data[dataList.size()]));
		// The buddy insert is skipped when every number was already known.
		if (buddyList.size() > 0) {
			mIBuddyService.insertBuddyInfos(buddyList.toArray(new BuddyInfo[buddyList.size()]));
		}

		return addressBook.toArray(new AddressBookInfo[addressBook.size()]);
	}
}
