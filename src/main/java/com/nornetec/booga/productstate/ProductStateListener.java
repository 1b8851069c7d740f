package com.nornetec.booga.productstate;

import com.nornetec.chops.progress.Progress;

/**
 * Hooks ProductStateService calls as the DLC client's state changes.
 */
public interface ProductStateListener {

    void onUpdatingBenchmarkTestHook(Progress progress);

    void onUpdateDeviceListHook();

    void onUpdateCallbackCompletedHook();

    void onModelChange();

    void forcePowersaveOnHook();

    void forcePowersaveOffHook();
}
