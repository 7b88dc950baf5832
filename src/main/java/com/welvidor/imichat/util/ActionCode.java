/*
 * Holds the six-digit action codes as string constants; there are no methods or state, so other
 * code only reads them.
 */
package com.welvidor.imichat.util;

/**
 * The codes run in sequence from 010001 to 010023 with no gaps or duplicates, so a new code would
 * take 010024. Being compile-time constants, they are copied into the classes that use them, which
 * must be recompiled if a value changes.
 */
public class ActionCode {

	/**
	 * 登陆开关
	 */
	public static final String LOGIN = "010001";
	/**
	 * 输入帐号
	 */
	public static final String INPUT_CONTACTS = "010002";
	/**
	 * 下线时长
	 */
	public static final String OFFLINE_TIME = "010003";
	/**
	 * tab切换
	 */
	public static final String TAB_CHANGE = "010004";
	/**
	 * 查看资料
	 */
	public static final String VIEW_PROFILE = "010005";
	/**
	 * 文本聊天
	 */
	public static final String TEXT_CHAT = "010006";
	/**
	 * 离线消息显示
	 */
	public static final String SEND_OFFLINE_MSG = "010007";
	/**
	 * 视频对方挂断标识
	 */
	public static final String SENDER_OFF_VIDEOCHAT = "010008";
	/**
	 * 视频本地挂断标识
	 */
	public static final String RECEIVER_OFF_VIDEOCHAT = "010009";
	/**
	 * 视频通话时长
	 */
	public static final String VIDEO_TIME = "010010";
	/**
	 * 视频通话
	 */
	public static final String VIDEO_CALL = "010011";
	/**
	 * 发送语音
	 */
	public static final String SEND_VOICE = "010012";
	/**
	 * 视频界面切换标识
	 */
	public static final String VIDEO_SCREEN_CHANGE = "010013";
	/**
	 * 好友邀请标识（发送）
	 */
	public static final String BUDDY_INVITE = "010014";
	/**
	 * 文件传输
	 */
	public static final String SEND_FILES = "010015";
	/**
	 * 临时黑名单
	 */
	public static final String TEMP_BLOCK_USER = "010016";
	/**
	 * 系统消息显示开关
	 */
	public static final String SYS_INTEGRATE_MSG = "010017";
	/**
	 * 系统离线消息显示开关
	 */
	public static final String SYS_SEND_OFFLINE_MSG = "010018";
	/**
	 * 网络故障标识（挂后台下）
	 */
	public static final String NET_ERR_BG = "010019";
	/**
	 * 网络故障标识（挂后台起）
	 */
	public static final String NET_ERR_RUN = "010020";
	/**
	 * 网络环境标识（初始状态）
	 */
	public static final String NET_TYPE_NORMAL = "010021";
	/**
	 * 网络环境发生变化标识
	 */
	public static final String NET_TYPE_UPDATE = "010022";
	/**
	 * 修改备注标识
	 */
	public static final String CHANGE_COMMENTS = "010023";
}
