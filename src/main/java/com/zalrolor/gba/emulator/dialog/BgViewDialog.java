/*
 * Shows one emulator background layer as a zoomable image, with its attributes and the details of
 * a selected 8x8 tile. The user can step through the backgrounds EmulatorBg reports, pause or
 * resume the game, and export the image as a PNG. refreshAvailableBgs is the central path: it
 * reloads the background list, keeps bgNum inside it, rebuilds curBgInfo and the bitmap, and fills
 * the attribute and tile views. While the game runs, a self-reposting runnable repeats that
 * refresh every 100 ms; show, the start/pause button and dismiss start or stop it. Constraints and
 * image size are redone on orientation changes once layout has been measured.
 */
package com.zalrolor.gba.emulator.dialog;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.caltedex.tools.top.component.compat.ArraysCompat;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.FixedWidthSpan;
import com.zalrolor.gba.emulator.gamememory.EmulatorBg;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.BitmapUtils;
import com.zalrolor.gba.emulator.utils.DateUtils;
import com.zalrolor.gba.emulator.utils.NumberUtils;
import com.zalrolor.gba.emulator.widget.BgImageView;

import java.io.File;

public class BgViewDialog extends BaseDialog {

    private final EmulatorActivity mActivity;
    /**
     * Background numbers from EmulatorBg, in the order prev/next walk through; bgNum holds a value
     * from this array, not an index into it. It stays null until the first refreshAvailableBgs.
     */
    private int[] availableBgs;
    private int bgNum = 0;

    private BgImageView ivImage;
    /**
     * Set by refreshAvailableBgs; displaySelectedBgTile reads tile data and the affine/256-color
     * flags from it.
     */
    private EmulatorBg.BgInfo curBgInfo;

    private TextView tvIndex;
    private View btnPrev;
    private View btnNext;
    private ImageView btnStartPause;

    private TextView tvPriority;
    private TextView tvBgOffset;
    private TextView tvTilemapOffset;
    private TextView tvSize;

    private TextView tvTilePos;
    private TextView tvTileOffset;
    private TextView tvTileFlip;
    private TextView tvTilePalette;
    private ImageView ivTilePreview;

    private View llIndex;
    private View llInfo;
    private ConstraintLayout clMain;
    private View btnExport;

    /**
     * Created once in onCreate and shared by every attribute row; displayAttr uses the 5-em span
     * for 5 and the 4-em span for any other value.
     */
    private FixedWidthSpan attrTitleSpan4;
    private FixedWidthSpan attrTitleSpan5;

    /**
     * The refresh loop currently posted, or null when none is; it is kept so cancelAutoRefresh can
     * remove it.
     */
    private Runnable autoRefreshRunnable;

