/*
 * Edits one byte at a memory offset as two hex digits. setData can be called before or after
 * onCreate: the values are kept in fields and onCreate applies them to the views. OK validates the
 * text and passes it to the listener; prev and next only run their callbacks, which can call
 * setData to move to another offset. getChangedValue compares the edit against the byte last given
 * to setData. The keyboard appears 100 ms after show and is hidden on dismiss.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltedex.tools.top.component.softkeyboard.SoftKeyBoardUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.interfaces.OnEditTextSureListener;
import com.zalrolor.gba.emulator.settings.Constants;
import com.zalrolor.gba.emulator.utils.NumberUtils;

public class DataEditDialog extends BaseDialog {

    /**
     * Last values passed to setData; data is the baseline for getChangedValue.
     */
    private int offset = 0x00;
    private int data = 0x00;
    private EditText editText;
    private TextView tvSubTitle;

    private OnEditTextSureListener onEditSureListener;
    private Runnable onPrevClickListener;
    private Runnable onNextClickListener;

    public DataEditDialog(BaseActivity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_data);
        editText = findViewById(R.id.edit_text);
        tvSubTitle = findViewById(R.id.tv_sub_title);
        // The hex filter and the length limit of 2 keep the input to at most two characters.
        editText.setFilters(new InputFilter[]{Constants.HEX_INPUT_FILTER, new InputFilter.LengthFilter(2)});
        // Applies an offset and byte set before the views existed.
        setData(offset, data);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
        });

        // only a single byte (0~0xff) in hex is accepted
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String text = editText.getText().toString();
            // -1 is the fallback for text that does not parse, so empty or unparsable input leads
            // to the toast.
            int value = NumberUtils.parseHex(text, -1);
            if (value != -1 && value <= 0xff) {
                if (onEditSureListener != null) {
                    // The listener receives the raw text, not the parsed number, and the dialog
                    // stays open.
                    onEditSureListener.onSure(this, text);
                }
            } else {
                toast(R.string.input_data_invalid);
            }
        });

        findViewById(R.id.btn_prev).setOnClickListener(v -> {
            if (onPrevClickListener != null) {
                onPrevClickListener.run();
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (onNextClickListener != null) {
                onNextClickListener.run();
            }
        });
    }

    /** Returns the edited value, or -1 if it is unchanged or invalid. */
    public int getChangedValue() {
        int value = getEditValue();
        // With data 0x3f, the text "3F" returns -1 and "40" returns 0x40.
        return value == data ? -1 : value;
    }

    /** Returns the edited value in 0~0xff, or -1 if it is invalid. */
    public int getEditValue() {
        // Returns -1 before onCreate has bound the view.
        if (editText == null) return -1;
        int value = NumberUtils.parseHex(editText.getText().toString(), -1);
        if (value > 0xff) return -1;
        return value;
    }

    private void showSoftKeyboard() {
        if (editText == null) return;
        editText.postDelayed(() -> {
            SoftKeyBoardUtils.showSoftKeyboard(mContext, editText);
        }, 100);
    }

    public void setOnEditSureListener(OnEditTextSureListener onEditSureListener) {
        this.onEditSureListener = onEditSureListener;
    }

    public void setOnPrevClickListener(Runnable onPrevClickListener) {
        this.onPrevClickListener = onPrevClickListener;
    }

    public void setOnNextClickListener(Runnable onNextClickListener) {
        this.onNextClickListener = onNextClickListener;
    }

    public void setData(int offset, int data) {
        this.offset = offset;
        this.data = data;
        if (editText != null) {
            editText.setText(NumberUtils.toHexString(data, 2));
            // The whole text is selected so that typing replaces the old byte.
            editText.setSelection(0, editText.getText().length());
        }
        if (tvSubTitle != null) {
            // The offset follows its label as 8 hex digits.
            tvSubTitle.setText(mContext.getString(R.string.offset_) + NumberUtils.toHexString(offset, 8));
        }
    }

    @Override
    public void dismiss() {
        SoftKeyBoardUtils.hideSoftKeyboard(mContext, editText);
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        showSoftKeyboard();
    }
}
