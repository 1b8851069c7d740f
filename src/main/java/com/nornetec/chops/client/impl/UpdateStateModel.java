/*
 * Mutable record of a DLC key, its update state, and the chunks downloaded so far. The state
 * starts as COMPLETED unless it is set. The copy constructor, the getter and the setter all copy
 * the chunk list, so callers never share its backing list, though the chunk objects themselves are
 * shared.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.values.ChopsDlcKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateStateModel {

    private ChopsDlcKey key;
    private List<FileSystemChunk> downloadedChunks = new ArrayList<FileSystemChunk>();
    private UpdateCallback.UpdateState state = UpdateCallback.UpdateState.COMPLETED;

    public UpdateStateModel() {
    }

    /**
     * Copies the list through getDownloadedChunks, while the chunk objects themselves are shared.
     */
    public UpdateStateModel(UpdateStateModel toCopy) {
        this.state = toCopy.state;
        this.downloadedChunks = Lists.newArrayList(toCopy.getDownloadedChunks());
        this.key = toCopy.key;
    }

    /**
     * The chunk list starts empty and the state starts as COMPLETED.
     */
    public UpdateStateModel(ChopsDlcKey key) {
        this.key = key;
    }

    public void setState(UpdateCallback.UpdateState state) {
        this.state = state;
    }

    public UpdateCallback.UpdateState getState() {
        return state;
    }

    public ChopsDlcKey getKey() {
        return key;
    }

    public ImmutableList<FileSystemChunk> getDownloadedChunks() {
        return ImmutableList.copyOf(downloadedChunks);
    }

    public void setDownloadedChunks(Collection<FileSystemChunk> downloadedChunks) {
        this.downloadedChunks = new ArrayList<FileSystemChunk>(downloadedChunks);
    }

    public void addDownloadedChunk(FileSystemChunk setChunk) {
        downloadedChunks.add(setChunk);
    }
}
