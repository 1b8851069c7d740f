/*
 * Mutable holder for an activity's UI and startup flags, built once with every value except the
 * selected page, which starts at 0. Three flags are AtomicBooleans returned by reference, so
 * callers update them in place, for example with compareAndSet, and every holder of this state
 * sees the change. The other fields are plain and unsynchronized.
 */
package com.nornetec.booga.application.activity;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseActivityState {

    public BaseActivityState(boolean deviceDetailsDialogVisible,
                             boolean scoreDetailsDialogVisible,
                             boolean[] webviewsReady,
                             boolean benchmarkStarted,
                             boolean deviceListReloadRequired,
                             boolean viewsUpToDate,
                             boolean downloaderStarted) {
        this.deviceDetailsDialogVisible = deviceDetailsDialogVisible;
        this.scoreDetailsDialogVisible = scoreDetailsDialogVisible;
        // The array is stored as given, not copied, so later writes through the caller's array
        // show up here.
        this.webviewsReady = webviewsReady;
        this.benchmarkStarted = benchmarkStarted;
        // Field initializers run before this body, so these set calls override the defaults of
        // true, false and false.
        this.deviceListReloadRequired.set(deviceListReloadRequired);
        this.viewsUpdateToDate.set(viewsUpToDate);
        this.downloaderStarted.set(downloaderStarted);
    }

    private boolean deviceDetailsDialogVisible;
    private boolean scoreDetailsDialogVisible;
    private boolean[] webviewsReady;
    private boolean benchmarkStarted;
    private final AtomicBoolean deviceListReloadRequired = new AtomicBoolean(true);
    private final AtomicBoolean viewsUpdateToDate = new AtomicBoolean(false);
    private final AtomicBoolean downloaderStarted = new AtomicBoolean(false);
    /**
     * Not set by the constructor; starts at 0.
     */
    private int selectedPage;

    public boolean isDeviceDetailsDialogVisible() {
        return deviceDetailsDialogVisible;
    }

    public void setDeviceDetailsDialogVisible(boolean deviceDetailsDialogVisible) {
        this.deviceDetailsDialogVisible = deviceDetailsDialogVisible;
    }

    public boolean isScoreDetailsDialogVisible() {
        return scoreDetailsDialogVisible;
    }

    public void setScoreDetailsDialogVisible(boolean scoreDetailsDialogVisible) {
        this.scoreDetailsDialogVisible = scoreDetailsDialogVisible;
    }

    public boolean[] getWebviewsReady() {
        return webviewsReady;
    }

    public void setWebviewsReady(boolean[] webviewsReady) {
        this.webviewsReady = webviewsReady;
    }

    public boolean isBenchmarkStarted() {
        return benchmarkStarted;
    }

    public void setBenchmarkStarted(boolean benchmarkStarted) {
        this.benchmarkStarted = benchmarkStarted;
    }

    /**
     * Returns the shared instance rather than a snapshot; there is no setter, so this flag changes
     * only through the returned object.
     */
    public AtomicBoolean getDeviceListReloadRequired() {
        return deviceListReloadRequired;
    }

    public AtomicBoolean getViewsUpToDate() {
        return viewsUpdateToDate;
    }

    public AtomicBoolean getDownloaderStarted() {
        return downloaderStarted;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }
}
