/*
 * Draws an Android view that shows an optional emulator screenshot and an on-screen game pad, and
 * turns per-orientation icon layouts into touch regions that send key codes. Callers supply
 * portrait and landscape PadIconConfig lists plus custom icon paths. On each draw, onDraw picks
 * the orientation from the view size, runs the direction hooks when it changes, and asks
 * getKeyConfigsOnDraw for the PadKeyConfig list for that exact size. That list is built once per
 * width and height, cutting combined icons such as the d-pad or A/B pairs into pieces plus combo
 * or diagonal zones, and is kept in ScreenPadKeyConfigList until the icon configs change.
 * Subclasses draw the list in onDrawGamePad, and getConfigByXY finds the region under a point.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zalrolor.gba.emulator.bean.PadBitmap;
import com.zalrolor.gba.emulator.bean.ScreenshotPreviewConfig;
import com.zalrolor.gba.emulator.interfaces.OnDirectionChangeListener;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.PadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses plug in through onDrawGamePad, isCropButton and onDirectionChanged. onDraw is final,
 * so the preview, orientation check and region building always run in the same order.
 */
public class BaseGamePadView extends View {

    protected final Context mContext;
    protected final int mTouchSlop;
    /**
     * Holds the built key regions keyed by exact view size. setPadIconConfigs and
     * resetPadIconConfigs empty it, so changed layouts are rebuilt on the next draw.
     */
    private final ScreenPadKeyConfigList mKeyConfigs = new ScreenPadKeyConfigList();

    /**
     * Icon layouts per orientation. A null list means no keys are drawn in that orientation, and
     * its cached regions are dropped on the next draw.
     */
    protected List<PadIconConfig> mPortraitPadIconConfigs = null;
    protected List<PadIconConfig> mLandscapePadIconConfigs = null;
    /**
     * Custom icon file per key type. updateKeyIcon deletes a file once no other key type still
     * points to it.
     */
    protected LinkedHashMap<PadKeyType, String> iconPathMap = new LinkedHashMap<>();
    /**
     * Orientation seen at the last draw: true only when width is strictly greater than height, so
     * a square view counts as portrait.
     */
    private boolean mIsScreenLandscape = false;
    /**
     * Stays true until the first draw that gets past the isEnabled check. Orientation changes seen
     * before that never fire the direction hooks.
     */
    private boolean isFirstDraw = true;
    /**
     * Icon bitmaps per key type, filled through PadUtils.getIcon while regions are built and
     * overwritten by updateKeyIcon.
     */
    private final HashMap<PadKeyType, Bitmap> mIconCache = new HashMap<>();
    /**
     * When non-null, its bitmap is drawn under the pad on each draw.
     */
    private ScreenshotPreviewConfig mScreenshotPreview = null;
    private OnDirectionChangeListener onDirectionChangeListener;

    public BaseGamePadView(@NonNull Context context) {
        this(context, null);
    }

    public BaseGamePadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseGamePadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each shorter constructor ends here. The scaled touch slop is read once from
     * ViewConfiguration for this context.
     */
    public BaseGamePadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Replaces both layouts and the path map, turning a null map into an empty one. It passes the
     * icon cache to PadUtils.recycleBitmap and clears every cached region list. It does not call
     * invalidate, so the new layout appears at the next draw.
     */
    protected void setPadIconConfigs(List<PadIconConfig> portraitIconConfigs,
                                     List<PadIconConfig> landscapeIconConfigs,
                                     LinkedHashMap<PadKeyType, String> newIconPathMap) {
        mPortraitPadIconConfigs = portraitIconConfigs;
        mLandscapePadIconConfigs = landscapeIconConfigs;
        iconPathMap = (newIconPathMap != null) ? newIconPathMap : new LinkedHashMap<>();
        PadUtils.recycleBitmap(mIconCache);
        mKeyConfigs.clear();
    }

    /**
     * Swaps the layout of one orientation and drops only that orientation's cached regions. The
     * icon cache and the other orientation's lists are kept.
     */
    protected void resetPadIconConfigs(boolean isLandscape, List<PadIconConfig> iconConfigs) {
        if (isLandscape) {
            mLandscapePadIconConfigs = iconConfigs;
        } else {
            mPortraitPadIconConfigs = iconConfigs;
        }
        mKeyConfigs.clear(isLandscape);
    }

    /**
     * Replaces the icon of one key type in the path map, the icon cache and any already built
     * regions, then redraws. Example: if A and B both map to the same file and A gets a new icon,
     * the loop finds B's entry, so the file is kept.
     */
    public void updateKeyIcon(PadKeyType type, Bitmap bitmap, String iconPath) {
        String oldIconPath = iconPathMap.remove(type);
        boolean isAbandoned = true;
        for (String value : iconPathMap.values()) {
            if (value.equals(oldIconPath)) {
                isAbandoned = false;
                break;
            }
        }
        // The old file is removed only when the loop found no other type still using that path.
        if (isAbandoned) FileUtils.deleteFile(oldIconPath);
        // A null or empty path leaves the type with no entry, so later lookups fall back to
        // whatever PadUtils.getIcon does without a path.
        if (iconPath != null && !iconPath.isEmpty()) iconPathMap.put(type, iconPath);
        mIconCache.put(type, bitmap);
        // Cached lists are patched in place rather than rebuilt. Only regions that already carry
        // an icon get the new bitmap, and they get it whole. Zones that were built with a null
        // icon stay without one.
        for (List<PadKeyConfig> list : mKeyConfigs.map.values()) {
            for (PadKeyConfig config : list) {
                if (config.icon != null && config.type == type) config.icon = bitmap;
            }
        }
        invalidate();
    }

