/*
 * Collects a WebDAV account and password, tests them against the server and saves them only if the
 * test succeeds. Each show() refills both fields from the stored config and sets editedConfig to
 * it. onSureClick checks the trimmed inputs, builds a new config that keeps the stored URL, shows
 * a loading dialog and passes this dialog to testConnection as the callback. On success the config
 * is saved, both dialogs close and onSavedCallback receives it. On failure only the loading dialog
 * closes and the message is shown.
 */
package com.zalrolor.gba.emulator.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.SyncHelpActivity;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.webdav.SardineHolder;
import com.zalrolor.gba.emulator.webdav.WebDavRepository;
import com.zalrolor.gba.emulator.webdav.WebDavServerConfig;

public class SyncConfigDialog extends BaseDialog implements WebDavRepository.Callback<Boolean> {

    private TextView tvTitle;
    private TextView tvAccount;
    private TextView tvPassword;
    private EditText etAccount;
    private EditText etPassword;
    private LoadingDialog loadingDialog;

    private ValueCallback<WebDavServerConfig> onSavedCallback;
    /**
     * Config currently under test: show() sets it to the stored config and onSureClick replaces
     * it, and onWebDavSuccess saves whatever it holds at that moment.
     */
    private WebDavServerConfig editedConfig;


    public SyncConfigDialog(BaseActivity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sync_config);

        tvTitle = findViewById(R.id.tv_title);
        tvAccount = findViewById(R.id.tv_account);
        tvPassword = findViewById(R.id.tv_password);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);

        // Each listener reports only its own field's focus, so the other label is always passed
        // false and turns grey.
        etAccount.setOnFocusChangeListener((v, hasFocus) -> onUpdateFocus(hasFocus, false));
        etPassword.setOnFocusChangeListener((v, hasFocus) -> onUpdateFocus(false, hasFocus));

        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_ok).setOnClickListener(v -> onSureClick());
        findViewById(R.id.btn_help).setOnClickListener(v -> toHelpActivity());
    }

    public void setOnSavedCallback(ValueCallback<WebDavServerConfig> onSavedCallback) {
        this.onSavedCallback = onSavedCallback;
    }

    /**
     * Colors the label of the focused field with the primary color and the other label grey, so
     * when focus leaves both fields both labels go grey.
     */
    private void onUpdateFocus(boolean accountFocused, boolean passwordFocused) {
        int primaryColor = mContext.getResources().getColor(R.color.colorPrimary);
        int greyColor = mContext.getResources().getColor(R.color.grey_cccc);
        tvAccount.setTextColor(accountFocused ? primaryColor : greyColor);
        tvPassword.setTextColor(passwordFocused ? primaryColor : greyColor);
    }


    /**
     * Account is checked before password, and both are trimmed, so a value of only spaces such as
     * "  " becomes "" and stops here with a toast.
     */
    private void onSureClick() {
        String account = etAccount.getText().toString().trim();
        if (account.isEmpty()) {
            toast(R.string.input_account_cannot_empty);
            return;
        }
        String password = etPassword.getText().toString().trim();
        if (password.isEmpty()) {
            toast(R.string.input_password_cannot_empty);
            return;
        }
        // Reuses the stored server URL. When it is empty the two-argument constructor is used and
        // the URL is left to WebDavServerConfig.
        String url = SardineHolder.getInstance().loadConfig(mContext).getUrl();
        WebDavServerConfig config = url.isEmpty() ? new WebDavServerConfig(account, password)
                : new WebDavServerConfig(url, account, password);
        editedConfig = config;
        // 测试
        showLoadingDialog();
        WebDavRepository.getInstance().testConnection(config, this);
    }

    private void toHelpActivity() {
        Intent intent = new Intent(mContext, SyncHelpActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    public void onWebDavSuccess(Boolean data) {
        // Saving happens only after a passed test. Both dialogs close before onSavedCallback runs,
        // and the callback receives the same object that was saved.
        SardineHolder.getInstance().saveConfig(mContext, editedConfig);
        toast(R.string.webdav_config_saved);
        dismissLoadingDialog();
        dismiss();
        if (onSavedCallback != null) {
            onSavedCallback.onReceiveValue(editedConfig);
        }
    }

    @Override
    public void onWebDavFailure(int code, String message) {
        // The dialog stays open with the entered values, so the user can correct them and press OK
        // again.
        dismissLoadingDialog();
        toast(message);
    }

    private void showLoadingDialog() {
        // Created on first use and reused for later tests.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mContext);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        // The isShowing check lets both callbacks call this without a loading dialog on screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();

        }
    }

    @Override
    public void show() {
        // Dialog.show() runs onCreate on the first call, so the views used below exist only after
        // this line.
        super.show();
        tvTitle.requestFocus();
        // Fields are reloaded on every show, discarding edits left from an earlier showing that
        // was cancelled.
        WebDavServerConfig config = SardineHolder.getInstance().loadConfig(mContext);
        editedConfig = config;
        etAccount.setText(config.getAccount());
        etPassword.setText(config.getPassword());
    }
}
