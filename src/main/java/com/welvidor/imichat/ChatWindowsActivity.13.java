/*
 * A Handler turns results posted by upload, download, recording and location work into database
 * writes, chat-list updates and protocol sends. Each case reads its values from the message Bundle
 * by key, reloads the ChatMessage through mIChatService, writes the new state or file path back,
 * then refreshes the list row, either by removing and re-adding the adapter entry or through
 * deleteMesssage and addMesssage2List. Fields such as isuploadingpic, uploadpicnum, mMsgId,
 * isRecording and isplaying link these cases to the rest of the activity. initHandler must run
 * before anything posts to mHandler, and mIChatService and mMessageAdapter must already be set,
 * because every case uses them.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.welvidor.imichat.adapter.ChatMessageList2Adapter;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.ProPicFile;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen for one buddy; it serves as the listener for messages, video, clicks, keys,
 * scrolling, touch and the surface, while mHandler serializes work results onto one thread.
 */
public class ChatWindowsActivity extends ListActivity implements
        SurfaceHolder.Callback, AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
        View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener{

    /**
     * Cleared when a picture upload succeeds (case 1), an audio upload is started (case 3) or a
     * map position is stored (case 8).
     */
    private boolean isInput = false;
	/**
	 * When true, case 1 does not start the next picture upload, case 2 schedules no retry, and
	 * case 4 does not open a downloaded full image in a viewer.
	 */
	private boolean isVideo = false;

	private String mBuddyUserName;
    /**
     * Buddy key for every queryChatMessage and updateChatMessageState call; -1 until it is
     * assigned.
     */
    private int mBuddyId = -1;

	private IChatService mIChatService;

	private ChatMessageList2Adapter mMessageAdapter;

	private Handler mHandler;

	/**
	 * Start time of an upload; case 1 subtracts it from the current time.
	 */
	long uptmr;

	/**
	 * Start time of a download; case 4 subtracts it from the current time.
	 */
	long downtmr;

	private File file;

	/**
	 * Case 6 clears it; case 4 plays a downloaded .amr automatically only while it is false.
	 */
	boolean isRecording = false;

	private LinearLayout audio_image;//image

	/**
	 * Key of the playing message, built as msgid + "type" + type, so msgid 12 with type 2 gives
	 * "12type2".
	 */
	private String currentPlaying = "";

	/**
	 * When null, case 4 still updates the state and the list but plays nothing.
	 */
	private MediaPlayer mMediaPlayer = null;

	private boolean isplaying = false;

	private String amrflpath;

	/**
	 * A downloaded thumbnail whose width and height are both under 100 is kept as is; any larger
	 * one is rescaled in case 4.
	 */
	private int MINUPWH = 100;//縮小画像

	/**
	 * When it is 0, an upload failure (case 2) only clears isuploadingpic and schedules no retry.
	 */
	private int uploadpicnum = 0;

	/**
	 * Receives message 4 from muperrTmr's background thread 5000 ms after a failed picture upload.
	 */
	private Handler uperrHdl;

	private boolean isuploadingpic = false;

	private int mMsgId;//MSG_ID

	/**
	 * Holds at most one pending retry; case 2 cancels the old timer before it makes a new one.
	 */
	private Timer muperrTmr = null;

    private void initHandler() {
		// The no-argument Handler binds to the Looper of the thread that calls initHandler, so
		// every case runs on that thread, one message at a time.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes 1 to 9 are handled here; any other code passes only to
				// super.handleMessage.
				switch (msg.what) {
                //写真をアップロード成功
				case 1:
					isInput = false;
					long l = System.currentTimeMillis() - uptmr;
					Bundle bundle = msg.getData();
					int msgid = bundle.getInt("MSGID");
					int type = bundle.getInt("UPTYPE");
					String url = bundle.getString("URL");

					// The third argument 1 matches the 1 given to updateChatMessageState,
					// deleteMesssage and addMesssage2List in this case.
					ChatMessage chatmsg = mIChatService.queryChatMessage(mBuddyId, msgid, 1);

					// On null nothing is sent, but the next-upload step below still runs.
					if (chatmsg != null) {

                    Log.i("ChatWindowsActivity", "chatmsg = "+ chatmsg);

                    mMsgId = msgid;

                    // Only after the file is uploaded is the attachment sent to the buddy, with
                    // the URL returned by the upload.
                    PtsWrapper.sendP2pAttach(mBuddyUserName, msgid, chatmsg
                            .getFiletype(), chatmsg.getFilelength(), null,
                            url);

                    //状態を更新する
                    mIChatService.updateChatMessageState(msgid,mBuddyId,2,1);

                    //Chat Session保存
                    saveChatSession(msgid,1);

                    // The old row is deleted and rebuilt from the stored fields so that it shows
                    // state 2.
                    deleteMesssage(mBuddyUserName, msgid ,1);

					addMesssage2List(false, 1, 2,mBuddyUserName, msgid, chatmsg.getContent(),chatmsg.getTimestamp(),5,chatmsg.getFiletype(),chatmsg.getFilelength(),chatmsg.getFileurl(),chatmsg.getFilepath(),chatmsg.getThumbfilepath() );

					} else {
                    Log.i("ChatWindowsActivity", "chatmsg NULL");
                }

					// Type 1 outside video mode chains straight to the next picture; in any other
					// case the upload flag is cleared.
					if(!isVideo && 1==type){
                    proUploadPic();
                }else{
					  isuploadingpic = false;
				  }

					break;
                //写真をアップロード失败
				case 2:

					Bundle bundlerr = msg.getData();
					int msgerrid = bundlerr.getInt("MSGID");
					int errtype = bundlerr.getInt("UPTYPE");

					ChatMessage attchaterrmsg = mIChatService.queryChatMessage(mBuddyId, msgerrid, 1);

					// return instead of break skips super.handleMessage for this message.
					if(attchaterrmsg==null){
                    Toast.makeText(ChatWindowsActivity.this, R.string.chat_p2p_upload_error,Toast.LENGTH_SHORT).show();
                    return;
					}

                //状態を更新する
                mIChatService.updateChatMessageState(msgerrid,mBuddyId,4,1);

                //	画面のメッセージの状態を直しに行く　再表示
                mMessageAdapter.remove(attchaterrmsg);
                // The entry is removed, changed and added again so that the list draws it with
                // state 4, matching the database.
                attchaterrmsg.setState(4);
                mMessageAdapter.add(attchaterrmsg);
                adapterRefresh(1);

                mMsgId = msgerrid;

                // When no pictures remain to upload, the failure is final.
                if(uploadpicnum == 0){
                    isuploadingpic = false;
                    break;
                }


					if(!isVideo && 1==errtype){
                    if(muperrTmr!=null){
                        muperrTmr.cancel();
                        muperrTmr = null;
                    }
                    muperrTmr = new Timer();
                    // TimerTask runs on the Timer's own thread, so it only posts code 4 to
                    // uperrHdl rather than touching views.
                    muperrTmr.schedule(new TimerTask(){

                        @Override
                        public void run() {
                            if(uperrHdl!=null){
                                uperrHdl.sendEmptyMessage(4);
                            }
                        }

                    }, 5000L);
					}
					break;
                //音声アップロードする
				case 3:
					isInput = false;
					Bundle amrbundle = msg.getData();
					// Kept in a field so that the path stays available after this message is
					// handled.
					amrflpath = amrbundle.getString("FILENAME");
					Log.i("ChatWindowsActivity", "amrflpath = " + amrflpath);
					doUploadAmr(amrflpath, amrbundle.getInt("FILELENGTH"),0);
                    DataUploadUtils.uploadData(ChatWindowsActivity.this,
                            TimeUtils.getCurrentDateTimeForUpload(), "010015", "3");
					break;
                //ダウンロード成功
				case 4:

					long l4 = System.currentTimeMillis() - downtmr;

					Bundle dlbundle = msg.getData();

					int attmsgid = dlbundle.getInt("MSGID");

					boolean isSlt = dlbundle.getBoolean("SLT");

					String dwflpath = dlbundle.getString("FILENAME");

					// The third argument 2 matches the 2 given to updateChatMessageState,
					// deleteMesssage and addMesssage2List in the download cases.
					ChatMessage attchatmsg = mIChatService.queryChatMessage(mBuddyId, attmsgid, 2);

					// return instead of break skips super.handleMessage.
					if(attchatmsg == null){
                    return;
					}

					attchatmsg.setPlayingState(0);

					Log.i("ChatWindowsActivity", "FILEDOWNLOADOK filepaht = " + dwflpath);

					// SLT true marks a thumbnail download; false marks the full file, handled in
					// the else at the end of this case.
					if (isSlt) {//縮小写真をダウンロード

                    attchatmsg.setThumbfilepath(dwflpath);

                    // For .amr and .gif the downloaded file is stored as both the thumbnail path
                    // and the full path.
                    if(dwflpath.endsWith(".amr") || dwflpath.endsWith(".gif")){

                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, true);

                        attchatmsg.setFilepath(dwflpath);
                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, false);

                        //Chat Session 保存
                        saveChatSession(attmsgid, attchatmsg.getType());

                        if(dwflpath.endsWith(".amr")){

                            // Auto-play happens only when nothing is recording or playing and the
                            // app is not in the background; otherwise the message gets state 0.
                            if (!isRecording	&& !isplaying && !ImiNotification.isAppRunningBackground()) {
                                try {
                                DataUploadUtils.uploadData(ChatWindowsActivity.this,
                                        TimeUtils.getCurrentDateTimeForUpload(), "010015", "4");

                        //状態を更新する
                                mIChatService.updateChatMessageState(attchatmsg.getMsgid(),mBuddyId,1,2);

                        //メッセージをデータベースに更新したら、リストにメッセージを更新する
                        mMessageAdapter.remove(attchatmsg);
                        attchatmsg.setState(1);
                        attchatmsg.setPlayingState(1);
                        mMessageAdapter.add(attchatmsg);
                        adapterRefresh(2);

                        currentPlaying = attchatmsg.getMsgid()+ "type"+ attchatmsg.getType();

                        // reset comes before setDataSource so that a player used before can take a
                        // new source; prepare is synchronous, so start follows it directly.
                        if (mMediaPlayer!=null) {
                            isplaying = true;
                            mMediaPlayer.reset();
                            mMediaPlayer.setDataSource(dwflpath);
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        }

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        } else {
                            mIChatService.updateChatMessageState(attchatmsg.getMsgid(),mBuddyId,0,2);
                            //メッセージをデータベースに更新したら、リストにメッセージを更新する
                            mMessageAdapter.remove(attchatmsg);
                            attchatmsg.setState(0);
                            attchatmsg.setPlayingState(0);
                            mMessageAdapter.add(attchatmsg);
                            adapterRefresh(2);
                        }
                        } else {

                        // A .gif goes straight to state 0 without playback.
                        mIChatService.updateChatMessageState(attchatmsg.getMsgid(),mBuddyId,0,2);

                        //メッセージをデータベースに更新したら、リストにメッセージを更新する
                        mMessageAdapter.remove(attchatmsg);
                        attchatmsg.setState(0);
                        attchatmsg.setPlayingState(0);
                        mMessageAdapter.add(attchatmsg);
                        adapterRefresh(2);

                        }
                    } else {

    						// If decoding gives null, no thumbnail path is stored here, but the
    						// row is still rebuilt below.
    						Bitmap tmpBitmap = BitmapFactory.decodeFile(dwflpath);

                    if (tmpBitmap != null) {

						int hi = tmpBitmap.getHeight();
						int wi = tmpBitmap.getWidth();

                        if (hi < MINUPWH	&& wi < MINUPWH) {

                       //状態を更新する
                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, true);

                        //Chat Session 保存
						saveChatSession(attmsgid, attchatmsg.getType());

                		} else {
						float scale;
						// Compares aspect ratios by cross-multiplying instead of dividing. On an
						// 800 by 480 screen a 600 by 400 image gives 800*600 = 480000 >= 480*400 =
						// 192000, so the width decides and scale becomes Dip2Px(screenwdhpro)/600.
						if ((Globals.screenhgt * wi) >= (Globals.screenwdh * hi)) {
							scale = (float) SystemUtils.Dip2Px(ChatWindowsActivity.this,Globals.screenwdhpro)/ (float) wi;
						} else {
							scale = (float) SystemUtils.Dip2Px(ChatWindowsActivity.this,Globals.screenhgtpro)/ (float) hi;
						}

                        Matrix smallMatrix = new Matrix();

                        smallMatrix.postScale(scale, scale);

                        // Makes a scaled copy; the source bitmap is recycled right after, because
                        // only the copy is needed.
                        Bitmap newBf = Bitmap.createBitmap(tmpBitmap, 0, 0, wi,hi, smallMatrix, true);

                        tmpBitmap.recycle();
                        int idx = dwflpath.lastIndexOf('.');
                        File tmpfile = new File(dwflpath);
                        // The original file is deleted before the JPEG is written; the new path is
                        // recorded at the end even when the write throws, since the exception is
                        // swallowed.
                        tmpfile.delete();
                        // The extension is swapped for .jpg, so ".../a.png" becomes ".../a.jpg".
                        String newsltpic = dwflpath.substring(0,idx) + ".jpg";
                        File sltpic = new File(newsltpic);

                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sltpic));
                            newBf.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();

                        } catch (Exception e) {
                            e.getMessage();
                        }

                        newBf.recycle();

                        attchatmsg.setThumbfilepath(newsltpic);
                        mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName,newsltpic, true);
                        saveChatSession(attmsgid, attchatmsg.getType());

						}
                    }

                    // Every thumbnail path ends with the row rebuilt with state 0 from the updated
                    // fields.
                    deleteMesssage(mBuddyUserName, attmsgid,2);
					addMesssage2List(false, 2, 0,mBuddyUserName, attmsgid, attchatmsg.getContent(),attchatmsg.getTimestamp(),5,attchatmsg.getFiletype(),attchatmsg.getFilelength(),attchatmsg.getFileurl(),attchatmsg.getFilepath(),attchatmsg.getThumbfilepath() );

					}

                    }else {
                    	  Log.i("ChatWindowsActivity", "FULLFILE DOWNLOAD OK");

                           attchatmsg.setFilepath(dwflpath);

                          mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, dwflpath, false);

    						// A local thumbnail is made from the full file only when none exists;
    						// an empty string from createThumbFile means none was made, and
    						// nothing is stored then.
    						if(attchatmsg.getThumbfilepath()==null ||
    								"".equals(attchatmsg.getThumbfilepath())){
                        String thumbpath = ProPicFile.createThumbFile(ChatWindowsActivity.this,dwflpath);
                        if(!"".equals(thumbpath)){
                            attchatmsg.setThumbfilepath(thumbpath);
                            mIChatService.updateChatMessageFilepath(attmsgid, mBuddyUserName, thumbpath, true);
                        	}
                    		}

                          deleteMesssage(mBuddyUserName, attmsgid, 2);

                          // The full download rebuilds the row with state 1, where the thumbnail
                          // path gives state 0.
                          addMesssage2List(false, 2, 1,mBuddyUserName, attmsgid, attchatmsg.getContent(),attchatmsg.getTimestamp(),5,attchatmsg.getFiletype(),attchatmsg.getFilelength(),attchatmsg.getFileurl(),attchatmsg.getFilepath(),attchatmsg.getThumbfilepath() );

	                          if (!isVideo) {


	                            File file = new File(dwflpath);

	                            // Call Intent

	                            Intent imgit = new Intent(Intent.ACTION_VIEW);

	                            Uri mUri = Uri.parse("file://" + file.getPath());

	                            imgit.setDataAndType(mUri, "image/*");

	                            startActivity(imgit);

	                        }
                    }

					break;
                //ダウンロード失败
				case 5:
					Log.i("ChatWindowsActivity", "FILEDOWNLOADERR");

					Bundle dlbundle1 = msg.getData();

					int attmsgid1 = dlbundle1.getInt("MSGID");

					ChatMessage attchatmsg1 = mIChatService.queryChatMessage(mBuddyId, attmsgid1, 2);

					// A failed download changes only the playing state shown in the list; the
					// database is not touched.
					if(attchatmsg1 != null){
						mMessageAdapter.remove(attchatmsg1);
                        attchatmsg1.setPlayingState(0);
                        mMessageAdapter.add(attchatmsg1);
                        adapterRefresh(2);
					}

					break;
                //音声録音時間切れ
				case 6:

					isRecording = false;

					// The recording indicator is hidden before recording stops.
					audio_image.setVisibility(LinearLayout.GONE);

					stopAudioRecord();

					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.audiorecordtmrout, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					// The picture is inserted at index 0 of the toast's layout, before its text.
					LinearLayout toastView = (LinearLayout) toast.getView();
					ImageView imageCodeProject = new ImageView(getApplicationContext());
					imageCodeProject.setImageResource(R.drawable.voice_timeout);
					toastView.addView(imageCodeProject, 0);
					toast.show();
					break;
                //音声録音時間極端
				case 7:
                    Toast.makeText(ChatWindowsActivity.this,R.string.chataudiorecordtmrshort, Toast.LENGTH_SHORT).show();
					break;

				case 8:
					isInput = false;

					Bundle posbundle = msg.getData();
					int posmsgid = posbundle.getInt("MSGID");

					int mLong = posbundle.getInt("LONGITUDE");
					int mLat = posbundle.getInt("LATITUDE");
					String posurl = posbundle.getString("URL");
                    Log.i("ChatWindowsActivity", "SEND MAPPOS MSGDID = " + mMsgId);

                    // The coordinates and URL are stored first; the session is saved and the list
                    // rebuilt before the position is sent to the buddy.
                    mIChatService.updateChatMessagePos(posmsgid, mBuddyUserName, mLong,mLat, posurl);

                    //Chat Session 保存
                    saveChatSession(posmsgid,1);

                    deleteMesssage(mBuddyUserName, posmsgid ,1);

                    addMappos2List(1,1,mBuddyUserName,mBuddyId,posmsgid,TimeUtils.getCurrentDateTime(),5,2,mLong,mLat);

                    PtsWrapper.sendP2pMappos(mBuddyUserName, posmsgid, mLong, mLat);

					break;

				case 9:

					Toast.makeText(ChatWindowsActivity.this,R.string.getmapposerr, Toast.LENGTH_SHORT).show();

					Bundle poserrbundle = msg.getData();

					int poserrmsgid = poserrbundle.getInt("MSGID");

					//状態を更新する
                    mIChatService.updateChatMessageState(poserrmsgid, mBuddyId, 4, 1);

                    //Chat Session 保存
                    saveChatSession(poserrmsgid,1);

                    deleteMesssage(mBuddyUserName, poserrmsgid ,1);

                    // A failed position is listed with state 4 and coordinates 0, 0.
                    addMappos2List(4,1,mBuddyUserName,mBuddyId,poserrmsgid,TimeUtils.getCurrentDateTime(),5,2,0,0);

					break;

				}

				// Reached after every break; the early returns in cases 2 and 4 skip it.
				super.handleMessage(msg);
			}
		};
	}
}
