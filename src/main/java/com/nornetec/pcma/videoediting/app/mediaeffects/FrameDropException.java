/*
 * A checked exception that carries a dropped-frame count, reported as, for example, "Dropped 3
 * frames."
 */
package com.nornetec.pcma.videoediting.app.mediaeffects;

public class FrameDropException extends Exception {

    private final int droppedFrames;

    public FrameDropException(int droppedFrames) {
        this.droppedFrames = droppedFrames;
    }

    @Override
    public String getMessage() {
        return "Dropped " + droppedFrames + " frames.";
    }
}
