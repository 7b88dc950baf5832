/*
 * Presents a single-line text editor configured entirely from Intent extras and returns the edited
 * text to the caller as an EXTRA_EDIT_TEXT result. onCreate picks one of two layouts. The
 * email-address input type gets a confirm button that is enabled only while isEmail matches. Every
 * other input type gets OK, cancel and clear buttons plus an optional length counter. Both layouts
 * share one EditText field, one pair of length filters installed at the end of onCreate, and one
 * onClick switch. That switch returns the text trimmed by getEditTextStr.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用于单行文本输入的界面
 */
public class InputActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "InputActivity";
    /**
     * Used when the caller omits EXTRA_MAX_LENGTH, and through that default also as the limit for
     * text that fails the isPureUtf8String check.
     */
    public static final int MAX_LENGTH_DEFUALT = 100;//默认最大文本长度
    public static final String EXTRA_EDIT_TEXT = "edit_text_key";//编辑的内容
    public static final String EXTRA_EDIT_HINT = "edit_hint_key";//编辑框的提示内容
    public static final String EXTRA_MAX_LENGTH = "max_length_key";//最大输入长度,英文半角长度
    public static final String EXTRA_MAX_UCS2_LENGTH = "max_ucs2_length_key";//最大UNICODE编码输入长度
    public static final String EXTRA_TITLE = "title_key";//文本输入框名称
    public static final String EXTRA_INPUT = "input_key";//文本输入框的输入类型,目前有两种：文本输入只能输入英文和数字的（InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS）和可输入任何字符的（InputType.TYPE_CLASS_TEXT）
    public static final String EXTRA_NOTE = "note_key";//获取焦点时的提示内容
    public static final String EXTRA_SHOW_EDIT_LENGTH = "show_edit_length_key";//是否显示剩余字符
    /**
     * Bound in onCreate from whichever layout was chosen; getEditTextStr, the filters and onClick
     * all read it, so none of them work before onCreate has run.
     */
    private EditText mEditView;//输入框

    /**
     * Holds the caller's initial text; OK overwrites it with the untrimmed edit, but the returned
     * result is built from getEditTextStr, not from this field.
     */
    private String mEditTextStr;
    private String mTitleStr;

    private InputMethodManager mImm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Intent intent = getIntent();
        mEditTextStr = intent.getStringExtra(EXTRA_EDIT_TEXT);
        mTitleStr = intent.getStringExtra(EXTRA_TITLE);
        String editHintStr = intent.getStringExtra(EXTRA_EDIT_HINT);
        // Only an exact match with TYPE_TEXT_VARIATION_EMAIL_ADDRESS selects the email layout; any
        // other value, the TYPE_CLASS_TEXT default included, takes the general branch and is
        // handed to setInputType unchanged.
        int inputType = intent.getIntExtra(EXTRA_INPUT, InputType.TYPE_CLASS_TEXT);
        final int mMaxLength = intent.getIntExtra(EXTRA_MAX_LENGTH, MAX_LENGTH_DEFUALT);
        // Defaults to mMaxLength, so when only EXTRA_MAX_LENGTH is given both limits are equal and
        // the second filter never cuts text the LengthFilter has let through.
        final int mMaxUniLength = intent.getIntExtra(EXTRA_MAX_UCS2_LENGTH, mMaxLength);
        boolean isShowEditLength = intent.getBooleanExtra(EXTRA_SHOW_EDIT_LENGTH, true);
        // 文本输入中的模式
        if (InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS == inputType) {
            setContentView(R.layout.bind_email);
            TextView titleView = (TextView) findViewById(R.id.option_title);
            titleView.setText(mTitleStr);

            ImageButton btnDel = (ImageButton) findViewById(R.id.email_del);
            btnDel.setOnClickListener(this);

            mEditView = (EditText) findViewById(R.id.bind_email_edit);
            mEditView.setInputType(inputType);
            if (null != mEditTextStr && !"".equals(mEditTextStr)) {
                mEditView.setText(mEditTextStr);
            }
            if (null != editHintStr && !"".equals(editHintStr)) {
                mEditView.setHint(editHintStr);
            }
            final Button emailCheck = (Button) findViewById(R.id.btn_email_check);
            emailCheck.setOnClickListener(this);
            // Evaluated once on the prefilled text so a valid address passed in by the caller can
            // be confirmed without any edit; isEmail trims, so surrounding spaces do not block it.
            if (isEmail(getEditTextStr())) {
                emailCheck.setEnabled(true);
            } else {
                emailCheck.setEnabled(false);
            }

            mEditView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    // Re-checks the whole text after every change, so the button tracks the
                    // current content rather than the last keystroke.
                    if (isEmail(text)) {
                        emailCheck.setEnabled(true);
                    } else {
                        emailCheck.setEnabled(false);
                    }
                }
            });

        } else {
            setContentView(R.layout.text_edit);
            TextView titleView = (TextView) findViewById(R.id.option_title);
            titleView.setText(mTitleStr);

            Button btnOk = (Button) findViewById(R.id.shared_btn_ok);
            btnOk.setOnClickListener(this);
            Button btnCancel = (Button) findViewById(R.id.shared_btn_cancel);
            btnCancel.setOnClickListener(this);
            ImageButton btnDel = (ImageButton) findViewById(R.id.shared_del);
            btnDel.setOnClickListener(this);

            mEditView = (EditText) findViewById(R.id.shared_edit);
            mEditView.setInputType(inputType);
            if (null != mEditTextStr && !"".equals(mEditTextStr)) {
                mEditView.setText(mEditTextStr);
            }
            if (null != editHintStr && !"".equals(editHintStr)) {
                mEditView.setHint(editHintStr);
            }
            
            if (isShowEditLength) {
                final TextView lenView = (TextView) findViewById(R.id.shared_len);
                // 多语言模式
                if (null != mEditTextStr && !"".equals(mEditTextStr)) {
                    if (StringUtils.isPureUtf8String(mEditTextStr)) {
                        lenView.setText(mEditTextStr.length() + "/" + mMaxLength);
                    } else {
                        lenView.setText(mEditTextStr.length() + "/" + mMaxUniLength);
                    }
                } else {
                    lenView.setText("0/" + mMaxLength);
                }
                
                mEditView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString();
                        // Same rule as the initial counter above, reapplied after each edit so the
                        // denominator flips as soon as the text passes or fails isPureUtf8String.
                        if (null != text && !"".equals(text)) {
                            if (StringUtils.isPureUtf8String(text)) {
                                lenView.setText(text.length() + "/" + mMaxLength);
                            } else {
                                lenView.setText(text.length() + "/" + mMaxUniLength);
                            }
                        } else {
                            lenView.setText("0/" + mMaxLength);
                        }
                    }
                });
            }
        }
        // Android applies the filters in array order, each receiving the previous result, so
        // LengthFilter first caps the text at mMaxLength and the custom filter then applies the
        // tighter mMaxUniLength cap. This runs in both layouts.
        mEditView.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(mMaxLength),
                new InputFilter() {
                    //src          要添加的字符串   
                    //start        开始位置   
                    //end          结束位置   
                    //dest         原来的字符串   
                    //限制非单字节字符的输入长度
                    @Override
                    public CharSequence filter(CharSequence src, int start, int end, Spanned dest,
                            int dstart, int dend) {
                        Log.d(TAG, "src:" + src + ";start:" + start + ";end:" + end);
                        Log.d(TAG, "dest:" + dest + ";dstart:" + dstart + ";dend:" + dend);
                        // An empty src means characters are only being removed; returning null
                        // accepts the change unmodified.
                        if (src.length() < 1) {
                            // 删除操作，不作处理
                            return null;
                        } else {
                            // The check covers the inserted text joined to the whole existing
                            // text. A single failing character already present therefore subjects
                            // even plain additions to the mMaxUniLength cap.
                            if (!StringUtils.isPureUtf8String(src.toString() + dest.toString())) {
                                // Characters in dest between dstart and dend are being replaced,
                                // so they do not count toward the remaining length.
                                int delLength = dend - dstart;//替换模式的话要用
                                int dstLength = dest.length();
                                // 当前内容已达最大显示限制
                                if (dstLength - delLength >= mMaxUniLength) {
                                    mEditView.setSelection(dstart);
                                    return "";
                                } else if (dstLength - delLength + src.length() > mMaxUniLength) {
                                    // 一次性输入最大显示值之前的 非单字节字符
                                    int subLength = mMaxUniLength - dstLength + delLength;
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
                }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shared_btn_ok:
                // The keyboard is hidden before finish so it does not stay up over the returning
                // screen.
                mImm.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);
                Intent intent = new Intent();
                // Stores the raw text, while the extra put on the next line is the trimmed value
                // from getEditTextStr.
                setEditTextStr(mEditView.getText().toString());
                intent.putExtra(EXTRA_EDIT_TEXT, getEditTextStr());
                this.setResult(RESULT_OK, intent);//返回主页面
                finish();
                break;
            case R.id.shared_btn_cancel:
                mImm.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);
                finish();
                break;
            case R.id.shared_del:
                mEditView.setText(null);
                break;
            // Reachable only while the button is enabled, i.e. while isEmail accepts the text. The
            // returned value is trimmed the same way as on OK.
            case R.id.btn_email_check:
                mImm.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);
                Intent keyIntent = new Intent();
                // 输入的字符串中的空格去掉
                keyIntent.putExtra(EXTRA_EDIT_TEXT, getEditTextStr());
                this.setResult(RESULT_OK, keyIntent);
                finish();
                break;   
            case R.id.email_del:
                mEditView.setText(null);
                break;
        }
    }

    /**
     * 返回输入的字符串去掉前后的空格
     * 
     * @return
     */
    public String getEditTextStr() {
        // Reads the live EditText rather than mEditTextStr, so it reflects the current edit; trim
        // removes leading and trailing whitespace only.
        return this.mEditView.getText().toString().trim();
    }

    public void setEditTextStr(String editTextStr) {
        this.mEditTextStr = editTextStr;
    }

    /**
     * 用于判断是否为正确的邮箱
     * 
     * @param email
     * @return
     */
    private static boolean isEmail(String email) {
        // The pattern is compiled on every call, and matches() requires the whole trimmed string
        // to fit. "a.b@x-y.com" matches, while "a@b" fails because a final dot and word part is
        // required.
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");//规则  
        Matcher m = p.matcher(email.trim());
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }
    
}
