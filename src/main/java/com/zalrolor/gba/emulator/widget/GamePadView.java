/*
 * Draws the configured pad key icons and turns multi-touch input into key down and key up
 * callbacks for an OnInputListener. Each held key is kept in curTouchDownConfigs with the id of
 * the pointer holding it, and move events compare each pointer against its key's shape to release
 * it or to press a new key. A key that has no icon lights its brothers instead of itself. Turbo
 * keys get a Timer whose ticks are posted to the UI thread and toggle the key between down and up.
 * Drawing enlarges pressed icons and records whether a visible menu key exists.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zalrolor.gba.emulator.bean.LocalPadConfig;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.utils.VibratorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GamePadView extends BaseGamePadView {
    private final Paint mPaint = new Paint();
    /**
     * Keys currently held, in press order; an entry whose pointerId is -1 is not held by a finger
     * of its own and only shows the press of another key.
     */
    private final List<PadKeyConfig> curTouchDownConfigs = new ArrayList<PadKeyConfig>();
    private OnInputListener onInputListener;
    private boolean mHasMenuKey = false;

    /**
     * One Timer per turbo key that is held; the posted toggles check for their key here before
     * acting.
     */
    private final Map<PadKeyConfig, Timer> mTurboTimers = new HashMap<PadKeyConfig, Timer>();

    public GamePadView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public GamePadView(Context context) {
        this(context, null);
    }

    public GamePadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamePadView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Opacity is a percentage: 2.55 maps 0–100 onto paint alpha 0–255, so 50 gives (int) 127.5 =
     * 127. Held keys from the old layout are dropped without any key-up callback.
     */
    public void setIconConfigs(LocalPadConfig padConfig, int opacity) {
        setPadIconConfigs(padConfig.portraitConfigList, padConfig.landscapeConfigList, padConfig.iconPathMap);
        curTouchDownConfigs.clear();
        mPaint.setAlpha((int) (2.55f * opacity));
        invalidate();
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }


    public void setOpacity(int opacity) {
        mPaint.setAlpha((int) (2.55f * opacity));
        invalidate();
    }

    /**
     * True only while the view is enabled and the last draw found a menu icon fully inside the
     * view with alpha above 25.
     */
    public boolean hasMenuKey() {
        return isEnabled() && mHasMenuKey;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view consumes nothing, so no key can be pressed.
            return false;
        }
        int action = event.getActionMasked();
        // For down and up actions the action index names the pointer that changed; the move case
        // ignores it and reads every pointer.
        final int pointerIndex = event.getActionIndex();
        final int pointerID = event.getPointerId(pointerIndex);
        final float pointerX = event.getX(pointerIndex);
        final float pointerY = event.getY(pointerIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                onTouchDownEvent(pointerX, pointerY, pointerID, false);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only the key tied to the lifted pointer is released; a lift that held no key
                // does nothing.
                final PadKeyConfig config = getConfigByPointerId(pointerID);
                if (config != null) {
                    removeCurTouchDownConfig(config);
                    _onKeyUp(config, action == MotionEvent.ACTION_CANCEL);
                }
                // A cancel ends every pointer, so the keys the other pointers hold are released too.
                if (action == MotionEvent.ACTION_CANCEL) {
                    for (PadKeyConfig held : new ArrayList<>(curTouchDownConfigs)) {
                        if (held.pointerId != -1) {
                            removeCurTouchDownConfig(held);
                            _onKeyUp(held, true);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int count = event.getPointerCount();
                for (int index = 0; index < count; index++) {
                    int pointerId = event.getPointerId(index);
                    float pX = event.getX(index);
                    float pY = event.getY(index);
                    PadKeyConfig config = getConfigByPointerId(pointerId);
                    if (config != null) {
                        // A key with an empty shape, or one whose shape still contains the
                        // pointer, stays held; sliding off a shaped key releases it as a cancel.
                        if (!config.shapePath.isNotEmpty() || config.shapePath.contains(pX, pY)) {
                            continue;
                        }
                        removeCurTouchDownConfig(config);
                        _onKeyUp(config, true);
                    } else {
                        // A pointer holding nothing presses whatever key it slides onto, so a
                        // finger can roll from one button to the next.
                        onTouchDownEvent(pX, pY, pointerId, true);
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void onTouchDownEvent(float x, float y, int pointerId, boolean move) {
        PadKeyConfig clickedConfig = getConfigByXY(x, y);
        // A key already held is skipped, so one key is never tied to two pointers.
        if (clickedConfig != null && !curTouchDownConfigs.contains(clickedConfig)) {
            // Special keys are pressed only by a real touch down, never by sliding onto them.
            if (move && clickedConfig.isSpecial()) {
                return;
            }
            addCurTouchDownConfig(clickedConfig, pointerId);
            _onKeyDown(clickedConfig, true);
            if (clickedConfig.type == PadKeyType.A_TURBO || clickedConfig.type == PadKeyType.B_TURBO) {
                startTurboTimer(clickedConfig);
            }
        }
    }

    private void _onKeyDown(PadKeyConfig config, boolean vibrator) {
        if (onInputListener != null) {
            // One callback per code, so a key carrying several codes reports each of them.
            for (int code : config.codes) {
                onInputListener.onKeyDown(config, code);
            }
        }
        // Turbo toggles pass false here, so repeated presses do not vibrate.
        if (vibrator && AppSettings.INSTANCE.isPadVibratorEnable()) {
            VibratorUtils.vibrate();
        }
    }

    private void _onKeyUp(PadKeyConfig config, boolean cancel) {
        if (onInputListener != null) {
            for (int code : config.codes) {
                onInputListener.onKeyUp(config, code, cancel);
            }
        }
    }

    private PadKeyConfig getConfigByPointerId(int pointerId) {
        for (PadKeyConfig config : curTouchDownConfigs) {
            if (config.pointerId == pointerId) {
                return config;
            }
        }
        return null;
    }

    private void addCurTouchDownConfig(PadKeyConfig config, int pointerId) {
        config.pointerId = pointerId;
        curTouchDownConfigs.add(config);
        // A key without an icon marks every brother whose first code is one of its own codes as
        // pressed, so the brothers' icons show the press; brothers must have at least one code.
        if (config.icon == null) {
            for (PadKeyConfig brother : config.brothers) {
                // A brother already held by its own pointer is listed once.
                if (config.hasKeyCode(brother.codes[0]) && !curTouchDownConfigs.contains(brother)) {
                    brother.isTouchDown = true;
                    curTouchDownConfigs.add(brother);
                }
            }
        } else {
            config.isTouchDown = true;
        }
        invalidate();
    }

    private void removeCurTouchDownConfig(PadKeyConfig config) {
        config.pointerId = -1;
        curTouchDownConfigs.remove(config);
        if (config.icon == null) {
            for (PadKeyConfig brother : config.brothers) {
                // A brother that is still held by its own pointer stays pressed and listed.
                if (brother.pointerId == -1 && config.hasKeyCode(brother.codes[0])) {
                    brother.isTouchDown = false;
                    curTouchDownConfigs.remove(brother);
                }
            }
        } else {
            // Only keys with an icon stop their turbo timer here.
            cancelTurboTimer(config);
            config.isTouchDown = false;
        }
        invalidate();
    }

    private void startTurboTimer(PadKeyConfig config) {
        // A second start for a held key is ignored, which keeps one timer per key.
        if (mTurboTimers.containsKey(config)) {
            return;
        }

        final long delay = 100L;
        final long period = 100L;

        Timer timer = new Timer();
        // The first tick comes after 100 ms and sends key-up, because the key is already down; the
        // key then switches every 100 ms, so a full press cycle takes 200 ms.
        timer.schedule(new TurboTimerTask(this, config), delay, period);
        mTurboTimers.put(config, timer);
    }

    private void cancelTurboTimer(PadKeyConfig config) {
        Timer timer = mTurboTimers.remove(config);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDrawGamePad(Canvas canvas, List<PadKeyConfig> keyConfigs, int viewWidth, int viewHeight) {
        // On an empty list mHasMenuKey keeps its value from the previous draw.
        if (keyConfigs.isEmpty()) {
            return;
        }

        mHasMenuKey = false;

        for (PadKeyConfig config : keyConfigs) {
            Bitmap bitmap = config.icon;
            if (bitmap == null) {
                // Keys without an icon are not drawn; their brothers show the press.
                continue;
            }

            Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF drawRect = config.shapePath.getRect();
            // The bounds tests are strict, so a menu icon touching any edge of the view does not
            // count.
            if (config.type == PadKeyType.MENU
                    && mPaint.getAlpha() > 25
                    && drawRect.left > 0 && drawRect.top > 0
                    && drawRect.right < viewWidth && drawRect.bottom < viewHeight) {
                mHasMenuKey = true;
            }
            if (config.isTouchDown) {
                // Pressed icons are drawn 1.2 times larger around the same centre: a 100×80 rect
                // at (10, 20) becomes 120×96 at (0, 12).
                float drawWidth = drawRect.width() * 1.2f;
                float drawHeight = drawRect.height() * 1.2f;
                float left = drawRect.left - (drawWidth - drawRect.width()) / 2f;
                float top = drawRect.top - (drawHeight - drawRect.height()) / 2f;
                float right = left + drawWidth;
                float bottom = top + drawHeight;
                RectF newDrawRect = new RectF(left, top, right, bottom);
                canvas.drawBitmap(bitmap, bitmapRect, newDrawRect, mPaint);
            } else {
                canvas.drawBitmap(bitmap, bitmapRect, drawRect, mPaint);
            }

        }
    }

    /**
     * Holds the view explicitly because the class is static.
     */
    private static class TurboTimerTask extends TimerTask {
        final GamePadView parent;
        final PadKeyConfig config;

        TurboTimerTask(GamePadView parent, PadKeyConfig config) {
            this.parent = parent;
            this.config = config;
        }

        @Override
        public void run() {
            // run executes on the Timer's thread; post moves the toggle onto the UI thread, where
            // key state and listener calls are handled.
            parent.post(() -> {
                // A toggle posted before the key was released is dropped.
                if (!parent.mTurboTimers.containsKey(config)) {
                    return;
                }
                if (config.isTouchDown) {
                    config.isTouchDown = false;
                    parent._onKeyUp(config, false);
                } else {
                    config.isTouchDown = true;
                    parent._onKeyDown(config, false);
                }
                parent.invalidate();
            });
        }
    }

}
