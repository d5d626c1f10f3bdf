package com.cysavo.smeeth.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cysavo.smeeth.base.BaseFragment;

/**
 * Page 2 of the main tab bar. The camera tab never pages here (a tap on it opens the upload
 * picker instead), so the page only holds the slot and shows nothing.
 */
public class FileUploadFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
