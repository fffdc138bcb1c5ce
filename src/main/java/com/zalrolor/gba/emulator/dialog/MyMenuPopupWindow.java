/*
 * Shows a list of menu items in a popup backed by a RecyclerView, whose adapter is created in the
 * constructor and attached in onCreateView. A tap on an item passes its position and data to the
 * optional listener and then closes the popup. The popup width follows the widest item label,
 * measured at a fixed text size, plus padding. That width is recomputed when the view is created
 * and whenever the whole list is replaced.
 */
package com.zalrolor.gba.emulator.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter;
import com.zalrolor.gba.emulator.base.BasePopupWindow;
import com.zalrolor.gba.emulator.bean.MyMenuItem;
import com.zalrolor.gba.emulator.interfaces.OnMyMenuClickListener;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyMenuPopupWindow extends BasePopupWindow {

    private final MyMenuItemAdapter mAdapter;
    private OnMyMenuClickListener onMenuClickListener;


    public MyMenuPopupWindow(Context context, MyMenuItem[] entries) {
        this(context, entries, false);
    }

    public MyMenuPopupWindow(Context context, MyMenuItem[] entries, boolean nonEmulatorActivity) {
        super(context);

        mAdapter = new MyMenuItemAdapter(context, entries, R.layout.listitem_my_menu_popup);
        // With the flag set, the adapter's hideEnable is applied before any view exists. The
        // two-argument constructor passes false.
        if (nonEmulatorActivity) {
            mAdapter.hideEnable();
        }
    }

    public MyMenuPopupWindow(Context context, Collection<MyMenuItem> dataList) {
        super(context);

        mAdapter = new MyMenuItemAdapter(context, dataList, R.layout.listitem_my_menu_popup);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_my_menu;
    }

    @Override
    protected void onCreateView(View container) {
        RecyclerView rv = container.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(mContext));
        rv.setItemAnimator(null);

        // The listener is read at tap time, so setOnMenuClickListener works before or after the
        // view is created. The popup is dismissed even when no listener is set.
        mAdapter.setOnItemClickListener((data, position) -> {
            if (onMenuClickListener != null) {
                onMenuClickListener.onItemClick(position, data);
            }
            dismiss();
        });
        rv.setAdapter(mAdapter);

        updateWidth();
    }

    private void updateWidth() {
        // The width is the widest label plus DP_40, floored at DP_110. For example, if those
        // dimens resolve to 60 and 165 px, a 150 px label gives 210 px, while a 90 px label gives
        // 150 px and is raised to 165.
        int itemWidth = getMaxTextWidth() + DimensionUtils.getDimensionPixelSize(R.dimen.DP_40);
        int minWidth = DimensionUtils.getDimensionPixelSize(R.dimen.DP_110);
        setWidth(itemWidth < minWidth ? minWidth : itemWidth);
    }

    /**
     * 获取菜单项文字的最大宽度
     */
    private int getMaxTextWidth() {
        Paint textPaint = new Paint();
        textPaint.setTextSize(DimensionUtils.getDimensionPixelSize(R.dimen.SP_20));

        // The AtomicInteger only acts as a mutable holder the lambda can update. An empty list
        // returns 0, leaving just the padding term.
        AtomicInteger maxW = new AtomicInteger(0);
        mAdapter.forEachData(myMenuItem -> {
            Rect bounds = new Rect();
            // getTextBounds measures the drawn bounds of the label's glyphs, not its advance
            // width.
            textPaint.getTextBounds(myMenuItem.label, 0, myMenuItem.label.length(), bounds);

            maxW.set(Math.max(bounds.width(), maxW.get()));
        });

        return maxW.get();
    }

    public void setItem(int position, MyMenuItem item) {
        mAdapter.set(position, item);
    }

    public void setItemEnable(int position, boolean enable) {
        mAdapter.setItemEnable(position, enable);
    }

    public void setItems(List<MyMenuItem> list) {
        mAdapter.setDataList(list);
        // Replacing the list re-measures so the popup fits the new labels. setItem and
        // setItemEnable do not re-measure.
        updateWidth();
    }

    public void setOnMenuClickListener(OnMyMenuClickListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
    }
}
