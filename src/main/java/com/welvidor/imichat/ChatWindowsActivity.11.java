/*
 * Builds the chat window's managed dialogs, each keyed by an integer id. The ids cover a blacklist
 * confirmation, a full-blacklist notice, two kinds of progress spinner, a video-exit confirmation
 * that uploads call duration, a video auto-exit countdown, an SMS send choice, a buddy-invitation
 * accept or reject prompt, and an SMS invite. onCreateDialog builds each dialog once, reading the
 * buddy fields of this instance at that moment. Most buttons call removeDialog, so the next
 * showDialog rebuilds the dialog with current values, while a plain dismiss keeps the old one for
 * reuse. The buddy fields must therefore be set before a dialog is first shown. Two helpers raise
 * or hide the soft keyboard around input.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.service.IChatService;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is registered as its own listener for surface, list-item, message, video, click,
 * key, scroll and touch events, so every dialog and callback reads and writes the same buddy and
 * timer fields.
 */
public class ChatWindowsActivity extends ListActivity implements SurfaceHolder.Callback,
        AdapterView.OnItemClickListener, PtsWrapper.MessageEventListener,
        PtsWrapper.VideoEventListener, View.OnClickListener,
        View.OnKeyListener, AbsListView.OnScrollListener, View.OnTouchListener {

    /**
     * Holds the countdown dialog (id 1095) while it exists; it is set back to null when the user
     * chooses to continue.
     */
    private AlertDialog mVideoDialogAutoExit = null;

    /**
     * Records the id most recently passed to onCreateDialog; the send-waiting dialog's dismiss
     * listener removes whatever id this holds when it runs.
     */
    private int mDialogId;

    /**
     * Context used for the SMS capability check that decides which dialog id 1080 produces.
     */
    private Context mCtx;
    private String mPeerDisplayname;
    private String mBuddyUserName;
    private String mBuddyPhone;
    private String mBuddyNickName;
    /**
     * While true, the invitation handlers store their system message with insertChatMessage and
     * saveChatSession; when false the message is only added to the on-screen list.
     */
    private boolean isNewUserName = true;
    private boolean isContactsBuddy = false;
    private boolean isBuddy = false;    // 当前是否是好友
    /**
     * Starts at -1 until a buddy is known; it keys the message-id, buddy-lookup and message-state
     * calls in the invitation dialog.
     */
    private int mBuddyId = -1;
    /**
     * Sends the SMS invitation from dialog 1080, and only when the buddy is a contacts buddy with
     * a usable phone number.
     */
    private SmsManager smsMgr;
    private String message;
    private EditText textView;

    /**
     * Seconds left on the auto-exit countdown; building dialog 1095 resets it to 10 and writes it
     * into mVideoCountDownTextView.
     */
    private Integer mVideoAutoExitCountDown;
    private TextView mVideoCountDownTextView;

    /**
     * The continue button of dialog 1095 cancels this task before restarting the watch, so the old
     * timer cannot fire against the refreshed operation time.
     */
    private TimerTask mVideoAutoExitTimerTask;
    /**
     * Updated to the current time in milliseconds whenever the user chooses to continue the video
     * session.
     */
    private long mVideoLatestUserOPerationTime;
    /**
     * Cancelled and cleared by the send-waiting dialog's dismiss listener, so closing that dialog
     * in any way stops its pending work.
     */
    private TimerTask mWaitingTimerTask;


    private IChatService mIChatService = null;

    // 好友服务接口
    private IBuddyService mIBuddyService = null;



    // 忙等待提示框
    private ProgressDialog mDialogSendMessageWaiting = null;
    /**
     * Start of the video connection in epoch milliseconds; dialog 1043 subtracts it from the
     * current time to get the call duration.
     */
    private long connectTime = 0;
    /**
     * Gates the duration upload in dialog 1043, so no duration is reported when no connection was
     * made.
     */
    private boolean isConnect;
    private Dialog mVideoDialogExit = null;


    /**
     * Negative-button handler that removes, rather than dismisses, the dialog with the given id,
     * so the next showDialog call rebuilds it through onCreateDialog with fresh text.
     */
    class CancelClick implements DialogInterface.OnClickListener {
        int id = -1;

        public CancelClick(int id) {
            super();
            this.id = id;
        }

        /**
         * removeDialog on the outer activity drops the managed instance; a plain dismiss would
         * keep it and later show it again unchanged.
         */
        public void onClick(DialogInterface dialog, int which) {
            ChatWindowsActivity.this.removeDialog(this.id);
        }
    }

    /**
     * Called by the framework only when no managed dialog for the id exists yet. Each case builds
     * its dialog from current field values, and unknown ids fall back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        mDialogId = id;

        switch (id) {
            case 1016:
                // The peer name is formatted into the message once, at build time. Cancelling only
                // dismisses, so the same text is shown again later, while the cancel button uses
                // CancelClick(1016) to force a rebuild.
                String title = getString(R.string.menu_buddy_addToBlackList);
                String msg = getString(R.string.buddylinearlayout_msg_addblacklist);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(String.format(msg, mPeerDisplayname))
                        .setPositiveButton(R.string.btn_ok, new AddBlacklist())
                        .setNegativeButton(R.string.btn_cancel,
                                new CancelClick(1016))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            case 1017:
                // Informational only; its single button removes the dialog so a later show starts
                // fresh.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.buddylinearlayout_title_prompt)
                        .setMessage(R.string.buddylinearlayout_msg_blacklistfull)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        removeDialog(1017);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            case 1041:

                // The dialog is kept in a field so other code can reach it while it is showing;
                // the dismiss listener below clears the field.
                mDialogSendMessageWaiting = new ProgressDialog(this);
                mDialogSendMessageWaiting.setTitle(R.string.waiting_title);
                mDialogSendMessageWaiting.setMessage(getString(R.string.chat_waiting_send_title));
                mDialogSendMessageWaiting.setIndeterminate(true);
                // Cancelable means the back key can close it, which also dismisses it and so runs
                // the dismiss listener.
                mDialogSendMessageWaiting.setCancelable(true);
                mDialogSendMessageWaiting
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Log.i("ChatWindowsActivity", "DIALOG_SENDMESSAGE_WAITING onCancel...");
                                dialog.dismiss();
                                ChatWindowsActivity.this.closeWindow();
                            }
                        });
                mDialogSendMessageWaiting
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Runs on every close. It stops the waiting timer task, removes the
                            // managed dialog by mDialogId, and clears the field, so a later show
                            // of 1041 builds a new spinner.
                            public void onDismiss(DialogInterface dialog) {
                                if (mWaitingTimerTask != null) {
                                    mWaitingTimerTask.cancel();
                                    mWaitingTimerTask = null;
                                }
                                removeDialog(mDialogId);
                                mDialogSendMessageWaiting = null;
                            }
                        });

                mDialogSendMessageWaiting
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                dialog = mDialogSendMessageWaiting;
                break;

            case 2021:
                // Indeterminate spinner. Cancelling it removes it from the managed set rather than
                // only hiding it.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getText(R.string.process_dealwith));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(2021);
                            }
                        });
                break;

            case 1043:
                // 退出
                final String exitString = getString(R.string.chatclosevideo);
                // The buddy's display nick is formatted into the exit prompt at build time,
                // through getShowNick.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(getString(R.string.close_chatroom_window_title));
                builder.setMessage(String.format(exitString,
                        getShowNick(mBuddyNickName)));
                builder.setPositiveButton(getString(R.string.dialog_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // upload the video chat duration in seconds
                                if (isConnect) {
                                    // Integer division truncates toward zero: with connectTime at
                                    // 1,000,000 ms and the clock at 1,090,500 ms, the upload value
                                    // is 90500 / 1000 = 90.
                                    DataUploadUtils.uploadData(ChatWindowsActivity.this,
                                            TimeUtils.getCurrentDateTimeForUpload(),
                                            "010010",
                                            ((System.currentTimeMillis() - connectTime) / 1000) + "");
                                }

                                // The session is closed before the dialog is dismissed; the cancel
                                // button only dismisses, so the built dialog stays managed for the
                                // next show.
                                closeChatSession(true);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.dialog_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                mVideoDialogExit = builder.create();
                dialog = mVideoDialogExit;

                break;

            case 1095:

                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon);
                builder.setTitle(getString(R.string.prompt_title));
                builder.setPositiveButton(getString(R.string.dialog_btn_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Stops the running countdown task, records the current time as
                                // the latest user action, and drops the dialog so the next show
                                // rebuilds it with the count back at 10, then restarts the watch.
                                mVideoAutoExitTimerTask.cancel();
                                mVideoLatestUserOPerationTime = System
                                        .currentTimeMillis();
                                removeDialog(1095);
                                mVideoDialogAutoExit = null;
                                startAutoExitWatch();
                            }
                        });

                // Not cancelable, so the back key cannot close it; the continue button is the only
                // way out.
                builder.setCancelable(false);

                mVideoDialogAutoExit = builder.create();
                // The countdown number is shown in an inflated custom view rather than the message
                // text, so the TextView can be updated in place as mVideoCountDownTextView.
                LinearLayout countDownTView = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.auto_exit_count_down_view, null);
                mVideoCountDownTextView = (TextView) countDownTView
                        .findViewById(R.id.countdowntext);
                // Every rebuild starts the visible count at 10.
                mVideoAutoExitCountDown = 10;
                mVideoCountDownTextView.setText(mVideoAutoExitCountDown
                        .toString());
                mVideoDialogAutoExit.setView(countDownTView);

                dialog = mVideoDialogAutoExit;

                break;
            case 1045:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.chat_sms_title));
                String message = getString(R.string.chat_sms_message);
                builder.setMessage(String.format(message,
                        getShowNick(mBuddyNickName)));
                // Both buttons send the current message from getMessage(); the positive one passes
                // mode 2 and the negative one passes mode 1, and only the negative button
                // dismisses explicitly.
                builder.setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessage(getMessage(), 2);

                            }
                        });
                builder.setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessage(getMessage(), 1);
                                dialog.dismiss();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case 1066:
                // The broadcast carrying the buddy's username goes out when the dialog is built,
                // not when it is answered, so a reused managed instance does not send it again.
                Intent intentMessageState = new Intent("com.welvidor.imichat.intent.action.NEWMESSAGE_STATE");
                intentMessageState.putExtra("MessageUserName",
                        mBuddyUserName);
                sendBroadcast(intentMessageState);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.chat_buddy_apply));
                message = getApplyMessage();
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.chat_member_acp),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is removed first. The invitation message is then
                                // marked with state values 3 and 2, and the acceptance (flag 1) is
                                // sent to the server.
                                removeDialog(1066);
                                (mIChatService).updateChatMessageState(getMSId(), mBuddyId, 3, 2);
                                PtsWrapper.comfirmMemberInvition(getMSId(),
                                        mBuddyUserName, mBuddyNickName, 1);
                                // The count is read after the confirmation is sent. At 500 or more
                                // only a toast appears, and no buddy record, chat message or
                                // add-buddy broadcast follows.
                                int currentNum = (mIBuddyService).getBuddyCount();
                                Log.d("ChatWindowsActivity", "currentNum::" + currentNum);
                                if (currentNum >= 500) {
                                    Toast.makeText(ChatWindowsActivity.this, R.string.buddy_num_limit, Toast.LENGTH_SHORT).show();
                                } else {
                                    isBuddy = true;
                                    String session_memberinviteok = getString(R.string.session_memberinviteok);
                                    String content = String.format(session_memberinviteok,
                                            getShowNick(mBuddyNickName));
                                    // The stored buddy for mBuddyId is updated in place with
                                    // username, nickname and phone, plus the numeric status flags
                                    // shown, and then written back through editBuddyInfo.
                                    BuddyInfo pbuddy = mIBuddyService.getBuddyInfo(mBuddyId);
                                    pbuddy.setBuddy_username(mBuddyUserName);
                                    pbuddy.setBuddy_nickname(mBuddyNickName);
                                    pbuddy.setBuddy_phone(mBuddyPhone);
                                    pbuddy.setBuddy_onlineStatus(1);
                                    pbuddy.setState(1);
                                    pbuddy.setDeleted(0);
                                    pbuddy.setGroup(0);
                                    pbuddy.setPrestate(1);

                                    mIBuddyService.editBuddyInfo(pbuddy);

                                    // The friend list is requested again after the local edit, and
                                    // a system chat message with protocol 4, state 3 and type 1 is
                                    // built with the next message id for this buddy.
                                    PtsWrapper.getFriendList();
                                    ChatMessage chatMessage = new ChatMessage();
                                    chatMessage.setContent(content);
                                    chatMessage.setMsgid((mIChatService)
                                            .getNextMsgId(mBuddyId));
                                    chatMessage.setUsername(mBuddyUserName);
                                    chatMessage.setProtocol(4);
                                    chatMessage.setState(3);
                                    chatMessage.setType(1);
                                    chatMessage.setBuddyId(mBuddyId);
                                    chatMessage.setTimestamp(TimeUtils
                                            .getCurrentDateTime());
                                    if (isNewUserName) {
                                        mIChatService.insertChatMessage(chatMessage);
                                        saveChatSession(
                                                chatMessage.getMsgid(),
                                                chatMessage.getType());
                                    }
                                    // Added to the visible list whether or not it was persisted,
                                    // so the user sees the result even when isNewUserName is
                                    // false.
                                    addMesssage2List(true, 1, 0, mBuddyUserName, chatMessage.getMsgid(),
                                            content, TimeUtils.getCurrentDateTime(), 4, 0, 0, "", "", "");
                                    Intent intentAddBuddy = new Intent(
                                            "com.welvidor.imichat.intent.action.ACTION_ADDBUDDY");
                                    sendBroadcast(intentAddBuddy);
                                }
                            }
                        });
                builder.setNegativeButton(getString(R.string.chat_member_fail),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 邀请信息处理
                                (mIChatService).updateChatMessageState(getMSId(), mBuddyId, 3, 2);
                                PtsWrapper.comfirmMemberInvition(getMSId(),
                                        mBuddyUserName, mBuddyNickName, 0);
                                ChatMessage chatMessage = new ChatMessage();
                                String session_memberinvitefail = getString(R.string.session_memberinvitefail);
                                String content = String.format(session_memberinvitefail,
                                        getShowNick(mBuddyNickName));
                                chatMessage.setContent(content);
                                chatMessage.setMsgid((mIChatService)
                                        .getNextMsgId(mBuddyId));
                                chatMessage.setUsername(mBuddyUserName);
                                chatMessage.setProtocol(4);
                                chatMessage.setState(3);
                                chatMessage.setType(1);
                                chatMessage.setBuddyId(mBuddyId);
                                chatMessage.setTimestamp(TimeUtils
                                        .getCurrentDateTime());
                                if (isNewUserName) {
                                    mIChatService.insertChatMessage(chatMessage);
                                    saveChatSession(chatMessage.getMsgid(),
                                            chatMessage.getType());
                                }

                                addMesssage2List(true, 1, 0, mBuddyUserName, chatMessage.getMsgid(),
                                        content, TimeUtils.getCurrentDateTime(), 4, 0, 0, "", "", "");
                                removeDialog(1066);
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out only marks the invitation state and dismisses; no accept or
                    // reject is sent, so the invitation stays unanswered on the server side.
                    public void onCancel(DialogInterface dialog) {
                        (mIChatService).updateChatMessageState(
                                getMSId(), mBuddyId,
                                3, 2);
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            case 1080:
                // On devices without SMS, this case builds no invite dialog and continues into the
                // 2020 spinner below.
                if (SystemUtils.hasSMSFeature(mCtx)) {
                    dialog = new AlertDialog.Builder(ChatWindowsActivity.this)
                            .setTitle(R.string.invite_friend).setMessage(R.string.invite_msg)
                            .setPositiveButton(getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The SMS is sent only for a contacts buddy whose
                                            // phone is non-null, non-empty and not "-1"; otherwise
                                            // OK just closes the dialog.
                                            if (isContactsBuddy && mBuddyPhone != null && !"".equals(mBuddyPhone) && !"-1".equals(mBuddyPhone)) {
                                                smsMgr.sendTextMessage(mBuddyPhone,
                                                        null, getString(R.string.invite_sms_info), null, null);
                                            }

                                            removeDialog(1080);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.btn_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            removeDialog(1080);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).create();
                    break;
                }
                // without SMS support this falls through to the processing dialog
            case 2020:
                // Same spinner as id 2021, but cancelling removes id 2020; it is also what id 1080
                // yields without SMS.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getText(R.string.process_dealwith));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(2020);
                            }
                        });
                break;
            default:
                // Ids not handled here go to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // 显示对话框后弹出软键盘
    public void showInputDialog(int id){
        // Shows the dialog first, then toggles the soft keyboard 100 ms later on a Timer thread,
        // so the input field can exist before the keyboard is asked for. A new Timer is created on
        // each call.
        super.showDialog(id);
        Timer timer=new Timer(); // 设置定时器
        timer.schedule(new TimerTask() { // 弹出软键盘的定时器
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ChatWindowsActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // A toggle, not a show: if the keyboard is already open at that moment, this call
                // hides it.
                inputManager.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }

    /* hide Soft Keyboard */
    private void hideSoftKeyboard() {
        // Uses the window token of textView, so textView must be set and attached to a window
        // before this runs.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }
}
