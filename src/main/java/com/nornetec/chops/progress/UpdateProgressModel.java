package com.nornetec.chops.progress;

/**
 * The client's progress model, under the name the rest of the app uses.
 */
public abstract class UpdateProgressModel extends com.nornetec.chops.client.impl.UpdateProgressModel {

    public UpdateProgressModel(long expectedTotalBytes) {
        super(expectedTotalBytes);
    }
}
