/*
 * Shows the signed-in user's buddies as a letter-indexed list and keeps it in step with results
 * the service layer sends as broadcasts. onCreate registers the receiver, calls
 * PtsWrapper.getUserInfo, and then takes one of two paths: a first-run contacts import behind a
 * progress dialog, or a plain load after a short delay. Both paths end in 20-minute polls on one
 * shared static Timer. Receiver branches and dialog handlers that change stored buddies mostly
 * finish with inits(), which requeries the cursor and rebuilds the letter table, and then hand the
 * cursor to the adapter. Long-press actions copy the pressed row into mBuddy, open numbered
 * dialogs, send a request, and complete when the matching *_DONE broadcast arrives.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.PersonInfo;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.OnlineNotifyInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.UserInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.IndexImageView;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.ui.imiLinearLayout;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialogs are built in onCreateDialog by numeric id and are opened and closed through the host
 * Activity's showDialog and removeDialog, reached by casting mContext; the receiver, click
 * handlers and listeners all use the same ids.
 */
public class BuddyLinearLayout extends imiLinearLayout implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	// cursor column holding the buddy type (0 = contacts-only entry)
	private static final int BUDDY_TYPE_INDEX = 12;
	/**
	 * Item ids for the long-press menu; onContextItemSelected switches on them, so each must stay
	 * distinct.
	 */
	private static final int CONTEXT_MENU_ITEM_ADD = 0;
	private static final int CONTEXT_MENU_ITEM_BLACKLIST = 4;
	private static final int CONTEXT_MENU_ITEM_CALL = 2;
	private static final int CONTEXT_MENU_ITEM_DELETE = 1;
	private static final int CONTEXT_MENU_ITEM_VIEW = 3;
	/**
	 * Request code passed to startActivityForResult when the invite screen is opened.
	 */
	private static final int RESULT_CODE = 1;

	private static final String TAG = "BuddyLinearLayout";
	private IBuddyService mIBuddyService;

	/**
	 * Static, so the latest onCreate call sets it for every instance and for the static index
	 * methods such as changeTv.
	 */
	private static Context mContext;
	private Cursor mBuddyCursor;
	private List<String> mDisplayNameList;
	/**
	 * Row index for each index-strip slot, built by inits() and read by changeTv; static so the
	 * static methods can reach it.
	 */
	private static List<Integer> mPositionList;
	private UserInfo mUserInfo;

	/**
	 * Static views set by onCreate and initViews so changeTv, changeVisible and
	 * changeIndexBackground can act on them without an instance.
	 */
	private static ListView mMainListView;
	private static IndexImageView mIndexView;
	private static TextView mTxtOverlay;
	/**
	 * Collects buddy pages from BUDDY_LIST broadcasts until the last page arrives;
	 * mRefreshBuddyThread copies and clears it.
	 */
	private ArrayList<Parcelable> parcelList;
	private FrameLayout mFrameLayout;
	private IndexListAdapter mAdapter;

	/**
	 * True while more BUDDY_LIST pages are expected; the store refresh starts only after it turns
	 * false.
	 */
	private boolean bNotFinished = true;
	private boolean isStart = false;
	

	private String mRemark;

	protected int itemId;

	private int layoutId;

	private int listId;

	private int type;

	/**
	 * Chooses the follow-up after a list refresh: 1 when the isRegister preference was 1 at
	 * onCreate, 3 after the contacts import service is stopped, and 2 otherwise; the
	 * new-registered-friends check only runs in state 2.
	 */
	private int refreshType = 0;
	
	private int mCancleBlockMsg = -1;

	private int mCancleBlockBack = -1;
	
	/**
	 * Non-null while the new-registered-friends dialog is open; GET_REGISTER_USER_DONE results are
	 * ignored while it is set, and both of its buttons and its cancel listener reset it.
	 */
	private Dialog mNewRegisterBuddyDialog = null; 

	private boolean isCancleBlock = false;

	protected TextView mTitleView;

	protected ImageView mMyPhoto;

	protected TextView mNickName;

	protected TextView mSignature;

	protected ImageView searchBuddyView;

	private boolean isLongClick = false;

	/**
	 * Snapshot of the row last long-pressed, filled in onCreateContextMenu and read by the menu
	 * handlers, the dialogs and the block and delete result branches; there is one shared
	 * instance, so a second long press overwrites it.
	 */
	private Buddy mBuddy = new Buddy();

	/**
	 * Set when the user cancels the contacts-import progress dialog, so later completions skip
	 * removing it.
	 */
	private boolean isInputConcatsCancel;

	/**
	 * Whether the long-pressed row has buddy state 0 in the store; onContextItemSelected uses it
	 * to pick the SMS invite or local delete over the server actions.
	 */
	private boolean isContactsBuddy = false;

	private String mDeleteMsg;
	
	private SmsManager smsMgr;
	
	/**
	 * Start time of the contacts import; stopService turns the gap up to afterTime into whole
	 * seconds for a usage upload.
	 */
	private long beforeTime = 0;
	private long afterTime = 0;
	
	/**
	 * New registered friends found by the latest GET_REGISTER_USER_DONE result in state 2; dialog
	 * 1047 builds its message from it and passes it to the list screen.
	 */
	private Parcelable[] registerBuddy;

	/**
	 * One static Timer shared by all instances, so one background thread runs the import start,
	 * the delayed load, the SMS service start and the periodic polls.
	 */
	private static Timer mTimer = new Timer();

	/**
	 * Periodic tasks added by refreshFriendList, kept so onDestroy can cancel them; one-shot tasks
	 * are not recorded here.
	 */
	private List<TimerTask> mPeriodicTasks = new ArrayList<TimerTask>();
	
	/**
	 * Dispatches each registered action to its own branch; the action strings must match those
	 * added to the filter in onCreate exactly.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Profile reply; only flag 1 is handled. The nickname and username are rebroadcast
			// first, then the profile is stored locally if it is the signed-in user's, or
			// forwarded whole otherwise.
			if ("com.welvidor.imichat.intent.ation.GETINFO".equals(action)) {

				int flag = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (flag == 1) {

					mUserInfo = (UserInfo) intent
							.getParcelableExtra("com.welvidor.imichat.intent.extra.GETINFO");

					int imageId = mUserInfo.getImageId();
					int sex = mUserInfo.getSex();
					String mUsername = mUserInfo.getUsername();
					String sign = mUserInfo.getSignature();
					String mNickname = mUserInfo.getUsernick();
					
					Intent mIntent = new Intent(
							"com.welvidor.imichat.intent.ation.GETP2PUSERINFO");
					mIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT", flag);
					mIntent.putExtra("com.welvidor.imichat.intent.extra.USERINFO_NICKNAME",
							mNickname);
					mIntent.putExtra("com.welvidor.imichat.intent.extra.USERNAME", mUsername);
					mContext.sendBroadcast(mIntent);

					// Joins year, month and day with dashes as they come, e.g. 1990, 3 and 7 give
					// 1990-3-7.
					StringBuffer strBuf = new StringBuffer();
					strBuf.append(mUserInfo.getBirthdayYear()).append("-")
							.append(mUserInfo.getBirthdayMonth()).append("-")
							.append(mUserInfo.getBirthdayDay());
					String birthday = strBuf.toString();
					String email = mUserInfo.getEmail();
					int isconfirmed = mUserInfo.getEmailStatus();

					// The signed-in username from preferences decides whether this reply is the
					// user's own profile.
					if (PreferencesUtils.getUserName(context).equals(
							mUserInfo.getUsername())) {
						PersonInfo personInfo = mIBuddyService
								.queryPersonInfo();
						String now;
						SimpleDateFormat sdf;
						// No local profile yet: insert a new row from the reply's fields, with
						// update and register time both set to now.
						if (personInfo == null) {
							// Posts a title refresh through updatePersonHandler, which shows
							// mRemark once it is non-empty.
							new Thread(new UpdatePersonalThread()).start();

							PersonInfo pInfo = new PersonInfo();
							pInfo.setBirthday(birthday);
							pInfo.setUsername(mUsername);
							pInfo.setDisplayPicture(imageId);
							pInfo.setGender(sex);
							pInfo.setEmail(email);
							pInfo.setIsconfirmed(isconfirmed);
							pInfo.setNickname(mNickname);
							pInfo.setSignature(sign);

							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							now = sdf.format(Calendar.getInstance().getTime());
							pInfo.setUpdateTime(now);
							pInfo.setRegisterTime(now);
							pInfo.setPassword("888888");

							// A result other than 1 from the store is only logged; the screen
							// carries on.
							int flagInsert = mIBuddyService.addPersonInfo(pInfo);
							if (flagInsert != 1) {
								Log.e("debug", "insert fail");
							}
						} else {
							// Existing profile: overwrite the reply's fields and stamp only the
							// update time, leaving the stored register time and password as they
							// are.
							personInfo.setBirthday(birthday);
							personInfo.setDisplayPicture(imageId);
							personInfo.setGender(sex);
							personInfo.setEmail(email);
							personInfo.setIsconfirmed(isconfirmed);
							personInfo.setNickname(mNickname);
							personInfo.setSignature(sign);

							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							now = sdf.format(Calendar.getInstance().getTime());
							personInfo.setUpdateTime(now);

							new Thread(new UpdatePersonalThread()).start();

							int flagUpdate = mIBuddyService
									.editPersonInfo(personInfo);
							if (flagUpdate != 1) {
								Log.e("debug", "update fail");
							}
						}
						// mRemark (nickname, or username when the nickname is blank) is read later
						// by updatePersonHandler; meanwhile the title is set at once from the
						// stored profile.
						mRemark = getBuddyNickNameView(mNickname, mUsername);
						String userName = mIBuddyService.queryPersonInfosShow();
						mTitleView = (TextView) findViewById(R.id.option_title);
						mTitleView.setText(userName);

					}

					else {
						// Someone else's profile: rebroadcast the whole UserInfo under
						// ACTION_OTHER_BUDDYINFO with the same result flag.
						Intent mResIntent = new Intent(
								"com.welvidor.imichat.intent.action.ACTION_OTHER_BUDDYINFO");
						mResIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT", flag);
						mResIntent.putExtra("com.welvidor.imichat.intent.extra.GETINFO",
								mUserInfo);
						mContext.sendBroadcast(mResIntent);

					}

				}
			}
			else if ("com.welvidor.imichat.intent.action.BUDDY_LIST".equals(action)) {
				// The buddy list arrives in pages: each page is appended to parcelList, and the
				// refresh thread is started only on a successful page that reports no further
				// data.
				int resutCode = intent.getIntExtra(
						"com.welvidor.imichat.intent.extra.RESULT", -1);
				Parcelable[] pcs = intent.getParcelableArrayExtra(
						"com.welvidor.imichat.intent.extra.BUDDY_LIST_DATA");
				if (pcs != null) {
					for (int i = 0; i < pcs.length; i++) {
						parcelList.add(pcs[i]);
					}
				}

				// A missing HAS_CONTINUE_DATA extra counts as true, so the screen keeps waiting
				// instead of refreshing from a partial set.
				bNotFinished = intent.getBooleanExtra("com.welvidor.imichat.intent.extra.HAS_CONTINUE_DATA", true);
				Log.i(TAG, "244 bNotFinished:= " + bNotFinished);
				if (resutCode == 1 && !bNotFinished) {
					new Thread(mRefreshBuddyThread).start();
				}
			}
			
			else if ("com.welvidor.imichat.intent.action.DELETE_MEMBER_DONE".equals(action)) {
				// Result of a server delete started by DelFriend; on every path that is not a
				// blocked buddy, progress dialog 2023 is removed.
				int resultCode = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				String deleteUserName = intent
						.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME");
				// Blocked buddies are not handled here; only the result code is rebroadcast as
				// DELETE_BLOCK_MEMBER_SHOW.
				boolean flag = mIBuddyService.isBlockBuddy(deleteUserName);
				if (flag) {
					Intent itBlockMember = new Intent(
							"com.welvidor.imichat.intent.action.DELETE_BLOCK_MEMBER_SHOW");
					itBlockMember.putExtra("com.welvidor.imichat.intent.extra.RESULT", resultCode);
					mContext.sendBroadcast(itBlockMember);
				}
				else {
					// The local id is looked up by username first; the local row is removed only
					// when the server reported 1 and named the user.
					int deleteUserId = mIBuddyService
							.getBuddyIdByUsername(deleteUserName);

					if (resultCode == 1 && deleteUserName != null) {
						if (mBuddy != null) {
							// Passes the state held in mBuddy together with the id found by
							// username.
							int flagUpdate = mIBuddyService.deleteBuddy(deleteUserId, mBuddy.getState());
							((Activity)mContext).removeDialog(2023);
							if (1 == flagUpdate) {
								inits();
								if (mAdapter != null) {
									mAdapter.changeCursor(mBuddyCursor);
									mAdapter.notifyDataSetChanged();
								}
								Toast.makeText(mContext,
										R.string.buddylinearlayout_success,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext,
										R.string.buddylinearlayout_fail,
										Toast.LENGTH_SHORT).show();
							}
							
						}
					} else {
						((Activity)mContext).removeDialog(2023);
						Toast.makeText(mContext,
								R.string.buddylinearlayout_fail,
								Toast.LENGTH_SHORT).show();
					}

				}
			}
			else if ("com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_DONE".equals(action)) {
				
				Log.i(TAG, "ACTION_SET_BLOCK_MEMBER_DONE: " + intent);
				
				// Block results are routed by the handle-block type kept in the service:
				// AddBlacklist sets 1 before sending and that case is finished here, while 2 and 0
				// are rebroadcast as SET_BLOCK_MEMBER_SHOW and CANCEL_BLOCK_MEMBER_SHOW.
				int flag = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if(mIBuddyService.getMHandleBlockType()==2){
					Intent mIntent = new Intent("com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_SHOW");
					mIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT", flag);
					mContext.sendBroadcast(mIntent);
				}
				else if(mIBuddyService.getMHandleBlockType()==1){
					((Activity)mContext).removeDialog(2024);
					if (1 == flag) {
						// On success the local store gets setBlockBuddy(id, 0) for mBuddy, the
						// list is rebuilt and a toast names the buddy.
						int updateValue = mIBuddyService.setBlockBuddy(mBuddy.getBuddyId(), 0);
						if(1==updateValue){
							inits();
							if (mAdapter != null) {
								mAdapter.changeCursor(mBuddyCursor);
								mAdapter.notifyDataSetChanged();
							}
							Toast.makeText(mContext,String.format(mContext.getString(R.string.buddylinearlayout_block_success), mBuddy.getDisplayName()),Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext,R.string.buddylinearlayout_fail,Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(mContext,R.string.buddylinearlayout_fail,Toast.LENGTH_SHORT).show();
					}
				}
				else if(mIBuddyService.getMHandleBlockType()==0){
					Intent mIntent = new Intent("com.welvidor.imichat.intent.action.CANCEL_BLOCK_MEMBER_SHOW");
					mIntent.putExtra("com.welvidor.imichat.intent.extra.RESULT", flag);
					mContext.sendBroadcast(mIntent);
				}

			}

			else if ("com.welvidor.imichat.intent.action.ONLINE_NOTIFY".equals(action)) {
				
				Log.i(TAG, "ACTION_ONLINE_NOTIFY_IND: " + intent);
				
				// Presence change for one peer: find the buddy by username, store the new flag,
				// and rebuild the list only if the store returns 1.
				int resultCode = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
						-1);
				Parcelable parcelable = intent
						.getParcelableExtra("com.welvidor.imichat.intent.extra.ONLINE_NOTIFY_INFO");
				if (resultCode == 1&&parcelable!=null) {
					OnlineNotifyInfo onlineNotifyInfo = (OnlineNotifyInfo) parcelable;
					int buddyId = mIBuddyService
							.getBuddyIdByUsername(onlineNotifyInfo
									.getPeerUsername());
					int flagUpdate = mIBuddyService.setOnline(buddyId,
							onlineNotifyInfo.getFlag());
					if (1 == flagUpdate) {
						inits();
						if (mAdapter != null) {
							mAdapter.changeCursor(mBuddyCursor);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				
			}
			else if ("com.welvidor.imichat.intent.action.INPUTCONTACTS".equals(action)) {
				// The extra holds comma-separated values, e.g. "success,12": the outcome first,
				// then the number of contacts.
				String inputContactsData = intent.getStringExtra("com.welvidor.imichat.intent.extra.UPLOADCONTACTS");
				String[] conNum = inputContactsData.split(",");
				if("success".equals(conNum[0])){
					Log.i(TAG, "384 contacts num = " + conNum[1]);
					// The import progress is removed here only if some contacts were reported and
					// the user has not already cancelled it; with a count of "0" the refresh
					// handler removes it later.
					if(!"0".equals(conNum[1])&&!isInputConcatsCancel){
						((Activity)mContext).removeDialog(1055);
					}
				}
				else{
					Log.i(TAG, "396 return str = " + conNum[0]);
				}
				
				// Whatever the outcome, the import service is stopped and the start-up sequence
				// goes on in stopService through mHandler.
				mHandler.postDelayed(stopService, 0);
			} else if("com.welvidor.imichat.intent.action.ACTION_INPUTSMS".equals(action)){
				// SMS import finished: stop its service.
				mHandler.postDelayed(stopInputSMSService, 0);
			}
			else if("com.welvidor.imichat.intent.action.GET_REGISTER_USER_DONE".equals(action)){
				// While the new-registered-friends dialog is open, results are skipped, so the
				// registerBuddy array it shows is not replaced.
				if(mNewRegisterBuddyDialog == null){
					int resultCode = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
					Parcelable[] pcs = intent.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.REGISTER_USER_DATA");
					if(resultCode==1&&pcs!=null){
						// In state 2 the new-friend subset is taken from the raw result before
						// handleRegisterBuddy stores it.
						if(getRefreshType() == 2){
							registerBuddy = null;
							registerBuddy = mIBuddyService.getNewRegisterFriend(pcs);
						}
						int updateValue = mIBuddyService.handleRegisterBuddy(pcs);
						if(1==updateValue){
							inits();
							if (mAdapter != null) {
								mAdapter.changeCursor(mBuddyCursor);
								mAdapter.notifyDataSetChanged();
							}
						}
						if(getRefreshType() == 2){
							// Remove and then show, so onCreateDialog rebuilds 1047 with the new
							// registerBuddy text instead of reusing the instance it built before.
							if(registerBuddy!=null&&registerBuddy.length>0){
								((Activity)mContext).removeDialog(1047);
								((Activity)mContext).showDialog(1047);
							}
						}
					}
				}
			} else if("com.welvidor.imichat.intent.action.ACTION_ADDBUDDY".equals(action)){
				Log.i(TAG, "432 addBuddy success");
				// A buddy was added elsewhere: rebuild the list from the store.
				inits();
				if (mAdapter != null) {
					mAdapter.changeCursor(mBuddyCursor);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * Posts stopService and stopInputSMSService from the receiver; bound to the looper of the
	 * thread that builds this view.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * The timer thread sends message 0 here so the adapter is created and set on this handler's
	 * thread and not inside the TimerTask.
	 */
	private Handler mLoadHandler = new Handler(){
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// First adapter on the normal path; the periodic polls start right after.
					mAdapter = new IndexListAdapter(mContext, mBuddyCursor);
					mMainListView.setAdapter(mAdapter);
					refreshFriendList();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	};
	
	/**
	 * Background refresh: take the pending pages, wait 2 seconds, write them through
	 * refreshBuddyList and, on 1, ask mRefreshBuddyHandler to rebuild the list.
	 */
	private Thread mRefreshBuddyThread = new Thread(){
        @Override
        public void run(){
        	Parcelable[] pcs = null;
        	// parcelList is copied and cleared before the sleep; pcs stays null when no pages were
        	// collected.
        	if(!parcelList.isEmpty()){
        		pcs = parcelList.toArray(new Parcelable[parcelList.size()]);
        		parcelList.clear();
        	}
        	try {
        		Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	// Skips the store write if the service is missing or the Activity is finishing.
        	if(mIBuddyService != null && !((Activity)mContext).isFinishing()) {
        		int flagUpdate = mIBuddyService.refreshBuddyList(pcs);
        		if(1==flagUpdate){
        			mRefreshBuddyHandler.sendEmptyMessage(0);
        		}
        	}
        }
	};
	
	/**
	 * Rebuilds the list after a store refresh, then ends start-up: state 1 clears the isRegister
	 * preference, and states 1 and 3 remove the import dialog unless it was cancelled and switch
	 * to state 2.
	 */
	private Handler mRefreshBuddyHandler = new Handler(){
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					inits();
					if (mAdapter != null) {
						mAdapter.changeCursor(mBuddyCursor);
						mAdapter.notifyDataSetChanged();
					}
					if(1==getRefreshType()){
						PreferencesUtils.setValue(getContext(), "isRegister", 0);
					}
					if(1==getRefreshType()||3==getRefreshType()){
						Log.i(TAG, "type: " + getRefreshType());
						if(!isInputConcatsCancel){
							((Activity)mContext).removeDialog(1055);
						}
						setRefreshType(2);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	};
	
	/**
	 * Puts mRemark in the title; a null or empty remark leaves the title unchanged.
	 */
	Handler updatePersonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mTitleView = (TextView) findViewById(R.id.option_title);
			if (!"".equals(mRemark) && mRemark != null) {
				mTitleView.setText(mRemark);
			}
		}
	};

	/**
	 * Constructors only build the view; onCreate(Context) must run before anything else, because
	 * it sets mContext, the service and the list view.
	 */
	public BuddyLinearLayout(Context context) {
		super(context);
	}

	public BuddyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Order matters: static context and service, receiver, own-profile request, list view wiring,
	 * first cursor, then the first-run import path or the delayed plain load.
	 */
	public void onCreate(Context ctx) {
		mContext = ctx;
		mIBuddyService = BuddyService.getInstance(ctx);
		smsMgr = SmsManager.getDefault();

		mDeleteMsg = mContext.getString(R.string.buddylinearlayout_delete_msg);
		IntentFilter intentFilter = new IntentFilter(
				"com.welvidor.imichat.intent.action.BUDDY_LIST");
		intentFilter.addAction("com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE");
		intentFilter.addAction("com.welvidor.imichat.intent.action.DELETE_MEMBER_DONE");
		intentFilter.addAction("com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_DONE");
		intentFilter.addAction("com.welvidor.imichat.intent.action.MODIFY_MEMBER_NOTE_DONE");
		intentFilter.addAction("com.welvidor.imichat.intent.action.ONLINE_NOTIFY");
		intentFilter.addAction("com.welvidor.imichat.intent.action.PERSONALPROFILE_SAVE");
		intentFilter.addAction("com.welvidor.imichat.intent.action.INPUTCONTACTS");
		intentFilter.addAction("com.welvidor.imichat.intent.action.GET_REGISTER_USER_DONE");
		intentFilter.addAction("com.welvidor.imichat.intent.ation.GETINFO");
		intentFilter.addAction("com.welvidor.imichat.intent.action.ACTION_INPUTSMS");
		intentFilter.addAction("com.welvidor.imichat.intent.action.ACTION_ADDBUDDY");
		SystemUtils.registerReceiver(mContext, mIntentReceiver, intentFilter);

		PtsWrapper.getUserInfo(null, 0);

		mMainListView = (ListView) findViewById(R.id.main_list);
		// initViews is posted so it runs after layout, when the title bar's getHeight(), used for
		// the index strip height, is no longer 0.
		mMainListView.post(new Runnable() {
			@Override
			public void run() {
				initViews();
			}
		});
		mMainListView.setVerticalScrollBarEnabled(false);
		mMainListView.setCacheColorHint(0);
		mMainListView.setOnItemClickListener(this);
		mMainListView.setOnCreateContextMenuListener(this);
		
		// An isRegister value of 1 selects the first-run path with the contacts import; any other
		// value loads the list normally.
		int isRegister = PreferencesUtils.getIntValue(mContext, "isRegister", 0);
		PreferencesUtils.getValue(mContext, "uploadTime2");

		// Runs on the timer thread: starts the contacts import service and records the start time
		// and the upload time.
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent(mContext,
						InputContactsService.class);
				mContext.startService(intent);
				beforeTime = System.currentTimeMillis();
				PreferencesUtils.setValue(getContext(), "uploadTime2", TimeUtils.getCurrentDateTime());
			}
		};
		// Only forwards to mLoadHandler, since the adapter is not built on the timer thread.
		TimerTask mTimerLoadTask = new TimerTask() {
			@Override
			public void run() {
				mLoadHandler.sendEmptyMessage(0);
			}
		};

		parcelList = new ArrayList<Parcelable>();
		
		// Loads the cursor and the letter table now, so the adapter built below or in mLoadHandler
		// has data.
		inits();
		mIBuddyService.setOnline(0);
		
		// First-run path: show the import progress, attach the adapter at once, start the import
		// service immediately and begin polling.
		if (1 == isRegister) {
			setRefreshType(1);
			((Activity) mContext).showDialog(1055);
			mAdapter = new IndexListAdapter(mContext, mBuddyCursor);
			mMainListView.setAdapter(mAdapter);
			isInputConcatsCancel = false;
			mTimer.schedule(mTimerTask, 0);
			refreshFriendList();
			beforeTime = System.currentTimeMillis();
			PreferencesUtils.setValue(getContext(), "uploadTime2", TimeUtils.getCurrentDateTime());
		} else {
			setRefreshType(2);
			// Normal path: mTimerLoadTask fires after 200 ms and mLoadHandler builds the adapter.
			mTimer.schedule(mTimerLoadTask, 200);
		}
		
	}
	
	/**
	 * Schedules two polls that run at once and then every 20 minutes (20*60*1000 = 1,200,000 ms),
	 * asking for the friend list and the registered users only while the app is not in the
	 * background.
	 */
	private void refreshFriendList(){
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if(!ImiNotification.isAppRunningBackground()){
					PtsWrapper.getFriendList();
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 20*60*1000);
		// Tracked so onDestroy can cancel it; each call of this method adds another pair of tasks.
		mPeriodicTasks.add(mTimerTask);
		
		TimerTask mRegisterTask = new TimerTask() {
			@Override
			public void run() {
				if(!ImiNotification.isAppRunningBackground()){
					PtsWrapper.getRegisterUser();
				}
			}
		};
		mTimer.schedule(mRegisterTask, 0, 20*60*1000);
		mPeriodicTasks.add(mRegisterTask);
	}
	
	/**
	 * Sets the title, then adds the letter index strip and its hint overlay to the buddy_list
	 * frame; it needs a finished layout.
	 */
	private void initViews(){
		String userName = mIBuddyService.queryPersonInfosShow();
		mTitleView = (TextView) findViewById(R.id.option_title);
		mTitleView.setText(userName);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

		Rect frame = new Rect();
		((Activity)mContext).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// Status bar height is the top edge of the visible display frame.
		int statusBarHeight = frame.top;

		LinearLayout aimititle = (LinearLayout) findViewById(R.id.buddy_tab_title);
		int imititleH = aimititle.getHeight();
		int imiUserTitle = 1;
		// Strip height is screen height minus status bar minus tab title, e.g. 800 − 25 − 60 = 715
		// pixels.
		int height = dm.heightPixels - statusBarHeight - imititleH;

		mIndexView = new IndexImageView(getContext(), dm.widthPixels, height,
				imiUserTitle);
		mIndexView.setBackgroundResource(R.drawable.index_normal);
		mIndexView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mFrameLayout = (FrameLayout) findViewById(R.id.buddy_list);
		mFrameLayout.addView(mIndexView);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Overlay that shows the touched letter; hidden until changeVisible(true).
		mTxtOverlay = (TextView) inflater.inflate(R.layout.popup_char_hint, null);
		mTxtOverlay.setVisibility(View.INVISIBLE);

		// overlay size and position per screen density
		float density = SystemUtils.getDensity(mContext);
		int leftMarrin = 0, rightMarrin = 0, topMarrin = 0, bottomMarrin = 0;
		int txtwidth = 0, txtheight = 0;
		// Float values are compared exactly: only densities 0.75, 1 and 1.5 get a size and
		// margins, e.g. 100 px at 1 and 150 px at 1.5; any other density keeps every value at 0.
		if(density == 0.75){
			leftMarrin = 82;
			topMarrin = 40;
			txtwidth = 75;
			txtheight = 75;
		}else if(density == 1){
			leftMarrin = 110;
			topMarrin = 50;
			txtwidth = 100;
			txtheight = 100;
		}else if(density == 1.5){
			leftMarrin = 165;
			topMarrin = 100;
			txtwidth = 150;
			txtheight = 150;
		}
	
		FrameLayout.LayoutParams mTxtLayoutParamsmTxtLayoutParams = 
			new FrameLayout.LayoutParams(txtwidth, txtheight, Gravity.NO_GRAVITY);
		mTxtLayoutParamsmTxtLayoutParams.setMargins(leftMarrin, topMarrin, rightMarrin, bottomMarrin);
		mFrameLayout.addView(mTxtOverlay, mTxtLayoutParamsmTxtLayoutParams);
	}

	/**
	 * Returns the nickname when it has visible text and is not the literal "null", else the
	 * username; e.g. (" ", "bob") and ("null", "bob") both give "bob".
	 */
	public String getBuddyNickNameView(String nickName, String personName) {
		String strRet = personName;
		if (nickName != null && !"".equals(nickName.trim())
				&& !"null".equals(nickName.trim())) {
			strRet = nickName;
		}
		return strRet;
	}

	/**
	 * Requeries the buddies and rebuilds mDisplayNameList (displayEnglish upper-cased, one per
	 * row) and mPositionList; callers then pass mBuddyCursor to the adapter, whose bindView and
	 * changeTv read these lists.
	 */
	public void inits() {

		// Lists are cleared in place, so existing references to them stay valid.
		if (mDisplayNameList != null) {
			mDisplayNameList.clear();
		} else {
			mDisplayNameList = new ArrayList<String>();
		}

		if (mPositionList != null) {
			mPositionList.clear();
		} else {
			mPositionList = new ArrayList<Integer>();
		}

		// Keep this order: onCreateContextMenu and the head-icon click read by fixed index (0 _id,
		// 1 buddy_username, 4 buddy_imageId, 8 displayName, 11 buddy_phone).
		String[] columns = new String[] { "_id",
				"buddy_username",
				"buddy_signature",
				"buddy_onlineStatus",
				"buddy_imageId",
				"state",
				"prestate",
				"groups",
				"displayName",
				"displayEnglish",
				"iscustom",
				"buddy_phone" };

		// The old cursor is closed before the new query, while the adapter still holds it until
		// the caller runs changeCursor.
		if (mBuddyCursor != null){
			mBuddyCursor.close();
		}
		mBuddyCursor = mIBuddyService.queryBuddyInfoList(columns);

		if (mBuddyCursor != null && !mBuddyCursor.isClosed()) {
			mBuddyCursor.moveToFirst();

			while (!mBuddyCursor.isAfterLast()) {

				int index = mBuddyCursor
						.getColumnIndex("displayEnglish");
				String displayName = mBuddyCursor.getString(index);
				// Expects displayEnglish to be non-null; one name per row keeps list index equal
				// to cursor position.
				mDisplayNameList.add(displayName.toUpperCase());

				mBuddyCursor.moveToNext();
			}
		}

		// mPositionList: index 0 for the top, 1..26 for A..Z, 27 for '#'; -1 when a letter has no entry
		char s = 'A';
		// Example: names ADAM, BOB, DAN and #X in rows 0 to 3 give [0, 0, 1, -1, 2, then 22 × -1,
		// then 3]: A → row 0, B → row 1, C empty, D → row 2, E to Z empty, # → row 3.
		int position = 0;
		boolean isAddSharp = false;
		boolean isAddA = false;
		mPositionList.add(0);
		int mSize = mDisplayNameList.size();
		mBuddyCursor.moveToFirst();
		for (int i = 0; i < mSize; i++) {
			// Rows whose type column is 0 are skipped and never become a slot target, but i still
			// advances with the cursor.
			int BuddyType = mBuddyCursor.getInt(mBuddyCursor
					.getColumnIndex("imi"));
			if(BuddyType == 0){
				mBuddyCursor.moveToNext();
				continue;
			}
			int firstChar = mDisplayNameList.get(i).charAt(0);
			// First non-letter name: pad the letter slots up to 26 with -1, put this row in slot
			// 27 and stop, so names after it are not indexed.
			if(!((firstChar > 64 && firstChar < 91) || (firstChar > 96 && firstChar < 123))) {
				int posNum = mPositionList.size();
				for (int k = posNum; k <= 26; k++) {
					mPositionList.add(-1);
				}
				if (!isAddSharp){
					mPositionList.add(i);
					break;
				}
			} else {
				// The first name starting with A fills slot 1 directly.
				if ('A' == mDisplayNameList.get(i).charAt(0) && !isAddA) {
					mPositionList.add(i);
					isAddA = true;
					mBuddyCursor.moveToNext();
					continue;
				}

				// s is the last letter given a slot; a new first letter adds -1 for every letter
				// skipped and then this row, e.g. s = 'B' and 'E' give position 3: -1 for C, -1
				// for D, then i for E.
				String ss = String.valueOf(s);
				if (!ss.equalsIgnoreCase(String.valueOf(mDisplayNameList.get(i)
						.charAt(0)))) {
					position = mDisplayNameList.get(i).charAt(0) - s;
					for (int k = position; k >= 1; k--) {
						// When no name starts with A, this extra -1 fills slot 1, e.g. a first
						// name BOB gives [0, -1, 0].
						if (!isAddA) {
							mPositionList.add(-1);
							isAddA = true;
						}
						if (k != 1) {
							mPositionList.add(-1);
						} else {
							mPositionList.add(i);
						}
					}
					s = mDisplayNameList.get(i).charAt(0);
				}
			}
			mBuddyCursor.moveToNext();
		}
		// Leaves the cursor on the first row for the adapter and the click handlers.
		mBuddyCursor.moveToFirst();
	}

	/**
	 * Rebuilds the list and the title from the store; the same steps as onRestart.
	 */
	@Override
	public void onUpdate() {
		Log.i(TAG, "onUpdate run");
		inits();
		if (mAdapter != null) {
			mAdapter.changeCursor(mBuddyCursor);
			mAdapter.notifyDataSetChanged();
		}
		String userName = mIBuddyService.queryPersonInfosShow();
		mTitleView = (TextView) findViewById(R.id.option_title);
		mTitleView.setText(userName);
	}

	@Override
	public void onRestart() {
		Log.i(TAG, "onRestart run");
		inits();
		if (mAdapter != null) {
			mAdapter.changeCursor(mBuddyCursor);
			mAdapter.notifyDataSetChanged();
		}
		String userName = mIBuddyService.queryPersonInfosShow();
		mTitleView = (TextView) findViewById(R.id.option_title);
		mTitleView.setText(userName);
	}

	/**
	 * Undoes onCreate: unregisters the receiver from the Activity, calls destoryBuddyService,
	 * cancels the periodic polls and closes the adapter's cursor.
	 */
	@Override
	public void onDestroy() {
		((Activity)mContext).unregisterReceiver(mIntentReceiver);
		mIBuddyService.destoryBuddyService();
		for (TimerTask task : mPeriodicTasks) {
			task.cancel();
		}
		mPeriodicTasks.clear();
		// purge drops the cancelled tasks from the shared Timer's queue; the Timer itself is not
		// cancelled and stays usable by later instances.
		mTimer.purge();
		
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
	}

	/**
	 * Tapping one's own row opens the profile; any other row opens the chat window with that row's
	 * username, display name, phone, id and image id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String uploadChatTime = TimeUtils.getCurrentDateTimeForUpload();
		DataUploadUtils.uploadData(mContext, uploadChatTime, "010006", "2");

		String myUserName = PreferencesUtils.getUserName(mContext);
		// List position equals cursor position, since the adapter maps one row to one item.
		mBuddyCursor.moveToPosition(position);
		String userName = mBuddyCursor.getString(mBuddyCursor
				.getColumnIndex("buddy_username"));
		if (userName.equals(myUserName)) {
			Intent it = new Intent(mContext, OtherProfileActivity.class);
			it.putExtra("username", myUserName);
			mContext.startActivity(it);
		} else {
			Intent mChatIntent;
			mChatIntent = new Intent(mContext, ChatWindowsActivity.class);
			mChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mChatIntent.putExtra(
							"com.welvidor.imichat.intent.extra.USER_NAME",
							mBuddyCursor.getString(mBuddyCursor
									.getColumnIndex("buddy_username")));
			mChatIntent.putExtra(
							"com.welvidor.imichat.intent.extra.NICK_NAME",
							mBuddyCursor.getString(mBuddyCursor
									.getColumnIndex("displayName")));
			mChatIntent.putExtra(
							"com.welvidor.imichat.intent.extra.BUDDY_PHONE",
							mBuddyCursor.getString(mBuddyCursor
									.getColumnIndex("buddy_phone")));
			mChatIntent.putExtra(
					"com.welvidor.imichat.intent.extra.BUDDY_ID",
					mBuddyCursor.getInt(mBuddyCursor
							.getColumnIndex("_id")));
			mChatIntent.putExtra(
					"com.welvidor.imichat.intent.extra.BUDDY_IMAGEID",
					mBuddyCursor.getInt(mBuddyCursor
							.getColumnIndex("buddy_imageId")));
			mContext.startActivity(mChatIntent);
		}
	}

	/**
	 * Copies the pressed row into mBuddy and builds the menu from the buddy's state in the store:
	 * 0 gives invite and delete; 1 gives only the profile when SystemUtils.isImiCustomer is true,
	 * else video chat, profile, remove and block; other states add no items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// getItem returns the shared cursor moved to this row, so the fields are read right away
		// before anything moves it.
		Cursor e = (Cursor) mAdapter.getItem(info.position);
		mBuddy.setBuddyId(e.getInt(0));
		mBuddy.setUsername(e.getString(1));
		mBuddy.setDisplayName(e.getString(8));
		mBuddy.setPhone(e.getString(11));
		mBuddy.setImageId(e.getInt(4));
		menu.setHeaderTitle(mBuddy.getDisplayName());

		// The state comes from the service by id, not from the cursor's state column.
		int registerState = mIBuddyService.getBuddyState(mBuddy.getBuddyId());
		isContactsBuddy = false;
		if (registerState == 0) {
			isContactsBuddy = true;
			String[] menuName = this.getResources().getStringArray(
					R.array.menu_contactsfriendlist_longclick_array);
			menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, menuName[0]);
			menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, menuName[1]);
		}
		else if (registerState == 1) {
			String username = e.getString(e
					.getColumnIndex("buddy_username"));
			if (SystemUtils.isImiCustomer(username)) {
				menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0,
						R.string.menu_buddy_profile);
			} else {
				menu.add(0, CONTEXT_MENU_ITEM_CALL, 0,
						R.string.menu_buddy_videoChat);
				menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0,
						R.string.menu_buddy_profile);
				menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0,
						R.string.menu_buddy_remove);
				menu.add(0, CONTEXT_MENU_ITEM_BLACKLIST, 0,
						R.string.menu_buddy_addToBlackList);
			}
		}
	}

	
	/**
	 * Works on mBuddy and isContactsBuddy as onCreateContextMenu left them; server actions finish
	 * in the receiver.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		Intent mIntent = null;
		switch (item.getItemId()) {
		// State-0 entries get the SMS invite dialog; others open MemberInviteActivity for a result
		// under RESULT_CODE.
		case CONTEXT_MENU_ITEM_ADD:
			if (isContactsBuddy) {
				String uploadInviteTime = TimeUtils.getCurrentDateTimeForUpload();
				DataUploadUtils.uploadData(mContext, uploadInviteTime, "010014", "2");
				((Activity)mContext).showDialog(1080);
			} else {
				Intent intent = new Intent(mContext, MemberInviteActivity.class);
				intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mBuddy.getUsername());
				((Activity)mContext).startActivityForResult(intent, RESULT_CODE);
			}
			break;
		// Opens the local delete confirmation 1022 for state-0 entries, or the server delete
		// confirmation 1015 otherwise.
		case CONTEXT_MENU_ITEM_DELETE:
			if (isContactsBuddy) {
				((Activity)mContext).showDialog(1022);
			} else {
				((Activity)mContext).showDialog(1015);
			}
			
			break;
		// Starts a video chat: CHAT_AV_ISVIDEO true and type 0, plus mBuddy's id, names, phone and
		// image.
		case CONTEXT_MENU_ITEM_CALL:
			String uploadChatTime = TimeUtils.getCurrentDateTimeForUpload();
			DataUploadUtils.uploadData(mContext, uploadChatTime, "010011", "2");
			mIntent = new Intent(mContext, ChatWindowsActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
			mIntent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE",
					0);
			mIntent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_ID", mBuddy.getBuddyId());
			mIntent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mBuddy.getUsername());
			mIntent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME",
					mBuddy.getDisplayName());
			mIntent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE", mBuddy.getPhone());
			mIntent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", mBuddy.getImageId());
			mContext.startActivity(mIntent);
			break;
		// State-0 entries get the invite dialog instead of the profile screen.
		case CONTEXT_MENU_ITEM_VIEW:
			String userName = mBuddy.getUsername();
			if (isContactsBuddy) {
				((Activity)mContext).showDialog(1080);
			} else {
				String uploadTime = TimeUtils.getCurrentDateTimeForUpload();
				DataUploadUtils.uploadData(mContext, uploadTime, "010005", "4");
				mIntent = new Intent((Activity)mContext, OtherProfileActivity.class);
				mIntent.putExtra("username", userName);
				((Activity)mContext).startActivity(mIntent);
			}
			
			break;
		// Opens the block confirmation; the blacklist limit is checked only when it is confirmed.
		case CONTEXT_MENU_ITEM_BLACKLIST:
			((Activity)mContext).showDialog(1016);
			break;
		default:
			// Unknown ids go to the superclass, and its return value is passed on.
			ret = super.onContextItemSelected(item);
			break;

		}
		return ret;
	}

	/**
	 * Builds each dialog by id, and the text is fixed at build time, so callers remove a dialog
	 * before showing it again with new data; unknown ids, and 1080 without SMS support, return
	 * null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Server delete confirmation: OK runs DelFriend; Cancel and Back remove it.
		case 1015:

			dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.buddylinearlayout_title_delete)
					.setMessage(String.format(mDeleteMsg, mBuddy.getDisplayName()))
					.setPositiveButton(R.string.btn_ok, new DelFriend(mBuddy))
					.setNegativeButton(R.string.btn_cancel, new CancelClick(1015))
					.setOnKeyListener(new KeyClick(1015))
					.create();
			break;
		// Progress for a server delete with a 30-second (30000 ms) timeout; timeout and cancel
		// both call PtsWrapper.cancelCmd and remove it, and a result in DELETE_MEMBER_DONE also
		// removes it.
		case 2023:
			ProgressDialog mDialogDelWaiting = ProgressDialog
					.createProgressDialog(mContext, 30000L,
							new ProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(ProgressDialog dialog) {
									PtsWrapper.cancelCmd();
									((Activity)mContext).removeDialog(2023);
									Toast.makeText(mContext,
											R.string.message_prompt_connecting_timeout,
											Toast.LENGTH_SHORT).show();
								}
							});
			mDialogDelWaiting.setMessage(mContext.getText(R.string.process_dealwith));
			mDialogDelWaiting.setIndeterminate(true);
			mDialogDelWaiting.setCancelable(true);
			mDialogDelWaiting
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							PtsWrapper.cancelCmd();
							((Activity)mContext).removeDialog(2023);
						}
					});
			dialog = mDialogDelWaiting;
			break;
		// Block confirmation titled with entry 4 of the long-press string array; a null display
		// name is shown as empty.
		case 1016:
			String nickName = "";
			if (mBuddy.getDisplayName() != null)
				nickName = mBuddy.getDisplayName();
			String[] menuNameAdd = this.getResources().getStringArray(
					R.array.menu_friendlist_longclick_array);
			String addToBlackMSG = mContext
					.getString(R.string.buddylinearlayout_msg_addblacklist);
			String msg = String.format(addToBlackMSG, nickName);
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(menuNameAdd[4])
					.setMessage(msg)
					.setPositiveButton(R.string.btn_ok, new AddBlacklist(mBuddy))
					.setNegativeButton(R.string.btn_cancel,
							new CancelClick(1016))
					.setOnKeyListener(new KeyClick(1016))
					.create();
			break;
		// Shown by AddBlacklist when 10 or more buddies are already blocked; OK and Back remove
		// it.
		case 1017:
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.buddylinearlayout_title_prompt)
					.setMessage(R.string.buddylinearlayout_msg_blacklistfull)
					.setPositiveButton(R.string.btn_ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((Activity)mContext).removeDialog(1017);
								}
							}).setOnKeyListener(new KeyClick(1017))
					.create();
			break;
		// Local delete confirmation for state-0 entries: OK runs DelContactsFriend, which deletes
		// without a server call.
		case 1022:
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.buddylinearlayout_title_delete)
					.setMessage(String.format(mDeleteMsg, mBuddy.getDisplayName()))
					.setPositiveButton(R.string.btn_ok, new DelContactsFriend(mBuddy))
					.setNegativeButton(R.string.btn_cancel, new CancelClick(1022))
					.setOnKeyListener(new KeyClick(1022))
					.create();
			break;
		// Progress for a block request, with the same 30-second timeout and cancel handling as
		// 2023; the type-1 branch of SET_BLOCK_MEMBER_DONE removes it.
		case 2024:
			ProgressDialog mDialogSetBlackWaiting = ProgressDialog
					.createProgressDialog(mContext, 30000L,
							new ProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(ProgressDialog dialog) {
									PtsWrapper.cancelCmd();
									((Activity)mContext).removeDialog(2024);
									Toast.makeText(mContext,
											R.string.message_prompt_connecting_timeout,
											Toast.LENGTH_SHORT).show();
								}
							});
			mDialogSetBlackWaiting
					.setMessage(mContext.getText(R.string.process_dealwith));
			mDialogSetBlackWaiting.setIndeterminate(true);
			mDialogSetBlackWaiting.setCancelable(true);
			mDialogSetBlackWaiting
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							PtsWrapper.cancelCmd();
							((Activity)mContext).removeDialog(2024);
						}
					});
			dialog = mDialogSetBlackWaiting;
			break;
		// SMS invite: OK sends the invite_sms_info text to mBuddy's phone only when PhoneUtils
		// accepts it as a mobile number; the dialog closes either way.
		case 1080:
			if (SystemUtils.hasSMSFeature(mContext)) {
				dialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.invite_friend)
						.setMessage(R.string.invite_msg)
						.setPositiveButton(mContext.getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if(mBuddy!=null&&PhoneUtils.isMobileNumber(mBuddy.getPhone())){
											Log.i(TAG, "1590 buddy phone:= " + mBuddy.getPhone());
											smsMgr.sendTextMessage(mBuddy.getPhone(), null, 
													mContext.getString(R.string.invite_sms_info), null, null);
										}
										((Activity)mContext).removeDialog(1080);
									}
								})
						.setNegativeButton(mContext.getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										((Activity)mContext)
												.removeDialog(1080);
									}
								})
						.setOnKeyListener(new KeyClick(1080))
						.create();
			}
			break;
		// Contacts import progress with a 60-second timeout; cancelling sets isInputConcatsCancel
		// so the receiver and refresh handler do not remove it again.
		case 1055:
			ProgressDialog mDialogSearchWaiting = ProgressDialog
					.createProgressDialog(mContext, 60000L,
							new ProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(ProgressDialog dialog) {
									PtsWrapper.cancelCmd();
									((Activity)mContext).removeDialog(1055);
									Toast.makeText(mContext,
											R.string.message_prompt_connecting_timeout,
											Toast.LENGTH_SHORT).show();
								}
							});
			mDialogSearchWaiting
					.setMessage(mContext.getText(R.string.inputcontacts_waiting));
			mDialogSearchWaiting.setIndeterminate(true);
			mDialogSearchWaiting.setCancelable(true);
			mDialogSearchWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isInputConcatsCancel = true;
						((Activity)mContext).removeDialog(1055);
					}
				});
			dialog = mDialogSearchWaiting;
			break;
		// New registered friends: one gives a message with that friend's display name found by
		// phone, several give the count (e.g. 3 fills the many-friends text with 3); a null or
		// empty array leaves the message empty.
		case 1047:
			String showMseeage = "";
			if(registerBuddy != null){
				if(registerBuddy.length == 1){
					FoundMemberInfo buddyInfo = (FoundMemberInfo) registerBuddy[0];
					showMseeage = mContext.getString(R.string.buddylinearlayout_newregisterbuddy_one);
					BuddyInfo mBuddyQuery = mIBuddyService.queryByPhone(buddyInfo.getPhone());
					showMseeage = String.format(showMseeage, mBuddyQuery.getDisplayName());
				}else if(registerBuddy.length > 1){
					showMseeage = mContext.getString(R.string.buddylinearlayout_newregisterbuddy_many);
					showMseeage = String.format(showMseeage, registerBuddy.length);
				}
			}
			// Both buttons and the cancel listener clear mNewRegisterBuddyDialog, so later
			// GET_REGISTER_USER_DONE results are handled again.
			mNewRegisterBuddyDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.buddylinearlayout_luckmessage)
					.setMessage(showMseeage)
					.setPositiveButton(R.string.btn_query,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface iDialog,
											int whichButton) {
										// Passes the whole registerBuddy array to
										// NewRegisterBuddyListActivity.
										Intent intent = new Intent(mContext,NewRegisterBuddyListActivity.class);
										intent.putExtra("com.welvidor.imichat.intent.extra.REGISTER_USER_DATA",registerBuddy);
										mContext.startActivity(intent);
										iDialog.dismiss();
										mNewRegisterBuddyDialog = null;
									}
								})
					.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface iDialog,
											int whichButton) {
										iDialog.dismiss();
										mNewRegisterBuddyDialog = null;
									}
								})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							dialogInterface.dismiss();
							mNewRegisterBuddyDialog = null;
						}
					}).create();
			dialog = mNewRegisterBuddyDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Back key: clears the long-click flag, removes the dialog by id and consumes the key; other
	 * keys pass through.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;

		public KeyClick(int id) {
			this.id = id;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setLongClick(false);
				((Activity)mContext).removeDialog(id);
				return true;
			}
			return false;
		}

	}

	/**
	 * Cancel button that removes the dialog with its id, so it is built again next time.
	 */
	class CancelClick implements DialogInterface.OnClickListener {
		int id;

		public CancelClick(int id) {
			this.id = id;
		}

		@Override
		public void onClick(DialogInterface iDialog, int whichButton) {
			((Activity)mContext).removeDialog(id);
		}

	}

	/**
	 * Confirms a server delete: swap 1015 for progress 2023 and send the request; the local row
	 * goes only when DELETE_MEMBER_DONE reports success.
	 */
	class DelFriend implements DialogInterface.OnClickListener {

		private Buddy buddy;

		public DelFriend(Buddy buddy) {
			this.buddy = buddy;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((Activity)mContext).removeDialog(1015);
			((Activity)mContext).showDialog(
					2023);
			PtsWrapper.deleteMember(buddy.getUsername());
		}

	}

	/**
	 * Deletes a state-0 entry from the local store at once using mBuddy's id and state, then
	 * rebuilds the list and shows the result.
	 */
	class DelContactsFriend implements DialogInterface.OnClickListener {

		private Buddy buddy;

		public DelContactsFriend(Buddy buddy) {
			this.buddy = buddy;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			int flag = -1;
			if (mBuddy != null) {
				flag = mIBuddyService.deleteBuddy(mBuddy.getBuddyId(), mBuddy.getState());
			}
			if (1 == flag) {
				((Activity)mContext).removeDialog(1022);
				inits();
				if (mAdapter != null) {
					mAdapter.changeCursor(mBuddyCursor);
					mAdapter.notifyDataSetChanged();
				}
				Toast.makeText(mContext,
						R.string.buddylinearlayout_success,
						Toast.LENGTH_SHORT).show();
			} else {
				((Activity)mContext).removeDialog(1022);
				Toast.makeText(mContext,
						R.string.buddylinearlayout_fail,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Confirms a block: at 10 or more blocked buddies it shows 1017 instead; otherwise it shows
	 * progress 2024 and sends the request.
	 */
	class AddBlacklist implements DialogInterface.OnClickListener {

		private Buddy buddy;

		public AddBlacklist(Buddy buddy) {
			this.buddy = buddy;
		}

		@Override
		public void onClick(DialogInterface iDialog, int whichButton) {
			if (mIBuddyService.getBlackListNumber() >= 10) {
				((Activity)mContext).showDialog(1017);
				((Activity)mContext).removeDialog(1016);
			} else {
				((Activity)mContext).removeDialog(1016);
				((Activity)mContext).showDialog(2024);
				// Marks group 1 on the local mBuddy copy and broadcasts NEWMESSAGE_STATE with the
				// username.
				mBuddy.setGroup(1);
				Intent mIntent = new Intent(
						"com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");
				mIntent.putExtra("MessageUserName", mBuddy.getUsername());
				mContext.sendBroadcast(mIntent);

				// Set before sending so that SET_BLOCK_MEMBER_DONE takes its type-1 branch.
				mIBuddyService.setMHandleBlockType(1);
				PtsWrapper.setBlockMember(mBuddy.getUsername(), 1);
			}
		}

	}

	/**
	 * Holder for the long-pressed buddy; onCreateContextMenu fills id, username, display name,
	 * phone and image id, and AddBlacklist sets group.
	 */
	private class Buddy {

		private int buddyId;

		private int imageId;

		private String username;

		private String nickname;

		private int onlineStatus;

		private int state;

		private int preState;

		private String displayName;

		private String displayEngish;

		private int group;

		private String phone;

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public Buddy() {
		}

		public int getBuddyId() {
			return buddyId;
		}

		public void setBuddyId(int buddyId) {
			this.buddyId = buddyId;
		}

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public int getOnlineStatus() {
			return onlineStatus;
		}

		public void setOnlineStatus(int onlineStatus) {
			this.onlineStatus = onlineStatus;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public int getPreState() {
			return preState;
		}

		public void setPreState(int preState) {
			this.preState = preState;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayEngish() {
			return displayEngish;
		}

		public void setDisplayEngish(String displayEngish) {
			this.displayEngish = displayEngish;
		}

		public int getGroup() {
			return group;
		}

		public void setGroup(int group) {
			this.group = group;
		}

	}

	/**
	 * Keeps its own innerCursor in step with changeCursor and draws each row's section header from
	 * mDisplayNameList.
	 */
	public class IndexListAdapter extends CursorAdapter {

		 private LayoutInflater mInflater;
		private Cursor innerCursor;

		public IndexListAdapter(Context context, Cursor c) {
			super(context, c);

			innerCursor = c;

			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (innerCursor != null) ? innerCursor.getCount() : 0;
		}

		/**
		 * Returns the cursor itself, moved to the row, so the next move changes what callers see.
		 */
		public Object getItem(int position) {
			if (innerCursor != null) {
				innerCursor.moveToPosition(position);
				return innerCursor;
			}
			return null;
		}

		/**
		 * Item id is column 0 (_id) of the row, or 0 without a cursor.
		 */
		public long getItemId(int position) {
			long tmp = 0;
			if (innerCursor != null) {
				innerCursor.moveToPosition(position);
				tmp = innerCursor.getLong(0);
			}
			return tmp;
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
		}

		/**
		 * innerCursor must follow super.changeCursor, because getCount, getItem and getView all
		 * read innerCursor.
		 */
		public void changeCursor(Cursor cursor) {

			super.changeCursor(cursor);
			innerCursor = cursor;
		}

		/**
		 * Reuses convertView only when it carries a ViewHolder tag; the cursor is moved first
		 * because bindView reads the current row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!innerCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move innerCursor"
						+ " to position " + position);
			}
			View v;
			if (convertView == null || convertView.getTag() == null) {
				v = newView(mContext, innerCursor, parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, innerCursor);
			return v;
		}

		/**
		 * Fills one row: head icon by online status, display name, signature and section header.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			int picId = cursor
					.getInt(cursor.getColumnIndex("buddy_imageId"));
			int onlineStatus = cursor.getInt(cursor
					.getColumnIndex("buddy_onlineStatus"));
			// Online status 1 picks the online image for the picture id; any other value picks the
			// offline one.
			if (1 == onlineStatus) {
				holder.imgView.setImageResource(PictureUtils.getImageOnline(picId));

			} else {
				holder.imgView.setImageResource(PictureUtils.getImageOffline(picId));
			}
			
			// The row position is kept on the icon so its click handler can move mBuddyCursor back
			// to this row.
			holder.imgView.setTag(cursor.getPosition());
			final int buddyId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			holder.imgView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// State 0 gets the SMS invite dialog; other states open the profile for the
					// username in column 1.
					int flag = mIBuddyService.getBuddyState(buddyId);
					if(flag==0){
						((Activity)mContext).showDialog(1080);
					}else{
						String uploadHeadIconTime = TimeUtils.getCurrentDateTimeForUpload();
						DataUploadUtils.uploadData(mContext, uploadHeadIconTime, "010005", "3");
						int pos = (Integer) v.getTag();
						mBuddyCursor.moveToPosition(pos);
						String userName = mBuddyCursor.getString(1);
						Intent it = new Intent(mContext,OtherProfileActivity.class);
						it.putExtra("username", userName);
						mContext.startActivity(it);
					}
					
				}
			});
			
			holder.remarkView.setText(cursor.getString(cursor.getColumnIndex("displayName")));
			
			String buddySign = cursor.getString(cursor.getColumnIndex("buddy_signature"));
			// Signatures that are null, blank or the literal "null" are shown empty.
			if (buddySign == null || "".equals(buddySign.trim()) || "null".equals(buddySign.trim())) {
				buddySign = "";
			}
			holder.signatureView.setText(buddySign);
			
			// section header: contacts-only title, or first letter when it changes
			int buddyType = cursor.getInt(BUDDY_TYPE_INDEX);
			int currentPos = cursor.getPosition();
			// A state-0 row shows the contacts title only when it sits at position 0; later such
			// rows show no header.
			if(buddyType == 0){
				if(currentPos == 0){
					holder.firstCharHintTextView.setText(mContext.getString(R.string.buddylinearlayout_listview_title));
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
				}else{
					holder.firstCharHintTextView.setVisibility(View.GONE);
				}
				
			}
			else{
				// For the first row prePos is -1, so previewChar stays ' ' and the type read below
				// comes from the current row.
				int prePos = currentPos - 1;
				char currentChar = mDisplayNameList.get(currentPos).charAt(0);
				char previewChar = ' ';
				if(prePos >= 0){
					previewChar = mDisplayNameList.get(prePos).charAt(0);
					// Moves the shared cursor back one row to read its type; the cursor stays
					// there after bindView, and getView repositions it for each row.
					cursor.moveToPosition(prePos);
				}
				int preBuddyType = cursor.getInt(BUDDY_TYPE_INDEX);
				// Right after a state-0 row a header always shows: the letter, or # for a
				// non-letter.
				if(preBuddyType == 0){
					if(currentChar >= 'A' && currentChar <= 'Z'
							|| (currentChar >= 'a' && currentChar <= 'z')){
						holder.firstCharHintTextView.setText(String.valueOf(currentChar));
					}else{
						holder.firstCharHintTextView.setText("#");
					}
					
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
				}else{
					// Example: after BOB, BEN shows no header and CAT shows C; a non-letter after
					// a letter shows #, and after another non-letter it shows nothing.
					if(currentChar != previewChar){
						holder.firstCharHintTextView.setVisibility(View.VISIBLE);
						if(currentChar >= 'A' && currentChar <= 'Z'
								|| (currentChar >= 'a' && currentChar <= 'z')){
							holder.firstCharHintTextView.setText(String.valueOf(currentChar));
						}else{
							if(previewChar >= 'A' && previewChar <= 'Z'
									|| (previewChar >= 'a' && previewChar <= 'z')){
								holder.firstCharHintTextView.setText("#");
							}else{
								holder.firstCharHintTextView.setVisibility(View.GONE);
							}
						}
					}else{
						holder.firstCharHintTextView.setVisibility(View.GONE);
					}
				}
			}
		}

		/**
		 * Inflates buddy_list_item and tags it with a ViewHolder, which getView checks before
		 * reusing a view.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = new View(context);
			v = mInflater.inflate(R.layout.buddy_list_item, parent, false);

			final ViewHolder holder = new ViewHolder();
			holder.remarkView = (TextView) v.findViewById(R.id.friend_remark);
			holder.signatureView = (TextView) v.findViewById(R.id.friend_signature);
			holder.imgView = (ImageView) v.findViewById(R.id.headIcon);
			holder.firstCharHintTextView = (TextView) v.findViewById(R.id.text_first_char_hint);
			v.setTag(holder);

			return v;
		}

	}

	/**
	 * Child views of one row, kept as the row view's tag so bindView skips findViewById.
	 */
	static class ViewHolder {
		TextView remarkView;
		TextView signatureView;
		ImageView imgView;
		TextView firstCharHintTextView;
	}

	/**
	 * Only posts an empty message to updatePersonHandler, which sets the title on that handler's
	 * thread.
	 */
	class UpdatePersonalThread implements Runnable {

		public UpdatePersonalThread() {

		}

		@Override
		public void run() {

			Message msg = updatePersonHandler.obtainMessage();
			updatePersonHandler.sendMessage(msg);
		}
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * See the refreshType field for what 1, 2 and 3 select.
	 */
	public int getRefreshType() {
		return refreshType;
	}

	public void setRefreshType(int refreshType) {
		this.refreshType = refreshType;
	}

	public int getMCancleBlockMsg() {
		return mCancleBlockMsg;
	}

	public void setMCancleBlockMsg(int cancleBlockMsg) {
		mCancleBlockMsg = cancleBlockMsg;
	}

	public boolean isCancleBlock() {
		return isCancleBlock;
	}

	public void setCancleBlock(boolean isCancleBlock) {
		this.isCancleBlock = isCancleBlock;
	}

	public int getMCancleBlockBack() {
		return mCancleBlockBack;
	}

	public void setMCancleBlockBack(int cancleBlockBack) {
		mCancleBlockBack = cancleBlockBack;
	}

	public boolean isLongClick() {
		return isLongClick;
	}

	/**
	 * Cleared by KeyClick when a dialog is closed with Back.
	 */
	public void setLongClick(boolean isLongClick) {
		this.isLongClick = isLongClick;
	}

	/**
	 * Scrolls for an index slot: below 1 is the top, 1 to 26 are A to Z (char = slot + 64, so 3
	 * gives 'C'), and anything higher is #; uses the static views and mPositionList from the
	 * latest instance.
	 */
	public static void changeTv(int remberposition) {
		char change = (char) (remberposition + 64);

		String MyCharacter = String.valueOf(change);

		if (remberposition < 1) {
			mTxtOverlay.setText("");
			mTxtOverlay.setBackgroundResource(R.drawable.index_heart);
			mMainListView.setSelectionFromTop(mPositionList.get(0), 0);
		} else if (remberposition > 0 && remberposition < 27) {
			// A slot past the end of mPositionList, which happens when no indexed name reaches
			// that letter, does nothing.
			if (remberposition < mPositionList.size()) {
				if (-1 != mPositionList.get(remberposition)) {
					mTxtOverlay.setText(MyCharacter);
					mTxtOverlay.setBackgroundResource(R.drawable.index_bg);
					mMainListView.setSelectionFromTop(mPositionList.get(remberposition),
							0);
				} else {
					// letter has no entries: jump to the next letter that has some
					int i = remberposition;
					// With the table [0, 0, 1, -1, 2, …], slot 3 holds -1, so i moves to 4, the
					// overlay shows D and the list scrolls to row 2; if i reaches 27 the overlay
					// shows #.
					do {
						if (-1 != mPositionList.get(i)) {
							return;
						}
						i++;
					} while (-1 == mPositionList.get(i));
					mTxtOverlay
							.setText(i < 27 ? String.valueOf((char) (i + 64)) : "#");
					mTxtOverlay.setBackgroundResource(R.drawable.index_bg);
					mMainListView.setSelectionFromTop(mPositionList.get(i), 0);
				}
			}
		} else {
			// The # slot exists only when inits found a non-letter name.
			if (27 < mPositionList.size()) {
				mTxtOverlay.setText("#");
				mTxtOverlay.setBackgroundResource(R.drawable.index_bg);
				mMainListView.setSelectionFromTop(mPositionList.get(27), 0);
			}
		}
	}

	/**
	 * GONE hides the overlay and also frees its layout space.
	 */
	public static void changeVisible(boolean isShow) {
		if (isShow) {
			mTxtOverlay.setVisibility(View.VISIBLE);
		} else {
			mTxtOverlay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Flag 0 restores the normal strip background; any other value shows the held one.
	 */
	public static void changeIndexBackground(int flag){
		if(flag == 0){
			mIndexView.setBackgroundResource(R.drawable.index_normal);
		}else{
			mIndexView.setBackgroundResource(R.drawable.index_hold);
		}
	}
	
	/**
	 * Ends the contacts import: stop the service, upload the elapsed time, switch to state 3,
	 * start the SMS import in 300 ms, clear isRegister, start polling and rebuild the list.
	 */
	Runnable stopService = new Runnable() {
		public void run() {
			Intent intentStop = new Intent(mContext,InputContactsService.class);
			mContext.stopService(intentStop);
			
			afterTime = System.currentTimeMillis();
			// Whole seconds, truncated, e.g. 12,800 ms gives 12.
			int contactsTime =  (int) ((afterTime - beforeTime)/1000);
			DataUploadUtils.uploadData(mContext,TimeUtils.getCurrentDateTimeForUpload(), "010002", String.valueOf(contactsTime));
			
			setRefreshType(3);
			mTimer.schedule(mTimerInputSMSTask, 300);
			PreferencesUtils.setValue(getContext(), "isRegister", 0);
			refreshFriendList();
			inits();
			if (mAdapter != null) {
				mAdapter.changeCursor(mBuddyCursor);
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Stops InputSMSService when ACTION_INPUTSMS arrives.
	 */
	Runnable stopInputSMSService = new Runnable() {
		public void run() {
			Intent intentStop = new Intent(mContext,InputSMSService.class);
			mContext.stopService(intentStop);
		}
	};
	
	/**
	 * One-shot task scheduled by stopService; it starts InputSMSService on the timer thread.
	 */
	TimerTask mTimerInputSMSTask = new TimerTask() {
		@Override
		public void run() {
			Intent intent = new Intent(mContext,InputSMSService.class);
			mContext.startService(intent);
		}
	};

}
