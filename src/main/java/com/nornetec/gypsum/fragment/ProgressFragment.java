package com.nornetec.gypsum.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.booga.application.fragment.WebViewAppFragment;
import com.nornetec.gypsum.util.PcmAndroidConstants;

/**
 * The run screen's progress page from res/raw; it handles the bridge's page events during a run.
 */
public class ProgressFragment extends WebViewAppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadLocalFile(PcmAndroidConstants.VIEW_PROGRESS);
        return view;
    }
}
