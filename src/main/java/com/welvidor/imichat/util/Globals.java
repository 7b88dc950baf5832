/*
 * Collects the application's shared constants in one class that has only static members. It holds
 * service URL templates and host names, fixed client identifier strings, numeric codes for
 * dialogs, results, chat modes and media types, size and time limits, and the action and extra key
 * strings used in Android intents. No logic runs here. The only state is a few non-final static
 * fields that any class can read or overwrite. Each static final primitive or String set from a
 * constant expression is a compile-time constant that javac copies into the classes that read it,
 * so a changed value reaches a class only when that class is recompiled.
 */
package com.welvidor.imichat.util;

/**
 * No constructor is declared, so Java supplies a public no-argument one; an instance would carry
 * nothing because every field is static.
 */
public class Globals {

	public static final String DEVICE_TYPE = "phone";
	/**
	 * PHONE_TPYE further down holds the same value 3, so comparing either constant against a value
	 * of 3 gives the same result.
	 */
	public static final int PHONE_TYPE = 3;

	// --------- Local Config ------------------
	public static final boolean IS_VOICE_SINGLE_WORK = true;
	/**
	 * Has exactly one %s. String.format fills placeholders by position, throws
	 * MissingFormatArgumentException when too few arguments are given, and ignores any extra ones.
	 */
	public static final String CHECK_RECOMMEND_URL = "http://cons.service-one.example/recommend.do?imsi=%s";
	/**
	 * Thirteen %s slots are filled strictly in this order: version, the platform suffix written
	 * right after android_v, modelNumber, buildNumber, imei, imsi, DHID, DCID, DPID, LOCA, NET,
	 * devtype, resolution. For example, the fifth argument lands in imei and the sixth in imsi.
	 * String.format does not URL-encode, so a value containing a space or an ampersand reaches the
	 * query string as is.
	 */
	public static final String CHECK_UPDATE_URL = "http://update.service-one.example/android?version=%s&platform=android_v%s&modelNumber=%s&buildNumber=%s&imei=%s&imsi=%s&DHID=%s&DCID=%s&DPID=%s&LOCA=%s&NET=%s&devtype=%s&resolution=%s";
	/**
	 * Nine %s slots, in order: ACTI, DHID, DCID, DPID, IMSI, IMEI, LANG, SMSC, REPO. FPOI, FUID,
	 * APID and FPVR are fixed in the template and take no argument. Here IMSI comes before IMEI,
	 * which is the reverse of the update template above, so one argument list reused for both
	 * templates would swap the two values.
	 */
	public static final String CHECK_FEE_URL = "http://fe.fee-service.example/open/hnht.cmd?ACTI=%s&FPOI=101&DHID=%s&DCID=%s&DPID=%s&FUID=9999999999&APID=2&IMSI=%s&IMEI=%s&LANG=%s&SMSC=%s&FPVR=HNHT-1.0.0&REPO=%s";

	// --------- Custom Version Info -----------
	public static final String CUSTOM_VERSION_INFO_DHID = "100";
	/**
	 * The suffixes of these identifier constants match the DHID, DCID and DPID query keys in the
	 * templates above. They are Strings, so they go into a %s slot with no conversion.
	 */
	public static final String CUSTOM_VERSION_INFO_DCID = "303";
	public static final String CUSTOM_VERSION_INFO_DPID = "6";
	/**
	 * No template in this class has a slot named VID, so this value is only placed into a URL by
	 * code that builds the URL itself.
	 */
	public static final String CUSTOM_VERSION_INFO_VID = "mobim-android15-220";
	
	/**
	 * The value is a String, not an int, so comparing it takes equals(). Numeric comparison needs
	 * an explicit parse first.
	 */
	public static final String PROTOCOL_VERSION = "2";

	/**
	 * Because this is a compile-time constant false, javac may leave out the body of an if that
	 * tests it. Setting it to true only takes effect in classes that are recompiled afterwards.
	 */
	public static final boolean NEED_CHECK_RECOMMEND = false;

	// ---------- Account URL -------------
	public static final String IMICHAT_ACCESS_SERVER = "a4.service-one.example";
	/**
	 * These are bare host names with no scheme, port or path, unlike the URL templates above, so
	 * any reader must add those parts itself. The SERVER pair and the DOMAIN pair hold different
	 * host names.
	 */
	public static final String IMICHAT_PROVISION_SERVER = "p4.service-one.example";
	public static final String IMICHAT_ACCESS_DOMAIN = "a4.service-two.example";
	public static final String IMICHAT_PROVISION_DOMAIN = "p4.service-two.example";

	/**
	 * Ends with a query key and its equals sign and has no placeholder, so a value can only be
	 * appended by concatenation. Passing this string to String.format would add nothing.
	 */
	public static final String UPLOAD_SERVER_URL = "http://upload.service-one.example/upfile.jsp?imsi=";
	/**
	 * Three %s slots, in order: IMEI, IMSI, UID. ACID is fixed in the template.
	 */
	public static final String UPLOAD_CONTACTS_URL = "http://sns.service-one.example/app/open/open.do?ACID=2002&IMEI=%s&IMSI=%s&UID=%s";

	public static final String SMSC = "+8613800100500";
	/**
	 * These are kept as Strings so the leading zeros survive. Stored as ints they would become 44
	 * and 86.
	 */
	public static final String LOCAL_EN = "0044";
	public static final String LOCAL_CN = "0086";

