/*
 * Lets the user edit a virtual game pad layout over a placeholder video scene. Keys and the scene
 * can be selected, dragged, resized from a corner handle, reset or edited with typed values, and a
 * 500 ms press raises a long-click callback. setIconConfigs loads a LocalPadConfig, drawing places
 * a scene rect for each view size, touch and editing calls change pixel rects, and
 * getEditedIconConfigs turns them back into dp offsets from a gravity anchor plus a viewport
 * normalised to the view size. Either one key or the scene is selected at a time; the selected key
 * carries isTouchDown. The handle's corner and rect are recorded while drawing so the next
 * touch-down can hit-test them.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.MotionEvent;

import com.caltedex.tools.top.component.compat.CollectionsCompat;
import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.bean.LocalPadConfig;
import com.zalrolor.gba.emulator.bean.PadBitmap;
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.utils.BitmapUtils;
import com.zalrolor.gba.emulator.utils.PadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 布局图像编辑
 */
public class GamePadEditView extends BaseGamePadView {
    /**
     * 当前按下的按键
     */
    private PadKeyConfig curTouchDownConfig = null;

    private final HashMap<Integer, PointF> mTouchDownPointCache = new HashMap<>();

    private final Paint mPaint = new Paint();
    /**
     * Stroke paint that outlines the selected key or the selected scene.
     */
    private final Paint mBorderPaint = new Paint();
    private final Bitmap mResizeIcon;            // 大小调整缩放图标
    private final Bitmap mVideoScene;            // 视频场景图片

    /**
     * Point from which the next move delta is measured. It is updated on touch-down and only when
     * a move step is applied, so motion smaller than the slop builds up until it passes the slop.
     */
    private float touchX = 0;
    private float touchY = 0;
    // 触摸的是大小调整缩放图标
    private boolean isTouchResize = false;

    // 大小调整缩放图标 Rect
    private final CornerRect mResizeIconRect = new CornerRect();
    // 触摸的是视频场景 Rect
    private boolean isTouchVideoScene = false;
    // 视频场景 Rect
    private final ScreenRect mVideoSceneRect = new ScreenRect();

    /**
     * Layout given to setIconConfigs. Its lists and viewports are returned for any orientation
     * with no stored scene rect, and its viewports place the scene on first draw.
     */
    private LocalPadConfig mLocalPadConfig = null;

    /////////////////////////////////////////////////////////////////
    // 长按编辑
    private CountDownTimer longTouchCountDownTimer = null;
    /**
     * Set once a long press has fired and cleared again by cancelLongTouchCountDownTimer, so one
     * press raises at most one callback.
     */
    private boolean isLongTouching = false;
    private OnPadLongClickListener onPadLongClickListener = null;

    public GamePadEditView(Context context) {
        this(context, null);
    }

