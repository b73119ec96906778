/*
 * Six-digit password entry built from an inflated layout holding an EditText and six dot images.
 * Each text change is appended to the password buffer and the EditText is emptied at once, so only
 * the buffer holds the typed digits. One dot is shown per stored character. When the sixth
 * arrives, the listener's onComplete gets the whole string and the keyboard is hidden if
 * hideKeyboard is set. A delete key release removes the last character, hides its dot and calls
 * onDelete when the buffer was full.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lk.td.pay.utils.KeyboardUtil;
import com.lk.td.pay.zxb.R;

/**
 * 六位密码输入控件
 */
public class SecurityPasswordEditText extends LinearLayout {

    private final int passwordLength = 6;

    private LayoutInflater inflater;

    private View keyboardView;

    private EditText editText;

    private ImageView dotOne, dotTwo, dotThree, dotFour, dotFive, dotSix;

    private ImageView[] dots;

    /**
     * Holds the entered digits; the EditText itself is cleared after every change.
     */
    StringBuilder password;

    /**
     * May be null; every call site checks first.
     */
    public PasswordCompleteListener listener;

    private boolean hideKeyboard = true;


    public SecurityPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        password = new StringBuilder();
        initViews();
    }


    /**
     * 初始化控件
     */
    private void initViews() {

        // Inflated without a parent, then attached below with full width and wrapped height.
        keyboardView = inflater.inflate(R.layout.edittext_6_key, null);
        editText = (EditText) keyboardView.findViewById(R.id.keyboard_sex_et);
        dotOne = (ImageView) keyboardView.findViewById(R.id.keyboard_sex_et_pwd_one);
        dotTwo = (ImageView) keyboardView.findViewById(R.id.keyboard_sex_et_pwd_two);
        dotThree = (ImageView) keyboardView.findViewById(R.id.keyboard_sex_et_pwd_three);
        dotFour = (ImageView) keyboardView.findViewById(R.id.keyboard_sex_et_pwd_four);
        dotFive = (ImageView) keyboardView.findViewById(R.id.keyboard_sex_et_pwd_five);
        dotSix = (ImageView) keyboardView.findViewById(R.id.keyboard_sex_et_pwd_six);

        LayoutParams layoutParams = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.addTextChangedListener(textWatcher);
        editText.setOnKeyListener(keyListener);

        // dots[n - 1] stands for the n-th character, which onDigitAdded and onDigitDeleted rely
        // on.
        dots = new ImageView[passwordLength];
        dots[0] = dotOne;
        dots[1] = dotTwo;
        dots[2] = dotThree;
        dots[3] = dotFour;
        dots[4] = dotFive;
        dots[5] = dotSix;

        addView(keyboardView, layoutParams);
    }


    /**
     * 输入数字时调用这个方法
     */
    private void onDigitAdded() {
        // Called right after an append, so strLength is at least 1.
        String pwdString = password.toString();
        int strLength = pwdString.length();
        if (strLength <= passwordLength) {
            dots[strLength - 1].setVisibility(VISIBLE);
        }
        // Fires once, on reaching exactly six characters.
        if (strLength == passwordLength) {
            if (listener != null) {
                listener.onComplete(pwdString);
            }
            if (hideKeyboard) {
                KeyboardUtil.hideKeyboard(editText, getContext());

            }
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The delete below triggers this callback again with empty text, which this check
            // ignores.
            if (s.toString().length() != 0) {
                // Input after the sixth character is dropped but still cleared from the field.
                if (password.length() < passwordLength) {
                    password.append(s.toString());
                    onDigitAdded();
                }
                s.delete(0, s.length());
            }
        }
    };

    /**
     * 处理退格键的动作
     */
    View.OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key release is handled, so one press removes one character; returning true
            // consumes it.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                onDigitDeleted();
                return true;
            }
            return false;
        }
    };

    public EditText getSecurityEdit() {
        return editText;
    }

    /**
     * 设置是否隐藏键盘
     *
     * @param isHidden 默认隐藏键盘
     */
    public void setHiddenKey(boolean isHidden) {
        hideKeyboard = isHidden;
    }

    /**
     * 设置密码输入完成和删除的监听
     */
    public void setSecurityEditCompleListener(PasswordCompleteListener mListener) {
        listener = mListener;
    }


    /**
     * 删除一位数字时调用这个方法
     */
    private void onDigitDeleted() {
        // The string is taken before deleting, so onDelete receives all six characters when the
        // buffer was full.
        String pwdString = password.toString();
        int strLength = pwdString.length();

        // Deleting from an empty buffer changes nothing and calls no listener.
        if (strLength == 0) {
            // No more numbers left to delete
            return;
        } else if (strLength > 0 && strLength <= passwordLength) {
            //删除掉输入的数字
            password.delete(strLength - 1, strLength);
        }
        dots[strLength - 1].setVisibility(INVISIBLE);

        if (strLength == passwordLength) {
            if (listener != null)
                listener.onDelete(pwdString);
        }
    }

    /**
     * 清空密码
     */
    public void clearPassword() {
        // The buffer is emptied whatever its length. All dots are hidden in every case.
        if (password != null) {
            password.delete(0, password.length());
        }

        for (ImageView iv : dots) {
            iv.setVisibility(INVISIBLE);
        }
    }

    /**
     * onComplete gets the six-character string; onDelete gets the full string before its last
     * character is removed.
     */
    public interface PasswordCompleteListener {
        void onComplete(String s);

        void onDelete(String s);
    }

}