	// --------- Commend ---------
	public static final int APPLY_ATTACH = 70;

	// --------- Session Type ---------
	public static final int SESSION_TYPE_NORMAL = 0;
	/**
	 * The session types are 0 and 1. Any other int matches neither constant.
	 */
	public static final int SESSION_TYPE_EXTEND = 1;

	// --------- Groups Column ---------
	public static final int GROUPS_ISDEFAULT = 1;
	/**
	 * Nothing in this class checks these caps; they are plain values for readers to compare
	 * against. For example, BUDDY_FULLNUMBER at 500 is fifty times BLACKLIST_FULLNUMBER at 10.
	 */
	public static final int GROUPS_MAXNUMBER = 22;
	public static final int BUDDY_FULLNUMBER = 500;
	public static final int BLACKLIST_FULLNUMBER = 10;

	// --------- Time Out ---------
	public static final long TIMEOUT_ENTER_WAITING = 60000;
	/**
	 * These are declared long, unlike the int refresh values below. They relate to one another as
	 * follows: CALL_WAITING at 120000 is twice ENTER_WAITING at 60000 and four times
	 * CONNECT_WAITING at 30000, and USER_NO_OPERATION at 600000 is ten times ENTER_WAITING.
	 */
	public static final long TIMEOUT_CALL_WAITING = 120000;
	public static final long TIMEOUT_CONNECT_WAITING = 30000;
	public static final long TIMEOUT_USER_NO_OPERATION = 600000;

	/**
	 * Any lookup by this key must match its exact spelling, including the capital R.
	 */
	public static final String ISREGISTER = "isRegister";
	/**
	 * The value ends with a space, and that space is part of the string wherever it is printed or
	 * compared.
	 */
	public static final String LOG_LEE = "dev_log_tag ";

	// Timer
	public static final int AUTO_EXIT_COUNT_DOWN = 10;
	/**
	 * 1200000 is four times CHATROOMLIST_REFRESH (300000) further down. It fits in an int easily,
	 * since the largest int is about 2.1 billion.
	 */
	public static final int FRIENDLIST_REFRESH = 1200000;
	public static final int REGISTERCONTACTS_REFRESH = 1200000;

	// --------- Text Limit ---------
	public static final int CHATMESSAGE_LENGTH = 300;
	/**
	 * These limits are plain ints with no enforcement here. Their sizes are 300, then 60 (a fifth
	 * of that), then 6.
	 */
	public static final int SIGNATURE_LIMIT = 60;
	public static final int NAME_LIMIT = 6;

	// ---------- Type Define ---------
	public static final String MYFRIEND_CODE = "myFriendCode";
	/**
	 * The two codes differ only in their first letter, so any test that tells them apart must
	 * compare the whole string with equals rather than by reference or prefix.
	 */
	public static final String MYFRIENDLIST_CODE = "G000";
	public static final String BLACKLIST_CODE = "H000";
	public static final String INIT_DATE = "1988-8-18";

	/**
	 * At -1, NO_ID lies outside the range 1 to 4 taken by the ID_ constants below, so it cannot be
	 * mistaken for any of them.
	 */
	public static final int NO_ID = -1; // 无效ID
	public static final int ID_CALL_WAITING = 1; // 呼叫等待界面
	public static final int ID_AV_OUTGOING = 2; // AV
	public static final int ID_CONNECT_WAITING = 3; // 验证等待页面
	public static final int ID_UPLOADPIC_WAITING = 4;

	/**
	 * The result codes do not form a simple success/failure scale. FAIL is 0, OK is 1, SAMENAME is
	 * 2 and OFFLINE is 6. A test such as result > 0 would therefore count SAMENAME and OFFLINE
	 * along with OK, so compare against each constant by name.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_OFFLINE = 6;
	public static final int RESULT_FAIL = 0;
	public static final int RESULT_SAMENAME = 2;

	public static final int NO_ZERO = 0;

	/**
	 * These fields are not final, so any class may write them, and they read as 0 until something
	 * does. They are neither volatile nor guarded by a lock, so under the Java memory model a
	 * write on one thread is not guaranteed to be seen by another thread without other
	 * synchronization.
	 */
	public static int screenwdh;
	public static int screenhgt;
	public static int screenwdhpro;
	public static int screenhgtpro;
	/**
	 * Starts as an empty string rather than null. Being non-final, it can later be reassigned to
	 * anything, null included.
	 */
	public static String CurP2PUser = "";

	// AV interface window type define
	public static final int CHAT_WINDOWS_TYPE_MIN = 1;
	/**
	 * The three window types run from 1 to 3 in the same order as their names, so ordering
	 * comparisons among them follow MIN, MED, MAX.
	 */
	public static final int CHAT_WINDOWS_TYPE_MED = 2;
	public static final int CHAT_WINDOWS_TYPE_MAX = 3;

	/**
	 * The four video types are distinct. The value 3 belongs to none of them, so a 3 read from
	 * elsewhere matches no constant here.
	 */
	public static final int VIDEO_TYPE_QQCIF = 0;
	public static final int VIDEO_TYPE_QCIF = 1;
	public static final int VIDEO_TYPE_QVGA = 2;
	public static final int VIDEO_TYPE_CIF = 4;

