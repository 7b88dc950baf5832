/*
 * Drives a chat window that can host an audio or video call, and restores or tears down the call
 * views as the emoticon grid closes or the peer ends the call. Flags shared by both methods decide
 * which views come back: isVideo, isConnect and isNewUserName, along with mChatP2PSessionId.
 * chatAvClose acts only for the current buddy. It logs a call-info message, drops pending exit
 * dialogs and clears isConnect. It then picks a teardown path from whichever call view is visible.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import java.util.TimerTask;

public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener,
		PtsWrapper.VideoEventListener, View.OnClickListener, View.OnKeyListener,
		AbsListView.OnScrollListener, View.OnTouchListener {

	private SurfaceView mSurfaceViewNormal;

	private RelativeLayout chat_av_full_view;
	
	private RelativeLayout chat_video_hint;
	
	private LinearLayout chatav_wait;
	
	private LinearLayout chat_video_linear;
	private LinearLayout chat_header_layout_timer;
    RelativeLayout chat_av_waiting_med;
    LinearLayout chat_av_connect_med;
	
	private LinearLayout chat_relative3;
	
	private int textHeight;
	
	private TextView avwaithint;
	
	private ImageView mContactbuddy;
	
	private boolean isShowEmo = false;
	private boolean isNewUserName = true;

	private boolean isVideo = false;
	private boolean isBeClose;
	private boolean isConnect;
	/**
	 * Starts at -1; chatAvClose looks up the session's user name by this id to check whether the
	 * closing peer owns the current session.
	 */
	private int mChatP2PSessionId = -1;

	private String mBuddyUserName;
	private String mBuddyNickName;
	
	private Dialog mVideoDialogExit = null;
	private AlertDialog mVideoDialogAutoExit = null;
	private TimerTask mVideoAutoExitTimerTask;

	/**
	 * Does nothing unless the emoticon grid exists and is shown. When a video call is on and its
	 * hint panel is hidden, it brings back the video panes. Only a connected call also gets the
	 * surface, local preview, media bar and refreshed timer. Without video it restores
	 * chat_relative3.
	 */
	private void hideEmoWindow() {
		final GridView gridview = (GridView) findViewById(R.id.emo_window);
		if (null != gridview && gridview.isShown()) {
			gridview.setVisibility(View.GONE);
			isShowEmo = false;
			if (isVideo && chat_video_hint.getVisibility() == View.GONE) {
				chat_video_linear.setVisibility(View.VISIBLE);
				chat_video_hint.setVisibility(View.VISIBLE);
				if (isConnect) {
                    chat_av_waiting_med.setVisibility(View.GONE);
                    if (mSurfaceViewNormal != null) {
                        mSurfaceViewNormal.setVisibility(View.VISIBLE);
                    }
                    showLocalImageView(true);
                    
                    chat_av_connect_med.setVisibility(View.VISIBLE);
                    if (chat_header_layout_timer != null) {
                        setVideoTime();
                        chat_header_layout_timer.setVisibility(View.VISIBLE);
                    }
                }
			}  else if (!isVideo){
				if(chat_relative3 != null) {
					chat_relative3.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Ignores any pname other than mBuddyUserName. When isNewUserName is false it skips all
	 * bookkeeping and just calls closeChatSession(true).
	 */
	private void chatAvClose(String pname) {
		Log.d("ChatWindowsActivity", "chatAvClose ...");

		if (mBuddyUserName != null && mBuddyUserName.equals(pname)) {
			if (isNewUserName) {
				isBeClose = true;

				// The text depends on isConnect: call over when connected, cancelled otherwise.
				// The flag must be read here before it is cleared further down.
				if (isConnect) {// 通话中，通话结束
					String videoclose = getString(R.string.chatcallbeover);
					addCallInfoMsg2List(String.format(videoclose, getShowNick(mBuddyNickName)), 2);
				} else {// 对话中取消
					String videocancel = getString(R.string.chatcallbecanceled);
					addCallInfoMsg2List(String.format(videocancel, getShowNick(mBuddyNickName)), 2);
				}

				// The timer task is cancelled with the dialog so the auto-exit cannot run after
				// the call is already closed.
				if (mVideoDialogAutoExit != null && mVideoDialogAutoExit.isShowing()) {
					mVideoDialogAutoExit.dismiss();
					mVideoAutoExitTimerTask.cancel();
				}

				if (null != mVideoDialogExit) {
					Log
							.i("ChatWindowsActivity", "==> mVideoDialogExit is exist");
					// Dialog 1043 is removed from the activity's managed dialogs and the reference
					// nulled, so a later exit prompt is built fresh.
					removeDialog(1043);
					mVideoDialogExit = null;
				}

				isConnect = false;

				// Checks run in order: the wait panel closes with true; the full-screen view first
				// leaves full screen via onClickBuddyVideo; a shown hint calls startOrStopV; a
				// gone hint resets like full screen but without the exit step; anything else
				// closes with true.
				if (SessionManager.getUserName(mChatP2PSessionId) != null
						&& SessionManager.getUserName(
								mChatP2PSessionId).equals(pname)) { 
					Log.i("ChatWindowsActivity", "==> peer closed session!!!");

					if (null != chatav_wait && chatav_wait.getVisibility() == View.VISIBLE) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait1111111");
						closeChatSession(true);
					} else if (null != chat_av_full_view && chat_av_full_view.getVisibility() == View.VISIBLE) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait222222222");
						onClickBuddyVideo();
						closeChatSession(false);
						mContactbuddy.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_video));
						if (chat_relative3 != null) {
							chat_relative3.setVisibility(View.VISIBLE);
						}
						// Height 0 with fill-parent width collapses the avwaithint view while
						// keeping it in the layout.
						textHeight = 0;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, textHeight);
						avwaithint.setLayoutParams(params);
						clearSurface();
						chat_video_hint.setVisibility(View.GONE);
						chat_video_linear.setVisibility(View.GONE);
					} else if (null != chat_video_hint && chat_video_hint.isShown()) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait33333333333");
						startOrStopV();
					} else if(null != chat_video_hint && chat_video_hint.getVisibility() == View.GONE) {
						Log.i("ChatWindowsActivity", ">>>chatav_wait44444444");
						closeChatSession(false);
						mContactbuddy.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_video));
						textHeight = 0;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, textHeight);
						avwaithint.setLayoutParams(params);
						clearSurface();
						chat_video_hint.setVisibility(View.GONE);
						chat_video_linear.setVisibility(View.GONE);
					}else {
						Log.i("ChatWindowsActivity", "other close av...");
                        closeChatSession(true);
					}
				} else if (isVideo && mBuddyUserName.equals(pname)) {
					closeChatSession(true);
				}

			} else {
				closeChatSession(true);
			}
		}
	}
}
