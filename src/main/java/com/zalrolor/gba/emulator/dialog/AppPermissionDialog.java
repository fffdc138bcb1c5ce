/*
 * Shows the runtime permissions about to be requested in a list and, on confirm, requests them all
 * through a headless fragment attached to the activity. The fragment reports onPass when every
 * requested permission comes back granted. On a denial that arrives fast, it opens the app's
 * system settings page instead, and when the user comes back, onStart rechecks the permissions and
 * reports the outcome. A slower denial reports onFailed directly, cancel reports onFailed, and the
 * close button only dismisses.
 */
package com.zalrolor.gba.emulator.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.utils.AppPermissionUtils;
import com.zalrolor.gba.emulator.utils.AppPermissionUtils.OnPermissionResultCallback;

import java.util.List;
import java.util.Map;

/**
 * 应用授权
 */
public class AppPermissionDialog extends BaseDialog {
    private final AppCompatActivity mActivity;
    private final OnPermissionResultCallback mCallback;
    private final List<String> permissionList;

    public AppPermissionDialog(BaseActivity context, OnPermissionResultCallback callback, List<String> permissionList) {
        super(context, DialogWidthType.WIDTH_75);
        mActivity = context;
        mCallback = callback;
        this.permissionList = permissionList;

        // Back presses and outside taps cannot dismiss the dialog, leaving its three buttons as
        // the only way out.
        setCancelable(false);
    }

    private PermissionsFragment mPermissionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_apppermission);
        mPermissionsFragment = createPermissionsFragment();
        initView();
    }

    /**
     * Reuses the fragment found under TAG, or adds one and executes the transaction at once, so
     * its onCreate has registered the launcher before tvSure can be clicked.
     */
    private PermissionsFragment createPermissionsFragment() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        Fragment fragmentByTag = fm.findFragmentByTag(PermissionsFragment.TAG);

        if (fragmentByTag == null) {
            mPermissionsFragment = new PermissionsFragment();
            fm.beginTransaction().add(mPermissionsFragment, PermissionsFragment.TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        } else {
            mPermissionsFragment = (PermissionsFragment) fragmentByTag;
        }
        return mPermissionsFragment;
    }


    private void initView() {
        RecyclerView rvPermissions = findViewById(R.id.rvPermissions);
        rvPermissions.setLayoutManager(new LinearLayoutManager(mActivity));
        rvPermissions.setAdapter(new PermissionDialogAdapter(mActivity, permissionList));

        findViewById(R.id.tvCancel).setOnClickListener(v -> {
            dismiss();

            if (mCallback != null)
                mCallback.onFailed();
        });
        findViewById(R.id.tvSure).setOnClickListener(v -> {
            dismiss();
            // The fragment outlives the dismissed dialog, so it still delivers the result. The
            // list is turned into an array because the multiple-permissions contract takes one.
            mPermissionsFragment.requestPermissions(mCallback, permissionList.toArray(new String[0]));
        });

        // Closes without calling the callback, so the caller gets neither onPass nor onFailed.
        findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());
    }


    /**
     * 授权碎片
     */
    public static class PermissionsFragment extends Fragment {
        static final String TAG = "PermissionsFragment";

        public PermissionsFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initActivityResult();
        }

        private ActivityResultLauncher<String[]> mLauncher;

        /**
         * 初始化一个请求权限的回调
         */
        private void initActivityResult() {
            //参数1为请求协定，意思为请求多个权限，参数2为请求的回调
            mLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        }

        private OnPermissionResultCallback onResultCallback;//授权结果回调
        /**
         * Kept for the grant count in onPermissionResult and for the recheck in onStart.
         */
        private String[] permissions = new String[0];//请求的授权
        private long requestTimeMillis = 0;//请求授权的时间
        private boolean isGotoSysSetting = false;//是否跳转应用设置

        void requestPermissions(OnPermissionResultCallback callback, String[] permission) {
            // A null or empty array passes at once, without any system prompt.
            if (permission == null || permission.length == 0) {
                callback.onPass();
                return;
            }
            onResultCallback = callback;
            permissions = permission;
            requestTimeMillis = System.currentTimeMillis();
            // Cleared so that a settings trip left over from an earlier request is not rechecked
            // on the next onStart.
            isGotoSysSetting = false;
            mLauncher.launch(permission);
        }

        private void onPermissionResult(Map<String, Boolean> results) {
            // Results are dropped when no callback has been stored.
            if (onResultCallback == null) return;

            int passNum = 0;
            for (Map.Entry<String, Boolean> en : results.entrySet()) {
                if (en.getValue())//是否授权成功
                    passNum++;
            }

            // passNum counts granted entries and is compared with the number requested. Example: a
            // request at 1000 ms denied at 1300 ms gives 300, which is not over 500, so the
            // settings page opens. A denial at 4000 ms gives 3000, so onFailed is reported.
            if (passNum < permissions.length) {//部分权限未授权成功
                long millis = System.currentTimeMillis();
                if (millis - requestTimeMillis > 500) {
                    onResultCallback.onFailed();
                } else {
                    startPermissionSettingActivity();
                }
            } else {
                onResultCallback.onPass();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // onStart runs again when the user returns from the settings page, and the flag marks
            // that return. Clearing it first keeps later restarts from reporting a second time.
            if (isGotoSysSetting) {//跳转设置页面后再回来
                isGotoSysSetting = false;
                if (AppPermissionUtils.checkSelfPermissions(requireActivity(), permissions)) {
                    onResultCallback.onPass();
                } else {
                    onResultCallback.onFailed();
                }
            }
        }

        //跳转到授权设置页面
        private void startPermissionSettingActivity() {
            isGotoSysSetting = true;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings page starts in its own task, so the fragment learns of the user's
            // return only through onStart.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }


    /**
     * Fills each listitem_permission row with the icon, name and description that
     * AppPermissionUtils gives for that permission string.
     */
    static class PermissionDialogAdapter extends BaseRecyclerAdapter<String> {
        public PermissionDialogAdapter(Context mContext, List<String> mDatas) {
            super(mContext, mDatas, R.layout.listitem_permission);
        }

        @Override
        protected void onBindData(RecyclerViewHolder holder, String permission, int position) {
            ImageView ivIcon = holder.getView(R.id.ivIcon);
            TextView tvName = holder.getView(R.id.tvName);
            TextView tvContent = holder.getView(R.id.tvContent);

            ivIcon.setImageResource(AppPermissionUtils.getPermissionIconResId(permission));
            tvName.setText(AppPermissionUtils.getPermissionName(mContext, permission));
            tvContent.setText(AppPermissionUtils.getPermissionContent(mContext, permission));
        }
    }
}
