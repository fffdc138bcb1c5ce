/*
 * Single-choice list whose rows show a label and a radio button. selectedPosition starts at 0 and
 * marks the checked row. Changing it redraws only the old and new rows.
 */
package com.zalrolor.gba.emulator.adapter;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.interfaces.LabelTextInterface;

import java.util.Collection;

public class RadioButtonAdapter<T extends LabelTextInterface> extends BaseRecyclerAdapter<T> {
    private int selectedPosition = 0;

    public RadioButtonAdapter(Context context, Collection<T> list, int layoutId) {
        super(context, list, layoutId);
    }


    @Override
    protected void onBindData(RecyclerViewHolder holder, T data, int position) {
        RadioButton btn_check = holder.findViewById(R.id.btn_check);
        TextView tv_name = holder.findViewById(R.id.tv_name);
        tv_name.setText(data.getLabelText());
        // Only the row at selectedPosition is checked, so exactly one row is checked while that
        // index is inside the list.
        btn_check.setChecked(position == selectedPosition);
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // The old index is kept so its row can be redrawn unchecked together with the newly
        // selected row.
        int oldPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemsChanged("update", oldPosition, selectedPosition);
    }


    public void makeSelectedPositionVisible() {
        makePositionVisible(selectedPosition);
    }

    /**
     * Does nothing when the data is not in the list, because indexOf returns -1.
     */
    public void setSelectedData(T data) {
        int position = indexOf(data);
        if(position != -1) {
            setSelectedPosition(position);
        }
    }
}
