package com.welvidor.imichat.service;

import com.welvidor.imichat.entity.Contacts;
import com.welvidor.imichat.entity.Data;

/**
 * 联系人服务接口
 *
 */
public interface IContactsService {

	/**
	 * 释放contacts 服务
	 */
	public abstract void destoryContactsService();
	
	/**
	 * 插入 联系人
	 * @param contact
	 */
	public abstract void insertContactsService(Contacts[] contact);
	
	/**
	 * 插入 联系人数据
	 * @param data
	 */
	public abstract void insertDataService(Data[] data);
	
	/**
	 * 返回 要上传的 联系人字段
	 * @param start
	 * @param n
	 * @return
	 */ 
	public abstract String getUploadAddress(long start, long n);
	
	/**
	 * 更新 contact是否删除
	 * @param contact
	 */
	public abstract void updateContactsService(Contacts[] contact);
	
	/**
	 * 根据 phone 更新联系人的删除标记
	 */
	public abstract void updateContacts(String phone);
	
	/**
	 * 查询 某电话  哪个 contact_id 拥有
	 * @return
	 */
	public int queryContactsId(String phone);
	

	/**
	 * 删除 联系人数据
	 * @param data
	 */
	public abstract void deleteDataService(Data[] data);
	
	/**
	 * 查询所有联系人
	 * @return
	 */
	public abstract Contacts[] queryContactsService();
	
	/**
	 * 查询所有联系人的数据
	 * @return
	 */
	public abstract Data[] queryDataService();
	
	/**
	 * 重置 dirty 标志
	 */
	public void updateContactsDirty();
	
	/**
	 * 删除所有 电话本记录
	 */
	public void deleteAllData();
	
}