	/**
	 * The tone codes run from 1 to 3. Zero is not among them.
	 */
	public static final int TONE_CHATE = 1;
	public static final int TONE_INVITE = 2;
	public static final int TONE_APPLY = 3;

	public static final String UPLOADTIME = "uploadTime2";
	/**
	 * Equals the action string Android uses to broadcast incoming SMS messages, so this value must
	 * stay exactly as written to match that broadcast.
	 */
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";  

	
	public static final String IMICHAT_SERVICE = "com.welvidor.imichat.service.IMICHAT";

	/**
	 * Like NEED_CHECK_RECOMMEND, this is a compile-time false constant. Code guarded by it may be
	 * dropped at compile time, and changing it requires recompiling its readers.
	 */
	public static final boolean INTELLIGENT_MATCH = false; // 智能匹配开关
	public static final int PHONE_TPYE = 3;

	/**
	 * The chatroom option codes run from 0 to 4 with no gaps.
	 */
	public static final int CHATROOM_OPTION_SAYS_TO = 0; // 说
	public static final int CHATROOM_OPTION_WHISPER_TO = 1; // 悄悄话
	public static final int CHATROOM_OPTION_HIDE = 2; // 隐身
	public static final int CHATROOM_OPTION_CANCEL_HIDE = 3; // 取消隐身
	public static final int CHATROOM_OPTION_INVITE = 4; // 邀请
	
	/**
	 * This numbering differs from the option codes above. WHISPER_TO is 0 here but 1 in
	 * CHATROOM_OPTION_WHISPER_TO, so a value from one set must not be interpreted by the other.
	 */
	public static final int CHATROOM_MESSAGE_TYPE_WHISPER_TO = 0;
	public static final int CHATROOM_MESSAGE_TYPE_SAY_TO = 1;
	public static final int CHATROOM_MESSAGE_TYPE_SAYS = 2;

	/**
	 * Both this pair and the CALL_TYPE pair below use 0 and 1. Since all four are plain ints, the
	 * compiler will not catch a call-type value passed where a direction is expected.
	 */
	public static final int CHAT_DIRECTION_CALL = 0;
	public static final int CHAT_DIRECTION_SMS = 1;

	public static final int CALL_TYPE_CHATROOM = 0;
	public static final int CALL_TYPE_PEER2PEER = 1;

	/**
	 * Written as a product that javac folds to 300000 at compile time. The result is still a
	 * compile-time constant int.
	 */
	public static final int CHATROOMLIST_REFRESH = 5 * 60 * 1000;

	/**
	 * The action and extra strings in this class are matched by exact string equality, so the
	 * constant's name does not matter, only its value.
	 */
	public static final String ACTION_ADDBUDDY = "com.welvidor.imichat.intent.action.ACTION_ADDBUDDY";
	public static final String EXTRA_BUDDY_PHONE = "com.welvidor.imichat.intent.extra.BUDDY_PHONE";
	public static final String EXTRA_BUDDY_IMAGEID = "com.welvidor.imichat.intent.extra.BUDDY_IMAGEID";
	
	/**
	 * The AV types take 0, 1 and 2. DIAL continues the same numbering even though it is declared
	 * apart from the other two.
	 */
	public static final int CHAT_AV_TYPE_OUTGOING = 0;
	public static final int CHAT_AV_TYPE_INCOMING = 1;
	
	public static final int CHAT_AV_TYPE_DIAL = 2;
	
	/**
	 * Both integration switches are compile-time false constants, with the same recompile rule as
	 * the other boolean flags here.
	 */
	public static final boolean INTERGRATION_CONTACTS = false;
	public static final boolean INTERGRATION_SMS = false;

