/*
 * A settings submenu row: a title resource, description text, an optional switch state and an
 * enabled flag.
 */
package com.zalrolor.gba.emulator.bean;

import com.caltedex.tools.top.component.utils.AppContext;

/**
 * 备注：子菜单设置项
 */

public class SubSettingItem {

    public final int titleResId; // 标题资源
    public String descText = ""; // 说明文字
    public Boolean checked = null; // 是否选中，null 就不显示 Switch
    public boolean enable = true;

    public SubSettingItem(int titleResId, int descResId, Boolean checked) {
        this.titleResId = titleResId;
        // Resource id 0 keeps the empty description; any other id is resolved to text at once
        // through the app context.
        if (descResId != 0) {
            this.descText = AppContext.getContext().getString(descResId);
        }
        this.checked = checked;
    }

    public SubSettingItem(int titleResId, String descText) {
        this.titleResId = titleResId;
        this.descText = descText;
    }

    public SubSettingItem(int titleResId) {
        // Gives no description and a null checked, so no switch is shown.
        this(titleResId, 0);
    }

    public SubSettingItem(int titleResId, int descResId) {
        this(titleResId, descResId, null);
    }

    public SubSettingItem setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

}
