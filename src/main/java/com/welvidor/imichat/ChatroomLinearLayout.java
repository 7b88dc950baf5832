/*
 * Shows a two-level list of chat channels and their rooms, loaded asynchronously: requests go out
 * through PtsWrapper, and the answers come back as broadcasts that fill the inner adapter.
 * Expanding a channel records its position in itemId, may show a waiting dialog, and requests that
 * channel's rooms. A tap on a room packs its data into a Chatroom and opens
 * ChatroomWindowsActivity. Channel-list requests are throttled by a flag that a delayed Handler
 * task sets again after five minutes. onCreate must run before the other lifecycle calls, since it
 * creates the handler, the adapter and the receiver registration they use.
 */
package com.welvidor.imichat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.Chatroom;
import com.welvidor.imichat.protocol.ChannelInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.RoomInfo;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.ui.imiLinearLayout;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.SystemUtils;

import java.util.Hashtable;

public class ChatroomLinearLayout extends imiLinearLayout {
    private static final String TAG = "ChatroomLinearLayout";
    private Activity mActivity;
    private Handler mHandler;
    private ExpandableListView mList;
    private ChatroomItemListAdapter mAdapter;
    /**
     * Position of the last group clicked. A room-list reply is stored under the group this holds
     * when the reply arrives, not when the request was sent.
     */
    protected int itemId;
    private LayoutInflater mInflate;
    /**
     * Gate for refreshChannels: while true, the next call sends a channel-list request. Sending
     * clears it, and the delayed task or a relogin broadcast sets it again.
     */
    private boolean isNeedRefreshList;
    /**
     * Non-null only while the dialog built for id 1091 exists, because the dismiss listener nulls
     * it. The receiver checks it to decide whether to scroll to the group.
     */
    private ProgressDialog mChatRoomWaitingDialog;
    
    public ChatroomLinearLayout(Context context) {
        super(context);
    }
    