	// Dialog ID
	public static final int DIALOG_GROUPS_LONGCLICK = 1010;
	/**
	 * All the dialog IDs in this block are distinct, with gaps such as 1032, 1034 and 1051 to 1053
	 * left unused. A new ID should take an unused value, because two equal constants cannot be
	 * told apart and a switch with two equal case labels does not compile.
	 */
	public static final int DIALOG_FRIENDLIST_LONGCLICK = 1011;
	public static final int DIALOG_GROUPS_ADD = 1012;
	public static final int DIALOG_GROUPS_EDIT = 1013;
	public static final int DIALOG_GROUPS_DEL = 1014;
	public static final int DIALOG_FRIEND_DELETE = 1015;
	public static final int DIALOG_BLACKLIST_ADD = 1016;
	public static final int DIALOG_BLACKLIST_ADD_FULL = 1017;
	public static final int DIALOG_FRIEND_NOTE = 1018;
	public static final int DIALOG_CANCLEBLOCK_SINGLE = 1019;
	public static final int DIALOG_CANCLEBLOCK_ALL = 1020;
	public static final int DIALOG_GROUP_MOVE = 1021;
	public static final int DIALOG_CONACTSFRIEND_DELETE = 1022;
	public static final int DIALOG_SESSION_DELETE = 1023;
	public static final int DIALOG_CONTACTSFRIENDLIST_LONGCLICK = 1024;
	public static final int DIALOG_BLOCKFRIENDLIST_LONGCLICK = 1025;
	public static final int DIALOG_CANCLEBLOCK_NO = 1026;
	public static final int DIALOG_SESSION_DELETE_ALL = 1027;
	public static final int DIALOG_BUDDY_ISFULL = 1028;
	public static final int DIALOG_BUDDY_OTHER_ISFULL = 1029;
	public static final int DIALOG_MYINFO_GENDER = 1030;
	public static final int DIALOG_MYINFO_BIRTHDAY = 1031;
	public static final int DIALOG_MYINFO_SAVE = 1033;
	public static final int DIALOG_MYINFO_PROGRESS = 1035;
	public static final int DIALOG_MYINFO_FAIL = 1036;
	public static final int DIALOG_BUDDY_BLOCK = 1037;
	public static final int DIALOG_BUDDY_SETBLOCK = 1038;
	public static final int DIALOG_QUERY_WAITING = 1039;
	public static final int DIALOG_CALL_WAITING = 1040;
	public static final int DIALOG_SENDMESSAGE_WAITING = 1041;
	public static final int DIALOG_INVITE_WAITING = 1042;
	public static final int DIALOG_EXIT = 1043;
	public static final int DIALOG_MESSAGE = 1044;
	public static final int DIALOG_ISONLINE = 1045;
	public static final int DIALOG_REMOVE_CHATMESSAGE = 1046;
	public static final int DIALOG_NEWBUDDY_REGISTER = 1047;
	public static final int DIALOG_GROUPS_ISFULL = 1048;
	public static final int DIALOG_CONNECT_WAITING = 1049;
	public static final int DIALOG_SEARCH_WAITING = 1050;
	public static final int DIALOG_CANCLEBLOCK_WAITING = 1054;
	public static final int DIALOG_INPUTCONTACTS_WAITING = 1055;
	public static final int DIALOG_BUDDY_SAVE = 1056;
	public static final int DIALOG_LOGIN_NO_CONNECTED_NETWORK = 1060;
	public static final int DIALOG_LOGIN_SIM_NOT_READY = 1061;
	public static final int DIALOG_LOGIN_FORCE_UPDATE = 1062;
	public static final int DIALOG_LOGIN_CONFIRM_UPDATE = 1063;
	public static final int DIALOG_LOGIN_BIND_PHONE_PROMPT = 1064;
	public static final int DIALOG_APPLY_SEND = 1065;
	public static final int DIALOG_APPLY_CONFIRM = 1066;
	public static final int DIALOG_CONNECTION_TIMEOUT = 1067;
	public static final int DIALOG_CONNECTION_FAILURE = 1068;
	public static final int DIALOG_VEDIO_MODE = 1070;
	public static final int DIALOG_SMS_OFF_LINE = 1071;
	public static final int DIALOG_SEND_INVITE = 1080;
	public static final int DIALOG_INVITE_PROGRESS = 1081;
	public static final int DIALOG_CHANNEL_LIST = 1090;
	public static final int DIALOG_CHATROOM_LIST = 1091;
	public static final int DIALOG_RANDOM_CHATROOM_WAITING = 1092;
	public static final int DIALOG_CHATROOM_WAITING = 1093;
	public static final int DIALOG_CHATROOM_MEMBER_WAITING = 1094;
	public static final int DIALOG_AUTO_EXIT = 1095;
	public static final int DIALOG_CHATROOM_CONTROL = 1096;
	public static final int DIALOG_ACCESS_CLOSED = 1100;
	public static final int DIALOG_NETWORK_DISCONNECT = 1101;
	public static final int DIALOG_EXIT_BY_OFFSITE_LOGIN = 1102;
	public static final int DIALOG_CALL_INVITED = 1200;
	public static final int DIALOG_CALL_GROUP_INVITED_WAITING = 1201;
	public static final int DIALOG_UPDATE_WAITING = 1300;
	public static final int DIALOG_UPDATE_FORCE = 1301;
	public static final int DIALOG_UPDATE_CONFIRM = 1302;
	public static final int DIALOG_UPDATE_NO = 1303;
	public static final int DIALOG_ABOUT_IMI = 1401;
	/**
	 * The PROCESS dialog IDs sit in their own 2020 to 2027 range, well away from the 1010 to 1401
	 * range used above.
	 */
	public static final int DIALOG_PROCESS_DEALWITH_SETBLOCK = 2020;
	public static final int DIALOG_PROCESS_DEALWITH_SETBLOCK2 = 2021;
	public static final int DIALOG_PROCESS_MOVEGROUP = 2022;
	public static final int DIALOG_PROCESS_DELFRIEND = 2023;
	public static final int DIALOG_PROCESS_SETTOBLACK = 2024;
	public static final int DIALOG_PROCESS_CANCLEBLOCK = 2025;
	public static final int DIALOG_PROCESS_DELETEBLOCK = 2026;

	// Intent Action
	// Request
	public static final String ACTION_MEMBER_INVITE_SHOW = "com.welvidor.imichat.intent.action.MEMBER_INVITE_SHOW";

