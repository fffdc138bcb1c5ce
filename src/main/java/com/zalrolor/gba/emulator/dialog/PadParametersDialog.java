/*
 * Edits one virtual gamepad icon's layout: horizontal and vertical baseline, x/y offsets, and
 * width/height. show(config) stores the config, shows the dialog and fills the fields from it.
 * Width and height are linked, so editing one recomputes the other from the icon type's default
 * pixel aspect ratio. OK validates every field and, if all pass, hands a new PadIconConfig to the
 * listener set by setOnSureListener without closing the dialog. Cancel closes it, and
 * onDirectionChanged closes it too.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltedex.tools.top.component.utils.StringUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.utils.PadUtils;
import com.zalrolor.gba.emulator.widget.PadIconConfig;

import java.util.List;

/**
 * 虚拟手柄参数设置
 */
public class PadParametersDialog extends BaseDialog {

    /**
     * Spinner positions map to these arrays, and doOnSure and showConfigAttrs both rely on this
     * order: 0 left/top, 1 center, 2 right/bottom.
     */
    private static final int[] X_BASE_LINE_NAMES = {R.string.base_line_left, R.string.base_line_center, R.string.base_line_right};
    private static final int[] Y_BASE_LINE_NAMES = {R.string.base_line_top, R.string.base_line_center, R.string.base_line_bottom};
    /**
     * Set just before code writes etWidth, so the next non-empty afterTextChanged is skipped and
     * the two watchers don't drive each other in a loop. It starts true, so the first non-empty
     * width text is also skipped.
     */
    private boolean isSetWidthFromSystem = true;
    private boolean isSetHeightFromSystem = true;
    private EditText etWidth;
    private EditText etHeight;
    private TextView tvTitlePortrait;
    private TextView tvTitleLandscape;
    private EditText etX;
    private EditText etY;
    private Spinner spXBaseLine;
    private Spinner spYBaseLine;

    private PadIconConfig mConfig;
    private View llRoot;

    private ValueCallback<PadIconConfig> onSureListener = null;


    public PadParametersDialog(BaseActivity ctx) {
        super(ctx);
    }

    @Override
    public void onDirectionChanged(boolean isPortrait) {
        dismiss();
    }

