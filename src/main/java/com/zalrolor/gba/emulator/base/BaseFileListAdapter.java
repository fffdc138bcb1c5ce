/*
 * RecyclerView adapter that lists XFile entries and keeps a list of selected paths whose handling
 * depends on SelectMode. Rows are bound through onBindData, which subclasses may extend; each row
 * shows a check icon driven by the selected paths, and the root and back sentinel entries get icon
 * text instead of a name. A row click either toggles selection, in the two file modes, or goes to
 * OnFileClickListener. Toggles pass through onCheckBoxClick, which updates the list via setSelect
 * or clearSelect and reports to OnSelectedListener. setSelect and clearSelect find a row by
 * searching for an XFile built from the path and refresh only that row.
 */
package com.zalrolor.gba.emulator.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFileListAdapter extends RecyclerView.Adapter<BaseFileListAdapter.ViewHolder> {

    // 文件选择模式
    public enum SelectMode {
        NONE,          // 无按钮。即 不选择任何文件，列表中不显示文件复选框
        SINGLE_FILE,   // 选择单个文件，单选框
        MULTIPLE_FILE, // 选择多个文件，多选框
        SINGLE_DIR,    // 选择单个文件夹，单选框
        MULTIPLE_DIR,  // 选择多个文件夹，多选框

        BUTTON_MORE,      // 通用功能设置
    }

    /**
     * Changing it through setSelectMode also empties the selection.
     */
    private SelectMode mSelectMode;

    /**
     * Names that mark sentinel rows; onBindData compares an entry's name with the first two to
     * draw icon text instead of the name.
     */
    public static final String BUTTON_FLAG_ROOT = "button_flag_root___";
    public static final String BUTTON_FLAG_BACK = "button_flag_back___";

    public static final String BUTTON_FLAG_FILE = "button_flag_file___";

    public static final String BUTTON_FLAG_DIRECTORY = "button_flag_directory___";

    public static final String BUTTON_FLAG_CHECKBOX_TRUE = "button_button_flag_checkbox_true___";
    public static final String BUTTON_FLAG_CHECKBOX_FALSE = "button_button_flag_checkbox_false___";

    // 已选择的文件列表
    private final List<String> mSelectedList = new ArrayList<>();

    private final int mLayoutId;
    private final List<XFile> fileList;

    private OnFileClickListener onItemClickListener;

    private OnSelectedListener onSelectedListener;

    protected final Context mContext;

    public BaseFileListAdapter(List<XFile> fileList, Context mContext, SelectMode selectMode, int layoutId) {
        this.fileList = fileList;
        this.mContext = mContext;
        this.mLayoutId = layoutId;
        this.mSelectMode = selectMode;
    }

    public BaseFileListAdapter(List<XFile> fileList, Context mContext, int layoutId) {
        this(fileList, mContext, SelectMode.NONE, layoutId);
    }

    public BaseFileListAdapter(List<XFile> fileList, Context mContext, SelectMode selectMode) {
        this(fileList, mContext, selectMode, R.layout.listitem_file);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        view.setOnClickListener(v -> {
            // The tag holds the holder set in onBindViewHolder; its position follows removals.
            int position = ((ViewHolder) v.getTag()).getBindingAdapterPosition();
            // NO_POSITION is returned while the holder has no current adapter position, so such a
            // click is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            XFile entry = fileList.get(position);
            // In the two file modes the whole row toggles selection; an empty-instance entry
            // instead clears the selection and is forwarded as a click.
            if (mSelectMode == SelectMode.MULTIPLE_FILE || mSelectMode == SelectMode.SINGLE_FILE) {
                if (entry.isEmptyInstance()) {
                    mSelectedList.clear();
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, entry);
                    }
                } else {
                    onCheckBoxClick(entry, position);
                }
            } else {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, entry);
                }
            }
        });
        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnFileClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void setSelectMode(SelectMode selectMode) {
        this.mSelectMode = selectMode;
        mSelectedList.clear();
    }

    public SelectMode getSelectMode() {
        return mSelectMode;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A non-empty payload means a partial update, and nothing is rebound for it here.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The tag lets the row click listener created in onCreateViewHolder find this holder.
        holder.itemView.setTag(holder);
        XFile entry = fileList.get(position);
        onBindData(holder, entry, position);
    }

    public void notifyItemChanged(XFile entry) {
        // Finds the row by XFile equality; an entry not in the list is ignored.
        int position = fileList.indexOf(entry);
        if (position != -1) {
            this.notifyItemChanged(position);
        }
    }

    public void notifyItemRemoved(XFile entry) {
        int position = fileList.indexOf(entry);
        if (position != -1) {
            this.notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    protected void onBindData(ViewHolder holder, XFile entry, int position) {
        // The click listener reads the position at click time, as rows shift after removals.
        holder.btnCheck.setOnClickListener(v -> onCheckBoxClick(entry, holder.getBindingAdapterPosition()));
        if (entry.isEmptyInstance() || mSelectMode == SelectMode.NONE) {
            holder.btnCheck.setVisibility(View.GONE);
        } else {
            holder.btnCheck.setVisibility(View.VISIBLE);
            boolean isSelected = mSelectedList.contains(entry.getPath());
            holder.ivCheck.setImageResource(isSelected ? R.drawable.ic_radio_button_true : R.drawable.ic_radio_button_false);
            // In the file modes the button is made unclickable after its listener is set, because
            // setting a listener makes a view clickable; taps then reach the row listener, which
            // does the toggling.
            holder.btnCheck.setClickable(mSelectMode != SelectMode.MULTIPLE_FILE && mSelectMode != SelectMode.SINGLE_FILE);
        }

        TextView tvFileName = holder.tvFileName;
        if (fileList.get(position).getName().equals(BUTTON_FLAG_ROOT)) {
            // The icon text is built on first use and kept per adapter; its icon is 1.2 times the
            // text size, for example 48 px for 40 px text.
            if (goRootText == null) {
                goRootText = createIconText(R.drawable.icon_file_browser_back, (int) (tvFileName.getTextSize() * 1.2F), "返回根目录..");
            }
            tvFileName.setText(goRootText);
        } else if (fileList.get(position).getName().equals(BUTTON_FLAG_BACK)) {
            if (goBackText == null) {
                goBackText = createIconText(R.drawable.icon_file_browser_back02, (int) (tvFileName.getTextSize() * 1.2F), "返回上一层..");
            }
            tvFileName.setText(goBackText);
        } else {
            tvFileName.setText(entry.getName());
            if (entry.isDirectory()) {
                // Directories get a trailing slash to set them apart from files.
                tvFileName.append("/");
            }
        }

    }

    private Spannable goRootText = null;
    private Spannable goBackText = null;

    private Spannable createIconText(int iconId, int iconSize, String text) {
        // The first of the two spaces is covered by the image span, and the second leaves a gap
        // before the text.
        String blankChar = "  ";
        Spannable sp = Spannable.Factory.getInstance().newSpannable(blankChar + text);
        Bitmap iconBitmap = BitmapUtils.getResourcesBitmap(mContext, iconId, iconSize, iconSize);
        sp.setSpan(new ImageSpan(mContext, iconBitmap), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    private void onCheckBoxClick(XFile entry, int position) {
        boolean isSelected = mSelectedList.contains(entry.getPath());

        // In BUTTON_MORE mode the selection list is left unchanged, but the listener still hears
        // about the tap, with isSelected true when the path was not already selected.
        if (mSelectMode != SelectMode.BUTTON_MORE) {
            if (isSelected) {
                clearSelect(entry);
            } else {
                setSelect(entry);
            }
        }
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(position, entry, !isSelected);
        }
    }

    public void setSelect(XFile entry) {
        setSelect(entry.getPath());
    }

    public void setSelect(String path) {
        if (TextUtils.isEmpty(path)) return;

        // The old row is refreshed before the list is cleared so that its icon redraws as
        // unselected.
        if (mSelectMode == SelectMode.SINGLE_FILE || mSelectMode == SelectMode.SINGLE_DIR) {
            // 刷新之前已选中项的视图
            if (!mSelectedList.isEmpty()) {
                String oldPath = mSelectedList.get(0);
                int index = fileList.indexOf(XFile.createFilePathInstance(oldPath));
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }
            // 单选模式，移除所有选中项，保留最新项
            mSelectedList.clear();
        }

        // 选中当前项
        mSelectedList.add(path);

        int index = fileList.indexOf(XFile.createFilePathInstance(path));
        // The path stays selected even when no row matches it; only the refresh is skipped.
        if (index == -1) return;

        // 刷新当前项的视图
        notifyItemChanged(index);
    }

    public void clearSelect(XFile entry) {
        clearSelect(entry.getPath());
    }

    public void clearSelect(String path) {
        if (TextUtils.isEmpty(path)) return;

        // Removing a path that is not selected leaves the list as is but still refreshes its row
        // if one is found.
        mSelectedList.remove(path);
        int index = fileList.indexOf(XFile.createFilePathInstance(path));
        if (index == -1) return;
        notifyItemChanged(index);
    }

    public interface OnFileClickListener {
        void onItemClick(int position, XFile entry);
    }

    public interface OnSelectedListener {
        void onSelected(int position, XFile entry, boolean isSelected);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvFileName;
        public final ImageView ivCheck;
        public final View btnCheck;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Any layout passed as layoutId needs these three ids, since onBindData uses each view
            // without a null check.
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            ivCheck = itemView.findViewById(R.id.iv_check);
            btnCheck = itemView.findViewById(R.id.btn_check);
        }

    }

}