    public BgViewDialog(EmulatorActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected Float getCustomLandscapeWidth() {
        return 0.75f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bg_view);
        setCanceledOnTouchOutside(false);
        attrTitleSpan4 = FixedWidthSpan.ofEms(4);
        attrTitleSpan5 = FixedWidthSpan.ofEms(5);

        tvIndex = findViewById(R.id.tv_index);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        ivImage = findViewById(R.id.iv_image);
        btnStartPause = findViewById(R.id.btn_start_pause);

        tvPriority = findViewById(R.id.tv_priority);
        tvBgOffset = findViewById(R.id.tv_bg_offset);
        tvTilemapOffset = findViewById(R.id.tv_tilemap_offset);
        tvSize = findViewById(R.id.tv_size);

        tvTilePos = findViewById(R.id.tv_tile_pos);
        tvTileOffset = findViewById(R.id.tv_tile_offset);
        tvTileFlip = findViewById(R.id.tv_tile_flip);
        tvTilePalette = findViewById(R.id.tv_tile_palette);
        ivTilePreview = findViewById(R.id.iv_tile_preview);

        clMain = findViewById(R.id.cl_main);
        llIndex = findViewById(R.id.ll_index);
        llInfo = findViewById(R.id.ll_info);
        btnExport = findViewById(R.id.btn_export);

        // Deferred until clMain has been laid out, since measureBgImageViewSize reads its measured
        // width and height, which are zero before the first layout pass.
        clMain.post(() -> {
            measureBgImageViewSize(mActivity.isLandscape());
        });

        ivImage.setOnClickListener(v -> {
            // Rereads the image view's selected point and redraws the tile details from the bitmap
            // the view currently holds.
            displaySelectedBgTile(ivImage.getBitmap());
        });

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            dismiss();
        });

        btnStartPause.setOnClickListener(v -> {
            if (mActivity.isGameRunning()) {
                mActivity.pause();
            } else {
                mActivity.resume();
            }
            updateStartPauseButton();
        });

        // a dimmed button means there is no previous background
        btnPrev.setOnClickListener(v -> {
            if (btnPrev.getAlpha() != 1.0f) return;
            // bgNum is a background number, so its position is looked up each time; for example,
            // with availableBgs {0, 2, 3} and bgNum 2 the index is 1, and prev moves to background
            // 0.
            int curIndex = ArraysCompat.indexOf(availableBgs, bgNum);
            if (curIndex > 0) {
                curIndex--;
                bgNum = availableBgs[curIndex];
                displayBgNum(curIndex, availableBgs.length, bgNum);
                ivImage.resetTransform();
                // Reloads the image and attributes for the newly chosen bgNum.
                refreshAvailableBgs();
            }
        });

        // a dimmed button means there is no next background
        btnNext.setOnClickListener(v -> {
            if (btnNext.getAlpha() != 1.0f) return;
            int curIndex = ArraysCompat.indexOf(availableBgs, bgNum);
            if (curIndex < availableBgs.length - 1) {
                curIndex++;
                bgNum = availableBgs[curIndex];
                displayBgNum(curIndex, availableBgs.length, bgNum);
                ivImage.resetTransform();
                refreshAvailableBgs();
            }
        });

        btnExport.setOnClickListener(v -> {
            Bitmap bitmap = ivImage.getBitmap();
            // The name joins the game file's name, "_bg", the background number and the current
            // millis, so background 2 gives <name>_bg2_<millis>.png and repeated exports get
            // separate files.
            File file = new File(FilePathConfigs.getBgDirectory(),
                    mActivity.getGameFileName().getName() + "_bg" + bgNum + "_" + DateUtils.currentTimeMillis() + ".png");
            BitmapUtils.savePNG(file, bitmap);
            mActivity.toast(mActivity.getString(R.string.image_export_, file.getName()));
        });
    }

    public void refreshAvailableBgs() {
        // tvIndex is null until onCreate has bound the views, so the method can be called earlier
        // without touching them.
        if (tvIndex == null) return;
        int[] bgs = EmulatorBg.getAvailableBgs();
        // The index text and arrows are only redrawn when the list differs from the stored one; if
        // bgNum has disappeared, it falls back to the first entry, e.g. list {0,1,2} becoming
        // {1,3} with bgNum 2 selects background 1 at index 0.
        if (!ArraysCompat.equals(bgs, this.availableBgs)) {
            this.availableBgs = bgs;
            int index = ArraysCompat.indexOf(availableBgs, bgNum);
            if (index == -1) {
                bgNum = availableBgs[0];
                index = 0;
            }
            displayBgNum(index, availableBgs.length, bgNum);
        }
        // The image and attributes are rebuilt on every call, even when the list is unchanged,
        // because the auto-refresh loop depends on this to show live changes.
        curBgInfo = EmulatorBg.getBgInfo(bgNum);
        Bitmap bitmap = curBgInfo.makeImage();
        ivImage.setImageBitmap(bitmap);

        displayAttr(tvPriority, 5, R.string.bg_priority_, String.valueOf(curBgInfo.priority));
        // Both addresses are written as 8 hex digits.
        displayAttr(tvBgOffset, 5, R.string.bg_offset_, NumberUtils.toHexString(curBgInfo.mapBaseAddr, 8));
        displayAttr(tvTilemapOffset, 5, R.string.bg_tilemap_offset_, NumberUtils.toHexString(curBgInfo.tileBaseAddr, 8));
        displayAttr(tvSize, 5, R.string.bg_size_, curBgInfo.getWidth() + "x" + curBgInfo.getHeight());

        displaySelectedBgTile(bitmap);
    }

    private void displayBgNum(int curIndex, int total, int bgNum) {
        // Arrows are dimmed to 0.6 at the ends; the click handlers accept only alpha exactly 1.0.
        // For index 0 of 3, prev is dimmed and next is not; with a single background both are
        // dimmed.
        tvIndex.setText(getString(R.string.bg_index_num, bgNum));
        btnPrev.setAlpha(curIndex > 0 ? 1f : 0.6f);
        btnNext.setAlpha(curIndex >= total - 1 ? 0.6f : 1f);
    }

    /** Shows a title with a fixed width of emsNum ems, followed by the content. */
    private void displayAttr(TextView textView, int emsNum, int stringRes, String content) {
        String title = mActivity.getString(stringRes);
        SpannableString name = new SpannableString(title + content);
        name.setSpan(emsNum == 5 ? attrTitleSpan5 : attrTitleSpan4, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(name);
    }

    private void displaySelectedBgTile(Bitmap bitmap) {
        // x and y are tile coordinates and default to tile (0,0) with no selection; tile (3,2)
        // crops pixels 24 to 31 across and 16 to 23 down.
        Point selectedPoint = ivImage.getSelectedPoint();
        int x = 0, y = 0;
        if (selectedPoint != null) {
            x = selectedPoint.x;
            y = selectedPoint.y;
        }
        // tiles are 8x8 pixels
        Bitmap tile = BitmapUtils.crop(bitmap, x * 8, y * 8, 8, 8);
        EmulatorBg.BgTile bgTile = curBgInfo.getTile(x, y);
        ivTilePreview.setImageBitmap(tile);

        StringBuilder pos = new StringBuilder();
        pos.append("(").append(x).append(",").append(y).append(")");
        // A tileId of -1 leaves only the coordinates in the text.
        if (bgTile.tileId != -1) {
            pos.append(" ").append(bgTile.tileId);
        }
        tvTilePos.setText(pos.toString());

        displayAttr(tvTileOffset, 4, R.string.offset_, NumberUtils.toHexString(bgTile.mapAddr, 8));

        StringBuilder flip = new StringBuilder();
        // Yields the horizontal label, the vertical label, both joined by a comma, or the none
        // label when neither flip is set.
        if (bgTile.hFlip) {
            flip.append(mActivity.getString(R.string.flip_horizontal));
        }
        if (bgTile.vFlip) {
            if (flip.length() > 0) flip.append(",");
            flip.append(mActivity.getString(R.string.flip_vertical));
        }
        if (flip.length() == 0) {
            flip.append(mActivity.getString(R.string.flip_none));
        }
        displayAttr(tvTileFlip, 4, R.string.flip_, flip.toString());

        int palette = bgTile.palette;
        // For affine or 256-color backgrounds the per-tile palette is replaced by 0x100 (256) for
        // display; otherwise a negative palette is shown as "-".
        if (curBgInfo.affine || curBgInfo.color256) {
            palette = 0x100;
        }
        displayAttr(tvTilePalette, 4, R.string.palette_, palette < 0 ? "-" : String.valueOf(palette));
    }

    /** Sizes the image view to a 3:2 ratio; in landscape it takes at most 60% of the width. */
    private void measureBgImageViewSize(boolean isLandscape) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ivImage.getLayoutParams();
        // Available width excludes the image's own left and right margins; available height
        // excludes clMain's top and bottom padding.
        int decorWidth = clMain.getMeasuredWidth() - params.leftMargin - params.rightMargin;
        int decorHeight = clMain.getMeasuredHeight() - clMain.getPaddingTop() - clMain.getPaddingBottom();
        float width, height;
        if (isLandscape) {
            // Landscape example: height 400 and width 900 give 600 wide, over the 540 limit, so
            // the result is 540 by 360. Portrait: width 720 gives 720 by 480.
            height = decorHeight;
            width = height * 1.5f;
            float validWidth = decorWidth * 0.6f;
            if (width > validWidth) {
                width = validWidth;
                height = width * (2f / 3f);
            }
        } else {
            width = decorWidth;
            height = width * (2f / 3f);
        }
        params.width = Math.round(width);
        params.height = Math.round(height);
        // With the selection cleared, the tile details fall back to tile (0,0) until the next tap.
        ivImage.clearSelectedPoint();
        ivImage.setLayoutParams(params);
        // Scale is the new pixel width over 240, e.g. 540 px gives 2.25.
        ivImage.setImageScale(params.width / 240f);
    }

    private void updateStartPauseButton() {
        // The running state is read 50 ms after the call, not straight after pause() or resume().
        // autoResume stays off while the dialog is open and is turned back on in dismiss; a dialog
        // closed in between is left alone.
        mActivity.postDelayed(() -> {
            if (!isShowing()) return;
            mActivity.autoResume(false);
            if (mActivity.isGameRunning()) {
                btnStartPause.setImageResource(R.drawable.ic_pause);
                startAutoRefresh();
            } else {
                btnStartPause.setImageResource(R.drawable.ic_start);
                cancelAutoRefresh();
            }
        }, 50);
    }

    private void startAutoRefresh() {
        // Cancelling first keeps at most one loop posted; the loop then reposts itself every 100
        // ms until removed.
        cancelAutoRefresh();
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshAvailableBgs();
                mActivity.postDelayed(this, 100);
            }
        };
        // The first refresh runs on the next message, without the 100 ms wait.
        mActivity.post(autoRefreshRunnable);
    }

    private void cancelAutoRefresh() {
        if (autoRefreshRunnable != null) {
            // run reposts the same object, so removing this runnable stops the loop before its
            // next turn.
            mActivity.removeCallbacks(autoRefreshRunnable);
            autoRefreshRunnable = null;
        }
    }

    @Override
    protected void onOrientationAdaptation(boolean isLandscape) {
        super.onOrientationAdaptation(isLandscape);
        // Rewires the constraints between the index row, the image, the info block and the export
        // button; changes take effect only once setLayoutParams is called below.
        ConstraintLayout.LayoutParams indexLp = (ConstraintLayout.LayoutParams) llIndex.getLayoutParams();
        ConstraintLayout.LayoutParams imageLp = (ConstraintLayout.LayoutParams) ivImage.getLayoutParams();
        ConstraintLayout.LayoutParams infoLp = (ConstraintLayout.LayoutParams) llInfo.getLayoutParams();
        ConstraintLayout.LayoutParams exportLp = (ConstraintLayout.LayoutParams) btnExport.getLayoutParams();
        if (isLandscape) {
            indexLp.startToEnd = R.id.iv_image;
            // UNSET clears a constraint. In landscape, the index and info sit to the right of the
            // image; in portrait they stack above and below it.
            indexLp.startToStart = ConstraintLayout.LayoutParams.UNSET;

            imageLp.topToBottom = R.id.ll_index;
            imageLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

            // MATCH_CONSTRAINT makes the info fill from the image's end to the parent's end. The
            // portrait value is match-parent.
            infoLp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
            infoLp.startToEnd = R.id.iv_image;
            infoLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            infoLp.topToBottom = R.id.ll_index;

            exportLp.topToBottom = R.id.ll_index;
        } else {
            indexLp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            indexLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;

            imageLp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            imageLp.topToBottom = R.id.ll_index;

            infoLp.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            infoLp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            infoLp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            infoLp.topToBottom = R.id.iv_image;

            exportLp.topToBottom = R.id.iv_image;
        }

        llIndex.setLayoutParams(indexLp);
        ivImage.setLayoutParams(imageLp);
        llInfo.setLayoutParams(infoLp);
        btnExport.setLayoutParams(exportLp);
        // Deferred so the tile redraw and the image size use the layout produced by the new
        // constraints.
        clMain.post(() -> {
            displaySelectedBgTile(ivImage.getBitmap());
            measureBgImageViewSize(isLandscape);
        });
    }

    @Override
    public void dismiss() {
        // Stops the refresh loop, turns autoResume back on after updateStartPauseButton turned it
        // off, and resumes a paused game, so closing leaves the game running.
        super.dismiss();
        cancelAutoRefresh();
        mActivity.autoResume(true);
        if (!mActivity.isGameRunning()) {
            mActivity.resume();
        }
    }

    @Override
    public void show() {
        // When the game is paused, no refresh loop will start, so the image is drawn once here;
        // when it is running, the loop started by updateStartPauseButton does the first refresh.
        super.show();
        updateStartPauseButton();
        if (!mActivity.isGameRunning()) {
            ivImage.resetTransform();
            refreshAvailableBgs();
        }
    }
}
