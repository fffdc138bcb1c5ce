/*
 * Previews one sprite attribute entry of the running game, numbered 0 to 127, showing its image,
 * position, size, start tile, palette and flip flags. Each read runs on an IO thread through
 * EmulatorOam.getOam. The result is stored in currentOam and then rendered on the UI thread. While
 * the game runs, a self-reposting runnable refreshes every 100 ms; pausing cancels it, and the
 * prev/next buttons step the index and refresh once. Dismissing stops the loop and resumes a
 * paused game.
 */
package com.zalrolor.gba.emulator.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.FixedWidthSpan;
import com.zalrolor.gba.emulator.bean.OamBean;
import com.zalrolor.gba.emulator.gamememory.EmulatorOam;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.DateUtils;
import com.zalrolor.gba.emulator.utils.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 精灵Oam预览
 *
 */
public class OamViewDialog extends BaseDialog {

    private final EmulatorActivity mActivity;

    private ImageView btnStartPause;
    private TextView tvNum;
    private TextView tvXY;
    private TextView tvSize;
    private TextView tvTile;
    private TextView tvPalette;
    private TextView tvFlip;

    private ImageView ivImage;
    private View btnPrev;
    private View btnNext;


    /**
     * Holds the scheduled refresh loop so cancelAutoRefresh can remove it. It is null when no loop
     * is active.
     */
    private Runnable autoRefreshRunnable;
    /**
     * Written on the IO thread and read on the UI thread. It stays null until the first refresh
     * completes.
     */
    private final AtomicReference<OamBean> currentOam = new AtomicReference<>();
    private FixedWidthSpan attrTitleSpan;

    public OamViewDialog(EmulatorActivity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_oam_view);
        setCanceledOnTouchOutside(false);

