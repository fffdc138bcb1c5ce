/*
 * Screen for creating or editing a single cheat. It builds a working copy from the optional type,
 * name and codes extras of the launching intent, and keeps an untouched baseline copy beside it.
 * Each row opens a dialog whose callback writes into the working copy and redraws that row, and a
 * refresh menu item puts the baseline back. Saving parses the codes with CheatUtils.splitCheats
 * only when the working copy differs from the baseline, then passes the parsed type, name and code
 * list to setBetterResult. Pressing back saves first and stays on the screen if the codes cannot
 * be parsed.
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.bean.MyCheatType;
import com.zalrolor.gba.emulator.bean.MyMenuItem;
import com.zalrolor.gba.emulator.dialog.EditTextDialog;
import com.zalrolor.gba.emulator.dialog.RadioButtonDialog;
import com.zalrolor.gba.emulator.utils.CheatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EditCheatActivity extends BaseActivity {

    /**
     * Editable snapshot of one cheat. The codes are kept as one newline-joined string, which is
     * the form the codes row shows and the codes dialog edits.
     */
    private static class CheatCodeBean {
        MyCheatType type;
        String name;
        String codes;

        /**
         * Joins the code array with "\n", so {"A", "B"} becomes "A\nB". For RawCode each colon
         * becomes a space, so "AB:CD" becomes "AB CD". A null array gives an empty codes string.
         */
        CheatCodeBean(MyCheatType type, String name, @Nullable String[] cheatCodes) {
            this.type = type;
            this.name = name;
            StringBuilder codeSb = new StringBuilder();
            if (cheatCodes != null) {
                for (int i = 0; i < cheatCodes.length; i++) {
                    if (i > 0) {
                        codeSb.append("\n");
                    }
                    String ch = cheatCodes[i];
                    if (type == MyCheatType.RawCode) {
                        ch = ch.replace(':', ' ');
                    }
                    codeSb.append(ch);
                }
            }
            this.codes = codeSb.toString();
        }

        /**
         * Takes codes that are already joined, as they come from saved state or from copy().
         */
        CheatCodeBean(MyCheatType type, String name, String codes) {
            this.type = type;
            this.name = name;
            this.codes = codes;
        }

        /**
         * The baseline needs its own instance because the dialogs assign fields on the working
         * copy in place; the strings themselves are shared.
         */
        CheatCodeBean copy() {
            return new CheatCodeBean(this.type, this.name, this.codes);
        }

        @Override
        public boolean equals(Object o) {
            // save() relies on this equality: when type, name and codes all match the baseline,
            // nothing is parsed or returned.
            if (o == null || getClass() != o.getClass()) return false;
            CheatCodeBean bean = (CheatCodeBean) o;
            return type == bean.type &&
                    Objects.equals(name, bean.name) &&
                    Objects.equals(codes, bean.codes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, name, codes);
        }
    }

    /**
     * Working copy. Dialogs change its fields, and refresh or save(true) replace the whole object.
     */
    private CheatCodeBean mCheatCode;
    /**
     * Baseline that save() compares against and refresh restores. save(true) moves it forward
     * after a successful parse.
     */
    private CheatCodeBean orgCheatCode;
    private TextView tvName;
    private TextView tvType;
    private TextView tvCodes;
    private EditTextDialog nameDialog;
    private EditTextDialog codesDialog;
    private RadioButtonDialog typeDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cheat);
        findViewById(R.id.btn_back).setOnClickListener(view -> onBackPressed());
        TextView tvTitle = findViewById(R.id.tv_title);
        tvName  = findViewById(R.id.tv_name);
        tvType  = findViewById(R.id.tv_type);
        tvCodes = findViewById(R.id.tv_codes);

        Intent intent = getIntent();
        String cheatType = intent.getStringExtra("type");
        // With no type extra the screen opens for a new cheat: AutoDetect, empty name and codes,
        // and the title keeps its layout text.
        if(TextUtils.isEmpty(cheatType)) {
            mCheatCode = new CheatCodeBean(MyCheatType.AutoDetect, "", "");
        } else {
            String cheatName = intent.getStringExtra("name");
            String[] cheatCodes = intent.getStringArrayExtra("codes");
            mCheatCode = new CheatCodeBean(MyCheatType.ofShortName(cheatType),
                    cheatName, cheatCodes
            );
            tvTitle.setText(R.string.edit_cheat);
        }
        // The baseline is taken from the intent before saved state is applied. After recreation,
        // refresh still goes back to the launch values, and edits made before recreation still
        // count as changes.
        orgCheatCode = mCheatCode.copy();
        if(savedInstanceState != null) {
            String name = savedInstanceState.getString("name");
            String type = savedInstanceState.getString("type");
            String codes = savedInstanceState.getString("codes");
            // Restores only when all three keys exist; onSaveInstanceState always writes them
            // together.
            if(name != null && type != null && codes != null) {
                mCheatCode = new CheatCodeBean(
                        MyCheatType.ofShortName(type), name, codes
                );
            }
        }

        displayCheatName();
        displayCheatType();
        displayCheatCodes();

        findViewById(R.id.item_name).setOnClickListener(v -> showNameDialog());
        findViewById(R.id.item_type).setOnClickListener(v -> showTypeDialog());
        findViewById(R.id.item_codes).setOnClickListener(v -> showCodesDialog());
        initMenuItem();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mCheatCode != null) {
            outState.putString("name", mCheatCode.name);
            // The type is stored by its short name so that ofShortName can map it back on restore.
            outState.putString("type", mCheatCode.type.shortName);
            outState.putString("codes", mCheatCode.codes);
        }
    }

    private void initMenuItem() {
        MyMenuItem[] menus = new MyMenuItem[] {
                new MyMenuItem(0, R.drawable.ic_refresh),
                new MyMenuItem(0, R.drawable.ic_save)
        };
        MyMenuItemAdapter adapter = new MyMenuItemAdapter(this, menus, R.layout.listitem_my_menu_titlebar);
        adapter.setOnItemClickListener((menu, position) -> {
            // Positions follow the menus array: 0 is the refresh icon and any other position is
            // save.
            if(position == 0) {
                mCheatCode = orgCheatCode.copy();
                displayCheatName();
                displayCheatType();
                displayCheatCodes();
            } else {
                // save(true) rebuilds both copies from the parsed result. The rows then show the
                // detected type and normalised codes, and a later back press finds no change and
                // returns nothing new.
                save(true);
            }
        });
        RecyclerView rcv = findViewById(R.id.rv_menu);
        rcv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rcv.setAdapter(adapter);
    }

    private void displayCheatName() {
        String name = mCheatCode.name;
        if(TextUtils.isEmpty(name)) {
            tvName.setText(R.string.field_not_set);
        } else {
            tvName.setText(name);
        }
    }

    private void displayCheatType() {
        tvType.setText(mCheatCode.type.getNameRes());
    }

    private void displayCheatCodes() {
        if(TextUtils.isEmpty(mCheatCode.codes)) {
            tvCodes.setText(R.string.field_not_set);
        } else {
            tvCodes.setText(mCheatCode.codes);
        }
    }

    private void showNameDialog() {
        // Each dialog is built once and reused. Its listener reads the mCheatCode field when it
        // fires, so it still edits the current object after refresh or save has replaced it.
        if(nameDialog == null) {
            nameDialog = new EditTextDialog(this);
            nameDialog.setTitle(R.string.cheat_name);
            nameDialog.setOnEditSureListener((dialog, content) -> {
                nameDialog.dismiss();
                mCheatCode.name = content;
                displayCheatName();
            });
        }
        // Prefilled on every open, because refresh or save may have changed the value since the
        // last time.
        nameDialog.setDefault(mCheatCode.name);
        nameDialog.show();
    }

    private void showCodesDialog() {
        if(codesDialog == null) {
            codesDialog = new EditTextDialog(this);
            codesDialog.setTitle(R.string.cheat_code);
            codesDialog.setMinLines(5);
            codesDialog.setOnEditSureListener((dialog, content) -> {
                codesDialog.dismiss();
                mCheatCode.codes = content;
                displayCheatCodes();
            });
        }
        codesDialog.setDefault(mCheatCode.codes);
        codesDialog.show();
    }

    private void showTypeDialog() {
        if(typeDialog == null) {
            List<MyMenuItem> types = new ArrayList<>();
            for(MyCheatType type : MyCheatType.values()) {
                types.add(new MyMenuItem(type.getNameRes()));
            }
            typeDialog = new RadioButtonDialog(this, types, R.string.cheat_type);
            // Positions index MyCheatType.values() because the item list was built in that order,
            // and ordinalOf maps them back to a type.
            typeDialog.setOnItemClickListener((v, menuItem, position) -> {
                typeDialog.setSelectedPosition(position);
                typeDialog.dismiss();
                mCheatCode.type = MyCheatType.ordinalOf(position);
                displayCheatType();
            });
        }
        // The radio selection is reset from the current type on each open, since refresh or save
        // can change the type outside the dialog.
        typeDialog.setSelectedPosition(mCheatCode.type.ordinal());
        typeDialog.show();
    }

    /**
     * Returns false only when some field changed and splitCheats returns null; an unchanged cheat
     * returns true without setting any result. recreateBean is true only from the save menu item,
     * and the back press passes false.
     */
    private boolean save(boolean recreateBean) {
        if(!orgCheatCode.equals(mCheatCode)) {
            Pair<MyCheatType, List<String>> splitCheat = CheatUtils.splitCheats(
                    mCheatCode.codes, mCheatCode.type
            );
            if(splitCheat == null) {
                toast(R.string.cheat_code_invalid);
                return false;
            }
            // A parsed list of two codes becomes a two-element array, which is returned as is and,
            // when recreating, joined again with newlines.
            String[] codes = splitCheat.second.toArray(new String[0]);
            if(recreateBean) {
                mCheatCode = new CheatCodeBean(splitCheat.first, mCheatCode.name, codes);
                orgCheatCode = mCheatCode.copy();
                displayCheatType();
                displayCheatCodes();
            }
            setBetterResult("type", splitCheat.first.shortName);
            setBetterResult("name", mCheatCode.name);
            setBetterResult("codes", codes);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With invalid codes the toast from save() is shown and the screen stays open so the codes
        // can be corrected.
        if(!save(false)) {
            return;
        }
        super.onBackPressed();
    }
}
