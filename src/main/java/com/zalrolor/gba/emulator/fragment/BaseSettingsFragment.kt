/*
 * Builds the list screen that settings fragments share. When the view is created, it makes a
 * full-size vertical RecyclerView in code and sets it as the content. It then takes the rows from
 * the subclass's createContentAdapter and registers the fragment as the click listener. Subclasses
 * supply the rows and handle taps in onItemClick, where the position identifies the row.
 */
package com.zalrolor.gba.emulator.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter
import com.caltedex.tools.top.component.interfaces.OnItemClickListener
import com.zalrolor.gba.emulator.activity.SettingsActivity
import com.zalrolor.gba.emulator.adapter.MyMenuItemAdapter
import com.zalrolor.gba.emulator.base.BaseFragment

abstract class BaseSettingsFragment<T : Any> : BaseFragment<SettingsActivity>(), OnItemClickListener<T> {

    override fun onCreateView(savedInstanceState: Bundle?) {
        val recyclerView = createRecyclerView()
        setContentView(recyclerView)
        val adapter = createContentAdapter()
        // Taps reach the subclass's onItemClick only because the fragment itself is registered as
        // the listener here.
        adapter.setOnItemClickListener(this)
        recyclerView.adapter = adapter
    }

    private fun createRecyclerView(): RecyclerView {
        val recyclerView = RecyclerView(mActivity)
        recyclerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        // Overscroll glow and the scrollbar are turned off, so short lists look static.
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.isVerticalScrollBarEnabled = false
        return recyclerView
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    open fun getMenuItemAdapter(context: Context): MyMenuItemAdapter? {
        return null
    }

    protected abstract fun createContentAdapter(): BaseRecyclerAdapter<T>

}
