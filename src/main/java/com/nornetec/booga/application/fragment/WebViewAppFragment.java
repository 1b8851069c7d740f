package com.nornetec.booga.application.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * use to create an app, instead of a webapp
 */
public abstract class WebViewAppFragment extends BaseWebViewAppFragment {

    public WebViewAppFragment() {

    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can return null. This
     * will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * <p>
     * A default View can be returned by calling Fragment(int) in your constructor. Otherwise, this method returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return mWebView;

    }
}
