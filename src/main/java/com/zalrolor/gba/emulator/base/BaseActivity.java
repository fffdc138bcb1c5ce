/*
 * Base screen class that carries a result-request state across recreation, colors the status and
 * navigation bars, reports orientation flips to listeners and dispatches back presses. A caller
 * starts another screen with startActivityForBetterResult, which tags the intent with an id. The
 * started screen stores values through setBetterResult under that id. When the caller resumes,
 * onResume pops those values from ActivityResultPool and hands them to onActivityBetterResult on
 * the activity and on each BaseFragment it hosts. Orientation comes from size changes of the
 * content view, and dialogs or other listeners subscribe through addDirectionChangeListener.
 */
package com.zalrolor.gba.emulator.base;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caltedex.tools.top.component.toast.ToastUtils;
import com.caltedex.tools.top.component.utils.FontDisplayUtils;
import com.caltedex.tools.top.component.utils.StatusBarUtils;
import com.zalrolor.gba.emulator.bean.BetterRequestIds;
import com.zalrolor.gba.emulator.bean.ScreenOrientation;
import com.zalrolor.gba.emulator.interfaces.OnDirectionChangeListener;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.utils.ActivityResultPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one scale is shared by every screen; attachBaseContext reads it whenever a
     * screen's context is built, and setFontScale changes it and recreates the screen.
     */
    private static float FontScale = 1f;

    protected Context mContext;

    /**
     * Created without an explicit looper, so it runs work on the thread that constructs the
     * activity; onDestroy drops everything still queued on it.
     */
    protected Handler mHandler = new Handler();

    /**
     * Last measured content-view size; it stays null until the first layout pass, and until then
     * isLandscape falls back to display rotation.
     */
    private Size mRootViewSize = null;

    private boolean isNeedDoubleTapBackKey = false;
    private String doubleTapBackKeyTips = "";

    private final HashSet<OnDirectionChangeListener> mOnDirectionChangeListeners = new HashSet<>();

    private final StartActivityResultLauncher mStartActivityResultLauncher = new StartActivityResultLauncher();

    /**
     * Ids of requests this screen started for a result, each paired with a string that onResume
     * uses to pick the ActivityResultPool to read; saved and restored with instance state.
     */
    private BetterRequestIds betterRequestIds = new BetterRequestIds();

    /**
     * Id a caller started this screen under; 0 when it was not started for a result, in which case
     * onCreate clears the pool.
     */
    private long betterResultId = 0;

    /**
     * Time of the last back press that showed the exit hint, compared against a 2000 ms window in
     * onBackPressed.
     */
    private long mBackPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化横竖屏
        int initOrientation = getInitOrientation();
        // -1 is the default from getInitOrientation and leaves the orientation as the manifest or
        // system sets it.
        if (initOrientation != -1) setRequestedOrientation(initOrientation);

        // 获取 Intent 及其数据
        if (savedInstanceState != null) {
            // On recreation the saved state wins over the intent, so pending request ids and this
            // screen's own result id survive the recreation.
            @SuppressLint("WrongConstant")
            BetterRequestIds saveIds = savedInstanceState.getParcelable("betterRequestIds");
            if (saveIds != null) betterRequestIds = saveIds;
            betterResultId = savedInstanceState.getLong("betterResultId", 0L);
        } else {
            // 如果调用者带有结果回调，则需要记录回调id
            betterResultId = getIntent().getLongExtra("resultRequestId", 0L);
        }

        // 清空 ActivityResultPool. A screen started for a result keeps it, so what it stored
        // before a recreation or reStart still reaches its caller.
        if (betterResultId == 0) ActivityResultPool.obtain(this).clear();
        // 注册监听器
        mStartActivityResultLauncher.onActivityCreate(this);

        mContext = this;

        if (isSetFullScreen()) {
            StatusBarUtils.setFullScreen(this, true, AppSettings.INSTANCE.isImmersive());
        } else {
            int statusBarColor = statusBarColor();
            if (statusBarColor == Color.TRANSPARENT) {
                StatusBarUtils.setTransparent(this);
            } else {
                StatusBarUtils.setColor(this, statusBarColor);
            }
        }
        setNavigationBarColor(navigationBarColor());

        // 设置横竖屏 UI 调整监听
        getRootView().addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            // Runs on every layout, so the size is compared with the last one and listeners run
            // only when it really changes; for example 1080x2340 reports portrait, and a later
            // 2340x1080 reports landscape once.
            int width = right - left;
            int height = bottom - top;
            Size currentSize = new Size(width, height);
            if (currentSize.equals(mRootViewSize)) return;
            else mRootViewSize = currentSize;
            boolean isLandscape = width > height;
            for (OnDirectionChangeListener listener : mOnDirectionChangeListeners)
                listener.onDirectionChanged(isLandscape);
        });

    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("betterRequestIds", betterRequestIds);
        outState.putLong("betterResultId", betterResultId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 当前 Activity 是否携带数据
        if (betterRequestIds.isNotEmpty()) {
            // Handled ids are gathered here and removed after the loop, so the collection being
            // walked is not changed during the walk.
            HashSet<Long> removeIds = new HashSet<>();

            // 遍历多个回调事件
            for (Pair<Long, String> pair : betterRequestIds.values()) {
                long id = pair.first;
                ActivityResultPool.ActivityResultHandle resultPool = ActivityResultPool.obtain(pair.second);
                HashMap<String, Object> results = resultPool.popResults(id);
                // A pair whose pool has no values yet is skipped and stays registered, so its
                // results can still be delivered on a later resume.
                if (results.isEmpty()) continue;

                // 数据清除
                removeIds.add(id);

                // 转发 Activity onActivityBetterResult 的回调
                onActivityBetterResult(id, results);

                // 转发 Fragment onActivityBetterResult 的回调
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                // The same results map goes first to the activity and then to each BaseFragment,
                // so a receiver that changes it affects those after it.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).onActivityBetterResult(id, results);
                    }
                }
            }

            // 清除已经回调过的结果
            betterRequestIds.removeIds(removeIds);
        }
    }

    /**
     * 此方法用于在跳转的 Activity 中设置结果
     *
     * @param key   结果 Key
     * @param value 结果 Value
     */
    protected void setBetterResult(String key, Object value) {
        // Uses the id from the starting intent or saved state, so the values land where the
        // caller's onResume looks for them.
        ActivityResultPool.obtain(this).setResult(betterResultId, key, value);
    }

    /**
     * 此方法用于 startActivity 后续会回调 onActivityBetterResult 方法
     *
     * @param intent 跳转的 Intent(必须是显示类型 Intent)
     */
    @SuppressLint("WrongConstant")
    public void startActivityForBetterResult(@NonNull Intent intent) {
        // Only the target's class name is recorded with the id, which is why an implicit intent is
        // rejected.
        ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            throw new IllegalArgumentException("BetterResult only supports explicit Intent");
        }
        // The id is kept in betterRequestIds before starting, so onResume will look for results
        // under it.
        long id = betterRequestIds.random(componentName.getClassName());
        intent.putExtra("resultRequestId", id);
        startActivity(intent);
    }

    /**
     * 让子类重写此方法获取结果的回调
     *
     * @param requestId 请求 Id
     * @param results   结果集合
     */
    @SuppressWarnings("unused")
    protected void onActivityBetterResult(long requestId, @NonNull HashMap<String, Object> results) {
    }

    public View getRootView() {
        Window win = getWindow();
        View decorView = win.getDecorView();
        return decorView.findViewById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every runnable queued through post or postDelayed, including a dialog's
        // postDismiss, so none runs on a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void addDirectionChangeListener(final OnDirectionChangeListener listener) {
        mOnDirectionChangeListeners.add(listener);
    }

    public void removeDirectionChangeListener(final OnDirectionChangeListener listener) {
        mOnDirectionChangeListeners.remove(listener);
    }

    public void post(Runnable action) {
        mHandler.post(action);
    }

    public void postDelayed(Runnable action, long delayMillis) {
        mHandler.postDelayed(action, delayMillis);
    }

    public void removeCallbacks(Runnable action) {
        mHandler.removeCallbacks(action);
    }

    public void toast(String msg) {
        toast(msg, false);
    }

    public void toastBottom(String msg) {
        ToastUtils.toastBottom(msg, Toast.LENGTH_SHORT);
    }

    public void toast(int msgId) {
        toast(msgId, false);
    }

    public void toastWithIcon(int msgId, int iconId) {
        ToastUtils.toast(getResources().getString(msgId), Toast.LENGTH_SHORT, iconId);
    }

    public void toast(int msgId, boolean isLong) {
        toast(getResources().getString(msgId), isLong);
    }

    public void toast(String msg, boolean isLong) {
        int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        ToastUtils.toast(msg, duration);
    }

    private void setNavigationBarColor(int navigationBarColor) {
        Window window = getWindow();
        // The light-navigation flag exists only from Android O. There, icons are darkened for a
        // light bar and restored for a dark one. Older versions get a fixed gray bar instead of
        // the requested color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(navigationBarColor);
            //获取当前界面可见的状态（包含StatusBar和NavigationBar）
            int vis = window.getDecorView().getSystemUiVisibility();
            if (StatusBarUtils.isLightColor(navigationBarColor)) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }

            window.getDecorView().setSystemUiVisibility(vis);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置底部导航栏颜色
            window.setNavigationBarColor(Color.parseColor("#999999"));
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public Display getDefaultDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getDisplay();
        } else {
            WindowManager windowManager = getWindowManager();
            //noinspection deprecation
            return windowManager.getDefaultDisplay();
        }
    }

    public ScreenOrientation getScreenOrientation() {
        return ScreenOrientation.valueOf(getDefaultDisplay().getRotation());
    }

    public boolean isLandscape() {
        // Once a layout has run, width greater than height decides, so 2340x1080 is landscape;
        // before that the display rotation is used.
        if (mRootViewSize != null) {
            return mRootViewSize.getWidth() > mRootViewSize.getHeight();
        } else {
            return getScreenOrientation().isLandscape();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontDisplayUtils.attachBaseContext(newBase, FontScale));
    }

    protected int navigationBarColor() {
        return Color.parseColor("#282828");
    }

    protected int statusBarColor() {
        return Color.parseColor("#181818");
    }

    /**
     * 设置初始化横竖屏
     */
    protected int getInitOrientation() {
        // Returning -1 leaves orientation alone in onCreate; subclasses return an ActivityInfo
        // screen-orientation constant to fix it.
        return -1;
    }

    /**
     * 是否是全屏样式
     */
    protected boolean isSetFullScreen() {
        return false;
    }

    /**
     * 设置双击返回键退出的功能
     */
    protected void setDoubleTapBackKey(boolean isNeed, String tips) {
        isNeedDoubleTapBackKey = isNeed;
        doubleTapBackKeyTips = tips;
    }

    /**
     * 重启当前 Activity
     */
    public void reStart() {
        // The same intent is reused, so a screen started for a result keeps its resultRequestId
        // extra; the zero transitions around finish and startActivity suppress the animations.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    public StartActivityResultLauncher getLauncher() {
        return mStartActivityResultLauncher;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * 返回事件的回调分发
     */
    @Override
    @CallSuper
    public void onBackPressed() {
        // 处理双击返回键退出
        final long time = System.currentTimeMillis();
        // The first press, or one more than 2000 ms after the last hint, only shows the hint. For
        // example, presses at 10000 and 11500 ms differ by 1500, so the second falls through.
        // Fragments are not asked until this step passes.
        if (isNeedDoubleTapBackKey && (time - mBackPressedTime > 2000)) {
            ToastUtils.toast(doubleTapBackKeyTips);
            mBackPressedTime = time;
            return;
        }

        // 处理 Fragment 的返回键事件
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The first visible BaseFragment that returns true consumes the press; hidden fragments
        // are never asked.
        for (Fragment fragment : fragments) {

            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) fragment;

                if (baseFragment.isShown()) {
                    if (baseFragment.onBackPressed()) {
                        return;
                    }
                }
            }
        }

        // 执行父类的操作
        super.onBackPressed();
    }

    public void setFontScale(float fontScale) {
        BaseActivity.FontScale = fontScale;
        // Recreation is needed because the scale is applied only when a context is attached.
        FontDisplayUtils.recreate(this);
    }

    /**
     * 合并成一个 Bundle
     */
    @SuppressWarnings("SameParameterValue")
    protected static Bundle mergeBundle(Bundle... bundles) {
        // Later bundles overwrite earlier ones on equal keys. Null is returned for a null array or
        // when every bundle is null; for example, (a, null, b) merges two bundles and returns the
        // result.
        if (bundles == null) return null;
        int size = 0;
        Bundle outBundle = new Bundle();
        for (Bundle bundle : bundles) {
            if (bundle == null) continue;
            outBundle.putAll(bundle);
            size++;
        }
        return size > 0 ? outBundle : null;
    }

}
