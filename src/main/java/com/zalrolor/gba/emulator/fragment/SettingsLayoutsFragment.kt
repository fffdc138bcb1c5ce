/*
 * Manages the list of virtual pad layout profiles: choosing the active one, adding, renaming,
 * opening one in the layout editor and deleting. The list adapter and a title-bar menu (add,
 * delete, edit) share mCurSelectedConfig, which mirrors AppSettings.layoutConfigName, while a
 * long-press popup acts on mCurTouchConfig instead. One edit dialog serves both add and rename,
 * told apart by isAddConfig, and one confirm dialog deletes mNeedDeleConfig. Changes to the
 * selection or to the stored profiles call addChangedSetting, which tells the activity that
 * layouts and the viewport changed.
 */
package com.zalrolor.gba.emulator.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.caltedex.tools.top.component.interfaces.OnItemClickListener
import com.caltedex.tools.top.component.interfaces.OnItemLongClickListener
import com.caltedex.tools.top.component.toast.ToastUtils
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.activity.LayoutEditActivity
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter
import com.zalrolor.gba.emulator.adapter.RadioButtonAdapter
import com.zalrolor.gba.emulator.bean.LocalPadConfig
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.dialog.EditTextDialog
import com.zalrolor.gba.emulator.dialog.MyMenuPopupWindow
import com.zalrolor.gba.emulator.dialog.YesnoDialog
import com.zalrolor.gba.emulator.interfaces.OnEditTextSureListener
import com.zalrolor.gba.emulator.interfaces.OnMyMenuClickListener
import com.zalrolor.gba.emulator.settings.AppSettings
import com.zalrolor.gba.emulator.utils.FileUtils
import com.zalrolor.gba.emulator.utils.PadUtils

