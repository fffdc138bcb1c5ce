/*
 * Collects text with a configurable title, default text, hint, minimum lines and input filters.
 * Each setter stores its value and applies it to the view when the view exists; onCreate replays
 * the stored values, so setters can be called before show. OK passes the current text to the
 * listener without checking it or dismissing. The keyboard appears 100 ms after show and is hidden
 * on dismiss.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltedex.tools.top.component.softkeyboard.SoftKeyBoardUtils;
import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.interfaces.OnEditTextSureListener;

public class EditTextDialog extends BaseDialog {

    private TextView tvTitle;
    private EditText editText;
    private String mTitle = "";
    private String mDefault = "";
    private String mHint = "";
    /**
     * Null means not set, so onCreate leaves the view's own min lines and filters alone.
     */
    private Integer mMinLines = null;
    private InputFilter[] mFilters = null;
    private boolean mSingleLine = false;

    private OnEditTextSureListener onEditSureListener;

    public EditTextDialog(BaseActivity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);
        tvTitle = findViewById(R.id.tv_title);
        editText = findViewById(R.id.edit_text);
        // apply values set before the views existed
        setTitle(mTitle);
        setDefault(mDefault);
        setHint(mHint);
        if (mMinLines != null) {
            setMinLines(mMinLines);
        }
        if (mFilters != null) {
            setFilters(mFilters, mSingleLine);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String text = editText.getText().toString();
            if (onEditSureListener != null) {
                onEditSureListener.onSure(this, text);
            }

        });
    }

    @Override
    public void setTitle(int stringRes) {
        // Resolves the resource, then stores and shows it like the string form.
        setTitle(getString(stringRes));
    }

    public void setTitle(String title) {
        this.mTitle = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setDefault(String text) {
        this.mDefault = text;
        if (editText != null) {
            // Null is shown as empty text, though mDefault keeps the null; the cursor is placed at
            // the end, e.g. position 3 for "abc".
            if (text == null) {
                text = "";
            }
            editText.setText(text);
            editText.setSelection(text.length());
        }
    }

    private void showSoftKeyboard() {
        if (editText == null) return;
        editText.postDelayed(() -> {
            SoftKeyBoardUtils.showSoftKeyboard(mContext, editText);
        }, 100);
    }

    public void setHint(String hint) {
        mHint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public void setMinLines(int minLines) {
        mMinLines = minLines;
        // mSingleLine is updated so the setFilters call in onCreate keeps the same mode. 1 means
        // single line; any other value gives multi-line with its own background and 5 dp padding.
        mSingleLine = minLines == 1;
        if (editText != null) {
            if (minLines == 1) {
                editText.setSingleLine(true);
            } else {
                editText.setSingleLine(false);
                editText.setMinLines(minLines);
                editText.setBackgroundResource(R.drawable.bg_multi_line_text);
                // 5 dp converted to pixels for the device's density.
                int padding = DimensionUtils.sysDp2px(mContext, 5f);
                editText.setPadding(padding, padding, padding, padding);
            }
        }
    }

    public void setFilters(InputFilter[] filters) {
        // Passes false, so this form switches single-line mode off.
        setFilters(filters, false);
    }

    /**
     * Single-line mode is also set here, and the one-argument form turns it off. onCreate applies
     * filters after min lines with the single-line mode of whichever of the two was set last.
     */
    public void setFilters(InputFilter[] filters, boolean singleLine) {
        mFilters = filters;
        mSingleLine = singleLine;
        if (editText != null) {
            editText.setSingleLine(singleLine);
            editText.setFilters(filters);
        }
    }

    public void setOnEditSureListener(OnEditTextSureListener onEditSureListener) {
        this.onEditSureListener = onEditSureListener;
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before the dialog is dismissed.
        SoftKeyBoardUtils.hideSoftKeyboard(mContext, editText);
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        showSoftKeyboard();
    }
}
