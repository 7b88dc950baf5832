/*
 * Shows the members of the chatroom passed in the launching intent, which it fetches
 * asynchronously. onCreate registers a broadcast receiver, shows a waiting dialog and asks
 * PtsWrapper for the room's member list. The receiver then dismisses the dialog and builds mUsers
 * with a locally made compere entry at index 0, followed by the returned members, before
 * refreshing the list and the title count. Tapping a row opens a context menu. Its choices either
 * hand the member back to the caller through setResult, open call, profile or invite screens, or
 * toggle the member's hidden state in UserContainer. mUsers is shared by the adapter, the menu and
 * the icon click handler, and mSelectedMember carries the tapped member from menu creation to item
 * selection.
 */
package com.welvidor.imichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.Chatroom;
import com.welvidor.imichat.entity.UserContainer;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

/**
 * Displays the members of a chatroom.
 */
public class ChatroomMemberActivity extends ListActivity implements View.OnCreateContextMenuListener, View.OnClickListener {
    
    private static final String TAG = "ChatroomMemberActivity";
    /**
     * Room taken from the intent extra; when it is null the activity finishes in onCreate without
     * registering the receiver, and onDestroy checks this field to match.
     */
    private Chatroom mChatroom;
    /**
     * Null until a successful member-list broadcast arrives and reset to null on failure; index 0
     * is always the compere entry built here, and the rest are the broadcast members in their
     * received order.
     */
    private Parcelable mUsers[];
    
    private LayoutInflater mInflater;
    /**
     * Non-null only while the waiting dialog exists; the receiver treats null as a sign that the
     * completion broadcast arrived more than once.
     */
    private ProgressDialog mDialogBuddyListWaiting = null;
    
    /**
     * Item ids given to menu.add in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_ITEM_SAYS_TO = 0;
    private static final int CONTEXT_MENU_ITEM_WHISPER_TO = 1;
    private static final int CONTEXT_MENU_ITEM_CALL = 2;
    private static final int CONTEXT_MENU_ITEM_VIEW = 3;
    private static final int CONTEXT_MENU_ITEM_ADD = 4;
    private static final int CONTEXT_MENU_ITEM_HIDE = 5;
    private static final int CONTEXT_MENU_ITEM_CANCEL_HIDE = 6;
    
    private IBuddyService mIBuddyService;
    private BaseAdapter mAdapter;
    /**
     * Set when a row's context menu is built and read when an item of that menu is chosen, so menu
     * creation must come first.
     */
    private FoundMemberInfo mSelectedMember;
    /**
     * Localized label used as the nickname of the compere entry placed at index 0.
     */
    private String mChatroomCompere;
    TextView     mTitleView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIBuddyService = BuddyService.getInstance(this);
        
        mChatroom = (Chatroom) getIntent().getSerializableExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA");
        // Without a room there is nothing to load; super.onCreate is still called before returning
        // because Android requires every Activity.onCreate to call through to super.
        if (mChatroom == null) {
            this.finish();
            super.onCreate(savedInstanceState);
            return;
        }
        
