/*
 * Declares the operations the app exposes around a WebView page: lifecycle hooks such as
 * initializeFromBackbone, webViewReady and onPageLoadStart; commands that take object, embed or
 * preset ids; navigation targets; and getters. Some getters return String values while others
 * return typed objects such as ProgressModel, ProductState and ProductVersionKey. Implementations
 * also hold a WebViewHandler through the getter and setter pair.
 */
package com.nornetec.booga.application.jsbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.workload.ProgressModel;

public interface JavaScriptBridge {
    void initializeFromBackbone(final WebView webView);

    void pause(String dummy);

    /**
     * Marked deprecated; the no-argument cancel declared next is the overload that keeps the same
     * name.
     */
    @Deprecated
    void cancel(String dummy);

    void cancel();

    void retry(String dummy);

    void start(String builtInTestPresetId, String embedId);

    void install(String objectId);

    void uninstall(String objectId);

    void update(String objectId);

    void gotoBenchmarks();

    void gotoDeviceList();

    void gotoMyDevice();

    void gotoDeviceDetails(long id);

    /**
     * Of all the declarations here, only this one carries the JavascriptInterface annotation.
     */
    @JavascriptInterface
    void shareResult(String embedId);

    void hideWelcomeScreen();

    void setResultDetails(String resultEmbedId);

    void setResultChartData(String resultEmbedId);

    WebViewHandler getWebViewHandler();

    void setWebViewHandler(WebViewHandler webViewHandler);

    void webViewReady(String url);

    void onPageLoadStart(String url);

    boolean isRecommended();

    void setRecommended();

    String getProductState();

    void updateProductState();

    void updateFandango(final WebView webView);

    String getMyDevice();

    String getSelectedDevice();

    /**
     * The reverse-sort flag is passed as a String, not a boolean.
     */
    String getDeviceList(String filter, int amount, String sort, String sortReverse, int offset,
                         String osFilter);

    /**
     * Same arguments as the six-argument overload above, plus osVersionFilter.
     */
    String getDeviceList(String filter, int amount, String sort, String sortReverse, int offset,
                         String osFilter, String osVersionFilter);

    void sendEmail(String url);

    void callLink(String url);

    String getBatteryInfo();

    void activateHistoryKey(WebView webview, String key);

    String getOsVersionList(String deviceId);

    String getOsVersionDefault(String osVersion);

    ProgressModel getProgressModel();

    ProductState getProductStatePojo();

    ProductVersionKey getProdutVersionKey();

    void showResultDetailsDialog(long resultCookie);
}
