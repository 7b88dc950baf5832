/*
 * Shows the user's block list in a ListView fed by a cursor from the buddy service, and lets the
 * user unblock or delete a listed buddy. A tap opens the unblock confirmation, and a long press
 * opens a context menu offering delete or unblock. Both paths copy the chosen row into the shared
 * mBlockUserInfo, which the confirmation dialogs and their button listeners then read. For a row
 * whose state is 1, the action is sent through PtsWrapper, and a progress dialog waits for a
 * broadcast that carries the result. Unblocks for other states and deletes for state 2 are applied
 * through the buddy service at once. After a successful change, the adapter requeries the block
 * list and the list redraws.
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
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.ChatService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.SystemUtils;

public class BlackListActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener, View.OnClickListener {
	private final static String TAG = "BlackListActivity";

	private ListView mList;

	private Context mContext;

	private IBuddyService mIBuddyService;
	private IChatService mIChatService;
	private LayoutInflater mInflate;

	private BlockAdapter mAdapter;
	private Cursor mCursor;
	
	/**
	 * Starts at 0. DelBlockFriend sets it to 1 before it sends a network delete, and the receiver
	 * applies a delete result only while it is 1.
	 */
	private int deleteType = 0;

	private String mDeleteMsg;
	private String mUnblockMsg;

	private SmsManager smsMgr;

	/**
	 * Holds the row most recently tapped or long-pressed. It is created once in onCreate and set
	 * to null in onDestroy. The dialogs, their listeners and the receiver all read this one
	 * instance.
	 */
	BlockUserInfo mBlockUserInfo;
	
	
	/**
	 * Set to true while a context menu is built or used, and set to false at the start of each
	 * tap.
	 */
	private boolean isLongClick = false;

	public boolean isLongClick() {
		return isLongClick;
	}

	public void setLongClick(boolean isLongClick) {
		this.isLongClick = isLongClick;
	}

	public int getDeleteType() {
		return deleteType;
	}

	public void setDeleteType(int deleteType) {
		this.deleteType = deleteType;
	}

	/**
	 * Item ids for the two context menu entries, matched in onContextItemSelected.
	 */
	private final static int CONTEXT_MENU_BLCOK_DELETE = 0;
	private final static int CONTEXT_MENU_UNBLOCK_USER = 1;
	
	/**
	 * Receives the results of the network requests started by CancelPersonBlock and
	 * DelBlockFriend. A missing RESULT extra defaults to -1, so only an explicit 1 counts as
	 * success.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welvidor.imichat.intent.action.CANCEL_BLOCK_MEMBER_SHOW".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				// Dismisses the unblock progress dialog before reporting, whether the request
				// succeeded or not.
				removeDialog(2025);
				if (1 == result) {
					// The server reported success, so the change is also recorded through
					// setBlockBuddy with value 1. The list is refreshed and success is shown only
					// if that call returns 1.
					int resultInt = mIBuddyService.setBlockBuddy(mBlockUserInfo.getBuddyId(),
							1);
					if (1 == resultInt) {
						if (mAdapter != null) {
							mAdapter.onContentChanged();
							mAdapter.notifyDataSetChanged();
						}
						Toast.makeText(mContext, R.string.buddylinearlayout_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.buddylinearlayout_fail,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, R.string.buddylinearlayout_fail,
							Toast.LENGTH_SHORT).show();
				}
			}else if("com.welvidor.imichat.intent.action.DELETE_BLOCK_MEMBER_SHOW".equals(action)) {
				int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				removeDialog(2026);
				Log.i(TAG,"114 result:= "+result);
				// Only a delete that this activity started (deleteType 1) is applied. A result
				// other than 1 closes the dialog without any toast.
				if(getDeleteType() == 1) {
					if (1 == result) {
						int resultInt = -1;
						// If mBlockUserInfo has been cleared, resultInt stays -1 and the failure
						// toast is shown.
						if(mBlockUserInfo != null) {
							resultInt = mIBuddyService.setDeletedMark(mBlockUserInfo.getBuddyId(), 1);
						}
						Log.i(TAG,"126 resultInt = "+resultInt);
						if (1 == resultInt) {
							if (mAdapter != null) {
								mAdapter.onContentChanged();
								mAdapter.notifyDataSetChanged();
							}
							Log.i(TAG,"133 delete success  ");
							Toast.makeText(mContext, R.string.buddylinearlayout_success,
									Toast.LENGTH_SHORT).show();
						} else {
							Log.i(TAG,"138 delete fail  ");
							Toast.makeText(mContext, R.string.buddylinearlayout_fail,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	};

	/**
	 * Called when the activity is first created. Responsible for initializing
	 * the UI.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
		// The application context is used for strings, services, toasts and the receiver, and
		// onDestroy unregisters through this same context.
		mContext = getApplicationContext();
		TextView title = (TextView) findViewById(R.id.displayname_title);
		title.setText(R.string.black_list_title);

		mIBuddyService = BuddyService.getInstance(mContext);
		mIChatService = ChatService.getInstance(mContext);

		smsMgr = SmsManager.getDefault();

		mDeleteMsg = mContext.getString(R.string.buddylinearlayout_delete_msg);
		mUnblockMsg = mContext.getString(R.string.buddylinearlayout_cfm_cancelblock);

		mInflate = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = (ListView) findViewById(R.id.black_list_view);
		Log.d(TAG,"mList = "+mList.getId());
		// The activity reads columns by index, so this order matters: 0 is the id, 1 the username,
		// 5 the state and 8 the display name. The adapter repeats the same list when it requeries.
		String[] columnsForm = new String[] { "_id",
				"buddy_username", "buddy_signature",
				"buddy_onlineStatus", "buddy_imageId",
				"state", "prestate",
				"groups", "displayName",
				"displayEnglish", "iscustom" };
		// This first cursor goes to the adapter, which later swaps it for fresh ones in
		// onContentChanged.
		mCursor = mIBuddyService.queryBlockList(columnsForm);
		mAdapter = new BlockAdapter(mContext, mCursor);
		mBlockUserInfo = new BlockUserInfo();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnCreateContextMenuListener(this);
		// Register intent receiver
		IntentFilter filter = new IntentFilter("com.welvidor.imichat.intent.action.BLOCK_LIST");
		filter.addAction("com.welvidor.imichat.intent.action.SET_BLOCK_MEMBER_DONE");
		filter.addAction("com.welvidor.imichat.intent.action.CANCEL_BLOCK_MEMBER_SHOW");
		filter.addAction("com.welvidor.imichat.intent.action.DELETE_BLOCK_MEMBER_SHOW");
		// Four actions are registered, but onReceive acts only on the CANCEL and DELETE result
		// actions.
		SystemUtils.registerReceiver(mContext, mIntentReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeries each time the activity comes to the foreground, so the list matches the
		// current block list.
		if (mAdapter != null) {
			mAdapter.onContentChanged();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mAdapter != null) {
			mAdapter.onContentChanged();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters through mContext, matching the context that registered the receiver in
		// onCreate.
		mContext.unregisterReceiver(mIntentReceiver);
		// Closes the cursor the adapter holds now. Earlier cursors were already closed by
		// changeCursor.
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		mBlockUserInfo = null;
	}

	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.block_user_icon:
			// The tag is the row position set in bindView. getItem moves the shared cursor to that
			// row, and column 1 is the username.
			int pos = (Integer) v.getTag();
			String username = ((Cursor) mAdapter.getItem(pos)).getString(1);
			it = new Intent(this, OtherProfileActivity.class);
			it.putExtra("username", username);
			this.startActivity(it);
			break;
		}
	}
	
	/**
	 * 单击事件，弹出取消屏蔽的确认对话框
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		setLongClick(false);
		// getItem returns the adapter's single cursor moved to this row, so its values must be
		// copied before anything else moves it.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		mBlockUserInfo.setBuddyId(cursor.getInt(0));
		mBlockUserInfo.setUsername(cursor.getString(1));
		mBlockUserInfo.setState(cursor.getInt(5));
		mBlockUserInfo.setDisplayName(cursor.getString(8));
		// isLongClick was cleared two lines above, so the unblock dialog opens on every tap.
		if(!isLongClick()) {
			showDialog(1019);
		}
	}

	/**
	 * 创建上下文菜单，删除该好友，或取消该屏蔽用户
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		setLongClick(true);
		AdapterView.AdapterContextMenuInfo info;
		try {
			// The cast fails if the menu was not raised by the adapter view. In that case no menu
			// items are added.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		Cursor cursor = (Cursor) mAdapter.getItem(info.position);
		mBlockUserInfo.setBuddyId(cursor.getInt(0));
		mBlockUserInfo.setUsername(cursor.getString(1));
		mBlockUserInfo.setState(cursor.getInt(5));
		mBlockUserInfo.setDisplayName(cursor.getString(8));

		// Setup the menu header
		menu.setHeaderTitle(mBlockUserInfo.getDisplayName());

		menu.add(0, CONTEXT_MENU_BLCOK_DELETE, 0, R.string.block_user_delete);
		menu.add(0, CONTEXT_MENU_UNBLOCK_USER, 0, R.string.unblock_user);
	}

	/**
	 * 上下文菜单的事件，如果是删除好友，那么弹出删除确认窗体，如果取消阻止，那么弹出取消阻止的确认对话框
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		setLongClick(true);
		// Both entries act on the row that onCreateContextMenu just copied into mBlockUserInfo.
		switch (item.getItemId()) {
		case CONTEXT_MENU_BLCOK_DELETE:
			showDialog(1026);
			break;
		case CONTEXT_MENU_UNBLOCK_USER:
			showDialog(1019);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// ****CancelBlock**Dialog*****
		case 1019:
			dialog = new AlertDialog.Builder(this)
					.setTitle(mContext.getString(R.string.buddylinearlayout_title_cancelblock))
					.setMessage(String.format(mUnblockMsg, mBlockUserInfo.getDisplayName()))
					.setPositiveButton(R.string.btn_ok, new CancelPersonBlock(mBlockUserInfo))
					.setNegativeButton(R.string.btn_cancel,
							new CancelClick(1019))
					.setOnKeyListener(new KeyClick(1019)).create();
			break;
			
		case 1026:
		dialog = new AlertDialog.Builder(this)
				.setTitle(mContext.getString(R.string.buddylinearlayout_title_delete))
				.setMessage(String.format(mDeleteMsg, mBlockUserInfo.getDisplayName()))
				.setPositiveButton(R.string.btn_ok, new DelBlockFriend(mBlockUserInfo))
				.setNegativeButton(R.string.btn_cancel,
						new CancelClick(1026))
				.setOnKeyListener(
						new KeyClick(1026))
				.create();
		break;
		case 2025:
			// The progress dialog for a network unblock times out after 30 * 1000 = 30000 ms. On
			// timeout it cancels the pending command, removes itself and shows a timeout toast.
			ProgressDialog progressDialog = ProgressDialog.createProgressDialog(this, 30 * 1000,
					new ProgressDialog.OnTimeOutListener() {
						public void onTimeOut(ProgressDialog dialog) {
							// here to handle timeout
							/* Cancel the send action */
							PtsWrapper.cancelCmd();
							removeDialog(2025);
							Toast.makeText(mContext, R.string.message_prompt_connecting_timeout,
									Toast.LENGTH_SHORT).show();
						}
					});
			progressDialog.setMessage(mContext.getText(R.string.process_dealwith));
			progressDialog.setIndeterminate(true);
			// Back cancels the dialog, which also cancels the pending command, but without the
			// timeout toast.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					/* Cancel the send action */
					PtsWrapper.cancelCmd();
					removeDialog(2025);
				}
			});
			dialog = progressDialog;
			break;
			
		case 2026:
			// The same waiting dialog is used for a network delete, under its own id 2026 so the
			// DELETE result can remove it.
			ProgressDialog  mDialogDeleteBlockWaiting = ProgressDialog.createProgressDialog(this, 30 * 1000,
					new ProgressDialog.OnTimeOutListener() {
						public void onTimeOut(ProgressDialog dialog) {
							// here to handle timeout
							/* Cancel the send action */
							PtsWrapper.cancelCmd();
							removeDialog(2026);
							Toast.makeText(mContext, R.string.message_prompt_connecting_timeout,
									Toast.LENGTH_SHORT).show();
						}
					});
			mDialogDeleteBlockWaiting.setMessage(mContext.getText(R.string.process_dealwith));
			mDialogDeleteBlockWaiting.setIndeterminate(true);
			mDialogDeleteBlockWaiting.setCancelable(true);
			mDialogDeleteBlockWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					/* Cancel the send action */
					PtsWrapper.cancelCmd();
					removeDialog(2026);
				}
			});
			dialog = mDialogDeleteBlockWaiting;
			break;	
		}
		return dialog;
	}

	/**
	 * The stored reference is the same instance as mBlockUserInfo, which onClick reads directly.
	 */
	class CancelPersonBlock implements DialogInterface.OnClickListener {

		private BlockUserInfo blockUserInfo;

		public CancelPersonBlock(BlockUserInfo blockUserInfo) {
			this.blockUserInfo = blockUserInfo;
		}

		public void onClick(DialogInterface dialog, int which) {
			removeDialog(1019);
			// The progress dialog is shown first. For state 1 it stays open until the receiver, a
			// timeout or a cancel removes it. For other states it is removed right after the local
			// call returns.
			showDialog(2025);
			int state = mBlockUserInfo.getState();
			// For state 1 the unblock goes to the server with value 0, and its outcome comes back
			// later as the CANCEL_BLOCK_MEMBER_SHOW broadcast.
			if (1 == state) {
				PtsWrapper.setBlockMember(mBlockUserInfo.getUsername(), 0);
			} 
			else {
				// For any other state no request is sent. The row is marked through
				// setDeletedMark, and its return value of 1 means success.
				int resultInt = mIBuddyService.setDeletedMark(mBlockUserInfo.getBuddyId(),
						1);
				removeDialog(2025);
				if (1 == resultInt) {
					mAdapter.onContentChanged();
					mAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, R.string.buddylinearlayout_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.buddylinearlayout_fail, Toast.LENGTH_SHORT)
							.show();
				}
			}
			// Runs after either branch, even while a state-1 request is still pending.
			mIBuddyService.setMHandleBlockType(0);
		}
	}

	class DelBlockFriend implements DialogInterface.OnClickListener {

		private BlockUserInfo blockUserInfo;

		public DelBlockFriend(BlockUserInfo blockUserInfo) {
			this.blockUserInfo = blockUserInfo;
		}

		/**
		 * For state 1 the delete goes to the server, and the receiver finishes it once
		 * DELETE_BLOCK_MEMBER_SHOW arrives. For state 2 deleteBuddy is applied locally and
		 * reported at once.
		 */
		public void onClick(DialogInterface dialog, int which) {
			removeDialog(1026);
			showDialog(2026);
			int state = mBlockUserInfo.getState();
			if (1 == state) {
				// delete the friend.
				setDeleteType(1);
				Log.i(TAG,"552 delete imi buddy");
				PtsWrapper.deleteMember(mBlockUserInfo.getUsername());
			} else if (2 == state) {
				Log.i(TAG,"557 delete stranger buddy");
				int resultInt = mIBuddyService.deleteBuddy(mBlockUserInfo.getBuddyId(),1);
				removeDialog(2026);
				if (1 == resultInt) {
					mAdapter.onContentChanged();
					mAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, R.string.buddylinearlayout_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.buddylinearlayout_fail, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Removes the dialog with the given id, so its next showDialog builds it again with fresh
	 * data.
	 */
	class CancelClick implements DialogInterface.OnClickListener {
		int id;

		public CancelClick(int id) {
			this.id = id;
		}

		public void onClick(DialogInterface dialog, int which) {
			removeDialog(id);
		}
	}

	class KeyClick implements DialogInterface.OnKeyListener {
		int id;

		public KeyClick(int id) {
			this.id = id;
		}

		/**
		 * Back removes the dialog and returns true to consume the key. Any other key returns false
		 * and gets default handling.
		 */
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				removeDialog(id);
				flag = true;
			}
			return flag;
		}
	}

	/**
	 * Holds the values of the chosen row. The activity sets only buddyId, username, state and
	 * displayName.
	 */
	class BlockUserInfo {
		private int buddyId;

		private int group;

		private int state;

		private int preState;

		private int onlineStatus;

		private int imageId;

		private String nickname;

		private String phone;
		private String username;

		private String displayEngish;

		private String displayName;

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

		public int getBuddyId() {
			return buddyId;
		}

		public void setBuddyId(int buddyId) {
			this.buddyId = buddyId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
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

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}
	}

	/**
	 * Keeps its own mCursor alongside the one CursorAdapter holds. onContentChanged and
	 * runQueryOnBackgroundThread replace it, and onContentChanged also passes the new cursor to
	 * changeCursor.
	 */
	private class BlockAdapter extends CursorAdapter {

		Context mContext;
		Cursor mCursor;

		public BlockAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			mContext = context;
			mCursor = cursor;

		}

		@Override
		public int getCount() {
			// Returns 0 rows when no cursor is held.
			return mCursor != null ? mCursor.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the shared cursor moved to the given position rather than a copy, so a later
			// call moves what an earlier caller holds.
			if (mCursor != null) {
				mCursor.moveToPosition(position);
				return mCursor;
			} else
				return null;
		}

		@Override
		public long getItemId(int position) {
			if (mCursor != null) {
				mCursor.moveToPosition(position);
				// Column 0 is _id, so the item id is the buddy id.
				return mCursor.getLong(0);
			} else
				return 0;
		}

		/**
		 * Runs a query with the supplied constraint in a worker thread
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String[] columnsForm = new String[] { "_id",
					"buddy_username", "buddy_signature",
					"buddy_onlineStatus", "buddy_imageId",
					"state", "prestate",
					"groups", "displayName",
					"displayEnglish", "iscustom" };
			mCursor = mIBuddyService.queryBlockList(columnsForm);
			return mCursor;
		}

		/**
		 * Invalidates the cache in the ListAdapter. The ListAdapter will
		 * requery the ListView contents
		 */
		@Override
		protected void onContentChanged() {
			String[] columnsForm = new String[] { "_id",
					"buddy_username", "buddy_signature",
					"buddy_onlineStatus", "buddy_imageId",
					"state", "prestate",
					"groups", "displayName",
					"displayEnglish", "iscustom" };
			mCursor = mIBuddyService.queryBlockList(columnsForm);
			// The adapter takes the new cursor and closes the one it held.
			changeCursor(mCursor);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "position = " + position + ",convertView = " + convertView + ",parent = "
					+ parent);
			// A position beyond the cursor's rows fails here instead of binding stale data.
			if (!mCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			View v;
			// Reuses only views that carry a ViewHolder tag, which newView always sets.
			if (convertView == null || convertView.getTag() == null) {
				v = newView(mContext, mCursor, parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, mCursor);
			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View item = new View(context);
			// Passing parent with attachToRoot false applies the layout parameters but leaves
			// adding the row to the ListView.
			View view = mInflate.inflate(R.layout.black_list_item, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.remarkView = (TextView) view.findViewById(R.id.block_user_remark);
			viewHolder.signatureView = (TextView) view.findViewById(R.id.block_user_signature);
			viewHolder.imgView = (ImageView) view.findViewById(R.id.block_user_icon);
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder holder = (ViewHolder) view.getTag();
			// Here columns are looked up by name, unlike the positional reads in the activity.
			int imageId = cursor.getInt(cursor
					.getColumnIndex("buddy_imageId"));
			int onlineStatus = cursor.getInt(cursor
					.getColumnIndex("buddy_onlineStatus"));
			// An online status of 1 selects the online icon, and any other value selects the
			// offline one.
			if (1 == onlineStatus) {
				holder.imgView.setImageResource(PictureUtils.getImageOnline(imageId));
			} else {
				holder.imgView.setImageResource(PictureUtils.getImageOffline(imageId));
			}
			// Tags the icon with its row position and routes its clicks to the activity's onClick,
			// which opens that buddy's profile.
			holder.imgView.setTag(Integer.valueOf(cursor.getPosition()));
			holder.imgView.setOnClickListener(BlackListActivity.this);

			holder.remarkView.setText(cursor.getString(cursor
					.getColumnIndex("displayName")));

			String siganture = cursor.getString(cursor
					.getColumnIndex("buddy_signature"));
			// A null, blank or literal "null" signature is shown as empty. For example, "  null "
			// trims to "null" and displays as "".
			if (null == siganture || "".equals(siganture.trim())
					|| "null".equals(siganture.trim())) {
				siganture = "";
			}
			holder.signatureView.setText(siganture);
		}

		/**
		 * Caches a row's three child views so bindView avoids repeated findViewById lookups.
		 */
		public class ViewHolder {
			TextView remarkView;
			TextView signatureView;
			ImageView imgView;
		}
	}
}
