/*
 * Shows a dialog that waits for a key press and reports its key code to the caller, for use as a
 * key mapping. Every key is consumed, and the code is passed on after the current event finishes.
 * Clear reports KEYCODE_UNKNOWN, and neither key input nor Cancel reports anything else.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.caltedex.tools.top.component.log.LOG;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.interfaces.OnIntSureListener;

public class KeyMappingInputDialog extends BaseDialog {
    /**
     * Kept so a title set before onCreate is applied once tvTitle exists.
     */
    private String title = "";
    private TextView tvTitle;
    private OnIntSureListener onSureListener;

    public KeyMappingInputDialog(BaseActivity context) {
        super(context, DialogWidthType.WIDTH_80);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_keymapping_input);
        tvTitle = findViewById(R.id.tv_title);
        setTitle(title);

        findViewById(R.id.btn_cancel).setOnClickListener((v) -> dismiss());

        findViewById(R.id.btn_clear).setOnClickListener((v) -> {
            dismiss();
            if (onSureListener != null) {
                // KeyEvent.KEYCODE_UNKNOWN (0) is used here as "no mapping".
                onSureListener.onSure(KeyEvent.KEYCODE_UNKNOWN);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LOG.t("KeyMappingInputDialog", "onKeyDown keyCode=" + keyCode);
        // tvTitle is only used for its handler here. It exists by the time keys arrive, because
        // keys reach only a shown dialog.
        tvTitle.post(() -> { // report the key after the current event has been handled
            if (onSureListener != null) {
                onSureListener.onSure(keyCode);
            }
        });
        return true;
    }


    public void setTitle(String title) {
        this.title = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setOnSureListener(OnIntSureListener onSureListener) {
        this.onSureListener = onSureListener;
    }
}
