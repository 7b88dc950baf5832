/*
 * Runs a one-to-one chat window that also drives voice and video calls through PtsWrapper, and
 * shows the message history in a list backed by ChatMessageList2Adapter. The options menu is
 * rebuilt on every display from the current state: video mode, connection, camera count and how
 * the peer relates to the user. A long-press on a message records the message and its list index
 * in shared fields. The context item handler then reads those fields to copy, delete, invite, open
 * a profile or resend an attachment. onDestroy releases the timers, handlers, bitmaps and audio
 * resources that the call features hold.
 */
package com.welvidor.imichat;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * One instance receives the surface, list, click, key, scroll and touch callbacks as well as
 * PtsWrapper's message and video events, so all of them share the fields below.
 */
public class ChatWindowsActivity extends ListActivity implements SurfaceHolder.Callback,
		AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {

	private IBuddyService			mIBuddyService;
	private IChatService			mIChatService;

	private Handler					mHandler,
									mVideoHandler;
	private Bitmap					mLandscapeBitmapLocal,
									mLandscapeBitmapRemote;
	/**
	 * Each RGB bitmap is paired with a buffer; onDestroy clears a buffer only when its bitmap is
	 * non-null, so the two must be set together.
	 */
	private Bitmap					mRemoteRGB = null;
	private Bitmap					mLocalRGB = null;
	private ByteBuffer				mRemoteRGBBuf = null;
	private ByteBuffer				mLocalRGBBuf = null;
	private Timer   				mTimer,
									mVideoTimer;
	private String					mBuddyUserName,
									mPeerDisplayname;
	private ChatMessage				mSelectChatMessage;
	private ChatMessageList2Adapter mMessageAdapter;
	private Runnable				mAutoExitCheckRunnable;
	private Runnable				mVideoAutoExitCheckRunnable;

	private String 					mBuddyNickName;
	/**
	 * mBuddyId starts at -1 until a peer is known; toggleCamera cycles mCameraId modulo
	 * mCameraNum.
	 */
	private int						mBuddyId = -1,
									mMsgId,
									mCameraNum,
									mCameraId;
	/**
	 * Set only when the options menu is prepared during a connected video call, so it stays null
	 * otherwise and updateRecordMenuItem checks for that.
	 */
	private MenuItem				recordMenuItem;
	/**
	 * isNewUserName gates both saving messages and offering the delete, add and blacklist actions.
	 */
	private boolean					isNewUserName = true,
									isContactsBuddy = false,
									isBuddy = false,
									isHeaderShow;

	LocationManager mLocMan;
	/**
	 * Adapter index of the long-pressed message, already shifted past the list header when one is
	 * shown.
	 */
	int current = 0;

	/**
	 * Text of the last long-pressed text message, used by the copy action.
	 */
	private String					chatMessageSms;
	private boolean					isConnect;
	private String					message;
	AudioRecord						audioRecord = null;
	/**
	 * Key of the message being played, built as msgid + "type" + type, for example "12type1"; the
	 * empty string means nothing is playing.
	 */
	private String					currentPlaying = "";
	private boolean					isAudioRecordOn = false;
	private MediaPlayer				mMediaPlayer = null;
	private boolean					isplaying = false;
	/**
	 * Counts entries in uppiclist and is decremented whenever an entry is removed on delete.
	 */
	private int						uploadpicnum = 0;
	private boolean					isuploadingpic = false;
	/**
	 * Each map holds an Integer under "MSGID" that matches a message id, which lets a deleted
	 * message be dropped from the upload queue.
	 */
	List<Map<String, Object>>		uppiclist = new ArrayList<Map<String, Object>>();
	private Timer					muperrTmr = null;
	private boolean					isAudioRecordInit = false;

	@Override
	protected void onDestroy()
	{
		Log.i("ChatWindowsActivity", "onDestroy.");

		// Clearing the current peer name marks that no chat window is open for any user.
		Globals.CurP2PUser = "";
		mTimer.cancel();
		unregisterReceiver(mIntentReceiver);
		// Pending auto-exit checks are removed before the handler is nulled, so no queued runnable
		// runs after the activity is gone.
		mHandler.removeCallbacks(mAutoExitCheckRunnable);
		mHandler = null;
		stopAnimation();

		if (audioRecord != null)
		{
			audioRecord.release();
			audioRecord = null;
		}

		// The audio encoder is deinitialised only if it was initialised, which avoids tearing down
		// native state that was never set up.
		if (isAudioRecordInit)
		{
			PtsWrapper.audioencdeinit();
		}

		if (mVideoTimer != null)
		{
			mVideoTimer.cancel();
			mVideoTimer = null;
		}

		if (muperrTmr != null)
		{
			muperrTmr.cancel();
			muperrTmr = null;
		}


		if (mVideoHandler != null)
		{
			mVideoHandler.removeCallbacks(mVideoAutoExitCheckRunnable);
			mVideoHandler.removeCallbacks(mUpdateTimer);
			mVideoHandler = null;
		}

		// recycle frees the bitmap's pixel memory right away instead of waiting for garbage
		// collection.
		if (mRemoteRGB != null)
		{
			mRemoteRGB.recycle();
			mRemoteRGB = null;
			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;

		}

		if (mLocalRGB != null)
		{
			mLocalRGB.recycle();
			mLocalRGB = null;
			mLocalRGBBuf.clear();
			mLocalRGBBuf = null;
		}



		if (mLandscapeBitmapRemote != null)
		{
			mLandscapeBitmapRemote.recycle();
			mLandscapeBitmapRemote = null;
		}

		if (mLandscapeBitmapLocal != null)
		{
			mLandscapeBitmapLocal.recycle();
			mLandscapeBitmapLocal = null;

		}

		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer = null;
		}

		// The superclass teardown runs last, after every resource owned here is released.
		super.onDestroy();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and reinflated every time, so items removed on an earlier call come
		// back before this call's rules are applied.
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.p2pmessage, menu);

		// The camera switch is offered only with two or more cameras, which also keeps
		// toggleCamera's modulo from ever cycling over one camera.
		if (mCameraNum <= 1)
		{
			menu.removeItem(R.id.menuToggleCamera);
		}

		if (isVideo)
		{
			menu.removeItem(R.id.menuBuddySendAddress);
			if (!isConnect)
			{
				menu.removeItem(R.id.menuToggleRecord);
			}
			else
			{
				recordMenuItem = menu.findItem(R.id.menuToggleRecord);
				updateRecordMenuItem(isAudioRecordOn);
			}

			// Camera.getCameraInfo needs SDK level 9; the icon shows the camera the toggle will
			// switch to, so a front-facing camera gets the back-camera icon.
			if (SystemUtils.getSDKVersion() >= 9)
			{
				Camera.CameraInfo info =
					        new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraId, info);
				MenuItem cameraMenuItem = menu.findItem(R.id.menuToggleCamera);
				if (cameraMenuItem != null) {
					if (info.facing  == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						cameraMenuItem.setIcon(R.drawable.bgc);
					} else {
						cameraMenuItem.setIcon(R.drawable.ffc);
					}

				}
			}
		} else {
			menu.removeItem(R.id.menuToggleRecord);
			menu.removeItem(R.id.menuToggleCamera);
		}
		
		// For a known user name, a buddy cannot be added again, and a phone contact who is not a
		// buddy gets no address, add or blacklist actions.
		if (isNewUserName) {
			if (isBuddy) {
				menu.removeItem(R.id.menuBuddyAdd);
			}
	
			if (isContactsBuddy && !isBuddy) {
				menu.removeItem(R.id.menuBuddySendAddress);
				menu.removeItem(R.id.menuBuddyAdd);
				menu.removeItem(R.id.menuBuddyAddToBlackList);
			}
	
			if (SystemUtils.isImiCustomer(mBuddyUserName)) {
				menu.removeItem(R.id.menuBuddyAddToBlackList);
			}
		} else {
			menu.removeItem(R.id.menuBuddySendAddress);
			menu.removeItem(R.id.menuBuddyAdd);
			menu.removeItem(R.id.menuBuddyAddToBlackList);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only the first creation happens here; onPrepareOptionsMenu rebuilds the visible items
		// before every display.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.p2pmessage, menu);


		return (super.onCreateOptionsMenu(menu));
	}





	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuBuddyAdd:
			if (isContactsBuddy) {
				// A phone contact is handled through dialog 1080; anyone else goes to the invite
				// screen with request code 3.
				showDialog(1080);
			} else {
				Intent intent = new Intent(this, MemberInviteActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mBuddyUserName);
				intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mBuddyNickName);
				startActivityForResult(intent, 3);
			}
			break;
		case R.id.menuToggleCamera:
			toggleCamera(item);
			break;
		case R.id.menuBuddySendAddress:
			// A location is sent only to a buddy, and only when the network location provider is
			// on.
			if (!isBuddy) {
				Toast.makeText(this, R.string.chat_p2p_buddy_attach, Toast.LENGTH_SHORT).show();
			} else if (!mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				Toast.makeText(this, R.string.networksettingisclose, Toast.LENGTH_SHORT).show();
			} else {
				// The service supplies the next message id for this buddy, and a local copy of it
				// is what the stored message, the list entry and the position thread all receive.
				mMsgId = mIChatService.getNextMsgId(mBuddyId);
				int tempmsgid = mMsgId;
				Log.i("ChatWindowsActivity","SEND ADDR MSGID = " + tempmsgid);
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setState(1);
				chatMessage.setMsgid(tempmsgid);
				chatMessage.setBuddyId(mBuddyId);
				chatMessage.setContent(ChatWindowsActivity.this.getString(R.string.chatpos));
				chatMessage.setUsername(mBuddyUserName);
				chatMessage.setProtocol(5);
				chatMessage.setType(1);
				chatMessage.setFiletype(2);
				chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());


				// The placeholder message is stored and the session updated only for a known user
				// name, but it is always added to the visible list.
				if (isNewUserName)
				{
					mIChatService.insertChatMessage(chatMessage);
					saveChatSession(tempmsgid, chatMessage.getType());
				}

				addMappos2List(1, 1, mBuddyUserName,mBuddyId,tempmsgid,TimeUtils.getCurrentDateTime(), 5, 2, 0 , 0);

				// The position lookup runs on a separate thread with the same message id, so the
				// UI thread is not blocked.
				GetPosThread posthr = new GetPosThread(tempmsgid);
				new Thread(posthr).start();
			}
			break;
		case R.id.menuBuddyAddToBlackList:
			showDialog(1016);
			break;
		case R.id.menuToggleRecord:
			toggleRecord();
			break;
		}

		return (super.onOptionsItemSelected(item));
	}




	void toggleRecord()
	{
		// If startRecord fails, the method returns before any state or menu change, so the flag
		// stays false.
		if (!isAudioRecordOn)
		{
			boolean bRet = PtsWrapper.startRecord();

			if (!bRet)
				return;

			isAudioRecordOn = true;
			// startAudioU gets 1 when recording starts and 2 when it stops.
			PtsWrapper.startAudioU(mBuddyUserName, 1);
		}
		else
		{
			PtsWrapper.stopRecord();
			isAudioRecordOn = false;
			PtsWrapper.startAudioU(mBuddyUserName, 2);
		}
		updateRecordMenuItem(isAudioRecordOn);
	}



	/**
	 * The item shows the action it will perform, so while recording it shows the record-off icon
	 * and title.
	 */
	void updateRecordMenuItem(boolean bRecordOn)
	{
		if (recordMenuItem != null)
		{
			if (bRecordOn)
			{
				recordMenuItem.setIcon(R.drawable.menu_record_off);
				recordMenuItem.setTitle(getString(R.string.menu_toggle_record_off));
			}
			else
			{
				recordMenuItem.setIcon(R.drawable.menu_record_on);
				recordMenuItem.setTitle(getString(R.string.menu_toggle_record_on));
			}
		}
	}

	void toggleCamera(MenuItem item)
	{
		if (SystemUtils.getSDKVersion() >= 9)
		{
			Camera.CameraInfo info =
				        new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraId, info);
				// The icon is chosen from the camera in use before the switch, so it matches the
				// camera selected after it.
				if (info.facing  == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					item.setIcon(R.drawable.bgc);
				} else {
					item.setIcon(R.drawable.ffc);
				}

				// With two cameras the id alternates 0, 1, 0; the old camera is closed before the
				// next one is opened.
				mCameraId = (mCameraId + 1) % mCameraNum;

					closeCamera();

				initCamera(mCameraId);
		}
	}
	

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		Log.d("ChatWindowsActivity", "onCreateContextMenu");
		int msgpro, msgType;

		AdapterView.AdapterContextMenuInfo info;
        // Menus opened from views that are not adapter items carry other info types; those get no
        // items.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.d("ChatWindowsActivity", "bad menuInfo", e);
            return;
        }
        current = info.position;
		// With a header shown, position 0 is the header and gets no menu, and adapter position 3
		// maps to message index 2.
		if (isHeaderShow) {
			if (current == 0) { return; }
			current--;
		}
		mSelectChatMessage = mMessageAdapter.getItem(current);
		msgpro = mSelectChatMessage.getProtocol();
		msgType = mSelectChatMessage.getType();

		// Type 1 messages use the person info as their title; other types use the peer's display
		// name.
		if (1 == msgType) {
			menu.setHeaderTitle(mIBuddyService.queryPersonInfosShow());
			if (0 == msgpro || 2 == msgpro) {

				menu.add(0, 1, 0, R.string.menu_chat_member_clip);
				if (isNewUserName) {
					menu.add(0, 2, 0,
							R.string.menu_chat_member_delete);
				}

				chatMessageSms = mSelectChatMessage.getContent();

			} else if (5 == msgpro) {

                if (isNewUserName)
                {
                    menu.add(0, 2, 0, R.string.menu_chat_member_delete);

    				int msgstate = mSelectChatMessage.getState();
    				int msgFileType = mSelectChatMessage.getFiletype();
    				Log.d("ChatWindowsActivity", "isBuddy::" + isBuddy + ">>>msgstate::" + msgstate + ">>>msgFileType::" + msgFileType);
    				// Resend is offered only to a buddy, for a message in state 4 whose file type
    				// is below 2.
    				if (isBuddy && msgstate == 4 && msgFileType < 2)
    				{
                        menu.add(0, 5, 0, R.string.menu_chat_member_resend);
    				}
                }
			}
		} else {
			menu.setHeaderTitle(mPeerDisplayname);
			if (0 == msgpro || 2 == msgpro) {

				menu.add(0, 1, 0, R.string.menu_chat_member_clip);
				if (isNewUserName) {
					menu.add(0, 2, 0,
							R.string.menu_chat_member_delete);
				}
				chatMessageSms = mSelectChatMessage.getContent();

			} else if (5 == msgpro) {
				if (isNewUserName) {
					menu.add(0, 2, 0,
							R.string.menu_chat_member_delete);
				}
			} else {
				// Protocols other than 0, 2 and 5 leave the menu with only its title.
				return;
			}

			if (isNewUserName)
			{
				if (!isContactsBuddy && !isBuddy)
				{
					menu.add(0, 3, 0, R.string.menu_chat_member_addfriend);
				}



				// The profile action is hidden for phone contacts; adding a friend needs the peer
				// to be neither a contact nor a buddy.
				if (!isContactsBuddy)
				{
					menu.add(0, 4,0,R.string.menu_chat_member_porprate);
				}
			}
		}

	}
	

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (chatMessageSms != null && !"".equals(chatMessageSms)) {
				sendMessage(chatMessageSms, 2);
			} else {
				Toast.makeText(this, R.string.chattextnull, Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			// drop the message from the pending picture upload list
			for (int upidx = 0; upidx < uppiclist.size(); upidx++) {
				// Only type 1 messages are matched, and the counter is decremented together with
				// the list so both stay in step.
				if (mSelectChatMessage.getMsgid() == (Integer)uppiclist.get(upidx).get("MSGID") && mSelectChatMessage.getType() == 1)
				{
					uppiclist.remove(upidx);
					uploadpicnum--;
					break;
				}
			}
			
			// The stored copy is deleted first; the neighbour checks below read the adapter while
			// the selected message is still in it.
			mIChatService.deleteOneChatMessage(mBuddyId, mSelectChatMessage.getMsgid(), mSelectChatMessage.getType());
			// When the last message is deleted, a protocol 6 entry right before it is deleted too,
			// and the session moves to the message before that. For example, with 5 items, current
			// 4 and item 3 of protocol 6, item 3 is removed and the session points to item 2.
			if (current == mMessageAdapter.getCount() - 1) {
				if (mMessageAdapter.getCount() > 2) {
					ChatMessage message1 = mMessageAdapter.getItem(mMessageAdapter.getCount() - 2);
					if (message1.getProtocol() == 6) {
						ChatMessage message = mMessageAdapter.getItem(mMessageAdapter.getCount() - 3);
						mIChatService.deleteOneChatMessage(mBuddyId, message1.getMsgid(), message1.getType());
						mMessageAdapter.remove(message1);
						saveChatSession(message.getMsgid(), message.getType());
					} else {
						saveChatSession(message1.getMsgid(), message1.getType());
					}
				} else if (mMessageAdapter.getCount() > 1) {
					ChatMessage message1 = mMessageAdapter.getItem(mMessageAdapter.getCount() - 2);
					if (message1.getProtocol() == 6) {
						mIChatService.deleteOneChatMessage(mBuddyId, message1.getMsgid(), message1.getType());
						mMessageAdapter.remove(message1);
					} else {
						saveChatSession(message1.getMsgid(), message1.getType());
					}
				}
			} else if (current != 0) {
				ChatMessage message1 = mMessageAdapter.getItem(current - 1);
				ChatMessage message2 = mMessageAdapter.getItem(current + 1);
				if (message1.getProtocol() == 6 && message2.getProtocol() == 6) {
					mIChatService.deleteOneChatMessage(mBuddyId, message1.getMsgid(), message1.getType());
					mMessageAdapter.remove(message1);
				}
			}
			// Playback is stopped if the deleted message is the one playing, using the same key
			// format as currentPlaying.
			if (isplaying && currentPlaying.equals(mSelectChatMessage.getMsgid()+"type" + mSelectChatMessage.getType())) {
				isplaying = false;
				mMediaPlayer.stop();
				currentPlaying = "";
			}

			// The selected message is removed only after neighbours are read, because the indices
			// above are relative to current.
			mMessageAdapter.remove(mSelectChatMessage);
			adapterRefresh(0);
			break;
		case 1:
			ClipboardManager clipmManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipmManager.setText(chatMessageSms);
			break;
		case 3:
			Intent intent = new Intent(this, MemberInviteActivity.class);
			intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mBuddyUserName);
			intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mBuddyNickName);
			startActivityForResult(intent, 3);

			break;
		case 4: {
			String myFriendCode = mBuddyUserName;

			if (isContactsBuddy && !isBuddy) {
				showDialog(1080);
			} else {
				Intent friendProfile = new Intent(this, OtherProfileActivity.class);
				friendProfile.putExtra("username", myFriendCode);
				startActivity(friendProfile);
			}
			break;

		}
		case 5: {
			int attachtype = mSelectChatMessage.getFiletype();
			String filepath =  mSelectChatMessage.getFilepath();
			File upfile = new File(filepath);

			// A resend needs the attachment file to still exist on disk; otherwise only a toast is
			// shown.
			if (!upfile.isFile())
			{
				Toast.makeText(this, this.getString(R.string.chatnofile), Toast.LENGTH_SHORT).show();
				break;
			}

			// pictures go through the upload queue, other files are sent as audio
			if (1 == attachtype) {
				addUploadList(mSelectChatMessage.getMsgid(), mSelectChatMessage.getFilepath());
				DataUploadUtils.uploadData(this,TimeUtils.getCurrentDateTimeForUpload(),"010015","2");
				// The queue is started only when no picture upload is running, so an active upload
				// keeps its place and the new entry waits.
				if (!isuploadingpic) { proUploadPic(); }
			}else {
				doUploadAmr(mSelectChatMessage.getFilepath(), mSelectChatMessage.getFilelength(), mSelectChatMessage.getMsgid());
				DataUploadUtils.uploadData(this,TimeUtils.getCurrentDateTimeForUpload(),"010015","3");
			}
		}
		default:
			break;
		}
		return (super.onContextItemSelected(item));
	}
	
	/**
	 * This runnable is posted to mVideoHandler, and onDestroy removes it from there.
	 */
	Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};


	/**
	 * Starts false, so the options menu treats the chat as text-only until this is set.
	 */
	private boolean isVideo = false;

}
