/*
 * Collects one line of text in a dialog with no title bar and passes it to whichever TextCallback
 * was registered. The dialog closes itself after every tap on the send button.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Input line with a send button; the text goes to the TextCallback.
 */
public class MessageDialog extends Dialog {

    private EditText etMessage;
    private Button btnSend;
    private TextCallback textCallback;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message_layout);
        // Open the keyboard with the dialog.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        etMessage = findViewById(R.id.et_message);
        btnSend = findViewById(R.id.btn_send);
        // The tap always dismisses the dialog, even when no callback is set. An empty field is
        // still passed on, as an empty string.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textCallback != null) {
                    textCallback.showInputText(etMessage.getText().toString());
                }
                dismiss();
            }
        });
    }

    /**
     * Can be set before or after show(), because the field is read only when send is tapped.
     */
    public void setTextCallback(TextCallback textCallback) {
        this.textCallback = textCallback;
    }

    public interface TextCallback {
        void showInputText(String s);
    }
}
