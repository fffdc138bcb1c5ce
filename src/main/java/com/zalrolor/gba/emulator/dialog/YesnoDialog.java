/*
 * Builds and shows a yes/no confirmation dialog at 80% width. Builder collects title, content,
 * icon, button texts and colors, an optional layout and background, and both listeners, and the
 * private constructor copies them into the dialog. onCreate inflates the default or custom layout,
 * and initView applies the stored values through the same setters used at runtime. Those setters
 * store the value and update the view only if it exists, so they work both before and after
 * onCreate. Both buttons call their listener, if any, and then dismiss. A value of -1 marks an
 * unset resource and null marks an unset text or color.
 */
package com.zalrolor.gba.emulator.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseDialog;
import com.zalrolor.gba.emulator.bean.DialogWidthType;
import com.zalrolor.gba.emulator.interfaces.OnCanceListener;
import com.zalrolor.gba.emulator.interfaces.OnSureListener;

public class YesnoDialog extends BaseDialog {

    private CharSequence title = "";
    private CharSequence content = "";
    /**
     * -1 means no icon; setIcon then hides the icon view.
     */
    private int iconRes = -1;
    // 取消按钮文本
    private CharSequence cancelBtnText;
    /**
     * Null keeps the text color defined in the layout.
     */
    private Integer cancelBtnColor = null;
    // 确认按钮文本
    private CharSequence sureBtnText;
    private Integer sureBtnColor = null;

    //视图控件
    private TextView tvTitle;
    private TextView tvContent;
    private ImageView ivIcon;

    /**
     * -1 selects dialog_yesno. A custom layout must contain btn_cancel and btn_sure, because
     * initView uses them without null checks.
     */
    private int layoutRes = -1;

    //点击回调
    private OnCanceListener onCanceListener;
    private OnSureListener onSureListener;

    private int bgRes = -1;

    private YesnoDialog(Builder builder) {
        super(builder.context, DialogWidthType.WIDTH_80);
        layoutRes = builder.layout;

        title = builder.title;
        content = builder.content;
        iconRes = builder.iconRes;

        cancelBtnText = builder.cancelBtnText;
        cancelBtnColor = builder.cancelBtnColor;
        sureBtnText = builder.sureBtnText;
        sureBtnColor = builder.sureBtnColor;

        onSureListener = builder.onSureListener;
        onCanceListener = builder.onCanceListener;

        bgRes = builder.bgRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (layoutRes == -1) {
            setContentView(R.layout.dialog_yesno);
        } else {
            setContentView(layoutRes);
        }
        initView();
    }

    @Override
    public void setTitle(int resId) {
        // The resource is resolved to a string at once and stored like any other title.
        setTitle(mContext.getString(resId));
    }

    /**
     * Before onCreate tvTitle is null and only the field changes; initView later applies it.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
        if (ivIcon != null) {
            if (iconRes != -1) {
                ivIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageResource(iconRes);
            } else {
                ivIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The HTML is parsed into styled text, and that text is what gets stored.
     */
    public void setTitleFromHtml(String title) {
        setTitle(Html.fromHtml(title));
    }

    public void setContentFromHtml(String content) {
        setContent(Html.fromHtml(content));
    }

