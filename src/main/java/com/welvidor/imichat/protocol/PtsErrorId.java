package com.welvidor.imichat.protocol;

public class PtsErrorId {
	
	public static final int PTS_REEOR_SYSTEM = 0; /* System error */
	public static final int PTS_REEOR_DUPLICATE = 1; /* Duplicate session ID */
	public static final int PTS_REEOR_VERIFY = 2; /*
												 * authentication failed due
												 * to One of the credentials
												 */
	public static final int PTS_REEOR_INVALID = 3; /* Invalid message */
	public static final int PTS_REEOR_PARAMETERS = 4; /*
													 * authentication failed
													 * due to paramters
													 */
	public static final int PTS_REEOR_NOBODY = 5; /*
												 * authentication failed ,
												 * neither username nor phone
												 * no. is included in
												 * paramters
												 */
	public static final int PTS_REEOR_OFFLINE = 6; /*
													 * the other side is not
													 * connected, the destined
													 * message cannot be
													 * delivered
													 */
	public static final int PTS_REEOR_RESOURCE = 7; /* Resource error */
	public static final int PTS_ERROR_DENY = 8;
	public static final int PTS_ERROR_BUSY = 9; /* Busy at present */
	public static final int PTS_ERROR_STRANGER = 10; /*
													 * You are stranger or added
													 * to the other side's
													 * blocklist
													 */
	public static final int PTS_ERROR_KICKOUT = 11; /*
													 * you're kickout of the chat
													 * room
													 */
	public static final int PTS_ERROR_TID = 12; /* the tid is error */
	public static final int PTS_ERROR_TICKET = 13; /* the ticket is error */
	public static final int PTS_ERROR_PENDING = 14; /*
													 * the session is still
													 * pending
													 */
	public static final int PTS_ERROR_CHECKDID = 15; /*
													 * The di is duplicated with
													 * others
													 */
	public static final int PTS_ERROR_BIND = 16; /* Bind error */
	public static final int PTS_ERROR_MODE = 17; /* Server mode mismatch */
	public static final int PTS_ERROR_NOLIKEBODY = 18; /*
														 * there's no person the
														 * same age as you in
														 * chatroom
														 */
	public static final int PTS_ERROR_AUTHCLIENT = 19; /* login error */
	public static final int PTS_ERROR_NOSET = 20; /* data set error */
	public static final int PTS_ERROR_SETTYPE = 21; /* data set type error */
	public static final int PTS_ERROR_NOGET = 22; /* data get error */
	public static final int PTS_ERROR_GETTYPE = 23; /* data get type error */
	public static final int PTS_ERROR_VERSION = 24; /* Version error */
	public static final int PTS_ERROR_SMSFAIL = 25; /* send verify sms error */
	public static final int PTS_ERROR_SMSVERIFY = 26; /* sms verify error */
	public static final int PTS_ERROR_RECALLEMAIL = 27; /* E-Mail error */
	public static final int PTS_ERROR_RECALLPHONE = 28; /* Phone error */
	public static final int PTS_ERROR_RECALLPASS = 29; /* password error */
	public static final int PTS_ERROR_RECALLCONNECT = 30; /* Networking error */
	public static final int PTS_ERROR_RECALLSEND = 31; /* Send error */
	public static final int PTS_ERROR_CALLBACK = 32; /* Post failed */
	public static final int PTS_ERROR_NOWORD = 33;/* gift info error */
	public static final int PTS_ERROR_INVALIDANCHOR = 34; /* invalid anchor */
	public static final int PTS_ERROR_GETONLINE = 35; /* get chatroom online number error */
	public static final int PTS_ERROR_CHATROOM_FULL =36; /* chatroom full */
	public static final int PTS_ERROR_CHATNAME = 37;/*chatroom name error*/
	public static final int PTS_ERROR_READWEDFUN = 38; /* read weedfun error */
	public static final int PTS_ERROR_CHATCLOSETIME = 39; /* chatroom close */
	public static final int PTS_ERROR_GETADVERTISE = 40; /* get advertise error */
	public static final int PTS_ERROR_PHONEBINDED = 41;
	public static final int PTS_ERROR_HOST_MEMBER_NUM_LIMIT = 42; /*host have too many members */
	public static final int PTS_ERROR_OHTER_MEMBER_NUM_LIMIT = 43; /*other already have so many members */
	public static final int PTS_ERROR_CONTENT_FORBIDED = 44;
	public static final int PTS_ERROR_GETCAPTCHA = 45; /*no verify code */
	public static final int PTS_ERROR_MAXNUMLIMIT = 46;
	public static final int PTS_ERROR_CONTINUE = 48; /* continue self other error */
	public static final int PTS_ERROR_PCUSER = 99; /*you can't set yourself is pc */
	public static final int PTS_ERROR_PCNAME = 98; /*you must have a account name */
	public static final int PTS_ERROR_OTHERS = 100;
}
