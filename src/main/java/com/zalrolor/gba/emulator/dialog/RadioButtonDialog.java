/*
 * Shows a list of menu items with a radio mark on the selected one, and reports the tapped item,
 * its position and this dialog to a listener. The title string is looked up in the constructor.
 * The adapter holds the selection, so setSelectedPosition works before or after the dialog is
 * shown.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.adapter.RadioButtonAdapter;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.MyMenuItem;
import com.zalrolor.gba.emulator.interfaces.OnDialogItemClickListener;

import java.util.Collection;

/**
 * 单选项窗口
 */
public class RadioButtonDialog extends BaseDialog {
    private String mTitle;
    private RadioButtonAdapter<MyMenuItem> mAdapter;
    private OnDialogItemClickListener<MyMenuItem> onItemClickListener;

    public RadioButtonDialog(BaseActivity context, Collection<MyMenuItem> data, int title) {
        super(context);
        mTitle = context.getString(title);
        // Built in the constructor so the selection can be set before onCreate runs.
        mAdapter = new RadioButtonAdapter<>(context, data, R.layout.listitem_radio_button_dialog);
        // Reads the listener field on each click, so a listener set later still gets clicks. With
        // none set, taps are ignored.
        mAdapter.setOnItemClickListener((item, position) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(RadioButtonDialog.this, item, position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_radio_button);
        // 设置标题
        ((TextView) findViewById(R.id.tv_title)).setText(mTitle);

        // 点击空白处关闭
        findViewById(R.id.fl_root).setOnClickListener(v -> dismiss());

        // 设置列表
        RecyclerView rv_menu = findViewById(R.id.rv_menu);
        rv_menu.setLayoutManager(new LinearLayoutManager(mContext));

        rv_menu.setAdapter(mAdapter);

        // 点击取消
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }

    public void setOnItemClickListener(OnDialogItemClickListener<MyMenuItem> listener) {
        this.onItemClickListener = listener;
    }

    public void setSelectedPosition(int position) {
        this.mAdapter.setSelectedPosition(position);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, when the list exists, so the selected row can be scrolled into
        // view.
        this.mAdapter.makeSelectedPositionVisible(); // 滚动到选中项
    }
}
