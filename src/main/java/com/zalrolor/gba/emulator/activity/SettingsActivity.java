/*
 * Settings screen that shows one page at a time from a fixed table of eleven fragments, each with
 * a title and an optional horizontal menu supplied by the fragment. selectPage swaps the fragment
 * in and pushes the page it leaves onto fragmentStack, except when going home, which clears the
 * stack. Back pops that stack before leaving the screen. The stack and current page are saved as
 * positions and rebuilt on recreation. When opened with a gameFileName, keys reported through
 * addChangedSetting are returned as the result on exit.
 */
package com.zalrolor.gba.emulator.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.adapter.BaseRecyclerAdapter;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.bean.FragmentBean;
import com.zalrolor.gba.emulator.fragment.BaseSettingsFragment;
import com.zalrolor.gba.emulator.fragment.SettingCartFeaturesFragment;
import com.zalrolor.gba.emulator.fragment.SettingVkeypadFragment;
import com.zalrolor.gba.emulator.fragment.SettingsAboutFragment;
import com.zalrolor.gba.emulator.fragment.SettingsAdvancedFragment;
import com.zalrolor.gba.emulator.fragment.SettingsAudioFragment;
import com.zalrolor.gba.emulator.fragment.SettingsHomeFragment;
import com.zalrolor.gba.emulator.fragment.SettingsInputFragment;
import com.zalrolor.gba.emulator.fragment.SettingsLayoutsFragment;
import com.zalrolor.gba.emulator.fragment.SettingsMappingsFragment;
import com.zalrolor.gba.emulator.fragment.SettingsMiscFragment;
import com.zalrolor.gba.emulator.fragment.SettingsVideoFragment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Stack;

public class SettingsActivity extends BaseActivity {
    public static final int PAGE_HOME = 0;

    private TextView tvTitle;
    private RecyclerView rvMenu;

    private final Stack<FragmentBean> fragmentStack = new Stack<>();
    private int curPage = -1;
    /**
     * Replaced with a new point in screen coordinates on every touch that reaches the activity, so
     * a point handed out earlier keeps its value.
     */
    private PointF touchPoint = new PointF();

    /**
     * A page's position must equal its index here, since selectPage and state restoring look pages
     * up by position.
     */
    private final FragmentBean[] fragments = new FragmentBean[]{
            new FragmentBean(0, R.string.settings, new SettingsHomeFragment()),
            new FragmentBean(1, R.string.settings_video, new SettingsVideoFragment()),
            new FragmentBean(2, R.string.settings_audio, new SettingsAudioFragment()),
            new FragmentBean(3, R.string.settings_input, new SettingsInputFragment()),
            new FragmentBean(4, R.string.settings_layouts, new SettingsLayoutsFragment()),
            new FragmentBean(5, R.string.settings_misc, new SettingsMiscFragment()),
            new FragmentBean(6, R.string.settings_advanced, new SettingsAdvancedFragment()),
            new FragmentBean(7, R.string.settings_about, new SettingsAboutFragment()),
            new FragmentBean(8, R.string.vkeypad_settings, new SettingVkeypadFragment()),
            new FragmentBean(9, R.string.cart_features, new SettingCartFeaturesFragment()),
            new FragmentBean(10, R.string.keymapping_profiles, new SettingsMappingsFragment()),
    };

