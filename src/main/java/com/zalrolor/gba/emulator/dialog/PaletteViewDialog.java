/*
 * Shows the emulator's background or sprite palette as a color grid, with details for the picked
 * color, a start/pause toggle, ACT export and an orientation-dependent layout. Palette data is
 * read by EmulatorPalette on the IO thread and handed back to the UI thread, where PaletteView
 * stores it and displaySelectedColor redraws the info rows. The isObj flag is shared state: it
 * chooses which palette refreshPalette reads and which tag the export file name gets. While the
 * game runs, a self-reposting runnable refreshes the grid every 100 ms. While it is paused, the
 * grid refreshes only on show or when the palette type is switched.
 */
package com.zalrolor.gba.emulator.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.FixedWidthSpan;
import com.zalrolor.gba.emulator.gamememory.EmulatorPalette;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.DateUtils;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.NumberUtils;
import com.zalrolor.gba.emulator.widget.PaletteView;

import java.io.File;

/**
 * 调色板窗口
 */
public class PaletteViewDialog extends BaseDialog {
    private final EmulatorActivity mActivity;
    private PaletteView paletteView;
    private ImageView btnStartPause;
    private FixedWidthSpan attrTitleSpan;
    private TextView tvType, tvColorIndex, tvRed, tvGreen, tvBlue, tvValue;
    private View llType, llInfo, vColor, btnExport, btnPrev, btnNext;
    /**
     * False selects the background palette and true the sprite palette; the two arrow buttons flip
     * it.
     */
    private boolean isObj = false;
    /**
     * The refresh loop now scheduled on the activity, or null when no loop runs; startAutoRefresh
     * and cancelAutoRefresh keep at most one posted at a time.
     */
    private Runnable autoRefreshRunnable;


    public PaletteViewDialog(EmulatorActivity context) {
        super(context);
        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_palette_view);
        setCanceledOnTouchOutside(false);

