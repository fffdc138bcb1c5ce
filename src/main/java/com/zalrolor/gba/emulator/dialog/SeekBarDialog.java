/*
 * A dialog with a seek bar that shows the current value as a number and gives the final value to a
 * listener when OK is pressed. The title, maximum and progress can be set before or after the
 * views exist: setters store the value, and onCreate applies whatever was stored.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.interfaces.OnIntSureListener;

/**
 * 进度条窗口
 */
public class SeekBarDialog extends BaseDialog {
    private TextView tvTitle, tvNum;
    private SeekBar seekBar;
    private String title = null;
    private OnIntSureListener onSureListener;
    private int max = 100;
    /**
     * -1 means no progress was set, so the bar keeps its layout default.
     */
    private int progress = -1;


    public SeekBarDialog(BaseActivity context, int titleStringId, int maxProgress) {
        super(context, DialogWidthType.WIDTH_80);
        title = context.getString(titleStringId);
        this.max = maxProgress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_seek_bar);

        tvTitle = findViewById(R.id.tv_title);
        tvNum = findViewById(R.id.tv_num);
        seekBar = findViewById(R.id.seek_bar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and setProgress calls, so the number always matches the
                // bar.
                tvNum.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 初始化
        setMax(max);
        setTitle(title);
        setProgress(progress);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // Closes first, then reports the value the bar holds at the moment OK is pressed.
            dismiss();
            if (onSureListener != null) {
                onSureListener.onSure(seekBar.getProgress());
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
        if (tvTitle != null && this.title != null) {
            tvTitle.setText(title);
        }
    }

    public void setMax(int max) {
        this.max = max;
        if (seekBar != null) {
            seekBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Calling it before onCreate only stores the value. Passing -1 never moves the bar.
        if (seekBar != null && this.progress != -1) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * Returns 0 until the views exist, even if a progress was stored.
     */
    public int getProgress() {
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    public void setOnSureListener(OnIntSureListener listener) {
        onSureListener = listener;
    }
}
