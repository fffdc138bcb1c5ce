/*
 * Shows a dialog for choosing how a file list is sorted: by name, size, date, type, or, for the
 * virtual search-result path, relevance, plus reverse and "not global" options. show(path) records
 * the path and fills the controls through displaySortRule. On OK, a changed rule is kept in memory
 * for search results, or saved through FileUtils for real folders, and is then passed to the
 * listener. Remove deletes the folder's own rule and reports whatever rule FileUtils then returns
 * for that path.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.bean.SortRule;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.FileUtils;

public class FileSortDialog extends BaseDialog {
    /**
     * Index of the checked button in sortRuleButtons. It is also used as the ruleId of a new
     * SortRule, so the button order must match the SortRule ids.
     */
    private int mRuleId = 0;
    private String mPath = null;
    private RadioButton[] sortRuleButtons;
    private CheckBox cbNotGlobal;
    private CheckBox cbReverse;
    private View btnRemove;
    private OnSortRuleChangeListener onSortRuleChangeListener;

    /**
     * The rule shown when the dialog was last filled. OK compares the edited rule against it, and
     * an unchanged rule is neither saved nor reported.
     */
    private SortRule mSortRule;  //文件夹自身排序规则；
    private boolean isSearchResult = false;
    /**
     * The search-result rule lives only in this field and is never written through FileUtils.
     */
    private SortRule mSearchSortRule;

    public FileSortDialog(BaseActivity context) {
        super(context, DialogWidthType.WIDTH_80);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_sort);
        setCanceledOnTouchOutside(false);

        // Array position is the rule id, because each button's tag is its index and
        // SortRule.RELEVANCE indexes this array directly.
        sortRuleButtons = new RadioButton[]{findViewById(R.id.rb_name), findViewById(R.id.rb_size), findViewById(R.id.rb_date), findViewById(R.id.rb_type), findViewById(R.id.rb_relevance)};
        cbNotGlobal = findViewById(R.id.cb_not_global);
        cbReverse = findViewById(R.id.cb_reverse);
        btnRemove = findViewById(R.id.tv_remove);


        for (int i = 0; i < sortRuleButtons.length; ++i) {
            RadioButton button = sortRuleButtons[i];
            button.setTag(i);
            // Checking a different button unchecks the previous one and records the new index, so
            // only one rule button stays checked.
            button.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int ruleIdTag = (int) buttonView.getTag();
                if (isChecked && mRuleId != ruleIdTag) {
                    sortRuleButtons[mRuleId].setChecked(false);
                    mRuleId = ruleIdTag;
                }
            });
        }


        // The search rule is created before displaySortRule, because the search branch reads it.
        // On the first show(path), mPath is already set, since Dialog.show runs onCreate.
        resetSearchSortRule();
        displaySortRule();

        findViewById(R.id.tv_cancel).setOnClickListener((v) -> dismiss());

        // Dismisses first. If no listener is set, nothing is saved.
        findViewById(R.id.tv_sure).setOnClickListener((v) -> {
            dismiss();
            if (onSortRuleChangeListener != null) {
                boolean isReverse = cbReverse.isChecked();
                boolean isGlobal = !cbNotGlobal.isChecked();
                SortRule sortRule = new SortRule(mPath, mRuleId, isGlobal, isReverse);
                if(!sortRule.equals(mSortRule)) {
                    if (isSearchResult) {
                        mSearchSortRule = sortRule;
                    } else {
                        mSortRule = sortRule;
                        FileUtils.saveFileSortRule(sortRule);
                    }
                    onSortRuleChangeListener.onSortRuleChange(sortRule);
                }
            }
        });

        // Removal applies to the folder's own rule. The button is hidden for search results and
        // when no own rule exists.
        btnRemove.setOnClickListener((v) -> {
            dismiss();
            if (onSortRuleChangeListener != null) {
                FileUtils.removeFileSortRule(mPath);
                // The rule is read back after removal, so the listener receives what
                // getFileSortRule now returns for this path.
                SortRule curSortRule = FileUtils.getFileSortRule(mPath);
                onSortRuleChangeListener.onSortRuleChange(curSortRule);
            }
        });
    }

    public void setOnSortRuleChangeListener(OnSortRuleChangeListener onSortRuleChangeListener) {
        this.onSortRuleChangeListener = onSortRuleChangeListener;
    }

    private void displaySortRule() {
        // Unchecks the old choice before a new rule is loaded, so a stale button does not stay
        // checked alongside the new one.
        sortRuleButtons[mRuleId].setChecked(false);

        SortRule sortRule;

        // The assignment records isSearchResult, which OK later uses to choose between keeping the
        // rule in memory and saving it.
        if(isSearchResult = FilePathConfigs.VIRTUAL_FILTER_RESULT_PATH.equals(mPath)){
            sortRuleButtons[SortRule.RELEVANCE].setVisibility(View.VISIBLE);
            cbNotGlobal.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            sortRule = mSearchSortRule;
            cbNotGlobal.setChecked(!sortRule.isGlobal);
            cbReverse.setChecked(sortRule.isReverse);
        }else {
            sortRuleButtons[SortRule.RELEVANCE].setVisibility(View.GONE);
            cbNotGlobal.setVisibility(View.VISIBLE);

            sortRule = FileUtils.getFileSortRule(mPath);
            cbNotGlobal.setChecked(!sortRule.isGlobal);
            cbReverse.setChecked(sortRule.isReverse);

            boolean saved = FileUtils.hasOwnFileSortRule(mPath);
            btnRemove.setVisibility(saved? View.VISIBLE : View.GONE);
        }
        // mRuleId is set before the button is checked, so the check listener sees equal ids and
        // does not uncheck anything.
        mRuleId = sortRule.ruleId;
        mSortRule = sortRule;
        sortRuleButtons[mRuleId].setChecked(true);
    }

    public SortRule getSearchSortRule() {
        return mSearchSortRule;
    }

    /**
     * Resets to relevance order, global and not reversed, for the current path.
     */
    public void resetSearchSortRule() {
        mSearchSortRule = new SortRule(mPath, SortRule.RELEVANCE, true, false);
    }

    public void show(String path) {
        mPath = path;

        // The buttons are null until onCreate. On the first show, onCreate calls displaySortRule
        // itself, so it is only called here when the view already exists.
        if (sortRuleButtons != null) {
            displaySortRule();
        }

        super.show();
    }

    public interface OnSortRuleChangeListener {
        void onSortRuleChange(SortRule rule);
    }
}
