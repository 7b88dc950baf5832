/*
 * Drives a chat window screen that shows the peer's input state, reacts to a block request,
 * streams camera preview frames to the peer and cleans up after sound playback. Two handlers turn
 * messages into UI changes on the thread they were created on. The preview callback shares
 * session, rotation and frame-rate fields with the rest of the activity and sends throttled frames
 * through PtsWrapper.
 */
package com.welvidor.imichat;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;

public class ChatWindowsActivity extends ListActivity implements SurfaceHolder.Callback,
        AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
        View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {

    private TextView mInputState;

    private boolean isOnLine = false;
    private int mCameraId;

    private int mRotation = 1;

    private int mWindowsType = 2;

    private int mChatP2PSessionId = -1;

    private boolean isNeedRotate = false;
    /**
     * Message 0 shows the online or offline label depending on isOnLine, message 1 shows the
     * typing label; any other value only triggers the invalidate below.
     */
    Handler mHandlerInputState = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    if (isOnLine) {
                        SetInputState(R.string.chatonline);
                    } else
                        SetInputState(R.string.chatoffline);
                    break;
                }

                case 1: {
                    SetInputState(R.string.chattextinput);
                    break;
                }
            }
            mInputState.invalidate();
        }

    };
    /**
     * Reacts to any message the same way: drops dialog 2021, sets the service's block type to 2,
     * confirms with a toast and closes the chat session.
     */
    Handler mHandlerSetblock = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            removeDialog(2021);
            mIBuddyService.setMHandleBlockType(2);
            Toast.makeText(ChatWindowsActivity.this, R.string.buddylinearlayout_success, Toast.LENGTH_SHORT).show();
            closeChatSession(true);
        }
    };

    private long currentTime, lastPreviewTime;
    private int mPreWidth = 320;
    private int mPreHeight = 240;
    private IBuddyService mIBuddyService;
    private int mFramePerSecond = 3;
    /**
     * With the default of 3 frames per second this is 1000 / 3 = 333 ms of integer division.
     */
    private int mFramePerTime = 1000 / mFramePerSecond;

    // 设置连续发送视频帧
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arriving while the P2P session is not connected are dropped without updating
            // lastPreviewTime.
            if (SessionManager.isConnected(mChatP2PSessionId)) {
                currentTime = System.currentTimeMillis();

                // Recomputed on every frame so a changed mFramePerSecond takes effect at once.
                mFramePerTime = 1000 / mFramePerSecond;

                // A frame is sent only when more than 333 ms have passed since the last sent
                // frame, so about three frames a second go out whatever the preview rate.
                if (currentTime - lastPreviewTime > mFramePerTime) {

                    // Reset before each send so a rotation chosen for an earlier frame is not
                    // reused.
                    mRotation = 1;

                    // Camera.getCameraInfo needs SDK level 9 or later, and only camera id 1 gets
                    // an orientation check.
                    if (SystemUtils.getSDKVersion() >= 9 && mCameraId == 1) {

                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(mCameraId, info);

                        if (info.orientation == 0) {
                            mRotation = 1;
                        } else if (info.orientation == 270) {
                            if (mWindowsType == 2) {
                                mRotation = 3;
                            } else {
                                mRotation = 2;
                            }

                        } else {
                            // Any other orientation keeps the rotation at 1.
                            Log.e("ChatWindowsActivity", "FFC Orientation not supported !!!");
                        }

                    }

                    PtsWrapper.sendRelayData(data, mPreWidth, mPreHeight, isNeedRotate, mRotation);
                    lastPreviewTime = currentTime;
                }
            }
        }

    };

    /**
     * a callback which will be called when the playback for sound is finished， then clean-up the resources
     */
    private MediaPlayer.OnCompletionListener pComListen = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resources are released only once playback has fully completed.
            stopPlayingSound();
        }
    };
    private boolean isTextChange = false;
    Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };


}