        mChatroomCompere = getString(R.string.chatroom_compere);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatroom_member_list);
        mInflater = LayoutInflater.from(this);
        mTitleView = (TextView) findViewById(R.id.option_title);
        // Shows a count of 0 until the list arrives; the receiver rewrites the title with the real
        // count, which includes the compere.
        mTitleView.setText(String.format(getString(R.string.chatroom_member_annotation), mChatroom.getNickName(), 0));
        mAdapter = new BuddyItemAdapter();
        setListAdapter(mAdapter);
        ListView listView = getListView();
        listView.setOnCreateContextMenuListener(this);
        // setOnCreateContextMenuListener makes the list long-clickable, so this turns long press
        // back off; the menu opens from a plain tap in onListItemClick instead.
        listView.setLongClickable(false);
        IntentFilter intentFilter = new IntentFilter("com.welvidor.imichat.intent.action.CHATROOM_MEMBER_LIST_DONE");
        // Registered before the request is sent so the completion broadcast cannot arrive unheard;
        // onDestroy unregisters under the same mChatroom != null condition.
        SystemUtils.registerReceiver(this, mIntentReceiver, intentFilter);
        refreshMemberList();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1094 :
                mDialogBuddyListWaiting = new ProgressDialog(this);
                mDialogBuddyListWaiting.setMessage(getString(R.string.waiting_get_chatroom_list));
                mDialogBuddyListWaiting.setIndeterminate(true);
                mDialogBuddyListWaiting.setCancelable(true);
                // Cancelling the wait gives up on the list and closes the screen.
                mDialogBuddyListWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        ChatroomMemberActivity.this.dismissDialog(1094);
                        ChatroomMemberActivity.this.finish();
                    }
                });
                mDialogBuddyListWaiting.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        // Removing the dialog drops the cached instance, so the next
                        // showDialog(1094) builds a fresh one; clearing the field lets the
                        // receiver see that the dialog is gone.
                        ChatroomMemberActivity.this.removeDialog(1094);
                        mDialogBuddyListWaiting = null;
                    }
                });
                // If no list arrives before the timeout, the user gets a connection-timeout toast
                // and the screen closes.
                mDialogBuddyListWaiting.setTimeOut(30000L,
                        new ProgressDialog.OnTimeOutListener() {

                            public void onTimeOut(ProgressDialog dialog) {
                                Toast.makeText(ChatroomMemberActivity.this, R.string.message_prompt_connecting_timeout,
                                        Toast.LENGTH_LONG).show();
                                ChatroomMemberActivity.this.finish();
                            }
                        });

                return mDialogBuddyListWaiting;
            case 1037 :
                // Shown when the user tries to call a member that the buddy service reports as
                // blocked; both the OK button and cancel just close it.
                return new AlertDialog.Builder(this).setTitle(R.string.buddy_block_title)
                        .setMessage(R.string.buddy_block_message)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
            default :
                return super.onCreateDialog(id);
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap opens the row's context menu; the ListView's listener receives an
        // AdapterContextMenuInfo that holds the tapped position.
        v.showContextMenu();
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d(TAG, "onCreateContextMenu");
        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menu that does not come from the list carries no position, so no items are added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        
        // The position indexes mUsers directly because the adapter's count equals the array
        // length; each entry is expected to be a FoundMemberInfo.
        mSelectedMember = (FoundMemberInfo) mUsers[info.position];
        
        String imichatId = mSelectedMember.getUsername();
        // The nickname becomes the menu header; a mobile number is cut to its last four
        // characters, so for an 11-character number substring(7) keeps characters 7 to 10.
        String phone = mSelectedMember.getUsernick();
        int phoneLength = phone.length();
        
        // Show only the last four digits of a mobile number.
        if (PhoneUtils.isMobileNumber(phone)) {
            phone = phone.substring(phoneLength - 4);
        }
        
        menu.setHeaderTitle(phone);
        menu.add(0, CONTEXT_MENU_ITEM_SAYS_TO, 0, R.string.menu_chatroom_member_say_to);
        menu.add(0, CONTEXT_MENU_ITEM_WHISPER_TO, 0, R.string.menu_chatroom_member_whisper_to);
        // Position 0 is the compere entry, which only gets the say-to and whisper-to items.
        if (info.position != 0) {
            menu.add(0, CONTEXT_MENU_ITEM_CALL, 0, R.string.menu_chatroom_member_call);
            // Viewing a profile and sending an invite are offered only for SNS accounts.
            if (SystemUtils.isSnsAccount(imichatId)) {
                menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0, R.string.menu_chatroom_member_view);
                menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, R.string.menu_chatroom_member_add);
            }
            
            // Exactly one of hide or cancel-hide is offered, depending on whether UserContainer
            // already holds this member.
            if (!UserContainer.getInstance().isHideOne(imichatId)) {
                menu.add(0, CONTEXT_MENU_ITEM_HIDE, 0, R.string.menu_chatroom_member_hide);
            } else {
                menu.add(0, CONTEXT_MENU_ITEM_CANCEL_HIDE, 0, R.string.menu_chatroom_member_cancel_hide);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Shared by the cases that record an upload entry before acting.
        String tickTime;
        Log.d(TAG, "onContextItemSelected!");
        boolean ret = true;
        switch (item.getItemId()) {
            // Say-to and whisper-to do not open a new screen; they return chat option 0 or 1 with
            // the selected member to the caller and close this list.
            case CONTEXT_MENU_ITEM_SAYS_TO :
                Intent intentSaysTo = new Intent("com.welvidor.imichat.intent.action.CHAT_OPTION");
                intentSaysTo.putExtra("com.welvidor.imichat.intent.extra.CHAT_OPTION", 0);
                intentSaysTo.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA", mSelectedMember);
                setResult(Activity.RESULT_OK, intentSaysTo);
                finish();
                break;
            case CONTEXT_MENU_ITEM_WHISPER_TO :
                Intent intentWhisperTo = new Intent("com.welvidor.imichat.intent.action.CHAT_OPTION");
                intentWhisperTo.putExtra("com.welvidor.imichat.intent.extra.CHAT_OPTION", 1);
                intentWhisperTo.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA", mSelectedMember);
                setResult(Activity.RESULT_OK, intentWhisperTo);
                finish();
                break;
            // Calling records an upload entry first, then shows the blocked notice or starts
            // ChatWindowsActivity with the video flag set, type 0 and the member's name, nickname,
            // phone and image id.
            case CONTEXT_MENU_ITEM_CALL :
                tickTime = TimeUtils.getCurrentDateTimeForUpload();
                DataUploadUtils.uploadData(this, tickTime, "010011", "7");
                if (mIBuddyService.isBlockBuddy(mSelectedMember.getUsername())) {
                    showDialog(1037);
                } else {
                    Intent intent = new Intent(this, ChatWindowsActivity.class);
                    intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
                    intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
                    intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSelectedMember.getUsername());
                    intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSelectedMember.getUsernick());
                    intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE", mSelectedMember.getPhone());
                    intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", mSelectedMember.getImageId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CLEAR_TOP reuses an existing ChatWindowsActivity in the task and removes any
                    // activities above it, instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case CONTEXT_MENU_ITEM_VIEW :
                tickTime = TimeUtils.getCurrentDateTimeForUpload();
                DataUploadUtils.uploadData(this, tickTime, "010005", "11");
                Intent friendProfile = new Intent(this, OtherProfileActivity.class);
                friendProfile.putExtra("username", mSelectedMember.getUsername());
                startActivity(friendProfile);
                break;
            case CONTEXT_MENU_ITEM_ADD :
                tickTime = TimeUtils.getCurrentDateTimeForUpload();
                DataUploadUtils.uploadData(this, tickTime, "010014", "6");
                Intent intentAdd = new Intent(this, MemberInviteActivity.class);
                intentAdd.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSelectedMember.getUsername());
                intentAdd.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSelectedMember.getUsernick());
                startActivity(intentAdd);
                break;
            case CONTEXT_MENU_ITEM_HIDE :
                String t = TimeUtils.getCurrentDateTimeForUpload();
                // Hiding passes the same timestamp as both the time and the final argument of the
                // upload entry.
                DataUploadUtils.uploadData(this, t, "010016", t);
                UserContainer.getInstance().addOne(mSelectedMember);
                // Redrawing the list switches the member's icon to the hidden drawable, and the
                // next menu for this member offers cancel-hide.
                mAdapter.notifyDataSetChanged();
                break;
            case CONTEXT_MENU_ITEM_CANCEL_HIDE :
                // Removes the member from the hidden set and redraws, restoring the member's
                // online picture.
                UserContainer.getInstance().removeOne(mSelectedMember);
                mAdapter.notifyDataSetChanged();
                break;
            default :
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Shows the waiting dialog and sends the request; the result comes back only as the
     * CHATROOM_MEMBER_LIST_DONE broadcast handled by mIntentReceiver.
     */
    private void refreshMemberList() {
        this.showDialog(1094);
        PtsWrapper.getMembersListOfRoom(mChatroom.getName());
    }
    
    /**
     * Reads mUsers directly, so it has no rows while mUsers is null and updates whenever
     * notifyDataSetChanged is called after mUsers changes.
     */
    private class BuddyItemAdapter extends BaseAdapter {

        public int getCount() {
            return (mUsers == null) ? 0 : mUsers.length;
        }
        
        public Object getItem(int position) {
            return (mUsers == null || !(mUsers.length >= position - 1)) ? null : mUsers[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row on each call rather than reusing convertView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = null;
            if (mUsers != null && mUsers.length >= position - 1) {
                view = (LinearLayout) mInflater.inflate(R.layout.chatroom_member_item, null);
                TextView memberName = (TextView) view.findViewById(R.id.chatroom_member_name);
                ImageView memberImage = (ImageView) view.findViewById(R.id.icon);
                
                FoundMemberInfo member = (FoundMemberInfo) mUsers[position];
                if (member != null) {
                    // Icon choice: position 0 always gets the compere icon, members in
                    // UserContainer's hidden set get the hidden icon, and the rest get the online
                    // picture for their image id.
                    if (position == 0) {
                        memberImage.setImageResource(R.drawable.chatroom_member_icon_compere);
                    } else {
                        if (member.getUsername() != null && UserContainer.getInstance().isHideOne(member.getUsername())) {
                            memberImage.setImageResource(R.drawable.chatroom_member_icon_hide);
                        } else {
                            memberImage.setImageResource(PictureUtils.getImageOnline(member.getImageId()));
                        }
                    }
                }
                
                // The position stored as the tag is how onClick finds the member behind a tapped
                // icon.
                memberImage.setTag(position);
                memberImage.setOnClickListener(ChatroomMemberActivity.this);
                
                // Same last-four-characters trimming of mobile numbers as the context menu header.
                String phone = member.getUsernick();
                int phoneLength = phone.length();
                if (PhoneUtils.isMobileNumber(phone)) {
                    phone = phone.substring(phoneLength - 4);
                }
                memberName.setText(phone);
            }
            
            return view;
        }
    }
    
    /**
     * Handles the member-list completion broadcast: it closes the waiting dialog, then either
     * fills mUsers and the title or reports failure and closes the screen.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvidor.imichat.intent.action.CHATROOM_MEMBER_LIST_DONE".equals(action)) {
                Log.i(TAG, "ACTION_BUDDY_LIST: " + intent);
                // A broadcast that arrives after the screen has started finishing is ignored.
                if (!isFinishing()) {
                    if (mDialogBuddyListWaiting != null) {
                        ChatroomMemberActivity.this
                                .dismissDialog(1094);
                    } else {
                        Log.i(TAG, "duplicate ACTION_BUDDY_LIST event!!! ");
                    }
                    
                    
                    // A missing result reads as -1; only a result of 1 together with a non-null
                    // member array counts as success.
                    int result = intent.getIntExtra(
                            "com.welvidor.imichat.intent.extra.RESULT", -1);
                    Parcelable[] users = intent.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA");
                    
                    if (result != 1 || users == null) {
                        // On failure the list is emptied, a toast is shown and the screen closes.
                        mUsers = null;
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(context, R.string.message_prompt_connecting_failure, Toast.LENGTH_LONG)
                                .show();
                        
                        // The member list could not be loaded, so close this screen.
                        ChatroomMemberActivity.this.finish();

                    } else {
                        
                        // The compere is always shown as the first entry.
                        int memberCount = users.length;
                        // One extra slot holds the compere: for 3 returned members the array has 4
                        // entries, with the compere at 0, members at 1 to 3, and a title count of
                        // 4.
                        mUsers = new Parcelable[memberCount + 1];
                        FoundMemberInfo compereInfo = new FoundMemberInfo();
                        compereInfo.setNickname(mChatroomCompere);
                        // The compere entry uses the room's name as its username.
                        compereInfo.setUsername(mChatroom.getName());
                        mUsers[0] = compereInfo;
                        for (int index = 0; index < memberCount; index++) {
                            mUsers[index + 1] = users[index];
                        }
                        mAdapter.notifyDataSetChanged();
                        mTitleView.setText(String.format(getString(R.string.chatroom_member_annotation), mChatroom.getNickName(), memberCount + 1));
                    }
                }

            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly; any other key returns false, so it is reported as
        // unhandled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish();
            return true;
        }
        return false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when onCreate got far enough to register the receiver.
        if (mChatroom != null) {
            unregisterReceiver(mIntentReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon :
                // The tag is the row position that getView set on the icon.
                int position = (Integer) v.getTag();
                
                FoundMemberInfo member = (FoundMemberInfo) mUsers[position];
                String imichatId = member.getUsername();
                // Tapping the compere's icon does nothing.
                if (position == 0) {
                    // The compere has no profile to view.
                } else if (SystemUtils.isSnsAccount(imichatId)) {
                    // Opens the member's profile and records the same upload entry as the context
                    // menu's view item.
                    String tickTime = TimeUtils.getCurrentDateTimeForUpload();
                    DataUploadUtils.uploadData(this, tickTime, "010005", "11");
                    Intent intent = new Intent(this, OtherProfileActivity.class);
                    intent.putExtra("username", imichatId);
                    startActivity(intent);
                } else {
                    // Only SNS accounts have a profile to view.
                }
                
                break;
        }
    }
     
}
