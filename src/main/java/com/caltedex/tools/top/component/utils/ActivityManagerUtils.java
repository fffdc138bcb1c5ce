/*
 * Tracks the app's activities and foreground state from Application lifecycle callbacks.
 * init(Application) creates the single instance, which registers the callbacks, and getInstance
 * returns null until then. Each created activity is pushed onto a stack in creation order and
 * removed when it is destroyed or finished through this class, so the top is the most recently
 * created tracked activity. A counter of started minus stopped activities notifies
 * OnForegroundChangeListeners on the 0-to-1 and 1-to-0 transitions. Created, started, resumed,
 * paused, stopped and destroyed events are forwarded to OnActivityLifeListeners registered for the
 * activity's exact class.
 */
package com.caltedex.tools.top.component.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.caltedex.tools.top.component.log.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityManagerUtils {
    private static final String TAG = "ActivityManagerUtils";
    /**
     * Copy-on-write lists let a listener add or remove listeners from inside a callback without
     * breaking the loop that is iterating them.
     */
    private final List<OnForegroundChangeListener> onForegroundChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnActivityLifeListener> onActivityLifeListeners = new CopyOnWriteArrayList<>();
    private final Application mApplication;
    /**
     * Started minus stopped. Example: A starts (1, foreground reported), B starts (2), A stops (1,
     * nothing reported), B stops (0, background reported).
     */
    private int activityStartCount = 0;
    /**
     * Pushed in onActivityCreated, so the last element is the most recently created activity still
     * tracked, not necessarily the resumed one.
     */
    private final Stack<Activity> mActivityStack = new Stack<>();
    private static volatile ActivityManagerUtils sInstance;

    private ActivityManagerUtils(Application application) {
        mApplication = application;
        registerActivityListener(application);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once. Later calls, even
     * with another Application, are ignored.
     */
    public static void init(Application application) {
        if (sInstance == null) {
            synchronized (ActivityManagerUtils.class) {
                if (sInstance == null) {
                    sInstance = new ActivityManagerUtils(application);
                }
            }
        }
    }

    public static ActivityManagerUtils getInstance() {
        return sInstance;
    }

    public void addOnForegroundChangeListener(OnForegroundChangeListener listener) {
        onForegroundChangeListeners.add(listener);
    }

    public void removeOnForegroundChangeListener(OnForegroundChangeListener listener) {
        onForegroundChangeListeners.remove(listener);
    }

    public void addOnActivityLifeListener(OnActivityLifeListener listener) {
        onActivityLifeListeners.add(listener);
    }

    public void removeOnActivityLifeListener(OnActivityLifeListener listener) {
        onActivityLifeListeners.remove(listener);
    }

    private void addActivity(Activity activity) {
        mActivityStack.add(activity);
    }

    /**
     * 从栈中移除指定的Activity
     */
    private void removeActivity(Activity activity) {
        if (activity != null) {
            mActivityStack.remove(activity);
        }
    }

    /**
     * 获取当前栈顶的Activity
     */
    @Nullable
    public Activity getCurrentActivity() {
        // Returns null when the stack is empty, for example before any activity is created or
        // after finishAllActivity.
        return mActivityStack.isEmpty() ? null : mActivityStack.lastElement();
    }

    public View getCurrentActivityRootView() {
        return getActivityRootView(getCurrentActivity());
    }

    public Context getApplicationContext() {
        return mApplication;
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * 获取指定的Activity
     */
    public List<Activity> getActivities(Class<?> cls) {
        List<Activity> list = new ArrayList<>();
        for (Activity activity : mActivityStack) {
            if (activity.getClass().equals(cls)) {
                list.add(activity);
            }
        }
        // Matching uses exact class equality, so subclasses are not returned. When nothing
        // matches, the result is null, not an empty list.
        return list.isEmpty() ? null : list;
    }

    /**
     * 结束当前Activity（堆栈中最后一个压入的）
     */
    public void finishCurrentActivity() {
        // On an empty stack, lastElement throws NoSuchElementException.
        finishActivity(mActivityStack.lastElement());
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        // The activity leaves the stack before finish() is called, so getCurrentActivity no longer
        // returns it while it closes. onActivityDestroyed later finds it absent and skips the
        // removal.
        if (activity != null && mActivityStack.contains(activity)) {
            mActivityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishActivity(Class<?> cls) {
        //== 找到第一个匹配的Activity并finish
        for (Activity activity : mActivityStack) {
            if (activity.getClass().equals(cls)) {
                // finishActivity removes from the stack being iterated, so the loop must stop
                // here, because continuing the iteration after that change could throw
                // ConcurrentModificationException.
                finishActivity(activity);
                break;
            }
        }
    }

    /**
     * 当前压入栈内的Activity数量
     */
    public int getActivityCount() {
        return mActivityStack.size();
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        finishAllActivity(false);
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity(boolean thenExit) {
        //从最高层的activity，即最上面的，依次出栈
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            if (mActivityStack.get(i) != null) {
                finishActivity(mActivityStack.get(i));
            }
        }
        // Empties the stack, including any null entries the loop skipped.
        mActivityStack.clear();
        // With thenExit, the process is terminated right after finish() has been requested on each
        // activity.
        if (thenExit)
            System.exit(0); //退出整个应用程序
    }

    /**
     * 结束除指定类以外的所有Activity
     */
    public void finishAllActivityExcept(Class<?> cls) {
        //从最高层的activity，即最上面的，依次出栈
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            // Uses the same downward walk. Instances of exactly the given class stay both on the
            // stack and running.
            if (mActivityStack.get(i) != null && !mActivityStack.get(i).getClass().equals(cls)) {
                finishActivity(mActivityStack.get(i));
            }
        }
    }

    /**
     * 结束所有Activity，退出整个程序
     */
    public void exitApp() {
        finishAllActivity(true);
    }


    /**
     * Asks the system for the single top task and compares its top activity's full class name with
     * className. A null context or an empty name gives false.
     */
    public static boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && !list.isEmpty()) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * activity是否仍在运行
     */
    public static boolean isActivityRunning(Activity activity) {
        if (activity == null) return false;
        return !isActivityFinishing(activity);
    }

    /**
     * A null activity counts as finishing, which makes isActivityRunning return false for null.
     */
    public static boolean isActivityFinishing(Activity activity) {
        if (activity == null) return true;
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 获取Activity的根View
     *
     * @param activity activity
     */
    @Nullable
    public static View getActivityRootView(Activity activity) {
        if (activity == null) return null;
        try {
            // android.R.id.content is the frame that holds the views set by setContentView. Any
            // exception yields null.
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 当前应用是否在前台
     */
    public boolean appIsForeground() {
        // True while at least one activity has passed onStart and has not yet reached onStop.
        return activityStartCount > 0;
    }

    /**
     * 当前Activity是否在前台
     */
    public boolean activityIsForeground(Class<?> clazz) {
        // Compares the exact class of the top stacked activity. The short-circuit guards ensure
        // getCurrentActivity is non-null when it is dereferenced.
        return !(activityStartCount == 0 || mActivityStack.isEmpty()) && getCurrentActivity().getClass().equals(clazz);
    }

    /**
     * 当前Activity是否在前台
     */
    public boolean activityIsForeground(Activity activity) {
        if (activity == null)
            return false;

        // Compares classes, not instances, so another instance of the same class on top also
        // counts as foreground.
        return !(activityStartCount == 0 || mActivityStack.isEmpty()) && mActivityStack.get(mActivityStack.size() - 1).getClass() == activity.getClass();
    }

    private void registerActivityListener(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The activity is added before listeners run, so inside onCreate handlers
                // getCurrentActivity already returns it.
                addActivity(activity);

                if(onActivityLifeListeners.size() > 0){
                    for (OnActivityLifeListener onActivityLifeListener : onActivityLifeListeners) {
                        if (activity.getClass().equals(onActivityLifeListener.activityClass)) {
                            onActivityLifeListener.onActivityLifeInterface.onCreate(activity, savedInstanceState);
                        }
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount++;

                // Only the move from no started activities to one reports foreground. Further
                // starts just raise the count.
                if (activityStartCount == 1) {
                    // 表示应用回到前台
                    LOG.i(TAG, "应用回到前台");
                    for (OnForegroundChangeListener listener : onForegroundChangeListeners) {
                        listener.onChange(true);
                    }
                }

                if(onActivityLifeListeners.size() > 0){
                    for (OnActivityLifeListener onActivityLifeListener : onActivityLifeListeners) {
                        if (activity.getClass().equals(onActivityLifeListener.activityClass)) {
                            onActivityLifeListener.onActivityLifeInterface.onStart(activity);
                        }
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if(onActivityLifeListeners.size() > 0){
                    for (OnActivityLifeListener onActivityLifeListener : onActivityLifeListeners) {
                        if (activity.getClass().equals(onActivityLifeListener.activityClass)) {
                            onActivityLifeListener.onActivityLifeInterface.onResume(activity);
                        }
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if(onActivityLifeListeners.size() > 0){
                    for (OnActivityLifeListener onActivityLifeListener : onActivityLifeListeners) {
                        if (activity.getClass().equals(onActivityLifeListener.activityClass)) {
                            onActivityLifeListener.onActivityLifeInterface.onPause(activity);
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount--;

                // Reaching zero means no activity is started, so background is reported once per
                // transition.
                if (activityStartCount == 0) {
                    // 表示应用退到后台
                    LOG.i(TAG, "应用退到后台");
                    for (OnForegroundChangeListener listener : onForegroundChangeListeners) {
                        listener.onChange(false);
                    }
                }

                if(onActivityLifeListeners.size() > 0){
                    for (OnActivityLifeListener onActivityLifeListener : onActivityLifeListeners) {
                        if (activity.getClass().equals(onActivityLifeListener.activityClass)) {
                            onActivityLifeListener.onActivityLifeInterface.onStop(activity);
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Activities finished through finishActivity are already gone from the stack.
                // Others, such as ones closed by the user, are removed here.
                if (mActivityStack.contains(activity)) {
                    removeActivity(activity);
                }

                if(onActivityLifeListeners.size() > 0){
                    for (OnActivityLifeListener onActivityLifeListener : onActivityLifeListeners) {
                        if (activity.getClass().equals(onActivityLifeListener.activityClass)) {
                            onActivityLifeListener.onActivityLifeInterface.onDestroy(activity);
                        }
                    }
                }
            }
        });
    }

    public interface OnForegroundChangeListener {
        void onChange(boolean foreground);
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    public interface OnActivityLifeInterface {
        default void onCreate(Activity activity, Bundle savedInstanceState) {
        }

        default void onStart(Activity activity) {
        }

        default void onResume(Activity activity) {
        }

        default void onPause(Activity activity) {
        }

        default void onStop(Activity activity) {
        }

        default void onDestroy(Activity activity) {
        }

        default void onRestart(Activity activity) {
        }
    }

    /**
     * Pairs a handler with one activity class. The callbacks dispatch only when the activity's
     * class equals it exactly, so subclasses are not matched.
     */
    public static class OnActivityLifeListener {
        private final Class<?> activityClass;
        private final OnActivityLifeInterface onActivityLifeInterface;

        public OnActivityLifeListener(Class<?> activityClass, OnActivityLifeInterface onActivityLifeInterface) {
            this.activityClass = activityClass;
            this.onActivityLifeInterface = onActivityLifeInterface;
        }
    }
}
