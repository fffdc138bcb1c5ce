/*
 * Dialog base that sizes its window to a fraction of the screen and resizes itself whenever the
 * owning BaseActivity reports an orientation change. show applies the width once and subscribes to
 * the activity; dismiss unsubscribes, so a closed dialog is no longer resized. Both screen sides
 * are captured at construction: the long side is used for the landscape width and the short side
 * for the portrait width.
 */
package com.zalrolor.gba.emulator.base;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.caltedex.tools.top.component.toast.ToastUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.interfaces.OnDirectionChangeListener;

@SuppressWarnings({"UnusedReturnValue", "unused", "RedundantSuppression", "ConstantConditions"})
public class BaseDialog extends Dialog implements OnDirectionChangeListener {

    protected BaseActivity mContext;

    private final int bigScreenWidth, smallScreenWidth;

    private final DialogWidthType widthType;

    public BaseDialog(BaseActivity mContext) {
        this(mContext, DialogWidthType.WIDTH_85);
    }

    public BaseDialog(BaseActivity mContext, DialogWidthType typeWidth) {
        super(mContext, R.style.CustomDialog);
        this.mContext = mContext;
        this.widthType = typeWidth;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Taking max and min makes the values independent of the orientation at construction; on a
        // 1080x2340 display the big width is 2340 and the small one 1080.
        bigScreenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        smallScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);
    }

    protected void toast(int msgId) {
        toast(msgId, false);
    }

    protected void toast(String msg) {
        toast(msg, false);
    }

    protected void toast(int msgId, boolean isLong) {
        toast(mContext.getString(msgId), isLong);
    }

    protected void toast(String msg, boolean isLong) {
        int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        ToastUtils.toast(msg, duration);
    }

    protected void setDimAmount(float dimAmount) {
        Window window = getWindow();
        if (window == null) return;
        window.setDimAmount(dimAmount);
    }

    @Override
    public void show() {
        super.show();
        applyOrientationAdaptation(null);
        mContext.addDirectionChangeListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mContext.removeDirectionChangeListener(this);
    }

    public void postDismiss() {
        // Delayed through the activity's handler, so it is dropped if the activity is destroyed
        // first.
        mContext.getHandler().postDelayed(this::dismiss, 200);
    }

    public final String getString(int resId) {
        return mContext.getString(resId);
    }

    public final String getString(int resId, Object ... args) {
        return mContext.getString(resId, args);
    }

    private void applyOrientationAdaptation(@Nullable Boolean isLandscapeVal) {
        boolean landscape = (isLandscapeVal == null ? mContext.isLandscape() : isLandscapeVal);
        // A null width type leaves the window size alone but still calls onOrientationAdaptation.
        if (widthType != null) {
            // 横竖屏，对话框宽度动态调整
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (landscape) {
                    // 横屏
                    Float winScale = getCustomLandscapeWidth();
                    if (winScale == null) {
                        winScale = widthType.landscape;
                    }
                    // An override of getCustomLandscapeWidth replaces only the landscape factor;
                    // for example, a factor of 0.5 on the 2340 side gives 1170 px.
                    params.width = (int) (bigScreenWidth * winScale);
                } else {
                    // 竖屏
                    params.width = (int) (smallScreenWidth * widthType.portrait);
                }
                window.setAttributes(params);
                // Layout is requested again 50 ms later so the decor view redraws with the new
                // width.
                mContext.getHandler().postDelayed(() -> getWindow().getDecorView().requestLayout(), 50);
            }
        }
        onOrientationAdaptation(landscape);
    }

    @Override
    public void onDirectionChanged(boolean isLandscape) {
        applyOrientationAdaptation(isLandscape);
    }

    protected Float getCustomLandscapeWidth() {
        return null;
    }

    protected void onOrientationAdaptation(boolean isLandscape) {
    }

}