	/**
	 * The three search-result actions differ only in their final word, so a receiver listening for
	 * one does not get the others.
	 */
	public static final String ACTION_SEARCH_ACCOUNT_DONE = "com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE";
	public static final String ACTION_SEARCH_NICK_DONE = "com.welvidor.imichat.intent.action.SEARCH_NICK_DONE";
	public static final String ACTION_SEARCH_GENDER_DONE = "com.welvidor.imichat.intent.action.SEARCH_GENDER_DONE";
	public static final String ACTION_ACCESS_ERROR = "com.welvidor.imichat.intent.action.ACCESS_ERROR";
	public static final String ACTION_ACCESS_DISCONNECT = "com.welvidor.imichat.intent.action.ACCESS_DISCONNECT";
	public static final String ACTION_RELAY_CONNECTED = "com.welvidor.imichat.intent.action.RELAY_CONNECTED";
	/**
	 * The value ends in ACCESS_FIN, not ACCESS_CLOSED, and RELAY_CLOSED below likewise ends in
	 * RELAY_FIN. Senders and receivers must use these exact values, whatever the constant names
	 * say.
	 */
	public static final String ACTION_ACCESS_CLOSED = "com.welvidor.imichat.intent.action.ACCESS_FIN";
	public static final String ACTION_RELAY_CLOSED = "com.welvidor.imichat.intent.action.RELAY_FIN";
	public static final String ACTION_ACCEPT_CALL_DONE = "com.welvidor.imichat.intent.action.ACCEPT_CALL_DONE";
	public static final String ACTION_MODIFY_MEMBER_NOTE_DONE = "com.welvidor.imichat.intent.action.MODIFY_MEMBER_NOTE_DONE";
	public static final String ACTION_ADD_MEMBER_RESULT_SHOW = "com.welvidor.imichat.intent.action.ADD_MEMBER_RESULT_SHOW";
	public static final String ACTION_BUDDY_CALL_CONTROL = "com.welvidor.imichat.intent.action.BUDDY_CALL_CONTROL";
	public static final String ACTION_DELETE_MEMBER_DONE = "com.welvidor.imichat.intent.action.DELETE_MEMBER_DONE";
	public static final String ACTION_SET_BLOCK_MEMBER_DONE = "com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_DONE";
	public static final String ACTION_REGED = "com.welvidor.imichat.intent.action.REGED";
	public static final String ACTION_BIND_PHONE = "com.welvidor.imichat.intent.action.BIND_PHONE";
	public static final String ACTION_GET_BINDPHONE = "com.welvidor.imichat.intent.action.GET_BINDPHONE";
	public static final String ACTION_REPORT_BANDWIDTH_DONE = "com.welvidor.imichat.intent.action.REPORT_BANDWIDTH_DONE";
	public static final String ACTION_GET_REGISTER_USER_DONE = "com.welvidor.imichat.intent.action.GET_REGISTER_USER_DONE";
	// Command

	public static final String ACTION_CANCEL_BLOCK_MEMBER_SHOW = "com.welvidor.imichat.intent.action.CANCEL_BLOCK_MEMBER_SHOW";
	public static final String ACTION_DELETE_BLOCK_MEMBER_SHOW = "com.welvidor.imichat.intent.action.DELETE_BLOCK_MEMBER_SHOW";
	public static final String ACTION_SET_BLOCK_MEMBER_SHOW = "com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_SHOW";
	public static final String ACTION_CALL_DONE = "com.welvidor.imichat.intent.action.CALL_DONE";
	public static final String ACTION_GROUP_CALL_INVITE = "com.welvidor.imichat.intent.action.GROUP_CALL_INVITE";
	public static final String ACTION_CALL_INVITE = "com.welvidor.imichat.intent.action.CALL_INVITE";
	public static final String ACTION_CALL_SESSION = "com.welvidor.imichat.intent.action.CALL_SESSION";
	public static final String ACTION_AUDIO_INDICATOR = "com.welvidor.imichat.intent.action.AUDIO_INDICATOR";
	public static final String ACTION_CALL_CONTROL_DONE = "com.welvidor.imichat.intent.action.CALL_CONTROL_DONE";
	public static final String ACTION_MEMBER_INVITE_INT = "com.welvidor.imichat.intent.action.MEMBER_INVITE_INT";
	public static final String ACTION_ADD_MEMBER_CFM = "com.welvidor.imichat.intent.action.ADD_MEMBER_CFM";
	/**
	 * The action string itself contains the word ACTION_ after the prefix, and exact matching
	 * includes that part.
	 */
	public static final String ACTION_MEMBER_INVITE_CONFIRM_CFM = "com.welvidor.imichat.intent.action.ACTION_MEMBER_INVITE_CONFIRM_CFM";
	public static final String ACTION_UPLOAD_ADDRESS_BOOK_DONE = "com.welvidor.imichat.intent.action.UPLOAD_ADDRESS_BOOK_DONE";
	public static final String ACTION_VOTE_DONE = "com.welvidor.imichat.intent.action.VOTE_DONE";
	public static final String ACTION_SET_USER_PROFILE = "com.welvidor.imichat.intent.action.SET_USER_PROFILE";
	public static final String ACTION_AV_CLOSE_RELAY_CALL = "com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL";
	// Notify
	

	
	public static final String ACTION_RELOGIN_SUCCESS = "com.welvidor.imichat.intent.action.RELOGIN_SUCCESS";
	public static final String ACTION_AUTO_EXIT = "com.welvidor.imichat.intent.action.AUTO_EXIT";
	public static final String ACTION_EXIT = "com.welvidor.imichat.intent.action.EXIT";
	public static final String ACTION_BUDDY_LIST = "com.welvidor.imichat.intent.action.BUDDY_LIST";
	/**
	 * The constant is named BLACK_LIST, but its value ends in BLOCK_LIST. Only the value takes
	 * part in matching.
	 */
	public static final String ACTION_BLACK_LIST = "com.welvidor.imichat.intent.action.BLOCK_LIST";
	public static final String ACTION_NEWMESSAGE_STATE = "com.welvidor.imichat.intent.action.NEWMESSAGE_STATE";
	public static final String ACTION_PERSONALPROFILE_SAVE = "com.welvidor.imichat.intent.action.PERSONALPROFILE_SAVE";
	public static final String ACTION_INPUTCONTACTS = "com.welvidor.imichat.intent.action.INPUTCONTACTS";
	public static final String ACTION_INPUTSMS = "com.welvidor.imichat.intent.action.ACTION_INPUTSMS";
	public static final String ACTION_GET_USERINFO = "com.welvidor.imichat.intent.ation.GETINFO";
	
