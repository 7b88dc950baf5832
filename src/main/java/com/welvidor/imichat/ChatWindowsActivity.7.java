package com.welvidor.imichat;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.adapter.EmotionAapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;
import java.util.Timer;
import java.util.TimerTask;

public class ChatWindowsActivity extends ListActivity implements 
		SurfaceHolder.Callback, AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener,
		PtsWrapper.VideoEventListener, View.OnClickListener, View.OnKeyListener,
		AbsListView.OnScrollListener, View.OnTouchListener {


	private ChatMessageList2Adapter mMessageAdapter;
	private EditText textView;
	private ListView mList;

	private TextView mInputState;
	private Button mSendView;
	private ImageView mSmileView;
	private ImageView mQuickDel;

	private ImageView mContactbuddy;
	private ImageButton mTakePhoto;
	private ImageButton mSelectPic;
	private TextView nickView;
	private ImageView portrate;
	private GridView gridView;
	private InputMethodManager imm;

	private TextView chat_audio;
	private ImageView chat_audioimg;
	private TextView chat_audio_show;
	private RelativeLayout chat_audio_hint;
	private RelativeLayout chat_textview;
	private RelativeLayout chat_video_hint; 

	
	private Bitmap mLocalRGB;
	
	private boolean isShowEmo = false;
	private LinearLayout chat_relative3;
	private LinearLayout chatav_wait;	//等待
	LinearLayout chat_av_connect_med;	//连接成功 
	RelativeLayout chat_av_waiting_med; //点击摄像	
	private RelativeLayout chat_av_full_view;
	private LinearLayout chat_video_linear;
	private LinearLayout chat_header_layout_timer;

	private boolean isOnLine = false;

	private boolean isNewUserName = true;

	private boolean isContactsBuddy = false;

	private boolean isBuddy = false;

	private String mBuddyUserName;
	private String mBuddyNickName;
	private boolean isInput = false;
	private boolean isTranscriptMode = true;
	private boolean isVideo = false;

	private boolean isVideoClick = false;

	private boolean clickable = true;

	private boolean isBeClose = false;

	private int clickTime;

	private Timer clickTimer;

	private String currentPlaying = "";

	private Timer mAnimTextTimer;

	private long connectTime = 0;

	private LinearLayout audio_image;
	
	
	private ImageView mImageViewLocal;
	private SurfaceView mSurfaceViewNormal;
	private SurfaceView mSurfaceViewFull;
	private SurfaceView mSurfaceViewBuddy;
	private SurfaceView mSurfacePreview;
	private SurfaceHolder mSurfaceHolder;

	/** 动话变化的Timer */
	private Timer mAniTimer;
	private Timer mVideoTimer;
	/** 通话中 */
	private boolean isConnect;
	/** 输入类型 */
	private int inputType = 0;
	
	private Handler mVideoHandler;

	private Runnable mVideoAutoExitCheckRunnable;
	
	/** 声音播放动画图片 */
	private AnimationDrawable mAnim;
	
	/** 声音播放动画定时器 */
	private AniTimerTask mAniTimerTask;
	
	/** 视频界面类型转换的定时器 */
	private Timer mVideoShowtimer;

	/** 声音播放状态变量 */
	private boolean isplaying = false;
	private Timer muperrTmr = null;

	Runnable mUpdateTimer = new Runnable() {
		@Override
		public void run() {
			updateTimerView();
		}
	};

	private void drawChatWindow() {
		Log.i("ChatWindowsActivity", "drawChatWindow.");

		stopOutAnimation();
		chat_av_full_view.setVisibility(View.GONE);
		chat_textview.setVisibility(View.VISIBLE);
		chatav_wait.setVisibility(View.GONE);
		mList.setOnScrollListener(this);
		mList.setOnCreateContextMenuListener(this);
		mList.setOnItemClickListener(this);
		portrate = (ImageView) findViewById(R.id.chat_protrate);
		nickView = (TextView) findViewById(R.id.chat_nick);
		nickView.setText(getShowNick(mBuddyNickName));
		mInputState = (TextView) findViewById(R.id.message_inputstate);
		portrate.setBackgroundResource(R.drawable.app_icon);
		if (isOnLine) {
			mInputState.setText(R.string.chatonline);
		} else {
			mInputState.setText(R.string.chatoffline);
		}

		textView = (EditText) findViewById(R.id.message_input);
		textView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 焦点
				imm.showSoftInput(textView, 0);
				// 自动滚动到底部
				mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				isTranscriptMode = true;
			}
		});

		
		textView.addTextChangedListener(new Watcher());
		

		mSmileView = (ImageView) findViewById(R.id.chat_smile_button);
		mQuickDel = (ImageView) findViewById(R.id.chatmessage_del);
		mContactbuddy = (ImageView) findViewById(R.id.chat_video);
		if (isContactsBuddy && !isBuddy) {
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.chat_member_recom));
		}else{
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.chat_video));
		}
		gridView = (GridView) this.findViewById(R.id.emo_window);
		gridView.setAdapter(new EmotionAapter(this));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				
				int curpos = textView.getSelectionStart();
				textView.getText().insert(curpos, ChatEmotion.EMO_SYMBOLS[position]);
				textView.invalidate();
			}
		});
		gridView.setSelector(R.drawable.chat_emotion_select);

		mSmileView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isShowEmo = !isShowEmo;
				if (isShowEmo) {
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					gridView.setVisibility(View.VISIBLE);
					if (chat_relative3 != null) {
						chat_relative3.setVisibility(View.GONE);
					}
					if (chat_video_hint != null) {
						if (chat_video_hint.getVisibility() == View.VISIBLE) {
							chat_video_linear.setVisibility(View.GONE);
							chat_video_hint.setVisibility(View.GONE);
						}
					}
				} else {
					gridView.setVisibility(View.GONE);
					if (!isVideo) {
						if (chat_relative3 != null)
							chat_relative3.setVisibility(View.VISIBLE);
					}

					if (isVideo) {
						if (chat_video_hint.getVisibility() == View.GONE) {
							chat_video_linear.setVisibility(View.VISIBLE);
							chat_video_hint.setVisibility(View.VISIBLE);
							if (isConnect) {
								chat_av_waiting_med.setVisibility(View.GONE);
								if (mSurfaceViewNormal != null) {
									mSurfaceViewNormal.setVisibility(View.VISIBLE);
								}
								showLocalImageView(true);
								chat_av_connect_med.setVisibility(View.VISIBLE);
								if (chat_header_layout_timer!=null) {
									chat_header_layout_timer.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		});

		mQuickDel.setOnClickListener(new View.OnClickListener() {
			// 除去文本框中的所有字符
			public void onClick(View v) {
				textView.setText(null);
				if (isBuddy || !isContactsBuddy) {
					inputType = 0;
					isInput = false;
					PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
				}
			}

		});
		mContactbuddy.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isContactsBuddy && !isBuddy) {
					showDialog(1080);
				} else {
					if (clickable) {

						isVideoClick = !isVideoClick;
						if (isVideo) {
							isBeClose = true;
							if (isConnect) {
								addCallInfoMsg2List(getString(R.string.chatcallover), 1);
								DataUploadUtils.uploadData(ChatWindowsActivity.this,
										TimeUtils.getCurrentDateTimeForUpload(),
										"010010",
										(System.currentTimeMillis() - connectTime)/1000+"");
							} else {
								addCallInfoMsg2List(getString(R.string.chatcallcancel), 1);
							}

						} else {
							isBeClose = false;
							String invitemsg = getString(R.string.chatcallinvitemsg); 
							addCallInfoMsg2List(String.format(invitemsg, getShowNick(mBuddyNickName)), 1);
						}
						startOrStopV();
					} else {
						String opertoofast = getString(R.string.chattoofase);
						Toast.makeText(ChatWindowsActivity.this,
								String.format(opertoofast,clickTime), 0).show();
					}
				}
			}
		});
		if (!isNewUserName || SystemUtils.isImiCustomer(mBuddyUserName)) {
			mContactbuddy.setVisibility(View.GONE);
		}

		mSendView = (Button) findViewById(R.id.chat_send_button);
		mSendView.setOnClickListener(this);

		chat_relative3 = (LinearLayout) findViewById(R.id.chat_relative3);
		mTakePhoto = (ImageButton) findViewById(R.id.chat_takephoto);
		mTakePhoto.setOnClickListener(this);
		mSelectPic = (ImageButton) findViewById(R.id.chat_selectimage);
		mSelectPic.setOnClickListener(this);

		chat_audio_hint = (RelativeLayout) findViewById(R.id.chat_audio_hint);
		chat_audioimg = (ImageView) findViewById(R.id.chat_audioimg);
		chat_audio = (TextView) findViewById(R.id.chat_audio);
		chat_audio_show = (TextView) findViewById(R.id.chat_attach_audio_show);
		chat_audio_show.setVisibility(View.VISIBLE);
		chat_audio_show.setOnTouchListener(this);
		audio_image = (LinearLayout) findViewById(R.id.audio_image);

		if (isVideo) {
			hideSoftKeyboard();
			hideEmoWindow();
			drawChatVideoWindow();
			mVedioShowHandler.sendEmptyMessage(0);
		}
	}

	private void SendTextInputFlag() {
		if (textView == null || textView.getText() == null) {
			return;
		}

		int len = textView.getText().length();
		if (len > 0) {
			inputType = 1;
			PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
		} else {
			inputType = 0;
			isInput = false;
			PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
		}
	}
	
	private void showLocalImageView(boolean bShow) {
		if (bShow) {
			if (mLocalRGB != null) {
				synchronized (mLocalRGB) {
					if(mImageViewLocal != null) {
						mImageViewLocal.setImageBitmap(mLocalRGB);						
					}
				}
			}
		} else {
			if(mImageViewLocal != null) {
				mImageViewLocal.setImageBitmap(null);		
			}
		}
	}

	private void startOrStopV() {
		
		if (mVideoShowtimer != null) {
			mVideoShowtimer.cancel();
			mVideoShowtimer = null;
		}
		mVideoShowtimer = new Timer();
		
		if (mAnimTextTimer != null) {
			mAnimTextTimer.cancel();
			mAnimTextTimer = null;
		}
		mAnimTextTimer = new Timer();
		if (!isVideo) {
			clickable = false;
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	
			if (isShowEmo) {
				gridView.setVisibility(View.GONE);
				isShowEmo = false;
			}
			isVideo = true;
			
			drawChatVideoWindow();
			
			chat_video_hint.setVisibility(View.VISIBLE);
			chat_av_waiting_med.setVisibility(View.VISIBLE);
			showLocalImageView(false);
			chat_av_connect_med.setVisibility(View.GONE);
			chat_relative3.setVisibility(View.GONE);
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.chat_end_video));

			mAnimTextTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mAnimTextHandler.sendEmptyMessage(0);
				}
			}, 0, 25);
			
			
			chat_video_linear.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
			mVideoShowtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mVedioShowHandler.sendEmptyMessage(0);
				}
			}, 500);
		} else {
			if (chat_header_layout_timer!=null) {
				chat_header_layout_timer.setVisibility(View.GONE);
			}
			if(mVideoHandler != null) {
				mVideoHandler.removeCallbacks(mUpdateTimer);
			}
			
			stopAnimation();
			closeChatSession(false);
			if(mVideoTimer != null) {
				mVideoTimer.cancel();
				mVideoTimer = null;
			}
			if (muperrTmr != null) {
				muperrTmr.cancel();
				muperrTmr = null;
			}
			isVideo = false;
			mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.chat_video));
			clickable = false;
			clickTime = 5;
			clickTimer = new Timer();
			// Count down before the video button may be clicked again
			clickTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					clickTime--;
					if (clickTime == 0) {
						if (clickTimer != null) {
							clickable = true;
							clickTimer.cancel();
							clickTimer = null;
						}
					}
				}
			}, 1000, 1000);

			if (chat_video_hint.getVisibility() == View.VISIBLE) {
				mAnimTextTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mAnimTextHandler.sendEmptyMessage(0);
					}
				}, 0, 25);
				
				chat_video_linear.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_up_out));
			}
			mVideoShowtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mVedioShowHandler.sendEmptyMessage(0);
				}
			}, 500);
		}

	}

	private void clearSurface() {
		if (mSurfaceViewBuddy != null) {
			synchronized (mSurfaceViewBuddy) {
				Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (4)");
				mSurfaceViewBuddy = null;
			}
		}
		
		if (mSurfaceViewFull != null) {
			mSurfaceViewFull.setVisibility(View.GONE);
			mSurfaceViewFull = null;
		}
		if (mSurfaceViewNormal != null) {
			mSurfaceViewNormal.setVisibility(View.GONE);
			mSurfaceViewNormal = null;
		}
		if (mSurfacePreview != null) {
			if (mSurfaceHolder != null) {
				mSurfaceHolder.removeCallback(this);
				mSurfaceHolder = null;
			}
			mSurfacePreview.setVisibility(View.GONE);
			mSurfacePreview = null;
		}
		
		if(mVideoHandler != null) {
			mVideoHandler.removeCallbacks(mVideoAutoExitCheckRunnable);
			mVideoHandler.removeCallbacks(mUpdateTimer);
		}
	}

	public void startAnimation() {
		if (mAniTimer == null) {
			mAniTimer = new Timer();
			mAniTimer.schedule(mAniTimerTask, 100);
		}
	}

	public void stopAnimation() {
		Log.d("ChatWindowsActivity", "stop Animation...");
		if (mAniTimer != null) {
			mAnim.stop();
			mAnim.start();
			mAnim.stop();

			mAniTimerTask.cancel();
			mAniTimer.cancel();
			mAniTimerTask = null;
			mAniTimer = null;
			mAnim = null;
		}
	}


	public void stopPlayingSound() {
		isplaying = false;
		String[] st = currentPlaying.split("type");
		if (st != null && st.length == 2) {
			Log.d("ChatWindowsActivity", "getMsgid::" + st[0] + "getType" + st[1]);
			for (int i = 0; i < mMessageAdapter.getCount(); i++) {
				final ChatMessage c = mMessageAdapter.getItem(i);
				if (st[0].equals(c.getMsgid() + "")
						&& st[1].equals(c.getType() + "")) {
					mMessageAdapter.remove(c);
					c.setPlayingState(0);
					mMessageAdapter.add(c);
					adapterRefresh(c.getType());
					break;
				}
			}
		}
		currentPlaying = "";
	}

}