class SettingsLayoutsFragment : BaseSettingsFragment<LocalPadConfig>(), OnItemLongClickListener<LocalPadConfig> {
	/**
	 * Loaded from storage once; later adds and removals go through the adapter, not this list.
	 */
	private val mLocalPadConfigList: List<LocalPadConfig> by lazy {
		PadUtils.loadLayoutsSettings(baseActivity)
	}
	private val mMenuItemAdapter: MyMenuItemAdapter by lazy {
		// Menu positions follow MENU_ITEM_ADD, MENU_ITEM_DELETE and MENU_ITEM_EDIT. Delete starts
		// disabled until the selection is known.
		val adapter = MyMenuItemAdapter(
			baseActivity, arrayOf(
				MyMenuItem(0, R.drawable.ic_add),
				MyMenuItem(0, R.drawable.ic_delete).setEnable(false),
				MyMenuItem(0, R.drawable.ic_edit)
			), R.layout.listitem_my_menu_titlebar
		)
		adapter.setOnItemClickListener(onMenuItemClick)
		adapter
	}
	internal val mLocalPadConfigAdapter: RadioButtonAdapter<LocalPadConfig> by lazy {
		val adapter: RadioButtonAdapter<LocalPadConfig> = RadioButtonAdapter(baseActivity, mLocalPadConfigList, R.layout.listitem_local_pad_config)
		// index of the configured layout, falling back to the first one
		var selectedPosition = 0
		for (i in mLocalPadConfigList.indices) {
			if (mLocalPadConfigList[i].directoryName == AppSettings.layoutConfigName) {
				selectedPosition = i
				break
			}
		}
		// The selection side effects happen here on first use. The current config is set, and
		// delete is enabled only when the selection is not the first entry, which stays
		// undeletable.
		mCurSelectedConfig = mLocalPadConfigList[selectedPosition]
		adapter.setSelectedPosition(selectedPosition)
		adapter.setOnItemLongClickListener(this@SettingsLayoutsFragment)
		getMenuItemAdapter(baseActivity).setItemEnable(MENU_ITEM_DELETE, selectedPosition != 0)
		adapter
	}
	private val editTextDialog: EditTextDialog by lazy {
		val dialog = EditTextDialog(
			baseActivity
		)
		dialog.setOnEditSureListener(object : OnEditTextSureListener{
			override fun onSure(dialog: Dialog, name: String) {
				// Checks for an exact, case-sensitive match against every listed name. On a
				// duplicate the dialog stays open so the user can retype; keeping the current name
				// during a rename also counts as a duplicate.
				if (hasConfigName(name)) {
					ToastUtils.toast(R.string.profile_name_duplicated)
					return
				}
				dialog.dismiss()
				if (isAddConfig) {
					// The directory name is the current time in milliseconds, so it is separate
					// from the display name and stays fixed across renames.
					val config = PadUtils.createDefaultLocalPadConfig(
						name, System.currentTimeMillis().toString()
					)
					mCurSelectedConfig = config
					getMenuItemAdapter(mActivity).setItemEnable(MENU_ITEM_DELETE, true)
					AppSettings.layoutConfigName = config.directoryName
					addChangedSetting()
					mLocalPadConfigAdapter.add(config)
					// The new config is appended, so selecting size - 1 selects it.
					mLocalPadConfigAdapter.setSelectedPosition(mLocalPadConfigAdapter.size() - 1)
					PadUtils.saveLocalPadConfig(config)
					// then go to the Layouts
					toLayoutEditActivity(config)
				} else {
					// Rename path: mCurTouchConfig was set by the long-press that opened the
					// popup.
					mCurTouchConfig!!.name = name
					mLocalPadConfigAdapter.notifyItemsChanged(mCurTouchConfig)
					// The folder's copy is renamed, since the editor may have saved it since the
					// list was loaded.
					PadUtils.saveLocalPadConfig(
						PadUtils.loadLayoutConfig(mActivity, mCurTouchConfig!!.directoryName)
							.also { it.name = name }
					)
				}
			}
		})
		dialog
	}
	private val confirmDeleDialog: YesnoDialog by lazy {
		val dialog = YesnoDialog.Builder(baseActivity).setIcon(R.drawable.ic_warning)
			.setTitle(R.string.profile_delete).setSureBtnText(R.string.delete).build()
		dialog.setOnSureListener{
			// Removal shifts positions, so the selection is restored afterwards. If another config
			// stayed selected, it is reselected by object; if the deleted one was the active
			// layout, the selection resets to the first entry and that choice is persisted.
			mLocalPadConfigAdapter.remove(mNeedDeleConfig)
			PadUtils.deleteLocalPadConfig(mNeedDeleConfig)
			if (mCurSelectedConfig == mNeedDeleConfig) {
				getMenuItemAdapter(mActivity).setItemEnable(MENU_ITEM_DELETE, false)
				mLocalPadConfigAdapter.setSelectedPosition(0)
				mCurSelectedConfig = mLocalPadConfigAdapter.get(0)
				addChangedSetting()
				AppSettings.layoutConfigName = mCurSelectedConfig!!.directoryName
			} else {
				mLocalPadConfigAdapter.setSelectedData(mCurSelectedConfig)
			}
		}
		dialog
	}
	private val layoutMenuPopup: MyMenuPopupWindow by lazy {
		val window = MyMenuPopupWindow(
			baseActivity,
			arrayOf(
				MyMenuItem(R.string.rename_profile),
				MyMenuItem(R.string.edit_profile),
				MyMenuItem(R.string.delete_profile)
			),
			true
		)
		window.setOnMenuClickListener(onPopItemClick)
		window
	}
	private val onMenuItemClick =
		OnItemClickListener<MyMenuItem> { _, position ->
			when (position) {
				MENU_ITEM_ADD -> {
					// The flag must be set before show, because the dialog's sure handler reads it
					// to choose add over rename.
					isAddConfig = true
					editTextDialog.setTitle(mActivity.getString(R.string.new_profile))
					editTextDialog.setDefault(genUniqueName(mActivity.getString(R.string.profile_name_default)))
					editTextDialog.show()
				}

				MENU_ITEM_EDIT -> toLayoutEditActivity(mCurSelectedConfig)
				MENU_ITEM_DELETE -> showConfirmDeleDialog(mCurSelectedConfig)
			}
		}
	private var isAddConfig = false
	private var mCurSelectedConfig: LocalPadConfig? = null
	private var mCurTouchConfig: LocalPadConfig? = null
	private var mNeedDeleConfig: LocalPadConfig? = null
	/**
	 * Popup actions target the long-pressed config, which may differ from the selected one.
	 */
	private val onPopItemClick = OnMyMenuClickListener { position, _ ->
		when (position) {
			POP_ITEM_RENAME -> {
				isAddConfig = false
				editTextDialog.setTitle(mActivity.getString(R.string.rename_profile))
				editTextDialog.setDefault(mCurTouchConfig!!.name)
				editTextDialog.show()
			}

			POP_ITEM_EDIT -> toLayoutEditActivity(mCurTouchConfig)
			POP_ITEM_DELETE -> showConfirmDeleDialog(mCurTouchConfig)
		}
	}

