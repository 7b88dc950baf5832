/*
 * Runs a swipeable guide of pages whose last page collects a nickname, then hands off to
 * MainActivity. Touch events on the GuideView and taps on the footer images both move between
 * pages through snapToScreen, and reaching the last page schedules a delayed SHOW_INPUTMETHOD
 * message so the keyboard appears. On start it loads the stored profile from the buddy service,
 * asks PtsWrapper for user info when no nickname is stored, and listens for a GETINFO broadcast
 * that fills the nickname and updates the stored profile. One Handler serves keyboard display,
 * nickname display and a repeating keep-alive, and onDestroy clears it and unregisters the
 * receiver.
 */
package com.welvidor.imichat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidor.imichat.entity.PersonInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.UserInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.GuideView;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GuideActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	private GuideView mGuidView;
	/**
	 * Both footer images get this activity as click listener, and a tap on either advances one
	 * page.
	 */
	private int[] nextImageResouces = { R.id.guide_foot1_image1,
			R.id.guide_foot1_image2 };
	private ImageView mShowNextIamgeView;
	private ImageButton mDelButton;
	private Button mEnterButton;
	private EditText mNikeNameEidtView;
	/**
	 * X of the last touch event seen by onTouch; each ACTION_MOVE scrolls by the difference from
	 * it.
	 */
	private float mLastMotionX;
	private TextView mLenthNoticeTextView;
	/**
	 * Hard limit applied by the LengthFilter, and the counter's denominator while isPureUtf8String
	 * accepts the text.
	 */
	private static final int MAX_LENTH = 20;
	/**
	 * Lower limit enforced by the custom filter, and shown in the counter, once isPureUtf8String
	 * rejects the text.
	 */
	private static final int MAX_UI_LENTH = 6;
	private IBuddyService mBuddyService;
	private PersonInfo mPersonInfo;
	private InputMethodManager mInputMethodeManager;
	private static final int SHOW_INPUTMETHOD = 0;
    /**
     * Delay in milliseconds before a SHOW_INPUTMETHOD message is handled.
     */
    private static final int SHOW_INPUTDELAY  = 250;
	private static final int DISPLAY_NIKENAME = 1;
	/**
	 * Delay in milliseconds between runs of keepAccessAlive.
	 */
	private static final int IMICHAT_ACCESS_HEART_BEAT = 60000;//60S 心跳

	/**
	 * Created in onCreate before keepAccessAlive runs, since that method posts to it at once.
	 */
	private Handler mHandler;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		mGuidView = (GuideView) findViewById(R.id.space);
		for(int i = 0;i<nextImageResouces.length;i++){
			mShowNextIamgeView = (ImageView) findViewById(nextImageResouces[i]);
			mShowNextIamgeView.setOnClickListener(this);
		}
		mDelButton = (ImageButton) findViewById(R.id.guide_editbtn_del);
		mEnterButton = (Button) findViewById(R.id.guide_btn_ok);
		mNikeNameEidtView = (EditText) findViewById(R.id.guide_nikename_edit);
		mLenthNoticeTextView = (TextView) findViewById(R.id.guide_edit_len);
		mNikeNameEidtView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the current length over whichever limit applies; an empty
				// field shows 0/20 directly. For example, four characters that fail
				// isPureUtf8String show 4/6.
				String str = s.toString();
				if(str !=null && !("".equals(str))){
					if(StringUtils.isPureUtf8String(str)){
						mLenthNoticeTextView.setText(new StringBuilder(String.valueOf(str.length())).append("/").append(MAX_LENTH).toString());
					}else{
						mLenthNoticeTextView.setText(new StringBuilder(String.valueOf(str.length())).append("/").append(MAX_UI_LENTH).toString());
					}
				}else{
					mLenthNoticeTextView.setText("0/20");
				}
			}
		});
		// 限制长度，超出的截取掉
		mNikeNameEidtView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENTH),new InputFilter(){

			// Caps the text at MAX_UI_LENTH characters once isPureUtf8String rejects it;
			// characters being replaced don't count, and the overflow of an insertion is cut off.
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				/*
				 * 含非单字节字符时最多MAX_UI_LENTH个字符，被替换的部分不计入原有长度，超出的部分截掉
				 */
				CharSequence s = source;
				  // An empty source is a deletion; returning null tells InputFilter to accept the
				  // change unchanged.
				  if(source.length() < 1){
						s = null;
					}else{
						// Tests the inserted text joined with the whole current content, so the
						// cap applies as soon as either part fails the check.
						if(!StringUtils.isPureUtf8String(s + dest.toString())){
						   int delCount = dend - dstart;
						   // tmpLen is the length that stays after the replaced range dstart..dend
						   // is removed.
						   int tmpLen = dest.length() - delCount;
						   // Already at the cap: the caret stays at dstart and the insertion
						   // becomes empty.
						   if(tmpLen >= MAX_UI_LENTH){
							   mNikeNameEidtView.setSelection(dstart);
							   s = "";
						   }else if(tmpLen + s.length() >MAX_UI_LENTH ){
							   // Example: dest "abcd" with nothing replaced and a 3-character
							   // source from 0 to 3 gives tmpLen 4; 4 + 3 > 6, so dec is 2 and
							   // subSequence(0, 2) is kept.
							   int dec = MAX_UI_LENTH - tmpLen;
							   if(start + dec < end){
								  s = s.subSequence(start, start+dec);
							   }
						   }
						  
						}
					}
				
				return s;
			}}});
		
		mDelButton.setOnClickListener(this);
		mEnterButton.setOnClickListener(this);
		mGuidView.setOnTouchListener(this);
		mBuddyService = BuddyService.getInstance(this);
		mInputMethodeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Checked again when the delayed message arrives, so a user who left the last page
                // or typed within the delay gets no keyboard.
                case SHOW_INPUTMETHOD:
                    //在最后一页且昵称为空时弹出键盘
                    if(mInputMethodeManager != null && mGuidView.getCurrentChild() == mGuidView.getChildCount() -1 
                    	&& mNikeNameEidtView.getText().toString().length() == 0)
                        mInputMethodeManager.showSoftInput(mNikeNameEidtView, 0);
                    break;
                // The server nickname fills only an empty field, so a stored or typed nickname
                // wins.
                case DISPLAY_NIKENAME:
                	//如果不为空就不显示
                	if (mNikeNameEidtView.getText().toString() == null
                			|| (mNikeNameEidtView.getText().toString().equals(""))) {
                		String nikeName = (String) msg.obj;
                		mNikeNameEidtView.setText(nikeName);
                		mNikeNameEidtView.setSelection(nikeName.length());
					}
                    break;
                }
            }
        };
        //心跳包
    	keepAccessAlive();
        
		// A stored nickname prefills the field; otherwise user info is requested and, if no record
		// exists, a default one is inserted so the later queryPersonInfo calls in onClick and the
		// receiver find a record to edit.
		mPersonInfo =  mBuddyService.queryPersonInfo();
		if(mPersonInfo != null && mPersonInfo.getNickname() != null 
				&& !mPersonInfo.getNickname().equals("")){
			mNikeNameEidtView.setText(mPersonInfo.getNickname());
			mNikeNameEidtView.setSelection(mPersonInfo.getNickname().length());
		}else{
			/*
			 * 如果网络好用，填充昵称后覆盖
			 */
			PtsWrapper.getUserInfo(null, 0);
			if(mPersonInfo == null){
				
				mPersonInfo = new PersonInfo();
				mPersonInfo.setBirthday("1988-8-18");
				mPersonInfo.setUsername(PreferencesUtils.getUserName(GuideActivity.this));
				mPersonInfo.setDisplayPicture(0);//暂时定为0，实际中需去pts要
				mPersonInfo.setGender(2);
				mPersonInfo.setEmail("");
				mPersonInfo.setIsconfirmed(0);
				mPersonInfo.setNickname("");
				mPersonInfo.setSignature("");
				// One timestamp serves as both update and register time.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String updateTime =  format.format(Calendar.getInstance().getTime());
				mPersonInfo.setUpdateTime(updateTime);
				mPersonInfo.setRegisterTime(updateTime);
				mPersonInfo.setPassword("888888");//自定义下 目前用不到 以防为空
				// An addPersonInfo result other than 1 is only logged; the activity carries on.
				if(mBuddyService.addPersonInfo(mPersonInfo)!=1){
					Log.e("debug", "insert fail");
					}
			}
		}
		
		IntentFilter failFilter = new IntentFilter("com.welvidor.imichat.intent.ation.GETINFO");
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mIntentReceiver, failFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mIntentReceiver, failFilter);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_foot1_image1:
		case R.id.guide_foot1_image2:
			// Advances one page; the keyboard is scheduled when getCurrentChild() then reports the
			// last page.
			mGuidView.snapToScreen(mGuidView.getCurrentChild()+1);
			//如果为最后一个，显示键盘
			if(mGuidView.getCurrentChild() == mGuidView.getChildCount()-1){
				mHandler.sendEmptyMessageDelayed(SHOW_INPUTMETHOD, SHOW_INPUTDELAY);
			}
			break;
		case R.id.guide_editbtn_del:
			// Clearing the text makes the watcher reset the counter to 0/20.
			mNikeNameEidtView.setText(null);
			break;
		case R.id.guide_btn_ok:
			// The trimmed nickname is sent through setUserProfile and saved to the local record
			// when one exists; the keyboard is hidden before the activity finishes.
			String nikeName = mNikeNameEidtView.getText().toString().trim();
			PtsWrapper.setUserProfile(1, nikeName);
			mPersonInfo = mBuddyService.queryPersonInfo();
			
			if(mPersonInfo != null){
				mPersonInfo.setNickname(nikeName);
				mBuddyService.editPersonInfo(mPersonInfo);
			}
			
			
			mInputMethodeManager.hideSoftInputFromWindow(mNikeNameEidtView.getWindowToken(), 0);
			Intent newintent = new Intent(this,MainActivity.class);
			startActivity(newintent);
			finish();
			break;

		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// A first back press returns false without calling super.onKeyDown, so the default
		// handling in onKeyDown is skipped; repeated key events fall through.
		if(KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fling threshold in pixels per second, since ACTION_UP computes velocity over a 1000 ms unit.
	 */
	private static final int SNAP_VELOCITY = 500;
	private VelocityTracker mVelocityTracker;
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// While a snap animation runs, events only update mLastMotionX and are consumed, so a drag
		// can't fight the scroller.
		if(!mGuidView.getScroller().isFinished()){
			mLastMotionX = event.getX();
		}else{
			int action = event.getAction();
			float x = event.getX();
			 // Obtained lazily on the first event of a gesture and recycled on ACTION_UP.
			 if (mVelocityTracker == null) {
			        mVelocityTracker = VelocityTracker.obtain();
			  }
			  mVelocityTracker.addMovement(event);
			  switch (action) {
			  case MotionEvent.ACTION_DOWN:
				     if (!mGuidView.getScroller().isFinished()) {
				    	 mGuidView.getScroller().abortAnimation();
		             } 
					 mLastMotionX = x;
					 break;
			  case MotionEvent.ACTION_MOVE:
				  
				  // Positive detaX means the finger moved left, which scrolls the content forward.
				  int detaX = (int) (mLastMotionX -x);
				  mLastMotionX = x;
				  if (detaX < 0) {
					  //仅仅判断向左滑动
					  if (mGuidView.getGuideViewScrollX() > 0) {
			               // Scrolls back at most to scrollX 0: with scrollX 30 and detaX -50 the
			               // view scrolls by -30.
			               mGuidView.scrollBy(Math.max( -mGuidView.getGuideViewScrollX(), detaX), 0);
			           }
					
				  }else if(detaX > 0){
					  // Room left before the last child's right edge meets the view's right edge;
					  // with right 2160, scrollX 1000 and width 1080, 80 remains, so a detaX of
					  // 100 scrolls 80.
					  final int availableToScroll = mGuidView.getChildAt(mGuidView.getChildCount() - 1).getRight() - mGuidView.getGuideViewScrollX()
	                    - mGuidView.getWidth();
					  if (availableToScroll > 0) {
			                mGuidView.scrollBy(Math.min(availableToScroll, detaX), 0);
			           }
				  }
				  break;
			  case MotionEvent.ACTION_UP:
				  
				  VelocityTracker velocityTracker = mVelocityTracker;
			      velocityTracker.computeCurrentVelocity(1000);
			      int velocityX = (int) velocityTracker.getXVelocity();
			      mVelocityTracker.recycle();
			      mVelocityTracker = null;
			      // Positive velocity means the finger moved right: go back one page, hiding the
			      // keyboard when getCurrentChild() then reports the second-to-last page.
			      if (velocityX > SNAP_VELOCITY && mGuidView.getCurrentChild() > 0) {
			          // Fling hard enough to move left
			    	  mGuidView.snapToScreen(mGuidView.getCurrentChild() - 1);
			    	  //离开输入页时隐藏键盘
			          if(mGuidView.getCurrentChild() == mGuidView.getChildCount()-2){
			        	  mInputMethodeManager.hideSoftInputFromWindow(mNikeNameEidtView.getWindowToken(), 0);
			          }
			    
			   } else if (velocityX < -SNAP_VELOCITY
			            && mGuidView.getCurrentChild() < mGuidView.getChildCount() - 1) {
			          // Fling hard enough to move right
			    	  mGuidView.snapToScreen(mGuidView.getCurrentChild()+ 1);
			    	  if(mGuidView.getCurrentChild() == mGuidView.getChildCount()-1){
			    		  mHandler.sendEmptyMessageDelayed(SHOW_INPUTMETHOD, SHOW_INPUTDELAY);
			    	  }
			   }else if(velocityX < -SNAP_VELOCITY
					    && mGuidView.getCurrentChild() == mGuidView.getChildCount() - 1){
				   mInputMethodeManager.hideSoftInputFromWindow(mNikeNameEidtView.getWindowToken(), 0);
				   Intent newintent = new Intent(this,MainActivity.class);
				   startActivity(newintent);
				   finish();
				   return true;
			   }else{
				   mGuidView.snapToDestination();
				   if(mGuidView.getCurrentChild() == mGuidView.getChildCount() -1)
					   mHandler.sendEmptyMessageDelayed(SHOW_INPUTMETHOD, SHOW_INPUTDELAY);
				   else
				      mInputMethodeManager.hideSoftInputFromWindow(mNikeNameEidtView.getWindowToken(), 0);
			   }
			   break;
			
			  }
			  mGuidView.setScrollX(mGuidView.getScrollX());
		}
	 return true;

	}
	
	/*
	 * 每60秒发送一次心跳，保持与pts的连接
	 */
	private void keepAccessAlive(){
		// Each run reposts itself, making a 60-second loop that lasts until onDestroy removes the
		// handler's callbacks; keepAlive is sent only while fewer than two keep-alives are
		// unanswered.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (PtsWrapper.getKeepAliveNoRespCount() < 2) {
					PtsWrapper.keepAlive(null);
				}
				keepAccessAlive();
			}
		}, IMICHAT_ACCESS_HEART_BEAT);
	}
	
	/*
	 * 从pts取得用户信息
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.welvidor.imichat.intent.ation.GETINFO".equals(action)){
				// A result of 1 is handled as success; a missing extra yields -1 and is ignored.
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);
				if (result == 1) {
					UserInfo userInfo = (UserInfo) intent
							.getParcelableExtra("com.welvidor.imichat.intent.extra.GETINFO");
					// The nickname goes through the handler so it only fills an empty field.
					Message msg = mHandler.obtainMessage(DISPLAY_NIKENAME);
					msg.obj = userInfo.getUsernick();
					mHandler.sendMessage(msg);
					
					int image = userInfo.getImageId();
					int sex = userInfo.getSex();
					String username = userInfo.getUsername();
					String signature = userInfo.getSignature();
					String nickname = userInfo.getUsernick();
					StringBuffer buff = new StringBuffer();
					// Birthday is joined as year-month-day using the values as given, with no zero
					// padding.
					buff.append(userInfo.getBirthdayYear()).append("-")
							.append(userInfo.getBirthdayMonth()).append("-")
							.append(userInfo.getBirthdayDay());
					String birthday = buff.toString();
					String email = userInfo.getEmail();
					int status = userInfo.getEmailStatus();
					mPersonInfo = mBuddyService.queryPersonInfo();
					if(mPersonInfo !=null){
						// The stored record is updated only when the returned username matches the
						// one kept in preferences.
						if(username.equals(PreferencesUtils
								.getUserName(GuideActivity.this))){
							mPersonInfo.setBirthday(birthday);
							mPersonInfo.setDisplayPicture(image);
							mPersonInfo.setGender(sex);
							mPersonInfo.setEmail(email);
							mPersonInfo.setIsconfirmed(status);
							mPersonInfo.setNickname(nickname);
							mPersonInfo.setSignature(signature);
							if(mBuddyService.editPersonInfo(mPersonInfo)!=1){
								Log.e("debug", "update fail");
							}
							
						}
					}
					
				}
			}
			
		}
		
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the last page schedules the keyboard again.
		if(mGuidView.getCurrentChild() == mGuidView.getChildCount()-1){
			mHandler.sendEmptyMessageDelayed(SHOW_INPUTMETHOD, SHOW_INPUTDELAY);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing all callbacks also ends the keep-alive loop; the receiver is unregistered to
		// match its registration in onCreate.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mIntentReceiver);
	}
}
