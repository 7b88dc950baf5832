/*
 * Runs the chat screen of a one-to-one session, including its video mode. mWindowsType picks
 * between a normal header layout and a full-screen remote view, and showViewStub rebuilds the
 * views to match it, redraws the cached remote and local frames onto whichever SurfaceView is
 * current, and can rebind the camera preview surface. initCamera needs a connected session, a
 * created preview surface and no open camera; it picks a preview size and hands off to openCamera,
 * which starts the preview on mSurfaceHolder. Frame redraws and the once-a-second call timer both
 * run on mVideoHandler, and closeChatSession tears down the camera, protocol session and window.
 */
package com.welvidor.imichat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;
import java.util.List;

public class ChatWindowsActivity extends ListActivity implements SurfaceHolder.Callback,
		AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener,
		View.OnTouchListener {

	private RelativeLayout chat_av_full_view;
	private LinearLayout chat_header_layout_timer;
	private LinearLayout chat_relative3;
	private RelativeLayout chat_textview;
	private RelativeLayout chat_video_hint;
	private LinearLayout chat_video_linear;
	private LinearLayout chatav_wait;
	private GridView gridView;
	private InputMethodManager imm;
	private boolean isConnect;
	private String mBuddyUserName;
	private int mBuddyVideoHeight;
	private int mBuddyVideoWidth;
	private Camera mCamera;
	private int mCameraId;
	private int mCameraNum;
	private ImageView mContactbuddy;
	private int mDataHeight;
	private int mDataWidth;
	private Handler mHandler;
	private TextView mHeardTimerView;
	private ImageView mImageViewLocal;
	private Bitmap mLandscapeBitmapLocal;
	private Bitmap mLandscapeBitmapRemote;
	/**
	 * Rotation applied to the remote and local frames when they are shown in full-screen mode.
	 */
	Matrix mLandscapeMatrix;
	private Bitmap mLocalRGB;
	private Bitmap mRemoteRGB;
	/**
	 * Origin and size of the region taken from mRemoteRGB when it is redrawn; the same four fields
	 * feed both the full-screen crop and the normal-mode source rectangle.
	 */
	private int mStartx;
	private int mStarty;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfacePreview;
	private SurfaceView mSurfaceViewBuddy;
	private SurfaceView mSurfaceViewFull;
	private SurfaceView mSurfaceViewNormal;
	private String mTimerFormat;
	private long mTimerStart;
	private TextView mTimerView;
	private Handler mVideoHandler;

	private boolean isInvite = false;
	private boolean isInvited = false;
	private boolean isQuit = false;
	private boolean isShowEmo = false;
	private boolean isInput = false;
	private boolean isVideo = false;
	private boolean isVideoClick = false;

	// 2: normal window, 3: full screen
	private int mWindowsType = 2;
	/**
	 * -1 means no active session; closeChatSession resets it to -1 after stopping the session in
	 * SessionManager.
	 */
	private int mChatP2PSessionId = -1;

	private boolean isAudioRecordOn = false;
	private boolean isNeedRotate = false;
	/**
	 * Preview size defaults; initCamera keeps 320x240 when neither 320x240 nor 640x480 is offered,
	 * so these are also the fallback.
	 */
	private int mPreWidth = 320;
	private int mPreHeight = 240;
	private int inputType = 0;
	/**
	 * Gate for initCamera: the camera is never opened while this is false.
	 */
	private boolean isPreviewCreated = false;
	private boolean mPreviewRunning = false;

	/**
	 * Only a video-chat session rebuilds the layout. Full screen swaps mSurfaceViewBuddy to
	 * mSurfaceViewFull; normal mode swaps it to mSurfaceViewNormal and re-inflates the header.
	 * isNotResize additionally rebinds the camera preview surface. Because mSurfaceViewBuddy is
	 * reassigned here, every later draw goes to whichever view was chosen last.
	 */
	private void showViewStub(boolean isNotResize) {
		Log.i("ChatWindowsActivity", "showViewStub: " + isNotResize);
		if (SessionManager.isVideoChat(mChatP2PSessionId)) {
			final LinearLayout chatTopView = (LinearLayout) findViewById(R.id.chat_window_top);
			final LayoutInflater inflater = LayoutInflater.from(this);

			if (mWindowsType == 3) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mImageViewLocal = (ImageView) findViewById(R.id.chatbuddy_header_img_4);
				// The full-screen local view is chatbuddy_header_img_4; the normal header uses
				// chatbuddy_header_img_3, so mImageViewLocal is re-found on every switch.
				showLocalImageView(false);

				// The old buddy surface is hidden before the reference is replaced, so only one
				// remote surface is visible at a time.
				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (6)");
						mSurfaceViewBuddy.setVisibility(android.view.View.GONE);
					}
				} else {
					Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (7)");
				}

				mSurfaceViewFull.setVisibility(android.view.View.VISIBLE);

				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						mSurfaceViewBuddy = mSurfaceViewFull;
					}
				} else {
					mSurfaceViewBuddy = mSurfaceViewFull;
				}
				Log.d("ChatWindowsActivity", "mSurfaceViewBuddy (8)");
				mSurfaceViewBuddy.setOnClickListener(this);

				// full screen
				mBuddyVideoWidth = SystemUtils.Dip2Px(this, 320);
				mBuddyVideoHeight = SystemUtils.Dip2Px(this, 400);

				// redraw the last remote frame, rotated, on the full screen view
				if (mRemoteRGB != null) {
					mVideoHandler.post(new Runnable() {
						public void run() {
							synchronized (mRemoteRGB) {

								if (mLandscapeBitmapRemote != null) {
									// The previous rotated copy is recycled before being replaced,
									// so each switch frees its bitmap memory instead of leaving it
									// to the garbage collector.
									mLandscapeBitmapRemote.recycle();
								}

								mLandscapeBitmapRemote = Bitmap.createBitmap(
										mRemoteRGB, mStartx, mStarty,
										mDataWidth, mDataHeight,
										mLandscapeMatrix, true);
								if (mSurfaceViewBuddy != null
										&& mSurfaceViewBuddy.getHolder() != null) {
									Canvas canvas = mSurfaceViewBuddy
											.getHolder().lockCanvas();
									// lockCanvas returns null when the surface is not ready, for
									// example just after it was made visible; the frame is then
									// skipped and only logged.
									if (canvas == null) {
										Log.d("ChatWindowsActivity",
												"canvas is busy (2).");
									} else {
										canvas.drawBitmap(
												mLandscapeBitmapRemote,
												null,
												new Rect(0, 0, mBuddyVideoWidth,
														mBuddyVideoHeight), null);
										mSurfaceViewBuddy.getHolder()
												.unlockCanvasAndPost(canvas);
									}
								} else {
									Log.d("ChatWindowsActivity",
											"canvas is busy (1).");
								}
							}
						}
					});
				}

				// The last local frame is copied through mLandscapeMatrix so the full-screen
				// thumbnail shows the same orientation as the remote view.
				if (mLocalRGB != null) {
					synchronized (mLocalRGB) {
						if (mWindowsType == 3) {
							if (mLandscapeBitmapLocal != null) {
								mLandscapeBitmapLocal.recycle();
							}
							mLandscapeBitmapLocal = Bitmap.createBitmap(
									mLocalRGB, 0, 0, mLocalRGB.getWidth(),
									mLocalRGB.getHeight(), mLandscapeMatrix,
									true);
							mImageViewLocal.setImageBitmap(mLandscapeBitmapLocal);
						} else {
							Log.e("ChatWindowsActivity", "Bef setImageBitmap(mLocalRGB)");
							mImageViewLocal.setImageBitmap(mLocalRGB);
							Log.e("ChatWindowsActivity", "Aft setImageBitmap(mLocalRGB)");
						}
					}
				}
			} else {
				//hide
				chat_av_full_view.setVisibility(View.GONE);
				chat_textview.setVisibility(View.VISIBLE);
				chatav_wait.setVisibility(View.GONE);
				stopOutAnimation();

				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// remove full view
				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						mSurfaceViewBuddy
								.setVisibility(android.view.View.GONE);
					}
				}
				Log.e("ChatWindowsActivity", "med 0000000000");

				// set normal view
				mSurfaceViewNormal.setVisibility(android.view.View.VISIBLE);

				if (mSurfaceViewBuddy != null) {
					synchronized (mSurfaceViewBuddy) {
						mSurfaceViewBuddy = mSurfaceViewNormal;
					}
				} else {
					mSurfaceViewBuddy = mSurfaceViewNormal;
				}

				int layoutId = 0;

				switch (mWindowsType) {
				case 2:
					layoutId = R.layout.chat_header_med;


					// Normal-mode remote video is 272x210 dip, smaller than the 320x400 dip
					// full-screen target.
					mBuddyVideoWidth = SystemUtils.Dip2Px(this, 272);
					mBuddyVideoHeight = SystemUtils.Dip2Px(this, 210);

					// Reuses the existing header timer view, if any, so the elapsed time is shown
					// straight away, before the header is inflated again below.
					if(mHeardTimerView != null){
					mTimerView = mHeardTimerView;
					setVideoTime();
						mTimerView.setVisibility(View.VISIBLE);
					}
					// The existing LayoutParams object is resized in place to the new pixel size.
					LinearLayout.LayoutParams ltparams = (LinearLayout.LayoutParams) mSurfaceViewBuddy.getLayoutParams();
					ltparams.width =  mBuddyVideoWidth;
					ltparams.height =  mBuddyVideoHeight;

					mSurfaceViewBuddy.setOnClickListener(this);
					if (mVideoHandler != null) {
					mVideoHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mRemoteRGB != null) {
								synchronized (mRemoteRGB) {
										if (mSurfaceViewBuddy != null
												&& mSurfaceViewBuddy.getHolder() != null) {
											Canvas canvas = mSurfaceViewBuddy
													.getHolder().lockCanvas();
											if (canvas == null) {
												Log.e("ChatWindowsActivity",
														"canvas is busy (5).");
											} else {
												// Unlike the full-screen path, which makes a rotated
												// copy, this path scales the cached remote frame
												// directly from the source rectangle into the
												// destination rectangle.
												canvas.drawBitmap(
														mRemoteRGB,
														new Rect(
																mStartx, mStarty,
																mDataWidth,
																mDataHeight),
														new Rect(
																0,
																0,
																mBuddyVideoWidth,
																mBuddyVideoHeight),
																null);
												mSurfaceViewBuddy.getHolder()
														.unlockCanvasAndPost(canvas);
											}
										
									} else {
										Log.e("ChatWindowsActivity",
												"canvas is busy (4).");
									}
								}
							}
						}
					});
					}
					
					// The header is replaced with a fresh chat_header_med, so the local image and
					// timer views must be looked up again afterwards; the old references point to
					// removed views.
					chatTopView.removeAllViews();
					final View headerView=inflater.inflate(layoutId, null);
					headerView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
					chatTopView.addView(headerView);
					chatTopView.invalidate();

					mImageViewLocal = (ImageView)findViewById(R.id.chatbuddy_header_img_3);

					showLocalImageView(true);
					
					chat_header_layout_timer = (LinearLayout)findViewById(R.id.chat_header_layout_timer);
					mHeardTimerView = (TextView)findViewById(R.id.chat_header_timer);
					mTimerView = mHeardTimerView;
					setVideoTime();
					chat_header_layout_timer.setVisibility(View.VISIBLE);

					break;
				// Any other window type returns here, which also skips the preview rebinding
				// below.
				default:
					
					return;
				}
			}
		}

		// Removing this activity as callback from the old holder before dropping it stops surface
		// events from the previous surface reaching it after the new one is bound.
		if (isNotResize) {
			if (mSurfacePreview != null) {
				if (mSurfaceHolder != null) {
					mSurfaceHolder.removeCallback(this);
					mSurfaceHolder = null;
				}
				mSurfacePreview = null;
			}

			mSurfacePreview = (SurfaceView) findViewById(R.id.chatbuddy_header_img_2);
			mSurfacePreview.setVisibility(android.view.View.VISIBLE);
			mSurfaceHolder = mSurfacePreview.getHolder();
			mSurfaceHolder.addCallback(this);
			// Push buffers are needed for camera preview surfaces on older Android versions; newer
			// versions ignore this type.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Toggles between normal (2) and full-screen (3) mode. Entering full screen hides the soft
	 * keyboard and the text chat area. showViewStub(false) rebuilds the views without rebinding
	 * the preview surface, and the new mode is then passed to PtsWrapper.
	 */
	private void onClickBuddyVideo(){
		if (2 == mWindowsType) {
			mWindowsType = 3;
			if(getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			chat_av_full_view.setVisibility(View.VISIBLE);
			chat_textview.setVisibility(View.GONE);
			chatav_wait.setVisibility(View.GONE);
			isNeedRotate = false;
		} else {
			mWindowsType = 2;
			isNeedRotate = true;
		}
		
		showViewStub(false);
		PtsWrapper.setRemoteVideoMode(mWindowsType);
	}
	
	/**
	 * Updates the timer and reschedules itself through mUpdateTimer every 1000 ms. The loop stops
	 * only when mUpdateTimer is removed from mVideoHandler, as closeChatSession(false) does, or
	 * when there is no handler.
	 */
	private void updateTimerView() {
		setVideoTime();

		if (mVideoHandler != null) {
			mVideoHandler.postDelayed(mUpdateTimer, 1000);
		}
	}

	Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	/**
	 * Seconds since mTimerStart are split into two numbers for mTimerFormat: hours and minutes
	 * once an hour has passed, otherwise minutes and seconds. Example: 3725 s gives (1, 2), and
	 * 125 s gives (2, 5).
	 */
	private void setVideoTime() {
		long time = (System.currentTimeMillis() - mTimerStart) / 1000;

		String t;
		if ((time / 60 / 60) > 0) {
			t = String.format(mTimerFormat, (time / 60 / 60),
					((time % 3600) / 60));
		} else {
			t = String.format(mTimerFormat, ((time % 3600) / 60),
					(time % 60));
		}

		if (mTimerView != null) {
			mTimerView.setText(t);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		Log.i("onKeyDown", "keyCode = " + keyCode);

		// During video, camera and focus keys are consumed so they do nothing; only the first back
		// press, not auto-repeats, is handled.
		if (isVideo && (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS)) {
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			processed = true;
			if (isVideo) {
				// In video mode, back first leaves full screen, then closes the emoji grid and
				// restores the video hint. While the waiting view shows it ends the session;
				// otherwise it posts dialog 1043 through mHandler.
				if (mWindowsType == 3) {
					onClickBuddyVideo();
				} else {
					if (gridView != null && gridView.isShown()) {
						gridView.setVisibility(View.GONE);
						isShowEmo = false;
						if(chat_video_hint.getVisibility() == View.GONE){
							chat_video_linear.setVisibility(View.VISIBLE);
							chat_video_hint.setVisibility(View.VISIBLE);
						}
					} else if(chatav_wait != null && chatav_wait.getVisibility() == View.VISIBLE){
						processed = true;
						closeChatSession(true);
					}
					else {
						mHandler.post(new Runnable() {
							public void run() {
								showDialog(1043);
							}
						});
					}
				}
			} else {
				// Outside video mode, back closes the emoji grid if it is open. Otherwise it sends
				// input flag 0 to the buddy and exits.
				if (gridView != null && gridView.isShown()) {
					gridView.setVisibility(View.GONE);
					isShowEmo = false;
					chat_relative3.setVisibility(View.VISIBLE);
				} else {
					inputType = 0;
					isInput = false;
					PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
					isQuit = true;
					closeChatSession(true);
				}
			}
		}

		// Keys not matched above return false so the system can still handle them.
		return processed;
	}

	/**
	 * For a video session this stops the camera, closes the protocol session and SessionManager
	 * session, sets status 0 and forgets the session id. With isExit false it also stops the timer
	 * loop, closes the window if the waiting view is showing, and calls proUploadPic. For a
	 * non-video session only one pending invite flag is cleared, isInvite taking priority over
	 * isInvited. With isExit true any pending typing flag is cleared for the buddy before the
	 * window closes.
	 */
	private void closeChatSession(boolean isExit) {
		Log.i("ChatWindowsActivity", "closeChatSession.");
		if (isVideo) {
			SendTextInputFlag();
			closeCamera();
			isAudioRecordOn = false;
			if (mContactbuddy != null) {
				mContactbuddy.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.chat_video));
			}
			stopAnimation();
			
			isConnect = false;
			
			isVideo = isVideoClick = false;
			PtsWrapper.closeSession(SessionManager.getUserName(mChatP2PSessionId));

			SessionManager.stopChatSession(mChatP2PSessionId);
			SessionManager.setStatus(mChatP2PSessionId, 0);

			mChatP2PSessionId = -1;

			if (!isExit) {

				if (mVideoHandler != null) {
					mVideoHandler.removeCallbacks(mUpdateTimer);
				}
				
				if(chatav_wait.getVisibility()==View.VISIBLE){
					closeWindow();
				}
				proUploadPic();
			}
		} else {
			if (isInvite) {
				isInvite = false;
			} else if (isInvited) {
				isInvited = false;
			}
		}

		if (isExit) {
			if (isInput) {
				inputType = 0;
				isInput = false;
				PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
				isQuit = true;
			}
			SessionManager.setIschatavtypedial(false);
			closeWindow();
		}


	}

	/**
	 * Returns without doing anything unless the session is connected, the preview surface exists
	 * and no camera is open. On SDK 9 and later it opens camera 1 when more than one camera
	 * exists, otherwise camera 0.
	 */
	public void initCamera() {
		Log.d("ChatWindowsActivity", "initCamera.");
		Log.d("ChatWindowsActivity", "isPreviewCreated::" + isPreviewCreated);
		if (((!SessionManager.isConnected(mChatP2PSessionId)) || (!isPreviewCreated))
				|| (mCamera != null)) {
			return;
		}

		if (SystemUtils.getSDKVersion() >= 9) {
			mCameraId = 0;
			if (mCameraNum > 1) {
				mCameraId = 1;
			}
			mCamera = Camera.open(mCameraId);
		} else {
			mCamera = Camera.open();
		}

		Camera.Parameters params = mCamera.getParameters();

		// the emulator keeps its default preview format
		if (!SystemUtils.isEmulator(this)) {
			params.setPreviewFormat(ImageFormat.NV21);
		}

		// set preview size
		boolean bSupport320x240 = false;
		boolean bSupport640x480 = false;
		try {
			List<Camera.Size> psizes = params.getSupportedPreviewSizes();
			// 320x240 wins and ends the scan at once; 640x480 is only remembered. Example: sizes
			// {640x480, 1280x720} give 640x480, and {1280x720} keeps the current size and shows a
			// toast.
			for (int i = 0; i < psizes.size(); i++) {
				Log.i("ChatWindowsActivity", String.format("support: %dx%d", psizes.get(i).width,
						psizes.get(i).height));

				if ((psizes.get(i).width == 320) && (psizes.get(i).height == 240)) {
						mPreWidth = 320;
						mPreHeight = 240;					
					Log.e("ChatWindowsActivity", "Support: 320x240");
					bSupport320x240 = true;
					break;
				} else if ((psizes.get(i).width == 640)
						&& (psizes.get(i).height == 480)) {
					Log.e("ChatWindowsActivity", "Support: 640x480");
					bSupport640x480 = true;
				}

			}

			if ((bSupport320x240 == false) && (bSupport640x480 == true)) {
				mPreWidth = 640;
				mPreHeight = 480;
			} else if (bSupport320x240 == false) {
				Log.e("ChatWindowsActivity", "!!!No Preview Size Matched!!!");

				Toast.makeText(this, "无法找到适合的Preview Size!!!", Toast.LENGTH_LONG)
						.show();
			}

		} catch (Throwable t) {
			t.printStackTrace();
			Log.e("ChatWindowsActivity", t.getMessage());
		}

		int nFps = params.getPreviewFrameRate();
		Log.i("ChatWindowsActivity", String.format("default preview fps = %d", nFps));

		params.setPreviewSize(mPreWidth, mPreHeight);

		mCamera.setParameters(params);

		openCamera();
	}

	/**
	 * Does nothing below SDK 9. Otherwise it reopens the camera with the stored mCameraId and the
	 * stored preview size, without scanning sizes again, under the same connected, surface-created
	 * and no-camera checks as initCamera().
	 */
	public void initCamera(int id) {
		if (SystemUtils.getSDKVersion() >= 9) {
			Log.d("ChatWindowsActivity", "initCamera(id).");
			if ((!SessionManager.isConnected(mChatP2PSessionId))
					|| (!isPreviewCreated)) {
				return;
			}

			if (SystemUtils.getSDKVersion() >= 9) {
				if (mCamera != null) {
					return;
				}

			}
			mCamera = Camera.open(mCameraId);

			Camera.Parameters params = mCamera.getParameters();

			// the emulator keeps its default preview format
			if (!SystemUtils.isEmulator(this)) {
				params.setPreviewFormat(ImageFormat.NV21);
			}

			params.setPreviewSize(mPreWidth, mPreHeight);

			int nFps = params.getPreviewFrameRate();
			Log.e("PreviewCallback", String.format("default nFps = %d", nFps));

			mCamera.setParameters(params);

			openCamera();
		}
	}

	public void pauseCamera() {
		Log.d("ChatWindowsActivity", "pauseCamera.");
	}

	public void resumeCamera() {
		Log.d("ChatWindowsActivity", "resumeCamera.");
	}

	/**
	 * A preview that is already running is stopped first, so the display and callback can be
	 * replaced. mPreviewRunning becomes true only after startPreview succeeds; any failure is
	 * reported with a toast.
	 */
	public void openCamera() {
		Log.d("ChatWindowsActivity", "openCamera.");
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mPreviewRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.chat_camera_err, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The preview callback is cleared before release so no frame callback reaches a released
	 * camera. mPreviewRunning is reset even when no camera was open.
	 */
	public void closeCamera() {
		Log.d("ChatWindowsActivity", "closeCamera.");
		if (mCamera != null) {
			if (mPreviewRunning) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
			}

			mCamera.release();
			mCamera = null;
		}
		mPreviewRunning = false;
	}
}