    public ChatroomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void onCreate(Context ctx) {
        Log.d(TAG, "onCreate");
        // ctx must be a com.welvidor.imichat.ui.Activity or this cast throws; the dialog and
        // receiver code rely on it.
        this.mActivity = (Activity) ctx;
        this.mHandler = new Handler();
        // Set true here so the refreshChannels call at the end of onCreate actually sends the
        // first channel-list request.
        this.isNeedRefreshList = true;
        this.mInflate = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView title = (TextView) findViewById(R.id.option_title);
        title.setText(R.string.chatroom_label);
        this.mAdapter = new ChatroomItemListAdapter(this);
        this.mList = (ExpandableListView) findViewById(R.id.chatroom_list);
        this.mList.setAdapter(this.mAdapter);
        this.mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                setItemId(groupPosition);
                // The waiting dialog appears only when this channel has no cached rooms. Cached
                // rooms show at once, and the request below still refreshes them, on collapse
                // clicks as well.
                if (mAdapter.getChildrenCount(groupPosition) == 0) {
                    mActivity.showDialog(1091);
                }
                PtsWrapper.getRoomListOfChannel(mAdapter.getChannelItem(groupPosition).getDirName());
                // Returning false lets the list carry out its default expand or collapse.
                return false;
            }
        });
        this.mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                    int childPosition, long id) {
                // The id passed in is the adapter's child id, which getChildId makes the child
                // position, so the third room of a channel becomes Chatroom id 2.
                RoomInfo roominfo = mAdapter.getChildItem(groupPosition, childPosition);
                Chatroom mChatroom = new Chatroom();
                mChatroom.setId((int) id);
                mChatroom.setName(roominfo.getRoomUid());
                mChatroom.setNickName(roominfo.getRoomNick());
                mChatroom.setCount(roominfo.getOnlineNum());
                mChatroom.setMaxCount(roominfo.getMaxNum());
                mChatroom.setType(roominfo.getType());
                Intent intent = new Intent(mActivity, ChatroomWindowsActivity.class);
                intent.putExtra("com.welvidor.imichat.intent.extra.CHATROOM_DATA", mChatroom);
                mActivity.startActivity(intent);
                return false;
            }

        });
        Button randomButton = (Button) findViewById(R.id.random);
        randomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike a child click, this intent carries no CHATROOM_DATA extra.
                Intent intent = new Intent(mActivity, ChatroomWindowsActivity.class);
                mActivity.startActivity(intent);
            }

        });
        // These are the three actions the receiver dispatches on; onDestroy unregisters it again.
        IntentFilter filter = new IntentFilter("com.welvidor.imichat.intent.action.CHANNEL_LIST_DONE");
        filter.addAction("com.welvidor.imichat.intent.action.CHATROOM_LIST_DONE");
        filter.addAction("com.welvidor.imichat.intent.action.RELOGIN_SUCCESS");
        SystemUtils.registerReceiver(mActivity, mIntentReceiver, filter);
        refreshChannels();
    }
    
    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
    
    @Override
    public void onUpdate() {
        Log.i(TAG, "onUpdate:refreshChannels ");
        refreshChannels();
    }
    
    @Override
    public void onRestart() {
        Log.i(TAG, "onRestart: refreshChannels");
        refreshChannels();
    }
    
    @Override
    public void onDestroy() {
        mActivity.unregisterReceiver(mIntentReceiver);
    }
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvidor.imichat.intent.action.CHANNEL_LIST_DONE".equals(action)) {
                Log.i(TAG, "ACTION_CHANNEL_LIST: " + intent);
                // A missing RESULT reads as -1 and, like any value other than 1, leads to the
                // failure toast.
                int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
                if (result == 1) {
                    Parcelable[] pars = intent.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.GETINFO");
                    // Copied element by element because getParcelableArrayExtra returns a
                    // Parcelable[], which cannot be cast as a whole to ChannelInfo[].
                    ChannelInfo[] groups = new ChannelInfo[pars.length];
                    for (int i = 0; i < pars.length; i++) {
                        groups[i] = (ChannelInfo) pars[i];
                    }
                    // Only the position-to-name map is rebuilt. Channel entries and cached rooms
                    // keyed by name are kept, so a channel that comes back in a later list still
                    // has its rooms.
                    mAdapter.initGroups(groups);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.message_prompt_connecting_failure, Toast.LENGTH_LONG).show();
                }
        
            } else if ("com.welvidor.imichat.intent.action.CHATROOM_LIST_DONE".equals(action)) {
                Log.i(TAG, "ACTION_CHATROOM_LIST: " + intent);
                int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
                if (result == 1) {
                    Parcelable[] pars = intent.getParcelableArrayExtra("com.welvidor.imichat.intent.extra.GETINFO");
                    RoomInfo[] children = new RoomInfo[pars.length];
                    for (int i = 0; i < pars.length; i++) {
                        children[i] = (RoomInfo) pars[i];
                    }
                    mAdapter.initChildren(getItemId(), children);
                    mAdapter.notifyDataSetChanged();
                    // The scroll happens only when the waiting dialog is up, meaning the group had
                    // no cached rooms. The group's packed position is converted to a flat one so
                    // it can be pinned to the top.
                    if (mChatRoomWaitingDialog != null) {
                        mList.setSelectedGroup(getItemId());
                        mList.setSelectionFromTop(mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(getItemId())), 0);
                    }
                }
                // Dismissed on failure as well. The dismiss listener then removes dialog 1091 and
                // nulls the field.
                if (mChatRoomWaitingDialog != null) {
                    mChatRoomWaitingDialog.dismiss();
                }
            } else if ("com.welvidor.imichat.intent.action.RELOGIN_SUCCESS".equals(action)){
                Log.i(TAG, "ACTION_RELOGIN_SUCCESS: " + intent);
                isNeedRefreshList = true;
                // The gate is set again, but a request goes out at once only when no channels are
                // loaded. Otherwise the next onUpdate or onRestart sends it.
                if(mAdapter.getGroupCount() == 0){
                    refreshChannels();
                }
            }
        }

    };
    
    /**
     * Sends at most one channel-list request per gate period. For example, onCreate sends one, an
     * onUpdate two minutes later does nothing, and one six minutes later sends again. A relogin
     * broadcast can set the gate earlier.
     */
    private void refreshChannels() {
        if (isNeedRefreshList) {
            PtsWrapper.getChannelList();
            isNeedRefreshList = false;
            // Allow another refresh after five minutes
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isNeedRefreshList = true;   
                }
                
            }, 300000L);
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        
        // 1091 matches the showDialog call in the group-click listener; any other id yields null.
        case 1091:
            mChatRoomWaitingDialog = new ProgressDialog(mActivity);
            mChatRoomWaitingDialog.setMessage(mActivity.getString(R.string.chatroom_list_waiting));
            mChatRoomWaitingDialog.setIndeterminate(true);
            mChatRoomWaitingDialog.setCancelable(true);
            mChatRoomWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling undoes the expansion the click just made.
                    mList.collapseGroup(getItemId());
                }
                
            });
            mChatRoomWaitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // removeDialog drops the Activity's cached instance, so the next
                    // showDialog(1091) runs this method again and reassigns the field.
                    mActivity.removeDialog(1091);
                    mChatRoomWaitingDialog = null;
                }
            });
            // With the 30000 ms timeout, the listener collapses the waiting group and shows a
            // timeout toast.
            mChatRoomWaitingDialog.setTimeOut(30000L, new ProgressDialog.OnTimeOutListener() {

                @Override
                public void onTimeOut(ProgressDialog dialog) {
                    mList.collapseGroup(getItemId());
                    Toast.makeText(mActivity, R.string.message_prompt_connecting_timeout, Toast.LENGTH_LONG).show();
                }
                
            });
            dialog = mChatRoomWaitingDialog;
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    /**
     * Maps list positions to channels through names. A position such as 0 becomes the key
     * "group0", which hGruopName turns into a directory name; that name then keys both hGroups and
     * hChildren.
     */
    private class ChatroomItemListAdapter extends BaseExpandableListAdapter {
        private Hashtable<String, ChannelInfo> hGroups;
        private Hashtable<String, RoomInfo[]> hChildren;
        private Hashtable<String, String> hGruopName;
        private static final String GROUP_TAG = "group";

        public ChatroomItemListAdapter(ChatroomLinearLayout activity) {
            initGroups();
        }
        
        /**
         * Creates the three empty tables. Called only from the constructor, so the group count
         * starts at zero until a channel list arrives.
         */
        public void initGroups() {
            this.hGruopName = new Hashtable<String, String>();
            this.hGroups = new Hashtable<String, ChannelInfo>();
            this.hChildren = new Hashtable<String, RoomInfo[]>();
        }
        
        public void initGroups(ChannelInfo[] groups) {
            this.hGruopName.clear();
            for (int i = 0; i < groups.length; i++) {
                // Duplicate directory names in one list share a single hGroups entry, though each
                // keeps its own position.
                this.hGruopName.put(GROUP_TAG + i, groups[i].getDirName());
                this.hGroups.put(groups[i].getDirName(), groups[i]);
            }
        }

        public ChannelInfo getChannelItem(int groupId) {
            return this.hGroups.get(this.hGruopName.get(GROUP_TAG + groupId));
        }
        
        public RoomInfo[] getChildren(int groupId) {
            return this.hChildren.get(this.hGruopName.get(GROUP_TAG + groupId));
        }
        
        public RoomInfo getChildItem(int groupId, int roomId) {
            // The group must already have a room array cached, since the lookup is indexed
            // directly with no null check.
            return hChildren.get(this.hGruopName.get(GROUP_TAG + groupId))[roomId];
        }
        
        public void initChildren(int parId, RoomInfo[] children) {
            // The channel name is resolved from the position at call time, and any earlier rooms
            // for that channel are replaced.
            this.hChildren.put(this.hGruopName.get(GROUP_TAG + parId), children);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildren(groupPosition)[childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            RoomInfo[] items = getChildren(groupPosition);
            // A null array, meaning no room reply yet, counts as zero rooms; that is what makes a
            // group click show the waiting dialog.
            return items != null ? items.length : 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            RoomInfo roomInfo = getChildItem(groupPosition, childPosition);
            // A new row is inflated on every call, and convertView is not reused.
            LinearLayout view = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.chatroom_list_item, parent, false);
            
            TextView nameView = (TextView)view.findViewById(R.id.chatroom_item_name);
            nameView.setText(roomInfo.getRoomNick());
            
            ImageView iconView = (ImageView)view.findViewById(R.id.headIcon);
            iconView.setImageResource(PictureUtils.getChatroomIconResId(roomInfo.getRoomUid(), roomInfo.getType()));
            
            TextView countView = (TextView)view.findViewById(R.id.chatroom_item_count);
            // The format string receives the online count first and the maximum second.
            countView.setText(String.format(mActivity.getString(R.string.chatroom_count_format), roomInfo.getOnlineNum(), roomInfo.getMaxNum()));
            
            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return hGroups.get(this.hGruopName.get(GROUP_TAG + groupPosition));
        }

        @Override
        public int getGroupCount() {
            // The group count is the number of position keys from the latest channel list.
            return this.hGruopName.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            ChannelInfo channelInfo = getChannelItem(groupPosition);
            LinearLayout view = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.chatroom_group_item, parent, false);
            
            ImageView indicator = (ImageView)view.findViewById(R.id.expand_indicator);
            // The indicator image follows the expansion state passed in by the list.
            if (isExpanded) {
                indicator.setImageResource(R.drawable.expandar);
            } else {
                indicator.setImageResource(R.drawable.collapse);
            }
            
            TextView nameView = (TextView)view.findViewById(R.id.chatroom_group_name);
            nameView.setText(channelInfo.getDirNick());
            
            TextView countView = (TextView)view.findViewById(R.id.chatroom_group_count);
            countView.setText(String.format(mActivity.getString(R.string.chatroom_count_format), channelInfo.getOnlineNum(), channelInfo.getMaxNum()));
            
            return view;
        }
        
        /**
         * Builds a plain text row 64 pixels high with a 36-pixel left indent; both sizes are raw
         * pixels, not density-scaled.
         */
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 64);

            TextView textView = new TextView(mActivity);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the group and child positions themselves, as returned by getGroupId and
            // getChildId.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
    }
}
