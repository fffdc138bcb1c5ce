/*
 * Reads the game's file name from the intent and loads its cheats into a list. Adding or editing a
 * cheat opens EditCheatActivity through startActivityForBetterResult, and the answer comes back in
 * onActivityBetterResult. selectedCheatCode tells that method whether to update an existing cheat
 * or append a new one. Each change sets isChanged. save(), called after each edit and from
 * finish(), writes the file and sets a RESULT_OK result naming "cheats" as the changed setting.
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.adapter.CheatCodeAdapter;
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.bean.CheatCode;
import com.zalrolor.gba.emulator.bean.MyCheatType;
import com.zalrolor.gba.emulator.bean.MyMenuItem;
import com.zalrolor.gba.emulator.dialog.MyMenuPopupWindow;
import com.zalrolor.gba.emulator.dialog.YesnoDialog;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.CheatUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the cheats of one game, loaded from "<gameFileName>.cht" in the cheat directory. Changes
 * are kept in memory and written back through save(), or when the screen's state is saved.
 */
public class CheatsActivity extends BaseActivity {
    /**
     * Visible only while the list is empty; it also serves as the anchor view for the long-click
     * popup.
     */
    private View btnNew;
    private CheatCodeAdapter mCheatCodeAdapter;
    private MyMenuPopupWindow cheatMenuPopup;

