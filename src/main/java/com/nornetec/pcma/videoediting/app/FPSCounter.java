/*
 * Measures frame rate from tick calls, one per frame. Ticks are grouped into batches of
 * frameCount. When a batch completes, its rate is formatted, added to a running sum, and then
 * returned until the next batch completes. Totals since the first tick feed the whole-run average
 * and the elapsed seconds and milliseconds.
 */
package com.nornetec.pcma.videoediting.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FPSCounter {
    /** log */
    private static final Logger log = LoggerFactory.getLogger(FPSCounter.class);

    private int counter = 0;
    boolean start = true;
    private long batchFramesStartTime = 0;
    public long totalStartTime = 0;
    public long lastTickTime = 0;
    private String tick = "- fps";
    private final int frameCount;

    public int numBatchTicks = 0;
    public double totalNumFPSFromBatches = 0;
    private int numSecs = 0;
    private long numMs = 0;
    public int numTicks = 0;
    private int freezeTime = 0;

    public FPSCounter(int frameCount) {
        this.frameCount = frameCount;
    }

    public FPSCounter(int frameCount, int freezeTime){
        this.frameCount = frameCount;
        this.freezeTime = freezeTime;
    }

    /**
     * Uses the caller's timestamp in nanoseconds. The first frameCount calls return the
     * placeholder, and the next computes the rate over the frameCount intervals since the first
     * tick: frameCount 30 with 1,000,000,000 ns elapsed gives 30.00 fps. Resetting counter to 1
     * makes each later batch also span frameCount intervals.
     */
    public String tick(long nanoTime) {
        if (start) {
            start = false;
            batchFramesStartTime = nanoTime;
            totalStartTime = nanoTime;
        }

        numTicks++;

        lastTickTime = nanoTime;

        if (counter++ < frameCount) {
            return tick;
        }

        double fps = (double)frameCount * 1000000000 / (double)(nanoTime-batchFramesStartTime);
        long totalTime = nanoTime - totalStartTime;

        long newSecond = totalTime / 1000000000;

        // numSecs rises by at most one per completed batch, so it falls behind the elapsed time
        // when a batch takes longer than a second.
        if(newSecond > numSecs){
            numSecs++;
        }

        numMs = totalTime / 1000000;

        batchFramesStartTime = nanoTime;
        counter = 1;

        tick = String.format("%.2f fps", fps);
        numBatchTicks++;
        totalNumFPSFromBatches += fps;


        return tick;
    }

    /**
     * Same as tick(long), but it reads System.nanoTime itself; on the first call the clock is read
     * twice.
     */
    public String tick() {
        if (start) {
            start = false;
            batchFramesStartTime = System.nanoTime();
            totalStartTime = batchFramesStartTime;
        }

        numTicks++;

        long nanoTime = System.nanoTime();

        lastTickTime = nanoTime;

        if (counter++ < frameCount) {
            return tick;
        }

        double fps = (double)frameCount * 1000000000 / (double)(nanoTime-batchFramesStartTime);
        long totalTime = nanoTime - totalStartTime;

        long newSecond = totalTime / 1000000000;

        if(newSecond > numSecs){
            numSecs++;
        }

        numMs = totalTime / 1000000;

        batchFramesStartTime = nanoTime;
        counter = 1;

        tick = String.format("%.2f fps", fps);
        numBatchTicks++;
        totalNumFPSFromBatches += fps;


        return tick;
    }

    public String getAverageBatchFPS(){
        String fps;

        log.debug("numFPS and numSecs: "+totalNumFPSFromBatches+" "+numBatchTicks);
        // Averages per-batch rates without weighting; before any batch completes this is 0 divided
        // by 0, which gives NaN.
        double fpsToPrint = totalNumFPSFromBatches / ((double)numBatchTicks);

        fps = String.format("%.2f fps", fpsToPrint);
        return fps;
    }

    public Double getAverageBatchFPSDouble(){
        return totalNumFPSFromBatches / ((double)numBatchTicks);
    }

    public Double getAverageFPSDouble(){
        // Counts every tick, the first included, over the span from first to last tick.
        double totalTime = lastTickTime - totalStartTime;
        return ((double)numTicks) * 1000000000 / totalTime;
    }


    public int getNumSecs(){
        return numSecs+freezeTime;
    }

    public long getNumMs(){
        return numMs;
    }
}
