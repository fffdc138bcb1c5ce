/*
 * Shows a folder listing in a RecyclerView: tapping a folder loads it, and tapping a file returns
 * it as the selection. A menu offers refresh, jumping to a typed path, sorting and settings. Scans
 * come from the parent class through onScanFileResult, and every change to the list goes through
 * notifyFileListAdapter, which also picks the empty-state text. A filter mode swaps the path bar
 * for a text box: the first run copies the current listing into two caches, each edit schedules a
 * delayed match-and-sort run on ioHandler, and resetFilter restores the copy.
 */
package com.zalrolor.gba.emulator.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.bean.CustomItemDecoration;
import com.caltedex.tools.top.component.compat.CollectionsCompat;
import com.caltedex.tools.top.component.compat.ComparatorCompat;
import com.caltedex.tools.top.component.softkeyboard.SoftKeyBoardUtils;
import com.caltedex.tools.top.component.thread.IoHandler;
import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseFileListAdapter;
import com.zalrolor.gba.emulator.bean.FileChecker;
import com.zalrolor.gba.emulator.bean.MyMenuItem;
import com.zalrolor.gba.emulator.bean.SortRule;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.dialog.EditTextDialog;
import com.zalrolor.gba.emulator.dialog.FileSortDialog;
import com.zalrolor.gba.emulator.dialog.MyMenuPopupWindow;
import com.zalrolor.gba.emulator.settings.Constants;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.KeywordMatchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Folder browser and file picker; scanning, curPath, historyNum, fileTypes and fileChecker come
 * from FileScanActivity.
 */
public class FileBrowserActivity extends FileScanActivity {

    private TextView tvTitle;
    private TextView tvPath;
    private TextView tvNone;
    private RecyclerView rvFiles;
    private FileSortDialog fileSortDialog;
    private EditTextDialog gotoPathDialog;
    private MyMenuPopupWindow mMenuPopupWindow;
    private View rlFilterInput;
    private EditText etFilter;

    private LinearLayoutManager mLinearLayoutManager;
    private FileListAdapter fileListAdapter;

    /**
     * Only set from saved state; while null, initView leaves the layout's own title in place.
     */
    private String mTitle = null;

    private final IoHandler ioHandler = new IoHandler();
    /**
     * Latest scheduled filter run, kept so the next call can cancel it before it starts.
     */
    private Runnable filterRunnable = null;
    /**
     * Non-empty entries copied from fileList when a filter session starts; an empty list means no
     * copy is held, and resetFilter uses that to skip restoring.
     */
    private final List<XFile> filterFileListCache = new ArrayList<>();
    /**
     * Empty-instance entries from the same copy, kept apart so resetFilter can put them back in
     * front.
     */
    private final List<XFile> filterFileListCacheHead = new ArrayList<>();

    /**
     * The adapter holds this same list, so every mode changes its contents in place and never
     * assigns a new list.
     */
    private final List<XFile> fileList = new ArrayList<>();