    public GamePadEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamePadEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The border is 1 dp wide and the handle icon is asked for at 25 dp square. Both bitmaps are
     * loaded once and kept for the life of the view.
     */
    public GamePadEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0xFF20B9BC);
        mBorderPaint.setStrokeWidth(DimensionUtils.sysDp2px(context, 1.0F));

        int size = DimensionUtils.dp2px(context, 25.0F);
        mResizeIcon = BitmapUtils.getResourcesBitmap(context, R.drawable.ic_resize, size, size);

        mVideoScene = BitmapUtils.getResourcesBitmap(context, R.drawable.img_video_scene);
    }

    @Override
    protected boolean isCropButton() {
        return false;
    }

    /**
     * Drops the key and scene selection when the orientation changes, so no outline or handle
     * carries over to the other layout. The isTouchDown flag is cleared first so the old key is no
     * longer drawn as selected.
     */
    @Override
    protected void onDirectionChanged() {
        if (curTouchDownConfig != null) {
            curTouchDownConfig.isTouchDown = false;
        }
        curTouchDownConfig = null;
        isTouchVideoScene = false;
    }

    /**
     * Replaces the layout being edited. The selection and all stored scene rects are cleared, so
     * every view size rebuilds its scene rect from the new viewports on the next draw.
     */
    public void setIconConfigs(LocalPadConfig localPadConfig) {
        mLocalPadConfig = localPadConfig;

        setPadIconConfigs(mLocalPadConfig.portraitConfigList,
                mLocalPadConfig.landscapeConfigList,
                mLocalPadConfig.iconPathMap);

        curTouchDownConfig = null;
        mTouchDownPointCache.clear();

        mVideoSceneRect.clear();
        invalidate();
    }

    /**
     * Builds the layout to save from the current edits. Portrait is handled first, then landscape.
     * drawVideoScene stores a scene rect as soon as a size of an orientation is drawn, so the
     * loaded lists are returned unchanged only for an orientation not drawn or reset since
     * setIconConfigs.
     */
    public LocalPadConfig getEditedIconConfigs() {
        List<PadIconConfig> portraitConfigList = new ArrayList<>();
        List<PadIconConfig> landscapeConfigList = new ArrayList<>();
        RectF portraitViewport = null;
        RectF landscapeViewport = null;

        boolean isLandscape = false;
        // Two passes: isLandscape is false on the first and flips to true for the second.
        for (int i = 0; i < 2; i++, isLandscape = !isLandscape) {
            Pair<Size, RectF> pair = mVideoSceneRect.get(isLandscape);
            // get(boolean) returns the stored size of this orientation with the largest area, or
            // null when none is stored.
            if (pair == null) {
                // 没有修改
                if (isLandscape) {
                    landscapeConfigList = mLocalPadConfig.landscapeConfigList;
                    landscapeViewport = mLocalPadConfig.landscapeViewport;
                } else {
                    portraitConfigList = mLocalPadConfig.portraitConfigList;
                    portraitViewport = mLocalPadConfig.portraitViewport;
                }
                continue;
            }

            // 序列化
            List<PadIconConfig> iconConfigList = new ArrayList<>();
            List<PadKeyConfig> configList = getInputKeyConfigs(isLandscape);
            // Keys are serialized against the size whose scene rect is being saved, so offsets and
            // viewport share one frame.
            int width = pair.first.getWidth();
            int height = pair.first.getHeight();
            for (int j = 0; j < configList.size(); j++) {
                iconConfigList.add(serializeKeyConfig(configList.get(j), width, height));
            }

            if (isLandscape) {
                landscapeConfigList = iconConfigList;
            } else {
                portraitConfigList = iconConfigList;
            }

            // Divides the scene rect by the view size. Example: a 0,0,1080,810 rect in a 1080 by
            // 2400 view becomes 0,0,1,0.3375.
            RectF rectF = pair.second;
            // 归一化
            rectF = new RectF(rectF.left / width, rectF.top / height,
                    rectF.right / width, rectF.bottom / height);
            if (isLandscape) {
                landscapeViewport = rectF;
            } else {
                portraitViewport = rectF;
            }
        }
        // The name and directory are kept from the loaded layout, and the inherited iconPathMap
        // carries any custom icon paths.
        return new LocalPadConfig(mLocalPadConfig.name, mLocalPadConfig.directoryName,
                portraitViewport, landscapeViewport,
                portraitConfigList, landscapeConfigList, iconPathMap);
    }

    /**
     * Turns a key's pixel rect into a PadIconConfig: size in dp, a gravity anchor and dp offsets
     * from that anchor. A custom anchor set by updateSelectedKeyConfig wins; otherwise an anchor
     * is chosen from the key's position.
     */
    private PadIconConfig serializeKeyConfig(PadKeyConfig keyConfig, int viewWidth, int viewHeight) {
        RectF rectF = keyConfig.shapePath.getRect();

        float width = PadUtils.px2dp(mContext, rectF.width());
        float height = PadUtils.px2dp(mContext, rectF.height());

        // Distances from each horizontal anchor. The centre value is signed, and negative means
        // left of centre. Example: a key at 100..300 in a 1080 wide view gives LEFT 100, CENTER
        // -340 and RIGHT 780.
        LinkedHashMap<Integer, Float> xs = new LinkedHashMap<>();
        xs.put(Gravity.LEFT, (rectF.left));
        xs.put(Gravity.CENTER, (rectF.centerX() - viewWidth / 2.0f));
        xs.put(Gravity.RIGHT, (viewWidth - rectF.right));

        LinkedHashMap<Integer, Float> ys = new LinkedHashMap<>();
        ys.put(Gravity.TOP, (rectF.top));
        ys.put(Gravity.CENTER, (rectF.centerY() - viewHeight / 2.0f));
        ys.put(Gravity.BOTTOM, (viewHeight - rectF.bottom));

        int baseLine;
        float x;
        float y;
        // A custom anchor picks one distance per axis. Any horizontal value other than centre or
        // right falls back to left, and any vertical value other than centre or bottom falls back
        // to top.
        if (keyConfig.customBaseLine != null) {
            baseLine = keyConfig.customBaseLine;

            int horizontalGravity = baseLine & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                x = xs.get(Gravity.CENTER);
            } else if (horizontalGravity == Gravity.RIGHT) {
                x = xs.get(Gravity.RIGHT);
            } else {
                x = xs.get(Gravity.LEFT);
            }

            int verticalGravity = baseLine & Gravity.VERTICAL_GRAVITY_MASK;
            if (verticalGravity == Gravity.CENTER_VERTICAL) {
                y = ys.get(Gravity.CENTER);
            } else if (verticalGravity == Gravity.BOTTOM) {
                y = ys.get(Gravity.BOTTOM);
            } else {
                y = ys.get(Gravity.TOP);
            }
        } else {
            // The anchors are sorted by the size of their distance and the first one is taken. In
            // the example above LEFT with 100 is chosen, and the axes are later joined with OR
            // into one gravity value.
            CollectionsCompat.sortByValue(xs, (o1, o2) -> Float.compare(Math.abs(o1), Math.abs(o2)));
            List<Map.Entry<Integer, Float>> xEntryList = new ArrayList<>(xs.entrySet());
            baseLine = xEntryList.get(0).getKey();
            x = xEntryList.get(0).getValue();

            // The vertical centre is removed, so a derived anchor is always TOP or BOTTOM
            // vertically, while the horizontal anchor may be centre.
            ys.remove(Gravity.CENTER);
            CollectionsCompat.sortByValue(ys, (o1, o2) -> Float.compare(Math.abs(o1), Math.abs(o2)));
            List<Map.Entry<Integer, Float>> yEntryList = new ArrayList<>(ys.entrySet());
            baseLine = (baseLine | yEntryList.get(0).getKey());
            y = yEntryList.get(0).getValue();
        }

        // Offsets are converted to dp only after the anchor is chosen, because the choice compares
        // pixel distances.
        x = PadUtils.px2dp(mContext, x);
        y = PadUtils.px2dp(mContext, y);

        return new PadIconConfig(keyConfig.type, baseLine, width, height, x, y);
    }

    /**
     * Returns a default config for each PadKeyType that has no key in the configs returned by
     * getInputKeyConfigs(), in the enum's order. The list is empty when every type is placed.
     */
    public List<PadIconConfig> getUnUseIconConfigs() {
        HashSet<PadKeyType> padKeyTypeSet = new HashSet<>();
        for (PadKeyConfig keyConfig : getInputKeyConfigs()) {
            padKeyTypeSet.add(keyConfig.type);
        }
        List<PadIconConfig> list = new ArrayList<>();
        for (PadKeyType value : PadKeyType.values()) {
            if (padKeyTypeSet.contains(value)) {
                continue;
            }
            list.add(PadIconConfig.valueOf(value));
        }
        return list;
    }

    /**
     * Places a new key at the default position of its config, sized to the loaded icon bitmap. It
     * is added to the key list for the current view size and becomes the selection, which clears
     * any scene selection.
     */
    public void addIconConfig(PadIconConfig iconConfig) {
        int width = getWidth();
        int height = getHeight();

        PadBitmap iconBitmap = PadUtils.getIcon(mContext, iconConfig, getIconCache(), iconPathMap);
        float x = PadUtils.getXOffset(mContext, iconConfig, iconBitmap.getWidth(), width);
        float y = PadUtils.getYOffset(mContext, iconConfig, iconBitmap.getHeight(), height);

        // The rect comes from the bitmap's pixel size, not from the config's width and height.
        RectF rectF = new RectF(x, y,
                x + iconBitmap.getWidth(), y + iconBitmap.getHeight());
        PadKeyConfig keyConfig = new PadKeyConfig(iconConfig.type,
                makeHollowingOutPadIcon(iconConfig.type, iconBitmap.bitmap), new RectPath(rectF), -1);
        getInputKeyConfigs(width, height).add(keyConfig);

        isTouchVideoScene = false;
        setCurTouchDownConfig(keyConfig);
        invalidate();
    }

    /**
     * No-op when nothing is selected. The selection is cleared before removal so the removed key
     * no longer keeps isTouchDown.
     */
    public void removeSelectedKeyConfig() {
        PadKeyConfig keyConfig = curTouchDownConfig;
        if (keyConfig == null) {
            return;
        }

        // 移除当前的
        isTouchVideoScene = false;
        setCurTouchDownConfig(null);
        getInputKeyConfigs().remove(keyConfig);
        // 刷新
        invalidate();
    }

    /**
     * Returns the selected key as it would be saved for the current view size, or null when no key
     * is selected.
     */
    public PadIconConfig serializeSelectedKeyConfig() {
        PadKeyConfig keyConfig = curTouchDownConfig;
        if (keyConfig == null) {
            return null;
        }
        return serializeKeyConfig(keyConfig, getWidth(), getHeight());
    }

    /**
     * Applies typed dp values to the selected key and returns an error string, or null on success.
     * A key must be selected, as its rect is read without a check. All checks run before anything
     * is changed, so a rejected call leaves the key as it was.
     */
    public String updateSelectedKeyConfig(PadIconConfig newConfig) {
        // x
        if ((newConfig.baseLine & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL
                && newConfig.x < 0) {
            return mContext.getString(R.string.invalid_x);
        }
        // width
        int viewWidth = getWidth();
        float newWidth = PadUtils.dp2px(mContext, newConfig.width);
        float newX = PadUtils.dp2px(mContext, newConfig.x);

        // The view size in dp is the upper bound for width, height and offsets. Non-centre offsets
        // must be at least 0, centre offsets may be signed up to that bound, and offset plus size
        // may not exceed it.
        float maxWidth = PadUtils.px2dp(mContext, viewWidth);
        if ((newConfig.baseLine & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
                && Math.abs(newConfig.x) > maxWidth) {
            return mContext.getString(R.string.invalid_x);
        }
        if (newConfig.width > maxWidth) {
            return mContext.getString(R.string.invalid_width);
        }
        if ((newConfig.x + newConfig.width) > maxWidth) {
            return mContext.getString(R.string.invalid_x);
        }

        // y
        if ((newConfig.baseLine & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.CENTER_VERTICAL
                && newConfig.y < 0) {
            return mContext.getString(R.string.invalid_y);
        }
        // height
        int viewHeight = getHeight();
        float newHeight = PadUtils.dp2px(mContext, newConfig.height);
        float newY = PadUtils.dp2px(mContext, newConfig.y);

        float maxHeight = PadUtils.px2dp(mContext, viewHeight);
        if ((newConfig.baseLine & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL
                && Math.abs(newConfig.y) > maxHeight) {
            return mContext.getString(R.string.invalid_y);
        }
        if (newConfig.height > maxHeight) {
            return mContext.getString(R.string.invalid_height);
        }
        if ((newConfig.y + newConfig.height) > maxHeight) {
            return mContext.getString(R.string.invalid_y);
        }

        // 保存之前先转化
        int horizontalGravity = newConfig.baseLine & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Converts the anchored offset into a left edge in pixels. Example in a 1080 px view with
        // a 200 px key: centre offset 100 gives 100 + 540 - 100 = 540, and right offset 50 gives
        // 1080 - 200 - 50 = 830.
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            newX = newX + (viewWidth / 2.0f - newWidth / 2);
        } else if (horizontalGravity == Gravity.RIGHT) {
            newX = viewWidth - newWidth - newX;
        }

        // A large negative centre offset can still put the left edge below 0, which the dp checks
        // above do not catch.
        if (newX < 0) {
            return mContext.getString(R.string.invalid_x);
        }

        int verticalGravity = newConfig.baseLine & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            newY = newY + (viewHeight / 2.0f - newHeight / 2);
        } else if (verticalGravity == Gravity.BOTTOM) {
            newY = viewHeight - newHeight - newY;
        }

        if (newY < 0) {
            return mContext.getString(R.string.invalid_y);
        }

        // The old rect is copied and only its size and position change; the final bounds checks
        // run in pixels after the dp ones.
        RectF oldRectF = curTouchDownConfig.shapePath.getRect();
        RectF rect = new RectF(oldRectF);
        // width 和 height
        rect.set(rect.left, rect.top, rect.left + newWidth, rect.top + newHeight);
        // x
        rect.offsetTo(newX, rect.top);
        if (rect.left < 0 || rect.right > viewWidth) {
            return mContext.getString(R.string.invalid_x);
        }
        // y
        rect.offsetTo(rect.left, newY);
        if (rect.top < 0 || rect.bottom > viewHeight) {
            return mContext.getString(R.string.invalid_y);
        }

        // The typed anchor is stored even when the rect is unchanged, so serialization keeps the
        // user's gravity instead of picking the nearest edge.
        curTouchDownConfig.customBaseLine = newConfig.baseLine;
        // Only a changed rect is swapped in and redrawn. postInvalidate also allows a redraw
        // request from outside the UI thread.
        if (!oldRectF.equals(rect)) {
            curTouchDownConfig.shapePath = new RectPath(rect);
            // 刷新
            postInvalidate();
        }
        return null;
    }

    public PadKeyConfig getSelectedKeyConfig() {
        return curTouchDownConfig;
    }

    /**
     * Empties the key list for the current size and clears both kinds of selection. The scene rect
     * is kept.
     */
    public void removeAllKeyConfig() {
        isTouchVideoScene = false;
        setCurTouchDownConfig(null);
        getInputKeyConfigs().clear();
        invalidate();
    }

    /**
     * Restores the built-in layout for the current orientation. Custom icons are swapped back to
     * default icons and the path map is emptied. Keys are rebuilt from the default configs, and
     * the scene rect for this size is recreated.
     */
    public void resetScreenIconConfigs() {
        int width = getWidth();
        int height = getHeight();
        boolean isLandscape = width > height;

        HashMap<PadKeyType, Bitmap> iconCache = getIconCache();

        // Iterates a copy, so calls made in the loop that touch iconPathMap do not disturb the
        // iteration. Entries with an empty path already use the default icon and are skipped.
        LinkedHashMap<PadKeyType, String> iconPathMapCopy = new LinkedHashMap<>(iconPathMap);
        for (Map.Entry<PadKeyType, String> entry : iconPathMapCopy.entrySet()) {
            PadKeyType type = entry.getKey();
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            iconCache.remove(type);

            PadBitmap padBitmap = PadUtils.getIcon(mContext,
                    PadIconConfig.valueOf(type),
                    new HashMap<>(), new LinkedHashMap<>());

            // 空心图像
            Bitmap hollowOutBitmap = makeHollowingOutPadIcon(type, padBitmap.bitmap);

            updateKeyIcon(type, hollowOutBitmap, null);
        }
        // Cleared after the loop so every custom type has been visited first.
        iconPathMap.clear();

        // Example: a 2400 by 1080 view uses the LANDSCAPE defaults, since only width greater than
        // height counts as landscape.
        ArrayList<PadIconConfig> iconConfigList =
                isLandscape ? VirtualGamePadConfigs.LANDSCAPE : VirtualGamePadConfigs.PORTRAIT;

        resetPadIconConfigs(isLandscape, iconConfigList);

        // Rects recorded at other sizes of this orientation are dropped, so the save uses this size.
        mVideoSceneRect.clear(isLandscape);
        mVideoSceneRect.set(width, height, createVideoSceneRect(width, height, null));

        // Selection is dropped without clearing isTouchDown on the old key, since the key list has
        // just been rebuilt.
        curTouchDownConfig = null;
        mTouchDownPointCache.clear();

        // 刷新
        invalidate();
    }

    /**
     * Acts only when the scene is selected; a selected key is never moved. Example: a scene at
     * 0..400 in a 1080 wide view has centreX 200, so it shifts by 340 to 340..740, clamped by
     * offsetRect.
     */
    public void makeSelectedKeyConfigCentered() {
        if (!isTouchVideoScene) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        RectF rect = mVideoSceneRect.get(viewWidth, viewHeight);

        RectF newRect = offsetRect(viewWidth, viewHeight, rect,
                viewWidth / 2.0f - rect.centerX(), viewHeight / 2.0f - rect.centerY());
        if (newRect.equals(rect)) {
            return;
        }
        mVideoSceneRect.set(viewWidth, viewHeight, newRect);
        invalidate();
    }

    /**
     * Scales the selected scene, keeping its aspect ratio, until it fills the view's short side.
     * Landscape fills the height from the top and portrait fills the width from the left. No-op
     * unless the scene is selected.
     */
    public void makeSelectedKeyConfigFullScreen() {
        if (!isTouchVideoScene) {
            return;
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        boolean isLandscape = viewWidth > viewHeight;

        RectF rect = mVideoSceneRect.get(viewWidth, viewHeight);

        RectF newRect = new RectF(rect);

        // The left edge is kept, and the rect is shifted left only when the scaled width runs past
        // the right edge.
        if (isLandscape) {
            // 顶部对齐
            newRect.offset(0, -rect.top);

            // Example: a 400 by 300 rect in a 1920 by 1080 view gives a scale of 3.6, so the rect
            // becomes 1440 by 1080 at the top.
            float scale = viewHeight / newRect.height();
            float newWidth = newRect.width() * scale;
            // 限制右边位置
            newRect.set(newRect.left, newRect.top,
                    newRect.left + newWidth, newRect.top + viewHeight);
            if (newRect.right > viewWidth) {
                newRect.offset(viewWidth - newRect.right, 0);
            }
        } else {
            // 左边对齐
            newRect.offset(-rect.left, 0);

            // Example: a 400 by 300 scene in a 1080 by 2400 view gives a scale of 2.7, so it
            // becomes 1080 by 810 at the same top. It moves up only if the bottom passes the view
            // height.
            float scale = viewWidth / newRect.width();
            float newHeight = newRect.height() * scale;

            // 限制底部位置
            newRect.set(newRect.left, newRect.top,
                    newRect.left + viewWidth, newRect.top + newHeight);
            if (newRect.bottom > viewHeight) {
                newRect.offset(0, viewHeight - newRect.bottom);
            }
        }

        // Equal rects skip the store and redraw.
        if (newRect.equals(rect)) {
            return;
        }
        mVideoSceneRect.set(viewWidth, viewHeight, newRect);
        invalidate();
    }

    /**
     * Resets whatever is selected. The scene gets the default rect from createVideoSceneRect with
     * no viewport. A key gets its default position and icon for this orientation, or, if the
     * defaults lack its type, the default size centred on its current centre.
     */
    public void resetSelectedKeyConfig() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        boolean isLandscape = viewWidth > viewHeight;

        if (isTouchVideoScene) {
            // 视频场景
            RectF rect = mVideoSceneRect.get(viewWidth, viewHeight);
            RectF newVideoSceneRect = createVideoSceneRect(viewWidth, viewHeight, null);
            if (newVideoSceneRect.equals(rect)) {
                return;
            }
            mVideoSceneRect.set(viewWidth, viewHeight, newVideoSceneRect);
            invalidate();
            return;
        }

        PadKeyConfig keyConfig = curTouchDownConfig;
        if (keyConfig == null) {
            return;
        }

        List<PadIconConfig> iconConfigList =
                isLandscape ? VirtualGamePadConfigs.LANDSCAPE : VirtualGamePadConfigs.PORTRAIT;

        RectF keyRect = keyConfig.shapePath.getRect();

        // 查找当前按钮类型的默认配置
        RectF newKeyRect = null;
        // The first default config of the same type wins.
        for (PadIconConfig iconConfig : iconConfigList) {
            if (iconConfig.type != keyConfig.type) {
                continue;
            }

            // A custom icon path means the key shows a custom image, so the default icon is loaded
            // and set before the rect is rebuilt.
            if (!TextUtils.isEmpty(iconPathMap.get(iconConfig.type))) {
                PadBitmap padBitmap = PadUtils.getIcon(mContext,
                        PadIconConfig.valueOf(iconConfig.type),
                        new HashMap<>(), new LinkedHashMap<>());
                Bitmap hollowOutBitmap = makeHollowingOutPadIcon(iconConfig.type, padBitmap.bitmap);

                updateKeyIcon(iconConfig.type, hollowOutBitmap, null);
            }

            float width = PadUtils.dp2px(mContext, iconConfig.width);
            float height = PadUtils.dp2px(mContext, iconConfig.height);

            float x = PadUtils.getXOffset(mContext, iconConfig, width, viewWidth);
            float y = PadUtils.getYOffset(mContext, iconConfig, height, viewHeight);

            newKeyRect = new RectF(x, y, x + width, y + height);
            break;
        }

        // Only the size is reset here. If the key already has the default size, newKeyRect stays
        // null and nothing changes.
        if (newKeyRect == null) {
            SizeF defaultSizeF = VirtualGamePadConfigs.ICON_DEF_SIZE.get(curTouchDownConfig.type);
            float defaultWidth = PadUtils.dp2px(mContext, defaultSizeF.getWidth());
            float defaultHeight = PadUtils.dp2px(mContext, defaultSizeF.getHeight());
            // Example: a 60 by 60 dp default on a key whose centre is at 500,800 gives a rect
            // spanning the default size on each side of that centre, without clamping to the view.
            if (defaultWidth != keyRect.width() || defaultHeight != keyRect.height()) {
                float x = keyRect.centerX();
                float y = keyRect.centerY();
                newKeyRect = new RectF(x - defaultWidth / 2, y - defaultHeight / 2,
                        x + defaultWidth / 2, y + defaultHeight / 2);
            }
        }

        // The custom anchor is dropped so serialization picks an anchor again from the new
        // position.
        if (newKeyRect != null && !newKeyRect.equals(keyRect)) {
            curTouchDownConfig.customBaseLine = null;
            curTouchDownConfig.shapePath = new RectPath(newKeyRect);
            invalidate();
        }
    }

    /////////////////////////////////////////////////////////////////
    // 触摸事件处理
    /////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles one-finger editing: down chooses what is selected, move drags or resizes it, and
        // up or cancel ends the resize and any pending long press. It returns true for every
        // action so the view gets the whole gesture.
        float eventX = event.getX();
        float eventY = event.getY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchX = eventX;
                touchY = eventY;

                // A key hit wins over the handle and the scene. Touching the selected key again
                // keeps the selection but still starts a long press.
                PadKeyConfig keyConfig = getConfigByXY(eventX, eventY);
                if (keyConfig != null) {
                    if (keyConfig != curTouchDownConfig) {
                        isTouchVideoScene = false;
                        // 选中当前
                        setCurTouchDownConfig(keyConfig);
                    }
                    // 长按编辑
                    startLongTouchCountDownTimer(eventX, eventY);
                    break;
                }

                // The handle is only there while a key or the video scene is selected.
                if ((curTouchDownConfig != null || isTouchVideoScene)
                        && mResizeIconRect.rect.contains(eventX, eventY)) {
                    // 触摸了 Resize 图标
                    isTouchResize = true;
                    break;
                }

                // A scene hit selects the scene and clears any key selection. Only the rect stored
                // for the current size is tested.
                if (mVideoSceneRect.containsPoint(getWidth(), getHeight(), eventX, eventY)) {
                    // 触摸了视频场景
                    isTouchVideoScene = true;
                    setCurTouchDownConfig(null);
                    // 长按编辑
                    startLongTouchCountDownTimer(eventX, eventY);
                    break;
                }

                // A touch on empty space clears both kinds of selection.
                isTouchVideoScene = false;
                // 没有触摸任何按键
                setCurTouchDownConfig(null);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float deltaX = eventX - touchX;
                float deltaY = eventY - touchY;

                // A step is applied only after the finger passes mTouchSlop on either axis.
                // Example: with a slop of 8, a 5 px move does nothing, and the next event at 10 px
                // applies the whole 10.
                if (Math.abs(deltaY) > mTouchSlop || Math.abs(deltaX) > mTouchSlop) {
                    // 触摸位移超过 touch slop 取消长按编辑
                    cancelLongTouchCountDownTimer();

                    // The reference point moves only here, so each applied delta covers the motion
                    // since the last applied step.
                    touchX = eventX;
                    touchY = eventY;
                    // 缩放
                    if (isTouchResize) {
                        zoomCurInputKey(deltaX, deltaY);
                        break;
                    }
                    // 移动
                    moveCurInputKey(deltaX, deltaY);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // After a resize, a redraw lets drawResizeIcon choose the handle corner from the
                // new position again, since it stays on the dragged corner only while
                // isTouchResize is set.
                if (isTouchResize) {
                    // 刷新
                    invalidate();
                }
                isTouchResize = false;
                // 取消长按编辑
                cancelLongTouchCountDownTimer();
                break;
        }
        return true;
    }

    /**
     * Keeps isTouchDown true on the selected key only, which the draw pass uses to outline it and
     * show the handle.
     */
    private void setCurTouchDownConfig(PadKeyConfig keyConfig) {
        if (curTouchDownConfig != null) {
            curTouchDownConfig.isTouchDown = false;
        }
        if (keyConfig != null) {
            keyConfig.isTouchDown = true;
        }
        curTouchDownConfig = keyConfig;

        // 刷新
        invalidate();
    }

    /**
     * 移动当前输入的按键
     *
     * @param offsetX 偏移量x
     * @param offsetY 偏移量y
     */
    private void moveCurInputKey(float offsetX, float offsetY) {
        if (isTouchVideoScene) {
            // 移动视频场景
            moveVideoScene(offsetX, offsetY);
            return;
        }
        PadKeyConfig keyConfig = curTouchDownConfig;
        if (keyConfig == null) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // The move is clamped inside the view by offsetRect.
        RectF rect = keyConfig.shapePath.getRect();

        RectF newRect = offsetRect(viewWidth, viewHeight, rect, offsetX, offsetY);
        if (newRect.equals(rect)) {
            return;
        }
        // Moving drops the custom anchor so the saved anchor follows the new position.
        curTouchDownConfig.customBaseLine = null;
        curTouchDownConfig.shapePath = new RectPath(newRect);
        // 刷新
        invalidate();
    }

    private void moveVideoScene(float offsetX, float offsetY) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        RectF rect = mVideoSceneRect.get(viewWidth, viewHeight);
        RectF newRect = offsetRect(viewWidth, viewHeight, rect, offsetX, offsetY);
        if (newRect.equals(rect)) {
            return;
        }
        mVideoSceneRect.set(viewWidth, viewHeight, newRect);
        // 刷新
        invalidate();
    }

    /**
     * Moves a copy of rect and pushes it back inside the view. Right is fixed before left, so a
     * rect wider than the view ends at left 0. Example: width 200 moved to left 950 in a 1080 view
     * has right 1150, so it is shifted back to left 880.
     */
    private static RectF offsetRect(int viewWidth, int viewHeight, RectF rect, float offsetX, float offsetY) {
        RectF newRect = new RectF(rect);
        newRect.offset(offsetX, offsetY);
        if (newRect.right > viewWidth) {
            newRect.offsetTo(viewWidth - newRect.width(), newRect.top);
        }
        if (newRect.left < 0) {
            newRect.offsetTo(0, newRect.top);
        }
        if (newRect.bottom > viewHeight) {
            newRect.offsetTo(newRect.left, viewHeight - newRect.height());
        }
        if (newRect.top < 0) {
            newRect.offsetTo(newRect.left, 0);
        }
        return newRect;
    }

    private void zoomCurInputKey(float offsetX, float offsetY) {
        if (isTouchVideoScene) {
            // 缩放视频场景
            zoomVideoScene(offsetX, offsetY);
            return;
        }

        PadKeyConfig keyConfig = curTouchDownConfig;
        if (keyConfig == null) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        RectF rect = keyConfig.shapePath.getRect();

        // The corner is the one the handle was last drawn on; the opposite corner stays fixed.
        RectF newRect = zoomRect(mContext, viewWidth, viewHeight,
                mResizeIconRect.corner, rect, offsetX, offsetY);
        if (newRect.equals(rect)) {
            return;
        }

        curTouchDownConfig.customBaseLine = null;
        curTouchDownConfig.shapePath = new RectPath(newRect);
        // 刷新
        invalidate();
    }

    private void zoomVideoScene(float offsetX, float offsetY) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        RectF rect = mVideoSceneRect.get(viewWidth, viewHeight);
        RectF newRect = zoomRect(mContext, viewWidth, viewHeight, mResizeIconRect.corner, rect, offsetX, offsetY);
        if (newRect.equals(rect)) {
            return;
        }
        mVideoSceneRect.set(viewWidth, viewHeight, newRect);
        // 刷新
        invalidate();
    }

    /**
     * Resizes rect by dragging one corner while the opposite corner stays fixed, keeping the
     * aspect ratio. The smaller of the width and height ratios is used, then raised so the short
     * side stays at least 20 dp. Example: a 100 by 50 rect dragged at RIGHT_BOTTOM by 50,10 gives
     * ratios 1.5 and 1.2, so the result is 120 by 60.
     */
    private static RectF zoomRect(Context context, int viewWidth, int viewHeight, Corner corner, RectF rect, float offsetX, float offsetY) {
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        float minWH = PadUtils.dp2px(context, 20.0F);

        switch (corner) {
            case LEFT_TOP:
                left += offsetX;
                top += offsetY;
                break;
            case LEFT_BOTTOM:
                left += offsetX;
                bottom += offsetY;
                break;
            case RIGHT_TOP:
                right += offsetX;
                top += offsetY;
                break;
            case RIGHT_BOTTOM:
                right += offsetX;
                bottom += offsetY;
                break;

        }

        float width = right - left;
        float height = bottom - top;
        // A drag that collapses or flips the rect returns the input rect unchanged, which callers
        // treat as no change.
        if (width <= 0 || height <= 0) {
            return rect;
        }

        float widthRatio = width / rect.width();
        float heightRatio = height / rect.height();
        float zoom = Math.min(widthRatio, heightRatio);
        // 控制缩小最小值
        float minZoom = minWH / Math.min(rect.width(), rect.height());
        // Example: a 40 by 30 px rect with a 20 dp floor of 60 px gets a minZoom of 2, so it
        // cannot shrink and a drag smaller than the floor grows it.
        zoom = Math.max(zoom, minZoom);

        switch (corner) {
            case LEFT_TOP:
                left = right - rect.width() * zoom;
                top = bottom - rect.height() * zoom;
                break;
            case LEFT_BOTTOM:
                left = right - rect.width() * zoom;
                bottom = top + rect.height() * zoom;
                break;
            case RIGHT_TOP:
                right = left + rect.width() * zoom;
                top = bottom - rect.height() * zoom;
                break;
            case RIGHT_BOTTOM:
                right = left + rect.width() * zoom;
                bottom = top + rect.height() * zoom;
                break;
        }

        // If the scaled rect leaves the view, zoom is capped by the room between the fixed corner
        // and the view edges on that side.
        if (left < 0 || top < 0 || right > viewWidth || bottom > viewHeight) {
            // 超出了范围，调整范围继续计算

            float zoomMax;
            switch (corner) {
                case LEFT_TOP:
                    zoomMax = Math.min(right / rect.width(), bottom / rect.height());
                    break;
                case LEFT_BOTTOM:
                    zoomMax = Math.min(right / rect.width(), (viewHeight - top) / rect.height());
                    break;
                case RIGHT_TOP:
                    zoomMax = Math.min((viewWidth - left) / rect.width(), bottom / rect.height());
                    break;
                case RIGHT_BOTTOM:
                    zoomMax = Math.min((viewWidth - left) / rect.width(), (viewHeight - top) / rect.height());
                    break;
                default:
                    zoomMax = zoom;
                    break;
            }
            zoom = Math.min(zoom, zoomMax);
            // The minimum is applied after the cap, so in a view too small for it the minimum wins
            // and the rect may still pass an edge.
            zoom = Math.max(zoom, minZoom);

            switch (corner) {
                case LEFT_TOP:
                    left = right - rect.width() * zoom;
                    top = bottom - rect.height() * zoom;
                    break;
                case LEFT_BOTTOM:
                    left = right - rect.width() * zoom;
                    bottom = top + rect.height() * zoom;
                    break;
                case RIGHT_TOP:
                    right = left + rect.width() * zoom;
                    top = bottom - rect.height() * zoom;
                    break;
                case RIGHT_BOTTOM:
                    right = left + rect.width() * zoom;
                    bottom = top + rect.height() * zoom;
                    break;
            }
        }

        return new RectF(left, top, right, bottom);
    }

    /////////////////////////////////////////////////////////////////
    // 长按编辑
    /////////////////////////////////////////////////////////////////
    private void startLongTouchCountDownTimer(float eventX, float eventY) {
        // A press that has already fired is not restarted until cancelLongTouchCountDownTimer
        // clears the flag on the next move or release.
        if (isLongTouching) {
            return;
        }

        cancelLongTouchCountDownTimer();
        // 500 ms total with ticks every 100 ms; the ticks do nothing, only the finish matters.
        longTouchCountDownTimer = new CountDownTimer(500, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                isLongTouching = true;

                // Posted to the view's queue. The listener gets the selection at the time the
                // posted call runs, which is null for the scene, and the touch-down point.
                post(() -> {
                    if (onPadLongClickListener != null) {
                        onPadLongClickListener.onLongClick(curTouchDownConfig, eventX, eventY);
                    }
                });
            }
        };
        longTouchCountDownTimer.start();
    }

    /**
     * Called on each slop-passing move and on release or cancel, so a long press needs the finger
     * to stay within the slop for 500 ms.
     */
    private void cancelLongTouchCountDownTimer() {
        isLongTouching = false;
        if (longTouchCountDownTimer != null) {
            longTouchCountDownTimer.cancel();
            longTouchCountDownTimer = null;
        }
    }

    public void setOnPadLongClickListener(OnPadLongClickListener onPadLongClickListener) {
        this.onPadLongClickListener = onPadLongClickListener;
    }

    /////////////////////////////////////////////////////////////////
    // Draw 绘制
    /////////////////////////////////////////////////////////////////
    @Override
    protected void onDrawGamePad(Canvas canvas, List<PadKeyConfig> keyConfigs, int viewWidth, int viewHeight) {
        // 绘制视频场景
        drawVideoScene(canvas, viewWidth, viewHeight);

        // 绘制按键
        for (PadKeyConfig drawKeyConfig : keyConfigs) {
            // Keys without an icon are not drawn. Icons are stretched into the key rect, and the
            // selected key also gets its outline and handle.
            Bitmap icon = drawKeyConfig.icon;
            if (icon == null) {
                continue;
            }
            RectF dstRect = drawKeyConfig.shapePath.getRect();

            Rect srcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            canvas.drawBitmap(icon, srcRect, dstRect, mPaint);

            if (drawKeyConfig.isTouchDown) {
                canvas.drawRect(dstRect, mBorderPaint);
                drawResizeIcon(canvas, viewWidth, viewHeight, dstRect);
            }
        }
    }

    /**
     * The scene is drawn first, so keys appear on top of it.
     */
    private void drawVideoScene(Canvas canvas, int viewWidth, int viewHeight) {
        // The first draw at a view size builds its scene rect from the loaded viewport for that
        // orientation. hasNotRect also treats an empty rect as missing, so placeholder entries
        // from get(w, h) are replaced.
        if (mVideoSceneRect.hasNotRect(viewWidth, viewHeight)) {
            boolean isLandscape = viewWidth > viewHeight;
            RectF videoSceneRect = createVideoSceneRect(viewWidth, viewHeight,
                    isLandscape ? mLocalPadConfig.landscapeViewport : mLocalPadConfig.portraitViewport);
            mVideoSceneRect.set(viewWidth, viewHeight, videoSceneRect);
        }
        RectF videoSceneRect = mVideoSceneRect.get(viewWidth, viewHeight);
        Rect srcRect = new Rect(0, 0, mVideoScene.getWidth(), mVideoScene.getHeight());
        canvas.drawBitmap(mVideoScene, srcRect, videoSceneRect, mPaint);

        if (isTouchVideoScene) {
            canvas.drawRect(videoSceneRect, mBorderPaint);
            drawResizeIcon(canvas, viewWidth, viewHeight, videoSceneRect);
        }
    }

    /**
     * Draws the resize handle just outside one corner of rectF and records that corner and the
     * handle's rect for hit-testing on the next touch-down.
     */
    private void drawResizeIcon(Canvas canvas, int viewWidth, int viewHeight, RectF rectF) {
        float left = rectF.left;
        float top = rectF.top;
        float width = rectF.width();
        float height = rectF.height();
        float centerX = left + width / 2;
        float centerY = top + height / 2;

        Corner corner;
        float x;
        float y;
        float w;
        float h;

        // While resizing, the corner stays fixed so the handle does not jump. Otherwise it faces
        // the view centre: a rect centred in the top-left quarter gets its handle at RIGHT_BOTTOM.
        if (isTouchResize) {
            corner = mResizeIconRect.corner;
        } else if (centerX <= viewWidth / 2.0f && centerY <= viewHeight / 2.0f) {
            corner = Corner.RIGHT_BOTTOM;
        } else if (centerX > viewWidth / 2.0f && centerY <= viewHeight / 2.0f) {
            corner = Corner.LEFT_BOTTOM;
        } else if (centerX <= viewWidth / 2.0f && centerY > viewHeight / 2.0f) {
            corner = Corner.RIGHT_TOP;
        } else {
            corner = Corner.LEFT_TOP;
        }

        // Each case puts the icon diagonally outside the corner and moves it back onto the rect's
        // edge when it would fall off the view.
        switch (corner) {
            case LEFT_TOP:
                x = left - mResizeIcon.getWidth();
                y = top - mResizeIcon.getHeight();

                // x 不能小于0
                if (x < 0) {
                    x = left;
                }
                // y 不能小于0
                if (y < 0) {
                    y = top;
                }

                // Resize 图标宽高
                w = mResizeIcon.getWidth();
                h = mResizeIcon.getHeight();
                break;
            case LEFT_BOTTOM:
                x = left - mResizeIcon.getWidth();
                y = top + height;

                // x 不能小于0
                if (x < 0) {
                    x = left;
                }
                // y 不能超出范围
                if ((y + mResizeIcon.getWidth()) >= viewHeight) {
                    y -= mResizeIcon.getHeight();
                }

                // Resize 图标宽高
                w = mResizeIcon.getWidth();
                h = mResizeIcon.getHeight();
                break;
            case RIGHT_TOP:
                x = left + width;
                y = top - mResizeIcon.getHeight();

                // x 不能超出范围
                if ((x + mResizeIcon.getWidth()) >= viewWidth) {
                    x -= mResizeIcon.getWidth();
                }
                // y 不能小于0
                if (y < 0) {
                    y = top;
                }

                // Resize 图标宽高
                w = mResizeIcon.getWidth();
                h = mResizeIcon.getHeight();
                break;
            case RIGHT_BOTTOM:
                x = left + width;
                y = top + height;

                // x 不能超出范围
                if ((x + mResizeIcon.getWidth()) >= viewWidth) {
                    x -= mResizeIcon.getWidth();
                }

                // y 不能超出范围
                if ((y + mResizeIcon.getWidth()) >= viewHeight) {
                    y -= mResizeIcon.getHeight();
                }

                // Resize 图标宽高
                w = mResizeIcon.getWidth();
                h = mResizeIcon.getHeight();
                break;
            default:
                x = 0;
                y = 0;
                w = mResizeIcon.getWidth();
                h = mResizeIcon.getHeight();
                break;
        }

        // The recorded rect is the handle's last drawn position, so a touch-down hit-tests what
        // the user last saw.
        canvas.drawBitmap(mResizeIcon, x, y, mPaint);
        mResizeIconRect.corner = corner;
        mResizeIconRect.rect.set(x, y, x + w, y + h);
    }

    /////////////////////////////////////////////////////////////////
    // 枚举和数据处理
    /////////////////////////////////////////////////////////////////
    private enum Corner {
        /**
         * Corner of the rect that carries the handle and moves during a resize.
         */
        LEFT_TOP,
        RIGHT_TOP,
        RIGHT_BOTTOM,
        LEFT_BOTTOM,
    }

    /**
     * Corner and screen rect of the handle as last drawn.
     */
    private static class CornerRect {
        Corner corner = Corner.LEFT_TOP;
        RectF rect = new RectF();
    }

    /**
     * Scene rects keyed by view size, so each width and height keeps its own placement. Width and
     * height are packed into one long.
     */
    private static class ScreenRect {
        HashMap<Long, RectF> rectMap = new HashMap<>();

        boolean containsPoint(int viewWidth, int viewHeight, float x, float y) {
            RectF rect = rectMap.get(key(viewWidth, viewHeight));
            if (rect == null) {
                return false;
            }
            return rect.contains(x, y);
        }

        boolean hasNotRect(int viewWidth, int viewHeight) {
            RectF rect = rectMap.get(key(viewWidth, viewHeight));
            return rect == null || rect.isEmpty();
        }

        /**
         * Returns the rect stored for this size. If none is stored, it first adds an empty rect,
         * so callers always get a live entry.
         */
        RectF get(int viewWidth, int viewHeight) {
            RectF rect = rectMap.get(key(viewWidth, viewHeight));
            if (rect == null) {
                rect = new RectF();
                rectMap.put(key(viewWidth, viewHeight), rect);
            }
            return rect;
        }

        /**
         * Picks the stored size with the largest area for the orientation, or null if there is
         * none. Only width greater than height counts as landscape and only height greater than
         * width as portrait, so square sizes are never chosen.
         */
        Pair<Size, RectF> get(boolean isLandscape) {
            int maxWH = 0;
            Size screenSize = null;
            long screenSizeKey = -1;
            for (long key : rectMap.keySet()) {
                int w = (int) (key >> 32);
                int h = (int) key;
                int wh = w * h;

                if (isLandscape) {
                    if (w <= h) {
                        continue;
                    }
                    if (wh > maxWH) {
                        maxWH = wh;
                        screenSizeKey = key;
                        screenSize = new Size(w, h);
                    }
                    continue;
                }
                // Example: with 1080 by 2400 and 720 by 1600 stored, portrait picks 1080 by 2400
                // (area 2592000).
                if (h <= w) {
                    continue;
                }
                if (wh > maxWH) {
                    maxWH = wh;
                    screenSizeKey = key;
                    screenSize = new Size(w, h);
                }
            }

            if (screenSizeKey != -1) {
                return new Pair<>(screenSize, rectMap.get(screenSizeKey));
            }
            return null;
        }

        void set(int viewWidth, int viewHeight, RectF rect) {
            rectMap.put(key(viewWidth, viewHeight), rect);
        }

        void clear() {
            rectMap.clear();
        }

        /**
         * Removes the entries of one orientation only; square sizes are kept by both calls.
         */
        void clear(boolean isLandscape) {
            HashSet<Long> keys = new HashSet<>(rectMap.keySet());
            for (long key : keys) {
                int w = (int) (key >> 32);
                int h = (int) key;
                if (isLandscape) {
                    if (w > h) {
                        rectMap.remove(key);
                    }
                    continue;
                }
                if (h > w) {
                    rectMap.remove(key);
                }
            }
        }

        /**
         * Width goes into the high 32 bits and height into the low 32. The mask stops a negative
         * height from spreading into the width bits, and the decoders reverse this with a shift
         * and an int cast.
         */
        private long key(int w, int h) {
            return (((long) w) << 32) | (h & 0xffffffffL);
        }
    }
}