	public static final String ACTION_P2P_GET_USERINFO = "com.welvidor.imichat.intent.ation.GETP2PUSERINFO";
	public static final String ACTION_LOGIN = "com.welvidor.imichat.intent.action.LOGIN";
	public static final String ACTION_GET_RANDOM_CHATROOM_DONE = "com.welvidor.imichat.intent.action.GET_RANDOM_CHATROOM_DONE";
	public static final String ACTION_FIND_DONE = "com.welvidor.imichat.intent.action.FIND_DONE";
	public static final String ACTION_CHANNEL_LIST_DONE = "com.welvidor.imichat.intent.action.CHANNEL_LIST_DONE";
	public static final String ACTION_CHATROOM_LIST_DONE = "com.welvidor.imichat.intent.action.CHATROOM_LIST_DONE";
	public static final String ACTION_CHATROOM_MEMBER_LIST_DONE = "com.welvidor.imichat.intent.action.CHATROOM_MEMBER_LIST_DONE";
	public static final String ACTION_CHATROOM_MEMBER_NUM_DONE = "com.welvidor.imichat.intent.action.CHATROOM_MEMBER_NUM_DONE";
	public static final String ACTION_CHATROOM_BROADCAST = "com.welvidor.imichat.intent.action.CHATROOM_BROADCAST";
	public static final String ACTION_CHATROOM_MSG = "com.welvidor.imichat.intent.action.CHATROOM_MSG";
	public static final String ACTION_INTELLIGENT_MATCH_DONE = "com.welvidor.imichat.intent.action.INTELLIGENT_MATCH_DONE";
	public static final String ACTION_OTHER_BUDDYINFO = "com.welvidor.imichat.intent.action.ACTION_OTHER_BUDDYINFO";

	/**
	 * Several chat actions come in pairs made of a base action and a _DONE action, such as
	 * CHAT_MSG with CHAT_MSG_DONE and CHAT_P2P_MSG with CHAT_P2P_MSG_DONE. The two members of a
	 * pair are distinct strings.
	 */
	public static final String ACTION_CHAT_MSG = "com.welvidor.imichat.intent.action.CHAT_MSG";
	public static final String ACTION_CHAT_RELAY = "com.welvidor.imichat.intent.action.CHAT_RELAY";
	public static final String ACTION_CHAT_P2P_MSG = "com.welvidor.imichat.intent.action.CHAT_P2P_MSG";
	public static final String ACTION_CHAT_P2P_MSG_DONE = "com.welvidor.imichat.intent.action.CHAT_P2P_MSG_DONE";
	public static final String ACTION_SP_MSG_PARA = "com.welvidor.imichat.intent.action.SP_MSG_PARA";
	public static final String ACTION_CHAT_MSG_DONE = "com.welvidor.imichat.intent.action.CHAT_MSG_DONE";
	public static final String ACTION_CHAT_INPUT_FLAG_IND = "com.welvidor.imichat.intent.action.INPUT_FLAG_IND";
	public static final String ACTION_CHAT_SEND_INPUT_FLAG = "com.welvidor.imichat.intent.action.SEND_INPUT_FLAG";
	
	/**
	 * The missed message, missed map position and missed attachment groups share one pattern: an
	 * action followed by two extra keys, one for missed data and one for P2P data.
	 */
	public static final String ACTION_RCV_MISSED_MSG = "com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MSG";
	public static final String EXTRA_MISSED_MSG_DATA = "com.welvidor.imichat.intent.extra.MISSED_MSG_DATA";
	public static final String EXTRA_P2P_MESSAGE_DATA = "com.welvidor.imichat.intent.extra.P2P_MESSAGE_DATA";
	
	public static final String ACTION_RCV_MISSED_MAPPOS = "com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_MAPPOS";
	public static final String EXTRA_RCV_MISSED_MAPPOS_DATA = "com.welvidor.imichat.intent.extra.RCV_MISSED_MAPPOS_DATA";
	public static final String EXTRA_P2P_MAPPOS_DATA = "com.welvidor.imichat.intent.extra.P2P_MAPPOS_DATA";
	
	public static final String ACTION_RCV_MISSED_ATTACH = "com.welvidor.imichat.intent.action.ACTION_RCV_MISSED_ATTACH";
	public static final String EXTRA_RCV_MISSED_ATTACH_DATA = "com.welvidor.imichat.intent.extra.RCV_MISSED_ATTACH_DATA";
	public static final String EXTRA_P2P_ATTACH_DATA = "com.welvidor.imichat.intent.extra.P2P_ATTACH_DATA";
	
