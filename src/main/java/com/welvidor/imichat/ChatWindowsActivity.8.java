/*
 * Drives a one-to-one chat screen with a single buddy, turning list taps, button clicks and
 * press-and-hold touches into voice playback, file downloads and uploads, recordings and sent
 * text. A row changes by removing its ChatMessage from mMessageAdapter, changing its state, adding
 * it back and calling adapterRefresh; stored state goes through mIChatService, keyed by mBuddyId.
 * Downloads run as DownloadFileThread tasks on a three-thread pool, while uploads start their own
 * Thread. Voice capture is capped by a Timer that posts to mHandler. The flags isBuddy and
 * isContactsBuddy gate every attachment and help decide which send mode text uses.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.ProPicFile;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance is the callback for list items, view clicks, keys, touches, scrolling and
 * PtsWrapper message and video events, so all of them read and change the same fields below.
 */
public class ChatWindowsActivity extends ListActivity implements 
        SurfaceHolder.Callback, AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, 
        PtsWrapper.VideoEventListener, View.OnClickListener, View.OnKeyListener, 
        AbsListView.OnScrollListener, View.OnTouchListener{

    /**
     * Receives Message.what 6 from the recording-limit TimerTask, which runs on a Timer thread and
     * posts here.
     */
    private Handler mHandler;

    private ListView mList;

    private IChatService mIChatService;

    private ChatMessageList2Adapter mMessageAdapter;

    private EditText textView;

    private TextView chat_audio;

    private ImageView soundvolumn;

    private View chat_windows_list_header;

    private String mBuddyUserName;

    private String mBuddyPhone;

    private Uri uri;

    private ImageView chat_audioimg;

    private LinearLayout audio_image;

    private RelativeLayout chat_audio_hint;

    private File file;

    private String picName;

    /**
     * True while the load-more header takes list position 0; onItemClick shifts tapped positions
     * by one for it, and the header is removed once no more history is reported.
     */
    private boolean isHeaderShow;

    /**
     * Runs DownloadFileThread tasks for voice and image downloads, at most three at a time;
     * uploads do not use this pool.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);

    private boolean isOnLine = false;

    private boolean isSendMissedMsg = false;

    /**
     * When true, doUploadAmr writes new voice messages and their state changes through
     * mIChatService; when false it only changes the list and starts the upload.
     */
    private boolean isNewUserName = true;

    private boolean isContactsBuddy = false;

    /**
     * With isContactsBuddy, this splits the gates: isContactsBuddy && !isBuddy gets the
     * other-contact toast, !isBuddy alone gets the buddy-attach toast, and only isBuddy may send
     * attachments.
     */
    private boolean isBuddy = false;

    private boolean isInput = false;

    private boolean isVideo = false;

    /**
     * Starts at -1 and is passed as the buddy key to every mIChatService call here.
     */
    private int mBuddyId = -1;

    private int mMsgId;

    private LinearLayout chat_relative3;

    /**
     * Cleared on each accepted press of the record control and set back 2000 ms later by a Timer
     * thread; presses in between are ignored.
     */
    private boolean chatAudiClickable = true;

    private Timer chatAudiClickableTimer;

    /**
     * Sent with PtsWrapper.sendInputFlag after a text is sent, and reset to 0 at that point.
     */
    private int inputType = 0;

    /**
     * When true at send time, the text box keeps its content and the flag is reset, so the skip
     * applies to one send only.
     */
    private boolean isExtendEditText = false;

    /**
     * Guards the one-time buffer size calculation and PtsWrapper.audioencinit call in initAudio;
     * later recordings only build a new AudioRecord.
     */
    private boolean isAudioRecordInit = false;

    private String amrflpath;

    ChatMessage chatMsg;

    private String message;

    /**
     * Buffer size in bytes passed to AudioRecord, always a multiple of 320 after initAudio.
     */
    int recBufSize;

    AudioRecord audioRecord = null;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; while true, tapping a voice row does not start
     * playback and a second press does not start another recording.
     */
    boolean isRecording = false;

    /**
     * Key of the voice row now playing, built as msgid + "type" + type, so message 12 of type 2
     * gives "12type2"; empty when nothing plays. A tap whose key matches stops playback instead of
     * starting it.
     */
    private String currentPlaying = "";

    private boolean isRemoteViewStarted = false;

    private MediaPlayer mMediaPlayer = null;

    /**
     * True from a row-started playback until it is stopped; recording and a new playback check it
     * so the old sound is stopped first.
     */
    private boolean isplaying = false;

    /* ********************* audio record ********************* */
    int timerlast = 60000;
    /**
     * The limit timer and its task are created for each recording and nulled in stopAudioRecord;
     * the delay is timerlast, 60000 ms.
     */
    Timer timer;
    TimerTask task;
    /* ********************* audio record ********************* */

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        hideSoftKeyboard();

        // With the header shown, list position 1 is adapter item 0, so positions after the header
        // move down by one; position 0 is left unchanged.
        if (isHeaderShow && position != 0) {
            position--;
        }
        // Only protocol 5 messages, marked as files in doUploadAmr, react to a tap; others fall
        // through with nothing done.
        chatMsg = (ChatMessage) mMessageAdapter.getItem(position);

        /* 如果是文件 */
        if (chatMsg.getProtocol() == 5) {
            /* 在视频通话的情况下 */
            if (isVideo) {
                // During a video call no file message opens; only this toast appears.
                Toast.makeText(this, R.string.chatvedioopenfile,
                        Toast.LENGTH_SHORT).show();
            } else {
                /* 如果是语音文件 */
                if (chatMsg.getFiletype() == 0) {
                    // Voice rows (filetype 0) need the SD card both to download and to play.
                    if (!CheckHasSdCard()) {
                        Toast.makeText(this, R.string.nosdcard,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String soundfilepath = chatMsg.getFilepath();
                        Log.d("ChatWindowsActivity", "soundfilepath::" + soundfilepath);
                        // An empty path means the voice file is not local yet, so a download is
                        // started; playing state 2 marks one already running, and a second tap
                        // only shows the downloading toast.
                        if ("".equals(soundfilepath)) {

                            if (chatMsg.getPlayingState() == 2) {
                                Toast.makeText(ChatWindowsActivity.this,
                                        R.string.chat_p2p_voice_downloading,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // State 2 is set before submitting, so a tap that comes while the
                                // task is queued or running hits the check above instead of
                                // submitting a second download.
                                chatMsg.setPlayingState(2);
                                // Voice downloads pass the two flags as true, false, while image
                                // downloads below pass false, true.
                                DownloadFileThread dfThr = new DownloadFileThread(
                                        chatMsg.getMsgid(), chatMsg
                                                .getFileurl(), true, false,
                                        chatMsg.getFilelength());
                                executorService.submit(dfThr);
                            }
                        } else {
                            File soundfile = new File(soundfilepath);

                            // A path whose file is gone only shows a toast; no download is started
                            // again for voice rows.
                            if (!soundfile.exists()) {
                                Toast.makeText(this, R.string.chat_p2p_sound_del,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Matching key means this row is the one playing, so the tap stops
                                // mMediaPlayer, clears the key and resets the row to state 0.
                                if (currentPlaying.equals(chatMsg.getMsgid()
                                        + "type"
                                        + chatMsg.getType())) {
                                    isplaying = false;
                                    mMediaPlayer.stop();
                                    currentPlaying = "";
                                    // The row is removed and added back so the list shows the
                                    // changed state, then adapterRefresh runs with the message
                                    // type.
                                    mMessageAdapter.remove(chatMsg);
                                    chatMsg.setPlayingState(0);
                                    mMessageAdapter.add(chatMsg);

                                    adapterRefresh(chatMsg.getType());
                                } else {
                                    // While a recording runs, the tap on a voice row is ignored
                                    // entirely.
                                    if (!isRecording) {
                                        try {
                                            // Any other row still playing is stopped before this
                                            // one starts, so only one key is in currentPlaying.
                                            if (isplaying) {
                                                stopPlayingSound();
                                            }

                                            // The first play of a type 2 voice message whose state
                                            // is not 1 reports an upload event, stores state 1
                                            // with mIChatService and sets it on the object, so
                                            // later plays skip this block.
                                            if (chatMsg.getType() == 2
                                                    && chatMsg.getState() != 1) {
                                                DataUploadUtils.uploadData(
                                                        ChatWindowsActivity.this,
                                                        TimeUtils
                                                                .getCurrentDateTimeForUpload(),
                                                        "010015", "4");
                                                mIChatService
                                                        .updateChatMessageState(
                                                                chatMsg.getMsgid(),
                                                                mBuddyId,
                                                                1,
                                                                2);
                                                chatMsg
                                                        .setState(1);
                                            }

                                            currentPlaying = chatMsg.getMsgid()
                                                    + "type" + chatMsg.getType();
                                            Log
                                                    .i(
                                                            "ChatWindowsActivity",
                                                            ">>>getMsgid::"
                                                                    + currentPlaying);
                                            isplaying = true;
                                            mMessageAdapter.remove(chatMsg);
                                            chatMsg.setPlayingState(1);
                                            mMessageAdapter.add(chatMsg);
                                            adapterRefresh(chatMsg.getType());
                                            // reset returns the player to its idle state, which
                                            // setDataSource requires, and prepare runs
                                            // synchronously before start; an IOException from
                                            // these calls is only printed.
                                            mMediaPlayer.reset();
                                            mMediaPlayer.setDataSource(chatMsg
                                                    .getFilepath());
                                            mMediaPlayer.prepare();
                                            mMediaPlayer.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                } else {
                    // For non-voice files, the first open of a type 2 message whose state is not 1
                    // marks it 1 in the list, reports an upload event and stores the state, before
                    // image or map handling.
                    if (chatMsg.getType() == 2
                            && chatMsg.getState() != 1) {
                        chatMsg.setState(1);
                        mMessageAdapter.remove(chatMsg);
                        mMessageAdapter.add(chatMsg);
                        adapterRefresh(chatMsg.getType());
                        DataUploadUtils.uploadData(ChatWindowsActivity.this,
                                TimeUtils.getCurrentDateTimeForUpload(), "010015",
                                "4");
                        mIChatService.updateChatMessageState(
                                chatMsg.getMsgid(), mBuddyId,
                                1, 2);
                    }

                    if (chatMsg.getFiletype() == 1) {

                        /* 如果是图片文件 */
                        Log.i("ChatWindowsActivity", "filepath = " + chatMsg.getFilepath());

                        // For image rows, playing state 1 marks a download in progress, so further
                        // taps only show the downloading toast.
                        if (chatMsg.getPlayingState() == 1) {
                            Toast
                                    .makeText(ChatWindowsActivity.this,
                                            R.string.filedowning,
                                            Toast.LENGTH_SHORT).show();
                        } else if (chatMsg.getFilepath() == null
                                || "".equals(chatMsg.getFilepath())) {
                            // Only type 2 messages are downloaded when no local path exists; other
                            // types show the no-file toast.
                            if (chatMsg.getType() == 2) {
                                if (CheckHasSdCard()) {
                                    // The row is set to state 1 and refreshed before the task is
                                    // submitted, so the downloading check above catches repeat
                                    // taps.
                                    chatMsg.setPlayingState(1);
                                    mMessageAdapter.remove(chatMsg);
                                    mMessageAdapter.add(chatMsg);
                                    adapterRefresh(chatMsg.getType());
                                    DownloadFileThread dfThr = new DownloadFileThread(
                                            chatMsg.getMsgid(), chatMsg
                                                    .getFileurl(), false, true,
                                            chatMsg.getFilelength());
                                    executorService.submit(dfThr);
                                } else {
                                    Toast.makeText(this, R.string.nosdcard,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.chatnofile,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            File file = new File(chatMsg.getFilepath());
                            if (file.exists()) {
                                Intent imgit = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri
                                        .parse("file://" + file.getPath());
                                imgit.setDataAndType(uri, "image/*");
                                startActivityForResult(imgit, 3);
                            } else {
                                if (chatMsg.getType() == 2) {
                                    if (CheckHasSdCard()) {
                                        chatMsg.setPlayingState(1);
                                        mMessageAdapter.remove(chatMsg);
                                        mMessageAdapter.add(chatMsg);
                                        adapterRefresh(chatMsg.getType());
                                        DownloadFileThread dfThr = new DownloadFileThread(
                                                chatMsg.getMsgid(), chatMsg
                                                        .getFileurl(), false,
                                                true, chatMsg.getFilelength());
                                        executorService.submit(dfThr);
                                    } else {
                                        Toast.makeText(this, R.string.nosdcard,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.chatnofile,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (chatMsg.getFiletype() == 2) {
                        // Map rows open their fileurl with ACTION_VIEW only when at least one
                        // coordinate is non-zero; a row at 0,0 ignores the tap.
                        if (chatMsg.getLongitude() != 0
                                || chatMsg.getLatitude() != 0) {
                            Uri uri = Uri.parse(chatMsg.getFileurl());

                            Intent mappos = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(mappos);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches that pass the gates return true; a blocked touch shows its toast and
        // returns false, which on ACTION_DOWN means this listener gets no further events of that
        // gesture.
        boolean handled = false;

        // The gates run in this order and show one toast each: a contact who is not a buddy, then
        // any non-buddy, then no SD card.
        if (isContactsBuddy && !isBuddy) {
            Toast.makeText(this, R.string.chat_p2p_other_contact,
                    Toast.LENGTH_SHORT).show();
        } else if (!isBuddy) {
            Toast.makeText(this, R.string.chat_p2p_buddy_attach,
                    Toast.LENGTH_SHORT).show();
        } else if (!CheckHasSdCard()) {
            Toast.makeText(this, R.string.nosdcard,
                    Toast.LENGTH_SHORT).show();
        } else {
            switch (v.getId()) {
                case R.id.chat_attach_audio_show:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (chatAudiClickable) {
                            // 按下后2秒内不再响应新的录音
                            chatAudiClickable = false;
                            // Each accepted press builds a new Timer whose single task sets the
                            // flag back after 2000 ms.
                            chatAudiClickableTimer = new Timer();
                            chatAudiClickableTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    chatAudiClickable = true;
                                }
                            }, 2000L);

                            // Playback is stopped before recording begins.
                            if (isplaying) {
                                mMediaPlayer.stop();
                                stopPlayingSound();
                            }

                            // The isRecording check keeps a press during a running recording from
                            // opening a second AudioRecord.
                            if (!isRecording) {
                                isRecording = true;
                                chat_audio_hint.setBackgroundResource(R.drawable.voice_hold_bg);
                                chat_audio.setText(R.string.chataudiooff);
                                chat_audioimg.setImageResource(R.drawable.voice_hold);
                                startAudioRecord();

                                // 录音达到最长时间后通知handler
                                timer = new Timer();
                                task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Message msg = new Message();
                                        msg.what = 6;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                // Fires once after timerlast, 60000 ms, unless stopAudioRecord
                                // cancels it first when the finger is released.
                                timer.schedule(task, timerlast);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && isRecording) {
                        // isRecording is cleared before the overlay is hidden and stopAudioRecord
                        // resets the timer and UI.
                        isRecording = false;
                        audio_image.setVisibility(View.GONE);
                        stopAudioRecord();
                    }
                    break;
                default:
                    break;
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Shows the volume overlay, sends input flag 1 unless the buddy is a non-buddy contact, then
     * runs initAudio and starts RecordPlayThread; initAudio must come first because it assigns
     * audioRecord.
     */
    private void startAudioRecord() {
        audio_image.setVisibility(View.VISIBLE);
        chat_audio.setText(R.string.chataudiooff);
        // isBuddy || !isContactsBuddy is the negation of the non-buddy-contact gate;
        // stopAudioRecord uses the same test to send flag 0.
        if (isBuddy || !isContactsBuddy) {
            PtsWrapper.sendInputFlag(mBuddyUserName, 1);
        }

        initAudio();
        new RecordPlayThread().start();
    }

    private void stopAudioRecord() {
        // Task and timer are cancelled and nulled so the next press builds new ones; a cancelled
        // Timer can no longer schedule tasks. The check on timer relies on the two being set
        // together in onTouch.
        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer = null;
        }

        // Restores the record control to its idle look and sends input flag 0 under the same gate
        // as startAudioRecord.
        chat_audio_hint.setBackgroundDrawable(null);
        chat_audioimg.setImageResource(R.drawable.voice_normal);
        chat_audio.setText(R.string.chataudioon);

        if (isBuddy || !isContactsBuddy) {
            PtsWrapper.sendInputFlag(mBuddyUserName, 0);
        }
    }

    private void initAudio() {
        // The volume image view is looked up again on every recording start.
        soundvolumn = (ImageView) findViewById(R.id.volumnimg); // 判断音量大小的img

        if (isAudioRecordInit == false) {
            isAudioRecordInit = true;
            // Buffer size at 8000 Hz; the next line always adds one 320-byte block after integer
            // division, so a minimum of 1000 gives (3+1)*320 = 1280 and a minimum of 640 gives
            // 960.
            recBufSize = AudioRecord.getMinBufferSize(8000, 2, 2);
            // 向上取整为320的倍数
            recBufSize = (recBufSize / 320 + 1) * 320;
            PtsWrapper.audioencinit(1);
        }

        try {
            // If the constructor throws IllegalArgumentException, it is only printed and
            // audioRecord keeps its previous value, null on the first run.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 2, 2, recBufSize);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-zero msgId resends a voice message already in the list; zero creates a new message
     * with a fresh id, inserts it and uploads it.
     */
    private void doUploadAmr(String filepath, int audiotime, int msgId) {
        if (msgId != 0) {
            int position = -1;

            // Linear search of the adapter by msgid; when no row matches, position stays -1 and
            // nothing at all happens.
            for (int i = 0; i < mMessageAdapter.getCount(); i++) {
                if (msgId == ((ChatMessage) mMessageAdapter.getItem(i))
                        .getMsgid()) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                ChatMessage chatMessage = (ChatMessage) mMessageAdapter.getItem(position);

                if (isNewUserName) {
                    mIChatService.updateChatMessageState(msgId, mBuddyId,
                            1, 1);
                }

                Log.d("ChatWindowsActivity", "refresh AMRFile state is pending...");
                // The row is deleted and rebuilt from the stored fields with the two leading int
                // arguments 1, 1, which the log calls pending.
                deleteMesssage(mBuddyUserName, msgId, 1);
                addMesssage2List(false, 1,
                        1, mBuddyUserName, msgId,
                        chatMessage.getContent(), chatMessage.getTimestamp(),
                        chatMessage.getProtocol(), chatMessage.getFiletype(),
                        chatMessage.getFilelength(), chatMessage.getFileurl(),
                        chatMessage.getFilepath(), chatMessage.getThumbfilepath());

                // The upload starts only if filepath still names a file; otherwise a no-file toast
                // is shown and the row stays rebuilt.
                if (new File(filepath).isFile()) {
                    Log.i("ChatWindowsActivity", "START AMR UPLOAD...");
                    UploadFileThread ufThr = new UploadFileThread(msgId,
                            filepath, 0, chatMessage.getFilelength());
                    new Thread(ufThr).start();
                } else {
                    Toast.makeText(ChatWindowsActivity.this,
                            getString(R.string.chatnofile), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {

            Log.i("ChatWindowsActivity", "doUploadAmr filepath = " + filepath);
            // A new id comes from the service and is kept in mMsgId, so later code can refer to
            // the last message created here.
            mMsgId = mIChatService.getNextMsgId(mBuddyId);

            ChatMessage chatMessage = new ChatMessage();
            // State 1, type 1, protocol 5 and filetype 0 describe a local voice file; its length
            // field holds audiotime.
            chatMessage.setState(1);
            chatMessage.setMsgid(mMsgId);
            chatMessage.setContent(getString(R.string.chatamr));
            chatMessage.setUsername(mBuddyUserName);
            chatMessage.setProtocol(5); // 5:文件
            chatMessage.setType(1);
            chatMessage.setFiletype(0); // 0:音频 1:图片 2:地图
            chatMessage.setBuddyId(mBuddyId);
            chatMessage.setTimestamp(TimeUtils.getCurrentDateTime());
            chatMessage.setFilepath(filepath);
            chatMessage.setFilelength(audiotime);

            Log.i("ChatWindowsActivity", "UPLOADAMRLEN = " + audiotime);

            // The message is stored and the session saved only when isNewUserName is true; the
            // list row and upload happen either way.
            if (isNewUserName) {
                mIChatService.insertChatMessage(chatMessage);
                saveChatSession(mMsgId, chatMessage.getType());
            }

            // The list row takes its path from the amrflpath field and an empty content string,
            // while the stored message and the upload use the filepath argument.
            addMesssage2List(false, 1,
                    1, mBuddyUserName, mMsgId,
                    "", TimeUtils.getCurrentDateTime(), 5, 0, chatMessage
                            .getFilelength(), "", amrflpath, "");

            Log.i("ChatWindowsActivity", "START AMR UPLOAD...");
            // Uploads run on their own new Thread, not on executorService.
            UploadFileThread ufThr = new UploadFileThread(mMsgId, filepath, 0, chatMessage
                    .getFilelength());
            new Thread(ufThr).start();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.chatbuddy_header_img_full:
            case R.id.chatbuddy_header_img_1:
                // Header taps act only during a video call with the remote view started; they
                // report an upload event and call onClickBuddyVideo.
                if (isVideo) {
                    if (isRemoteViewStarted) {
                        DataUploadUtils.uploadData(this,
                                TimeUtils.getCurrentDateTimeForUpload(), "010013",
                                TimeUtils.getCurrentDateTimeForUpload());
                        onClickBuddyVideo();
                    }
                }

                break;
            case R.id.chat_send_button:
                String message = textView.getText().toString();
                char[] mcs = message.toCharArray();
                int length = mcs.length;

                for (int i = 0; i < length; i++) {
                    if ('\ufffc' == mcs[i]) {
                        message = message.replace(mcs[i], ' ');
                    }
                }

                Log.i("ChatWindowsActivity", "MSG = " + message);

                // Only an empty box is skipped; text made only of spaces is still sent.
                if (message != null && message.length() > 0) {
                    // Send mode 1 is the default; mode 2 is chosen only outside video on a device
                    // with SMS, either for a contact who is not a buddy, or for a buddy with a
                    // mobile number who is offline while isSendMissedMsg and isContactsBuddy are
                    // both true.
                    if (isVideo) {
                        sendMessage(message, 1);
                    } else {
                        if (SystemUtils.hasSMSFeature(this)) {
                            if (isContactsBuddy && !isBuddy) {

                                sendMessage(message, 2);

                            } else if (PhoneUtils.isMobileNumber(mBuddyPhone)) {

                                if (isBuddy) {
                                    if (isOnLine) {

                                        sendMessage(message, 1);
                                    } else {
                                        if (isSendMissedMsg && isContactsBuddy) {

                                            sendMessage(message,
                                                    2);
                                        } else {

                                            sendMessage(message,
                                                    1);
                                        }
                                    }
                                } else {

                                    sendMessage(message, 1);
                                }
                            } else {

                                sendMessage(message, 1);
                            }
                        } else {

                            sendMessage(message, 1);
                        }
                    }

                    // An extended edit keeps its text for this one send; otherwise the box is
                    // cleared.
                    if (isExtendEditText) {
                        isExtendEditText = false;
                    } else {
                        textView.setText(null);
                    }

                    // Same gate as isBuddy || !isContactsBuddy; the typing flag is reset to 0 and
                    // sent so the buddy sees input end.
                    if ((isContactsBuddy && isBuddy) || !isContactsBuddy) {
                        inputType = 0;
                        isInput = false;
                        PtsWrapper.sendInputFlag(mBuddyUserName, inputType);
                    }

                    hideSoftKeyboard();
                    hideEmoWindow();

                    // Outside video, the chat_relative3 panel is shown again after sending.
                    if (!isVideo && chat_relative3 != null) {
                        chat_relative3.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.chat_selectimage:
                if (isContactsBuddy && !isBuddy) {
                    Toast.makeText(this, R.string.chat_p2p_other_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (isBuddy) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, 0);
                    } else {
                        Toast.makeText(this, R.string.chat_p2p_buddy_attach,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.chat_takephoto:
                if (isContactsBuddy && !isBuddy) {
                    Toast.makeText(this, R.string.chat_p2p_other_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (isBuddy) {
                        if (CheckHasSdCard()) {
                            // Builds imichat/picName on external storage, creating the folder if
                            // needed and deleting an existing file of that name; EXTRA_OUTPUT
                            // points the camera at that same path, with request code 2.
                            picName = ProPicFile.getPicName();
                            file = new File(Environment
                                    .getExternalStorageDirectory(), // 获得SDCard根目录
                                    "imichat");

                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            file = new File(file, picName);

                            if (file.isFile()) {
                                file.delete();
                            }

                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                                    .fromFile(new File(Environment
                                            .getExternalStorageDirectory(),
                                            "imichat/" + picName)));
                            intent.putExtra(
                                    MediaStore.EXTRA_VIDEO_QUALITY,
                                    0);
                            startActivityForResult(intent, 2);
                        } else {
                            Toast.makeText(this, R.string.nosdcard,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.chat_p2p_buddy_attach,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.chat_list_header:
                ChatMessage[] chatMessage;

                boolean isSurplus;

                // The header loads 30 messages per click: with an empty list the query has no
                // timestamp, otherwise it uses the timestamp of adapter item 0;
                // isHasMoreChatMessage is asked with the same arguments.
                if (mMessageAdapter.getCount() == 0) {
                    chatMessage = mIChatService.queryChatMessageOfBuddy(
                            mBuddyId, 30, null);
                    isSurplus = mIChatService
                            .isHasMoreChatMessage(mBuddyId, 30, null);
                } else {
                    String timestamp = mMessageAdapter.getItem(0).getTimestamp();
                    chatMessage = mIChatService.queryChatMessageOfBuddy(
                            mBuddyId, 30, timestamp);
                    isSurplus = mIChatService.isHasMoreChatMessage(mBuddyId,
                            30, timestamp);
                }

                setMessageToAdapter(chatMessage);

                adapterRefresh(0);
                // Selection moves to position length - 1 of the loaded page, e.g. 29 after 30
                // messages.
                mList.setSelection(chatMessage.length - 1);

                // When the service reports no more history, the header is removed and isHeaderShow
                // cleared, so onItemClick stops shifting positions.
                if (!isSurplus) {
                    isHeaderShow = false;
                    getListView().removeHeaderView(chat_windows_list_header);
                }

                break;
            case R.id.disconnect:
                DataUploadUtils.uploadData(ChatWindowsActivity.this,
                        TimeUtils.getCurrentDateTimeForUpload(), "010008",
                        TimeUtils.getCurrentDateTimeForUpload());
                
                // Disconnect reports an upload event with the current time, then closes the chat
                // session with true.
                closeChatSession(true);
                
                break;
            default:
        }
    }
}
