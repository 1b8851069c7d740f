package com.nornetec.booga.application.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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

import androidx.fragment.app.Fragment;

import com.nornetec.booga.application.Booga;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseWebViewFragment extends Fragment implements GestureDetector.OnGestureListener, View.OnTouchListener,
        GestureDetector.OnDoubleTapListener {

    private static final Logger logger = LoggerFactory.getLogger(BaseWebViewFragment.class);

    protected WebView mWebView;
    protected boolean mIsWebViewAvailable;
    protected String language;

    protected SharedPreferences prefs;

    protected GestureDetector gd;
    protected boolean doubleTap = false;

    protected Runnable delayedCall;

    public BaseWebViewFragment() {
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can return null. This
     * will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * <p>
     * A default View can be returned by calling Fragment(int) in your constructor. Otherwise, this method returns null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final long tts = System.nanoTime();

        gd = new GestureDetector(this);

        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(getActivity());
        mIsWebViewAvailable = true;
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(false);

        settings.setDatabaseEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        settings.setAllowFileAccess(true);

        WebViewClient wvc = getWebViewClient();

        mWebView.setWebViewClient(wvc);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String s = consoleMessage.message() + " - " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " "
                        + mWebView.getUrl();
                if (s.toLowerCase(Locale.ROOT).contains("error")) {
                    logger.error(s);
                } else if (s.toLowerCase(Locale.ROOT).contains("warning")) {
                    logger.warn(s);
                } else {
                    logger.debug(s);
                }

                return true;
            }
        });

        prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);

        mWebView.setOnTouchListener(this);
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        mWebView.addJavascriptInterface(Booga.getJavaScriptBridge(), "bridge");
        logger.trace("[startup] onCreateView {} ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - tts));
        return mWebView;
    }

    protected final WebViewClient getWebViewClient() {
        return new InnerWebViewClient();
    }

    protected class InnerWebViewClient extends WebViewClient {

        public InnerWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openOutsidePageInBrowser(view.getContext(), url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Booga.getJavaScriptBridge().onPageLoadStart(url);

            super.onPageStarted(view, url, favicon);
        }

    }

    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsWebViewAvailable = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            logger.debug("destory webview");
            prefs = null;
        }

    }

    public WebView getWebView() {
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
            int oldY = mWebView.getScrollY();
            mWebView.scrollTo(mWebView.getScrollX(), mWebView.getScrollY() + 1);
            mWebView.scrollTo(mWebView.getScrollX(), oldY);
        }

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
        onTouchEvent(arg1);
        if (doubleTap) {
            return true;
        }
        return false;
    }

    /**
     * Only the app's own pages load in its web views, beside the bridge: a link to any other page
     * opens in a browser, and true tells the web view not to load it.
     */
    public static boolean openOutsidePageInBrowser(Context context, String url) {
        if (url.startsWith("file:///android_res/raw/")) {
            return false;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * Loads a local html file from res/raw. NOTE this directory cant have indexes (folders)
     * @param htmlFileName
     *            without suffix
     */
    public void loadLocalFile(String htmlFileName) {
        String url = "file:///android_res/raw/" + htmlFileName + ".html";
        logger.debug(url + ", " + mWebView);
        mWebView.loadUrl(url);
    }

}
