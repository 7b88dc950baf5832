/*
 * Chat screen for one buddy: it shows stored conversation history, system notices and attachment
 * transfers in a list backed by ChatMessageList2Adapter, and it accepts peer-to-peer sessions
 * through PtsWrapper. onNewIntent either accepts a new session for the buddy already shown, or
 * switches the screen to another buddy and reloads that buddy's history. History goes through
 * setMessageToAdapter, which labels and formats each message, sends read receipts and queues
 * attachment work. Downloads go to a three-thread pool. Image uploads run one at a time from the
 * uppiclist queue, and proUploadPic is called again after a load or when uperrHdl receives message
 * 4.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, AdapterView.OnItemClickListener,
		PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener, View.OnClickListener,
		View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {

	
	private IChatService mIChatService;
	
	private IBuddyService mIBuddyService;
	
	private ListView mList;
	
	private TextView mInputState;
	
	private String mBuddyUserName;
	
	private String mBuddyPhone;

	private String mBuddyNickName;
	
	private int mBuddyImageId;
	
	private int mP2PType;
	
	private int mSessionId;
	
	private int mSId;
	
	/**
	 * -1 means the buddy is not yet known; onNewIntent then looks the buddy up by user name and
	 * creates a record if the lookup also returns -1.
	 */
	private int mBuddyId = -1;
	
	private boolean isOnLine = false;
	
	private boolean isBeClose;
	
	/**
	 * Starts true and is set false in onNewIntent when the user name is not an SNS account; while
	 * true, the buddy record is resolved and read receipts are sent.
	 */
	private boolean isNewUserName = true;
	
	private boolean isHeaderShow;
	
	private boolean isContactsBuddy = false;
	
	private boolean isBuddy = false;
	
	private boolean isTranscriptMode = true;
	
	private int mChatP2PSessionId = -1;
	
	private boolean isVideo = false;
	
	private String mPeerDisplayname;
	
	private View chat_windows_list_header;

	private ChatMessageList2Adapter mMessageAdapter;

	
	/**
	 * Backing list handed to each new ChatMessageList2Adapter, so clearing the adapter also
	 * empties this list.
	 */
	private ArrayList<ChatMessage> items;

	/**
	 * One-shot 60-second timer started for a P2P session; when it fires it sends message 1 to
	 * mVideoHandler, and it is cancelled before a new one is scheduled.
	 */
	private Timer mVideoTimer;
	private Handler mVideoHandler;
	
	/**
	 * Runs DownloadFileThread tasks, at most three at once; uploads do not use this pool but start
	 * their own thread.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	
	private void SetInputState(int resid)
	{
		if(mInputState != null)
		{
			mInputState.setText(resid);
		}
	}
	
	
	
	
	
	/**
	 * Inserts a time separator when the newest shown message is at least intervalTime old.
	 * Example: last message at 10:00 and now 10:45 gives 45 minutes, which is at least 30, so a
	 * separator showing 10:00 is added; at 10:20 nothing is added.
	 */
	private void AddTimeMsg()
	{
		int msgcnt = mMessageAdapter.getCount();
		Log.i("ChatWindowsActivity","COUNT = " + msgcnt);
		if(msgcnt <= 0)
		{
			return;
		}
		
		ChatMessage lastmsg = mMessageAdapter.getItem(mMessageAdapter.getCount()-1);
		Log.i("ChatWindowsActivity","lastmsg.protocol = " + lastmsg.getProtocol());
		Log.i("ChatWindowsActivity","lastmsg.content = " + lastmsg.getContent());
		// Protocol 6 marks a time-separator message, so two separators are never stacked back to
		// back.
		if(lastmsg.getProtocol() != 6)
		{
			long lastTimelong = TimeUtils.getLongFromDateTime(lastmsg.getTimestamp());
			long currentTimelong = System.currentTimeMillis();
			if((currentTimelong - lastTimelong) >= intervalTime)
			{
				ChatMessage sysMsg = new ChatMessage();
		        sysMsg.setUsername(mBuddyUserName);
		        sysMsg.setContent(lastmsg.getTimestamp());
		        sysMsg.setProtocol(6); // system msg
		        sysMsg.setTimestamp(TimeUtils.getCurrentDateTime());
		        sysMsg.setType(1);
		        sysMsg.setState(0);
		        sysMsg.setBuddyId(mBuddyId);
		        int tmrmsgid = 0;
		        sysMsg.setMsgid(tmrmsgid);
		        
		        // The separator shows the previous message's timestamp as its content but is
		        // stamped with the current time; sysMsg only supplies that current timestamp here.
		        addTimeMsg2List(6,tmrmsgid,lastmsg.getTimestamp(),sysMsg.getTimestamp(),1);
			}
		}
	}

	/**
	 * Adapts a plain View.OnClickListener to a ClickableSpan, so a click on the span's text is
	 * forwarded to the wrapped listener.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {
	    private final View.OnClickListener mListener;
	    public Clickable(View.OnClickListener l) {
	        mListener = l;
	    }

	    @Override
	    public void onClick(View v) {
	        mListener.onClick(v);
	    }
	}
	
	/**
	 * Click handler for the red part of the SMS invitation text; it opens dialog 1080.
	 */
	View.OnClickListener ssclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(1080);
		}
	};
	
	/**
	 * Adds a system notice whose second sentence is red and clickable. Example: if the formatted
	 * first part is 12 characters and the second is 8, both spans cover characters 12 to 20.
	 */
	private void addSMSInvite() {
		String announce1 = getString(R.string.contacts_announce1);
		String announce2 = getString(R.string.contacts_announce2);
		String showannounce1 = String.format(announce1, getShowNick(mBuddyNickName));
		String showannounce = showannounce1 + announce2;
		
		// Spans begin where announce1 ends, so only the announce2 text gets the colour and the
		// click handler.
		int stridx = showannounce1.length();
		int strlen = showannounce.length();
		ChatMessage newChatMessage = new ChatMessage();
		SpannableString text = new SpannableString(showannounce);
		text.setSpan(new ForegroundColorSpan(Color.RED), stridx, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new Clickable(ssclick), stridx, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		newChatMessage.setSsContent(text);
		newChatMessage.setState(3);
		newChatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
		newChatMessage.setUsername(mBuddyUserName);
		newChatMessage.setProtocol(4);//SYSTEM BIG MESSAGE
		newChatMessage.setType(2);
		newChatMessage.setBuddyId(mBuddyId);
		mMessageAdapter.add(newChatMessage);
	}
	
	/**
	 * Called when the activity is already running and receives a new chat intent; the user name in
	 * the intent decides between accepting a session and switching buddies.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("ChatWindowsActivity","onNewIntent...");

        /* Lock to portrait */
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        isOnLine = true;
        isBeClose = false;
        SetInputState(R.string.chatonline);
		
        String newUsername = intent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME"); 
        mP2PType = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
		// A null user name leaves the screen unchanged apart from the orientation lock and the
		// online state.
		if (newUsername != null) {
			// Same buddy: only the new session ids are read and the session is accepted; the list
			// and the buddy state stay as they are.
			if (newUsername.equals(mBuddyUserName)) {
				isVideo = false;
				mSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID", 0);
				mChatP2PSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_SESSION_ID", 0);
				PtsWrapper.acceptSession(mBuddyUserName, mSessionId);
				startOrStopV();
			} else {
				// A pending invitation dialog belongs to the previous buddy, so it is removed
				// before the switch.
				if(isHaveInvited) {
					removeDialog(1066);
				}
				isVideo = intent.getBooleanExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
				mBuddyId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_ID",-1);
				mBuddyPhone = intent.getStringExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE");
				mBuddyUserName = intent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME");
				mBuddyNickName = intent.getStringExtra("com.welvidor.imichat.intent.extra.NICK_NAME");
				mBuddyImageId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", -1);
				mSId = intent.getIntExtra("com.welvidor.imichat.intent.extra.BUDDY_SID",-1);

				if (mBuddyUserName != null && !SystemUtils.isSnsAccount(mBuddyUserName)) {
					isNewUserName = false;
				}
				// Resolves or creates the buddy id, then uses the register state: 0 sets the
				// contacts flag; 1 marks a buddy, also a contacts buddy when the previous state is
				// 0, and refreshes info with mode 1; any other state refreshes with mode 2.
				if (isNewUserName) {
					if (mBuddyId == -1) {
						mBuddyId = mIBuddyService.getBuddyIdByUsername(mBuddyUserName);
					}
					if (mBuddyId == -1) {
						mBuddyId = mIBuddyService.newBuddyInfo(mBuddyUserName, "-1", 0, mBuddyNickName);
					} else {
						int registerState = mIBuddyService.getBuddyState(mBuddyId);
						int registerPreState = mIBuddyService.getBuddyPrestate(mBuddyId);
						if (registerState == 0) {
							isContactsBuddy = true;
						} else if (registerState == 1) {
							if (registerPreState == 0) {
								isContactsBuddy = true;
							}
							isBuddy = true;
							// refresh user info when the chat window opens

							PtsWrapper.getUserInfo(mBuddyUserName, 1);
						} else {
							PtsWrapper.getUserInfo(mBuddyUserName, 2);
						}
					}
				} else {
					Log.i("ChatWindowsActivity","NO SNS BEFORE NICKNAME = " + mBuddyNickName);
					mBuddyNickName = PhoneUtils.formatMobileNumber(mBuddyNickName);
					Log.i("ChatWindowsActivity","NO SNS AFTER NICKNAME = " + mBuddyNickName);
					isOnLine = true;
					SetInputState(R.string.chatonline);
				}
				// The header is removed and the adapter detached first, so that the header can be
				// added again before the new adapter is set.
				isHeaderShow = false;
				getListView().removeHeaderView(chat_windows_list_header);
				getListView().setAdapter(null);
				// Loads 30 stored messages; the "load more" header appears only when the service
				// reports older messages beyond them.
				ChatMessage[] chatMessage = mIChatService.queryChatMessageOfBuddy(mBuddyId, 30, null);
				boolean isSurplus = mIChatService.isHasMoreChatMessage(mBuddyId, 30, null);
				if(isSurplus) {
					isHeaderShow = true;
					getListView().addHeaderView(chat_windows_list_header);
					LinearLayout chat_list_header = (LinearLayout) chat_windows_list_header.findViewById(R.id.chat_list_header);
					chat_list_header.setOnClickListener(this);
				}
				mMessageAdapter = new ChatMessageList2Adapter(this, R.layout.msg_item_adapter, items);
				setListAdapter(mMessageAdapter);
				// Clears the shared items list so that messages from the previous buddy do not
				// remain before the new history is added.
				mMessageAdapter.clear();
				setMessageToAdapter(chatMessage);
				// Jumps to the newest message, and always-scroll mode keeps later messages in
				// view.
				mList.setSelection(mMessageAdapter.getCount() -1);
				mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				isTranscriptMode = true;
				adapterRefresh(0);
				AddTimeMsg();
				/* P2P type */
				if (mP2PType == 1) {
					// Type 1 is the only P2P type handled: it draws the window, accepts the
					// session with the ids from the intent and starts the 60-second timer.
					drawChatWindow();
					mSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID", 0);
					mChatP2PSessionId = intent.getIntExtra("com.welvidor.imichat.intent.extra.CHAT_SESSION_ID", 0);
					PtsWrapper.acceptSession(mBuddyUserName, mSessionId);
					
					
					// handle video timer call
					if (mVideoTimer != null) {
						mVideoTimer.cancel();
			            mVideoTimer = null;
					}
					mVideoTimer = new Timer();
					mVideoTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if (mVideoHandler != null) {
								mVideoHandler.sendEmptyMessage(1);
							}
						}
					}, 60000L);
					
				} else {
					Log.e("ChatWindowsActivity", "onCreate() p2p type error!!!");
				}
				
				
				mPeerDisplayname = getShowNick(mBuddyNickName);
				
				// Records which user's P2P chat is open in a global so that other code can read
				// it.
				Globals.CurP2PUser = mBuddyUserName;
				
			}
		}
	}
	
	private boolean isHaveInvited = false;
	
	/**
	 * Thirty minutes in milliseconds (1000 × 60 × 30 = 1,800,000), used as the gap that triggers a
	 * time separator.
	 */
	long intervalTime = 1000 * 60 * 30;
	
	/**
	 * Reads SMS newer than time whose address contains userPhone, first from the inbox as type 2
	 * (received), then from sent as type 1 (sent), each group newest first, all with state 3.
	 * Returns null when neither folder has a match.
	 */
	private ChatMessage[] integrateMessage(String userPhone,long time) {
		ChatMessage newChatMessage = null;
		List<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
		// The number is wrapped in % wildcards so that the LIKE filter matches addresses that
		// include country or other prefixes.
		String[] selectionArgs = new String[]{"%" + userPhone + "%"};
		Cursor cursor = managedQuery(Uri.parse("content://sms/inbox" ),new String[]{"_id","address","person","body","date"}," address like ? and date > " + time,selectionArgs,
		" date desc" );
		if(cursor.moveToFirst()) {
			int nameColumn = cursor.getColumnIndex("person");
	    	int phoneColumn = cursor.getColumnIndex("address");
	    	int smsColumn = cursor.getColumnIndex("body");
	    	int dateColumn = cursor.getColumnIndex("date");
	    	do{
	    		cursor.getString(nameColumn);
	    		cursor.getString(phoneColumn);
	    		String sms = cursor.getString(smsColumn);
	    		long datetime = cursor.getLong(dateColumn);
	    		newChatMessage = new ChatMessage();
	    		newChatMessage.setContent(sms);
	    		newChatMessage.setState(3);
	    		newChatMessage.setTimestamp(TimeUtils.getDateTimeFromLong(datetime));
	    		newChatMessage.setUsername(mBuddyUserName);
	    		newChatMessage.setType(2);
	    		newChatMessage.setBuddyId(mBuddyId);
	    		chatMessage.add(newChatMessage);
	    	}while(cursor.moveToNext());
		}
		cursor = managedQuery(Uri.parse("content://sms/sent" ),new String[]{"_id","address","person","body","date"}," address like ? and date > " + time,selectionArgs,
				"date desc" );
		if(cursor.moveToFirst()) {
			int nameColumn = cursor.getColumnIndex("person");
	    	int phoneColumn = cursor.getColumnIndex("address");
	    	int smsColumn = cursor.getColumnIndex("body");
	    	int dateColumn = cursor.getColumnIndex("date");
	    	do{
	    		cursor.getString(nameColumn);
	    		cursor.getString(phoneColumn);
	    		String sms = cursor.getString(smsColumn);
	    		long datetime = cursor.getLong(dateColumn);
	    		newChatMessage = new ChatMessage();
	    		newChatMessage.setContent(sms);
	    		newChatMessage.setState(3);
	    		newChatMessage.setTimestamp(TimeUtils.getDateTimeFromLong(datetime));
	    		newChatMessage.setUsername(mBuddyUserName);
	    		newChatMessage.setType(1);
	    		newChatMessage.setBuddyId(mBuddyId);
	    		chatMessage.add(newChatMessage);
	    	}while(cursor.moveToNext());
		}
		// Copies the list into an array so that callers get null, not an empty array, when nothing
		// matched.
		if(chatMessage != null && chatMessage.size() > 0) {
			ChatMessage[] result = new ChatMessage[chatMessage.size()];
			for(int i=0; i<chatMessage.size(); i++) {
				result[i] = chatMessage.get(i);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Concatenates the two arrays without comparing timestamps: chat messages first, then SMS in
	 * their original order. Example: 2 chat and 3 SMS give 5 slots; slots 2, 3 and 4 get SMS 0, 1
	 * and 2. Returns null when both are null or empty.
	 */
	private ChatMessage[] sortChatMessage(ChatMessage[] chatMessageChat,ChatMessage[] chatMessageSMS) {
		int chatLength = 0;
		if(chatMessageChat != null) {
			chatLength = chatMessageChat.length;
		}
		if(chatMessageSMS != null) {
			chatLength = chatLength + chatMessageSMS.length;
		}
		if(chatLength > 0) {
			ChatMessage[] resultChatMsg = new ChatMessage[chatLength];
			if(chatMessageChat != null) {
				for(int i=0; i< chatMessageChat.length;i++) {
					resultChatMsg[i] = chatMessageChat[i];
				}
			}
			if(chatMessageSMS != null) {
				// Fills from the end backwards, so the last slot gets the last SMS and the order
				// is kept.
				int j = 1;
				for(int l=chatMessageSMS.length; l >0 ; l--) {
					resultChatMsg[chatLength-j] = chatMessageSMS[l-1];
					j++;
				}
			}
			return resultChatMsg;
		}
		return null;
	}

	/**
	 * Prepares each message for display and appends it to the adapter; afterwards it starts the
	 * next queued image upload unless a video session is active.
	 */
	private void setMessageToAdapter(ChatMessage[] chatMessage){
		if (chatMessage != null && chatMessage.length > 0){
			for(int i = 0; i < chatMessage.length; i ++) {
				if (getPerType() == 0 || getPerType() != chatMessage[i].getType()) {
					chatMessage[i].setUsername(chatMessage[i].getUsername());
				} else {
					chatMessage[i].setUsername(chatMessage[i].getUsername());
				}
				// An unanswered invitation (protocol 3, state not 3) is remembered with its
				// message id and content, and isHaveInvited is set so that a later buddy switch
				// removes dialog 1066.
				if (3 == chatMessage[i].getProtocol() && chatMessage[i].getState() != 3) {
					setMSId(chatMessage[i].getMsgid());
					isHaveInvited = true;
					setApplyMessage(chatMessage[i].getContent());

				}					
				String say = getString(R.string.session_nousername_say);
				String iSay = getString(R.string.session_nousername_i_say);
				String showString = say;
				if(chatMessage[i].getType() == 1) {
					showString = getString(R.string.chat_me);
				} else {
					showString = getShowNick(mBuddyNickName);
				}
				// Unread received messages are marked read (state 3) in storage as they are shown,
				// and SNS buddies also get a receipt unless the protocol is 0.
				if (chatMessage[i].getType() == 2 && chatMessage[i].getState() == 2) {
					mIChatService.updateChatMessageState(chatMessage[i].getMsgid(), mBuddyId, 3, 2);
					if (isNewUserName && chatMessage[i].getProtocol() != 0) {
						// not a system message
						PtsWrapper.sendP2pMsgReadReceipt(chatMessage[i].getUsername(), chatMessage[i].getMsgid());
					}
					// Protocol 5 attachments with file type 0 or 1 and no thumbnail yet are
					// downloaded; type 1 always qualifies and type 0 needs an SD card, and
					// isdownth tells the thread which kind it is.
					if(chatMessage[i].getProtocol() == 5
						&& chatMessage[i].getFiletype() < 2
						&& "".equals(chatMessage[i].getThumbfilepath())
						&& (chatMessage[i].getFiletype() == 1
							|| CheckHasSdCard())) {
						boolean isdownth = (chatMessage[i].getFiletype() == 1);
						DownloadFileThread dfThr = new DownloadFileThread(chatMessage[i].getMsgid(),chatMessage[i].getFileurl(),true,isdownth,chatMessage[i].getFilelength());
						executorService.submit(dfThr);					
					}
				}
				// Sent image attachments still in state 1 are queued for upload rather than
				// uploaded here.
				if(chatMessage[i].getProtocol() == 5 
						&& chatMessage[i].getFiletype() == 1
						&& chatMessage[i].getType() == 1
						&& chatMessage[i].getState() == 1)
				{
					if (chatMessage[i].getFiletype() == 1
							&& chatMessage[i].getType() == 1
							&& chatMessage[i].getState() == 1)
					{
						addUploadList(chatMessage[i].getMsgid(),chatMessage[i].getFilepath());
					}
				}
				// Protocols 3 and 4 are system messages and get the system label as their prefix.
				if(3 == chatMessage[i].getProtocol() || 4 == chatMessage[i].getProtocol())
				{
					showString = getString(R.string.chat_system);
				}
				if(chatMessage[i].getContent() != null)
				{
					if (3 != chatMessage[i].getProtocol() && 4 != chatMessage[i].getProtocol())
					{
						if (chatMessage[i].getType() == 1) {
							chatMessage[i].setSsContent(ChatEmotion.string2Symbol(this, String.format(iSay, chatMessage[i].getContent())));
						} else
						{
							chatMessage[i].setSsContent(ChatEmotion.string2Symbol(this, String.format(say, chatMessage[i].getContent())));
						}
					}else
					{
						chatMessage[i].setSsContent(ChatEmotion.string2Symbol(this, String.format(showString, chatMessage[i].getContent())));
					}
				}
				chatMessage[i].setBuddyId(mBuddyId);
				mMessageAdapter.add(chatMessage[i]);
				// Saves this message's direction through setPerType, which the next message
				// compares against.
				setPerType(chatMessage[i].getType());
			}
		}
		if(!isVideo) {
			proUploadPic();
		}
	}
	
	private Handler uperrHdl;
	
	/**
	 * Must run on a thread with a Looper, because the Handler binds to the current thread. Message
	 * 4 moves the upload queue to the next item unless a video session is active.
	 */
	private void initUploadErrHdl()
	{
		uperrHdl = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int message= msg.what;
				switch (message)
				{
				case 4:
					if(isVideo == false) {
						proUploadPic();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Counts the entries in uppiclist; addUploadList and proUploadPic change both together, so the
	 * count always matches the list size.
	 */
	private int uploadpicnum = 0;
	
	private boolean isuploadingpic = false;
	
	List<Map<String,Object>> uppiclist = new ArrayList<Map<String,Object>>();
	
	/**
	 * Appends a pending upload as a map with MSGID and FILEPATH keys, which proUploadPic reads
	 * back with casts.
	 */
	private void addUploadList(int msgid,String filepath)
	{
		uploadpicnum++;
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("MSGID", msgid);
		map.put("FILEPATH", filepath);
		uppiclist.add(map);
	}
	
	long uptmr;
	
	/**
	 * Takes the oldest queued upload, if any, and starts it. Only one upload is started per call,
	 * so the queue runs one item at a time.
	 */
	private void proUploadPic()
	{
		Log.i("ChatWindowsActivity","UPLOADPICNUM = " + uploadpicnum);
		if (uploadpicnum > 0)
		{
			// The entry is removed before the message lookup, so an entry whose message is not
			// found is dropped and no further upload is started on this call.
			int upmsgid = (Integer) uppiclist.get(0).get("MSGID");
			String uppath = (String) uppiclist.get(0).get("FILEPATH");
			uppiclist.remove(0);
			uploadpicnum--;
			isuploadingpic = true;
			ChatMessage attchatmsg = mIChatService.queryChatMessage(mBuddyId, upmsgid, 1);
			if (attchatmsg != null)
			{
				// Removing and re-adding the message sets it to state 5 and moves it to the end of
				// the list.
				mMessageAdapter.remove(attchatmsg);
				attchatmsg.setState(5);
				mMessageAdapter.add(attchatmsg);
				adapterRefresh(1);
				// uptmr stores when this upload began.
				uptmr = System.currentTimeMillis();
				UploadFileThread ufThr;
				ufThr = new UploadFileThread(upmsgid,uppath,1,attchatmsg.getFilelength());
				new Thread(ufThr).start();
			}
		} else
		{
			// An empty queue clears the uploading flag.
			isuploadingpic = false;
		}
		
	}
}