    /**
     * Shared by the filter box and the goto-path dialog.
     */
    private final InputFilter[] disableEnterInputFilter = new InputFilter[]{
            Constants.DISABLE_ENTER_INPUT_FILTER
    };

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_file_browser);
        initView();
    }

    /**
     * Opens the browser for BIOS selection with history slot 1, its saved path as the start
     * folder, the BIOS extensions and the BIOS checker, using the same keys that initArgs reads
     * back.
     */
    public static void toSelectBiosFile(BaseActivity activity) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra("title", activity.getString(R.string.bios_file));
        intent.putExtra("curPath", getHistoryPath(1));
        intent.putExtra("history", 1);
        intent.putExtra("fileTypes", FileUtils.GBA_BIOS_FORMATS);
        intent.putExtra("fileChecker", FileChecker.BIOS);
        activity.startActivityForBetterResult(intent);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        // Without saved state, every field keeps the value it already has.
        if (savedInstanceState == null) {
            return;
        }

        mTitle = savedInstanceState.getString("title");

        // lastPath, written by onSaveInstanceState, wins over curPath so a recreated screen
        // reopens the folder it was showing; an empty or missing value falls back to curPath.
        String lastPath = savedInstanceState.getString("lastPath");
        if (!TextUtils.isEmpty(lastPath)) {
            curPath = lastPath;
        } else {
            String argCurPath = savedInstanceState.getString("curPath");
            if (!TextUtils.isEmpty(argCurPath)) {
                curPath = argCurPath;
            }
        }

        // -1 marks a missing key, so a saved history of -1 is never applied.
        int history = savedInstanceState.getInt("history", -1);
        if (history != -1) {
            historyNum = history;
        }

        String[] argFileTypes = savedInstanceState.getStringArray("fileTypes");
        if (argFileTypes != null) {
            fileTypes = argFileTypes;
        }

        // Assigned without a check, so a missing key sets fileChecker to null.
        fileChecker = (FileChecker) savedInstanceState.getSerializable("fileChecker");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitle);
        outState.putString("lastPath", curPath);
        outState.putInt("history", historyNum);
        outState.putStringArray("fileTypes", fileTypes);
        outState.putSerializable("fileChecker", fileChecker);
    }

    protected void setTitle(String title) {
        tvTitle.setText(title);
    }

    private void initView() {
        rvFiles = findViewById(R.id.rv_files);
        tvPath = findViewById(R.id.tv_path);
        tvNone = findViewById(R.id.tv_none);
        tvTitle = findViewById(R.id.tv_title);
        rlFilterInput = findViewById(R.id.rl_filter_input);
        etFilter = findViewById(R.id.et_filter);

        if (mTitle != null) {
            setTitle(mTitle);
        }

        fileListAdapter = new FileListAdapter(fileList, mContext);

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        rvFiles.setLayoutManager(mLinearLayoutManager);
        rvFiles.setAdapter(fileListAdapter);
        rvFiles.addItemDecoration(new CustomItemDecoration(mContext, Color.parseColor("#424242")));
        // Folders load with the second argument true; any other entry ends the browse as the
        // result.
        fileListAdapter.setOnItemClickListener((position, file) -> {
            if (file.isDirectory()) {
                loadFiles(file.getPath(), true);
            } else {
                setFileSelectedResult(file);
            }
        });

        etFilter.setFilters(disableEnterInputFilter);

        fileSortDialog = new FileSortDialog(this);
        // Any change of sort rule re-sorts at once, in either normal or filter mode.
        fileSortDialog.setOnSortRuleChangeListener(this::reSortFileList);

        gotoPathDialog = new EditTextDialog(this);
        gotoPathDialog.setTitle(R.string.goto_path);
        gotoPathDialog.setFilters(disableEnterInputFilter);
        gotoPathDialog.setCanceledOnTouchOutside(false);
        // The dialog stays open when gotoPath returns false, so the user can correct the path.
        gotoPathDialog.setOnEditSureListener((dialog, path) -> {
            if (gotoPath(path)) {
                gotoPathDialog.dismiss();
            }
        });

        findViewById(R.id.btn_menu).setOnClickListener(this::showMenuPopupWindow);
        // Toggles filter mode: a second press closes it and restores the list.
        findViewById(R.id.btn_filter).setOnClickListener(v -> {
            if (isFilterInputting()) {
                resetFilter();
            } else {
                rlFilterInput.setVisibility(View.VISIBLE);
                tvPath.setVisibility(View.GONE);
                // The keyboard request is posted 200 ms after the box is made visible.
                etFilter.postDelayed(() -> SoftKeyBoardUtils.showSoftKeyboard(this, etFilter), 200);

                // doFilter("") copies the current list into the caches and shows all entries, so
                // filter mode starts with the full listing.
                fileSortDialog.resetSearchSortRule();
                doFilter("");
            }
        });
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                doFilter(s);
            }
        });
    }

    /**
     * pos follows the order in showMenuPopupWindow; position 3 exists only when fileChecker was
     * null at the first menu build.
     */
    protected void onMenuButtonClick(int pos, MyMenuItem menuItem) {
        switch (pos) {
            case 0:// refresh
                loadFiles(getCurrentFilePath());
                break;
            case 1:// goto path
                gotoPathDialog.setDefault(curPath);
                gotoPathDialog.show();
                break;
            case 2:// sort
                // While filtering, the dialog is opened with the virtual filter-result path
                // instead of the real folder.
                String searchResultPath = curPath;
                if (isFilterInputting()) {
                    searchResultPath = FilePathConfigs.VIRTUAL_FILTER_RESULT_PATH;
                }
                fileSortDialog.show(searchResultPath);
                break;
            case 3:// settings
                startActivity(new Intent(mContext, SettingsActivity.class));
                break;
        }
    }

    /**
     * Built once, on first use, so the settings entry depends on fileChecker as it was at that
     * moment.
     */
    private void showMenuPopupWindow(View view) {
        if (mMenuPopupWindow == null) {
            List<MyMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new MyMenuItem(R.string.refresh));
            menuItems.add(new MyMenuItem(R.string.goto_path));
            menuItems.add(new MyMenuItem(R.string.sort));
            if (fileChecker == null) {
                menuItems.add(new MyMenuItem(R.string.settings));
            }

            mMenuPopupWindow = new MyMenuPopupWindow(mContext, menuItems);
            mMenuPopupWindow.setOnMenuClickListener(this::onMenuButtonClick);
        }

        SoftKeyBoardUtils.hideSoftKeyboard(etFilter);
        // The negative y offset lifts the popup by DP_10 pixels.
        mMenuPopupWindow.showAsDropDown(view, 0, -DimensionUtils.getDimensionPixelSize(R.dimen.DP_10));
    }

    /**
     * Returns true when the dialog may close: either the path is the current folder (no reload) or
     * it loads. Returns false with a toast when filePathCheck rejects the path.
     */
    private boolean gotoPath(String path) {
        if (FileUtils.equalsFilePath(path, curPath)) {// current folder
            return true;
        }

        if (filePathCheck(path) == null) {
            toast(R.string.folder_no_exist);
            return false;
        }

        loadFiles(path, true);
        return true;
    }

    /**
     * Example: [head, b.txt, A, a.txt] splits into dirs [A] and files [b.txt, a.txt], each sorted
     * by the rule; the list is then rebuilt from checkFileBackItem, then dirs, then files.
     */
    private void reSortFileList(SortRule sortRule) {
        // In filter mode the sort is applied by re-running the filter with the current text.
        if (isFilterInputting()) {
            doFilter(etFilter.getText());
            return;
        }

        if (isEmptyDirectory()) {
            return;
        }

        List<XFile> dirList = new ArrayList<>();
        List<XFile> fileList = new ArrayList<>();

        // Empty-instance entries are dropped here, because the rebuilt list starts from
        // checkFileBackItem for curPath.
        for (XFile file : this.fileList) {
            if (file.isEmptyInstance()) {
                continue;
            }

            if (file.isDirectory()) {
                dirList.add(file);
            } else {
                fileList.add(file);
            }
        }

        XFile.sort(dirList, sortRule);
        XFile.sort(fileList, sortRule);

        this.fileList.clear();
        checkFileBackItem(this.fileList, curPath);
        this.fileList.addAll(dirList);
        this.fileList.addAll(fileList);
        notifyFileListAdapter(true);
    }

    @Override
    protected boolean isFilterInputting() {
        // Filter mode is defined only by whether the input row is visible, so hiding the row ends
        // it.
        return rlFilterInput.getVisibility() == View.VISIBLE;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void doFilter(CharSequence filterKeyword) {
        // Debounce: if "p" and then "po" are typed within 50 ms, the run for "p" is removed and
        // only "po" is matched.
        if (filterRunnable != null) {
            ioHandler.removeCallbacks(filterRunnable);
        }

        // Checked after the cancel, so a call outside filter mode still drops any pending run.
        if (!isFilterInputting()) {
            return;
        }

        String keyword = filterKeyword.toString().toLowerCase();
        // The cache is filled only on the first call of a filter session. Empty-instance
        // entries such as the back item go to filterFileListCacheHead, so matches never
        // include them and resetFilter can put them back in front. The lists belong to the UI
        // thread: the run below works on a copy and hands its result back to the UI thread.
        if (filterFileListCache.isEmpty()) {
            for (XFile file : fileList) {
                if (file.isEmptyInstance()) {
                    filterFileListCacheHead.add(file);
                } else {
                    filterFileListCache.add(file);
                }
            }
        }
        // The run works on this copy taken now, not on the cache fields themselves.
        List<XFile> cache = new ArrayList<>(filterFileListCache);
        filterRunnable = () -> {
            List<XFile> result = new ArrayList<>();
            if (keyword.isEmpty()) {
                result.addAll(cache);
            } else {
                List<XFile> dirList = new ArrayList<>();
                List<XFile> fileList = new ArrayList<>();
                Map<String, Float> matchCache = new HashMap<>();

                float matchIndex;
                for (XFile file : cache) {
                    // A result of -1 means no match; any other value is a score, stored by path
                    // for the relevance comparator.
                    if ((matchIndex = KeywordMatchUtils.match(keyword, file.getName().toLowerCase())) != -1) {
                        matchCache.put(file.getPath(), matchIndex);
                        if (file.isDirectory()) {
                            dirList.add(file);
                        } else {
                            fileList.add(file);
                        }
                    }
                }

                SortRule sortRule = fileSortDialog.getSearchSortRule();
                List<XFile> revertDirList = new ArrayList<>();
                List<XFile> revertFileList = new ArrayList<>();
                // Relevance puts higher scores first and breaks ties by lowercase name; scores 2.0
                // for "zelda" and 1.0 for "azel" place "zelda" first.
                if (sortRule.ruleId == SortRule.RELEVANCE) {// sort by value
                    final ComparatorCompat<XFile> fileComparator = (o1, o2) -> {
                        int compared = Float.compare(matchCache.get(o2.getPath()), matchCache.get(o1.getPath()));
                        if (compared == 0) {
                            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                        }
                        return compared;
                    };

                    CollectionsCompat.sort(dirList, fileComparator.toComparator());
                    CollectionsCompat.sort(fileList, fileComparator.toComparator());

                    // Reverse is done by copying each list back to front, which keeps dirs ahead
                    // of files.
                    if (sortRule.isReverse) {// reverse
                        for (int index = dirList.size() - 1; index >= 0; index--) {
                            revertDirList.add(dirList.get(index));
                        }

                        for (int index = fileList.size() - 1; index >= 0; index--) {
                            revertFileList.add(fileList.get(index));
                        }
                        dirList = revertDirList;
                        fileList = revertFileList;
                    }
                } else {// use sort rule
                    // Other rules use the same XFile.sort as reSortFileList.
                    XFile.sort(dirList, sortRule);
                    XFile.sort(fileList, sortRule);
                }

                // Folders always come before files in the result.
                result.addAll(dirList);
                result.addAll(fileList);
            }

            // A run that ends after the filter was closed leaves the restored list alone.
            runOnUiThread(() -> {
                if (!isFilterInputting()) return;
                this.fileList.clear();
                this.fileList.addAll(result);
                notifyFileListAdapter(true);
            });
        };
        // Waits 50 ms, giving the next keystroke time to cancel this run.
        ioHandler.postDelayed(filterRunnable, 50);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void resetFilter() {
        // The row is hidden before setText(""), so the doFilter fired by the text watcher only
        // cancels any pending run and then returns.
        rlFilterInput.setVisibility(View.GONE);
        tvPath.setVisibility(View.VISIBLE);
        etFilter.setText("");
        etFilter.clearFocus();
        SoftKeyBoardUtils.hideSoftKeyboard(etFilter);

        // With no copy held, there is nothing to restore and the adapter is not notified.
        if (filterFileListCache.isEmpty()) {
            return;
        }

        fileList.clear();
        // Head entries first, then the cached entries in the order they had when copied.
        fileList.addAll(filterFileListCacheHead);
        fileList.addAll(filterFileListCache);
        filterFileListCache.clear();
        filterFileListCacheHead.clear();
        notifyFileListAdapter(true);
    }

    @Override
    protected int getFirstVisibleItemPosition() {
        return mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    @Override
    protected int getFirstVisibleItemViewOffset() {
        // Top of the first visible child relative to the list; 0 when that view is not laid out.
        View firstChildView = mLinearLayoutManager.findViewByPosition(getFirstVisibleItemPosition());
        if (firstChildView == null) {
            return 0;
        } else {
            return firstChildView.getTop();
        }
    }

    @Override
    protected void scrollToPosition(int position, int offset) {
        // Ignores -1 (no visible item) and positions past the end, which can come from a shorter
        // list after a rescan.
        if (position == -1 || position >= fileList.size()) {
            return;
        }

        mLinearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    protected void onScanFileResult(List<XFile> files, String path) {
        fileList.clear();
        fileList.addAll(files);
        tvPath.setText(path);

        notifyFileListAdapter(false);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void notifyFileListAdapter(boolean scrollToTop) {
        rvFiles.post(() -> {
            if (scrollToTop) {// scroll position update
                scrollToPosition(0, 0);
            }

            boolean isEmptyFileList;
            String tips;
            // In filter mode only an empty result counts, with the no-match text; otherwise the
            // parent decides whether the folder is empty and supplies the text.
            if (isFilterInputting()) {
                isEmptyFileList = fileList.isEmpty();
                tips = getString(R.string.file_not_matched);
            } else {
                isEmptyFileList = isEmptyDirectory();
                tips = getEmptyDirectoryTips();
            }

            if (isEmptyFileList) {
                tvNone.setText(tips);
                tvNone.setVisibility(View.VISIBLE);
                // The list shrinks to its content while the empty-state text is shown and fills
                // the parent otherwise.
                rvFiles.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                tvNone.setVisibility(View.GONE);
                rvFiles.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            fileListAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending filter runs along with other ioHandler messages.
        ioHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Plain list adapter with SelectMode.NONE.
     */
    private static class FileListAdapter extends BaseFileListAdapter {

        public FileListAdapter(List<XFile> files, Context context) {
            super(files, context, SelectMode.NONE);
        }
    }
}