    public void setContent(int resId) {
        setContent(mContext.getString(resId));
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one hides the content view rather than
     * showing an empty line.
     */
    public void setContent(CharSequence content) {
        this.content = content;
        if (tvContent != null) {
            if (TextUtils.isEmpty(content)) {
                tvContent.setVisibility(View.GONE);
            } else {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(content);
            }
        }
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        ivIcon = findViewById(R.id.iv_icon);

        // Replays values set before onCreate through the setters so they reach the newly found
        // views.
        setTitle(title);
        setContent(content);
        setIcon(iconRes);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        TextView btnSure = findViewById(R.id.btn_sure);

        // Null text leaves the button text from the layout.
        if (cancelBtnText != null) {
            btnCancel.setText(cancelBtnText);
        }
        if (sureBtnText != null) {
            btnSure.setText(sureBtnText);
        }
        if (cancelBtnColor != null) {
            btnCancel.setTextColor(cancelBtnColor);
        }
        if (sureBtnColor != null) {
            btnSure.setTextColor(sureBtnColor);
        }

        // The listener runs before dismiss, and the dialog closes even when no listener is set.
        btnCancel.setOnClickListener(v -> {
            if (onCanceListener != null) {
                onCanceListener.onCancel();
            }
            dismiss();
        });
        btnSure.setOnClickListener(v -> {
            if (onSureListener != null) {
                onSureListener.onSure();
            }
            dismiss();
        });

        // The background is applied only when the layout has an ll_root view, and is skipped
        // otherwise.
        if (bgRes != -1) {
            View llRoot = findViewById(R.id.ll_root);
            if (llRoot != null) {
                llRoot.setBackgroundResource(bgRes);
            }
        }

    }

    public void setOnCanceListener(OnCanceListener onCanceListener) {
        this.onCanceListener = onCanceListener;
    }

    public void setOnSureListener(OnSureListener onSureListener) {
        this.onSureListener = onSureListener;
    }

    /**
     * Defaults match the dialog's own fields: empty title and content, and -1 or null for
     * everything else.
     */
    public static class Builder {
        private final BaseActivity context;

        private CharSequence title = "";
        private CharSequence content = "";
        private int iconRes = -1;
        // 取消按钮文本
        private CharSequence cancelBtnText = null;
        // 确认按钮文本
        private CharSequence sureBtnText = null;

        private Integer cancelBtnColor = null;
        private Integer sureBtnColor = null;
        private int layout = -1;
        private int bgRes = -1;

        //点击回调
        private OnCanceListener onCanceListener;
        private OnSureListener onSureListener;

        public Builder(BaseActivity context) {
            this.context = context;
        }

        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        /**
         * Resolved immediately with the activity passed to the constructor.
         */
        public Builder setTitle(int textRes) {
            this.title = context.getString(textRes);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitleFromHtml(String title) {
            this.title = Html.fromHtml(title);
            return this;
        }

        public Builder setContent(int textRes) {
            this.content = context.getString(textRes);
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setIcon(int resId) {
            this.iconRes = resId;
            return this;
        }

        public Builder setContentFromHtml(String content) {
            this.content = Html.fromHtml(content);
            return this;
        }

        public Builder setCancelBtnText(int resId) {
            this.cancelBtnText = context.getString(resId);
            return this;
        }

        public Builder setCancelBtnText(CharSequence text) {
            this.cancelBtnText = text;
            return this;
        }

        /**
         * Takes a color int, not a resource id, because it is passed straight to setTextColor.
         */
        public Builder setCancelBtnColor(int color) {
            this.cancelBtnColor = color;
            return this;
        }

        public Builder setSureBtnText(int resId) {
            this.sureBtnText = context.getString(resId);
            return this;
        }

        public Builder setSureBtnText(CharSequence text) {
            this.sureBtnText = text;
            return this;
        }

        public Builder setSureBtnColor(int color) {
            this.sureBtnColor = color;
            return this;
        }

        public Builder setOnCancelListener(OnCanceListener onCanceListener) {
            this.onCanceListener = onCanceListener;
            return this;
        }

        public Builder setOnSureListener(OnSureListener onSureListener) {
            this.onSureListener = onSureListener;
            return this;
        }

        public Builder setBackground(int rid) {
            this.bgRes = rid;
            return this;
        }

        /**
         * Each call creates a new dialog that shares this builder's listeners and does not show
         * it.
         */
        public YesnoDialog build() {
            return new YesnoDialog(this);
        }

        /**
         * Convenience for build() followed by show(); the dialog is returned so the caller can
         * dismiss or update it.
         */
        public YesnoDialog show() {
            YesnoDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

}
