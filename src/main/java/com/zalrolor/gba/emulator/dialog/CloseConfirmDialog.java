/*
 * Asks the user to confirm closing. OK saves the checkbox state as the close-confirm setting and
 * calls the listener; Cancel dismisses.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.interfaces.OnSureListener;
import com.zalrolor.gba.emulator.settings.AppSettings;

public class CloseConfirmDialog extends BaseDialog {

    private CheckBox cbConfirmClose;
    private OnSureListener onSureListener;

    public CloseConfirmDialog(BaseActivity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_close_confirm);
        cbConfirmClose = findViewById(R.id.cb_confirm_close);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // The setting is saved only when a listener is set, and this handler does not dismiss
            // the dialog itself.
            if (onSureListener != null) {
                AppSettings.INSTANCE.setCloseConfirm(cbConfirmClose.isChecked());
                onSureListener.onSure();
            }
        });
    }

    public void setOnSureListener(OnSureListener onSureListener) {
        this.onSureListener = onSureListener;
    }

}
