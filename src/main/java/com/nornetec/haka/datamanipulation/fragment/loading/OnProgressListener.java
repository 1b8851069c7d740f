/*
 * Callback that readers use to report one progress step; DataLoadingFragment advances its bar by
 * one per call.
 */
package com.nornetec.haka.datamanipulation.fragment.loading;

public interface OnProgressListener {
    void progress();
}
