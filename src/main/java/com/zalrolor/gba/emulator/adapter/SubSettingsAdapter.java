/*
 * Binds setting items to rows with a title, an optional description and an optional checkbox. A
 * null checked value means the row has no checkbox. Enabled rows flip their checked value on tap
 * and then tell the listener. Disabled rows are dimmed to 0.6 and lose their click listener. The
 * setters change one item and rebind only its row with the "update" payload.
 */
package com.zalrolor.gba.emulator.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.SubSettingItem;

public class SubSettingsAdapter extends BaseRecyclerAdapter<SubSettingItem> {

	public SubSettingsAdapter(Context context, SubSettingItem[] data) {
		super(context, data, R.layout.listitem_sub_settings);
	}


	@Override
	protected void onBindData(RecyclerViewHolder holder, SubSettingItem item, int position) {
		TextView tv_title = holder.findViewById(R.id.tv_title);
		TextView tv_desc = holder.findViewById(R.id.tv_desc);
		CheckBox cb_check = holder.findViewById(R.id.cb_check);

		tv_title.setText(item.titleResId);
		// An empty or null description removes the view, so the row shrinks to the title alone.
		if (TextUtils.isEmpty(item.descText)) {
			tv_desc.setVisibility(View.GONE);
		} else {
			tv_desc.setText(item.descText);
			tv_desc.setVisibility(View.VISIBLE);
		}
		// checked is a nullable Boolean. null hides the checkbox; otherwise its value is unboxed
		// into the checkbox.
		if (item.checked != null) {
			cb_check.setVisibility(View.VISIBLE);
			cb_check.setChecked(item.checked);
		} else {
			cb_check.setVisibility(View.GONE);
		}
		if(item.enable) {
			holder.itemView.setAlpha(1f);
			holder.itemView.setOnClickListener((v) -> {
				if (item.checked != null) {
					// The item is toggled in place before the listener runs, so the listener sees
					// the new value. Rows without a checkbox only report the click.
					item.checked = !item.checked;
					cb_check.setChecked(item.checked);
				}
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(item, position);
				}
			});
		} else {
			holder.itemView.setAlpha(0.6f);
			// The listener is cleared because a recycled view may still hold the one set for an
			// enabled item.
			holder.itemView.setOnClickListener(null);
		}
	}


	/**
	 * Both base click hooks return false; clicks reach the listener only through the handler set
	 * in onBindData.
	 */
	@Override
	protected boolean isItemViewLongClickable() {
		return false;
	}

	@Override
	protected boolean isItemViewClickable() {
		return false;
	}



	/**
	 * Does nothing when get(position) returns null. Otherwise the row is rebound, which updates
	 * its dimming and click listener.
	 */
	public void setItemEnable(int position, boolean enable) {
		SubSettingItem item = get(position);
		if (item != null) {
			item.enable = enable;
			notifyItemChanged(position, "update");
		}
	}


	/**
	 * Setting an empty or null text hides the description when the row is next bound.
	 */
	public void setItemDescText(int position, String descText) {
		SubSettingItem item = get(position);
		if (item != null) {
			item.descText = descText;
			notifyItemChanged(position, "update");
		}
	}

}
