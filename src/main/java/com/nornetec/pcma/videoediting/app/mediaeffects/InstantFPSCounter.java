package com.nornetec.pcma.videoediting.app.mediaeffects;

import java.util.Arrays;

/**
 * Keeps separate rolling FPS counters for GL render ticks and decoder ticks.
 */
public class InstantFPSCounter {


    private Counter counterGlRender;
    private Counter counterDecoder;

    public InstantFPSCounter() {
        counterGlRender = new Counter();
        counterDecoder = new Counter();
    }

    public double getGlRenderFps() {
        return counterGlRender.getFps();
    }

    public double getDecoderFps() {
        return counterDecoder.getFps();
    }

    public double getAvgGlRenderFps() {
        return counterGlRender.getAvgFps();
    }

    public double getAvgDecoderFps() {
        return counterDecoder.getAvgFps();
    }

    /* Call once every frame GL render */
    public void tickGL() {
        counterGlRender.tick(System.currentTimeMillis());
    }

    /* Call once every frame the decoder */
    public void tickDecoder() {
        counterDecoder.tick(System.currentTimeMillis());
    }

    public void reset() {
        counterDecoder.reset();
        counterGlRender.reset();
    }

    public void setDuration(long videoDuration) {
        counterGlRender.setDuration(videoDuration);
        counterDecoder.setDuration(videoDuration);
    }

    /**
     * Keeps a ring buffer of the last 200 millisecond timestamps.
     */
    private static class Counter {
        // ring buffer for time stamps of rendered frames
        private static final int TOT_TIMESTAMPS = 200;
        private long[] timeStamps;

        /* Our FPS metric */
        private double fps;

        // pointer to the time stamps ring buffer
        private int frameIndex;

        // keep track of the first timestamp received and the last
        private long firstTimeStamp;
        private long lastTimeStamp;

        // keep track of the total number of frames and the fps
        private long frameCount;

        // we want to know when the ring buffer is full. As soon as that happens,
        // we can start computing the FPS metric straight away
        private boolean bufferFull;

        private long duration;


        public Counter() {
            timeStamps = new long[TOT_TIMESTAMPS];
            // The constructor uses reset() to put every field in its starting state.
            reset();
        }

        public void tick(long timestamp) {
            lastTimeStamp = timestamp;

            // first frame?
            if (firstTimeStamp == 0)
                firstTimeStamp = timestamp;

            // The index advances on every tick, so each tick writes its own slot.
            timeStamps[frameIndex] = timestamp;
            ++frameCount;
            frameIndex = (int) (frameCount % TOT_TIMESTAMPS);

            computeFPS();
        }

        private void computeFPS() {
            // With fewer than two ticks there is no interval to measure, so fps keeps its value.
            if (!bufferFull && frameCount < 2)
                return; // we have not enough data to compute the FPS

            if (!bufferFull && frameCount >= TOT_TIMESTAMPS) {
                bufferFull = true;
            }

            // Points at the next slot to write. Once the buffer is full, that slot holds the
            // oldest timestamp: after 250 ticks the index is 50.
            frameIndex = (int) (frameCount % TOT_TIMESTAMPS);
            // Before the buffer fills, the span is measured from slot 0.
            if (!bufferFull) {
                // Don't compute the first frame.
                fps = (double) ((frameIndex - 1) * 1000.0f) / (lastTimeStamp - timeStamps[0]);
            } else {
                // For example, 200 frames spanning 4000 ms give 50 fps. Equal timestamps give
                // Infinity.
                fps = TOT_TIMESTAMPS * 1000.0 / (lastTimeStamp - timeStamps[frameIndex]);
            }
        }

        public double getFps() {
            return fps;
        }

        public double getAvgFps() {
            // Duration is in milliseconds: 900 frames over 30000 ms give 30. A duration that was
            // never set gives Infinity or NaN.
            return ((frameCount * 1000.0f) / duration);
        }

        public void reset() {
            Arrays.fill(timeStamps, 0);
            fps = 0.0;

            frameIndex = 0;

            firstTimeStamp = 0;
            lastTimeStamp = 0;
            frameCount = 0;
            bufferFull = false;
        }

        public void setDuration(long videoDuration) {
            this.duration = videoDuration;
        }
    }
}
