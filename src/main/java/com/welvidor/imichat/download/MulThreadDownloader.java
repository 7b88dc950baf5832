/*
 * Activity that downloads an update package from the URL in its launching intent, shows its
 * progress, and opens the package installer once it is complete. onCreate reads the intent extras
 * and calls startDownload, which checks that external storage is mounted and measures its free
 * space. download then runs a FileDownloader on a new thread. That thread reports progress and
 * failures as Messages to handler, which updates the bar, the percentage text and the notification
 * on the activity's thread and finishes the activity on completion or error. isFinished, set by
 * finish() and by the cancel dialog, is shared with the worker thread and works with
 * isRunInBackground to drive the notification calls in onStop and onDestroy.
 */
package com.welvidor.imichat.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.ImiNotification;
import com.welvidor.imichat.R;

import java.io.File;
import java.io.IOException;

public class MulThreadDownloader extends Activity {
    /**
     * msg.what codes that handler switches on. Completion is shown as progress equal to the
     * maximum and passes 0 to showDownLoadFinishNotification, while the two negative codes are
     * passed to it unchanged.
     */
    public static final int VERSION_DOWNLOAD_COMPLETE = 0;
    public static final int VERSION_DOWNLOAD_PROGRESS_INDICATE = 1;
    public static final int VERSION_DOWNLOAD_FAIL = -1;
    public static final int VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE = -2;
    /**
     * Written by the worker thread and read by the main thread in handler and in the cancel
     * dialog, hence volatile. It stays null until the FileDownloader constructor returns.
     */
    volatile FileDownloader downer;
    private ProgressBar progressBar;
    private TextView resultView;
    /**
     * Read on the worker thread after the downloader is built, so a cancel during construction
     * stops the download there.
     */
    private volatile boolean isFinished;
    /**
     * Set in onStop when the activity leaves the screen unfinished; onDestroy then removes the
     * activity from ImiNotification's list.
     */
    private boolean isRunInBackground;
    /**
     * Chooses which set of strings the cancel dialog shows; it defaults to true when the extra is
     * absent.
     */
    private boolean isForceUpdate;
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg) {
            if(Thread.currentThread().isInterrupted()){
                return ;
            }
            switch (msg.what) {
                case VERSION_DOWNLOAD_PROGRESS_INDICATE:
                    int size = msg.getData().getInt("size");
                    // Sizes not above the current progress are ignored, so a late or repeated
                    // report never moves the bar backward.
                    if (size > progressBar.getProgress()) {
                        progressBar.setProgress(size);
                        // The float division runs before the multiply, and the int cast truncates.
                        // For example, 512000 of 1024000 gives 0.5 * 100 = 50, shown as "50%", and
                        // 99.9 shows as 99.
                        int result = (int) ((float) size / progressBar.getMax() * 100);
                        resultView.setText(result + "%");
                        ImiNotification.UpdateDownLoadingNotification(result);
                        // Completion is detected only when the reported size equals the maximum
                        // exactly. The saved file is then handed to ACTION_VIEW with the
                        // package-archive MIME type, and the activity finishes.
                        if (progressBar.getMax() == size) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(downer.getSaveFile()), "application/vnd.android.package-archive");
                            startActivity(intent);
                            finish();
                            ImiNotification.showDownLoadFinishNotification(MulThreadDownloader.this, 0);
                        }
                    }
                    break;
                    
                // Any failure while building the downloader or downloading shows a toast, ends the
                // activity and posts a finish notification with -1.
                case VERSION_DOWNLOAD_FAIL:
                    Toast.makeText(MulThreadDownloader.this, R.string.download_fail, Toast.LENGTH_LONG).show();
                    finish();
                    ImiNotification.showDownLoadFinishNotification(MulThreadDownloader.this, msg.what);
                    break;
                case VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE:
                    Toast.makeText(MulThreadDownloader.this, R.string.message_prompt_insufficient_storage_space, Toast.LENGTH_LONG).show();
                    finish();
                    ImiNotification.showDownLoadFinishNotification(MulThreadDownloader.this, msg.what);
                    break;
            }
            super.handleMessage(msg);
        }   
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT); 
        setContentView(R.layout.download);
        progressBar = (ProgressBar) this.findViewById(R.id.downloadbar);
        resultView = (TextView) this.findViewById(R.id.progressNumber);
        isForceUpdate = getIntent().getBooleanExtra("com.welvidor.imichat.intent.extra.IS_FORCE_UPDATE", true);
        String path = getIntent().getStringExtra("com.welvidor.imichat.intent.extra.UPDATE_URL");
        // With a missing or empty URL, no download starts and the activity stays open with the bar
        // at zero.
        if (path != null && path.length() > 0) {
            startDownload(path);
        } else {
            isFinished = false;
            isRunInBackground = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so a notification posted by onStop is
        // cleared on return.
        ImiNotification.cancelBackgroudNotificationIf(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Posts the downloading notification unless the download has finished or been cancelled.
        ImiNotification.showDownLoadingNotificationIf(this,isFinished);
        if (!isFinished) {
            isRunInBackground = true;
        }
    }

    @Override
    public void finish() {
        // Recording isFinished here covers every exit path, including completion, errors and no
        // storage, so a later onStop does not post a downloading notification.
        super.finish();
        isFinished = true;
    }

    @Override
    protected void onDestroy() {
        if(isRunInBackground){
            ImiNotification.removeActivityFromRemainList(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back (repeat count 0) opens the cancel dialog, and the key is
        // consumed. All other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // dialog asking whether to cancel the update
            showDialog(1043);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        String dialogMessage;
        String yesText;
        String noText;
        switch (id) {
            case 1043:
                if (isForceUpdate) {
                    dialogMessage = getString(R.string.upgrad_cancel_must);
                    yesText = getString(R.string.upgrad_cancel_must_yes);
                    noText = getString(R.string.upgrad_cancel_must_no);
                }else {
                    dialogMessage = getString(R.string.upgrad_cancel_confirm);
                    yesText = getString(R.string.upgrad_cancel_confirm_yes);
                    noText = getString(R.string.upgrad_cancel_confirm_no);
                }
                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.prompt_title)).setMessage(dialogMessage).setPositiveButton(yesText, new android.content.DialogInterface.OnClickListener() {    
                  
                    public void onClick(DialogInterface dialogInterface, int which) {  
                        dialogInterface.dismiss();
                    }  
                }).setNegativeButton(noText, new android.content.DialogInterface.OnClickListener() {    
                    
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Set before stop() so a worker thread still inside the FileDownloader
                        // constructor sees the cancel and returns.
                        isFinished = true;
                        if (downer != null) {
                            downer.stop();
                        }
                        dialogInterface.dismiss();
                        finish();
                    }
                }).create();
                break;
        }
        return dialog;
    }

    public void startDownload(String url) {
        // Free space is available blocks times block size; for example, 1000 blocks of 4096 bytes
        // give 4096000 bytes. Without mounted storage, the activity shows a toast and closes.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
            File saveDir = Environment.getExternalStorageDirectory();  
            StatFs stat = new StatFs(saveDir.getPath());  
            long blockSize = stat.getBlockSize();//检测磁盘大小  
            long availableBlocks = stat.getAvailableBlocks();
            long remainSize = availableBlocks * blockSize;
            download(url, saveDir, remainSize);
        } else {
            Toast.makeText(this, R.string.sdcarderror, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void download(final String path, final File saveDir, final long remainSize) {
        new Thread(new Runnable() {

            public void run() {
                try {

                    // Any exception from the constructor is reported as VERSION_DOWNLOAD_FAIL, and
                    // the thread ends.
                    downer = new FileDownloader(MulThreadDownloader.this, path, saveDir, 3);
                    if (isFinished) {
                        return;
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = VERSION_DOWNLOAD_FAIL;
                    msg.getData().putString("error", "Download fail!");
                    handler.sendMessage(msg);
                    return;
                }
                // Compares the bytes still to fetch, not the whole file, with the free space. For
                // example, a 10000000-byte file with 4000000 bytes already saved and 5000000 free
                // gives 6000000 >= 5000000, which is reported as insufficient space.
                if ((downer.getFileSize() - downer.getSaveFile().length()) >= remainSize) {
                    Message msg = new Message();
                    msg.what = VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE;
                    msg.getData().putString("error", "Insufficient storage space!");
                    handler.sendMessage(msg);
                    return ;
                }
                // Sets the bar's maximum to the file size, so handler compares the reported sizes
                // against the file length and converts them to a percentage.
                progressBar.setMax(downer.getFileSize());
                try {
                    // Each size the downloader reports is posted to handler, which applies it on
                    // the activity's thread.
                    downer.start(new DownloadProgressListener() {

                        public void onDownloadSize(int size) {
                            Message msg = new Message();
                            msg.what = VERSION_DOWNLOAD_PROGRESS_INDICATE;
                            msg.getData().putInt("size", size);
                            handler.sendMessage(msg);

                        }
                    });
                } catch (IOException e) {
                    Message msg = new Message();
                    msg.what = VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE;
                    msg.getData().putString("error", "Insufficient storage space!");
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = VERSION_DOWNLOAD_FAIL;
                    msg.getData().putString("error", "Download fail!");
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }


}
