/*
 * Supplies the two pages of the dynamic tab pager: position 0 is a DynamicHotFragment and position
 * 1 is a DynamicFollowFragment wired to an internal ProgressCallback. That callback ignores the
 * code it receives. It forwards a fixed 3 to the listener set through setPageListener, if one is
 * set.
 */
package com.cysavo.smeeth.logic.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cysavo.smeeth.logic.listener.ProgressCallback;
import com.cysavo.smeeth.ui.dynamic.DynamicFollowFragment;
import com.cysavo.smeeth.ui.dynamic.DynamicHotFragment;

/**
 * 功能：動態 Tab 分頁轉換
 */
public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * 追蹤頁面監聽
     */
    private ProgressCallback pageListener;

    /**
     * 實作探索頁的 Callback
     */
    private ProgressCallback fragmentCallback;

    /**
     * 動態 Tab 分頁轉換
     * @param fragment 呼叫元 Fragment
     */
    public TabPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
        // Created once, so every follow fragment shares it; pageListener is read when the callback
        // fires, so setPageListener can be called after the pages already exist.
        fragmentCallback = new ProgressCallback() {
            @Override
            public void onProgress(int code) {
                if (pageListener == null) return;
                pageListener.onProgress(3);
            }
        };
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position)
        {
            case 0 :

                return new DynamicHotFragment();

            case 1 :

                DynamicFollowFragment dynamicFollowFragment = new DynamicFollowFragment();

                /**
                 * 實作探索頁的 Callback
                 */
                dynamicFollowFragment.setListener(fragmentCallback);

                return dynamicFollowFragment;
        }
        return null;
    }

    /**
     * 設定追蹤頁面監聽
     */
    public void setPageListener(ProgressCallback pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public int getItemCount() {

        // Must match the positions handled in createFragment.
        return 2;
    }
}