        paletteView = findViewById(R.id.palette_view);
        btnStartPause = findViewById(R.id.btn_start_pause);
        tvType = findViewById(R.id.tv_type);
        tvColorIndex = findViewById(R.id.tv_color_index);
        tvRed = findViewById(R.id.tv_red);
        tvGreen = findViewById(R.id.tv_green);
        tvBlue = findViewById(R.id.tv_blue);
        tvValue = findViewById(R.id.tv_value);
        llType = findViewById(R.id.ll_type);
        llInfo = findViewById(R.id.ll_info);
        vColor = findViewById(R.id.v_color);
        btnExport = findViewById(R.id.btn_export);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);

        // 属性标题宽度为3个字符
        attrTitleSpan = FixedWidthSpan.ofEms(3);

        // The icon is not set here; updateStartPauseButton reads the state again after a short
        // delay and picks the icon and refresh mode from it.
        btnStartPause.setOnClickListener(v -> {
            if (mActivity.isGameRunning()) {
                mActivity.pause();
            } else {
                mActivity.resume();
            }
            updateStartPauseButton();
        });

        findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());

        // 背景调色板
        btnPrev.setOnClickListener(v -> {
            // Acts only on a real change, so a second tap on the dimmed button does nothing. The
            // selection is cleared because a grid position in one palette has no meaning in the
            // other.
            if (isObj) {
                isObj = false;
                tvType.setText(R.string.bg_palette);
                btnPrev.setAlpha(0.6f);
                btnNext.setAlpha(1.f);
                paletteView.clearSelectedColor();
                refreshPalette();
            }
        });

        // 精灵调色板
        btnNext.setOnClickListener(v -> {
            if (!isObj) {
                isObj = true;
                tvType.setText(R.string.obj_palette);
                btnPrev.setAlpha(1.f);
                btnNext.setAlpha(0.6f);
                paletteView.clearSelectedColor();
                refreshPalette();
            }
        });

        // 导出调色板（ACT格式）
        btnExport.setOnClickListener(v -> {
            // The name joins the game file's name, "bg" or "obj", and the current millisecond
            // time, giving for example "<game>_bg_<millis>.act" in the palette directory. The time
            // part keeps repeated exports from sharing a name.
            File actFile = new File(FilePathConfigs.getPaletteDirectory(),
                    mActivity.getGameFileName().getName() + "_"
                            + (isObj ? "obj" : "bg") + "_"
                            + DateUtils.currentTimeMillis()
                            + ".act");
            // Exports exactly what the grid shows now, and shows a toast only when FileUtils
            // reports success.
            if (FileUtils.exportActPalette(actFile, paletteView.getPalette())) {
                toast(mActivity.getString(R.string.palette_exported_, actFile.getName()));
            }

        });

        // A tap marks the cell as selected first, so displaySelectedColor reads the new position
        // and color.
        paletteView.setOnColorClickListener((row, column, color) -> {
            paletteView.setSelectedColorAt(row, column);
            displaySelectedColor();
        });
    }

    private void updateStartPauseButton() {
        // Waits 50 ms so isGameRunning() reflects the pause/resume just requested before the icon
        // and refresh loop are chosen; a dialog closed meanwhile is left alone. autoResume is
        // turned off while the dialog is open and turned back on in dismiss().
        mActivity.postDelayed(() -> {
            if (!isShowing()) return;
            mActivity.autoResume(false);
            if (mActivity.isGameRunning()) {
                btnStartPause.setImageResource(R.drawable.ic_pause);
                startAutoRefresh();
            } else {
                btnStartPause.setImageResource(R.drawable.ic_start);
                cancelAutoRefresh();
            }
        }, 50);
    }


    /**
     * Cancels first so two loops never run side by side. The first run is posted at once, then
     * each run posts itself again 100 ms later until cancelAutoRefresh removes it.
     */
    private void startAutoRefresh() {
        cancelAutoRefresh();
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshPalette();
                // The palette read itself goes to the IO thread, so this 100 ms pace does not wait
                // for the read to finish.
                mActivity.postDelayed(this, 100);
            }
        };
        mActivity.post(autoRefreshRunnable);
    }


    private void cancelAutoRefresh() {
        if (autoRefreshRunnable != null) {
            mActivity.removeCallbacks(autoRefreshRunnable);
            autoRefreshRunnable = null;
        }
    }

    // 刷新调色板
    private void refreshPalette() {
        // The views are assigned in onCreate, so a call before that has nothing to update.
        if (tvType == null) { // 还未初始化完成
            return;
        }
        ThreadWrapper.ioThreadExecute(() -> {
            int[] palette = EmulatorPalette.getPalette(isObj, -1);
            // PaletteView and the info views are touched only on the UI thread, after the read is
            // done.
            mActivity.runOnUiThread(() -> {
                paletteView.setPalette(palette);
                displaySelectedColor();
            });
        });
    }


    // 展示选中的颜色信息
    private void displaySelectedColor() {
        int color = paletteView.getSelectedColor();
        // Forces full alpha so the swatch stays visible even if the stored color has a zero alpha
        // byte.
        vColor.setBackgroundColor(color | 0xFF000000);
        Pair<Integer, Integer> index = paletteView.getSelectedColorPosition();
        tvColorIndex.setText(getString(R.string.color_index_)
                + "(" + index.first + "," + index.second + ")");
        displayAttr(tvRed, R.string.red_, Color.red(color));
        displayAttr(tvGreen, R.string.green_, Color.green(color));
        displayAttr(tvBlue, R.string.blue_, Color.blue(color));
        // Passes two values: the emulator's own color value and the full color, which displayAttr
        // prints as "#RRGGBB".
        displayAttr(tvValue, R.string.value_, EmulatorPalette.gbaColor(color), color);
    }

    /**
     * With one value it writes "0x" plus NumberUtils.toHexString(value, 2) and the decimal padded
     * to three digits; with two values the width becomes 4 and the second value is printed in hex
     * after "#". For red 255 this gives "0xFF (255)".
     */
    private void displayAttr(TextView textView, int titleStringId, int... values) {
        String title = mActivity.getString(titleStringId);
        StringBuilder content = new StringBuilder("0x")
                .append(NumberUtils.toHexString(values[0], values.length * 2))
                .append(" (");


        if (values.length == 2) { // 真实颜色
            content.append("#").append(NumberUtils.toHexString(values[1], 6));
        } else { // 颜色值占位补0
            // Pads the decimal to three places: 5 becomes "005", 42 becomes "042", and 255 is left
            // as it is.
            if (values[0] < 10) {
                content.append("00");
            } else if (values[0] < 100) {
                content.append("0");
            }
            content.append(values[0]);
        }
        content.append(")");

        // The fixed-width span covers only the title, so the values of all four rows start in the
        // same column.
        SpannableString spannable = new SpannableString(title + content);
        spannable.setSpan(attrTitleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Landscape puts the palette on the left at full height, with the type row, info block and
     * export button to its right. Portrait stacks the type row, the palette at full width, then
     * the info block and the export button.
     */
    @Override
    protected void onOrientationAdaptation(boolean isOrientationLandscape) {
        super.onOrientationAdaptation(isOrientationLandscape);
        final ConstraintLayout.LayoutParams typeParams = (ConstraintLayout.LayoutParams) llType.getLayoutParams();
        final ConstraintLayout.LayoutParams paletteViewParams = (ConstraintLayout.LayoutParams) paletteView.getLayoutParams();
        final ConstraintLayout.LayoutParams infoParams = (ConstraintLayout.LayoutParams) llInfo.getLayoutParams();
        final ConstraintLayout.LayoutParams exportParams = (ConstraintLayout.LayoutParams) btnExport.getLayoutParams();
        // Each branch resets to UNSET every constraint the other branch sets, so switching
        // orientation never leaves stale anchors behind.
        if (isOrientationLandscape) {
            // LL.start => palette.end
            typeParams.startToEnd = R.id.palette_view;
            typeParams.startToStart = ConstraintLayout.LayoutParams.UNSET;

            // Palette Width: WRAP_CONTENT, Height: MATCH_PARENT
            paletteViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            paletteViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // palette.start => parent.start
            paletteViewParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;

            paletteViewParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;

            // LLInfo.width = MATCH_CONSTRAINT
            infoParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

            // LLInfo.start => palette.end
            infoParams.startToEnd = R.id.palette_view;
            infoParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            infoParams.topToBottom = R.id.ll_type;

            // exportParams.start => palette.end
            exportParams.startToEnd = R.id.palette_view;

            // exportParams.bottom => parent.bottom
            exportParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            exportParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            exportParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        } else {
            // LL.start => parent.start
            typeParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            typeParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;

            // Palette Width: MATCH_PARENT, Height: WRAP_CONTENT
            paletteViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paletteViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            paletteViewParams.startToStart = ConstraintLayout.LayoutParams.UNSET;

            // Palette.top => LL.bottom
            paletteViewParams.topToBottom = R.id.ll_type;

            // LLInfo.width = MATCH_PARENT
            infoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            infoParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            infoParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            infoParams.topToBottom = R.id.palette_view;

            exportParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            exportParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

            // export.top => palette.bottom, export.end => parent.end
            exportParams.topToBottom = R.id.palette_view;
            exportParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        // 设置属性
        llType.setLayoutParams(typeParams);
        // Setting the params again makes each view lay itself out with the edited constraints.
        paletteView.setLayoutParams(paletteViewParams);
        llInfo.setLayoutParams(infoParams);
        btnExport.setLayoutParams(exportParams);
    }


    @Override
    public void dismiss() {
        // Closing stops the refresh loop and always leaves the game running, even if it was paused
        // inside the dialog, and restores auto-resume.
        super.dismiss();
        cancelAutoRefresh();
        mActivity.autoResume(true);
        if (!mActivity.isGameRunning()) {
            mActivity.resume();
        }

    }

    /**
     * The button refresh runs 50 ms later and starts the loop if the game is running. For a paused
     * game nothing else refreshes, so the palette is loaded once here.
     */
    @Override
    public void show() {
        super.show();
        updateStartPauseButton();
        if (!mActivity.isGameRunning()) {
            refreshPalette();
        }
    }

}
