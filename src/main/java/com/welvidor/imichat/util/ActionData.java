/*
 * Defines the short data strings that go with actions, grouped under the Javadoc headings: tab,
 * entry point, picture source, on/off switch, network type and note state. The same string appears
 * in several groups, so "1" on its own says nothing; its meaning comes from the group the caller
 * took it from.
 */
package com.welvidor.imichat.util;

public class ActionData {
	/**
	 * tab切换
	 */
	public static final String TAB_SESSION = "1";
	/**
	 * The tab values run from 1 to 4, with TAB_SESSION as 1.
	 */
	public static final String TAB_BUDDY = "2";
	public static final String TAB_SEARCH_BUDDY = "3";
	public static final String TAB_CHATROOM = "4";
	/**
	 * 好友邀请的入口
	 */
	public static final String INVITE_SESSION = "1";
	/**
	 * 文本聊天与视频通话的入口
	 */
	public static final String TC_IN_SESSION = "1";
	/**
	 * Shares the value 1 with TC_IN_SESSION. The VC_IN_ series continues further down with 2 to 7,
	 * each value used once.
	 */
	public static final String VC_IN_SESSION = "1";
	/**
	 * 邀请列表
	 */
	public static final String INVITE_CONTACTS = "2";
	/**
	 * 查看资料
	 */
	public static final String VIEW_IN_SESSION = "1";
	public static final String VIEW_IN_SESSION_LONGPRESS = "2";
	/**
	 * 文本聊天
	 */
	public static final String TC_IN_BUDDY = "2";
	public static final String TC_IN_SEARCH = "3";
	/**
	 * 图片获取方式
	 */
	public static final String SEND_GAL_PIC = "1";
	public static final String SEND_CAMERA_PIC = "2";
	/**
	 * 文件
	 */
	public static final String SEND_AUDIO = "3";
	public static final String OPEN_FILE = "4";
	/**
	 * 离线消息的显示 关闭2 打开1
	 */
	public static final String OPEN_SEND_OFF_MSG = "1";
	/**
	 * Both on/off switches, this one and OPEN_INTEG_MSG, use 1 for open and 2 for closed.
	 */
	public static final String CLOSE_SEND_OFF_MSG = "2";
	/**
	 * 视频通话
	 */
	public static final String VC_IN_BUDDY = "2";
	public static final String VC_IN_SEARCH = "3";
	public static final String VC_IN_NEWREG = "4";
	/**
	 * 网络环境的监听
	 */
	public static final String NORMAL_WIFI = "1";
	public static final String NORMAL_2G = "2";
	public static final String NORMAL_3G = "3";
	/**
	 * The UPDATE_ values mirror the NORMAL_ values one for one, so wifi, 2G and 3G are 1, 2 and 3
	 * in both.
	 */
	public static final String UPDATE_WIFI = "1";
	public static final String UPDATE_2G = "2";
	public static final String UPDATE_3G = "3";
	/**
	 * 系统集成信息的显示 关闭2 打开1
	 */
	public static final String OPEN_INTEG_MSG = "1";
	public static final String CLOSE_INTEG_MSG  = "2";
	/**
	 * 查看资料的入口
	 */
	public static final String VIEW_IN_BUDDY = "3";
	public static final String VIEW_IN_BUDDY_LONGPRESS = "4";
	/**
	 * Across the session, buddy, search, new-registration and room groups, the VIEW_IN_ values are
	 * unique from 1 to 11. They are not declared in numeric order: 7 and 8 come before 5 and 6.
	 */
	public static final String VIEW_IN_NEWREG = "7";
	public static final String VIEW_IN_NEWREG_LONGPRESS = "8";		
	public static final String VIEW_IN_SEARCH = "5";
	public static final String VIEW_IN_SEARCH_LONGPRESS = "6";
	/**
	 * 邀请好友的入口
	 */
	public static final String INVITE_SEARCH = "3";
	public static final String INVITE_TC = "4";
	public static final String INVITE_VC = "5";
	/**
	 * 群聊
	 */
	public static final String VIEW_IN_TCROOM = "9";
	public static final String VIEW_IN_VCROOM = "10";
	public static final String VC_IN_TCROOM = "5";
	public static final String VC_IN_VCROOM = "6";
	public static final String INVITE_CHATROOM_MEMBER = "6";
	/**
	 * 群聊成员
	 */
	public static final String VIEW_IN_CHATROOM_MEMBER = "11";
	public static final String VC_IN_CHATROOM_MEMBER = "7";
	/**
	 * 备注
	 */
	public static final String COMMENTS_NORMAL = "1";//未改过备注
	public static final String COMMENTS_CHANGED = "2";//修改过备注

}
