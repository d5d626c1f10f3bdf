package com.cysavo.smeeth.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's tab fragments. The hooks do nothing here; a tab overrides the ones
 * it needs. The host calls refresh() when a tab is selected.
 */
public class BaseFragment extends Fragment {

    private boolean lazyLoaded = false;

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is the first time the tab is on screen.
        if (!lazyLoaded) {
            lazyLoaded = true;
            onLazyLoad();
        }
        reloadOnResume();
    }

    public void refresh() {
        reloadOnResume();
        refreshData();
    }

    public void refreshData() {
    }

    public void onLazyLoad() {
    }

    public void reloadOnResume() {
    }

    public void onRefresh() {
    }
}
