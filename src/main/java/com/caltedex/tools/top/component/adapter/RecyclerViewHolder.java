package com.caltedex.tools.top.component.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 适配器Item view的holder,通过{@link #findViewById(int)} 获取item view的子view。
 *
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews;

    public RecyclerViewHolder(final View itemView) {
        super(itemView);
        this.mViews = new SparseArray<>();
    }

    /**
     * 根据控件ID从当前view里面查找指定的控件，如果不存在就返回null
     * @param viewId View的ID
     * @param <T> View的子类
     * @return View（T 类型）
     */
    public <T extends View> T getView(int viewId) {
        // Results are cached per id, but a missing id stores null, so it is searched again on
        // every call.
        View view = mViews.get(viewId);
        if (view == null) {
            // 从当前view里面查找指定的控件
            view = itemView.findViewById(viewId);
            // 存储到缓存集合
            mViews.put(viewId, view);
        }
        // This is an unchecked cast, so a wrong T throws ClassCastException at the caller's
        // assignment.
        return (T) view;
    }

    /**
     * 根据控件ID从当前view里面查找指定的控件，如果不存在就返回null
     * @param viewId View的ID
     * @param <T> View的子类
     * @return View（T 类型）
     */
    public <T extends View> T findViewById(int viewId) {
        return getView(viewId);
    }
}
