/*
 * Contract for one step of applying an update: its byte length, the operations it depends on, a
 * mark used during topological sorting, its source path and offset, the claiming of byte blocks in
 * a reservation map, conversion to a self-contained form, the data targets it writes to, and
 * running it.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.AbstractChunk;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface UpdateOperation {
    long length();

    void removeDependency(UpdateOperation op);

    void addDependency(UpdateOperation op);

    void run();

    void reserveBlocks(Map<String, List<UpdateOperation>[]> reservationSlotMap) throws IOException;

    void createSelfContainedOperation() throws IOException;

    void setMark(TopologicalSortMarker mark);

    TopologicalSortMarker getMark();

    long getSourceOffset();

    List<UpdateOperation> getDependencies();

    String getSourceCanonicalPath() throws IOException;

    boolean dependsOn(UpdateOperation subject) throws IOException;

    void addWriteTarget(ChopsFile<? extends Chunk> file, AbstractChunk chunk, long offset);
}
