/*
 * Measures frame rate from a stream of tick calls, where each call marks one frame and uses either
 * a caller-supplied nanosecond timestamp or System.nanoTime. Ticks are grouped into batches of
 * frameCount frame intervals. When a batch ends, its rate is formatted as the returned text and
 * added to a running sum used by the average getters. Elapsed whole seconds and milliseconds since
 * the first tick are also kept.
 */
package com.nornetec.gypsum.videotest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FPSCounter {

    private static final Logger log = LoggerFactory.getLogger(VideoPlaybackWorkload.class);

    /**
     * Position within the current batch; it starts at 0 so the first batch spans frameCount
     * intervals from the first tick, and is reset to 1 because the closing tick also opens the
     * next batch.
     */
    private int counter = 0;
    boolean start = true;
    private long batchFramesStartTime = 0;
    public long totalStartTime = 0;

    public long lastTickTime = 0;

    /**
     * Last batch rate text, returned unchanged until the next batch ends.
     */
    private String tick = "- fps";
    private final int frameCount;
    public int numBatchTicks = 0;
    public double totalNumFPSFromBatches = 0;

    private int numSecs = 0;
    private long numMs = 0;
    //total number of ticks
    public int numTicks = 0;

    /**
     * Seconds added to the elapsed count reported by getNumSecs.
     */
    private int freezeTime = 0;

    public FPSCounter(int frameCount) {
        this.frameCount = frameCount;
    }

    public FPSCounter(int frameCount, int freezeTime) {
        this.frameCount = frameCount;
        this.freezeTime = freezeTime;
    }

    //use the application's nanoTime for the timestamp
    public String tick(long frameTime){
        if (start) {
            start = false;
            batchFramesStartTime = frameTime;
            totalStartTime = batchFramesStartTime;
        }
        numTicks++;
        lastTickTime  = frameTime;

        if(counter++ < frameCount)return tick;
        // With frameCount 30, the 31st tick closes the first batch; if it comes 0.5 s after the
        // first, fps is 30 * 1e9 / 5e8 = 60.00.
        double fps = (frameCount * 1e9)/((double) (frameTime - batchFramesStartTime));

        long totalDurReal = frameTime - totalStartTime;

        // Rises by at most one per completed batch.
        if(totalDurReal / 1000000000L > numSecs) numSecs++;
        numMs = totalDurReal / 1000000;
        batchFramesStartTime = frameTime;
        counter = 1;

        tick = String.format("%.2f fps", fps);
        numBatchTicks++;
        totalNumFPSFromBatches += fps;

        return tick;
    }

    public String tick(){
        if (start) {
            start = false;
            batchFramesStartTime = System.nanoTime();
            totalStartTime = batchFramesStartTime;
        }
        numTicks++;
        lastTickTime = System.nanoTime();

        if(counter++ < frameCount)return tick;
        double fps = (frameCount * 1e9)/((double) (lastTickTime - batchFramesStartTime));
        long totalDurReal = lastTickTime - totalStartTime;
        if(totalDurReal / 1000000000L > numSecs) numSecs++;
        numMs = totalDurReal / 1000000;
        batchFramesStartTime = lastTickTime;
        counter = 1;
        tick = String.format("%.2f fps", fps);
        numBatchTicks++;
        totalNumFPSFromBatches += fps;
        return tick;
    }

    public String getAverageBatchFPS(){
        log.debug("numFPS and numSecs: " + totalNumFPSFromBatches + " " + numBatchTicks);
        // Floating-point division, so with no completed batch this gives NaN instead of throwing.
        return String.format("%.2f fps", (totalNumFPSFromBatches / numBatchTicks));
    }

    public Double getAverageBatchFPSDouble () {
        return totalNumFPSFromBatches / numBatchTicks;
    }

    public Double getAverageFPSDouble () {
        // Divides the tick count, not the interval count, by the first-to-last span; 61 ticks over
        // 1 s gives 61.0.
        long totalDurReal = lastTickTime - totalStartTime;
        return numTicks * 1e9 / totalDurReal;
    }

    public int getNumSecs() {
        return freezeTime + numSecs;
    }

    public long getNumMs() {
        return numMs;
    }
}
