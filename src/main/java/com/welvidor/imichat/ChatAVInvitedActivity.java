/*
 * Shows an incoming call invitation, either for a group chat or for a one-to-one chat, and carries
 * the user's answer through SessionManager and PtsWrapper. onCreate reads a boolean extra to pick
 * the case, stores the current P2P session id in mChatP2PSessionId, and shows dialog 1201 (group)
 * or 1200 (one-to-one). On accept, if a P2P session still exists, any open chatroom session is
 * closed first. A video call then sets status 5 and waits behind progress dialog 1049 for the
 * AV_CLOSE_RELAY_CALL broadcast, which opens the chat window; other cases open the window at once.
 * Deny and cancel reject the call and stop the session; mChatP2PSessionId becomes -1 once the
 * invite is handled, and later steps test for that.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.welvidor.imichat.entity.Chatroom;
import com.welvidor.imichat.protocol.GroupchatInvitationInfo;
import com.welvidor.imichat.protocol.InvitationInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

public class ChatAVInvitedActivity extends Activity {
	private static final String		TAG=	"ChatAVInvitedActivity";
	
	/**
	 * Read once in onCreate; the cancel handler of dialog 1049 also uses it to choose between the
	 * group and the one-to-one reject call.
	 */
	boolean isGroup = false;
    /**
     * Group payload, set in onCreate only when isGroup is true; the handlers of dialog 1201 and
     * the group branch of dialog 1049 read its host id and sid.
     */
    GroupchatInvitationInfo mGroupchatInvitationInfo;
    /**
     * Holds whichever invite AlertDialog (1200 or 1201) onCreateDialog built last.
     */
    AlertDialog mDialogInvitedWaiting;
    
	/**
	 * Used by dialog 1201 to turn the host username into a buddy display name.
	 */
	private BuddyService mIBuddyService;
	/**
	 * One-to-one payload; dialog 1200's buttons and the receiver's non-group branch read the peer
	 * username, peer nickname and PTS sid from it.
	 */
	InvitationInfo			mInvitationInfo;
	
	/**
	 * Copy of SessionManager.getCurrentP2PSession() taken when an invite dialog is shown; -1 marks
	 * the invite as handled, and onPause and the receiver both test for it.
	 */
	int						mChatP2PSessionId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_av_invited);
		
		// 注册广播接收器
		IntentFilter invitedFilter = new IntentFilter();
		invitedFilter.addAction("com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL");
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// this activity.
		SystemUtils.registerReceiver(this, mInvitedReceiver, invitedFilter);

		mIBuddyService = BuddyService.getInstance(this);
		mInvitationInfo = null;
        mGroupchatInvitationInfo = null;
        Intent intent = getIntent();
        // Defaults to false, so an intent without this extra is handled as a one-to-one invite.
        isGroup = intent.getBooleanExtra("com.welvidor.imichat.intent.extra.EXTRA_IS_GROUP_INVITE", false);
        // With no payload extra, no dialog is shown and mChatP2PSessionId keeps its int default of
        // 0, not -1.
        if( isGroup) {
            mGroupchatInvitationInfo = (GroupchatInvitationInfo) intent.getParcelableExtra("com.welvidor.imichat.intent.extra.GROUP_INVITE_DATA");
            if (mGroupchatInvitationInfo != null) {
                Log.d(TAG, " mGroupchatInvitationInfo!=null start DIALOG_CALL_INVITED dialog");
                // Stored before showDialog, because building dialog 1201 and its handlers use this
                // id.
                mChatP2PSessionId = SessionManager.getCurrentP2PSession();
                showDialog(1201);
            }
        } else {
            // The one-to-one payload is read as Serializable while the group payload is read as
            // Parcelable, so senders must put each one the same way.
            mInvitationInfo = (InvitationInfo) intent.getSerializableExtra("com.welvidor.imichat.intent.extra.CHAT_INVITE_DATA");
            if (mInvitationInfo != null) {
                Log.d(TAG, " mInvitationInfo!=null start DIALOG_CALL_INVITED dialog");
                mChatP2PSessionId = SessionManager.getCurrentP2PSession();
                // Dialog 1200's message is built from mChatP2PSessionId, so it must be set before
                // this call.
                showDialog(1200);
            }
        }
	}
    
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mInvitedReceiver);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs only when the activity is finishing with the invite still unhandled; removing
		// dialog 1200 dismisses it and drops it from the managed-dialog cache.
		if(isFinishing() && mChatP2PSessionId != -1) {
			mChatP2PSessionId = -1;
			removeDialog(1200);
		}
	}

	// 广播接收器
	private BroadcastReceiver mInvitedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(getLocalClassName(), intent.toString());
			String action = intent.getAction();

			if ("com.welvidor.imichat.intent.action.AV_CLOSE_RELAY_CALL".equals(action)) {
			    // Acts only while this activity's session is in status 5, which the accept
			    // handlers set just before showing dialog 1049; for a handled (-1) session or any
			    // other status, the broadcast is ignored.
			    if( mChatP2PSessionId ==-1 || SessionManager.getStatus(mChatP2PSessionId)!=5) return;
			    
			    // The relay wait is over, so the progress dialog is dropped.
			    removeDialog(1049);
			    
			    mGroupchatInvitationInfo = null;
                // Re-reads the group payload from the launching intent, not from isGroup; a
                // one-to-one intent has no such extra and falls to the else branch.
                mGroupchatInvitationInfo = (GroupchatInvitationInfo) getIntent().getParcelableExtra("com.welvidor.imichat.intent.extra.GROUP_INVITE_DATA");
                
                if(mGroupchatInvitationInfo!=null) {
                    Log.d(TAG, " mGroupchatInvitationInfo!=null start DIALOG_CALL_INVITED dialog in BroadcastReceiver()");
                    // Refreshed so the setStatus call below targets the current P2P session.
                    mChatP2PSessionId = SessionManager.getCurrentP2PSession();
                    
                    // Same chatroom setup as the audio branch of dialog 1201: id from the sid,
                    // name from the host username, count 2, max count 15, type 1.
                    Chatroom mChatroom = new Chatroom();
                    mChatroom.setId(mGroupchatInvitationInfo.getSid());
                    mChatroom.setName(mGroupchatInvitationInfo.getHostid());
                    Log.d(TAG, "trace_tag hostid = " + mGroupchatInvitationInfo.getHostid());
                    
                    String nickname;
                    // -1 means the host is not a buddy, so the raw username is used; for example,
                    // host "alice" with no buddy entry gives the nickname "alice".
                    int m_id = BuddyService.getInstance(ChatAVInvitedActivity.this).getBuddyIdByUsername(mGroupchatInvitationInfo.getHostid());
                    if( -1 == m_id) {
                        nickname = mGroupchatInvitationInfo.getHostid();
                    } else {
                        nickname = BuddyService.getInstance(ChatAVInvitedActivity.this).queryBuddyInfosShow(
                                m_id);
                    }
                    Log.d(TAG, "trace_tag nickname = " + nickname);
                    mChatroom.setNickName(nickname);
                    mChatroom.setCount(2);
                    mChatroom.setMaxCount(15);
                    mChatroom.setType(1);
                    
                    Log.d(TAG, "trace_tag in DIALOG_CALL_GROUP_INVITED_WAITING.OnChildClickListener()");
                    Intent intent_groupchat = new Intent(ChatAVInvitedActivity.this, GroupChatWindowsActivity.class);
                    intent_groupchat.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA", mChatroom);
                    startActivity(intent_groupchat);
                    
                    Log.d(TAG, "PtsWrapper.acceptGroupChatSession("+mGroupchatInvitationInfo.getHostid() + "," + mGroupchatInvitationInfo.getSid() + ");");
                    // Status is set to 1 only after the group chat window has been started.
                    SessionManager.setStatus(ChatAVInvitedActivity.this.mChatP2PSessionId, 1);
                }else {
                    Log.d(TAG, " mGroupchatInvitationInfo!=null start DIALOG_CALL_INVITED dialog in BroadcastReceiver()");
                    // Extras and flags match dialog 1200's audio accept path: video flag true, AV
                    // type 1, PTS sid, local session id, and the peer's user and nick names.
                    Intent intentNew = new Intent(context, ChatWindowsActivity.class);
                    intentNew.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
                    intentNew.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE",
                            1);
                    intentNew.putExtra("com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID",
                            mInvitationInfo.getSid());
                    intentNew.putExtra("com.welvidor.imichat.intent.extra.CHAT_SESSION_ID",
                            mChatP2PSessionId);
                    intentNew.putExtra("com.welvidor.imichat.intent.extra.USER_NAME",
                            mInvitationInfo.getPeerUsername());
                    intentNew.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME",
                            mInvitationInfo.getPeerNickname());
                    intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentNew);
                    
                    // Same status 6 that dialog 1200 sets when it opens ChatWindowsActivity
                    // directly.
                    SessionManager.setStatus(mChatP2PSessionId,
                            6);
                }
			    // Set to -1 before finish, so onPause skips its cleanup and any repeated broadcast
			    // returns at the guard above.
			    mChatP2PSessionId = -1;
			    
			    finish();
				return;
			}
		}
	};


	/**
	 * Called by showDialog for each id until removeDialog drops it, so a dialog's message is fixed
	 * when it is first built; an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		ProgressDialog mProgressDialog;
		switch(id) {
		case 1201:
            	// Same lookup rule as the receiver: a -1 buddy id falls back to the host username.
            	int m_hostid = mIBuddyService.getBuddyIdByUsername(mGroupchatInvitationInfo.getHostid());
            	String m_strBuddyName;
            	if( -1 == m_hostid) {
            		m_strBuddyName = mGroupchatInvitationInfo.getHostid();
            	} else {
            		m_strBuddyName = mIBuddyService.queryBuddyInfosShow(m_hostid);
            	}
            Log.i(TAG, " m_hostid = " + m_hostid);
            Log.i(TAG, " mIBuddyService.queryBuddyInfosShow(m_hostid) = " + m_strBuddyName);
		    
            mDialogInvitedWaiting = new AlertDialog.Builder(ChatAVInvitedActivity.this)
            .setTitle(getString(R.string.dialog_title_call_invited))
            .setMessage(String.format(getString(R.string.dialog_msg_groupchat_call_invited), m_strBuddyName))
            .setPositiveButton(getString(R.string.dialog_btn_accept), new DialogInterface.OnClickListener() {
                // Reads the P2P session fresh instead of using the stored id; -1 here means the
                // inviter has already ended the call.
                public void onClick(DialogInterface dialog, int whichtype) {
                    Log.d(TAG, "case Globals.DIALOG_CALL_GROUP_INVITED_WAITING-------");
                    int chatID = SessionManager.getCurrentP2PSession();
                    // Clears only the static MainActivity field; this activity's own
                    // mGroupchatInvitationInfo stays set and is still read below.
                    cleanGroupchatInvitationInfo();
                    if(chatID != -1) {
                        Log.d(TAG, "case Globals.DIALOG_CALL_GROUP_INVITED_WAITING-------0");
                        // An unfinished chatroom session is closed through PtsWrapper and marked
                        // status 3 before the new call goes ahead.
                        if(SessionManager.hasChatroomSession()) {// 即有session没有处理完，要先关闭
                            Log.d(TAG, "case Globals.DIALOG_CALL_GROUP_INVITED_WAITING-------1");
                            PtsWrapper.closeSession(SessionManager.getUserName(SessionManager.getCurrentChatroomSession()));
                            SessionManager.setStatus(SessionManager.getCurrentChatroomSession(), 3);									
                        }
                        // Video waits for the relay: status 5 plus the progress dialog keep the
                        // activity open until the broadcast or a cancel.
                        if(SessionManager.isCurrentChatroomTypeVideo()) {
                        	//Video group chat
                            Log.d(TAG, "case Globals.DIALOG_CALL_GROUP_INVITED_WAITING-------2" + mChatP2PSessionId);
                            SessionManager.setStatus(
                                    mChatP2PSessionId,
                                    5);
                            showDialog(1049);
                        } else {
                        	//Audio group chat
                            Log.d(TAG, "case Globals.DIALOG_CALL_GROUP_INVITED_WAITING-------3");
                            // Audio does not wait; the group chat window opens at once and the
                            // activity finishes.
                            Chatroom mChatroom = new Chatroom();
                            mChatroom.setId(mGroupchatInvitationInfo.getSid());
                            mChatroom.setName(mGroupchatInvitationInfo.getHostid());
                            Log.d(TAG, "trace_tag hostid = " + mGroupchatInvitationInfo.getHostid());
                            String nickname;
                            int m_id = BuddyService.getInstance(ChatAVInvitedActivity.this).getBuddyIdByUsername(mGroupchatInvitationInfo.getHostid());
                            if( -1 == m_id) {
                                nickname = mGroupchatInvitationInfo.getHostid();
                            } else {
                                nickname = BuddyService.getInstance(ChatAVInvitedActivity.this).queryBuddyInfosShow(
                                        m_id);
                            }
                            Log.d(TAG, "trace_tag m_id = " + m_id);
                            Log.d(TAG, "trace_tag nickname = " + nickname);
                            mChatroom.setNickName(nickname);
                            mChatroom.setCount(2);
                            mChatroom.setMaxCount(15);
                            mChatroom.setType(1);
                            Log.d(TAG, "trace_tag in DIALOG_CALL_GROUP_INVITED_WAITING.OnChildClickListener()");
                            Intent intent = new Intent(ChatAVInvitedActivity.this, GroupChatWindowsActivity.class);
                            intent.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA", mChatroom);
                            startActivity(intent);
                            Log.d(TAG, "PtsWrapper.acceptGroupChatSession("+mGroupchatInvitationInfo.getHostid()+ "," +mGroupchatInvitationInfo.getSid() + ");");
                            
                            // Marked as handled before finish, so onPause does nothing further.
                            mChatP2PSessionId = -1;
                            finish();
                        }
                    }
                    else
                    {
    		            // 已经与对方结束语音聊天
        	            SessionManager.stopChatSession(mChatP2PSessionId);
        	            mChatP2PSessionId = -1;
        	            
                        // The session is stopped by its stored id and SessionManager's chat state
                        // is cleared; then the user is told the other side left.
                        SessionManager.clearChatSession();
                        Toast.makeText(ChatAVInvitedActivity.this, R.string.message_prompt_chatroom_other_exit, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            })
            .setNegativeButton(getString(R.string.dialog_btn_deny), new DialogInterface.OnClickListener() {
                // Deny sends a group rejection with code 2 and stops the stored session only while
                // a P2P session exists; otherwise it just clears the chat state. Both paths
                // finish.
                public void onClick(DialogInterface dialog, int which) {
                    int chatID = SessionManager.getCurrentP2PSession();
                    cleanGroupchatInvitationInfo();
                    dialog.dismiss();
                    if(chatID != -1) {
                        PtsWrapper.rejectGroupChatSession(mGroupchatInvitationInfo.getHostid(), mGroupchatInvitationInfo.getSid(), 2);
                        // 已经与对方结束语音聊天
                        SessionManager.stopChatSession(mChatP2PSessionId);
                        mChatP2PSessionId = -1;
                    }else {
                        SessionManager.clearChatSession();
                    }
                    finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back or outside cancel does exactly what Deny does, so the inviter also gets a
                // rejection.
                public void onCancel(DialogInterface dialog) {
                    int chatID = SessionManager.getCurrentP2PSession();
                    cleanGroupchatInvitationInfo();
                    dialog.dismiss();
                    if(chatID != -1) {
                        PtsWrapper.rejectGroupChatSession(mGroupchatInvitationInfo.getHostid(), mGroupchatInvitationInfo.getSid(), 2);
                        // 已经与对方结束语音聊天
                        SessionManager.stopChatSession(mChatP2PSessionId);
                        mChatP2PSessionId = -1;
                    }else {
                        SessionManager.clearChatSession();
                    }
                    finish();
                }
            })
            .create();
            dialog = mDialogInvitedWaiting;
            break;
		case 1049:
			// Indeterminate and cancelable, so the user can leave the status-5 wait; the broadcast
			// receiver removes it when the relay completes.
			mProgressDialog = new ProgressDialog(this);
			dialog = mProgressDialog;
			mProgressDialog.setMessage(getString(R.string.apply_send_progress));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.i(TAG,"DIALOG_CONNECT_WAITING onCancel...");
					int chatID = SessionManager.getCurrentP2PSession();
					// isGroup chooses the reject call: group uses rejectGroupChatSession with code
					// 2, one-to-one uses rejectSession with false.
					if(chatID != -1 && isGroup) {
						PtsWrapper.rejectGroupChatSession(mGroupchatInvitationInfo.getHostid(), mGroupchatInvitationInfo.getSid(), 2);
						SessionManager.stopChatSession(mChatP2PSessionId);
						mChatP2PSessionId = -1;
					}else if(chatID != -1) {
						PtsWrapper.rejectSession(mInvitationInfo.getPeerUsername(), mInvitationInfo.getSid(), false);
						SessionManager.stopChatSession(mChatP2PSessionId);
						mChatP2PSessionId = -1;
					}else {
						SessionManager.clearChatSession();
					}
					// Removed instead of only dismissed, so a later showDialog(1049) rebuilds it.
					removeDialog(1049);
					finish();
				}
			});
			break;
		case 1200:
			Log.i(TAG,"362 ActionCode.RECEIVER_OFF_VIDEOCHAT");
            // The caller name comes from SessionManager through
            // getBuddyDisplayName(mChatP2PSessionId), not from mInvitationInfo.
            mDialogInvitedWaiting = new AlertDialog.Builder(ChatAVInvitedActivity.this)
	        .setTitle(getString(R.string.dialog_title_call_invited))
	        .setMessage(String.format(getString(R.string.dialog_msg_call_invited), getBuddyDisplayName(mChatP2PSessionId)))
	        .setPositiveButton(getString(R.string.dialog_btn_accept), new DialogInterface.OnClickListener() {
      		    public void onClick(DialogInterface dialog, int whichtype) {
      		    	// A fresh check; -1 means the caller hung up while the dialog was open.
      		    	int chatID = SessionManager.getCurrentP2PSession();
      		    	if(chatID != -1) {
     					//先检查是否有语音聊天session
						if(SessionManager.hasChatroomSession()) {// 即有session没有处理完，要先关闭
							PtsWrapper.closeSession(SessionManager.getUserName(SessionManager.getCurrentChatroomSession()));
							SessionManager.setStatus(SessionManager.getCurrentChatroomSession(), 3);									
						}
	      		    	//是否是点对点视频聊天，两对方通话
	      		    	if(SessionManager.isCurrentChatroomTypeVideo()) {						
							// 处理点对点视频聊天
      		    			SessionManager.setStatus(mChatP2PSessionId, 5);
							showDialog(1049);
	      		    	} else {
	      		    		// 进入ChatWindow
		    		    	Intent intent = new Intent(ChatAVInvitedActivity.this, ChatWindowsActivity.class);
		    		    	intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
		    		    	intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_PTS_SESSION_ID", mInvitationInfo.getSid());
		    		    	intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_SESSION_ID", mChatP2PSessionId);
	 					    intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 1);
	 					    intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mInvitationInfo.getPeerUsername());
	 					    intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mInvitationInfo.getPeerNickname());
	 					    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		    	startActivity(intent);
		    		    	// Status 6 is written before the id is cleared, because after the next
		    		    	// line the stored id would be -1.
		    		    	SessionManager.setStatus(mChatP2PSessionId, 6);
		    		    	mChatP2PSessionId = -1;	
		    		    	ChatAVInvitedActivity.this.finish();
	      		    	}
      		    	} else {
      		    		// Caller already gone: clear the chat state, mark the invite handled, and
      		    		// show the chat_other_cancel toast.
      		    		SessionManager.clearChatSession();
      		    		mChatP2PSessionId = -1;
       			    	Toast.makeText(ChatAVInvitedActivity.this, R.string.chat_other_cancel, Toast.LENGTH_SHORT).show();
      		    		ChatAVInvitedActivity.this.finish();
      		    	}
    		    }
    		}).setNegativeButton(getString(R.string.dialog_btn_deny), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    		    	int chatID = SessionManager.getCurrentP2PSession();
					if(chatID != -1) {
						// Before rejecting, an upload record is sent with the current upload
						// timestamp in both time arguments.
						DataUploadUtils.uploadData(ChatAVInvitedActivity.this,TimeUtils.getCurrentDateTimeForUpload(), 
								"010009", 
								TimeUtils.getCurrentDateTimeForUpload());
						Log.i(TAG,"363 ActionCode.RECEIVER_OFF_VIDEOCHAT");
						PtsWrapper.rejectSession(mInvitationInfo.getPeerUsername(), mInvitationInfo.getSid(), false);
						SessionManager.stopChatSession(mChatP2PSessionId);
						mChatP2PSessionId = -1;
					}else {
						SessionManager.clearChatSession();
					}
    		    	ChatAVInvitedActivity.this.finish();
    		    }
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
    				// Cancel mirrors Deny, including the upload record and the one-to-one
    				// rejection.
    				dialog.dismiss();
    		    	int chatID = SessionManager.getCurrentP2PSession();
					if(chatID != -1) {
						DataUploadUtils.uploadData(ChatAVInvitedActivity.this,TimeUtils.getCurrentDateTimeForUpload(), 
								"010009", 
								TimeUtils.getCurrentDateTimeForUpload());
						Log.i(TAG,"388 ActionCode.RECEIVER_OFF_VIDEOCHAT");
						PtsWrapper.rejectSession(mInvitationInfo.getPeerUsername(), mInvitationInfo.getSid(), false);
						SessionManager.stopChatSession(mChatP2PSessionId);
						mChatP2PSessionId = -1;
					}else {
						SessionManager.clearChatSession();
					}
    		    	ChatAVInvitedActivity.this.finish();
				}
			}).create();
			
			dialog = mDialogInvitedWaiting;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Returns null for -1. Otherwise it returns the session's nickname passed through
	 * PhoneUtils.formatMobileNumber, or the username when the nickname is null or empty; for
	 * example, an empty nickname with username "bob" gives "bob".
	 */
	private String getBuddyDisplayName(int chatP2PSid) {
		boolean checkName = false;
		String result = null;
    	if(chatP2PSid != -1) {
    		String name = SessionManager.getUserName(chatP2PSid);
            if(checkName) {
                result.equals("");
            }
            String nickname = SessionManager.getNickName(chatP2PSid);
            if(nickname != null && !nickname.equals("")) {
            	nickname = PhoneUtils.formatMobileNumber(nickname);
            	result = nickname;
            } else {
            	result = name;
            }
    	}
		return result;
	}	
	
    /**
     * Resets the static invitation held by MainActivity; the caller still holds its own copy in
     * mGroupchatInvitationInfo.
     */
    private void cleanGroupchatInvitationInfo(){
        Log.d(TAG,"cleanGroupchatInvitationInfo()-------mGroupchatInvitationInfo = null");
        MainActivity.mGroupchatInvitationInfo = null; 
    }
}
