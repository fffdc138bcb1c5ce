/*
 * Menu entry with a display label, an icon resource and an enabled flag; the label is resolved to
 * a string at construction.
 */
package com.zalrolor.gba.emulator.bean;

import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.interfaces.LabelTextInterface;

public class MyMenuItem implements LabelTextInterface {
	public String label = "";
	public int icon = 0;
	public boolean enable = true;

	public MyMenuItem(int labelRes, int iconRes) {
		// Both 0 and -1 mean no label and leave an empty string; any other id is looked up at
		// once, so an unknown resource id throws here.
		label = (labelRes != 0 && labelRes != -1)
				? AppContext.getContext().getString(labelRes) : "";
		icon = iconRes;
	}

	public MyMenuItem(int labelRes) {
		this(labelRes, 0);
	}

	public MyMenuItem(String label) {
		// Null becomes an empty string, so label starts non-null, and icon stays 0.
		this.label = label != null ? label : "";
	}

	public MyMenuItem setEnable(boolean enable) {
		// Returns this so the call can be chained after a constructor.
		this.enable = enable;
		return this;
	}

	@Override
	public String getLabelText() {
		return label;
	}
}