	override fun createContentAdapter(): BaseRecyclerAdapter<LocalPadConfig> {
		return mLocalPadConfigAdapter
	}

	override fun getMenuItemAdapter(context: Context): MyMenuItemAdapter {
		return mMenuItemAdapter
	}

	override fun onItemClick(data: LocalPadConfig, position: Int) {
		// Position 0 is the first, undeletable layout, so tapping it disables delete.
		mMenuItemAdapter.setItemEnable(MENU_ITEM_DELETE, position != 0)
		AppSettings.layoutConfigName = data.directoryName
		addChangedSetting()
		mLocalPadConfigAdapter.setSelectedPosition(position)
		mCurSelectedConfig = data
	}

	override fun onItemLongClick(data: LocalPadConfig, position: Int): Boolean {
		mCurTouchConfig = data
		showLayoutMenuPopup()
		return false
	}

	private fun showConfirmDeleDialog(config: LocalPadConfig?) {
		if (config == null) return
		mNeedDeleConfig = config
		confirmDeleDialog.setContent(
			mActivity.getString(
				R.string.profile_delete_confirm, config.name
			)
		)
		confirmDeleDialog.show()
	}

	private fun showLayoutMenuPopup() {
		val touchConfig: LocalPadConfig = mCurTouchConfig ?: return
		// Rename and delete are greyed out for the config whose directory is named default; edit
		// stays available. The popup opens at the last touch point reported by the activity.
		val enable = touchConfig.directoryName != "default"
		layoutMenuPopup.setItemEnable(POP_ITEM_RENAME, enable)
		layoutMenuPopup.setItemEnable(POP_ITEM_DELETE, enable)
		val point = mActivity.getTouchPoint()
		layoutMenuPopup.showAtLocation(
			mLocalPadConfigAdapter.getRecyclerView(), Gravity.NO_GRAVITY,
			point.x.toInt(), point.y.toInt()
		)
	}

	fun toLayoutEditActivity(config: LocalPadConfig?) {
		if (config == null) return
		addChangedSetting()
		val intent = Intent(
			mActivity, LayoutEditActivity::class.java
		)
		// The editor is given only the directory name, under the configDirectoryName extra.
		intent.putExtra("configDirectoryName", config.directoryName)
		mActivity.startActivity(intent)
	}

	fun addChangedSetting() {
		// Both keys are reported for any layout change.
		mActivity.addChangedSetting(
			"layoutConfigs", "viewport"
		)
	}

	private fun genUniqueName(name: String): String {
		val nameSet = HashSet<String>()
		// Names come from the adapter's current data, so newly added or renamed profiles are
		// included.
		for (config in mLocalPadConfigAdapter.getOriginDataList()) {
			nameSet.add(config.name)
		}
		return FileUtils.genUniqueName(name, nameSet)
	}

	fun hasConfigName(name: String): Boolean {
		val configList: List<LocalPadConfig> = mLocalPadConfigAdapter.getOriginDataList()
		for (config in configList) {
			if (config.name == name) return true
		}
		return false
	}

	companion object {
		private const val MENU_ITEM_ADD = 0
		private const val MENU_ITEM_DELETE = 1
		private const val MENU_ITEM_EDIT = 2
		private const val POP_ITEM_RENAME = 0
		private const val POP_ITEM_EDIT = 1
		private const val POP_ITEM_DELETE = 2
	}
}
