/*
 * Shows a message over a transparent dialog, hiding the text view when the message is null or
 * empty.
 */
package com.zalrolor.gba.emulator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;

/**
 * Message dialog, non-cancelable unless the caller makes it cancelable.
 */
public class LoadingDialog extends Dialog {
    private Context mContext;
    private TextView tvMessage;
    private String mMessage;

    public LoadingDialog(Context context) {
        super(context, R.style.TransparentDialog);
        mContext = context;
        // Back and outside taps do nothing unless the caller calls setCancelable(true).
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        tvMessage = findViewById(R.id.tv_message);
        // Applies any message set before the layout existed.
        setMessage(mMessage);
    }

    public void setMessage(int msgId) {
        setMessage(mContext.getString(msgId));
    }

    /**
     * The message is stored even before onCreate. It reaches the view only once tvMessage is set.
     */
    public void setMessage(String message) {
        mMessage = message;
        if (tvMessage != null) {
            if (message != null && !message.isEmpty()) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(mMessage);
            } else {
                tvMessage.setVisibility(View.GONE);
            }
        }
    }

}
