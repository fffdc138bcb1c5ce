/*
 * Shows a floating timer for a recording in progress, placed in an overlay that FloatWindowManager
 * adds to the activity. A Handler runnable updates the minute, second and tenth-second labels
 * every 100 ms and adds 100 to timeMillis on each tick, so the count follows the ticks rather than
 * the wall clock. pause stops the ticks and keeps the count, resume continues from it, and show
 * restarts from zero. Past 99 minutes the tick calls the auto-stop listener and stops posting
 * itself. remove stops the timer and takes the view out of the window.
 */
package com.zalrolor.gba.emulator.dialog;

import android.app.Activity;
import android.os.Handler;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.caltedex.tools.top.component.utils.ScreenUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.utils.FloatWindowManager;

/**
 * 录制中悬浮球
 */
public class RecordingFloatBall {
    public Activity mActivity;
    private FloatWindowManager floatWindowManager;
    private TextView tvMinute, tvSecond, tvMillisecond;
    private View.OnClickListener onClickListener = null;
    private Runnable onAutoStopListener = null;
    private Handler mHandler = new Handler();
    /**
     * The elapsed time shown, in milliseconds. Only startTimer and the tick change it.
     */
    private long timeMillis = 0L;
    private Runnable timeRunnable = null;
    /**
     * Set on the first tick that reaches the drawing step, so the label widths are measured only
     * once.
     */
    private boolean isInitTextWidth = false;

    public RecordingFloatBall(Activity context) {
        mActivity = context;
        floatWindowManager = new FloatWindowManager(context);
        floatWindowManager.attach(context);
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.floatball_recording, null, false);
        floatWindowManager.setContentView(contentView);
        // The view is added before its layout params are set, and starts near the top-left corner.
        floatWindowManager.add();
        floatWindowManager.setLayoutParams(getFloatBallParams());
        tvMinute = contentView.findViewById(R.id.tv_minute);
        tvSecond = contentView.findViewById(R.id.tv_second);
        tvMillisecond = contentView.findViewById(R.id.tv_millisecond);
        // Forwards taps to whatever listener is set at tap time. With none set, a tap does
        // nothing.
        contentView.setOnClickListener((view) -> {
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
        });
    }


    private FrameLayout.LayoutParams getFloatBallParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.TOP;
        final int ballWidth = DimensionUtils.dp2px(mActivity, 45f);
        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
        params.setMargins(ballWidth < 0 ? (screenWidth - ballWidth) : 0, 200,
                params.rightMargin, params.bottomMargin);
        return params;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    /**
     * 计时超过99分钟的时候触发
     */
    public void setOnAutoStopListener(Runnable listener) {
        onAutoStopListener = listener;
    }

    public void show() {
        floatWindowManager.setVisibility(View.VISIBLE);
        // Always starts again from zero; use resume to continue a paused count.
        startTimer(0);
    }

    public void hide() {
        floatWindowManager.setVisibility(View.GONE);
        cancelTimer();
    }

    public void pause() {
        cancelTimer();
    }

    public void resume() {
        startTimer(timeMillis);
    }


    public boolean isShowing() {
        return floatWindowManager.isShowing();
    }

    public void remove() {
        cancelTimer();
        // Clears everything else still queued on this handler before the window is taken away.
        mHandler.removeCallbacksAndMessages(null);
        floatWindowManager.detach(mActivity);
        floatWindowManager.remove();
    }

    private void startTimer(long time) {
        // Removes any tick already queued so only one chain posts itself at a time.
        if (timeRunnable != null) {
            mHandler.removeCallbacks(timeRunnable);
        }
        timeMillis = time;

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                // The limit is 5,940,000 ms. Returning without posting again ends the chain, and
                // timeMillis keeps its last value.
                if (timeMillis > 1000 * 60 * 99) { // 大于99分钟，自动停止录制
                    if (onAutoStopListener != null) {
                        onAutoStopListener.run();
                    }
                    return;
                }

                if (!isInitTextWidth) { // 初始化文本宽度
                    TextPaint textPaint = tvMinute.getPaint();
                    // All three labels get the width of "99 " measured with the minute label's
                    // paint, so changing digits never shifts the layout.
                    tvMinute.getLayoutParams().width
                            = (int) textPaint.measureText("99 ");
                    tvMillisecond.getLayoutParams().width
                            = (int) textPaint.measureText("99 ");
                    tvSecond.getLayoutParams().width
                            = (int) textPaint.measureText("99 ");
                    isInitTextWidth = true;
                }
                // Example: 61,300 ms gives 61 s, so minute 1 and seconds 1 (shown as "01"), and
                // 300 % 1000 / 100 gives tenths 3.
                long seconds = timeMillis / 1000;
                long minute = seconds / 60;
                seconds = seconds % 60;
                long millisecond = timeMillis % 1000 / 100;
                // 设置时间
                tvMinute.setText(String.valueOf(minute));
                tvSecond.setText((seconds < 10 ? "0" : "") + seconds);
                tvMillisecond.setText(String.valueOf(millisecond));

                timeMillis += 100;
                mHandler.postDelayed(this, 100); // 100毫秒后再次更新
            }
        };
        mHandler.post(timeRunnable); // 立即执行
    }

    private void cancelTimer() {
        if (timeRunnable != null) {
            mHandler.removeCallbacks(timeRunnable);
        }
    }
}
