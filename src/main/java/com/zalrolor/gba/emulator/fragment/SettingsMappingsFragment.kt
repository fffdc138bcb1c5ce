/*
 * Shows the saved key-mapping profiles as a radio list and lets the user pick the active one, add
 * one, rename, edit or delete them. The profile list is loaded once, and the adapter's selected
 * row mirrors AppSettings.keyMappingConfigName. The titlebar menu acts on the selected profile
 * (mCurSelectedConfig), while the long-press popup acts on the pressed one (mCurTouchConfig).
 * Adding and renaming share one text dialog, and isAddConfig, set just before the dialog is shown,
 * tells them apart. Switching the active profile, deleting it, adding a profile and opening the
 * editor all call addChangedSetting so the host activity records a "keymapping" change.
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
import com.zalrolor.gba.emulator.activity.KeymappingActivity
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter
import com.zalrolor.gba.emulator.adapter.RadioButtonAdapter
import com.zalrolor.gba.emulator.bean.KeyMappingConfig
import com.zalrolor.gba.emulator.bean.MyMenuItem
import com.zalrolor.gba.emulator.dialog.EditTextDialog
import com.zalrolor.gba.emulator.dialog.MyMenuPopupWindow
import com.zalrolor.gba.emulator.dialog.YesnoDialog
import com.zalrolor.gba.emulator.interfaces.OnEditTextSureListener
import com.zalrolor.gba.emulator.interfaces.OnMyMenuClickListener
import com.zalrolor.gba.emulator.settings.AppSettings
import com.zalrolor.gba.emulator.utils.FileUtils
import com.zalrolor.gba.emulator.utils.KeymappingUtils

class SettingsMappingsFragment : BaseSettingsFragment<KeyMappingConfig>(),
    OnItemLongClickListener<KeyMappingConfig> {
    /**
     * Titlebar icons in add, delete, edit order, matching MENU_ITEM_ADD, MENU_ITEM_DELETE and
     * MENU_ITEM_EDIT; delete starts disabled until the content adapter's setup enables it for a
     * non-first selection.
     */
    private val mMenuItemAdapter: MyMenuItemAdapter by lazy {
        MyMenuItemAdapter(
            baseActivity,
            arrayOf<MyMenuItem?>(
                MyMenuItem(0, R.drawable.ic_add),
                MyMenuItem(0, R.drawable.ic_delete).setEnable(false),
                MyMenuItem(0, R.drawable.ic_edit)
            ), R.layout.listitem_my_menu_titlebar
        ).apply { setOnItemClickListener(this@SettingsMappingsFragment.onMenuItemClick) }
    }
    /**
     * Loaded on first access only; later adds and removes go through the adapter, not through this
     * list.
     */
    private val mKeyMappingConfigList: List<KeyMappingConfig> by lazy {
        KeymappingUtils.loadKeymappingSettings(
            baseActivity
        )
    }
    /**
     * Building this adapter also sets mCurSelectedConfig and the delete icon's state, so both are
     * only valid once the adapter has been requested.
     */
    private val mKeyMappingConfigAdapter: RadioButtonAdapter<KeyMappingConfig> by lazy {
        RadioButtonAdapter<KeyMappingConfig>(baseActivity, mKeyMappingConfigList, R.layout.listitem_local_pad_config)
            .apply {
                // Falls back to the first config when the saved one is not found
                val selectedPosition = mKeyMappingConfigList.indexOfFirst { config: KeyMappingConfig ->
                    config.directoryName == AppSettings.keyMappingConfigName
                }.let { if (it < 0) 0 else it }
                // Reading the list at selectedPosition requires at least one loaded config.
                // Example: if the saved name matches the third config, the position is 2 and
                // delete is enabled; if nothing matches, -1 becomes 0 and delete is disabled.
                mCurSelectedConfig = mKeyMappingConfigList[selectedPosition]
                setSelectedPosition(selectedPosition)
                setOnItemLongClickListener(this@SettingsMappingsFragment)
                // The first config cannot be deleted
                getMenuItemAdapter(baseActivity).setItemEnable(MENU_ITEM_DELETE, selectedPosition != 0)
            }
    }
    /**
     * The active profile; null only until the content adapter is first built.
     */
    private var mCurSelectedConfig: KeyMappingConfig? = null
    /**
     * Picks the branch in the dialog's onSure: true for the titlebar add, false for the popup
     * rename.
     */
    private var isAddConfig = false
    /**
     * Profile that was last long-pressed, and the target of every popup action.
     */
    private var mCurTouchConfig: KeyMappingConfig? = null
    /**
     * Held from showing the confirm dialog until its sure button runs.
     */
    private var mNeedDeleConfig: KeyMappingConfig? = null
    private val editTextDialog: EditTextDialog by lazy {
        EditTextDialog(baseActivity).apply {
            setOnEditSureListener(object : OnEditTextSureListener {
                override fun onSure(dialog: Dialog, name: String) {
                    // The dialog stays open on a duplicate so the name can be changed. Since the
                    // check scans every listed name, renaming a profile to its own current name
                    // also counts as a duplicate.
                    if (hasConfigName(name)) {
                        ToastUtils.toast(R.string.profile_name_duplicated)
                        return
                    }
                    dialog.dismiss()
                    if (isAddConfig) {
                        // The directory name is the current time in milliseconds as text, so it
                        // differs from the display name.
                        val config = KeymappingUtils.createDefaultConfig(
                            name,
                            System.currentTimeMillis().toString()
                        )
                        mCurSelectedConfig = config
                        // A new profile is appended after row 0, so delete can always be enabled
                        // for it.
                        getMenuItemAdapter(mActivity).setItemEnable(MENU_ITEM_DELETE, true)
                        AppSettings.keyMappingConfigName = config.directoryName
                        addChangedSetting()
                        mKeyMappingConfigAdapter.add(config)
                        // size() - 1 selects the row that was just appended.
                        mKeyMappingConfigAdapter.setSelectedPosition(
                            mKeyMappingConfigAdapter.size() - 1
                        )
                        // Saved before the editor starts so KeymappingActivity can find it by
                        // directory name.
                        KeymappingUtils.saveKeymappingConfig(config)
                        toKeymappingActivity(config)
                    } else {
                        // Relies on mCurTouchConfig having been set by the long-press that opened
                        // the popup.
                        mCurTouchConfig!!.name = name
                        mKeyMappingConfigAdapter.notifyItemsChanged(mCurTouchConfig!!)
                        // The folder's copy is renamed, since the editor may have saved it since
                        // the list was loaded.
                        KeymappingUtils.saveKeymappingConfig(
                            KeymappingUtils.loadKeymappingConfig(
                                mActivity,
                                mCurTouchConfig!!.directoryName
                            ).also { it.name = name }
                        )
                    }
                }
            })
        }
    }
    private val confirmDeleDialog: YesnoDialog by lazy {
        YesnoDialog.Builder(baseActivity)
            .setIcon(R.drawable.ic_warning)
            .setTitle(R.string.profile_delete)
            .setSureBtnText(R.string.delete)
            .build()
            .apply {
                setOnSureListener {
                    // The profile is removed from the list and from storage before the selection
                    // is fixed up.
                    mKeyMappingConfigAdapter.remove(mNeedDeleConfig)
                    KeymappingUtils.deleteKeyMappingConfig(mNeedDeleConfig)
                    if (mCurSelectedConfig == mNeedDeleConfig) {
                        // Deleting the active profile falls back to row 0, which cannot be
                        // deleted, so the delete icon is turned off and the new choice is saved.
                        mMenuItemAdapter.setItemEnable(MENU_ITEM_DELETE, false)
                        mKeyMappingConfigAdapter.setSelectedPosition(0)
                        mCurSelectedConfig = mKeyMappingConfigAdapter.get(0)
                        addChangedSetting()
                        AppSettings.keyMappingConfigName = mCurSelectedConfig!!.directoryName
                    } else {
                        // Removing an earlier row shifts positions, e.g. deleting row 1 while row
                        // 3 is active moves it to row 2, so the selection is set again by data.
                        mKeyMappingConfigAdapter.setSelectedData(mCurSelectedConfig)
                    }
                }
            }
    }
    /**
     * Items in rename, edit, delete order, matching POP_ITEM_RENAME, POP_ITEM_EDIT and
     * POP_ITEM_DELETE.
     */
    private val keymappingMenuPopup: MyMenuPopupWindow by lazy {
        MyMenuPopupWindow(baseActivity, arrayOf<MyMenuItem?>(
            MyMenuItem(R.string.rename_profile),
            MyMenuItem(R.string.edit_profile),
            MyMenuItem(R.string.delete_profile)
        ), true)
            .apply { setOnMenuClickListener(this@SettingsMappingsFragment.onPopItemClick) }
    }
    /**
     * The clicked item is ignored; only its position picks the action.
     */
    private val onMenuItemClick = OnItemClickListener<MyMenuItem> { _: MyMenuItem, position: Int ->
        when (position) {
            MENU_ITEM_ADD -> {
                isAddConfig = true
                editTextDialog.setTitle(mActivity.getString(R.string.new_profile))
                // Turns the default label into a name that no listed profile already uses.
                editTextDialog.setDefault(genUniqueName(mActivity.getString(R.string.profile_name_default)))
                editTextDialog.show()
            }

            MENU_ITEM_DELETE -> showConfirmDeleDialog(mCurSelectedConfig)
            MENU_ITEM_EDIT -> toKeymappingActivity(mCurSelectedConfig)
            else -> {}
        }
    }
    /**
     * The data argument is unused; every action works on mCurTouchConfig.
     */
    private val onPopItemClick = OnMyMenuClickListener { position, data ->
        when (position) {
            POP_ITEM_DELETE -> showConfirmDeleDialog(mCurTouchConfig)
            POP_ITEM_EDIT -> toKeymappingActivity(mCurTouchConfig)
            POP_ITEM_RENAME -> {
                isAddConfig = false
                editTextDialog.setTitle(mActivity.getString(R.string.rename_profile))
                editTextDialog.setDefault(mCurTouchConfig!!.name)
                editTextDialog.show()
            }

            else -> {}
        }
    }

    /**
     * The first call builds the adapter lazily, which also runs its selection setup.
     */
    override fun createContentAdapter(): BaseRecyclerAdapter<KeyMappingConfig> {
        return mKeyMappingConfigAdapter
    }

    override fun getMenuItemAdapter(context: Context): MyMenuItemAdapter {
        return mMenuItemAdapter
    }

    /**
     * The choice is written to AppSettings at once, not when the screen closes.
     */
    override fun onItemClick(data: KeyMappingConfig, position: Int) {
        // Delete is enabled only when the clicked config is not the first.
        mMenuItemAdapter.setItemEnable(MENU_ITEM_DELETE, position != 0)
        AppSettings.keyMappingConfigName = data.directoryName
        addChangedSetting()
        mKeyMappingConfigAdapter.setSelectedPosition(position)
        mCurSelectedConfig = data
    }

    override fun onItemLongClick(data: KeyMappingConfig, position: Int): Boolean {
        mCurTouchConfig = data
        showKeymappingMenuPopup()
        return false
    }

    private fun showConfirmDeleDialog(config: KeyMappingConfig?) {
        if (config == null) {
            return
        }
        mNeedDeleConfig = config
        confirmDeleDialog.setContent(
            mActivity.getString(
                R.string.profile_delete_confirm,
                config.name
            )
        )
        confirmDeleDialog.show()
    }

    private fun showKeymappingMenuPopup() {
        // Nothing is shown unless a profile has been long-pressed.
        val touchConfig = mCurTouchConfig ?: return
        // The default config can be neither renamed nor deleted
        val enable = touchConfig.directoryName != "default"
        keymappingMenuPopup.setItemEnable(POP_ITEM_RENAME, enable)
        keymappingMenuPopup.setItemEnable(POP_ITEM_DELETE, enable)
        // The popup opens at the touch point last recorded by the host activity; with
        // Gravity.NO_GRAVITY, x and y are offsets from the window's top-left corner.
        val pt = mActivity.touchPoint
        keymappingMenuPopup.showAtLocation(
            mKeyMappingConfigAdapter.recyclerView,
            Gravity.NO_GRAVITY,
            pt.x.toInt(),
            pt.y.toInt()
        )
    }

    private fun toKeymappingActivity(config: KeyMappingConfig?) {
        if (config == null) return
        addChangedSetting()
        val intent = Intent(mActivity, KeymappingActivity::class.java)
        // Only the directory name is passed, and its extra key must match the one
        // KeymappingActivity reads.
        intent.putExtra("configDirectoryName", config.directoryName)
        mActivity.startActivity(intent)
    }

    private fun addChangedSetting() {
        mActivity.addChangedSetting("keymapping")
    }

    /**
     * Collects the display names of all listed profiles for FileUtils.genUniqueName to avoid.
     */
    private fun genUniqueName(name: String): String {
        val nameSet = HashSet<String>()
        for (config in mKeyMappingConfigAdapter.getOriginDataList()!!) nameSet.add(config.name)
        return FileUtils.genUniqueName(name, nameSet)
    }

    /**
     * A linear, exact and case-sensitive scan of the display names.
     */
    private fun hasConfigName(name: String): Boolean {
        val datas: MutableList<KeyMappingConfig>? =
            mKeyMappingConfigAdapter.getOriginDataList()
        for (config in datas!!) if (config.name == name) return true
        return false
    }

    /**
     * These values are list positions, so they must stay in step with the order of the titlebar
     * items and the popup items.
     */
    companion object {
        private const val MENU_ITEM_ADD = 0
        private const val MENU_ITEM_DELETE = 1
        private const val MENU_ITEM_EDIT = 2
        private const val POP_ITEM_RENAME = 0
        private const val POP_ITEM_EDIT = 1
        private const val POP_ITEM_DELETE = 2
    }
}