    /**
     * Raw screen coordinates of the latest touch, recorded in dispatchTouchEvent so the popup
     * opens where the user pressed.
     */
    private float touchX, touchY;
    private File chtFile;
    /**
     * Null means the next edit result creates a new cheat; otherwise that cheat is edited in
     * place.
     */
    private CheatCode selectedCheatCode = null;
    /**
     * Set by item clicks, edits, deletions and enabling cheats; save() clears it.
     */
    private boolean isChanged = false;
    // Set once save() has written a change and set the result, which a recreation does not keep.
    private boolean isSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheats);

        String gameFileName = getIntent().getStringExtra("gameFileName");
        if (TextUtils.isEmpty(gameFileName)){
            // finish() runs save() here, but isChanged is still false, so nothing is written and
            // the uninitialised adapter is never touched.
            finish();
            return;
        }

        // For example, a gameFileName of "game" gives "game.cht" inside the cheat directory.
        chtFile = new File(FilePathConfigs.getCheatDirectory(), gameFileName + ".cht");
        btnNew = findViewById(R.id.btn_new);

        RecyclerView rvCheats = findViewById(R.id.rv_cheats);
        rvCheats.setLayoutManager(new LinearLayoutManager(this));
        rvCheats.setAdapter(mCheatCodeAdapter = new CheatCodeAdapter(this));

        List<CheatCode> dataList = CheatUtils.loadCheats(chtFile);
        if (dataList.isEmpty()){
            btnNew.setVisibility(View.VISIBLE);
        } else {
            btnNew.setVisibility(View.GONE);
            mCheatCodeAdapter.setDataList(dataList);
        }

        if (savedInstanceState != null) {
            // The selection is restored by its index in the reloaded list, which holds the edits
            // written by onSaveInstanceState. An index outside the list leaves the selection null.
            int selectedIndex = savedInstanceState.getInt("selectedCheatCodeIndex", -1);
            if (selectedIndex >= 0 && selectedIndex < dataList.size()) {
                selectedCheatCode = dataList.get(selectedIndex);
            }
            isChanged = savedInstanceState.getBoolean("isChanged", false);
        }

        findViewById(R.id.btn_back).setOnClickListener(v->onBackPressed());
        // Clearing the selection before opening the editor makes its result append a new cheat
        // instead of overwriting the last long-pressed one.
        btnNew.setOnClickListener(v -> {
            selectedCheatCode = null;
            toEditCheatActivity(null);
        });

        // The title bar holds a single add item, so any click on it starts a new cheat.
        MyMenuItemAdapter menuTitleBarAdapter = new MyMenuItemAdapter(this,
                new MyMenuItem[]{
                        new MyMenuItem(0, R.drawable.ic_add)
                }, R.layout.listitem_my_menu_titlebar);
        menuTitleBarAdapter.setOnItemClickListener((item, position) -> {
            selectedCheatCode = null;
            toEditCheatActivity(null);
        });

        RecyclerView rvMenu = findViewById(R.id.rv_menu);
        rvMenu.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvMenu.setAdapter(menuTitleBarAdapter);

        // Any item click counts as a change, so the list is written when the screen saves or
        // finishes.
        mCheatCodeAdapter.setOnItemClickListener((item, position) -> isChanged = true);

        mCheatCodeAdapter.setOnItemLongClickListener((item, position) -> {
            selectedCheatCode = item;
            showCheatMenuPopup();
            return false;
        });

        // The warning is posted 300 ms later instead of shown at once. Confirming it enables
        // cheats and sets isChanged, so leaving reports the change even if the list is untouched.
        if (! AppSettings.INSTANCE.isCheatsEnable()){
            postDelayed(this::showWarningDialog, 300L);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCheatCodeAdapter != null) {
            if (selectedCheatCode != null) {
                outState.putInt("selectedCheatCodeIndex", mCheatCodeAdapter.indexOf(selectedCheatCode));
            }
            // The recreated screen reloads the list from the file, so unsaved edits are written
            // first. isChanged stays set, so leaving still reports the change.
            if (isChanged) CheatUtils.saveCheats(chtFile, mCheatCodeAdapter.getOriginDataList());
        }
        // A saved change counts as changed again, so the recreated screen sets the result anew.
        outState.putBoolean("isChanged", isChanged || isSaved);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Coordinates are taken before normal dispatch, so they are already current when a long
        // click shows the popup.
        touchX = ev.getRawX();
        touchY = ev.getRawY();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * isChanged is cleared even when nothing was written, so a second call, such as from finish()
     * after an edit result, writes nothing again. The result set earlier is kept.
     */
    private void save(){
        if (isChanged){
            CheatUtils.saveCheats(chtFile, mCheatCodeAdapter.getOriginDataList());

            Intent intent = new Intent();
            intent.putExtra("changedSettings", new String[]{"cheats"});
            setResult(RESULT_OK, intent);
            isSaved = true;
        }
        isChanged = false;
    }

    @Override
    public void finish() {
        save();
        super.finish();
    }

    @Override
    protected void onActivityBetterResult(long resultCode, HashMap<String, Object> data) {
        // A missing type ends the method without changing anything; resultCode is not checked.
        String shortNameType = (String)data.get("type");
        if (TextUtils.isEmpty(shortNameType)) return;

        MyCheatType type = MyCheatType.ofShortName(shortNameType);
        String name = (String)data.get("name");
        String[] codes = (String[])data.get("codes");

        btnNew.setVisibility(View.GONE);
        isChanged = true;

        if (selectedCheatCode == null) {
            // New cheats are created enabled and added through the adapter.
            CheatCode cheatCode = new CheatCode(type, name, true, codes);
            mCheatCodeAdapter.add(cheatCode);
        } else {
            // The fields are changed on the same object the adapter holds, so its list already
            // carries the edit when it is saved.
            selectedCheatCode.type = type;
            selectedCheatCode.name = name;
            selectedCheatCode.codes = codes;
            mCheatCodeAdapter.notifyItemsChanged(selectedCheatCode);
        }

        // The edit is written right away instead of waiting for finish().
        save();
    }

    private void showWarningDialog(){
        new YesnoDialog.Builder(this)
                .setTitle(R.string.warning)
                .setContent(R.string.cheats_disabled_warning)
                .setOnSureListener(() -> {
                    isChanged = true;
                    AppSettings.INSTANCE.setCheatsEnable(true);
                })
                .show();
    }

    private void showCheatMenuPopup(){
        // The popup is built once and reused; its listener reads selectedCheatCode when clicked,
        // so it always acts on the most recently long-pressed cheat.
        if (cheatMenuPopup == null){
            cheatMenuPopup = new MyMenuPopupWindow(this,
                    new MyMenuItem[]{
                            new MyMenuItem(R.string.edit_cheat),
                            new MyMenuItem(R.string.delete_cheat)
                    });
            cheatMenuPopup.setOnMenuClickListener((position, menuItem) -> {
                if (position == 0) {
                    toEditCheatActivity(selectedCheatCode);
                } else {
                    isChanged = true;
                    // Removing the last cheat brings back the new button.
                    mCheatCodeAdapter.remove(selectedCheatCode);
                    if (mCheatCodeAdapter.isEmpty()) btnNew.setVisibility(View.VISIBLE);
                }
            });
        }
        // btnNew only supplies the window to attach to; the position comes from the raw touch
        // coordinates.
        cheatMenuPopup.showAtLocation(btnNew, Gravity.NO_GRAVITY, (int) touchX, (int)touchY);
    }

    private void toEditCheatActivity(CheatCode cheatCode){
        Intent intent = new Intent(CheatsActivity.this, EditCheatActivity.class);
        // With a null cheat no extras are added, so the editor opens empty.
        if (cheatCode != null){
            intent.putExtra("name", cheatCode.name);
            intent.putExtra("type", cheatCode.type.shortName);
            intent.putExtra("codes", cheatCode.codes);
        }
        startActivityForBetterResult(intent);
    }
}
