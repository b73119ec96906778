/*
 * Builds a themed dialog from one layout with an optional title, an optional message and up to
 * three buttons. Each button is shown only when both its text and its listener are given. The
 * static factories first decide through shouldShowTitle and shouldShowButtons whether the top and
 * bottom sections appear at all, and only then fill each view through setTitle, setMessage and
 * setButton1 to setButton3. Every button routes its click to onClick, which passes it to the
 * stored listener along with the button's index.
 */
package com.lk.td.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lk.td.pay.wedget.HandyTextView;
import com.lk.td.pay.zxb.R;

public class GenericDialog extends Dialog implements View.OnClickListener {

    /**
     * Set by each createWithThreeButtons call. onClick passes the clicked instance to listeners.
     * It stays null if only the constructor was used.
     */
    private static GenericDialog current = null;

    /**
     * Looked up once in initViews and used by every setter without null checks, so the inflated
     * layout must contain each of these ids.
     */
    private LinearLayout rootLayout;
    private LinearLayout topLayout;
    private LinearLayout titleLayout;
    private HandyTextView titleView;
    private LinearLayout contentLayout;
    private HandyTextView messageView;
    private LinearLayout bottomLayout;
    private Button button1;
    private Button button2;
    private Button button3;
    /**
     * Set only when the matching button is made visible; onClick checks them to decide whether a
     * click does anything.
     */
    private DialogInterface.OnClickListener listener1;
    private DialogInterface.OnClickListener listener2;
    private DialogInterface.OnClickListener listener3;

    private Context context;

    /**
     * Single-button form: the title and message are passed on, and buttons 2 and 3 get null text
     * and listeners, so they are hidden.
     */
    public static GenericDialog create(Context context, CharSequence title,
                                       CharSequence message,
                                       CharSequence buttonText,
                                       DialogInterface.OnClickListener listener) {
        return createWithThreeButtons(context, title, message,
                buttonText, listener, null, null, null, null);
    }

    public static GenericDialog createWithThreeButtons(Context context,
                                                       CharSequence title,
                                                       CharSequence message,
                                                       CharSequence button1Text,
                                                       DialogInterface.OnClickListener button1Listener,
                                                       CharSequence button2Text,
                                                       DialogInterface.OnClickListener button2Listener,
                                                       CharSequence button3Text,
                                                       DialogInterface.OnClickListener button3Listener) {
        current = new GenericDialog(context);

        // When title and message are both null, the whole top section is hidden and both setters
        // are skipped. With a null title and the message "Saved", the section shows,
        // setTitle(null) hides only the title row and setMessage shows the text.
        if (current.shouldShowTitle(title, message)) {
            current.setTitle(title);
            current.setMessage(message);
        }

        // If no text and listener pair is complete, the bottom bar is hidden and the setters are
        // skipped. Otherwise each setter shows or hides its own button, so "OK" with a listener
        // plus two null pairs shows one button.
        if (current.shouldShowButtons(button1Text, button1Listener,
                button2Text, button2Listener, button3Text,
                button3Listener)) {
            current.setButton1(button1Text, button1Listener);
            current.setButton2(button2Text, button2Listener);
            current.setButton3(button3Text, button3Listener);
        }

        current.setCancelable(true);
        current.setCanceledOnTouchOutside(true);
        return current;
    }

    /**
     * The layout must be set before initViews, because findViewById finds nothing until it is
     * inflated. bindListeners in turn needs the buttons found by initViews.
     */
    public GenericDialog(Context context) {
        super(context, R.style.Theme_Light_FullScreenDialogAct);
        this.context = context;
        setContentView(R.layout.common_dialog_generic);
        initViews();
        bindListeners();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }


    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_root);
        topLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_top);
        titleLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_title);
        titleView = (HandyTextView) findViewById(R.id.dialog_generic_htv_title);
        contentLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_content);
        messageView = (HandyTextView) findViewById(R.id.dialog_generic_htv_message);
        bottomLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_bottom);
        button1 = (Button) findViewById(R.id.dialog_generic_btn_button1);
        button2 = (Button) findViewById(R.id.dialog_generic_btn_button2);
        button3 = (Button) findViewById(R.id.dialog_generic_btn_button3);
        rootLayout.setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
    }

    /**
     * A null message hides the content section. Empty but non-null text still shows it.
     */
    public void setMessage(CharSequence message) {
        if (message != null) {
            contentLayout.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The button is hidden if either argument is null. A valid pair also turns the bottom bar back
     * on, even if shouldShowButtons hid it.
     */
    public void setButton1(CharSequence text, OnClickListener listener) {
        if (text != null && listener != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button1.setText(text);
            this.listener1 = listener;
        } else {
            button1.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when at least one button has both text and a listener, and as a side effect
     * sets the bottom bar's visibility to match.
     */
    public boolean shouldShowButtons(CharSequence text1, OnClickListener listener1,
                                     CharSequence text2, OnClickListener listener2,
                                     CharSequence text3, OnClickListener listener3) {
        if (!(text1 != null && listener1 != null
                ||  text2 != null && listener2 != null
                ||  text3 != null && listener3 != null)) {
            bottomLayout.setVisibility(View.GONE);
            return false;
        }

        bottomLayout.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Returns false only when both values are null. One non-null value is enough to show the top
     * section.
     */
    public boolean shouldShowTitle(CharSequence title, CharSequence message){
        if (title == null && message == null) {
            topLayout.setVisibility(View.GONE);
            return false;
        }
        topLayout.setVisibility(View.VISIBLE);
        return true;
    }

    public void setButton2(CharSequence text, OnClickListener listener) {
        if (text != null && listener != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button2.setText(text);
            this.listener2 = listener;
        } else {
            button2.setVisibility(View.GONE);
        }
    }

    public void setButton3(CharSequence text, OnClickListener listener) {
        if (text != null && listener != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button3.setText(text);
            this.listener3 = listener;
        } else {
            button3.setVisibility(View.GONE);
        }
    }

    /**
     * The which argument is the index 0, 1 or 2, not a DialogInterface BUTTON constant. Nothing
     * here dismisses the dialog, so a listener must call dismiss itself if the dialog should
     * close.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_generic_btn_button1:
                if (listener1 != null) {
                    listener1.onClick(this, 0);
                }
                break;
            case R.id.dialog_generic_btn_button2:
                if (listener2 != null) {
                    listener2.onClick(this, 1);
                }
                break;
            case R.id.dialog_generic_btn_button3:
                if (listener3 != null) {
                    listener3.onClick(this, 2);
                }
                break;
            default:
                break;
        }
    }


    /**
     * The title goes to the layout's own title view. Null hides that row instead of clearing the
     * text.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (title != null) {
            titleLayout.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }
}
