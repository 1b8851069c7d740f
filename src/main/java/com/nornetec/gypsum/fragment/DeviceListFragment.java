/*
 * Shows the device list page: the base fragment builds the web view, and the local page named by
 * VIEW_DEVICELIST is then loaded into it.
 */
package com.nornetec.gypsum.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.gypsum.util.PcmAndroidConstants;

/**
 * Device list tab of the main screen: its page from res/raw.
 */
public class DeviceListFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view first; the page load comes after it, and the same view is
        // returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadLocalFile(PcmAndroidConstants.VIEW_DEVICELIST);
        return view;
    }
}