	/**
	 * The read-receipt group follows the same pattern, with one action for a live receipt, one for
	 * missed receipts, and an extra key for each.
	 */
	public static final String ACTION_CHAT_MSG_READ_RECEIPT = "com.welvidor.imichat.intent.action.CHAT_MSG_READ_RECEIPT";
	public static final String ACTION_RCV_MISSED_RECEIPT = "com.welvidor.imichat.intent.action.RCV_MISSED_RECEIPT";
	public static final String EXTRA_P2P_MESSAGE_READ_RECEIPT_DATA = "com.welvidor.imichat.intent.extra.P2P_MESSAGE_READ_RECEIPT_DATA";
	
	public static final String EXTRA_MISSED_RECEIPT_DATA = "com.welvidor.imichat.intent.extra.MISSED_RECEIPT_DATA";
	
	public static final String ACTION_CHAT_MSG_SHOW = "com.welvidor.imichat.intent.action.CHAT_MSG_SHOW";
	public static final String ACTION_SMS_MSG_SHOW = "com.welvidor.imichat.intent.action.SMS_MSG_SHOW";
	
	public static final String ACTION_P2P_ATTACH_SHOW = "com.welvidor.imichat.intent.action.ACTION_P2P_ATTACH_SHOW";
	public static final String ACTION_P2P_MSG_SHOW = "com.welvidor.imichat.intent.action.P2P_MSG_SHOW";
	
	public static final String ACTION_ONLINE_NOTIFY_IND = "com.welvidor.imichat.intent.action.ONLINE_NOTIFY";
	public static final String ACTION_CHAT_OPTION = "com.welvidor.imichat.intent.action.CHAT_OPTION";
	
	public static final String ACTION_CHAT_P2P_MAPPOS = "com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS";
	public static final String ACTION_CHAT_P2P_MAPPOS_DONE = "com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_MAPPOS_DONE";
	public static final String ACTION_P2P_MAPPOS_SHOW = "com.welvidor.imichat.intent.action.ACTION_P2P_MAPPOS_SHOW";
	
	public static final String ACTION_CHAT_P2P_ATTACH = "com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH";
	public static final String ACTION_CHAT_P2P_ATTACH_DONE = "com.welvidor.imichat.intent.action.ACTION_CHAT_P2P_ATTACH_DONE";
	
	public static final String EXTRA_IS_GROUP_INVITE = "com.welvidor.imichat.intent.extra.EXTRA_IS_GROUP_INVITE";
	
	public static final String EXTRA_CHAT_MSG_ID = "com.welvidor.imichat.intent.extra.EXTRA_CHAT_MSG_ID";
	
	/**
	 * Extra keys are plain strings in the Intent's Bundle, so two constants with the same value
	 * would share a single slot. A later put with that value would then replace the earlier one.
	 */
	public static final String EXTRA_ERROR_ID = "com.welvidor.imichat.intent.extra.ERROR_ID";
	public static final String EXTRA_RESULT = "com.welvidor.imichat.intent.extra.RESULT";
	public static final String EXTRA_RESULT_INFO = "com.welvidor.imichat.intent.extra.RESULT_INFO";
	public static final String EXTRA_HAS_CONTINUE_DATA = "com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA";
	public static final String EXTRA_BUDDY_LIST_DATA = "com.welvidor.imichat.intent.extra.BUDDY_LIST_DATA";
	public static final String EXTRA_BUDDY_SID = "com.welvidor.imichat.intent.extra.BUDDY_SID";
	public static final String EXTRA_CHATROOM_DATA = "com.welvidor.imichat.intent.extra.CHATROOM_DATA";
	public static final String EXTRA_CHATROOM_BROADCAST_DATA = "com.welvidor.imichat.intent.extra.CHATROOM_BROADCAST_DATA";
	
