/*
 * Turns a stream of processed-byte counts into completed progress samples. Bytes go into the
 * ongoing sample; when it reports ready, it becomes the ready sample, a new one continues from its
 * running total, and onSample is called.
 */
package com.nornetec.chops.client.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UpdateProgressModel {

    private final static Logger logger = LoggerFactory.getLogger(UpdateProgressModel.class);
    private final long expectedTotalBytes;
    private volatile UpdateProgressSample ongoingSample;
    private volatile UpdateProgressSample readySample;

    public UpdateProgressModel(long expectedTotalBytes) {
        this.expectedTotalBytes = expectedTotalBytes;
        this.ongoingSample = new UpdateProgressSample(expectedTotalBytes);
        this.readySample = new UpdateProgressSample(expectedTotalBytes);
    }

    public void onProcessedBytes(long processedBytes) {
        boolean doCallback = false;
        // The lock makes the add-and-swap atomic; onSample runs after the lock is released, so
        // subclass code never holds it.
        synchronized(this) {
            ongoingSample.onProcessedBytes(processedBytes);
            if(ongoingSample.isReady()) {
                doCallback = true;
                readySample = ongoingSample;
                ongoingSample = new UpdateProgressSample(readySample);
            }
        }
        if(doCallback) {
            onSample();
        }
    }

    public UpdateProgressSample getReadySample() {
        return readySample;
    }

    public void completeRemaining() {
        // Adding all remaining bytes brings the remaining count to zero, which always closes the
        // sample and forces a final onSample.
        onProcessedBytes(ongoingSample.getBytesRemaining());
    }

    /**
     * Called when a new sample is ready.
     */
    protected abstract void onSample();

}