    public String gameFileName = null;
    /**
     * A set, so a key reported several times is returned once.
     */
    private final HashSet<String> changedSettings = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_settings);

        this.tvTitle = this.findViewById(R.id.tv_title);
        this.rvMenu = this.findViewById(R.id.rv_menu);

        Intent intent = this.getIntent();
        // Null when the extra is absent; then no result is returned on leaving.
        this.gameFileName = intent.getStringExtra("gameFileName");

        // 设置RecyclerView为横向布局
        this.rvMenu.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        this.findViewById(R.id.btn_back).setOnClickListener(v -> this.onBackPressed());

        // The framework also calls onRestoreInstanceState after onStart. That second pass rebuilds
        // the same stack, and the same-page check in selectPage makes its page switch a no-op.
        if (savedInstanceState != null) {
            // 系统回收App 重建
            this.onRestoreInstanceState(savedInstanceState);
        } else {
            // 正常加载
            this.selectPage(PAGE_HOME, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Positions are stored bottom to top, and restoring pushes them in that order, so the top
        // is kept. For example, home then video beneath page 8 saves {0, 1}.
        int[] data = new int[this.fragmentStack.size()];
        for (int i = 0; i < this.fragmentStack.size(); i++) {
            data[i] = this.fragmentStack.get(i).position;
        }
        outState.putIntArray("fragmentStack", data);
        outState.putInt("curPage", this.curPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int[] data = savedInstanceState.getIntArray("fragmentStack");
        if (data != null) {
            // 还原历史记录
            this.fragmentStack.clear();
            for (int pos : data) {
                this.fragmentStack.push(this.fragments[pos]);
            }
        }
        // Falls back to the home page if the key is missing.
        int pos = savedInstanceState.getInt("curPage", 0);
        this.selectPage(pos, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.touchPoint = new PointF(ev.getRawX(), ev.getRawY());
        return super.dispatchTouchEvent(ev);
    }

    public PointF getTouchPoint() {
        return touchPoint;
    }

    public void selectPage(int position) {
        // Public navigation records the page it leaves.
        this.selectPage(position, true);
    }

    private void selectPage(int position, boolean isRecord) {
        // Selecting the page already shown does nothing, so no page is pushed twice.
        if (this.curPage == position) {
            return;
        }
        FragmentBean fragmentBean = this.fragments[position];
        // Home resets the history. Other pages push curPage before it changes, and onCreate has
        // already set it to a real page.
        if (position == PAGE_HOME) {
            // 清空历史记录
            this.fragmentStack.clear();
        } else {
            // 压入历史记录
            if (isRecord) {
                this.fragmentStack.push(this.fragments[this.curPage]);
            }
        }
        this.tvTitle.setText(fragmentBean.titleResId); // 设置标题
        // 子设置绑定菜单适配器
        BaseRecyclerAdapter<?> adapter = null;
        // Only a BaseSettingsFragment supplies a menu; for any other fragment the null adapter
        // empties the menu list.
        if (fragmentBean.fragment instanceof BaseSettingsFragment) {
            adapter = ((BaseSettingsFragment) fragmentBean.fragment).getMenuItemAdapter(this.mContext);
        }
        this.setMenuAdapter(adapter);
        // 加载内容
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragmentBean.fragment)
                .commitAllowingStateLoss();
        // The swap above uses commitAllowingStateLoss, so it happens even after state was saved,
        // at the risk of being lost on recreation. curPage is updated last, after the push has
        // used the old page.
        this.curPage = position;
    }

    private void setMenuAdapter(BaseRecyclerAdapter<?> adapter) {
        this.rvMenu.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // 有历史记录
        if (!this.fragmentStack.isEmpty()) {
            FragmentBean fragmentBean = this.fragmentStack.pop();
            // Going back pops without recording, so the page left is not pushed again.
            this.selectPage(fragmentBean.position, false);
            return;
        }
        // 退出页面时，返回已修改的设置项
        if (this.gameFileName != null && !this.changedSettings.isEmpty()) {
            Intent data = new Intent();
            data.putExtra("changedSettings", this.changedSettings.toArray(new String[0]));
            // The result is set before super.onBackPressed so it is in place when the activity
            // finishes.
            this.setResult(Activity.RESULT_OK, data);
        }
        super.onBackPressed();
    }

    public void addChangedSetting(String... key) {
        // Duplicate keys collapse in the set.
        Collections.addAll(this.changedSettings, key);
    }
}
