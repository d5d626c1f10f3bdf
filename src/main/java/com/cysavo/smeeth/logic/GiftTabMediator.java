package com.cysavo.smeeth.logic;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Links the chat room's gift tabs to the gift pages: one tab per page, set up by the
 * configurator, and tab selection and paging kept in step (Material's TabLayoutMediator).
 */
public class GiftTabMediator {

    private final TabLayoutMediator mediator;

    public GiftTabMediator(TabLayout tabLayout, ViewPager2 viewPager, final GiftTabConfigurator configurator) {
        mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                configurator.onConfigureTab(tab, position);
            }
        });
    }

    public void attach() {
        mediator.attach();
    }

    public interface GiftTabConfigurator {
        void onConfigureTab(TabLayout.Tab tab, int position);
    }
}
