/*
 * Shows a picture file, whose path arrives as an intent extra, decoded at reduced size. Zoom-in
 * and zoom-out buttons hide after three seconds without a touch, and the send button finishes the
 * activity with RESULT_OK. The work runs through a Handler using message codes: 0 loads, 1 shows
 * the controls and starts the hide timer, 2 reports failure and finishes, 3 hides the controls. A
 * background Runnable and the touch listener share the volatile flag, so each touch extends the
 * timer. Zooming always rescales the loaded bitmap and recycles the previous scaled copy;
 * onDestroy releases both.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;

/**
 * Shows a picture with zoom controls and lets the user send it.
 */
public class ShowImageActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "ShowImageActivity";
	private String picurl = "";
	private ImageView show_image;
	private Button send, back;
	private LinearLayout show_linear;
	private ImageButton big, small;
	
	/**
	 * bitmap is the decoded picture that every zoom step scales from; newBf is the scaled copy
	 * currently shown, if any.
	 */
	private Bitmap bitmap;
	private Bitmap newBf;
	/**
	 * Scale factors applied to the original bitmap. They always move together and start at 1.
	 */
	float width = 1, height = 1;
	
	// Set to true on each touch to keep the zoom controls visible a while longer
	private volatile boolean flag = true;
	/**
	 * Each pass clears the flag and sleeps 3000 ms; a touch during the sleep sets it again and
	 * forces another pass. The controls therefore hide only after a full interval with no touch.
	 * Hiding goes through the handler because views must be changed on the UI thread.
	 */
	private Runnable able = new Runnable()
	{
		@Override
		public void run() 
		{
			try {
				synchronized (this) {
					// Hide the zoom controls after 3s without a touch
					while(flag)
					{
						flag = false;
						Thread.sleep(3000);
					}
					handler.sendEmptyMessage(3);
				}
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				// Load the picture, subsampled to roughly the screen size
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode returns no bitmap but fills outWidth and outHeight.
				options.inJustDecodeBounds = true;
				bitmap  = BitmapFactory.decodeFile(picurl, options);
				options.inJustDecodeBounds = false;
				int pichgt = options.outHeight;
				int picwdh = options.outWidth;
				// Integer ratio of picture area to screen area. For a 4000x3000 picture on a
				// 1080x1920 screen, 12000000/2073600 = 5, sqrt(5) truncates to 2, and inSampleSize
				// becomes 3. A picture no larger than the screen gives a ratio of 0 and a sample
				// size of 1.
				int xyrate = (pichgt * picwdh) / (Globals.screenwdh * Globals.screenhgt);
				options.inSampleSize = (int) Math.sqrt(xyrate) + 1;
				
				Log.i(TAG,"SAMPLESIZE = " + options.inSampleSize );
				bitmap = BitmapFactory.decodeFile(picurl, options);
				
				if(bitmap != null)
				{
					// The picture is set as the view's background, which is why zoom steps replace
					// the background too.
					show_image.setBackgroundDrawable(new BitmapDrawable(bitmap));
					handler.sendEmptyMessage(1);
				}
				else
				{
					handler.sendEmptyMessage(2);
				}
				break;
				
			case 1:
				// Show the zoom controls and start the hide timer
				show_image.setOnTouchListener(touch);
				small.setOnTouchListener(touch);
				big.setOnTouchListener(touch);
				
				show_linear.setVisibility(View.VISIBLE);
				small.setOnClickListener(ShowImageActivity.this);
				big.setOnClickListener(ShowImageActivity.this);
				// Setting the flag before the thread starts guarantees the timer sleeps at least
				// once before hiding.
				flag = true;
				new Thread(able).start();
				break;
				
			case 2:
				Toast.makeText(ShowImageActivity.this, R.string.chatfileerr, Toast.LENGTH_SHORT).show();
				finish();
				break;
				
			case 3:
				show_linear.setVisibility(View.GONE);
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showimage);
		picurl = getIntent().getStringExtra("com.welvidor.imichat.intent.extra.PIC_URL");
	
		find_view();
		// Sent after find_view because the load and show cases use the views it looks up.
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		if(newBf != null)
			newBf.recycle();
		if(bitmap != null)
			bitmap.recycle();
		super.onDestroy();
	}
	
	private void find_view()
	{
		show_image = (ImageView) findViewById(R.id.show_image);
		show_linear = (LinearLayout) findViewById(R.id.show_linear);
		big = (ImageButton)show_linear.findViewById(R.id.big);
		small = (ImageButton)show_linear.findViewById(R.id.small);
		back = (Button) findViewById(R.id.showimg_back);
		send = (Button) findViewById(R.id.showimg_send);
		send.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
		case R.id.showimg_send:
			Log.i(TAG, "SEND BUTTON");
			Intent it = new Intent();
			// The Intent carries no extras, so the caller gets only the result code.
			setResult(RESULT_OK, it);
			finish();
			break;
			
		case R.id.showimg_back:
			finish();
			break;
			
		case R.id.small:
			// Starting from 1, zoom-out allows 0.8 and then 0.6 before stopping, and zoom-in
			// allows 1.2 and then 1.4, so the scale stays within about 0.6 to 1.4.
			if(width > 0.7)
			{
				width -= 0.2;
				height -= 0.2;
				
				Matrix m2 = new Matrix();
				m2.setScale(width, height);
				// Scaling always starts from the original bitmap with the absolute factor, so zoom
				// steps never compound or lose quality.
				Bitmap changeBitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), m2, true);
				Drawable d2 = new BitmapDrawable(changeBitmap1);
				show_image.setBackgroundDrawable(d2);
				// The old copy is recycled only after the new background is set. It is never the
				// source bitmap or the new copy, since createBitmap can return the source object
				// when nothing changes.
				if(newBf != null && newBf != bitmap && newBf != changeBitmap1)
					newBf.recycle();
				newBf = changeBitmap1;
			}
			break;
			
		case R.id.big:
			if(width < 1.3)
			{
				width += 0.2;
				height += 0.2;
				Matrix m1 = new Matrix();
				m1.setScale(width, height);
				Bitmap changeBitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), m1, true);
				Drawable d1 = new BitmapDrawable(changeBitmap2);
				show_image.setBackgroundDrawable(d1);
				if(newBf != null && newBf != bitmap && newBf != changeBitmap2)
					newBf.recycle();
				newBf = changeBitmap2;
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * Any touch on the image or a zoom button keeps the controls alive.
	 */
	private View.OnTouchListener touch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.show_image || v.getId() == R.id.small || v.getId() == R.id.big) {
				// If the controls are hidden, it shows them and starts a new timer; if they are
				// visible, setting the flag extends the timer already running.
				if (show_linear.getVisibility() == View.GONE) {
					show_linear.setVisibility(View.VISIBLE);
					small.setOnClickListener(ShowImageActivity.this);
					big.setOnClickListener(ShowImageActivity.this);
					flag = true;
					new Thread(able).start();
				} else
					flag = true;
			}
			
			// Returns false so the touch is not consumed and the buttons still receive their
			// clicks.
			return false;
		}
	};
}
