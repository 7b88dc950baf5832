/*
 * Shows the buddy-request screen for the peer named in the intent. It collects an optional attach
 * note, limited to 140 characters, or 70 when the text fails StringUtils.isPureUtf8String, and a
 * counter reflects the current limit. Pressing OK checks three conditions in order: whether the
 * peer is the signed-in user, whether the peer is already a buddy, and whether the buddy count has
 * reached 500. Only when all three pass does it log an upload event, send the request through
 * PtsWrapper.addMember and return RESULT_OK. Every exit path goes through the overridden finish,
 * which hides the soft keyboard.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.BuddyInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.PreferencesUtils;
import com.welvidor.imichat.util.StringUtils;
import com.welvidor.imichat.util.TimeUtils;

public class MemberInviteActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MemberInviteActivity";
    private int mIndexSecect = 0;// 选择的下标
    private String mPeerUsername; // 会话对端用户名
    private String mPeerNickname; // 好友昵称
    private String mComment;// 发送的附言
    private Intent mIntent;
    private TextView mTitle;
    private IBuddyService mIBuddyService;    
    private InputMethodManager mImm;//软键盘管理类
    private TextView mLenthNotice;//剩余字符
    private EditText mApplyAttach;
    /**
     * Applied by the second input filter whenever the existing text plus the inserted text fails
     * isPureUtf8String.
     */
    private static final int MAX_ATTACH_UCS_LENTH = 70;//含非单字节字符时的最大长度
    /**
     * Hard cap applied by the LengthFilter to every input, and the denominator the counter shows
     * for empty or passing text.
     */
    private static final int MAX_ATTACH_LENTH = 140;//默认支持的最大长度

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        setContentView(R.layout.text_edit);
        mIntent = getIntent();
        mTitle = (TextView) findViewById(R.id.option_title);
        mTitle.setText(R.string.buddy_apply);
        mPeerUsername = mIntent.getStringExtra("com.welvidor.imichat.intent.extra.USER_NAME");
        mPeerNickname = mIntent.getStringExtra("com.welvidor.imichat.intent.extra.NICK_NAME");
        mIBuddyService = BuddyService.getInstance(this);
        Button send = (Button) findViewById(R.id.shared_btn_ok);
        send.setOnClickListener(this);
        Button cancle = (Button) findViewById(R.id.shared_btn_cancel);
        cancle.setOnClickListener(this);
        ImageButton btnDel = (ImageButton) findViewById(R.id.shared_del);
        btnDel.setOnClickListener(this);
        mApplyAttach = (EditText) findViewById(R.id.shared_edit);
        mApplyAttach.setInputType(InputType.TYPE_CLASS_TEXT);
        mApplyAttach.setHint(R.string.buddy_app_hint);
        mApplyAttach.setText("");
        mLenthNotice = (TextView) findViewById(R.id.shared_len);
        // The counter starts at zero because onCreate always clears the field just above.
        mLenthNotice.setText("0/" + MAX_ATTACH_LENTH);
        mApplyAttach.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (null != text && !"".equals(text)) {
                    // The numerator is the plain character count; only the denominator switches
                    // between 140 and 70 depending on the isPureUtf8String check.
                    if (StringUtils.isPureUtf8String(text)) {
                        mLenthNotice.setText(text.length() + "/" + MAX_ATTACH_LENTH);
                    } else {
                        mLenthNotice.setText(text.length() + "/" + MAX_ATTACH_UCS_LENTH);
                    }
                } else {
                    mLenthNotice.setText("0/" + MAX_ATTACH_LENTH);
                }
            }
        });
        // The LengthFilter runs first and caps at 140, and the custom filter then receives its
        // output. Deletions (empty src) pass through unchanged by returning null.
        mApplyAttach.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_ATTACH_LENTH),
                new InputFilter() {
                    //src          要添加的字符串   
                    //start        开始位置   
                    //end          结束位置   
                    //dest         原来的字符串   
                    //限制非单字节字符的输入长度
                    @Override
                    public CharSequence filter(CharSequence src, int start, int end,
                            Spanned dest, int dstart, int dend) {
                        if (src.length() < 1) {
                            // 删除操作，不作处理
                            return null;
                        } else {   
                            // The inserted text is checked together with everything already typed,
                            // so one failing character anywhere puts the whole field under the 70
                            // cap.
                            if(!StringUtils.isPureUtf8String(src.toString() + dest.toString())) {
                                int delLength = dend - dstart;//替换模式的话要用
                                int dstLength = dest.length();
                                // 当前内容已达最大显示限制
                                if (dstLength - delLength >= MAX_ATTACH_UCS_LENTH) {
                                    mApplyAttach.setSelection(dstart);
                                    return "";
                                } else if (dstLength - delLength + src.length() > MAX_ATTACH_UCS_LENTH) {
                                    // 一次性输入最大显示值之前的 非单字节字符
                                    int subLength = MAX_ATTACH_UCS_LENTH - dstLength + delLength;
                                    if (start + subLength < end) {
                                        src = src.subSequence(start, start + subLength);
                                    }
                                    return src;
                                } else {
                                    // 最大显示未达，依照原值输入
                                    return src;
                                }
                            } else {
                                return src;
                            }
                        } 
                    }
                    } });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every path out of the screen calls finish, including OK, cancel and back, so hiding the
     * keyboard here covers them all. The null check guards calls made before the EditText is
     * bound.
     */
    @Override
    public void finish() {
        if (mApplyAttach != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mApplyAttach.getWindowToken(), 0);
        }
        super.finish();
    }

    /**
     * Shows the apply_attach_limit toast on every text change once the length reaches 70; nothing
     * is done before or after the change.
     */
    class Watcher implements TextWatcher {

        String id;

        public Watcher(String id) {
            this.id = id;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() >= 70) {
                Toast.makeText(MemberInviteActivity.this, R.string.apply_attach_limit,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shared_del:
                mApplyAttach.setText(null);
                break;
         case R.id.shared_btn_ok:
                // The note is trimmed before it is stored in mComment and later sent with the
                // request.
                mComment = mApplyAttach.getText().toString().trim();//发送填写的通知信息
                setMComment(mComment);
                // The peer is looked up in the local buddy store; a non-null result means the peer
                // is already a buddy.
                BuddyInfo buddyInfo = mIBuddyService.queryByUsername(getMPeerUsername());
                String mine = PreferencesUtils.getUserName(this);
                int currentNum = mIBuddyService.getBuddyCount();
                Log.d(TAG, "currentNum::" + currentNum);
                // 如果添加的是自己 ，返回上一步
                if (mine.equals(getMPeerUsername())) {
                    Toast.makeText(this, getString(R.string.buddy_apply_mine), Toast.LENGTH_SHORT).show();
                // 已经是好友
                } else if (buddyInfo != null) {
                    String displayname = getMPeerNickname();
                    // A missing or empty nickname falls back to the username, so the toast always
                    // names the peer somehow.
                    if (displayname == null || displayname.equals("")) {
                        displayname = getMPeerUsername();
                    }
                    Toast.makeText(this, String.format(getString(R.string.un_re_add),
                            displayname), Toast.LENGTH_SHORT).show();
                // 超出意向好友个数限制
                } else if (currentNum >= 500) {
                    Toast.makeText(this, getString(R.string.buddy_num_limit), Toast.LENGTH_SHORT).show();
                } else {
                    // The upload event's last argument is "2" when a non-blank note is attached
                    // and "1" otherwise.
                    if (null != mComment && !"".equals(mComment.trim())) {
                        DataUploadUtils.uploadData(this, TimeUtils.getCurrentDateTimeForUpload(), "010023", "2");
                    } else {
                        DataUploadUtils.uploadData(this, TimeUtils.getCurrentDateTimeForUpload(), "010023", "1");
                    }
                    
                    PtsWrapper.addMember(getMPeerUsername(), getMPeerNickname(), getMComment());
                    Toast.makeText(this, getString(R.string.apply_send_ok),
                            Toast.LENGTH_SHORT).show();
                    
                    // RESULT_OK is set only on this success branch; the refusal branches still
                    // finish, but without setting a result here.
                    Intent intentBack = new Intent();
                    this.setResult(RESULT_OK, intentBack);//返回主页面                    
                }
                mImm.hideSoftInputFromWindow(mApplyAttach.getWindowToken(), 0);
                finish();
                break;
            case R.id.shared_btn_cancel:
                mImm.hideSoftInputFromWindow(mApplyAttach.getWindowToken(), 0);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean b = false;
        // Only the first back press finishes the screen and consumes the event. Held-key repeats
        // and other keys return false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            b = true;
        }
        return b;
    }

    public String getMPeerUsername() {
        return mPeerUsername;
    }

    public void setMPeerUsername(String peerUsername) {
        mPeerUsername = peerUsername;
    }

    public String getMPeerNickname() {
        return mPeerNickname;
    }

    public void setMPeerNickname(String peerNickname) {
        mPeerNickname = peerNickname;
    }

    public String getMComment() {
        return mComment;
    }

    public void setMComment(String comment) {
        mComment = comment;
    }

    public int getMIndexSecect() {
        return mIndexSecect;
    }

    public void setMIndexSecect(int indexSecect) {
        mIndexSecect = indexSecect;
    }
}
