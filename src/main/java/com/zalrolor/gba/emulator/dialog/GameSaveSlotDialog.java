/*
 * Lists a game's save-state slots so the user can pick one, in either load or save mode, which is
 * fixed when the dialog is constructed. showSaveSlots reads the slots for the running game's file
 * name, sorts them by id, adds empty slots 0 to 9 when saving, and moves slot 10 to the front only
 * when loading. Clicks on the adapter are forwarded to the caller's listener along with this
 * dialog.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.toast.ToastUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.adapter.SaveSlotAdapter;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.bean.SaveSlot;
import com.zalrolor.gba.emulator.interfaces.OnDialogItemClickListener;
import com.zalrolor.gba.emulator.utils.SaveSlotUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class GameSaveSlotDialog extends BaseDialog {
    private RecyclerView rvGameStates;
    private EmulatorActivity mActivity;
    private OnDialogItemClickListener<SaveSlot> onItemClickListener;

    private boolean isLoadState;

    /**
     * Created in the constructor, so it exists before onCreate attaches it to the RecyclerView.
     */
    private final SaveSlotAdapter mAdapter;

    public GameSaveSlotDialog(EmulatorActivity activity, boolean isLoadState) {
        super(activity, DialogWidthType.WIDTH_80);
        mActivity = activity;
        this.isLoadState = isLoadState;
        mAdapter = new SaveSlotAdapter(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_save_slot);
        // Tapping the root layout outside the list closes the dialog.
        findViewById(R.id.fl_root).setOnClickListener((v) -> dismiss());
        ((TextView) findViewById(R.id.tv_title)).setText(isLoadState ? R.string.load_state_title : R.string.save_state_title);

        rvGameStates = findViewById(R.id.rv_game_states);
        rvGameStates.setLayoutManager(new LinearLayoutManager(mContext));
        rvGameStates.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((item, position) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, item, position);
            }
        });
    }

    public void setOnItemClickListener(OnDialogItemClickListener<SaveSlot> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private List<SaveSlot> loadLocalSaveSlots() {
        // Keyed by the name of the file the activity reports for the current game.
        return SaveSlotUtils.loadLocalSaveSlots(mActivity.getGameFileName().getName());
    }

    /**
     * Returns false without showing anything when loading and no slots exist. Otherwise it shows
     * the dialog and returns true.
     */
    public boolean showSaveSlots() {
        TreeMap<Integer, SaveSlot> allSlots = new TreeMap<>(); //Key：元素从小到大排列；
        List<SaveSlot> saveSlots = loadLocalSaveSlots();

        if (isLoadState && saveSlots.isEmpty()) {
            ToastUtils.toast(R.string.savestate_not_avail);
            return false;
        }

        // available slots
        for (SaveSlot slot : saveSlots) {
            // Keying by id sorts ascending. A later slot with the same id replaces an earlier one.
            allSlots.put(slot.id, slot);
        }

        // empty slots (only when saving)
        if (!isLoadState) {
            // Fills missing ids 0 to 9 with slots holding null, so each of them can be picked as a
            // save target.
            for (int i = 0; i <= 9; ++i) {
                if (!allSlots.containsKey(i)) {
                    allSlots.put(i, new SaveSlot(i, null));
                }
            }
        }

        // slot 10 is listed first, and only when loading
        SaveSlot autoSavedSlot = allSlots.remove(10);
        List<SaveSlot> slotsList = new ArrayList<>();
        if(isLoadState && autoSavedSlot != null){
            slotsList.add(autoSavedSlot);
        }
        slotsList.addAll(allSlots.values());

        // show runs onCreate on the first call, which creates rvGameStates, so it must come before
        // the list is set and scrolled.
        super.show();
        mAdapter.setDataList(slotsList);
        rvGameStates.scrollToPosition(0); //重置滚动定位到第一项；
        return true;
    }

}
