/*
 * Gives fragments a shared base for creating and restoring instances, inflating a layout,
 * launching activities for results, showing toasts and checking visibility. The final onCreateView
 * stores the inflater and container, calls the subclass's abstract onCreateView(Bundle), which is
 * expected to call setContentView, runs the onCreatedViewed hook and returns whatever view was
 * set. onCreate fills mActivity and registers the result launcher, so both are available from then
 * on. newInstance and saveInstance use the fragment's class name as the bundle key, so they only
 * pair up when the same class is passed to both.
 */
package com.zalrolor.gba.emulator.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.caltedex.tools.top.component.toast.ToastUtils;
import com.caltedex.tools.top.component.utils.ActivityManagerUtils;

import java.util.HashMap;

public abstract class BaseFragment<A extends AppCompatActivity> extends Fragment {
    public A mActivity;
    private View mContentView = null;
    private ViewGroup mContainer;
    private LayoutInflater mLayoutInflater;
    private final StartActivityResultLauncher mStartActivityResultLauncher = new StartActivityResultLauncher();

    @SuppressWarnings("unchecked")
    public static <T extends BaseFragment> T newInstance(FragmentManager fm, Bundle savedInstanceState, Class<T> clz) {
        // A fragment saved under the class name is reused, so a restored screen keeps its existing
        // instance rather than getting a second one.
        if (savedInstanceState != null) {
            Fragment fragment = fm.getFragment(savedInstanceState, clz.getName());
            if (fragment != null) {
                return (T) fragment;
            }
        }
        // With no saved fragment, the class is built through its public no-argument constructor,
        // and a reflection failure surfaces as an unchecked RuntimeException.
        try {
            return clz.newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    public final void saveInstance(FragmentManager fm, Bundle savedInstanceState) {
        // Only an added fragment is stored, because FragmentManager.putFragment rejects a fragment
        // it does not manage.
        if (isAdded()) {
            fm.putFragment(savedInstanceState, getClass().getName(), this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unchecked cast to the generic activity type, so a host of another type only fails
        // when mActivity is later used as A.
        mActivity = (A)getActivity();
        // Registration runs in onCreate because AndroidX requires result launchers to be
        // registered before the fragment is started.
        mStartActivityResultLauncher.onFragmentCreate(this);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept only so setContentView(int) can inflate against the right parent while the subclass
        // builds its view.
        mLayoutInflater = inflater;
        mContainer = container;
        onCreateView(savedInstanceState);
        onCreatedViewed();
        // Returns null, and so shows no view, if the subclass never called setContentView.
        return mContentView;
    }

    protected abstract void onCreateView(@Nullable Bundle savedInstanceState);

    protected void onCreatedViewed() {
    }

    protected void setContentView(int id) {
        // Passing false inflates with the container's layout params but leaves attaching the view
        // to the fragment machinery.
        mContentView = mLayoutInflater.inflate(id, mContainer, false);
    }

    protected void setContentView(View view) {
        mContentView = view;
    }

    public View getContentView() {
        return mContentView;
    }

    protected void onActivityBetterResult(long requestCode, HashMap<String, Object> data) {

    }

    public StartActivityResultLauncher getLauncher() {
        return mStartActivityResultLauncher;
    }

    protected void toast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    protected void toast(int id) {
        toast(id, Toast.LENGTH_SHORT);
    }

    protected void toast(int id, int duration) {
        toast(getResources().getString(id), duration);
    }

    protected void toast(String msg, int duration) {
        ToastUtils.toast(msg, duration);
    }

    public final BaseActivity getBaseActivity() {
        // Falls back to whatever activity ActivityManagerUtils reports as current when the
        // fragment is detached, then casts it, so a non-BaseActivity host fails with
        // ClassCastException.
        Activity activity = getActivity();
        if (activity == null) {
            activity = ActivityManagerUtils.getInstance().getCurrentActivity();
        }
        return (BaseActivity) activity;
    }

    public void onActivityRestart() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isShown() {
        boolean isVisible = isVisible();
        if (isVisible) {
            View contentView = mContentView;
            if (contentView != null) {
                ViewParent parent = contentView.getParent();
                if (parent instanceof ViewPager) {
                    ViewPager viewPager = (ViewPager)parent;
                    // Inside a ViewPager, the fragment counts as shown only when its
                    // "__fragment_position" argument equals the current page. With no argument the
                    // position is 0, so only the first page matches.
                    isVisible = getIntArgument(this, "__fragment_position", 0) == viewPager.getCurrentItem();
                }
            }
        }
        return isVisible;
    }

    public String getPageTitle() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the view here means findViewById and getContentView give nothing usable after
        // destruction.
        mContentView = null;
    }

    protected final <T extends View> T findViewById(int id) {
        // Requires a content view to have been set, otherwise this dereferences null.
        return mContentView.findViewById(id);
    }

    @SuppressWarnings("SameParameterValue")
    private static int getIntArgument(Fragment fragment, String key, int defaultValue) {
        if (fragment == null || key == null) {
            return defaultValue;
        }
        Bundle args = fragment.getArguments();
        if (args == null) {
            return defaultValue;
        }
        return args.getInt(key, defaultValue);
    }
}
