/*
 * On-screen gamepad layout stored under a directory name, with icon layouts and a viewport for
 * both portrait and landscape plus an icon file path for each key type. The viewport getters
 * supply defaults when no viewport is stored.
 */
package com.zalrolor.gba.emulator.bean;

import android.graphics.RectF;

import com.zalrolor.gba.emulator.interfaces.LabelTextInterface;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import java.util.LinkedHashMap;
import java.util.List;

public class LocalPadConfig implements LabelTextInterface {
	public String name;
	public final String directoryName;
	public final RectF portraitViewport;
	public final RectF landscapeViewport;
	public List<PadIconConfig> portraitConfigList;
	public List<PadIconConfig> landscapeConfigList;
	public LinkedHashMap<PadKeyType, String> iconPathMap;

	public LocalPadConfig(String name,
	               String directoryName,
	               RectF portraitViewport,
	               RectF landscapeViewport,
	               List<PadIconConfig> portraitIconList,
	               List<PadIconConfig> landscapeIconList,
	               LinkedHashMap<PadKeyType, String> iconPathMap) {
		this.name = name;
		this.directoryName = directoryName;
		this.portraitViewport = portraitViewport;
		this.landscapeViewport = landscapeViewport;
		this.portraitConfigList = portraitIconList;
		this.landscapeConfigList = landscapeIconList;
		// A null map becomes an empty LinkedHashMap, so the field starts non-null and keeps
		// insertion order.
		this.iconPathMap = iconPathMap != null ? iconPathMap : new LinkedHashMap<>();
	}

	@Override
	public String getLabelText() {
		return name;
	}

	public RectF getLandscapeViewport() {
		// The default is the unit rectangle (0,0,1,1), and a new RectF is built on each call.
		return landscapeViewport != null ? landscapeViewport : new RectF(0, 0, 1, 1);
	}

	/**
	 * 获取竖屏模式下的视口，未配置时按240x160的比例填满宽度
	 * @return 竖屏模式下的视口
	 */
	public RectF getPortraitViewport(int gameWidth, int gameHeight) {
		// The cast on gameWidth makes the whole expression float math. Example: 1080x1920 gives
		// 1080 * 160 / 240 / 1920 = 0.375 as the bottom; a gameHeight of 0 yields an infinite
		// bottom instead of an exception.
		return portraitViewport != null
				? portraitViewport
				: new RectF(0, 0, 1, (float) gameWidth * 160 / 240 / gameHeight);
	}
}