        ivImage = findViewById(R.id.iv_image);
        btnStartPause = findViewById(R.id.btn_start_pause);
        tvNum = findViewById(R.id.tv_num);
        tvXY = findViewById(R.id.tv_xy);
        tvSize = findViewById(R.id.tv_size);
        tvTile = findViewById(R.id.tv_tile);
        tvPalette = findViewById(R.id.tv_palette);
        tvFlip = findViewById(R.id.tv_flip);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);

        // One span shared by every attribute line, so all titles take the same fixed width and the
        // values line up.
        attrTitleSpan = FixedWidthSpan.ofEms(5);

        // Starts at entry 0, which also dims the prev button.
        displayOamNum(0);


        btnStartPause.setOnClickListener(v -> {
            if (mActivity.isGameRunning()) {
                mActivity.pause();
            } else {
                mActivity.resume();
            }
            updateStartPauseButton();
        });

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            dismiss();
        });

        btnPrev.setOnClickListener(v -> {
            // Alpha doubles as the enabled state. displayOamNum sets 0.6 at the ends of the 0..127
            // range, so a dimmed button ignores taps.
            if (btnPrev.getAlpha() != 1.0f) {
                return;
            }
            // The selected index lives only in tvNum's text, so it is parsed back from there
            // before stepping.
            displayOamNum(NumberUtils.parseInt(tvNum.getText()) - 1);
            refreshOam();
        });
        btnNext.setOnClickListener(v -> {
            if (btnNext.getAlpha() != 1.0f) {
                return;
            }
            displayOamNum(NumberUtils.parseInt(tvNum.getText()) + 1);
            refreshOam();
        });

        findViewById(R.id.btn_export).setOnClickListener(v -> {
            OamBean curr = currentOam.get();
            // The name joins the game file's name, the entry number and the current millis. For
            // example, entry 5 of game.gba gives game.gba_oam5_ followed by the millis and .png.
            File target = new File(FilePathConfigs.getOamDirectory(),
                    mActivity.getGameFileName().getName()
                            + "_oam" + tvNum.getText() + "_" + DateUtils.currentTimeMillis() + ".png"
            );
            // A toast appears only when saveToFile reports success; a failed save shows nothing.
            if (curr.preview.saveToFile(target)) {
                mActivity.toast(mActivity.getString(R.string.image_export_, target.getName()));
            }
        });
    }

    private void displayOamNum(int num) {
        tvNum.setText(String.valueOf(num));

        // Prev is at full opacity only above 0, and next only below 127. With num 127, next dims
        // to 0.6 while prev stays at 1.0.
        btnPrev.setAlpha(num > 0 ? 1.0f : 0.6f);
        btnNext.setAlpha(num >= 127 ? 0.6f : 1.0f);
    }

    /**
     * 更新暂停/启动按钮的状态 并根据按钮状态自动刷新
     */
    private void updateStartPauseButton() {
        // The check runs 50 ms after the call, unless the dialog was closed meanwhile. autoResume
        // is switched off here and switched back on in dismiss.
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
        }, 50L);

    }

    /**
     * 自动刷新
     */
    private void startAutoRefresh() {
        // Cancelling first keeps at most one loop alive when this is called repeatedly.
        cancelAutoRefresh();

        // Each run refreshes and then reposts the same instance 100 ms later. The loop therefore
        // continues until removeCallbacks is given this exact object, which cancelAutoRefresh does
        // through autoRefreshRunnable.
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshOam();

                mActivity.postDelayed(this, 100L);
            }
        };

        mActivity.post(autoRefreshRunnable);
    }


    /**
     * 取消自动刷新
     */
    private void cancelAutoRefresh() {
        if (autoRefreshRunnable != null) {
            mActivity.removeCallbacks(autoRefreshRunnable);
            autoRefreshRunnable = null;
        }
    }


    private void refreshOam() {
        // 状态一致性检查
        if (tvNum == null) {
            return;
        }

        ThreadWrapper.ioThreadExecute(() -> {
            // 获取当前OAM数据信息
            OamBean oamData = EmulatorOam.getOam(NumberUtils.parseInt(tvNum.getText()));
            // The UI callback reads currentOam rather than oamData, so it renders whichever read
            // stored its result last.
            currentOam.set(oamData);

            mActivity.runOnUiThread(() -> {
                OamBean curr = currentOam.get();

                // 更新预览
                showImage(curr.preview.getBitmap());

                displayAttr(tvXY, R.string.coordinates_, curr.x, curr.y);
                displayAttr(tvSize, R.string.size_, curr.shapeSize.width, curr.shapeSize.height);
                displayAttr(tvTile, R.string.start_tile_, curr.tile);
                // For 256-colour sprites, 256 is shown in place of the palette index.
                displayAttr(tvPalette, R.string.palette_, curr.color256 ? 256 : curr.palette);
                displayFlip(curr);
            });
        });
    }

    private void displayFlip(OamBean curr) {
        // Returns early when no entry has been read yet, or before the views exist, both of which
        // can occur on an orientation change.
        if (curr == null || tvFlip == null) {
            return;
        }

        ArrayList<String> flips = new ArrayList<>();

        if (curr.hFlip) {
            flips.add(mActivity.getString(R.string.flip_horizontal));
        }
        if (curr.vFlip) {
            flips.add(mActivity.getString(R.string.flip_vertical));
        }

        if (flips.isEmpty()) {
            flips.add(mActivity.getString(R.string.flip_none));
        }

        // In landscape the flip names go through displayAttr and its fixed-width title. In
        // portrait, the title and the comma-joined names are set as plain text.
        if (mActivity.isLandscape()) {
            displayAttr(tvFlip, R.string.flip_, flips.toArray());
        } else {
            tvFlip.setText(mActivity.getString(R.string.flip_) + String.join(",", flips));
        }
    }

    /**
     * Appends the args, comma-separated, after the title and applies attrTitleSpan to the title
     * part only. For example, args 12 and 40 append 12,40.
     */
    private void displayAttr(TextView textView, int nameRes, Object... args) {
        String title = mActivity.getString(nameRes);

        StringBuilder value = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                value.append(",");
            }

            value.append(args[i]);
        }

        SpannableString spans = new SpannableString(title + value);
        spans.setSpan(attrTitleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spans);
    }

    /**
     * 显示指定的位图，调整大小
     */
    private void showImage(Bitmap image) {
        // An 8x8 box is used when there is no bitmap. The view is sized at twice the image's pixel
        // dimensions in dp, so a 16x32 sprite gets 32x64 dp.
        int width = 8, height = 8;
        if (image == null) {
            ivImage.setImageDrawable(null);
        } else {
            ivImage.setImageBitmap(image);
            width = image.getWidth();
            height = image.getHeight();
        }

        ViewGroup.LayoutParams params = ivImage.getLayoutParams();
        params.width = DimensionUtils.dp2px(mActivity, width * 2);
        params.height = DimensionUtils.dp2px(mActivity, height * 2);
        ivImage.setLayoutParams(params);
    }

    @Override
    protected void onOrientationAdaptation(boolean portrait2landscape) {
        super.onOrientationAdaptation(portrait2landscape);

        // The flip line is laid out differently in portrait and landscape, so it is rebuilt from
        // the last read entry.
        displayFlip(currentOam.get());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the loop so nothing reposts after the dialog is gone. A paused game is then
        // resumed, so closing the dialog does not leave it paused.
        cancelAutoRefresh();

        mActivity.autoResume(true);
        if (!mActivity.isGameRunning()) {
            mActivity.resume();
        }
    }

    @Override
    public void show() {
        super.show();

        updateStartPauseButton();

        // A paused game has no refresh loop, so one read fills the view right away. A running game
        // is refreshed by the loop that updateStartPauseButton starts.
        if (!mActivity.isGameRunning()) {
            refreshOam();
        }
    }
}
