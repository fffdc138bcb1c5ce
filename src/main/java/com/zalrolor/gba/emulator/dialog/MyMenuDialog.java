/*
 * Shows a list of MyMenuItem entries in a RecyclerView, forwarding item clicks with this dialog to
 * the caller's listener. Tapping the root layout dismisses it. Subclasses can supply another
 * layout through getContentViewLayout, but it must still contain fl_root and rv_menu. The adapter
 * is built in the constructor, so items can be set or replaced before or after the dialog is
 * shown.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.MyMenuItem;
import com.zalrolor.gba.emulator.interfaces.OnDialogItemClickListener;

import java.util.Collection;
import java.util.List;

public class MyMenuDialog extends BaseDialog {

    private final MyMenuItemAdapter mAdapter;
    private OnDialogItemClickListener<MyMenuItem> onItemClickListener;
    /**
     * 0 means the layout's own list background is kept.
     */
    private int bgResId = 0;

    public MyMenuDialog(BaseActivity context, Collection<MyMenuItem> optionList, int itemLayoutResId) {
        super(context);
        mAdapter = new MyMenuItemAdapter(context, optionList, itemLayoutResId);
    }

    public MyMenuDialog(BaseActivity context, MyMenuItem[] optionArray, int itemLayoutResId) {
        super(context);
        mAdapter = new MyMenuItemAdapter(context, optionArray, itemLayoutResId);
    }

    public MyMenuDialog(BaseActivity context, MyMenuItem[] optionArray) {
        // Uses the default item layout.
        this(context, optionArray, R.layout.listitem_my_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewLayout());
        findViewById(R.id.fl_root).setOnClickListener((v) -> dismiss());
        RecyclerView rvMenu = findViewById(R.id.rv_menu);
        rvMenu.setLayoutManager(new LinearLayoutManager(mContext));
        rvMenu.setAdapter(mAdapter);
        if (bgResId != 0) {
            rvMenu.setBackgroundResource(bgResId);
        }
        mAdapter.setOnItemClickListener((item, position) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, item, position);
            }
        });


    }

    /**
     * Subclasses may return another layout, which must still contain fl_root and rv_menu, because
     * onCreate looks both up.
     */
    protected int getContentViewLayout(){
        return R.layout.dialog_my_menu;
    }

    /**
     * Read only in onCreate, so it takes effect only when set before the first show.
     */
    public void setBackground(int resId) {
        bgResId = resId;
    }

    /**
     * Replaces one item through the adapter.
     */
    public void setItem(int position, MyMenuItem option) {
        mAdapter.set(position, option);
    }

    public void setOnItemClickListener(OnDialogItemClickListener<MyMenuItem> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setDataList(List<MyMenuItem> optionList) {
        mAdapter.setDataList(optionList);
    }

    public void setDataList(MyMenuItem[] optionArray) {
        mAdapter.setDataList(optionArray);
    }

}