	public static final String EXTRA_NICK_NAME = "com.welvidor.imichat.intent.extra.NICK_NAME";
	public static final String EXTRA_BUDDY_ID = "com.welvidor.imichat.intent.extra.BUDDY_ID";
	public static final String EXTRA_USER_NAME = "com.welvidor.imichat.intent.extra.USER_NAME";
	public static final String EXTRA_BINDPHONE_NUM = "com.welvidor.imichat.intent.extra.BINDPHONE_NUM";
	public static final String EXTRA_ADD_MEMBER_CONFIRM_DATA = "com.welvidor.imichat.intent.extra.ADD_MEMBER_CONFIRM_DATA";
	public static final String EXTRA_MEMBER_INTITE_DATA = "com.welvidor.imichat.intent.extra.MEMBER_INTITE_DATA";
	public static final String EXTRA_SEARCH_DATA = "com.welvidor.imichat.intent.extra.SEARCH_DATA";
	public static final String EXTRA_ONLINE_NOTIFY_INFO = "com.welvidor.imichat.intent.extra.ONLINE_NOTIFY_INFO";
	public static final String EXTRA_GETINFO = "com.welvidor.imichat.intent.extra.GETINFO";
	public static final String EXTRA_TOKEN = "com.welvidor.imichat.intent.extra.EXTRA_TOKEN";
	public static final String EXTRA_REGISTER_USER_DATA = "com.welvidor.imichat.intent.extra.REGISTER_USER_DATA";
	public static final String EXTRA_CHATROOM_MEMBER_DATA = "com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA";
	public static final String EXTRA_CHATROOM_MEMBER_NUM = "com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_NUM";
	public static final String EXTRA_CHATROOM_MSG_DATA = "com.welvidor.imichat.intent.extra.CHATROOM_MSG_DATA";
	public static final String EXTRA_PIC_URL = "com.welvidor.imichat.intent.extra.PIC_URL";
	public static final String EXTRA_RCL_TYPE = "com.welvidor.imichat.intent.extra.RCL_TYPE";
	public static final String EXTRA_RCL_USERNAME = "com.welvidor.imichat.intent.extra.RCL_USERNAME";
	public static final String EXTRA_CHAT_AV_TYPE = "com.welvidor.imichat.intent.extra.CHAT_AV_TYPE";
	public static final String EXTRA_CHAT_AV_ISVIDEO = "com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO";
	public static final String EXTRA_DISPLAY_NAME = "com.welvidor.imichat.intent.extra.DISPLAY_NAME";
	public static final String EXTRA_CHAT_NUMBER = "com.welvidor.imichat.intent.extra.CHAT_NUMBER";
	public static final String EXTRA_CHAT_DIRECTION = "com.welvidor.imichat.intent.extra.CHAT_DIRECTION";
	public static final String EXTRA_CHAT_MSG_DATA = "com.welvidor.imichat.intent.extra.CHAT_MSG_DATA";
	public static final String EXTRA_CHAT_PTS_SESSION_ID = "com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID";
	public static final String EXTRA_UPDATE_VERSION = "com.welvidor.imichat.intent.extra.UPDATE_VERSION";
	public static final String EXTRA_UPDATE_URL = "com.welvidor.imichat.intent.extra.UPDATE_URL";
	public static final String EXTRA_IS_FORCE_UPDATE = "com.welvidor.imichat.intent.extra.IS_FORCE_UPDATE";
	public static final String EXTRA_SMS_PHONE = "com.welvidor.imichat.intent.extra.SMS_PHONE";
	public static final String EXTRA_SMS_MSG = "com.welvidor.imichat.intent.extra.SMS_MSG";
	public static final String EXTRA_CHAT_MODE = "com.welvidor.imichat.intent.extra.CHAT_MODE";
	public static final String EXTRA_CHAT_TYPE = "com.welvidor.imichat.intent.extra.CHAT_TYPE";
	public static final String EXTRA_CHAT_INVITE_DATA = "com.welvidor.imichat.intent.extra.CHAT_INVITE_DATA";
	public static final String EXTRA_CHAT_OPTION = "com.welvidor.imichat.intent.extra.CHAT_OPTION";
	public static final String EXTRA_GROUP_INVITE_DATA = "com.welvidor.imichat.intent.extra.GROUP_INVITE_DATA";
	public static final String EXTRA_ISONLINE = "com.welvidor.imichat.intent.extra.ISONLINE";
	public static final String EXTRA_PHONE_NUMBER = "com.welvidor.imichat.intent.extra.PHONE_NUMBER";
	public static final String EXTRA_SP_MSG_PARA_DATA = "com.welvidor.imichat.intent.action.SP_MSG_PARA_DATA";
	public static final String EXTRA_UPLOADCONTACTS = "com.welvidor.imichat.intent.extra.UPLOADCONTACTS";

	/**
	 * The session extras keep the same prefix as the other extra keys, so only the final segment
	 * tells them apart.
	 */
	public static final String EXTRA_CHAT_SESSION_ID = "com.welvidor.imichat.intent.extra.CHAT_SESSION_ID";
	public static final String EXTRA_PERSONPROFILE_DATA = "com.welvidor.imichat.intent.extra.PERSONALPROFILE_DATA";
	public static final String EXTRA_SESSION_TYPE_DATA = "com.welvidor.imichat.intent.extra.SESSION_TYPE_DATA";
	public static final String EXTRA_SESSION_DATA = "com.welvidor.imichat.intent.extra.SESSION_DATA";
	public static final String EXTRA_INPUT_FLAG_DATA = "com.welvidor.imichat.intent.extra.INPUT_FLAG_DATA";
	public static final String EXTRA_USERINFO_NICKNAME = "com.welvidor.imichat.intent.extra.USERINFO_NICKNAME";
	public static final String EXTRA_VOTE_FLOWER_NUM = "com.welvidor.imichat.intent.extra.VOTE_FLOWER_NUM";
	public static final String EXTRA_VOTE_SHOES_NUM = "com.welvidor.imichat.intent.extra.VOTE_SHOES_NUM";
	
	public static final String EXTRA_USER_PROFILE_VALUE = "com.welvidor.imichat.intent.extra.USER_PROFILE_VALUE";
	
	public static final String  EXTRA_CHAT_CAP  = "com.welvidor.imichat.intent.extra.CHAT_CAP" ;
	/**
	 * This key differs from EXTRA_USER_NAME only by the missing underscore, so the two are
	 * separate keys. A value stored under one cannot be read back with the other.
	 */
	public static final String EXTRA_USERNAME = "com.welvidor.imichat.intent.extra.USERNAME";
}
