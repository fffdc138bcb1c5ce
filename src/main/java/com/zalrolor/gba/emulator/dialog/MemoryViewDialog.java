/*
 * Shows a floating memory viewer over the emulator with go-to-offset, hex byte search, per-value
 * editing and a run/pause toggle. Helper dialogs are created on first use and reused. A search
 * pauses the game, shows a cancelable loading dialog, scans on an IO thread and reports on the UI
 * thread. The AtomicBoolean shared between those threads is set when the loading dialog is
 * dismissed. show disables the on-screen gamepad and dismiss restores it from settings and resumes
 * the game.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.caltedex.tools.top.component.utils.StringUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.Constants;
import com.zalrolor.gba.emulator.utils.NumberUtils;
import com.zalrolor.gba.emulator.widget.MemoryView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryViewDialog extends VirtualDialog {
    private EmulatorActivity mActivity;
    private MemoryView memoryView;
    private ImageView btnStartPause;

    private EditTextDialog offsetDialog;
    private EditTextDialog searchInputDialog;
    private DataEditDialog dataDialog;
    private LoadingDialog loadingDialog;

    /**
     * Written on the UI thread by the loading dialog's dismiss listener and read by the search
     * running on the IO thread.
     */
    private AtomicBoolean searchInterruption = new AtomicBoolean(false);
    private final InputFilter[] hexInputFilter = new InputFilter[]{Constants.HEX_INPUT_FILTER};

    public MemoryViewDialog(EmulatorActivity context, ViewGroup parent) {
        super(context, parent, R.layout.dialog_memory_view);
        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        memoryView = findViewById(R.id.memory_view);
        btnStartPause = findViewById(R.id.btn_start_pause);

        findViewById(R.id.btn_goto).setOnClickListener((v) -> showOffsetDialog());

        findViewById(R.id.btn_search).setOnClickListener((v) -> showSearchInputDialog());

        btnStartPause.setOnClickListener((v) -> {
            if (mActivity.isGameRunning()) {
                mActivity.pause();
            } else {
                mActivity.resume();
            }
            updateStartPauseButton();
        });

        memoryView.setOnDataClickListener(this::showDataDialog);
    }

    private void showOffsetDialog() {
        if (offsetDialog == null) {
            offsetDialog = new EditTextDialog(mActivity);
            offsetDialog.setTitle(R.string.goto_offset);
            offsetDialog.setFilters(hexInputFilter, true);

            offsetDialog.setOnEditSureListener((dialog, input) -> {
                // parseHex returns -1 for unparsable input. For example, "8000000" gives
                // 0x08000000 and is accepted, while "A000000" is rejected.
                int offset = NumberUtils.parseHex(input, -1);
                // On invalid input the dialog stays open, because dismiss is only called on
                // success.
                if (offset == -1) {
                    mActivity.toast(R.string.input_offset_invalid);
                } else if (offset >= 0x0A000000) { // beyond the viewable memory range
                    mActivity.toast(R.string.input_offset_invalid);
                } else {
                    dialog.dismiss();
                    memoryView.setStartOffset(offset);
                }
            });
        }
        offsetDialog.show();
    }

    private void showDataDialog(int dataOffset, int dataValue) {
        if (dataDialog == null) {
            dataDialog = new DataEditDialog(mActivity);
            dataDialog.setOnEditSureListener((dialog, input) -> {
                dialog.dismiss();
                // -1 from getChangedValue means no edit, so memory is left untouched.
                int changed = dataDialog.getChangedValue();
                if(changed != -1) {
                    memoryView.updateSelectedData(changed);
                }
            });

            // Prev and Next first commit any pending edit to the current value, then move the
            // selection, so an edit is kept when stepping away.
            dataDialog.setOnPrevClickListener(()->{
                int changed = dataDialog.getChangedValue();
                if(changed != -1) {
                    memoryView.updateSelectedData(changed);
                }
                memoryView.selectPrevData();
            });

            dataDialog.setOnNextClickListener(() -> {
                int changed = dataDialog.getChangedValue();
                if(changed != -1) {
                    memoryView.updateSelectedData(changed);
                }
                memoryView.selectNextData();
            });
        }
        // The dialog is reused, so new data is loaded every time, and show is only called when it
        // is not already visible.
        dataDialog.setData(dataOffset, dataValue);
        if (!dataDialog.isShowing()) {
            dataDialog.show();
        }
    }

    private void showSearchInputDialog() {
        if (searchInputDialog == null) {
            searchInputDialog = new EditTextDialog(mActivity);
            searchInputDialog.setTitle(R.string.search);
            searchInputDialog.setMinLines(5);
            searchInputDialog.setFilters(hexInputFilter, false);

            searchInputDialog.setOnEditSureListener((dialog, text) -> {
                if (startSearch(text)) {
                    dialog.dismiss();
                }
            });
        }
        searchInputDialog.show();
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mActivity);
            // Made cancelable so the user can stop a search with Back. The dismiss that follows
            // sets the interruption flag.
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnDismissListener((dialog)->{
                searchInterruption.set(true);
                loadingDialog.setMessage(R.string.cancelling);
            });
        }
        loadingDialog.setMessage(R.string.searching);
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns false when no full byte was entered, which keeps the input dialog open, and true
     * once the background search has started.
     */
    private boolean startSearch(String input){
        StringBuilder hexTextValue = new StringBuilder();
        char[] hexTextArray = input.toCharArray();
        // Two hex characters make one byte, so length / 2 bytes is always enough room.
        ByteBuffer data = ByteBuffer.allocate(hexTextArray.length / 2);
        for(char c: hexTextArray){
            // Non-hex characters such as spaces are skipped, and a trailing odd digit is dropped.
            // For example, "12 ab 3" gives the bytes 0x12 and 0xAB.
            if(StringUtils.isHexChar(c)){
                hexTextValue.append(c);
                if(hexTextValue.length() == 2){
                    data.put((byte) NumberUtils.parseHex(hexTextValue.toString()));
                    hexTextValue.setLength(0);
                }
            }
        }

        if(data.position() == 0){
            mActivity.toast(R.string.input_data_invalid);
            return false;
        }

        if(mActivity.isGameRunning()){
            mActivity.pause();
            updateStartPauseButton();
        }

        // The flag is cleared before the dialog shows, so a cancel left over from an earlier
        // search does not stop this one.
        searchInterruption.set(false);
        showLoadingDialog();

        ThreadWrapper.ioThreadExecute(()-> {
            // Copies only the bytes actually written, up to position, rather than the whole
            // backing array.
            int offset = memoryView.search(Arrays.copyOf(data.array(), data.position()), searchInterruption);
            ThreadWrapper.uiThreadExecute(()->{
                hideLoadingDialog();
                // A set flag means the loading dialog was dismissed, so the result is discarded.
                if(searchInterruption.get()){
                    mActivity.toast(R.string.search_cancelled);
                    return;
                }

                if (offset == -1) {
                    mActivity.toast(R.string.no_results_found);
                } else {
                    memoryView.setStartOffset(offset);
                    memoryView.setSelectedOffset(offset);
                }
            });
        });


        return true;
    }


    private void updateStartPauseButton() {
        // Reads the running state 50 ms later and then sets the icon. Auto-refresh of the view
        // runs only while the game runs.
        mActivity.postDelayed(() -> {
            mActivity.autoResume(false);
            if (mActivity.isGameRunning()) {
                btnStartPause.setImageResource(R.drawable.ic_pause);
                memoryView.startAutoRefresh();
            } else {
                btnStartPause.setImageResource(R.drawable.ic_start);
                memoryView.cancelAutoRefresh();
            }
        }, 50);
    }

    @Override
    public void dismiss() {
        // Restores auto-resume and the gamepad setting, and resumes the game if it was left paused
        // in the viewer.
        super.dismiss();
        mActivity.autoResume(true);
        mActivity.setGamePadEnabled(AppSettings.INSTANCE.isVkeypadEnable());
        if (!mActivity.isGameRunning()) {
            mActivity.resume();
        }
    }

    @Override
    public void show() {
        super.show();
        mActivity.setGamePadEnabled(false);
        updateStartPauseButton();
        // Clears the cursor left over from the last time the viewer was open.
        memoryView.clearSelectedOffset(); //重置上一次被选中（光标）地址；
    }
}
