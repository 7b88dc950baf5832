/*
 * Holds the view references and flags of a chat screen, plus main-thread handlers that other code
 * sends messages to in order to update it. screenSizeHandler shows or hides the video panel,
 * emoticon grid and input row according to the isVideo, isShowEmo and isConnect flags, so those
 * flags must be set before a message is sent. The two progress handlers take a message id in what
 * and a percentage in arg1. Each finds the matching adapter item, stores the clamped percentage on
 * it, then moves the item to the adapter's end and refreshes. The volume handler maps a sound
 * level in arg1 to one of five indicator images.
 */
package com.welvidor.imichat;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;

public class ChatWindowsActivity extends ListActivity implements SurfaceHolder.Callback,
		AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {
	private SurfaceView mSurfaceViewNormal;
	/**
	 * isVideo, isShowEmo and isConnect are read by screenSizeHandler to decide which areas to
	 * show, and its case 2 resets isShowEmo to false.
	 */
	private boolean isVideo = false;
	private RelativeLayout chat_av_full_view;
	private GridView gridView;
	private LinearLayout chat_video_linear;
	private RelativeLayout chat_video_hint;
	private LinearLayout chat_header_layout_timer;
	private boolean isShowEmo = false;
	private LinearLayout chat_relative3;
	private boolean isConnect;
	RelativeLayout chat_av_waiting_med;
	LinearLayout chat_av_connect_med;
	private Handler mHandler;
	// 1: show the video or input area again, 2: hide it along with the emoticon grid
	private Handler screenSizeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (isVideo && !isShowEmo && chat_video_hint != null) {
					// The video area is restored only when the full-screen video view is absent or
					// gone, so it never appears on top of that view.
					if (chat_av_full_view == null || chat_av_full_view.getVisibility() == View.GONE) {
						chat_video_linear.setVisibility(View.VISIBLE);
						chat_video_hint.setVisibility(View.VISIBLE);
						// On a connected call the waiting view is swapped for the live surface,
						// the local preview and the call timer; setVideoTime runs before the timer
						// row becomes visible.
						if (isConnect) {
							chat_av_waiting_med.setVisibility(View.GONE);
							if(mSurfaceViewNormal!=null)
							mSurfaceViewNormal.setVisibility(View.VISIBLE);
							showLocalImageView(true);
							chat_av_connect_med.setVisibility(View.VISIBLE);
							if(chat_header_layout_timer != null){
								setVideoTime();
								chat_header_layout_timer.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				if (!isShowEmo && !isVideo && chat_relative3 != null) {
					chat_relative3.setVisibility(View.VISIBLE);
				}

				break;
			case 2:
				if (isVideo && chat_video_hint != null && chat_video_hint.getVisibility() == View.VISIBLE) {
					chat_video_linear.setVisibility(View.GONE);
					chat_video_hint.setVisibility(View.GONE);
				}
				isShowEmo = false;
				if (gridView != null)
				gridView.setVisibility(View.GONE);
				// The input row is hidden 100 ms later through mHandler, which must already be set
				// or this throws; only a row that is currently visible is scheduled.
				if (chat_relative3 != null && chat_relative3.getVisibility() == View.VISIBLE) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							chat_relative3.setVisibility(View.GONE);
						}
					}, 100);
				}
				break;
			}
		};
	};
	private String mBuddyUserName;
	private ChatMessageList2Adapter mMessageAdapter;

	private Handler DownImagePerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what carries the message id and arg1 the percentage; values above 100 are clamped,
			// so an arg1 of 130 is stored as 100.
			int mId = msg.what;
			int per = msg.arg1;
			if (per > 100) {
				per = 100;
			}
			int position = -1;
			// Scans from the start and takes the first item with this id and type 2; downloads
			// record their progress in data1.
			for (int i = 0; i < mMessageAdapter.getCount(); i++) {
				if (mId == mMessageAdapter.getItem(i).getMsgid() && 2 == mMessageAdapter.getItem(i).getType()) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				Log.d("ChatWindowsActivity", ">>>chatMessage has downloaded per" + per);
				ChatMessage cm = mMessageAdapter.getItem(position);
				cm.setData1(per);
				// The item is removed via deleteMesssage and appended again before
				// adapterRefresh(2), so the updated item ends up last in the adapter.
				deleteMesssage(mBuddyUserName, mId, 2);
				mMessageAdapter.add(cm);
				adapterRefresh(2);
			}
		};
	};
	private Handler UpImagePerHandler = new Handler() {
		public void handleMessage(Message msg) {
			int mId = msg.what;
			int per = msg.arg1;
			if (per > 100) {
				per = 100;
			}
			int position = -1;
			// Scans from the end, so when several type 1 items share this id, the newest matching
			// upload is the one updated, in data2.
			for (int i = mMessageAdapter.getCount() - 1; i >= 0; i--) {
				if (mId == mMessageAdapter.getItem(i).getMsgid() && 1 == mMessageAdapter.getItem(i).getType()) {
					position = i;
					break;
				}
			}

			if (position != -1) {
				Log.d("ChatWindowsActivity", ">>>chatMessage has uploaded per" + per);
				ChatMessage cm = mMessageAdapter.getItem(position);
				cm.setData2(per);
				deleteMesssage(mBuddyUserName, mId, 1);
				mMessageAdapter.add(cm);
				adapterRefresh(1);
			}
		};
	};
	private ImageView soundvolumn;
	int timerlast = 60000;
	// Picks the volume indicator image from the recorded sound level
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int svalue = msg.arg1;
				// Levels up to 2800 show volume2; for example, 2920 falls in the band above 2900
				// up to 2950 and shows volume4, and anything above 3000 shows volume6.
				if (svalue <= 2800) {
					soundvolumn.setImageResource(R.drawable.volume2);
				} else if (svalue > 2800 && svalue <= 2900) {
					soundvolumn.setImageResource(R.drawable.volume3);
				} else if (svalue > 2900 && svalue <= 2950) {
					soundvolumn.setImageResource(R.drawable.volume4);
				} else if (svalue > 2950 && svalue <= 3000) {
					soundvolumn.setImageResource(R.drawable.volume5);
				} else if (svalue > 3000) {
					soundvolumn.setImageResource(R.drawable.volume6);
				}
				break;
			}
		}
	};
	int current = 0;

}