    /**
     * Uses reference identity, so passing the same object again skips the redraw even if its
     * contents changed.
     */
    public void setScreenshotPreview(ScreenshotPreviewConfig scene) {
        if (mScreenshotPreview == scene) return;
        mScreenshotPreview = scene;
        invalidate();
    }

    public void setOnDirectionChangeListener(OnDirectionChangeListener listener) {
        onDirectionChangeListener = listener;
    }

    public boolean isLandscape() {
        return mIsScreenLandscape;
    }

    @Override
    protected final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Orientation is judged from the view's own size, not from the device configuration.
        boolean landscape = width > height;
        // The comparison uses the value stored at the previous draw, because mIsScreenLandscape is
        // only updated after this check.
        if (!isFirstDraw && mIsScreenLandscape != landscape) {
            onDirectionChanged();
            // The listener is posted to run after this draw. It reads isLandscape() when it runs,
            // which by then holds the new orientation.
            post(() -> {
                if (onDirectionChangeListener != null) onDirectionChangeListener.onDirectionChanged(isLandscape());
            });
        }
        mIsScreenLandscape = landscape;
        // The screenshot is painted first, so the pad that onDrawGamePad draws lies on top of it.
        if (mScreenshotPreview != null) {
            canvas.drawColor(Color.BLACK);
            Bitmap videoScene = mScreenshotPreview.bitmap;
            Rect src = new Rect(0, 0, videoScene.getWidth(), videoScene.getHeight());
            RectF dst;
            // Stretch to fit only applies in landscape. Portrait always uses the viewport-fitted
            // rectangle from createVideoSceneRect.
            if (landscape && AppSettings.INSTANCE.isStretchToFit()) dst = new RectF(0, 0, width, height);
            else dst = createVideoSceneRect(width, height, landscape ? mScreenshotPreview.landscapeViewport : mScreenshotPreview.portraitViewport);
            canvas.drawBitmap(videoScene, src, dst, null);
        }
        // A disabled view shows only the preview. isFirstDraw is not cleared, so later orientation
        // changes are not reported until an enabled draw.
        if (!isEnabled()) return;
        List<PadKeyConfig> keyConfigs = getKeyConfigsOnDraw(width, height, landscape);
        onDrawGamePad(canvas, keyConfigs, width, height);
        isFirstDraw = false;
    }

    /**
     * Hook for subclasses to paint the regions. It receives the same cached list that
     * getInputKeyConfigs returns for this size.
     */
    protected void onDrawGamePad(Canvas canvas, List<PadKeyConfig> keyConfigs, int width, int height) {
    }

    protected List<PadKeyConfig> getInputKeyConfigs() {
        return getInputKeyConfigs(getWidth(), getHeight());
    }

    /**
     * Only returns a list after a draw at this exact size has built one. Otherwise it returns a
     * fresh empty list that is not cached.
     */
    protected List<PadKeyConfig> getInputKeyConfigs(int width, int height) {
        List<PadKeyConfig> configs = mKeyConfigs.get(width, height);
        return configs != null ? configs : new ArrayList<>();
    }

    /**
     * Picks the cached list of the largest area whose orientation strictly matches. Otherwise it
     * returns an uncached empty list.
     */
    protected List<PadKeyConfig> getInputKeyConfigs(boolean isLandscape) {
        List<PadKeyConfig> configs = mKeyConfigs.get(isLandscape);
        return configs != null ? configs : new ArrayList<>();
    }

    /**
     * Indexes the orientation's layout by key type. If a type appears twice, the later entry wins.
     */
    protected Map<PadKeyType, PadIconConfig> getPadIconConfigMap(boolean isLandscape) {
        List<PadIconConfig> padIconConfigs = getPadIconConfigs(isLandscape);
        Map<PadKeyType, PadIconConfig> configMap = new HashMap<>();
        if (padIconConfigs == null || padIconConfigs.isEmpty()) return configMap;
        for (PadIconConfig config : padIconConfigs) configMap.put(config.type, config);
        return configMap;
    }

    /**
     * May return null when no layout was set for that orientation.
     */
    public List<PadIconConfig> getPadIconConfigs(boolean isLandscape) {
        return isLandscape ? mLandscapePadIconConfigs : mPortraitPadIconConfigs;
    }

    /**
     * Returns the live map, so caller changes affect the file cleanup in updateKeyIcon.
     */
    public LinkedHashMap<PadKeyType, String> getIconPathMap() {
        return iconPathMap;
    }

    /**
     * Uses the current view size, so it returns null until a draw at that size has built the
     * regions. The first region in list order whose shape contains the point wins.
     */
    protected PadKeyConfig getConfigByXY(float x, float y) {
        for (PadKeyConfig config : getInputKeyConfigs()) {
            if (config.shapePath.isEmpty()) continue;
            if (config.shapePath.contains(x, y)) return config;
        }
        return null;
    }

    /**
     * Builds and caches the key regions for one exact size. When this orientation has no icon
     * list, its cached lists are dropped and an empty, uncached list is returned. Combo and diagonal
     * regions are always added before the single keys they overlap, so getConfigByXY resolves an
     * overlap to the combo.
     */
    private List<PadKeyConfig> getKeyConfigsOnDraw(int width, int height, boolean isLandscape) {
        List<PadKeyConfig> keyConfigs = new ArrayList<>();
        List<PadIconConfig> padIconConfigs = getPadIconConfigs(isLandscape);
        if (padIconConfigs == null) {
            mKeyConfigs.clear(isLandscape);
            return keyConfigs;
        }
        // On a cache hit the icon layout is not read again. Later icon swaps reach these lists
        // only through updateKeyIcon.
        List<PadKeyConfig> targetConfigs = mKeyConfigs.get(width, height);
        if (targetConfigs != null) return targetConfigs;
        for (PadIconConfig iconConfig : padIconConfigs) {
            PadBitmap bitmap = PadUtils.getIcon(mContext, iconConfig, mIconCache, iconPathMap);
            // The screen rectangle uses the PadBitmap's size, while the crop helpers also read the
            // size of its underlying bitmap, so the screen size and the source pixels can differ.
            float x = PadUtils.getXOffset(mContext, iconConfig, bitmap.getWidth(), width);
            float y = PadUtils.getYOffset(mContext, iconConfig, bitmap.getHeight(), height);
            RectF screenRect = new RectF(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
            // With cropping off, each icon becomes one whole region with a hollowed icon and key
            // code -1, so it sends no key.
            if (!isCropButton()) {
                applyEditModeKeyConfig(bitmap, screenRect, iconConfig, keyConfigs);
                continue;
            }
            switch (iconConfig.type) {
                // Left half sends SELECT and right half sends START. Both pieces carry their part
                // of the icon.
                case SELECT_START -> {
                    Pair<Bitmap[], ShapePath[]> rs = cropTwoHorizontallyButton(bitmap, screenRect, false);
                    keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], KeyEvent.KEYCODE_BUTTON_SELECT));
                    keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], KeyEvent.KEYCODE_BUTTON_START));
                }
                // Unless the setting disables it, a middle strip sending both A and B is added
                // before the two halves, so it wins where it overlaps them. The strip has a null
                // icon, because the crop helper never fills image index 2.
                case AB_HORIZONTALLY -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpadHAbWayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropTwoHorizontallyButton(bitmap, screenRect, isSimpleMode);
                    PadKeyConfig buttonAConfig = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], KeyEvent.KEYCODE_BUTTON_A);
                    PadKeyConfig buttonBConfig = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], KeyEvent.KEYCODE_BUTTON_B);
                    if (isSimpleMode) {
                        keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[2], rs.second[2], KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B).setBrothers(buttonAConfig, buttonBConfig));
                    }
                    keyConfigs.add(buttonAConfig);
                    keyConfigs.add(buttonBConfig);
                }
                // Mirror of AB_HORIZONTALLY: the left half sends B and the right half sends A,
                // even though the local names say otherwise.
                case BA_HORIZONTALLY -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpadHAbWayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropTwoHorizontallyButton(bitmap, screenRect, isSimpleMode);
                    PadKeyConfig buttonAConfig = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], KeyEvent.KEYCODE_BUTTON_B);
                    PadKeyConfig buttonBConfig = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], KeyEvent.KEYCODE_BUTTON_A);
                    if (isSimpleMode) {
                        // As in BA_OBLIQUE, the brother sending A comes first.
                        keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[2], rs.second[2], KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B).setBrothers(buttonBConfig, buttonAConfig));
                    }
                    keyConfigs.add(buttonAConfig);
                    keyConfigs.add(buttonBConfig);
                }
                // Piece 0 (bottom-left square) sends A and piece 1 (top-right square) sends B. In
                // simple mode, shapes 2 to 5 each send A and B together with no icon, and they are
                // added first so they take priority.
                case AB_OBLIQUE -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpadAbWayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropTwoOblique(bitmap, screenRect, isSimpleMode);
                    PadKeyConfig buttonAConfig = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], KeyEvent.KEYCODE_BUTTON_A);
                    PadKeyConfig buttonBConfig = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], KeyEvent.KEYCODE_BUTTON_B);
                    if (isSimpleMode) {
                        for (int i = 2; i < 6; i++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, null, rs.second[i], KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B).setBrothers(buttonAConfig, buttonBConfig));
                        }
                    }
                    keyConfigs.add(buttonAConfig);
                    keyConfigs.add(buttonBConfig);
                }
                // Same shapes as AB_OBLIQUE, but the bottom-left square sends B and the top-right
                // square sends A.
                case BA_OBLIQUE -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpadAbWayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropTwoOblique(bitmap, screenRect, isSimpleMode);
                    PadKeyConfig buttonAConfig = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], KeyEvent.KEYCODE_BUTTON_B);
                    PadKeyConfig buttonBConfig = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], KeyEvent.KEYCODE_BUTTON_A);
                    if (isSimpleMode) {
                        for (int i = 2; i < 6; i++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, null, rs.second[i], KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B).setBrothers(buttonBConfig, buttonAConfig));
                        }
                    }
                    keyConfigs.add(buttonAConfig);
                    keyConfigs.add(buttonBConfig);
                }
                // Pieces 0 to 3 are the up, down, left and right arms. The crop helper returns 8
                // shapes when diagonals are disabled and 20 when they are enabled. Pieces from
                // index 4 on have null icons.
                case DIRECTION -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpad4WayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropDirectionButton(bitmap, screenRect, isSimpleMode);
                    int[] keyCodes = new int[]{
                            KeyEvent.KEYCODE_DPAD_UP,
                            KeyEvent.KEYCODE_DPAD_DOWN,
                            KeyEvent.KEYCODE_DPAD_LEFT,
                            KeyEvent.KEYCODE_DPAD_RIGHT,
                    };
                    PadKeyConfig key0 = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], keyCodes[0]);
                    PadKeyConfig key1 = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], keyCodes[1]);
                    PadKeyConfig key2 = new PadKeyConfig(iconConfig.type, rs.first[2], rs.second[2], keyCodes[2]);
                    PadKeyConfig key3 = new PadKeyConfig(iconConfig.type, rs.first[3], rs.second[3], keyCodes[3]);
                    // Without diagonals, shapes 4 to 7 are triangles reaching from each arm to the
                    // centre. Each sends its arm's single code, and the arm key is its brother.
                    if (!isSimpleMode) {
                        PadKeyConfig[] keys = new PadKeyConfig[]{key0, key1, key2, key3};
                        int i = 4;
                        for (int j = 0; j < 4; j++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i], rs.second[i], keyCodes[j]).setBrothers(keys[j]));
                            i++;
                        }
                    } else {
                        int[][] keyCodesArr = new int[][]{
                                new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP},
                                new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP},
                                new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN},
                                new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN},
                        };
                        PadKeyConfig[][] changeConfig = new PadKeyConfig[][]{
                                new PadKeyConfig[]{key2, key0},
                                new PadKeyConfig[]{key3, key0},
                                new PadKeyConfig[]{key2, key1},
                                new PadKeyConfig[]{key3, key1},
                        };
                        // Each corner uses four shapes in a row. j=0 takes shapes 4 to 7
                        // (top-left, LEFT+UP), j=1 takes 8 to 11 (top-right), j=2 takes 12 to 15
                        // (bottom-left) and j=3 takes 16 to 19 (bottom-right). This matches the
                        // order in cropDirectionButton.
                        int i = 4;
                        for (int j = 0; j < 4; j++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i], rs.second[i], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 1], rs.second[i + 1], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 2], rs.second[i + 2], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 3], rs.second[i + 3], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            i += 4;
                        }
                    }
                    // The four arm keys come last, so the diagonal and triangle zones, which touch
                    // the arms, win in getConfigByXY.
                    keyConfigs.add(key0);
                    keyConfigs.add(key1);
                    keyConfigs.add(key2);
                    keyConfigs.add(key3);
                }
                // Uses the d-pad cutting with top R1, bottom A, left L1 and right B. Corner zones
                // send the codes of their two neighbouring arms: top-left L1+R1, top-right R1+B,
                // bottom-left L1+A, bottom-right A+B.
                case ABLR -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpadAblrWayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropDirectionButton(bitmap, screenRect, isSimpleMode);
                    int[] keyCodes = new int[]{
                            KeyEvent.KEYCODE_BUTTON_R1,
                            KeyEvent.KEYCODE_BUTTON_A,
                            KeyEvent.KEYCODE_BUTTON_L1,
                            KeyEvent.KEYCODE_BUTTON_B,
                    };
                    PadKeyConfig key0 = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], keyCodes[0]);
                    PadKeyConfig key1 = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], keyCodes[1]);
                    PadKeyConfig key2 = new PadKeyConfig(iconConfig.type, rs.first[2], rs.second[2], keyCodes[2]);
                    PadKeyConfig key3 = new PadKeyConfig(iconConfig.type, rs.first[3], rs.second[3], keyCodes[3]);
                    if (!isSimpleMode) {
                        PadKeyConfig[] keys = new PadKeyConfig[]{key0, key1, key2, key3};
                        int i = 4;
                        for (int j = 0; j < 4; j++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i], rs.second[i], keyCodes[j]).setBrothers(keys[j]));
                            i++;
                        }
                    } else {
                        int[][] keyCodesArr = new int[][]{
                                new int[]{KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1},
                                new int[]{KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B},
                                new int[]{KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A},
                                new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B},
                        };
                        PadKeyConfig[][] changeConfig = new PadKeyConfig[][]{
                                new PadKeyConfig[]{key2, key0},
                                new PadKeyConfig[]{key0, key3},
                                new PadKeyConfig[]{key2, key1},
                                new PadKeyConfig[]{key1, key3},
                        };
                        int i = 4;
                        for (int j = 0; j < 4; j++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i], rs.second[i], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 1], rs.second[i + 1], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 2], rs.second[i + 2], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 3], rs.second[i + 3], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            i += 4;
                        }
                    }
                    keyConfigs.add(key0);
                    keyConfigs.add(key1);
                    keyConfigs.add(key2);
                    keyConfigs.add(key3);
                }
                // Same as ABLR with A and B swapped: bottom sends B and right sends A, and the
                // corner pairs change to match.
                case BALR -> {
                    boolean isSimpleMode = !AppSettings.INSTANCE.isPadDpadAblrWayDisable();
                    Pair<Bitmap[], ShapePath[]> rs = cropDirectionButton(bitmap, screenRect, isSimpleMode);
                    int[] keyCodes = new int[]{
                            KeyEvent.KEYCODE_BUTTON_R1,
                            KeyEvent.KEYCODE_BUTTON_B,
                            KeyEvent.KEYCODE_BUTTON_L1,
                            KeyEvent.KEYCODE_BUTTON_A,
                    };
                    PadKeyConfig key0 = new PadKeyConfig(iconConfig.type, rs.first[0], rs.second[0], keyCodes[0]);
                    PadKeyConfig key1 = new PadKeyConfig(iconConfig.type, rs.first[1], rs.second[1], keyCodes[1]);
                    PadKeyConfig key2 = new PadKeyConfig(iconConfig.type, rs.first[2], rs.second[2], keyCodes[2]);
                    PadKeyConfig key3 = new PadKeyConfig(iconConfig.type, rs.first[3], rs.second[3], keyCodes[3]);
                    if (!isSimpleMode) {
                        PadKeyConfig[] keys = new PadKeyConfig[]{key0, key1, key2, key3};
                        int i = 4;
                        for (int j = 0; j < 4; j++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i], rs.second[i], keyCodes[j]).setBrothers(keys[j]));
                            i++;
                        }
                    } else {
                        int[][] keyCodesArr = new int[][]{
                                new int[]{KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1},
                                new int[]{KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A},
                                new int[]{KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_B},
                                new int[]{KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A},
                        };
                        PadKeyConfig[][] changeConfig = new PadKeyConfig[][]{
                                new PadKeyConfig[]{key2, key0},
                                new PadKeyConfig[]{key0, key3},
                                new PadKeyConfig[]{key2, key1},
                                new PadKeyConfig[]{key1, key3},
                        };
                        int i = 4;
                        for (int j = 0; j < 4; j++) {
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i], rs.second[i], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 1], rs.second[i + 1], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 2], rs.second[i + 2], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            keyConfigs.add(new PadKeyConfig(iconConfig.type, rs.first[i + 3], rs.second[i + 3], keyCodesArr[j]).setBrothers(changeConfig[j]));
                            i += 4;
                        }
                    }
                    keyConfigs.add(key0);
                    keyConfigs.add(key1);
                    keyConfigs.add(key2);
                    keyConfigs.add(key3);
                }
                // Turbo variants send the same code as the plain button. They differ only by the
                // type stored in the region.
                case A, A_TURBO -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_A);
                case B, B_TURBO -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_B);
                case L -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_L1);
                case R -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_R1);
                // Round combo buttons are one whole-icon region that sends both listed codes at
                // once.
                case AB_ROTUND -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                case LB_ROTUND -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_B);
                case RB_ROTUND -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B);
                case LA_ROTUND -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A);
                case RA_ROTUND -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A);
                case LR_ROTUND -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
                // Any other type gets one whole-icon region with key code -1, so it sends no key.
                default -> applySimpleKeyConfig(bitmap, screenRect, iconConfig, keyConfigs, -1);
            }
        }
        // Cached under the exact width and height, so the next draw at this size returns these
        // same objects.
        mKeyConfigs.set(width, height, keyConfigs);
        return keyConfigs;
    }

    /**
     * Returns the live map that region building and updateKeyIcon write to.
     */
    public HashMap<PadKeyType, Bitmap> getIconCache() {
        return mIconCache;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the icon cache is handed to PadUtils.recycleBitmap here. The path map and layouts
        // stay set.
        PadUtils.recycleBitmap(mIconCache);
    }

    /**
     * Cuts a 3x3 icon into four arm pieces plus touch shapes. Screen cell size comes from the
     * PadBitmap width, and source pixel size from the underlying bitmap width. Example: screen
     * width 300 with a 240-pixel source gives screen cells of 100 and source pieces of 80. Only
     * images 0 to 3 are filled.
     */
    private static Pair<Bitmap[], ShapePath[]> cropDirectionButton(PadBitmap bitmap, RectF rect, boolean isSimpleMode) {
        // the icon is split into a 3x3 grid whose cell size is taken from the width
        float imageRectW = bitmap.getWidth() / 3f;
        int bitmapRectW = Math.round(bitmap.bitmap.getWidth() / 3f);
        Bitmap[] images = new Bitmap[isSimpleMode ? 20 : 8];
        ShapePath[] shapes = new ShapePath[isSimpleMode ? 20 : 8];
        RectF topRect = new RectF(rect.left + imageRectW, rect.top, rect.right - imageRectW, rect.top + imageRectW);
        images[0] = Bitmap.createBitmap(bitmap.bitmap, bitmapRectW, 0, bitmapRectW, bitmapRectW);
        shapes[0] = new RectPath(topRect);
        RectF bottomRect = new RectF(rect.left + imageRectW, rect.bottom - imageRectW, rect.right - imageRectW, rect.bottom);
        images[1] = Bitmap.createBitmap(bitmap.bitmap, bitmapRectW, bitmap.bitmap.getHeight() - bitmapRectW, bitmapRectW, bitmapRectW);
        shapes[1] = new RectPath(bottomRect);
        RectF leftRect = new RectF(rect.left, rect.top + imageRectW, rect.left + imageRectW, rect.bottom - imageRectW);
        images[2] = Bitmap.createBitmap(bitmap.bitmap, 0, bitmapRectW, bitmapRectW, bitmapRectW);
        shapes[2] = new RectPath(leftRect);
        RectF rightRect = new RectF(rect.right - imageRectW, rect.top + imageRectW, rect.right, rect.bottom - imageRectW);
        images[3] = Bitmap.createBitmap(bitmap.bitmap, bitmap.bitmap.getWidth() - bitmapRectW, bitmapRectW, bitmapRectW, bitmapRectW);
        shapes[3] = new RectPath(rightRect);
        if (!isSimpleMode) {
            // Each triangle sits on the inner edge of an arm, with its tip half a cell toward the
            // centre, so the four tips meet at the centre. Example with cell 100 at origin: the
            // top triangle is (100,100), (200,100), (150,150).
            shapes[4] = new TrianglePath(new PointF(topRect.left, topRect.bottom), new PointF(topRect.right, topRect.bottom), new PointF(topRect.centerX(), topRect.bottom + topRect.height() / 2f));
            shapes[5] = new TrianglePath(new PointF(bottomRect.left, bottomRect.top), new PointF(bottomRect.right, bottomRect.top), new PointF(bottomRect.centerX(), bottomRect.top - bottomRect.height() / 2f));
            shapes[6] = new TrianglePath(new PointF(leftRect.right, leftRect.top), new PointF(leftRect.right, leftRect.bottom), new PointF(leftRect.right + leftRect.width() / 2f, leftRect.centerY()));
            shapes[7] = new TrianglePath(new PointF(rightRect.left, rightRect.top), new PointF(rightRect.left, rightRect.bottom), new PointF(rightRect.left - rightRect.width() / 2f, rightRect.centerY()));
        } else {
            // For each corner: the corner cell, the matching quarter of the centre cell, and two
            // triangles cut from the near halves of the adjacent arms. Example with cell 100 at
            // origin, top-left: (0,0,100,100), (100,100,150,150), triangle
            // (100,100),(50,100),(100,150) and triangle (100,100),(100,50),(150,100).
            RectF mid_rect = new RectF(rect.left + imageRectW, rect.top + imageRectW, rect.right - imageRectW, rect.bottom - imageRectW);
            float half = rect.width() / 2;
            float hh = bitmap.getWidth() / 6f;
            shapes[4] = new RectPath(new RectF(rect.left, rect.top, rect.left + imageRectW, rect.top + imageRectW));
            shapes[5] = new RectPath(new RectF(mid_rect.left, mid_rect.top, mid_rect.centerX(), mid_rect.centerY()));
            shapes[6] = new TrianglePath(new PointF(rect.left + imageRectW, rect.top + imageRectW), new PointF(rect.left + hh, rect.top + imageRectW), new PointF(rect.left + imageRectW, rect.top + half));
            shapes[7] = new TrianglePath(new PointF(rect.left + imageRectW, rect.top + imageRectW), new PointF(rect.left + imageRectW, rect.top + hh), new PointF(rect.left + half, rect.top + imageRectW));
            shapes[8] = new RectPath(new RectF(rect.right - imageRectW, rect.top, rect.right, rect.top + imageRectW));
            shapes[9] = new RectPath(new RectF(mid_rect.centerX(), mid_rect.top, mid_rect.right, mid_rect.centerY()));
            shapes[10] = new TrianglePath(new PointF(rect.right - imageRectW, rect.top + imageRectW), new PointF(rect.right - hh, rect.top + imageRectW), new PointF(rect.right - imageRectW, rect.top + half));
            shapes[11] = new TrianglePath(new PointF(rect.right - imageRectW, rect.top + imageRectW), new PointF(rect.right - imageRectW, rect.top + hh), new PointF(rect.right - half, rect.top + imageRectW));
            shapes[12] = new RectPath(new RectF(rect.left, rect.bottom - imageRectW, rect.left + imageRectW, rect.bottom));
            shapes[13] = new RectPath(new RectF(mid_rect.left, mid_rect.centerY(), mid_rect.centerX(), mid_rect.bottom));
            shapes[14] = new TrianglePath(new PointF(rect.left + imageRectW, rect.bottom - imageRectW), new PointF(rect.left + hh, rect.bottom - imageRectW), new PointF(rect.left + imageRectW, rect.bottom - half));
            shapes[15] = new TrianglePath(new PointF(rect.left + imageRectW, rect.bottom - imageRectW), new PointF(rect.left + imageRectW, rect.bottom - hh), new PointF(rect.left + half, rect.bottom - imageRectW));
            shapes[16] = new RectPath(new RectF(rect.right - imageRectW, rect.bottom - imageRectW, rect.right, rect.bottom));
            shapes[17] = new RectPath(new RectF(mid_rect.centerX(), mid_rect.centerY(), mid_rect.right, mid_rect.bottom));
            shapes[18] = new TrianglePath(new PointF(rect.right - imageRectW, rect.bottom - imageRectW), new PointF(rect.right - hh, rect.bottom - imageRectW), new PointF(rect.right - imageRectW, rect.bottom - half));
            shapes[19] = new TrianglePath(new PointF(rect.right - imageRectW, rect.bottom - imageRectW), new PointF(rect.right - imageRectW, rect.bottom - hh), new PointF(rect.right - half, rect.bottom - imageRectW));
        }
        return new Pair<>(images, shapes);
    }

    /**
     * Splits an icon into left and right halves. Simple mode adds a strip 20% of the width centred
     * on the split. Example: width 200 gives halves 0-100 and 100-200 and a strip from 80 to 120.
     * For an odd source width such as 101, both pieces are 50 pixels and the last column falls in
     * neither.
     */
    private static Pair<Bitmap[], ShapePath[]> cropTwoHorizontallyButton(PadBitmap bitmap, RectF rect, boolean isSimpleMode) {
        float imageRectW = bitmap.getWidth() / 2f;
        float imageRectH = bitmap.getHeight();
        int bitmapRectW = (int) (bitmap.bitmap.getWidth() / 2f);
        int bitmapRectH = bitmap.bitmap.getHeight();
        Bitmap[] images = new Bitmap[isSimpleMode ? 3 : 2];
        ShapePath[] shapes = new ShapePath[isSimpleMode ? 3 : 2];
        shapes[0] = new RectPath(new RectF(rect.left, rect.top, rect.left + imageRectW, rect.top + imageRectH));
        images[0] = Bitmap.createBitmap(bitmap.bitmap, 0, 0, bitmapRectW, bitmapRectH);
        shapes[1] = new RectPath(new RectF(rect.left + imageRectW, rect.top, rect.left + bitmap.getWidth(), rect.top + imageRectH));
        images[1] = Bitmap.createBitmap(bitmap.bitmap, bitmapRectW, 0, bitmapRectW, bitmapRectH);
        if (isSimpleMode) {
            float cRectW = bitmap.getWidth() * 0.2f;
            float cRectH = bitmap.getHeight();
            float left = rect.left + imageRectW - (cRectW / 2);
            float right = rect.left + imageRectW + (cRectW / 2);
            shapes[2] = new RectPath(new RectF(left, rect.top, right, rect.top + cRectH));
        }
        return new Pair<>(images, shapes);
    }

    /**
     * Piece 0 is the bottom-left square and piece 1 the top-right square, each half the icon width
     * on a side. Simple mode adds the other two squares and two triangles at the centre. Example
     * for 200x200 at origin: the triangles are (100,100),(100,50),(150,100) and
     * (100,100),(100,150),(50,100). They lie inside the B and A squares, and since they come first
     * in the list they take their near-centre corners.
     */
    private static Pair<Bitmap[], ShapePath[]> cropTwoOblique(PadBitmap bitmap, RectF rect, boolean isSimpleMode) {
        // both halves are square, sized from the icon width
        float imageRectW = bitmap.getWidth() / 2f;
        int bitmapRectW = (int) (bitmap.bitmap.getWidth() / 2f);
        Bitmap[] images = new Bitmap[isSimpleMode ? 6 : 2];
        ShapePath[] shapes = new ShapePath[isSimpleMode ? 6 : 2];
        shapes[0] = new RectPath(new RectF(rect.left, rect.bottom - imageRectW, rect.left + imageRectW, rect.bottom));
        images[0] = Bitmap.createBitmap(bitmap.bitmap, 0, bitmapRectW, bitmapRectW, bitmapRectW);
        shapes[1] = new RectPath(new RectF(rect.left + imageRectW, rect.top, rect.right, rect.top + imageRectW));
        images[1] = Bitmap.createBitmap(bitmap.bitmap, bitmapRectW, 0, bitmapRectW, bitmapRectW);
        if (isSimpleMode) {
            shapes[2] = new RectPath(new RectF(rect.left + imageRectW, rect.top + imageRectW, rect.right, rect.bottom));
            shapes[3] = new RectPath(new RectF(rect.left, rect.top, rect.left + imageRectW, rect.top + imageRectW));
            float x = rect.centerX();
            float y = rect.centerY();
            float offset = bitmap.getWidth() / 4f;
            shapes[4] = new TrianglePath(new PointF(x, y), new PointF(x, rect.top + offset), new PointF(rect.right - offset, y));
            shapes[5] = new TrianglePath(new PointF(x, y), new PointF(x, rect.bottom - offset), new PointF(rect.left + offset, y));
        }
        return new Pair<>(images, shapes);
    }

    /**
     * One region covering the whole icon with the full bitmap. The layout's baseLine is copied to
     * the region.
     */
    private static void applySimpleKeyConfig(PadBitmap bitmap, RectF rect, PadIconConfig iconConfig, List<PadKeyConfig> keyConfigs, int... keyCodes) {
        PadKeyConfig keyConfig = new PadKeyConfig(iconConfig.type, bitmap.bitmap, new RectPath(rect), keyCodes);
        keyConfig.customBaseLine = iconConfig.baseLine;
        keyConfigs.add(keyConfig);
    }

    /**
     * Like applySimpleKeyConfig, but the icon is hollowed and the code is -1, so the region only
     * marks where the icon is.
     */
    private static void applyEditModeKeyConfig(PadBitmap bitmap, RectF rect, PadIconConfig iconConfig, List<PadKeyConfig> keyConfigs) {
        PadKeyConfig keyConfig = new PadKeyConfig(iconConfig.type, makeHollowingOutPadIcon(iconConfig.type, bitmap.bitmap), new RectPath(rect), -1);
        keyConfig.customBaseLine = iconConfig.baseLine;
        keyConfigs.add(keyConfig);
    }

    /**
     * Clears parts of an icon to transparent with the CLEAR transfer mode. A mutable bitmap is
     * changed in place, so a shared cached bitmap is altered too. An immutable one is first copied
     * to ARGB_8888. Other types come back unchanged.
     */
    public static Bitmap makeHollowingOutPadIcon(PadKeyType type, Bitmap bitmap) {
        Canvas canvas;
        if (bitmap.isMutable()) {
            canvas = new Canvas(bitmap);
        } else {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
        }
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        switch (type) {
            // Cell size comes from the width. The four corners and the centre are cleared, leaving
            // the plus-shaped arms. Example w=h=300: the corners and (100,100,200,200) become
            // transparent.
            case DIRECTION, ABLR, BALR -> {
                float cell = w / 3f;
                canvas.drawRect(0, 0, cell, cell, paint);
                canvas.drawRect(w - cell, 0, w, cell, paint);
                float bottomRowTop = h - cell;
                canvas.drawRect(0, bottomRowTop, cell, h, paint);
                canvas.drawRect(w - cell, bottomRowTop, w, h, paint);
                canvas.drawRect(cell, cell, w - cell, h - cell, paint);
            }
            // Clears the top-left and bottom-right quarters, leaving the two button squares used
            // by cropTwoOblique.
            case AB_OBLIQUE, BA_OBLIQUE -> {
                float half = w / 2f;
                canvas.drawRect(0, 0, half, half, paint);
                canvas.drawRect(half, half, w, h, paint);
            }
            default -> {}
        }
        return bitmap;
    }

    /**
     * Maps a viewport given as fractions of the view to pixels, then fits the largest 240:160
     * rectangle centred in it. Example, landscape 2400x1080 with no viewport: scale =
     * min(2400/240, 1080/160) = 6.75, giving (390,0,2010,1080).
     */
    public static RectF createVideoSceneRect(int seatWidth, int seatHeight, RectF viewportRectF) {
        // scale 0.0 ~ 1.0
        if (viewportRectF == null) {
            if (seatWidth > seatHeight) {
                viewportRectF = new RectF(0, 0, 1f, 1f);
            } else {
                // Portrait default spans the full width with the height a 3:2 frame needs. Example
                // 1080x1920: height fraction 0.375, so the result is (0,0,1080,720).
                viewportRectF = new RectF(0, 0, 1f, seatWidth * 160f / 240f / seatHeight);
            }
        }
        float scaleW = viewportRectF.width();
        float boxW = seatWidth;
        float scaleH = viewportRectF.height();
        float boxH = seatHeight;
        float centerX = (viewportRectF.left + viewportRectF.right) / 2f * boxW;
        float centerY = (viewportRectF.top + viewportRectF.bottom) / 2f * boxH;
        float rectW = 240;
        float rectH = 160;
        float scale = Math.min((scaleW * boxW) / rectW, (scaleH * boxH) / rectH);
        float finalW = (rectW * scale) / 2f;
        float finalH = (rectH * scale) / 2f;
        float left = centerX - finalW;
        float top = centerY - finalH;
        float right = centerX + finalW;
        float bottom = centerY + finalH;
        return new RectF(left, top, right, bottom);
    }

    /**
     * Returning false, as an edit-mode subclass would, makes every icon one whole hollowed region
     * instead of cut pieces.
     */
    protected boolean isCropButton() {
        return true;
    }

    /**
     * Runs synchronously inside onDraw before the posted listener call, and after the current size
     * has been read.
     */
    protected void onDirectionChanged() {
    }

    /**
     * Region lists keyed by view size packed into one long.
     */
    private static class ScreenPadKeyConfigList {

        HashMap<Long, List<PadKeyConfig>> map = new HashMap<>();

        /**
         * Returns the largest-area cached list whose orientation strictly matches. Square sizes
         * never match. Example: with portrait 1080x2400 and 720x1600 cached, get(false) returns
         * the 1080x2400 list. With no match it looks up -1, which no non-negative size produces,
         * so it yields null.
         */
        List<PadKeyConfig> get(boolean isLandscape) {
            long maxKey = -1L;
            int maxArea = 0;
            for (long key : map.keySet()) {
                // The shift recovers the width, and the int cast keeps the low 32 bits as the
                // height.
                int width = (int) (key >> 32);
                int height = (int) key;
                int area = width * height;
                if (isLandscape) {
                    if (width <= height) continue;
                    if (area > maxArea) {
                        maxArea = area;
                        maxKey = key;
                    }
                } else {
                    if (height <= width) continue;
                    if (area > maxArea) {
                        maxArea = area;
                        maxKey = key;
                    }
                }
            }
            return map.get(maxKey);
        }

        List<PadKeyConfig> get(int width, int height) {
            return map.get(key(width, height));
        }

        void set(int width, int height, List<PadKeyConfig> keyList) {
            map.put(key(width, height), keyList);
        }

        void clear() {
            map.clear();
        }

        /**
         * Works on a copy of the key set so entries can be removed while looping. Square sizes are
         * never removed by either orientation.
         */
        void clear(boolean isLandscape) {
            Set<Long> keys = new HashSet<>(map.keySet());
            for (long key : keys) {
                int width = (int) (key >> 32);
                int height = (int) key;
                if (isLandscape) {
                    if (width > height) map.remove(key);
                } else {
                    if (height > width) map.remove(key);
                }
            }
        }

        // width in the high 32 bits, height in the low 32 bits
        long key(int width, int height) {
            // The mask stops a negative height from sign-extending over the width bits. Example:
            // 1080x2400 packs as (1080 << 32) | 2400.
            return (((long) width) << 32) | (height & 0xFFFFFFFFL);
        }
    }
}
