/*
 * Hosts a full-screen WebView in a fragment and exposes the shared JavaScript bridge to its pages
 * under the name "bridge". onCreateView builds and configures the WebView, and InnerWebViewClient
 * sends links outside res/raw to an external viewer. The bridge callbacks onWebViewReady and
 * onWebViewInitializeComplete post work to the UI thread that hands the current WebView back to
 * the bridge. getWebView yields null once onDestroyView has run, while the WebView object itself
 * lives until onDestroy. Touches pass through a GestureDetector whose callbacks set doubleTap, and
 * that flag decides whether onTouch consumes the event.
 */
package com.nornetec.booga.application.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.chops.progress.Progress;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use to create an app, instead of a webapp
 */
public abstract class BaseWebViewAppFragment extends Fragment implements WebViewHandler, GestureDetector.OnGestureListener,
        View.OnTouchListener, GestureDetector.OnDoubleTapListener {

    private static final Logger logger = LoggerFactory.getLogger(BaseWebViewAppFragment.class);

    protected static final String TAG = BaseWebViewAppFragment.class.getSimpleName();

    protected WebView mWebView;
    /**
     * True from onCreateView until onDestroyView; getWebView checks it so callers get null while
     * no view hierarchy exists, even though mWebView is kept until onDestroy.
     */
    protected boolean mIsWebViewAvailable;
    protected String language;

    protected SharedPreferences prefs;

    protected GestureDetector gd;
    /**
     * Set by the two double-tap callbacks and cleared by every other gesture callback, so it
     * reflects the last callback the detector made for the current event.
     */
    protected boolean doubleTap = false;
    private String historyKey;

    protected Runnable delayedCall;

    @Override
    public void setHistoryKey(String s) {
        historyKey = s;
    }

    @Override
    public void onLanguageChange(String newLanguageCode) {
        // The page is not reloaded or retranslated; the new code is only logged and dropped.
        logger.warn("discarding language change");
    }

    @Override
    public void onProductModelChange() {
    }

    @Override
    public AbstractMainActivity getMainActivity() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Because this class also implements OnDoubleTapListener, this constructor registers it
        // for double-tap callbacks as well; the detector is fed from onTouchEvent.
        gd = new GestureDetector(this);

        // If the view is rebuilt while the fragment instance survives, the old WebView is still
        // held here, so it is destroyed before a new one replaces it.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(getActivity());
        mIsWebViewAvailable = true;

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back steps through page history while any remains; returning false otherwise
                // leaves the key to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });

        // getWebViewClient is an overridable hook, called once for each created view.
        mWebView.setWebViewClient(getWebViewClient());

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setEnableSmoothTransition(true);
        settings.setSupportMultipleWindows(false);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        settings.setAllowFileAccess(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String s = consoleMessage.message() + " - " + consoleMessage.sourceId() + ":"
                        + consoleMessage.lineNumber();
                if (s.toLowerCase(Locale.ROOT).contains("error")) {
                    logger.error(s);
                } else if (s.toLowerCase(Locale.ROOT).contains("warning")) {
                    logger.warn(s);
                } else {
                    logger.debug(s);
                }
                // Returning true marks the message handled.
                return true;
            }
        });

        // Read by getShowDemo, getLanguage and showWelcomeScreen; onDestroy sets it back to null.
        prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);

        mWebView.setOnTouchListener(this);

        // setAcceptThirdPartyCookies exists only from API level 21, so older devices skip both
        // cookie calls.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        mWebView.addJavascriptInterface(Booga.getJavaScriptBridge(), "bridge");
        return mWebView;
    }

    @Override
    public void setActionBarVisibility(final boolean visible) {
        // Action bar changes must run on the UI thread, and bridge calls can arrive from a WebView
        // background thread, so the change is posted.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    getActivity().getActionBar().show();
                } else {
                    getActivity().getActionBar().hide();
                }
            }
        });
    }

    @Override
    public void requestPageReload() {
        // getWebView is null after onDestroyView, so this call requires a live view.
        final WebView webView = getWebView();
        webView.reload();
    }

    @Override
    public void onWebViewReady(final String pageUrl) {
        // The WebView may only be touched on the UI thread, so the bridge call is posted there
        // rather than run on the caller's thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Booga.getJavaScriptBridge().initializeFromBackbone(getWebView());
            }
        });

    }

    @Override
    public void onWebViewInitializeComplete(final String pageUrl) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.debug("webview: onWebViewInitializeComplete {}", pageUrl);

                Booga.getJavaScriptBridge().updateFandango(getWebView());
            }
        });

    }

    /**
     * Does the same update as onWebViewInitializeComplete but without posting, so the caller must
     * already be on the UI thread.
     */
    public void updateWebView() {
        Booga.getJavaScriptBridge().updateFandango(getWebView());

    }

    @Override
    public void onWebViewUpdateCompleted(String pageUrl) {

    }

    private boolean getShowDemo() {
        // A missing key counts as true; the same holds in showWelcomeScreen, while getLanguage
        // falls back to "en".
        boolean showDemo = prefs.getBoolean("benchmark_settings_rundemo", true);
        logger.debug("getShowDemo showDemo: " + showDemo);

        return showDemo;
    }

    private String getLanguage() {
        String lang = prefs.getString("benchmark_settings_language", "en");
        logger.debug("getLanguage lang: " + lang);

        return lang;
    }

    private boolean showWelcomeScreen() {
        boolean showWelcomeScreen = prefs.getBoolean("benchmark_settings_show_welcome_screen", true);

        return showWelcomeScreen;
    }


    protected class InnerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (BaseWebViewFragment.openOutsidePageInBrowser(view.getContext(), url)) {
                return true;
            }
            logger.info("webview: (will call load) call to InnerWebViewClient.shouldOverrideUrlLoading {}", url);
            // A local url is loaded here explicitly, so true is returned because the load is
            // already under way.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            logger.info("webview: appframent onPageStarted url {}", url);
            // Every page start, including ones reached by links, is reported to the bridge before
            // the default handling.
            Booga.getJavaScriptBridge().onPageLoadStart(url);

            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            logger.info("webview: appframent onPageFinished url {}", url);

            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            logger.info("webview: appframent onLoadResource url {}", url);
            logger.info("onLoadResource");
            super.onLoadResource(view, url);
        }

    }

    protected WebViewClient getWebViewClient() {
        return new InnerWebViewClient();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView work such as animations along with the fragment; mWebView is non-null
        // from onCreateView until onDestroy.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only marks the view unavailable; the WebView is kept so onDestroy can detach and destroy
        // it.
        mIsWebViewAvailable = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebView != null) {
            // The WebView is removed from its parent and emptied before destroy, since destroy
            // expects a view no longer in the view system.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            logger.debug("destroy webview");
            prefs = null;
        }

    }

    public WebView getWebView() {
        // Null after onDestroyView even though mWebView may still be set.
        return mIsWebViewAvailable ? mWebView : null;
    }

    /**
     * Called when the user has performed a double tap which is a sequence of two taps within a time threshold
     */
    public boolean onDoubleTap(MotionEvent e) {
        doubleTap = true;
        return false;
    }

    /**
     * Called when an event within a double tap gesture occurs, including the down, move, and up events.
     */
    public boolean onDoubleTapEvent(MotionEvent e) {
        doubleTap = true;
        return false;
    }

    /**
     * Called when a confirmed single-tap event has occurred (i.e the user has performed a single tap and the system is certain no other tap
     * will follow).
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        doubleTap = false;
        return false;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // no idea why but this makes it work...
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // On each ACTION_DOWN the view scrolls down one pixel and back, so the scroll position
            // ends where it began.
            int oldY = mWebView.getScrollY();
            mWebView.scrollTo(mWebView.getScrollX(), mWebView.getScrollY() + 1);
            mWebView.scrollTo(mWebView.getScrollX(), oldY);
        }

        // The detector's return value comes back here, but onTouch ignores it and uses doubleTap
        // instead.
        return gd.onTouchEvent(ev);
    }

    public boolean onDown(MotionEvent e) {
        doubleTap = false;
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        doubleTap = false;
        return false;
    }

    public void onLongPress(MotionEvent e) {
        doubleTap = false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrX, float scrY) {
        doubleTap = false;
        return false;
    }

    public void onShowPress(MotionEvent e) {
        doubleTap = false;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        doubleTap = false;
        return false;
    }

    public boolean onTouch(View arg0, MotionEvent arg1) {
        // The detector runs first so doubleTap reflects this event; the result is true only when
        // the last callback for it was a double-tap one, which keeps the event from the WebView's
        // own touch handling.
        onTouchEvent(arg1);
        if (doubleTap) {
            return true;
        }
        return false;
    }

    /**
     * Loads a local html file from res/raw. NOTE this directory cant have indexes (folders)
     * @param htmlFileName
     *            without suffix
     */
    public void loadLocalFile(String htmlFileName) {
        String url = "file:///android_res/raw/" + htmlFileName + ".html";
        Booga.getJavaScriptBridge().onPageLoadStart(url);
        logger.info("webview: loading web page {} to app fragment from loadLocalFile", url);
        mWebView.loadUrl(url);
    }

    @Override
    public String getDownloadCompleted() {
        // The download text methods all return an empty string here.
        return "";
    }

    @Override
    public String getDownloadCompleted(Product product) {
        return "";
    }

    @Override
    public String getDownloadInProgress(Product product) {
        return "";
    }

    @Override
    public String getDownloadProgressText(Progress progress) {
        return "";
    }

}
