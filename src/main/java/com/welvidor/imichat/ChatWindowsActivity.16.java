/*
 * Shows a chat window with peer video. Native callbacks deliver RGB565 frames, which are copied
 * into Bitmaps sized by OnInitGraphics; remote frames are drawn straight onto the buddy
 * SurfaceView, and local frames reach an ImageView through mVideoHandler. That Handler, built by
 * initVideoHandler, runs call-control messages 1, 2 and 3, and the Timer tasks post back into it.
 * A self-reposting inactivity check broadcasts an auto-exit action after ten idle minutes, and a
 * one-second countdown stops video when it reaches zero. Frames are dropped while the Bitmaps are
 * null, so OnInitGraphics must come first, and initVideoHandler must run before anything posts.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.TimeComparator;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, AdapterView.OnItemClickListener,
		PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener,
		AbsListView.OnScrollListener, View.OnTouchListener {

	private static final String TAG = "ChatWindowsActivity";

	/**
	 * 10 × 60 × 1000 = 600,000 ms. It is both the idle threshold and the first delay of the
	 * auto-exit check.
	 */
	private static final int VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS = 10 * 60 * 1000;

	private boolean isVideo = false;

	private ChatMessageList2Adapter mMessageAdapter;

	private String mPeerDisplayname;

	private int mBuddyId = -1;
	private int mWindowsType = 2;

	private String mBuddyUserName;

	private String mBuddyNickName;

	private int mBuddyImageId;

	private ImageView mImageViewLocal;
	private SurfaceView mSurfaceViewBuddy;

	private RelativeLayout chat_textview;
	private RelativeLayout chat_av_full_view;
	private LinearLayout chatav_wait;

	private Timer mVideoTimer;

	private Handler mVideoHandler;

	private int mBuddyVideoHeight;
	private int mBuddyVideoWidth;

	private IBuddyService mIBuddyService;

	private Bitmap mRemoteRGB;
	private Bitmap mLocalRGB;

	private ByteBuffer mRemoteRGBBuf;
	private ByteBuffer mLocalRGBBuf;

	private int bmpWidth;
	private int bmpHeight;
	private int bmpLength;

	private boolean isRemoteRGBcopyPixels = false;
	private boolean isLocalRGBcopyPixels = false;

	Matrix mLandscapeMatrix;
	private Bitmap mLandscapeBitmapRemote;
	private Bitmap mLandscapeBitmapLocal;
	private int mStartx, mStarty, mDataWidth, mDataHeight;
	private int mDataW, mDataH;

	private boolean isRemoteViewStarted = false;

	/**
	 * -1 means no P2P session is open. StopP2PChatSession tests for it and restores it, so calling
	 * that method twice is harmless.
	 */
	private int mChatP2PSessionId = -1;

	private AnimationDrawable mOutAnim;
	private Timer mOutAniTimer;
	private AniTimerTask mOutAniTimerTask;

	private int mP2PType;

	private long mVideoLatestUserOPerationTime;
	private Runnable mVideoAutoExitCheckRunnable;

	private AlertDialog mVideoDialogAutoExit = null;

	private TextView mVideoCountDownTextView;
	private Integer mVideoAutoExitCountDown;
	private TimerTask mVideoAutoExitTimerTask;

	/**
	 * Starts its animation on the Timer thread the first time it runs, then cancels itself, so it
	 * never fires again even if it was scheduled to repeat.
	 */
	public class AniTimerTask extends TimerTask {
		AnimationDrawable animation;

		public AniTimerTask(AnimationDrawable animation) {
			this.animation = animation;
		}

		@Override
		public void run() {
			animation.start();
			cancel();
		}
	}

	private boolean isPreviewCreated = false;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged.");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated.");
		// The camera follows the preview surface: it is set up when the surface is created and
		// closed in surfaceDestroyed.
		isPreviewCreated = true;
		initCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed.");

		closeCamera();
	}

	private void closeWindow() {
		finish();
	}

	private void showImiChatLogo() {
		if (isVideo && mSurfaceViewBuddy != null) {
			mSurfaceViewBuddy.setBackgroundResource(R.drawable.imi_icon_l);
			// Clearing the flag makes the next remote frame post the background removal again.
			isRemoteViewStarted = false;
		}
	}

	@Override
	public void OnInitGraphics(int width, int height, int dataW, int dataH) {

		Log.d(TAG, "OnInitGraphics: " + width + "; " + height + ";" + dataW
				+ ";" + dataH);

		// 取出远程视频的大小
		bmpWidth = width;
		bmpHeight = height;
		// RGB565 takes two bytes per pixel, so 176×144 gives 50,688 bytes; every remote frame's
		// length is compared with this value.
		bmpLength = bmpWidth * bmpHeight * 2;

		// 初始化远程视频的Bitmap
		if (mRemoteRGB != null) {
			mRemoteRGB.recycle();
			mRemoteRGB = null;
			mRemoteRGBBuf.clear();
			mRemoteRGBBuf = null;
		}

		mRemoteRGB = Bitmap.createBitmap(bmpWidth, bmpHeight,
				Bitmap.Config.RGB_565);

		mRemoteRGBBuf = ByteBuffer.allocate(bmpLength);

		Log.d(TAG, "[New] mRemoteRGB :" + mRemoteRGB);

		// 初始化本地视频的Bitmap
		if (mLocalRGB != null) {
			mLocalRGB.recycle();
			mLocalRGB = null;
			mLocalRGBBuf.clear();
			mLocalRGBBuf = null;
		}

		// The local Bitmap is sized from dataW and dataH rather than width and height, so its size
		// can differ from the remote one.
		mLocalRGB = Bitmap.createBitmap(dataW, dataH, Bitmap.Config.RGB_565);

		mLocalRGBBuf = ByteBuffer.allocate(dataW * dataH * 2);

		Log.d(TAG, "[New] mLocalRGB :" + mLocalRGB);

		// Frames are rotated by 90 degrees only when mWindowsType is 3. The rotated Bitmaps are
		// reset so the next frame builds fresh ones at the new size.
		mLandscapeMatrix = new Matrix();
		mLandscapeMatrix.setRotate(90);
		mLandscapeBitmapRemote = null;
		mLandscapeBitmapLocal = null;
	}

	@Override
	public void OnLocalFrameUpdate(byte[] data, int length, int width,
			int height, int subwidth, int subheight) {
		// Without window focus the frame is neither copied nor shown.
		if (!hasWindowFocus()) {
			return;
		}

		Log.d(TAG, "[Java][Local]: " + width + "; " + height);

		if (mLocalRGB != null) {
			// The lock on mLocalRGB keeps the posted runnable from reading the Bitmap while this
			// thread refills it.
			synchronized (mLocalRGB) {
				// The first rewind makes put write from index 0, and the second makes
				// copyPixelsFromBuffer read from the start. A data array larger than the buffer
				// makes put throw BufferOverflowException.
				mLocalRGBBuf.rewind();
				mLocalRGBBuf.put(data);
				mLocalRGBBuf.rewind();
				mLocalRGB.copyPixelsFromBuffer(mLocalRGBBuf);
				isLocalRGBcopyPixels = true;
			}
			// These values are saved for the posted runnable, which crops and rotates using them;
			// for example, 176×144 becomes a 144×176 Bitmap.
			mDataW = width;
			mDataH = height;
			if (mVideoHandler != null) {
				// The ImageView is updated on the thread that owns mVideoHandler's Looper, not on
				// the callback thread.
				mVideoHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isVideo) {
								synchronized (mLocalRGB) {
									Log.d(TAG,
											"OnLocalFrameUpdate mLocalRGBBuf set to Local RGB");
									if (mWindowsType == 3) {
										// Each frame creates a new rotated Bitmap, so the previous
										// one is recycled first to release its memory.
										if (mLandscapeBitmapLocal != null) {
											mLandscapeBitmapLocal.recycle();
										}
										mLandscapeBitmapLocal = Bitmap
												.createBitmap(mLocalRGB, 0, 0,
														mDataW, mDataH,
														mLandscapeMatrix, true);
										mImageViewLocal
												.setImageBitmap(mLandscapeBitmapLocal);
									} else {
										mImageViewLocal.setImageBitmap(mLocalRGB);
									}

								}// 本地视频Bitmap结束

							}

						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	@Override
	public void OnRemoteFrameUpdate(byte[] data, int length, int startx,
			int starty, int width, int height) {

		if (!hasWindowFocus()) {
			return;
		}

		// A wrong length is only logged; the frame is still copied and drawn.
		if (length != bmpLength) {
			Log.e(TAG, String
					.format("[Error] : Data length incorrect! len=%d bmplen=%d",
							length, bmpLength));
		}

		if (mRemoteRGB != null) {
			mStartx = startx;
			mStarty = starty;
			mDataWidth = width;
			mDataHeight = height;
			// The same lock protects mRemoteRGB as the local path does, and the logo-removal
			// runnable takes it too.
			synchronized (mRemoteRGB) {
				mRemoteRGBBuf.rewind();
				mRemoteRGBBuf.put(data);
				mRemoteRGBBuf.rewind();
				mRemoteRGB.copyPixelsFromBuffer(mRemoteRGBBuf);
				isRemoteRGBcopyPixels = true;
			}

			if (isVideo) {
				if (mSurfaceViewBuddy == null
						|| mSurfaceViewBuddy.getHolder() == null) {
					Log.e(TAG, "mSurfaceViewBuddy is not available.");
				} else {
					synchronized (mSurfaceViewBuddy) {
						// Remove the logo background once the remote video starts
						if (!isRemoteViewStarted) {
							if (mVideoHandler != null) {
								mVideoHandler.post(new Runnable() {
									@Override
									public void run() {
										synchronized (mRemoteRGB) {

											if (isVideo) {
												mSurfaceViewBuddy
														.setBackgroundDrawable(null);
												isRemoteViewStarted = true;
											}

										}
									}
								});
							}
						}
						// 开始绘制对方视频
						Canvas cvs = mSurfaceViewBuddy.getHolder().lockCanvas();
						if (cvs == null) {
							Log.e(TAG, "canvas is busy (7).");
						} else {
							// Flags 3 are ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG, which smooth the
							// image when it is scaled to the view size.
							cvs.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
							if (mWindowsType == 3) {
								if (mLandscapeBitmapRemote != null) {
									mLandscapeBitmapRemote.recycle();
								}
								// The region from startx, starty of size width×height is cut out,
								// rotated, and then stretched to fill
								// mBuddyVideoWidth×mBuddyVideoHeight.
								mLandscapeBitmapRemote = Bitmap.createBitmap(
										mRemoteRGB, mStartx, mStarty,
										mDataWidth, mDataHeight,
										mLandscapeMatrix, true);
								cvs.drawBitmap(mLandscapeBitmapRemote, null,
										new Rect(0, 0, mBuddyVideoWidth,
												mBuddyVideoHeight), null);
							} else {
								// Rect takes left, top, right and bottom, so width and height act
								// here as the right and bottom edges of the source region.
								cvs.drawBitmap(mRemoteRGB, new Rect(startx,
										starty, width, height), new Rect(0, 0,
										mBuddyVideoWidth, mBuddyVideoHeight),
										null);
							}
							// Every canvas that lockCanvas returned successfully is posted back,
							// which releases the surface for the next frame.
							mSurfaceViewBuddy.getHolder().unlockCanvasAndPost(
									cvs);
						}
					}
				}
			}
		}
	}

	private void initVideoHandler() {
		mVideoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Once the activity is finishing, no message has any effect.
				if (isFinishing()) {
					super.handleMessage(msg);
					return;
				}

				switch (msg.what) {
				// 要挂断电话
				case 1: {
					// In message 1, a session in status 1 ends: video is toggled off if the wait
					// view is hidden, otherwise the session is closed. Failing that, a video call
					// with mP2PType 1 is stopped with a timeout notice.
					if (SessionManager.getStatus(mChatP2PSessionId) == 1) {

						if (isVideo
								&& chatav_wait != null
								&& chatav_wait.getVisibility() == View.GONE) {
							startOrStopV();
						} else {
							closeChatSession(true);
						}
						Toast.makeText(ChatWindowsActivity.this,
								R.string.message_prompt_other_no_response,
								Toast.LENGTH_SHORT).show();
						break;
					}

					if (isVideo && mP2PType == 1) {
						Toast.makeText(ChatWindowsActivity.this,
								R.string.message_prompt_connection_timeout,
								Toast.LENGTH_SHORT).show();
						startOrStopV();
						break;
					}

					break;
				}
				case 2: {
					// Message 2 records the new session id and starts the native session with the
					// same video mode. It then schedules message 1 after 120,000 ms, cancelling
					// any earlier timer so only one timeout is pending.
					SessionManager.setIschatavtypedial(false);
					mChatP2PSessionId = SessionManager.startChatSession(
							1, true,
							1,
							SystemPreferencesUtils.getVedioMode(
									ChatWindowsActivity.this,
									1),
							mBuddyUserName, mBuddyNickName, null);
					PtsWrapper.startSession(mBuddyUserName,
							SystemPreferencesUtils.getVedioMode(
									ChatWindowsActivity.this,
									1),
							PreferencesUtils.getPhone(ChatWindowsActivity.this),
							1);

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
					}, 2 * 60 * 1000);
					break;
				}
				case 3: {
					// Message 3 tears the call down the same way as message 1, but shows the
					// connection-timeout notice.
					if (isVideo
							&& chatav_wait != null
							&& chatav_wait.getVisibility() == View.GONE) {
						startOrStopV();
					} else {
						closeChatSession(true);
					}
					Toast.makeText(ChatWindowsActivity.this,
							R.string.message_prompt_connection_timeout,
							Toast.LENGTH_SHORT).show();
					break;
				}
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initVideoAutoExitWatch() {
		mVideoAutoExitCheckRunnable = new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				// Example: with a last operation 240,000 ms ago, the check is posted again after
				// 360,000 ms, so it lands on the ten-minute mark if nothing changes.
				long noOperationInterval = System.currentTimeMillis()
						- mVideoLatestUserOPerationTime;

				Log.i(TAG, "user no operation interval: " + noOperationInterval);

				if (noOperationInterval >= VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS) {
					if (isVideo) {
						// Start auto exit procedure
						Intent intent = new Intent(
								"com.welvidor.imichat.intent.action.AUTO_EXIT");
						sendBroadcast(intent);
					} else {
						mVideoHandler
								.removeCallbacks(mVideoAutoExitCheckRunnable);
					}
				} else {
					if (mVideoHandler != null) {
						mVideoHandler.postDelayed(mVideoAutoExitCheckRunnable,
								VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS
										- noOperationInterval);
					}
				}
			}
		};
	}

	private void startAutoExitWatch() {
		if (mVideoHandler != null) {
			// The first check comes a full ten minutes after the watch starts.
			mVideoHandler.postDelayed(mVideoAutoExitCheckRunnable,
					VIDEO_AUTO_EXIT_MAX_NO_OPERATION_TIME_MILLISECONDS);
		}
	}

	private void startAutoExitProcess() {
		// The count starts at 10. The timer ticks every second after a one-second delay, and the
		// count is decremented on the Handler's thread. At zero the dialog closes, a call-over
		// entry is added and video is stopped. If the dialog is null, only the count changes.
		mVideoAutoExitCountDown = 10;

		showDialog(1095);

		mVideoAutoExitTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (mVideoHandler != null) {
					mVideoHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}

							mVideoAutoExitCountDown--;

							if (mVideoDialogAutoExit != null) {

								mVideoCountDownTextView
										.setText(mVideoAutoExitCountDown
												.toString());

								if (mVideoAutoExitCountDown == 0) {

									mVideoDialogAutoExit.dismiss();

									addCallInfoMsg2List(
											getString(R.string.chatcallover),
											1);

									// Simulate to click start/stop video button
									startOrStopV();
								}
							}
						}
					});
				}
			}
		};

		// mVideoTimer is shared with message 2's timeout, so starting the countdown also cancels
		// any pending message-1 timer.
		if (mVideoTimer != null) {
			mVideoTimer.cancel();
			mVideoTimer = null;
		}
		mVideoTimer = new Timer();
		mVideoTimer.scheduleAtFixedRate(mVideoAutoExitTimerTask, 1000, 1000);
	}

	private void StopP2PChatSession() {
		if (mChatP2PSessionId != -1) {
			SessionManager.stopChatSession(mChatP2PSessionId);
			mChatP2PSessionId = -1;
		}
	}

	/**
	 * Switches to the outgoing-call wait view. Any running animation is stopped first so its Timer
	 * and task are released before new ones are made.
	 */
	private void drawOutWaitView() {
		chat_av_full_view.setVisibility(View.GONE);
		chat_textview.setVisibility(View.GONE);
		chatav_wait.setVisibility(View.VISIBLE);
		TextView buddyName = (TextView) findViewById(R.id.buddy_name);
		buddyName.setText(mPeerDisplayname);
		ImageView imageId = (ImageView) findViewById(R.id.image_id);
		imageId.setBackgroundResource(PictureUtils
				.getImage136(this.mBuddyImageId));
		ImageView iv = (ImageView) findViewById(R.id.call_anim);
		Button mButton = (Button) findViewById(R.id.disconnect);
		mButton.setOnClickListener(this);

		if (mOutAnim != null) {
			stopOutAnimation();
		}
		// The call_anim background must be an AnimationDrawable, or this cast throws.
		mOutAnim = (AnimationDrawable) iv.getBackground();

		mOutAniTimerTask = new AniTimerTask(mOutAnim);
		startOutAnimation();
	}

	public void startOutAnimation() {
		// A timer is created only when none exists. The animation starts 100 ms later on the Timer
		// thread.
		if (mOutAniTimer == null) {
			mOutAniTimer = new Timer();
			mOutAniTimer.schedule(mOutAniTimerTask, 100);
		}

	}

	public void stopOutAnimation() {
		Log.d(TAG, "stop OutAnimation...");
		if (mOutAniTimer != null) {
			mOutAnim.stop();
			mOutAnim.start();
			mOutAnim.stop();
			mOutAniTimerTask.cancel();
			mOutAniTimer.cancel();
			// Clearing these fields lets drawOutWaitView and startOutAnimation create a new timer
			// on the next call.
			mOutAniTimerTask = null;
			mOutAniTimer = null;
			mOutAnim = null;
		}
	}

	private void adapterRefresh(int type) {
		mMessageAdapter.setNotifyOnChange(true);
		// The messages are re-sorted by TimeComparator before the view type is applied.
		mMessageAdapter.sort(new TimeComparator());
		setPerType(type);
	}

	private String getShowNick(String nickn) {
		// The name is chosen in this order: note, then nickn, then user name, then "". If the
		// service returns no BuddyInfo, nickn is returned unchanged, even when it is null.
		BuddyInfo mBuddyInfo = mIBuddyService.getBuddyInfo(mBuddyId);
		if (mBuddyInfo != null) {
			String note = mBuddyInfo.getBuddy_note();
			String usern = mBuddyInfo.getBuddy_username();
			if (note != null && !"".equals(note)) {
				Log.d(TAG, "note::" + note);
				return note;
			} else if (nickn != null && !"".equals(nickn)) {
				Log.d(TAG, "nickn::" + nickn);
				return nickn;
			} else if (usern != null && !"".equals(usern)) {
				Log.d(TAG, "usern::" + usern);
				return usern;
			} else {
				return "";
			}
		}
		return nickn;
	}
}
