package com.nornetec.booga.application.jsbridge.impl;

import android.app.Activity;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.chops.progress.Progress;

/**
 * Receives the page events the JavaScript bridge forwards: the page handshake, language and
 * product model changes, and the texts of the download notifications.
 */
public interface WebViewHandler {

    void onProductModelChange();

    void onLanguageChange(String language);

    void onWebViewReady(String url);

    void onWebViewInitializeComplete(String url);

    void onWebViewUpdateCompleted(String url);

    void setHistoryKey(String key);

    void setActionBarVisibility(boolean visible);

    void requestPageReload();

    Activity getActivity();

    AbstractMainActivity getMainActivity();

    String getDownloadProgressText(Progress progress);

    String getDownloadInProgress(Product product);

    String getDownloadCompleted();

    String getDownloadCompleted(Product product);
}
