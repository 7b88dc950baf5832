/*
 * Wraps two database adapters, one for the contacts table and one for the data table, behind a
 * single shared instance. getInstance stores the context and opens each adapter only if it is
 * currently null, so it must run before any other service method, because those methods use the
 * static adapters without a null check. destoryContactsService and finalize close and null both
 * adapters, and a later getInstance reopens them. getUploadAddress joins a page of contacts with
 * each one's first phone and email rows into one delimited upload string.
 */
package com.welvidor.imichat.service;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.welvidor.imichat.db.ContactsAdapter;
import com.welvidor.imichat.db.DataAdapter;
import com.welvidor.imichat.entity.Contacts;
import com.welvidor.imichat.entity.Data;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsService implements IContactsService {

	private static final String TAG = "ContactsService";
	
	/**
	 * All three fields are static, so every ContactsService object, including ones built through
	 * the public constructor, shares the same context and adapters.
	 */
	private static Context mContext;
	private static ContactsAdapter mContactsAdapter;										// 联系人表
	private static DataAdapter mDataAdapter;										// 数据表

	private static ContactsService instance = new ContactsService();

	public ContactsService() {
		init();
	}

	public void init() {

	}

	@Override
	public void destoryContactsService() {
		if (mContactsAdapter != null) {
			mContactsAdapter.close();
			mContactsAdapter = null;
		}

		if (mDataAdapter != null) {
			mDataAdapter.close();
			mDataAdapter = null;
		}
	}

	public static ContactsService getInstance(Context ctx) {
		// The context is replaced on every call, but an adapter that is still open keeps the
		// context it was created with.
		mContext = ctx;

		if (mContactsAdapter == null) {
			mContactsAdapter = new ContactsAdapter(mContext);
			mContactsAdapter.open();
		}

		if (mDataAdapter == null) {
			mDataAdapter = new DataAdapter(mContext);
			mDataAdapter.open();
		}
		
		return instance;
	}

	public static Context getMContext() {
		return mContext;
	}
	public static void setMContext(Context context) {
		mContext = context;
	}

	@Override
	protected void finalize() throws Throwable {
		if(mContactsAdapter != null) {
			mContactsAdapter.close();
			mContactsAdapter = null;
		}
		
		if(mDataAdapter != null) {
			mDataAdapter.close();
			mDataAdapter = null;
		}
		super.finalize();
	}

	@Override
	public void insertContactsService(Contacts[] contactsInfo) {
		mContactsAdapter.insert(contactsInfo);
	}

	@Override
	public void insertDataService(Data[] datas) {
		mDataAdapter.insert(datas);
	}
	
	/**
	 * 拼接要上传的 联系人、手机号、邮箱、dirty 标志
	 * @param start    取出联系人、电话、邮箱 的起始位置
	 * @param n		   取出条数
	 * @return 拼接后的字符串，没有联系人时返回 null
	 */
	public String getUploadAddress(long start, long n) {
		// Stays null only when the page holds no contacts; if contacts exist but none pass the
		// mobile check, the result is an empty string.
		String res = null;
		//取出 contacts 表部分数据
		Contacts[] contactsDatas = mContactsAdapter.getScrollData(start, n);
		//获取 data 表
		Data[] data = mDataAdapter.queryAllData();
		
		StringBuffer ptr = new StringBuffer();
		
		if(contactsDatas != null && contactsDatas.length > 0) {
			for(int i = 0; i < contactsDatas.length ; i++) {
				Log.i(TAG, "contancts :" + contactsDatas[i].getId() + " name: " + contactsDatas[i].getDisplay_name());
				
				String phone = getContactsDataPhone(data, contactsDatas[i].getId());
				String email = getContactsDataEmail(data, contactsDatas[i].getId());
				
				// Contacts without a phone row, or whose phone fails the mobile check, are left
				// out entirely. A kept contact "A" with phone p, no valid email and dirty 1 adds
				// "A^^p^^ ^^1|||".
				if(phone != null && PhoneUtils.isMobileNumber(phone)) {
					//联系人
					ptr.append(contactsDatas[i].getDisplay_name()).append("^^");
					//手机号
					ptr.append(phone).append("^^");
					//邮箱
					if(email != null && isEmail(email)) {
						ptr.append(email).append("^^");
					}
					else {
						// A single space keeps the field count fixed at four per record when the
						// email is missing or invalid.
						ptr.append(" ").append("^^");
					}
					//dirty 标志
					ptr.append(contactsDatas[i].getDirty());
					ptr.append("|||");
				}
				
			}
			
			// 去掉末尾的分隔符 "|||"
			if(ptr != null && ptr.length() > 3) {
				// Removes the "|||" after the last record, so records are separated but not
				// terminated.
				ptr.delete(ptr.length() - 3, ptr.length());
			}
			
			contactsDatas = null;
			data = null;
			
				
			res = ptr.toString();
		}
		
			
		return res;
	}
	
	/**
	 * 判断是否是邮箱
	 * @param email
	 * @return
	 */
	private static boolean isEmail(String email) {
		Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");  		
		Matcher m = p.matcher(email); 
		
		// find() accepts any substring match, so extra text around a valid-looking address still
		// returns true.
		return m.find();
	}
	
	/**
	 * 获得某联系人  手机号
	 * @param data
	 * @param contactId
	 * @return
	 */
	private String getContactsDataPhone(Data[] data, int contactId) {
		String res = null;
		
		if(data != null) {
			for(int i = 0; i < data.length; i++) {
				// Returns data1 of the first phone row for this contact; any later phone rows for
				// the same contact are ignored.
				if(data[i].getMimetype().equals(Phone.CONTENT_ITEM_TYPE) && data[i].getContact_id() == contactId) {
					res = data[i].getData1();
					return res;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * 获得某联系人  邮箱
	 * @param data
	 * @param contactId
	 * @return
	 */
	private String getContactsDataEmail(Data[] data, int contactId) {
		String res = null;
		
		if(data != null) {
			for(int i = 0; i < data.length; i++) {
				// Same first-match rule as the phone lookup, applied to email rows.
				if(data[i].getMimetype().equals(Email.CONTENT_ITEM_TYPE) && data[i].getContact_id() == contactId) {
					res = data[i].getData1();
					return res;
				}
			}
		}
		
		return res;
	}


	@Override
	public void updateContactsService(Contacts[] contactsInfo) {
		mContactsAdapter.updateContacts(contactsInfo);
	}

	@Override
	public void deleteDataService(Data[] datas) {
		mDataAdapter.deleteDatas(datas);
	}

	@Override
	public Contacts[] queryContactsService() {
		return mContactsAdapter.queryAllData();
	}

	@Override
	public Data[] queryDataService() {
		return mDataAdapter.queryAllData();
	}

	@Override
	public void updateContacts(String address) {
		// The id from the phone lookup goes straight to updateDeleteMark, with no check that a
		// matching contact was found.
		int id = this.queryContactsId(address);
		mContactsAdapter.updateDeleteMark(id);
	}
	
	/**
	 * 查询某电话  哪个 contact_id 拥有
	 * @param address
	 * @return
	 */
	public int queryContactsId(String address) {
		return mDataAdapter.queryContactsId(address);
	}

	/**
	 * 重置 dirty 标志
	 */
	public void updateContactsDirty() {
		mContactsAdapter.updateContactsDirty();
	}
	
	@Override
	public void deleteAllData() {
		mDataAdapter.deleteAllData();
	}

}
