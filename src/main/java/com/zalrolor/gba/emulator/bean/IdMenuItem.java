/*
 * Menu item that adds a caller-chosen integer id to the label resolved by MyMenuItem.
 */
package com.zalrolor.gba.emulator.bean;

public class IdMenuItem extends MyMenuItem {
	public final int id;

	public IdMenuItem(int id, int labelRes) {
		super(labelRes);
		this.id = id;
	}
}
