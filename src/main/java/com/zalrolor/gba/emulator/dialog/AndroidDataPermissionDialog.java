/*
 * Asks the user to grant this app tree access to an Android/data or Android/obb folder through the
 * system folder picker, after a dialog explains why. The sure button dismisses the dialog and
 * hands the callback and path to a headless fragment attached to the activity. The fragment cuts
 * the path down to the folder to grant, opens ACTION_OPEN_DOCUMENT_TREE there, persists the
 * granted URI and reports onPass or onFailed. The cancel button reports onFailed without opening
 * the picker.
 */
package com.zalrolor.gba.emulator.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.utils.AppPermissionUtils;
import com.zalrolor.gba.emulator.utils.DocumentFileUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * android数据目录授权
 */
public class AndroidDataPermissionDialog extends BaseDialog {
    private final String path;//要授权的目录
    private final AppPermissionUtils.OnPermissionResultCallback mCallback;//授权结果回调

    public AndroidDataPermissionDialog(BaseActivity context, AppPermissionUtils.OnPermissionResultCallback callback, String path) {
        super(context, DialogWidthType.WIDTH_80);
        this.path = path;
        this.mCallback = callback;
    }

    private PermissionsFragment mPermissionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_android_data_permission);
        // A tap outside cannot close the dialog, so its buttons are the way a result gets
        // reported.
        setCanceledOnTouchOutside(false);

        // Created before any click, so the fragment's launcher is already registered when the sure
        // button calls requestPermissions.
        mPermissionsFragment = createPermissionsFragment();

        TextView tv_message = findViewById(R.id.tv_message);
        // The message names Android 13 on API 33 and above, else Android 11, matching the two path
        // rules used in requestPermissions.
        String androidVersion = Build.VERSION.SDK_INT >= 33 ? "13" : "11";
        tv_message.setText(mContext.getString(R.string.data_dir_permission_tips, androidVersion));
        findViewById(R.id.tv_sure).setOnClickListener(v -> {
            dismiss();
            // The fragment belongs to the activity, so it still receives the picker result after
            // this dialog is gone.
            mPermissionsFragment.requestPermissions(mCallback, path);
        });
        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
            if (mCallback != null)
                mCallback.onFailed();
        });
    }


    /**
     * Reuses a fragment already added under TAG, so repeated dialogs in one activity share one
     * headless fragment. executePendingTransactions commits the add at once, so the fragment's
     * onCreate has run and its launcher exists when this returns.
     */
    private PermissionsFragment createPermissionsFragment() {
        FragmentManager fm = mContext.getSupportFragmentManager();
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


    /**
     * 授权碎片
     */
    public static class PermissionsFragment extends Fragment {
        static final String TAG = "AndroidDataPermissionsFragment";
        private static final Pattern REGEX_ANDROID_DATA = Pattern.compile("android/[a-z]+");//android/data或android/obb
        private static final Pattern REGEX_ANDROID_DATA_PACKAGE = Pattern.compile("android/[a-z]+/[a-z0-9_.]+");//android/data/包名或android/obb/包名

        public PermissionsFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initActivityResult();
        }

        private ActivityResultLauncher<Intent> mLauncher;

        private void initActivityResult() {
            mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);
        }

        private AppPermissionUtils.OnPermissionResultCallback onResultCallback;

        void requestPermissions(AppPermissionUtils.OnPermissionResultCallback callback, String path) {
            // With no path, or below API 26, no picker is shown and the request counts as passed.
            if (path == null || path.length() == 0 || Build.VERSION.SDK_INT < 26) {
                callback.onPass();
                return;
            }
            onResultCallback = callback;

            Matcher matcher;
            // Example: "/storage/emulated/0/Android/data/com.foo/files" gives
            // "/storage/emulated/0/Android/data/com.foo" on API 33 and above, and
            // "/storage/emulated/0/Android/data" below it.
            if (Build.VERSION.SDK_INT >= 33) {//安卓13开始
                matcher = REGEX_ANDROID_DATA_PACKAGE.matcher(path.toLowerCase());
            } else {
                matcher = REGEX_ANDROID_DATA.matcher(path.toLowerCase());
            }

            if (matcher.find()) {
                // The match ran on a lowercased copy, but the cut uses the same end index on the
                // original path, so the original letter case is kept.
                String dirPath = path.substring(0, matcher.end());
                needPermissionDir = new File(dirPath);
                Uri uri = DocumentFileUtils.pathToRequestUri(dirPath);

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                );
                intent.putExtra("android.provider.extra.SHOW_ADVANCED", true)
                        .putExtra("android.content.extra.SHOW_ADVANCED", true)
                        .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                mLauncher.launch(intent);
            } else {
                callback.onFailed();
            }
        }

        private File needPermissionDir;//请求授权的目录

        private void onPermissionResult(ActivityResult result) {
            Intent data = result.getData();
            // No result data, such as when the user backs out of the picker, is reported as
            // failure.
            if (data == null) {
                if (onResultCallback != null)
                    onResultCallback.onFailed();
                return;
            }
            if (onResultCallback != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    // Keeps only the read and write bits the picker returned, so the grant
                    // persists across app restarts.
                    requireActivity().getContentResolver().takePersistableUriPermission(treeUri, (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)));

                    // Only the last folder name is compared, ignoring case. For example,
                    // needPermissionDir "com.foo" passes for any tree URI path containing
                    // "com.foo".
                    if (treeUri.getPath().toLowerCase().contains(needPermissionDir.getName().toLowerCase())) {//检测选集的目录是否是需要申请授权目录
                        DocumentFileUtils.addPermissionPath(null);//通知数据目录授权成功
                        onResultCallback.onPass();
                    } else {
                        onResultCallback.onFailed();
                    }
                } else {
                    onResultCallback.onFailed();
                }
            }
        }
    }
}
