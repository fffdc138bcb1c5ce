/*
 * Lists the virtual gamepad keys, each row showing its icon and name. Icons come from
 * PadUtils.getIcon, using the icon cache and path map the caller passes in and shares. Each icon
 * is drawn at 70% of its default size. It sits inside a container whose width is fixed in the
 * constructor, so every row's label starts at the same x.
 */
package com.zalrolor.gba.emulator.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SizeF;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.caltedex.tools.top.component.adapter.RecyclerViewHolder;
import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.utils.PadUtils;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PadControlAdapter extends BaseRecyclerAdapter<PadIconConfig> {

	/**
	 * Computed once in the constructor from the largest default icon edge, and used as the
	 * container width in every row.
	 */
	private int maxIconSize = 0;
	private final HashMap<PadKeyType, Bitmap> iconCache;
	private final LinkedHashMap<PadKeyType, String> iconPathMap;


	public PadControlAdapter(Context context, HashMap<PadKeyType, Bitmap> iconCache, LinkedHashMap<PadKeyType, String> iconPathMap) {
		super(context, R.layout.listitem_pad_control);
		this.iconCache = iconCache;
		this.iconPathMap = iconPathMap;

		float maxDef = 0;
		for (SizeF sizeF : VirtualGamePadConfigs.ICON_DEF_SIZE.values()) {  //取默认ICON的最大边长
			float len = Math.max(sizeF.getWidth(), sizeF.getHeight());
			if (len > maxDef) {
				maxDef = len;
			}
		}
		// The container is 70% of the largest default edge, turned into pixels, plus 16 dp. For
		// example, a 60 dp largest edge gives the pixel size of 42 dp plus 16 dp.
		maxIconSize = (int) (PadUtils.dp2px(context, maxDef) * 0.7f) + DimensionUtils.dp2px(context, 16f);
	}


	@Override
	protected void onBindData(RecyclerViewHolder holder, PadIconConfig iconConfig, int position) {
		RelativeLayout rl_icon = holder.findViewById(R.id.rl_icon);
		ImageView iv_icon = holder.findViewById(R.id.iv_icon);
		TextView tv_name = holder.findViewById(R.id.tv_name);

		ViewGroup.LayoutParams layoutParams = rl_icon.getLayoutParams();
		// Only the width is fixed; the height is left to the layout.
		layoutParams.width = maxIconSize;
		rl_icon.setLayoutParams(layoutParams);

		Bitmap bitmap = PadUtils.getIcon(mContext, iconConfig, iconCache, iconPathMap).bitmap;

		// ICON_DEF_SIZE must hold an entry for every key type in the list, because the size is
		// used with no null check.
		SizeF sizeF = VirtualGamePadConfigs.ICON_DEF_SIZE.get(iconConfig.type);
		float width = PadUtils.dp2px(mContext, sizeF.getWidth());  //默认ICON大小（像素）
		float height = PadUtils.dp2px(mContext, sizeF.getHeight());

		ViewGroup.LayoutParams iconLayoutParams = iv_icon.getLayoutParams();
		// Uses the same 0.7 factor as maxIconSize, so even the largest icon fits the container
		// with 16 dp to spare.
		iconLayoutParams.width = (int) (width * 0.7f);
		iconLayoutParams.height = (int) (height * 0.7f);
		iv_icon.setLayoutParams(iconLayoutParams);

		iv_icon.setImageBitmap(bitmap);
		tv_name.setText(iconConfig.type.getNameRes());
	}

}
