/*
 * Immutable holder pairing a fragment with its position and the string resource id used as its
 * title.
 */
package com.zalrolor.gba.emulator.bean;

import androidx.fragment.app.Fragment;

public class FragmentBean {
	public final int position;
	public final int titleResId;
	public final Fragment fragment;

	public FragmentBean(int position, int titleRes, Fragment fragment) {
		this.position = position;
		this.titleResId = titleRes;
		this.fragment = fragment;
	}
}
