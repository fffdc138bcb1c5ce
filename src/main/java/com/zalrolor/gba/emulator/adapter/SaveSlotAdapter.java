/*
 * Binds save slots to rows showing the slot name, a screenshot, and the date and time of the save.
 * A slot with no file is shown as empty. The last row has no divider.
 */
package com.zalrolor.gba.emulator.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.SaveSlot;
import com.zalrolor.gba.emulator.utils.SaveSlotUtils;

import java.io.File;

public class SaveSlotAdapter extends BaseRecyclerAdapter<SaveSlot> {

	public SaveSlotAdapter(Context context) {
		super(context, R.layout.listitem_save_slot);
	}

	@Override
	protected void onBindData(RecyclerViewHolder holder, SaveSlot slot, int position) {
		TextView tv_name = holder.getView(R.id.tv_name);
		TextView tv_date = holder.getView(R.id.tv_date);
		TextView tv_time = holder.getView(R.id.tv_time);
		ImageView iv_screenshot = holder.getView(R.id.iv_screenshot);
		View v_divider = holder.getView(R.id.v_divider);

		tv_name.setText(getSlotName(slot.id));

		File file = slot.file;
		if (file == null) {
			// The image is cleared so a recycled row does not keep showing a previous slot's
			// screenshot.
			iv_screenshot.setImageDrawable(null);
			tv_date.setText(R.string.slot_empty);
			tv_time.setText("");
		} else {
			iv_screenshot.setImageBitmap(SaveSlotUtils.loadGameScreenshot(slot.file));
			long time = SaveSlotUtils.loadMetaTime(slot.file);
			// The same saved timestamp is formatted twice, once with the date format and once with
			// the time format.
			tv_date.setText(mContext.getString(R.string.format_date, time));
			tv_time.setText(mContext.getString(R.string.format_time, time));
		}
		v_divider.setVisibility(position == size() - 1 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Slot 0 is the quick slot and slot 10 the autosave. Any other id gets a numbered name; for
	 * example, 3 fills slot_nth with 3.
	 */
	private String getSlotName(int slotId) {
		if (slotId == 0) {
			return mContext.getString(R.string.slot_quick);
		} else if (slotId == 10) {
			return mContext.getString(R.string.slot_autosave);
		}
		return mContext.getString(R.string.slot_nth, slotId);
	}
}