    @Override
    protected void onOrientationAdaptation(boolean portrait2landscape) {
        // Relies on mConfig having been set by show(config) before this runs.
        final String title = mContext.getString(mConfig.type.getNameRes());

        if (portrait2landscape) {
            tvTitlePortrait.setVisibility(View.GONE);
            tvTitleLandscape.setVisibility(View.VISIBLE);

            // In landscape the title is stacked one list element per line. ASCII and full-width
            // parentheses are swapped for vertical forms so they read correctly in a column; for
            // example, A(B) becomes four lines: A, ︵, B, ︶.
            StringBuilder titles = new StringBuilder();
            List<String> strings = StringUtils.toUniCharList(title);
            for (int i = 0; i < strings.size(); i++) {
                String item = strings.get(i);
                if (i != 0) {
                    titles.append("\n");
                }

                if (item.equals("(") || item.equals("（")) {
                    item = "︵";
                } else if (item.equals(")") || item.equals("）")) {
                    item = "︶";
                }

                titles.append(item);
            }

            tvTitleLandscape.setText(titles.toString());
        } else {
            tvTitlePortrait.setVisibility(View.VISIBLE);
            tvTitleLandscape.setVisibility(View.GONE);
            tvTitlePortrait.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_pad_parameters);

        llRoot = findViewById(R.id.ll_root);
        spXBaseLine = findViewById(R.id.sp_x_base_line);
        spYBaseLine = findViewById(R.id.sp_y_base_line);

        etX = findViewById(R.id.et_x);
        etY = findViewById(R.id.et_y);
        etWidth = findViewById(R.id.et_width);
        etHeight = findViewById(R.id.et_height);

        tvTitlePortrait = findViewById(R.id.tv_title_portrait);
        tvTitleLandscape = findViewById(R.id.tv_title_landscape);

        // 有符号浮点数
        etX.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etY.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // 无符号浮点数
        etWidth.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etHeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Labels are loaded in array order, so spinner position i matches X_BASE_LINE_NAMES[i];
        // the Y spinner below follows the same rule.
        String[] xbl = new String[X_BASE_LINE_NAMES.length];
        for (int i = 0; i < X_BASE_LINE_NAMES.length; i++) {
            xbl[i] = mContext.getString(X_BASE_LINE_NAMES[i]);
        }
        ArrayAdapter<String> xBaseLineAdapter = new ArrayAdapter<>(mContext, R.layout.listitem_pad_baseline, xbl);
        spXBaseLine.setAdapter(xBaseLineAdapter);
        spXBaseLine.setPopupBackgroundResource(R.drawable.bg_popup);

        String[] ybl = new String[Y_BASE_LINE_NAMES.length];
        for (int i = 0; i < Y_BASE_LINE_NAMES.length; i++) {
            ybl[i] = mContext.getString(Y_BASE_LINE_NAMES[i]);
        }
        ArrayAdapter<String> yBaseLineAdapter = new ArrayAdapter<>(mContext, R.layout.listitem_pad_baseline, ybl);
        spYBaseLine.setAdapter(yBaseLineAdapter);
        spYBaseLine.setPopupBackgroundResource(R.drawable.bg_popup);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            doOnSure();
        });

        etWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    return;
                }

                // The text was written by setEditWidth, so the flag is consumed and the height is
                // not recomputed from it.
                if (isSetWidthFromSystem) {
                    isSetWidthFromSystem = false;
                    return;
                }

                float newWidth = -1;
                try {
                    newWidth = Float.parseFloat(s.toString());
                } catch (NumberFormatException ignored) {
                }
                // Height follows from the default icon size's width/height ratio. For example, a
                // 120x80 px default gives 1.5, so width 90 sets height 60. Unparsable or
                // non-positive input leaves the height untouched.
                if (newWidth > 0) {
                    Size bmpSize = VirtualGamePadConfigs.ICON_DEF_PX_SIZE.get(mConfig.type);
                    float width_height = bmpSize.getWidth() * 1f / bmpSize.getHeight();
                    // setEditHeight raises the height flag, so the height watcher skips this write
                    // and doesn't recompute the width.
                    setEditHeight(newWidth / width_height);
                }
            }
        });

        etHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    return;
                }

                if (isSetHeightFromSystem) {
                    isSetHeightFromSystem = false;
                    return;
                }

                float newHeight = -1;
                try {
                    newHeight = Float.parseFloat(s.toString());
                } catch (NumberFormatException ignored) {
                }
                if (newHeight > 0) {
                    Size bmpSize = VirtualGamePadConfigs.ICON_DEF_PX_SIZE.get(mConfig.type);
                    float width_height = bmpSize.getWidth() * 1f / bmpSize.getHeight();
                    // The mirror of the width watcher: with ratio 1.5, height 60 sets width 90.
                    setEditWidth(newHeight * width_height);
                }
            }
        });
    }

    private void doOnSure() {
        // -1 marks a parse failure. Parsed values under 20 are rejected, so the smallest accepted
        // width and height is 20.
        float width = -1;
        try {
            width = Float.parseFloat(etWidth.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (width == -1) {
            toast(R.string.invalid_width);
            return;
        } else if (width < 20) {
            toast(R.string.width_too_small);
            return;
        }

        float height = -1;
        try {
            height = Float.parseFloat(etHeight.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (height == -1) {
            toast(R.string.invalid_height);
            return;
        } else if (height < 20) {
            toast(R.string.height_too_small);
            return;
        }

        // Float.MAX_VALUE marks a parse failure because x and y may be negative, which rules out
        // -1 as a sentinel.
        float x = Float.MAX_VALUE;
        try {
            x = Float.parseFloat(etX.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (x == Float.MAX_VALUE) {
            toast(R.string.invalid_x);
            return;
        }

        float y = Float.MAX_VALUE;
        try {
            y = Float.parseFloat(etY.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (y == Float.MAX_VALUE) {
            toast(R.string.invalid_y);
            return;
        }

        // Combines horizontal and vertical Gravity flags from the spinner positions, so positions
        // 2 and 0 give RIGHT|TOP. Gravity.CENTER serves as the middle choice on either axis. A
        // spinner with no selection adds nothing.
        int baseLine = 0;
        switch (spXBaseLine.getSelectedItemPosition()) {
            case 0: {
                baseLine = Gravity.LEFT;
                break;
            }
            case 1: {
                baseLine = Gravity.CENTER;
                break;
            }
            case 2: {
                baseLine = Gravity.RIGHT;
                break;
            }
        }

        switch (spYBaseLine.getSelectedItemPosition()) {
            case 0: {
                baseLine |= Gravity.TOP;
                break;
            }
            case 1: {
                baseLine |= Gravity.CENTER;
                break;
            }
            case 2: {
                baseLine |= Gravity.BOTTOM;
                break;
            }
        }

        if (onSureListener != null) {
            // The icon type is kept from the config passed to show, and only the edited values are
            // new. The dialog stays open after the callback.
            onSureListener.onReceiveValue(new PadIconConfig(mConfig.type, baseLine, width, height, x, y));
        }
    }

    public void setOnSureListener(ValueCallback<PadIconConfig> onSureListener) {
        this.onSureListener = onSureListener;
    }

    /**
     * 显示参数
     */
    private void showConfigAttrs() {
        if (mConfig == null) {
            return;
        }

        // Moves focus to the root layout while the fields are being filled.
        llRoot.requestFocus();

        // formatBaseLine is split on the pipe into a horizontal and a vertical name, such as LEFT
        // and TOP. Part 0 drives the X spinner and part 1 the Y spinner. A name matching no case
        // leaves that spinner unchanged.
        String[] baseLines = PadIconConfig.formatBaseLine(mConfig.baseLine).split("\\|");
        switch (baseLines[0]) {
            case "LEFT": {
                spXBaseLine.setSelection(0);
                break;
            }
            case "CENTER": {
                spXBaseLine.setSelection(1);
                break;
            }
            case "RIGHT": {
                spXBaseLine.setSelection(2);
                break;
            }
        }

        switch (baseLines[1]) {
            case "TOP": {
                spYBaseLine.setSelection(0);
                break;
            }
            case "CENTER": {
                spYBaseLine.setSelection(1);
                break;
            }
            case "BOTTOM": {
                spYBaseLine.setSelection(2);
                break;
            }
        }

        etX.setText(toPlainString(mConfig.x));
        etY.setText(toPlainString(mConfig.y));

        // Both sizes go through the setters, whose flags keep each watcher from overwriting the
        // stored value with one recomputed from the aspect ratio.
        setEditWidth(mConfig.width);
        setEditHeight(mConfig.height);
    }

    private void setEditWidth(float width) {
        // The field is cleared first and flagged second. The empty text returns early in the
        // watcher, so only the new value's change consumes the flag.
        etWidth.setText("");
        isSetWidthFromSystem = true;
        etWidth.setText(toPlainString(width));
    }

    private void setEditHeight(float newHeight) {
        etHeight.setText("");
        isSetHeightFromSystem = true;
        etHeight.setText(toPlainString(newHeight));
    }

    private String toPlainString(float num) {
        return PadUtils.floatRound4(num);
    }

    /**
     * A null config is ignored. mConfig is set before super.show(), and the fields are filled
     * after it, since Dialog.show runs onCreate, which finds the views, on first display.
     */
    public void show(PadIconConfig config) {
        if (config == null) {
            return;
        }

        mConfig = config;
        super.show();
        showConfigAttrs();
    }
}
