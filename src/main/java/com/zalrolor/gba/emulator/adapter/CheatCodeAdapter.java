/*
 * Binds each cheat to a row with a label and a checkbox. A cheat with no name is labelled with its
 * codes joined by ';'. Raw codes have each ':' shown as a space. Tapping the row flips the cheat's
 * enabled flag in place, updates the checkbox, then tells the listener.
 */
package com.zalrolor.gba.emulator.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.CheatCode;
import com.zalrolor.gba.emulator.bean.MyCheatType;

public class CheatCodeAdapter extends BaseRecyclerAdapter<CheatCode> {

    public CheatCodeAdapter(Context context) {
        super(context, R.layout.listitem_cheat);
    }


    @Override
    protected void onBindData(RecyclerViewHolder holder, CheatCode cheatCode, int position) {
        TextView tv_name = holder.findViewById(R.id.tv_name);
        CheckBox cb_check = holder.findViewById(R.id.cb_check);
        // For example, raw codes {"0200:01","0300:02"} with an empty name are shown as "0200
        // 01;0300 02".
        if(TextUtils.isEmpty(cheatCode.name)) {
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < cheatCode.codes.length; i++) {
                String code = cheatCode.codes[i];
                if(i > 0) {
                    builder.append(";");
                }
                if(cheatCode.type == MyCheatType.RawCode) {
                    code = code.replace(':', ' ');
                }
                builder.append(code);
            }
            tv_name.setText(builder.toString());
        } else {
            tv_name.setText(cheatCode.name);
        }
        cb_check.setChecked(cheatCode.enabled);

        holder.itemView.setOnClickListener((v) -> {
            // The model is changed directly and the checkbox is updated by hand, so no rebind is
            // needed. The listener sees the new enabled value.
            cheatCode.enabled = !cheatCode.enabled;
            cb_check.setChecked(cheatCode.enabled);
            if(onItemClickListener != null) {
                onItemClickListener.onItemClick(cheatCode, position);
            }
        });
    }


    /**
     * Returns false here; the row's click is handled by the listener set in onBindData.
     */
    @Override
    protected boolean isItemViewClickable() {
        return false;
    }
}
