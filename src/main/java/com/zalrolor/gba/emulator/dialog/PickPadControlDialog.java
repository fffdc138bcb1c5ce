/*
 * Lists pad controls in a RecyclerView so the user can pick one, and passes the chosen
 * PadIconConfig to a listener together with this dialog. The adapter is built in the constructor,
 * so controls can be set before the dialog is shown.
 */
package com.zalrolor.gba.emulator.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.bean.CustomItemDecoration;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.adapter.PadControlAdapter;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.interfaces.OnDialogItemClickListener;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 选择按键控件窗口
 */
public class PickPadControlDialog extends BaseDialog {
    private int mTitle;
    private PadControlAdapter mAdapter;
    private OnDialogItemClickListener<PadIconConfig> onItemClickListener;

    public PickPadControlDialog(BaseActivity context, int titleRes,
                                HashMap<PadKeyType, Bitmap> iconPadMaps,
                                LinkedHashMap<PadKeyType, String> textKeyNameMaps) {
        super(context);
        this.mTitle = titleRes;
        // The adapter gets the icon and text maps here. setControls then only replaces its data
        // list.
        this.mAdapter = new PadControlAdapter(context, iconPadMaps, textKeyNameMaps);
        // Reads the onItemClickListener field when a click happens, so a listener set after
        // construction still receives the click. Without a listener, clicks are ignored.
        this.mAdapter.setOnItemClickListener((item, position) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, item, position);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pick_pad_control);

        // 点击空白
        findViewById(R.id.fl_root).setOnClickListener(v -> dismiss());

        // 设置标题
        ((TextView) findViewById(R.id.tv_title)).setText(mTitle);

        // 设置列表
        RecyclerView rvControls = findViewById(R.id.rv_controls);
        rvControls.setLayoutManager(new LinearLayoutManager(mContext));
        rvControls.addItemDecoration(new CustomItemDecoration(mContext, Color.parseColor("#424242")));
        rvControls.setAdapter(mAdapter);

        // 点击取消
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

    }

    public void setControls(List<PadIconConfig> controls) {
        mAdapter.setDataList(controls);
    }

    public void notifyDataSetChanged() {
        // Marks every item as changed with the "update" payload rather than rebinding the whole
        // list, so the adapter can refresh rows in place. The item count is read at call time.
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), "update");
    }

    public void setOnItemClickListener(OnDialogItemClickListener<PadIconConfig> listener) {
        this.onItemClickListener = listener;
    }

}
