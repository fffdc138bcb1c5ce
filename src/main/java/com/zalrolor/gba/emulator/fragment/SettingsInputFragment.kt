/*
 * Builds the input settings page as five fixed rows and reacts to taps by row index: it opens the
 * key mapping editor, switches the host activity to another page, or toggles the virtual keypad.
 * The toggle writes AppSettings, greys out the dependent vkeypad settings row to match, and
 * reports the change key to the activity.
 */
package com.zalrolor.gba.emulator.fragment

import android.content.Intent
import android.content.pm.PackageManager

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.KeymappingActivity
import com.zalrolor.gba.emulator.adapter.SubSettingsAdapter
import com.zalrolor.gba.emulator.bean.SubSettingItem
import com.zalrolor.gba.emulator.settings.AppSettings

class SettingsInputFragment : BaseSettingsFragment<SubSettingItem>() {
	/**
	 * The row order in this array must match the ITEM_ constants, because onItemClick dispatches
	 * by position alone. The vkeypad settings row starts enabled exactly when the virtual keypad
	 * is on.
	 */
	private val mAdapter: SubSettingsAdapter by lazy {
		val isVkeypadEnable = AppSettings.isVkeypadEnable
		SubSettingsAdapter(
			baseActivity, arrayOf(SubSettingItem(R.string.key_mappings, R.string.key_mappings_summary),
			SubSettingItem(R.string.keymapping_profiles, R.string.keymapping_profiles_summary),
			SubSettingItem(
				R.string.enable_vkeypad, multitouchType, isVkeypadEnable
			),
			SubSettingItem(R.string.vkeypad_settings, R.string.vkeypad_settings_summary).setEnable(
				isVkeypadEnable
			),
			SubSettingItem(R.string.cart_features, R.string.cart_features_summary))
		)
	}

	override fun createContentAdapter(): BaseRecyclerAdapter<SubSettingItem> {
		return mAdapter
	}

	override fun onItemClick(data: SubSettingItem, position: Int) {
		when (position) {
			ITEM_KEY_MAPPINGS -> toKeymappingActivity()
			ITEM_KEYMAPPING_PROFILES -> mActivity.selectPage(10)
			ITEM_ENABLE_VKEYPAD -> {
				// Flips the stored flag, so true becomes false. It then disables the vkeypad
				// settings row, which keeps those settings closed while the keypad is off.
				val enableVkeypad = !AppSettings.isVkeypadEnable
				AppSettings.isVkeypadEnable = enableVkeypad
				// Touch Device Settings
				mAdapter.setItemEnable(ITEM_VKEYPAD_SETTINGS, enableVkeypad)
				mActivity.addChangedSetting("vkeypadEnable")
			}

			ITEM_VKEYPAD_SETTINGS -> mActivity.selectPage(8)
			ITEM_CART_FEATURES -> mActivity.selectPage(9)
		}
	}

	/**
	 * Picks the summary text for the enable row: distinct multitouch gives full support, plain
	 * multitouch gives partial support, and neither gives unsupported.
	 */
	private val multitouchType: Int
		get() {
			val pm = baseActivity.packageManager
			if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
				return if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
					R.string.multitouch_partial_support
				} else {
					R.string.multitouch_unsupported
				}
			}
			return R.string.multitouch_full_support
		}

	private fun toKeymappingActivity() {
		// Records the change before leaving, then passes the configured key mapping name to the
		// editor under the configDirectoryName extra.
		mActivity.addChangedSetting("keymapping")
		val intent = Intent(mActivity, KeymappingActivity::class.java)
		intent.putExtra(
			"configDirectoryName",
			AppSettings.keyMappingConfigName
		)
		mActivity.startActivity(intent)
	}

	companion object {
		// Keymapping
		private const val ITEM_KEY_MAPPINGS = 0
		private const val ITEM_KEYMAPPING_PROFILES = 1

		// Touch Device Settings
		private const val ITEM_ENABLE_VKEYPAD = 2
		private const val ITEM_VKEYPAD_SETTINGS = 3

		// Cart Feature
		private const val ITEM_CART_FEATURES = 4
	}
}
