/*
 * Shows a message with a yes button and a no button in a dialog with no title bar. After
 * construction the caller sets the text, each button's label and listener, and, through
 * setCancelShow, whether the no button and back/outside cancelling are offered. Each button only
 * forwards its tap to its listener and never dismisses the dialog, so a listener has to call
 * dismiss() itself.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message with a yes button and an optional no button.
 */
public class TipsDialog extends Dialog {

    private TextView tvMessage;
    private Button btnYes;
    private Button btnNo;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    public TipsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set here so the views exist before show(); setCancelShow is called after it.
        setContentView(R.layout.dialog_tips_layout);
        tvMessage = findViewById(R.id.tv_tips_message);
        btnYes = findViewById(R.id.btn_tips_yes);
        btnNo = findViewById(R.id.btn_tips_no);
        // With no listener set, a tap does nothing at all, not even close the dialog.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    /**
     * Works before or after show(), since the constructor has already looked up the views.
     */
    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    /**
     * Label and listener are set together. A null listener keeps the new label but leaves the
     * button inert.
     */
    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        btnYes.setText(text);
        this.yesOnclickListener = listener;
    }

    public void setNoOnclickListener(String text, onNoOnclickListener listener) {
        btnNo.setText(text);
        this.noOnclickListener = listener;
    }

    /**
     * Without the no button the dialog can only be confirmed, so back and outside taps are
     * ignored too.
     */
    public void setCancelShow(boolean show) {
        btnNo.setVisibility(show ? View.VISIBLE : View.GONE);
        setCancelable(show);
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
