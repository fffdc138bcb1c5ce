/*
 * Binds menu items to rows with an optional icon, a label and an optional divider. Disabled items
 * are shown in one of two modes. Alpha mode, the default, dims the row to 0.6 and disables it.
 * Hide mode collapses the row to zero height. setItemEnable changes an item's flag and rebinds
 * only that row.
 */
package com.zalrolor.gba.emulator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.MyMenuItem;

import java.util.Collection;

public class MyMenuItemAdapter extends BaseRecyclerAdapter<MyMenuItem> {

	private boolean enableIsAlpha = true;
	private boolean enableIsHide = false;

	public MyMenuItemAdapter(Context context, MyMenuItem[] data, int layoutId) {
		super(context, data, layoutId);
	}

	public MyMenuItemAdapter(Context context, Collection<MyMenuItem> data, int layoutId) {
		super(context, data, layoutId);
	}


	/**
	 * Only switches the mode; no notify is sent, so rows already on screen change only when they
	 * are next bound.
	 */
	public void alphaEnable() {
		enableIsAlpha = true;
		enableIsHide = false;
	}

	public void hideEnable() {
		enableIsAlpha = false;
		enableIsHide = true;
	}


	@Override
	protected void onBindData(RecyclerViewHolder holder, MyMenuItem item, int position) {
		boolean enable = item.enable;

		if (enableIsAlpha) {
			holder.itemView.setEnabled(enable);
			holder.itemView.setAlpha(enable ? 1f : 0.6f);
		} else if (enableIsHide) {
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			// A zero height hides the row in place. The early return below then skips binding the
			// icon and label of a collapsed row.
			layoutParams.height = enable ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			holder.itemView.setLayoutParams(layoutParams);
			if (!enable) {
				return;
			}
		}

		ImageView iv_icon = holder.getView(R.id.iv_icon);
		if (iv_icon != null) {
			// An icon id of 0 means no icon, and the view is removed from the layout with GONE.
			if (item.icon != 0) {
				iv_icon.setImageResource(item.icon);
				iv_icon.setVisibility(View.VISIBLE);
			} else {
				iv_icon.setVisibility(View.GONE);
			}
		}
		TextView tv_label = holder.getView(R.id.tv_label);
		tv_label.setText(item.label);
		tv_label.setEnabled(enable);
		View v_divider = holder.getView(R.id.v_divider);
		if (v_divider != null) {
			// The divider is hidden only on the last row; with 5 items, only position 4 hides it.
			v_divider.setVisibility(position == size() - 1 ? View.GONE : View.VISIBLE);
		}
	}



	/**
	 * Does nothing when get(position) returns null. Otherwise it sends the "update" payload so
	 * only that row is bound again.
	 */
	public void setItemEnable(int position, boolean enable) {
		MyMenuItem item = get(position);
		if (item != null) {
			item.enable = enable;
			notifyItemChanged(position, "update");
		}
	}


}
