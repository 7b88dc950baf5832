/*
 * Shows a recommendation web page inside a WebView. onCreate builds the view and a spinner dialog
 * in init, then loadurl fetches the page URL once on a worker thread; only a 200 response makes
 * the WebView load it, and anything else leads errorPrompt to draw an inline error page. The
 * spinner is shown and hidden through mHandler messages, sent both by the worker and by the
 * page-progress callback. DownloadWebView sends every link away from the WebView: URLs containing
 * ".apk" go through a confirmation dialog, and other URLs open in an external viewer.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.MyProgressDialog;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PreferencesUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImiRecommendActivity extends Activity {
    public class DownloadWebView extends WebViewClient {
        private Context context;
        public DownloadWebView(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // This is a substring test, so any URL with ".apk" anywhere in it, query string
            // included, is treated as a download.
            if (url.contains(".apk")) {
                confirmDownload(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
           
            return true;
        }

        /**
         * The confirm button passes the URL to an ACTION_VIEW intent and then steps the WebView
         * back one history entry; the cancel button only closes the dialog.
         */
        public void confirmDownload(final String url) {
            AlertDialog.Builder ad = new AlertDialog.Builder(ImiRecommendActivity.this);
            ad.setTitle(ImiRecommendActivity.this.getString(R.string.menu_download_prompt));
            ad.setMessage(ImiRecommendActivity.this.getString(R.string.menu_confirm_download));
            ad.setPositiveButton(ImiRecommendActivity.this.getString(R.string.menu_confirm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            mWebView.goBack();
                        }

                    });

            ad.setNegativeButton(ImiRecommendActivity.this.getString(R.string.menu_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });

            ad.show();

        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i(TAG,"196 errorCode:= "+errorCode);
            // The range -15..-1 covers the WebViewClient ERROR_* codes, from ERROR_UNKNOWN to
            // ERROR_TOO_MANY_REQUESTS; any other code is only logged.
            if(errorCode>=-15&&errorCode<=-1)
            {
                Log.i(TAG,"199 exception");
                errorPrompt();
            }
        }
       
    }
    private static final int HIDE_PROGRESS_DIALOG = 0;
    private static final int SHOW_PROGRESS_DIALOG = 1;
    private WebView mWebView;
    private MyProgressDialog mPd;
    /**
     * The handler is built when the activity is constructed, so its messages run on the main
     * thread, where the dialog may be shown and hidden even when the messages come from the
     * loadurl worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) { 
                switch (msg.what) {
                case HIDE_PROGRESS_DIALOG:
                    mPd.hide();
                    break;

                case SHOW_PROGRESS_DIALOG:
                    mPd.show();
                    break;
                }
            } 
            super.handleMessage(msg);
        };
    };
    private static final String TAG = "ImiRecommendActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_webview);

        init();
        String url;
        String imsi="";
        // A missing IMSI becomes an empty string, so String.format does not write the word "null"
        // into the query.
        if (PreferencesUtils.getImsi(this) == null)
            imsi ="";
        else {
            imsi = PreferencesUtils.getImsi(this);
        }
        url = String.format("http://portal.example/recommend.do?imsi=%s", imsi);
        loadurl(mWebView, url);
    }

    public void init() {
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setInitialScale(100);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new DownloadWebView(this));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Each progress report at 70 or above sends a hide message, so the spinner goes
                // away before the page has fully loaded.
                if (progress >= 70) {
                    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    }                
                super.onProgressChanged(view, progress);
            }
        });
        mPd = new MyProgressDialog(this,R.style.Dialog_Fullscreen);
        mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      
    }

    public void loadurl(WebView view, final String url) {
        // The worker sends a GET with 10-second connect and read timeouts only to test the URL;
        // after a 200, the WebView fetches the page again itself.
        new Thread() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = httpClient.execute(get);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // The WebView is driven from the UI thread alone.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mWebView.loadUrl(url);
                            }
                        });
                    } else {
                        Log.i(TAG,"120 exception");
                        // It is safe to call errorPrompt from the worker because it posts its
                        // WebView call to the UI thread.
                        errorPrompt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG,"125 exception");
                    errorPrompt();
                } finally {
                    // The finally block hides the spinner on success, on a non-200 status and on
                    // an exception, and shuts down the connection manager this client created.
                    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();
        
    }

    public void errorPrompt() {
        // The error page is built inline with an asset image, and it is loaded with a null base
        // URL.
        String path2img = "file:///android_asset/connect_error.png";
        String connError = getString(R.string.message_prompt_connecting_error);
        final String html = "<html><head></head><body bgcolor=\"#e1e9f3\"><div align=\"center\"><br><br><br><br><br><img src=\""
                + path2img
                + "\"><br><br><font color=\"#778fad\" size=\"6\"><b>"
                + connError + "</b></font></div></body></html>";

        runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through WebView history; when there is no earlier page, it finishes the
        // activity instead of passing the key on.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            ImiRecommendActivity.this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the activity is paused.
        mPd.dismiss();
    }
}
