/*
 * Shows the member list of one group chatroom and lets the user act on a chosen member through a
 * context menu. onCreate shows a waiting dialog and asks PtsWrapper for the room's members; the
 * reply comes back as a broadcast that mIntentReceiver turns into mUsers. mUsers holds the
 * chatroom entry at index 0, the user's own entry at index 1, and the fetched members after them.
 * BuddyItemAdapter draws rows from mUsers. onCreateContextMenu stores the tapped member in
 * mSelectedMember, which onContextItemSelected then acts on. The hide state of each member lives
 * in the UserContainer singleton, so both the menu and the row icons read it from there.
 */
package com.welvidor.imichat;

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

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.Chatroom;
import com.welvidor.imichat.entity.PersonInfo;
import com.welvidor.imichat.entity.UserContainer;
import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;

/**
 * List screen that builds a context menu per row and handles taps on row icons itself; rows show a
 * context menu on a normal tap, since long-click is turned off in onCreate.
 */
public class GroupChatroomMemberActivity extends ListActivity implements View.OnCreateContextMenuListener,
        View.OnClickListener {
    private final static String TAG = "GroupChatroomMemberActivity";

    /**
     * Request code for the profile screen opened from the menu, so onDestroy can close that screen
     * with finishActivity.
     */
    private static final int REQUEST_CODE_LIST_MEMBER = 1;

    /**
     * Item ids passed to menu.add and matched in onContextItemSelected; the order of the items in
     * the menu follows the order they are added, not these values.
     */
    private static final int CONTEXT_MENU_ITEM_SAYS_TO = 0;
    private static final int CONTEXT_MENU_ITEM_WHISPER_TO = 1;
    private static final int CONTEXT_MENU_ITEM_CALL = 2;
    private static final int CONTEXT_MENU_ITEM_VIEW = 3;
    private static final int CONTEXT_MENU_ITEM_ADD = 4;
    private static final int CONTEXT_MENU_ITEM_HIDE = 5;
    private static final int CONTEXT_MENU_ITEM_CANCEL_HIDE = 6;

    private Chatroom mChatroom;

    private LayoutInflater mInflater;
    /**
     * Row data for the adapter, null until the first broadcast arrives, so getCount returns 0
     * until then.
     */
    private Parcelable[] mUsers;
    private String mChatroomCompere;
    /**
     * Non-null only while the waiting dialog (id 1094) exists; the dismiss listener sets it back
     * to null, and the receiver uses that to spot a repeated reply.
     */
    private ProgressDialog mDialogBuddyListWaiting = null;
    /**
     * Set when a context menu is built and read when one of its items is chosen, so it always
     * refers to the row the open menu belongs to.
     */
    private FoundMemberInfo mSelectedMember;

    private IBuddyService mIBuddyService;

    private BaseAdapter mAdapter;
    
    private String mUserName;

    /**
     * Rebuilds mUsers from the member-list reply and closes the waiting dialog.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Member list response
            if ("com.welvidor.imichat.intent.action.CHATROOM_MEMBER_LIST_DONE".equals(action)) {
                Log.i(TAG, "ACTION_BUDDY_LIST: " + intent);
                // A reply can arrive after the user cancelled or the dialog timed out, which both
                // call finish; updating the list then is pointless.
                if (isFinishing()) {
                    return;
                }
                // Only dismiss when the dialog is still shown; a second reply finds the field
                // already null and just logs.
                if (null != mDialogBuddyListWaiting) {
                    dismissDialog(1094);
                } else {
                    // duplicate ACTION_BUDDY_LIST event
                    Log.i(TAG, "duplicate ACTION_BUDDY_LIST event!!! ");
                }

                // The result defaults to -1 when the extra is absent, which falls into the failure
                // branch below.
                int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
                Parcelable[] users = intent.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA");
                BuddyInfo chatroom = mIBuddyService.queryByUsername(mChatroom.getName());
                PersonInfo selfInfo = mIBuddyService.queryPersonInfo();
                // Two synthetic rows are made on every reply: one for the chatroom itself and one
                // for the signed-in user, so the list is never empty after a reply.
                FoundMemberInfo entry = new FoundMemberInfo();
                FoundMemberInfo selfEntry = new FoundMemberInfo();
                entry.setNickname(mChatroom.getNickName());
                entry.setUsername(mChatroom.getName());
                // The chatroom may have no buddy record, in which case its image id falls back to
                // 0.
                entry.setImageId(null == chatroom ? 0 : chatroom.getBuddy_imageId());
                selfEntry.setNickname(mIBuddyService.queryPersonInfosShow());
                selfEntry.setUsername(mUserName);
                selfEntry.setImageId(selfInfo.getDisplayPicture());
                // Success needs result 1 and a member array; for example 3 members give a 5-slot
                // mUsers with the members at indexes 2 to 4.
                if (1 == result && null != users) {
                    int length = users.length;
                    mUsers = new Parcelable[length + 2];
                    mUsers[0] = entry;
                    mUsers[1] = selfEntry;
                    for (int i = 0; i < length; i++) {
                        mUsers[i + 2] = users[i];
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // on failure show only the chatroom and oneself
                    mUsers = new Parcelable[2];
                    mUsers[0] = entry;
                    mUsers[1] = selfEntry;
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user name and the buddy service are read before the null check so that they are set
        // even on the early-exit path.
        mUserName = PreferencesUtils.getUserName(this);
        mIBuddyService = BuddyService.getInstance(this);
        mChatroom = (Chatroom) getIntent().getSerializableExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA");
        // Without chatroom data there is nothing to list; super.onCreate must still run before
        // returning, as Android requires it in every onCreate.
        if (null == mChatroom) {
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        mChatroomCompere = getString(R.string.chatroom_compere);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatroom_member_list);
        mInflater = LayoutInflater.from(this);
        
        ((TextView) findViewById(R.id.option_title)).setText(R.string.menu_member_list);
        
        mAdapter = new BuddyItemAdapter();
        // The adapter reads mUsers directly, so later changes need only notifyDataSetChanged.
        this.setListAdapter(mAdapter);

        ListView buddyListView = getListView();
        buddyListView.setOnCreateContextMenuListener(this);
        // Long-press is turned off, so the context menu opens only through onListItemClick.
        buddyListView.setLongClickable(false);

        // Register for broadcast Intent
        IntentFilter errorFilter = new IntentFilter("com.welvidor.imichat.intent.action.CHATROOM_MEMBER_LIST_DONE");
        // Registered only on the path where mChatroom is non-null, which is why onDestroy
        // unregisters under the same condition.
        SystemUtils.registerReceiver(this, mIntentReceiver, errorFilter);

        // Shows the waiting dialog and sends the request; the list fills in when the broadcast
        // arrives.
        refreshMemberList();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1094:
                // The waiting dialog shown while the member list request is in flight.
                mDialogBuddyListWaiting = new ProgressDialog(this);
                mDialogBuddyListWaiting.setMessage(getString(R.string.groupchat_get_chatroom_list));
                mDialogBuddyListWaiting.setIndeterminate(true);
                mDialogBuddyListWaiting.setCancelable(true);
                // Cancelling the wait leaves the screen, since the list would have nothing to
                // show.
                mDialogBuddyListWaiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(1094);
                        finish();
                    }
                });
                // removeDialog drops the cached dialog so the next showDialog(1094) builds a fresh
                // one, and clearing the field lets the receiver detect duplicate replies.
                mDialogBuddyListWaiting.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(1094);
                        mDialogBuddyListWaiting = null;
                    }
                });
                // If no reply arrives in time the user gets a timeout toast and the screen closes.
                mDialogBuddyListWaiting.setTimeOut(30000L,
                        new ProgressDialog.OnTimeOutListener() {
                            public void onTimeOut(ProgressDialog dialog) {
                                Toast.makeText(GroupChatroomMemberActivity.this,
                                        R.string.message_prompt_connecting_timeout, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                dialog = mDialogBuddyListWaiting;
                break;
            // Notice shown when the user tries to call a member that is blocked.
            case 1037:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.buddy_block_title)
                        .setMessage(R.string.buddy_block_message)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap opens the same context menu that onCreateContextMenu builds for the row.
        v.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d(TAG, "onCreateContextMenu");
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Only adapter-view menus carry a row position; any other menu info is logged and no
            // menu is built.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // The row position indexes straight into mUsers, so position 0 is the chatroom and 1 is
        // the user.
        mSelectedMember = (FoundMemberInfo) mUsers[info.position];
        String username = mSelectedMember.getUsername();
        String usernick = mSelectedMember.getUsernick();
        int nameLen = usernick.length();
        // When PhoneUtils treats the nick as a mobile number only its last four characters are
        // shown; an 11-character nick keeps characters 7 to 10.
        if (PhoneUtils.isMobileNumber(usernick)) {
            usernick = usernick.substring(nameLen - 4);
        }
        menu.setHeaderTitle(usernick);

        menu.add(0, CONTEXT_MENU_ITEM_VIEW, 0, R.string.menu_chatroom_member_view);

        // The item at position zero is the chatroom and position one is oneself; they get only the view item
        if (!(info.position == 0 || info.position == 1)) {
            // The add-friend item is offered only for accounts SystemUtils reports as SNS
            // accounts.
            if (SystemUtils.isSnsAccount(username)) {
                int status = -1;
                // A buddy id of -1 means the member is not in the buddy list, so adding is
                // offered.
                int buddyId = mIBuddyService.getBuddyIdByUsername(username);
                if (-1 == buddyId) {// 不是好友
                    menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, R.string.menu_chatroom_member_add);
                } else {
                    // A state other than 1 is treated like a removed friend and also gets the add
                    // item; state 1 gets none.
                    status = mIBuddyService.getBuddyState(buddyId);
                    if (1 != status) { // 如果不是好友，被删除状态下，菜单显示为“加为好友”
                        menu.add(0, CONTEXT_MENU_ITEM_ADD, 0, R.string.menu_chatroom_member_add);
                    } else {
                        Log.d(TAG, "onCreateContextMenu " + username + " is your friend!");
                    }
                }
            }
            // Exactly one of hide or cancel-hide is added, chosen by whether UserContainer already
            // holds this username.
            if (!UserContainer.getInstance().isHideOne(username)) {
                menu.add(0, CONTEXT_MENU_ITEM_HIDE, 0, R.string.menu_chatroom_member_hide);
            } else {
                menu.add(0, CONTEXT_MENU_ITEM_CANCEL_HIDE, 0, R.string.menu_chatroom_member_cancel_hide);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d(TAG, "onContextItemSelected!");
        // Each case reads mSelectedMember, which onCreateContextMenu set for the row whose menu is
        // open.
        switch (item.getItemId()) {

            // Returns the chosen member to the calling screen with chat option 0 and closes this
            // list.
            case CONTEXT_MENU_ITEM_SAYS_TO: {
                Intent intent = new Intent("com.welvidor.imichat.intent.action.CHAT_OPTION");
                intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_OPTION", 0);
                intent.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA", mSelectedMember);
                setResult(RESULT_OK, intent);
                finish();
            }
                break;
            // Same as the case above, but with chat option 1.
            case CONTEXT_MENU_ITEM_WHISPER_TO: {
                Intent intent = new Intent("com.welvidor.imichat.intent.action.CHAT_OPTION");
                intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_OPTION", 1);
                intent.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_MEMBER_DATA", mSelectedMember);
                setResult(RESULT_OK, intent);
                finish();
            }
                break;
            // Blocked members get the notice dialog instead of the chat window; others open
            // ChatWindowsActivity with the video flag and the member's name, nick and image id.
            case CONTEXT_MENU_ITEM_CALL: {
                Intent intent = new Intent(this, ChatWindowsActivity.class);
                if (mIBuddyService.isBlockBuddy(mSelectedMember.getUsername())) { // blocked member: show a prompt
                    showDialog(1037);
                } else {
                    intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
                    intent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 0);
                    intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSelectedMember.getUsername());
                    intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSelectedMember.getUsernick());
                    intent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_IMAGEID", mSelectedMember.getImageId());
                    startActivity(intent);
                }
            }
                break;
            // Started for a result so the profile screen can be closed together with this one in
            // onDestroy.
            case CONTEXT_MENU_ITEM_VIEW: {
                Intent memberInfo = new Intent(this, OtherProfileActivity.class);
                memberInfo.putExtra("username", mSelectedMember.getUsername());
                startActivityForResult(memberInfo, REQUEST_CODE_LIST_MEMBER);
            }
                break;
            // Opens the invite screen with the member's username and nick.
            case CONTEXT_MENU_ITEM_ADD: {
                Intent intent = new Intent(this, MemberInviteActivity.class);
                intent.putExtra("com.welvidor.imichat.intent.extra.USER_NAME", mSelectedMember.getUsername());
                intent.putExtra("com.welvidor.imichat.intent.extra.NICK_NAME", mSelectedMember.getUsernick());
                startActivity(intent);
            }
                break;
            // Adds the member to the shared hidden set; redrawing the list swaps its icon for the
            // hidden icon.
            case CONTEXT_MENU_ITEM_HIDE: {
                UserContainer.getInstance().addOne(mSelectedMember);
                mAdapter.notifyDataSetChanged();
            }
                break;
            case CONTEXT_MENU_ITEM_CANCEL_HIDE: {
                // Removes the member from the hidden set and redraws so the normal avatar returns.
                UserContainer.getInstance().removeOne(mSelectedMember);
                mAdapter.notifyDataSetChanged();
            }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The dialog is shown before the request is sent, so the receiver finds it open when the reply
     * arrives.
     */
    private void refreshMemberList() {
        showDialog(1094);
        PtsWrapper.getMembersListOfRoom(mChatroom.getName());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and the key is reported handled; every other key returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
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
        // Closes a profile screen still open from the view item.
        finishActivity(REQUEST_CODE_LIST_MEMBER);
        super.onDestroy();
        // Mirrors the registration in onCreate, which is skipped when no chatroom was passed in.
        if (null != mChatroom) {
            unregisterReceiver(mIntentReceiver);
        }
    }

    /**
     * Row adapter over mUsers; positions match mUsers indexes, and getItemId returns the position
     * itself.
     */
    private class BuddyItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null mUsers means no reply has arrived yet, so the list shows no rows.
            return mUsers == null ? 0 : mUsers.length;
        }

        @Override
        public Object getItem(int position) {
            Log.d(TAG, TAG + "----------getItem(), position = " + position);
            Object item = null;
            if (mUsers != null && mUsers.length >= position - 1) {
                Log.d(TAG, TAG + "----------getItem(), mUsers[position], position = " + position);
                item = mUsers[position];
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            Log.d(TAG, TAG + "----------getItemId(), position = " + position);
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            LinearLayout view = null;
            Log.d(TAG, TAG + "---------getView() position = " + position);
            // member check first
            if (mUsers != null && mUsers.length >= position - 1) {

                view = (LinearLayout) mInflater.inflate(R.layout.chatroom_member_item, null);
                TextView nameTv = (TextView) view.findViewById(R.id.chatroom_member_name);
                ImageView iconIv = (ImageView) view.findViewById(R.id.icon);
                FoundMemberInfo member = (FoundMemberInfo) mUsers[position];

                if (null != member) {
                    // Hidden members show the hidden icon; others get an online picture for their
                    // image id.
                    if (null != member.getUsername() && UserContainer.getInstance().isHideOne(member.getUsername())) {
                        iconIv.setImageResource(R.drawable.chatroom_member_icon_hide);
                    } else {
                        iconIv.setImageResource(PictureUtils.getImageOnline(member.getImageId()));
                    }
                }
                // The position is stored on the icon so onClick can find the member for that row.
                iconIv.setTag(position);
                iconIv.setOnClickListener(GroupChatroomMemberActivity.this);
                String usernick = member.getUsernick();
                Log.d(TAG, "position = " + position);
                int nameLen = usernick.length();
                Log.d(TAG, "member.getUsernick() = " + usernick);
                // Same last-four-characters rule as the context menu header.
                if (PhoneUtils.isMobileNumber(usernick)) {
                    usernick = usernick.substring(nameLen - 4);
                }
                nameTv.setText(usernick);
            }

            return view;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon: {
                // The position comes from the tag set in getView.
                int position = (Integer) v.getTag();
                FoundMemberInfo member = (FoundMemberInfo) mUsers[position];
                Log.d(TAG, TAG + "----------onClick(), position = " + position);
                String username = member.getUsername();
                // The chatroom row at position 0 opens nothing, and the profile opens only for SNS
                // accounts.
                if (0 != position && SystemUtils.isSnsAccount(username)) {
                    Intent memberInfo = new Intent(this, OtherProfileActivity.class);
                    memberInfo.putExtra("username", username);
                    startActivity(memberInfo);
                }
            }
                break;
            default:
                break;
        }
    }

}
