/*
 * Shows a four-row menu of ways to find people, starts the chosen lookup through PtsWrapper, and
 * reacts to the broadcast that reports its outcome. A row tap either starts a gender search at
 * once or opens InputActivity for text. onActivityResult then starts a nick or account search with
 * that text, or opens a chat window for a valid mobile number. While a search runs, currentSearch
 * holds its kind and dialog 1050 is shown; mIntentReceiver acts only on the done-broadcast
 * matching currentSearch, resets it to SEARCH_NONE, opens SearchResultListActivity or shows an
 * error toast, and removes the dialog. onCreate must run first, since it sets every field and
 * registers the receiver that onDestroy unregisters.
 */
package com.welvidor.imichat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.ui.imiLinearLayout;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PhoneUtils;
import com.welvidor.imichat.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout is its own OnItemClickListener, so taps on mList arrive at onItemClick with the row
 * position.
 */
public class SearchLinearLayout extends imiLinearLayout implements
        AdapterView.OnItemClickListener {
    private static final String TAG = "SearchLinearLayout";

    /**
     * Kinds of pending search kept in currentSearch; each value is the previous plus one, so they
     * run from 0 to 4, and each receiver branch compares against exactly one of them.
     */
    public static final int SEARCH_NONE = 0;
    public static final int SEARCH_BY_GENDER = SEARCH_NONE + 1;
    public static final int SEARCH_BY_NICK = SEARCH_BY_GENDER + 1;
    public static final int SEARCH_BY_ACCOUNT = SEARCH_BY_NICK + 1;
    public static final int SEARCH_BY_INTELLIGENT_MATCH = SEARCH_BY_ACCOUNT + 1;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult: phone 0, nickname 1,
     * account 2. Phone shares the value 0 with SEARCH_NONE, but the two sets are compared in
     * separate switches.
     */
    public static final int REQUEST_FOR_PHONE_NUMBER = SEARCH_NONE;
    public static final int REQUEST_FOR_NICKNAME = REQUEST_FOR_PHONE_NUMBER + 1;
    public static final int REQUEST_FOR_ACCOUNT = REQUEST_FOR_NICKNAME + 1;

    /**
     * Sent to InputActivity as max_length_key (and max_ucs2_length_key for nicknames);
     * onActivityResult does not recheck the returned text against them.
     */
    public static final int MAX_NICK_LENGTH = 20;
    public static final int MAX_NICK_UCS2_LENGTH = 6;
    public static final int MAX_ACCOUNT_LENGTH = 8;
    public static final int MAX_PHONE_NUMBER_LENGTH = 20;

    /**
     * Set from the onCreate context; every dialog, toast, activity start and receiver call goes
     * through it, so it is null before onCreate.
     */
    private Activity mActivity;
    private List<SortInfo> sortItems;
    private LayoutInflater mInflate;
    protected ListView mList;
    /**
     * Kind of search awaiting its done-broadcast, or SEARCH_NONE; cleared by a matching broadcast,
     * by cancelling the dialog, or by its timeout.
     */
    private int currentSearch;


    public SearchLinearLayout(Context context) {
        super(context);
    }

    /**
     * Inflation constructor; all fields stay unset until onCreate is called.
     */
    public SearchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate(Context context) {
        Log.d(TAG, "onCreate");

        // Insertion order fixes the row positions onItemClick switches on: 0 buddy (gender
        // search), 1 account, 2 nick, 3 dial.
        sortItems = new ArrayList<SortInfo>();
        sortItems.add(new SortInfo(R.drawable.search_buddy,
                R.string.search_sort_buddy_label,
                R.string.search_sort_buddy_note));
        sortItems.add(new SortInfo(R.drawable.search_account,
                R.string.search_sort_account_label,
                R.string.search_sort_account_note));
        sortItems.add(new SortInfo(R.drawable.search_nick,
                R.string.search_sort_nick_label,
                R.string.search_sort_nick_note));
        sortItems.add(new SortInfo(R.drawable.search_call,
                R.string.search_sort_dial_label,
                R.string.search_sort_dial_note));

        currentSearch = SEARCH_NONE;
        // The cast throws ClassCastException unless the context is the app's own Activity
        // subclass.
        mActivity = (Activity)context;

        mInflate = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Relies on the child views already being inflated under this layout; a missing id would
        // make these lookups return null and the next call throw.
        TextView option = (TextView) findViewById(R.id.option_title);
        option.setText(R.string.search_title);

        mList = (ListView) findViewById(R.id.search_type_list);

        Log.d(TAG, "mList = " + mList.getId());

        // The adapter reads sortItems on each call, so the list must be filled before it is
        // attached.
        SearchAdapter mAdapter = new SearchAdapter();

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // One action per receiver branch; any other action never reaches mIntentReceiver through
        // this filter.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.welvidor.imichat.intent.action.SEARCH_GENDER_DONE");
        filter.addAction("com.welvidor.imichat.intent.action.SEARCH_NICK_DONE");
        filter.addAction("com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE");
        filter.addAction("com.welvidor.imichat.intent.action.INTELLIGENT_MATCH_DONE");
        SystemUtils.registerReceiver(mActivity, mIntentReceiver, filter);
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate; Android throws IllegalArgumentException
        // if it is not registered.
        mActivity.unregisterReceiver(mIntentReceiver);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Any id other than 1050 yields null, so only the waiting dialog is built here.
        Dialog dialog = null;
        switch (id) {
            // Every search start shows this dialog. Cancel and timeout both abort the command and
            // set currentSearch to SEARCH_NONE, so a late result broadcast is dropped, then remove
            // the dialog so the next showDialog builds a fresh one.
            case 1050:
                ProgressDialog mDialogSearchWaiting = new ProgressDialog(mActivity);
                mDialogSearchWaiting
                        .setMessage(mActivity.getText(R.string.search_searching));
                mDialogSearchWaiting.setIndeterminate(true);
                mDialogSearchWaiting.setCancelable(true);
                mDialogSearchWaiting
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            public void onCancel(DialogInterface dialog) {
                                PtsWrapper.cancelCmd();
                                currentSearch = SEARCH_NONE;
                                mActivity.removeDialog(1050);
                            }
                        });
                
                // give up the search after 30 seconds
                mDialogSearchWaiting.setTimeOut(30000L, new ProgressDialog.OnTimeOutListener(){

                    
                    public void onTimeOut(ProgressDialog dialog) {
                        // Timeout adds a toast before the same abort steps the cancel path takes.
                        Toast.makeText(mActivity, R.string.message_prompt_connecting_timeout,Toast.LENGTH_LONG).show();
                        PtsWrapper.cancelCmd();
                        currentSearch= SEARCH_NONE;
                        mActivity.removeDialog(1050);
                    }
                    
                });
                dialog = mDialogSearchWaiting;
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a non-empty edit_text_key acts; a cancelled or empty input leaves
        // currentSearch and the dialog untouched.
        switch (requestCode) {
            case REQUEST_FOR_NICKNAME:
                if (resultCode == Activity.RESULT_OK) {
                    String nickName = data.getStringExtra("edit_text_key");
                    if (nickName != null && nickName.length() > 0) {
                        // currentSearch is set before the dialog shows, so the NICK_DONE branch of
                        // the receiver accepts the reply.
                        currentSearch = SEARCH_BY_NICK;
                        PtsWrapper.searchWithNickname(nickName);
                        mActivity.showDialog(1050);
                    }
                }
                break;
            case REQUEST_FOR_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    String account = data.getStringExtra("edit_text_key");
                    if (account != null && account.length() > 0) {
                        // Same steps as the nickname case, marking the account search as pending
                        // for the SEARCH_ACCOUNT_DONE branch.
                        currentSearch = SEARCH_BY_ACCOUNT;
                        PtsWrapper.searchWithAccount(account);
                        mActivity.showDialog(1050);
                    }
                }
                break;
            case REQUEST_FOR_PHONE_NUMBER:
                if (resultCode == Activity.RESULT_OK) {
                    String phone = data.getStringExtra("edit_text_key");
                    if (phone != null && phone.length() > 0) {
                        // The dial row starts no search: a number PhoneUtils accepts as mobile
                        // opens ChatWindowsActivity with the video flag set to true, type value 2
                        // and the number as BUDDY_PHONE.
                        if(PhoneUtils.isMobileNumber(phone)){
                            Intent mIntent = new Intent(mActivity, ChatWindowsActivity.class);
                            mIntent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_ISVIDEO", true);
                            mIntent.putExtra("com.welvidor.imichat.intent.extra.CHAT_AV_TYPE", 2);
                            mIntent.putExtra("com.welvidor.imichat.intent.extra.BUDDY_PHONE", phone);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // With CLEAR_TOP, an existing ChatWindowsActivity in the task is
                            // brought forward and the activities above it are closed instead of
                            // stacking a second one.
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mActivity.startActivity(mIntent);
                        }else{
                         // A rejected number only shows this toast; nothing else changes.
                         Toast.makeText(mActivity, mActivity.getString(R.string.chat_dial_incorrect_phonenum), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                break;

        }
    }

    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        Log.d(TAG, "onItemClick,position = " + position);
        // Positions follow the sortItems order set in onCreate; any other position does nothing.
        switch (position) {
            case 0:
                // The gender search takes no input; currentSearch is set right after the call,
                // then the waiting dialog shows.
                PtsWrapper.searchWithGender(2);
                currentSearch = SEARCH_BY_GENDER;
                mActivity.showDialog(1050);
                break;
            case 1:
                // Opens InputActivity empty, with input_key 2 and an 8-character limit; its result
                // returns as REQUEST_FOR_ACCOUNT.
                Intent tIntent2 = new Intent(mActivity, InputActivity.class);
                tIntent2.putExtra("title_key",
                        mActivity.getString(R.string.search_sort_account_label));
                tIntent2.putExtra("edit_hint_key",
                        mActivity.getString(R.string.search_account_hint));
                tIntent2.putExtra("edit_text_key", "");
                tIntent2.putExtra("max_length_key", MAX_ACCOUNT_LENGTH);
                tIntent2.putExtra("input_key", 2);
                tIntent2.putExtra("show_edit_length_key", false);
                mActivity.startActivityForResult(tIntent2, REQUEST_FOR_ACCOUNT);
                break;
            case 2:
                // Nickname input also carries MAX_NICK_UCS2_LENGTH (6) next to the 20-character
                // limit, with input_key 1.
                Intent tIntent3 = new Intent(mActivity, InputActivity.class);
                tIntent3.putExtra("title_key",
                        mActivity.getString(R.string.search_sort_nick_label));
                tIntent3.putExtra("edit_hint_key",
                        mActivity.getString(R.string.search_nick_hint));
                tIntent3.putExtra("edit_text_key", "");
                tIntent3.putExtra("max_length_key", MAX_NICK_LENGTH);
                tIntent3.putExtra("max_ucs2_length_key", MAX_NICK_UCS2_LENGTH);
                tIntent3.putExtra("input_key", 1);
                tIntent3.putExtra("show_edit_length_key", false);
                mActivity.startActivityForResult(tIntent3, REQUEST_FOR_NICKNAME);
                break;
            case 3:
          		// The dial row uses input_key 3 and a 20-character limit; the entered number is
          		// handled in the REQUEST_FOR_PHONE_NUMBER case.
          		Intent tIntent4 = new Intent(mActivity, InputActivity.class);
          		tIntent4.putExtra("title_key", mActivity.getString(R.string.dial_call));
          		tIntent4.putExtra("edit_hint_key", mActivity.getString(R.string.hint_dial_call));
          		tIntent4.putExtra("edit_text_key", "");
          		tIntent4.putExtra("max_length_key", MAX_PHONE_NUMBER_LENGTH);
          		tIntent4.putExtra("input_key", 3);
          		tIntent4.putExtra("show_edit_length_key", false);
          		
          		mActivity.startActivityForResult(tIntent4, REQUEST_FOR_PHONE_NUMBER);
          		break;
            default:
                break;
        }
    }

    /**
     * Serves sortItems by position, and the item id equals the position.
     */
    private class SearchAdapter extends BaseAdapter {

        public int getCount() {
            return sortItems.size();
        }

        public Object getItem(int position) {
            return sortItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view;

            // Reuses convertView when given; a new row is a LinearLayout wrapper with
            // search_friend_item inflated into it (attachToRoot true), so icon, label and note are
            // found through the wrapper.
            if (convertView == null) {
                view = new LinearLayout(mActivity);
                mInflate.inflate(R.layout.search_friend_item, view, true);
            } else {
                view = (LinearLayout) convertView;
            }

            ImageView image = (ImageView) view.findViewById(R.id.icon);
            image.setImageResource(sortItems.get(position).getIconId());

            TextView label = (TextView) view.findViewById(R.id.label);
            label.setText(sortItems.get(position).getNameId());

            TextView note = (TextView) view.findViewById(R.id.note);
            // labelId holds the *_note string from onCreate, while nameId holds the *_label
            // string, so the note TextView gets the second string.
            note.setText(sortItems.get(position).getLabelId());

            return view;
        }

    }

    /**
     * Fixed triple of resource ids for one row: icon drawable, label string (nameId) and note
     * string (labelId).
     */
    private class SortInfo {
        private int iconId;

        private int nameId;

        private int labelId;

        public SortInfo(int iconId, int nameId, int labelId) {
            this.iconId = iconId;
            this.nameId = nameId;
            this.labelId = labelId;
        }

        public int getIconId() {
            return this.iconId;
        }

        public int getNameId() {
            return this.nameId;
        }

        public int getLabelId() {
            return this.labelId;
        }
    }

    /**
     * Each branch first checks currentSearch, so a broadcast for a search that is not pending,
     * such as one arriving after cancel or timeout, is ignored and the dialog is left alone.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvidor.imichat.intent.action.SEARCH_NICK_DONE".equals(action)) {
                if (currentSearch == SEARCH_BY_NICK) {
                    currentSearch = SEARCH_NONE;

                    Log.i(TAG, "ACTION_SEARCH_NICK_DONE: " + intent);

                    // RESULT defaults to -1, so a missing extra counts as failure; only 1 opens
                    // the result list.
                    int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
                            -1);
                    if (result == 1) {
                        Intent intentActivity = new Intent(mActivity,
                                SearchResultListActivity.class);
                        // The result array is passed on unchanged as the same SEARCH_DATA extra of
                        // SearchResultListActivity.
                        Parcelable[] searchData = intent
                                .getParcelableArrayExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA");
                        intentActivity
                                .putExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA", searchData);
                        mActivity.startActivity(intentActivity);
                    } else {
                        // ERROR_ID defaults to 100 when absent, which falls through to the generic
                        // search_fail toast; 18 picks the nick-specific message.
                        int errorId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", 100);
                        if (18 == errorId) {
                            Toast.makeText(mActivity,
                                    R.string.search_nick_no_compatibility,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mActivity, R.string.search_fail,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // The dialog is removed after success and failure alike.
                    mActivity.removeDialog(1050);

                }
            } else if ("com.welvidor.imichat.intent.action.SEARCH_ACCOUNT_DONE".equals(action)) {
                if (currentSearch == SEARCH_BY_ACCOUNT) {
                    currentSearch = SEARCH_NONE;

                    Log.i(TAG, "ACTION_SEARCH_ACCOUNT_DONE: " + intent);

                    int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
                            -1);
                    if (result == 1) {
                        Intent intentActivity = new Intent(mActivity,
                                SearchResultListActivity.class);
                        Parcelable[] searchData = intent
                                .getParcelableArrayExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA");
                        intentActivity
                                .putExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA", searchData);
                        mActivity.startActivity(intentActivity);
                    } else {
                        int errorId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", 100);
                        // For account searches error ids 4 and 18 both pick the account-specific
                        // message; every other id shows search_fail.
                        if ((4 == errorId)
                                || (18 == errorId)) {
                            Toast.makeText(mActivity,
                                    R.string.search_account_no_compatibility,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mActivity, R.string.search_fail,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    mActivity.removeDialog(1050);

                }
            } else if ("com.welvidor.imichat.intent.action.SEARCH_GENDER_DONE".equals(action)) {
                if (currentSearch == SEARCH_BY_GENDER) {
                    currentSearch = SEARCH_NONE;

                    Log.i(TAG, "ACTION_SEARCH_GENDER_DONE: " + intent);

                    int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
                            -1);
                    if (result == 1) {
                        Intent intentActivity = new Intent(mActivity,
                                SearchResultListActivity.class);
                        Parcelable[] searchData = intent
                                .getParcelableArrayExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA");
                        intentActivity
                                .putExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA", searchData);
                        mActivity.startActivity(intentActivity);
                    } else {
                        // Gender failures do not read ERROR_ID and always show search_fail.
                        Toast.makeText(mActivity, R.string.search_fail,
                                Toast.LENGTH_LONG).show();
                    }
                    mActivity.removeDialog(1050);
                }
            } else if ("com.welvidor.imichat.intent.action.INTELLIGENT_MATCH_DONE".equals(action)) {
                // Acts only when currentSearch holds SEARCH_BY_INTELLIGENT_MATCH; onItemClick and
                // onActivityResult never set that value.
                if (currentSearch == SEARCH_BY_INTELLIGENT_MATCH) {
                    currentSearch = SEARCH_NONE;

                    Log.i(TAG, "ACTION_INTELLIGENT_MATCH_CFM: " + intent);

                    int result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT",
                            -1);
                    if (result == 1) {
                        Intent intentActivity = new Intent(mActivity,
                                SearchResultListActivity.class);
                        Parcelable[] searchData = intent
                                .getParcelableArrayExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA");
                        intentActivity
                                .putExtra("com.welvidor.imichat.intent.extra.SEARCH_DATA", searchData);
                        mActivity.startActivity(intentActivity);

                    } else {
                        int errorId = intent.getIntExtra("com.welvidor.imichat.intent.extra.ERROR_ID", 100);
                        // Error ids 5 and 18 pick the intelligent-match message; any other id
                        // shows search_fail.
                        if ((5 == errorId)
                                || (18 == errorId)) {
                            Toast.makeText(mActivity,
                                    R.string.search_intelligent_match_no_compatibility,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mActivity, R.string.search_fail,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    mActivity.removeDialog(1050);
                }
            } else {
                // Only logged; no state or dialog changes for actions outside the four handled
                // above.
                Log.i(TAG, "Unkown Action: " + intent);
            }
        }
    };
}
