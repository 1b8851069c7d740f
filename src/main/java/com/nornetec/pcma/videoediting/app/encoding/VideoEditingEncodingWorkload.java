/*
 * Decodes the first video track of a sample MP4 and re-encodes it into an MP4 on external storage,
 * timing each stage. onResume builds a layout holding a TextureView. When that view's surface
 * becomes available, a single daemon DecoderEncoderThread starts. It feeds extracted samples to a
 * decoder that renders onto an OutputSurface, draws each frame onto the encoder's InputSurface,
 * and writes the encoder's output to a MediaMuxer. The worker thread adds its millisecond timings
 * into fields of the activity and then calls workloadFinished, which logs them. UI callbacks stop
 * the thread through the volatile interrupted flag or Thread.interrupt.
 */
package com.nornetec.pcma.videoediting.app.encoding;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.pcma.videoediting.app.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

@Deprecated 
public class VideoEditingEncodingWorkload extends BaseWorkloadActivity implements TextureView.SurfaceTextureListener {
    // Grayscale fragment shader
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    vec4 tc = texture2D(sTexture, vTextureCoord);\n    float color = tc.r * 0.3 + tc.g * 0.59 + tc.b * 0.11;\n    gl_FragColor = vec4(color, color, color, 1.0);\n}\n";
    private static final boolean VERBOSE = false;
    private static final int mWidth = 1280;      // dimensions for 720p video
    private static final int mHeight = 720;
    /**
     * Root of external storage; the muxer writes test5.mp4 into its Movies subfolder.
     */
    private static final File OUTPUT_DIR = Environment.getExternalStorageDirectory();
    /**
     * Milliseconds summed by the worker thread over delivered encoder buffers. workloadFinished
     * reads it on that same thread, because the thread calls workloadFinished itself.
     */
    long encodingTimeSum;
    /**
     * Milliseconds summed by the worker thread over rendered decoder frames only; zero-size
     * outputs add nothing.
     */
    long decodingTimeSum;
    /**
     * Absolute path of the input file, assigned at the start of each worker run.
     */
    private static String SAMPLE;
    private View mLoadingView;
    SeekBar mSeekBar;
    TextureView textureView;
    RelativeLayout controlsLayout;
    /**
     * At most one worker per activity instance, because onSurfaceTextureAvailable creates it only
     * while this is null.
     */
    private DecoderEncoderThread mEncoder = null;
    /**
     * Incremented on every onSurfaceTextureUpdated callback, so it counts texture updates rather
     * than elapsed seconds.
     */
    int currentSec = 0;
    /**
     * Set on the UI thread and polled by the worker at the top of both processing loops, hence
     * volatile. It stops the loop alongside the thread's interrupt status.
     */
    volatile boolean interrupted = false;
    /**
     * Wall time of the processing loop alone, excluding setup. It is set only when the loop exits
     * without an exception.
     */
    long totalTime = 0L;
    /**
     * Sum of the time spent inside MediaMuxer.writeSampleData calls, in milliseconds.
     */
    long totalMuxTime = 0L;

    /**
     * Every resume replaces the content view and adds a fresh TextureView whose listener is this
     * activity. Its surface callback cannot start a second worker because mEncoder is already set.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("DBG", "running workload");
        // Must come before setContentView, which follows it, and only before the first one.
        if (textureView == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(com.nornetec.pcma.videoediting.app.R.layout.activity_encoding);

        controlsLayout = (RelativeLayout) findViewById(R.id.controls);

        textureView = new TextureView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, so the view is centred in the controls layout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        textureView.setLayoutParams(params);
        textureView.setSurfaceTextureListener(this);
        textureView.setId(1625);
        controlsLayout.addView(textureView);

        mLoadingView = (View) findViewById(R.id.loading_view);
    }

    @Override
    public void startRunningWorkload() {
    }

    private void setSeekBarMaxDuration(int duration) {
        mSeekBar.setMax(duration / 1000);
    }

    private void videoLoaded() {
        mLoadingView.setVisibility(View.GONE);
        textureView.setVisibility(View.VISIBLE);
    }

    /**
     * The worker does not use this SurfaceTexture. It only waits for the view to be ready and then
     * builds its own decoder output surface.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mEncoder == null) {
            mEncoder = new DecoderEncoderThread(VideoEditingEncodingWorkload.this);
            mEncoder.start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Both stop signals are raised so the worker leaves its loops at the next check and releases
     * its codecs in its finally block.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mEncoder != null) {
            mEncoder.interrupt();
        }
        interrupted = true;
        // Returning true leaves releasing the SurfaceTexture to the TextureView rather than the
        // app.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        currentSec += 1;
    }

    /**
     * Only the interrupt status is set here, not the interrupted flag. The worker's loop
     * conditions test both.
     */
    @Override
    protected void onStop() {
        if (mEncoder != null) {
            mEncoder.interrupt();
        }
        super.onStop();
    }

    private void updateSeekBar(int position) {
        mSeekBar.setProgress(position);
    }

    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            Log.d("DBG", "Codec info: " + codecInfo.getName() + " " + codecInfo.isEncoder());
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    Log.d("DBG", "Suppoting encoder! " + codecInfo.getName());
                }
            }
        }
        return null;
    }

    private double getGeometricMean(ArrayList<Double> data) {
        // Calculate the multiplication of all data values
        double product = 1.0;
        for (int i = 0; i < data.size(); i++) {
            Log.d("DBG", "Result print: " + data.get(i));
            product *= data.get(i);
        }

        // Geometric mean is the nth root of multiplying all the values
        return Math.pow(product, 1.0/(double)data.size());
    }

    private void setVideoSize() {
        // Get the dimensions of the video
        float videoProportion = (float) mWidth / (float) mHeight;

        // Get the width of the window
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        // Get the width/height of the screen as floats
        float screenWidthFloat = screenWidth;
        float screenHeightFloat = screenHeight;

        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        float screenProportion = screenWidthFloat / screenHeightFloat;

        // Check if the width of the player is to big set the the dimension of the player to the
        // maximum width of the screen.
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        textureView.setLayoutParams(lp);
    }

    /**
     * Owns the extractor, both codecs, both surfaces and the muxer for a single pass. Its finally
     * block releases them and reports completion to the activity.
     */
    private class DecoderEncoderThread extends Thread {
        /**
         * MediaCodec timeouts are in microseconds, so each dequeue waits up to 10 ms.
         */
        private static final long TIMEOUT_USEC = 10000L;
        private MediaExtractor extractor;
        private MediaCodec decoder;
        private MediaCodec encoder;
        private InputSurface encoderSurface;
        private OutputSurface decoderSurface;
        private MediaMuxer mMuxer;
        /**
         * Holds -1 until the encoder reports its output format and the track is added to the
         * muxer.
         */
        int mTrackIndex;
        boolean mMuxerStarted;
        String mimeType;
        VideoEditingEncodingWorkload myContext;

        /**
         * The context must be this activity, or the cast throws ClassCastException. As a daemon
         * thread, the worker does not keep the process alive on its own.
         */
        public DecoderEncoderThread(Context aContext) {
            encoderSurface = null;
            encoder = null;
            decoderSurface = null;
            mMuxer = null;
            mMuxerStarted = false;
            myContext = (VideoEditingEncodingWorkload) aContext;
            setDaemon(true);
        }

        public void run() {
            // Start of the whole run, setup included, used for the EDITING TIME log.
            long procStartTime = System.currentTimeMillis();

            SAMPLE = new File(myContext.getExternalFilesDir(null), "video3_baseline_level31_12Mbps.mp4").getAbsolutePath();
            extractor = new MediaExtractor();
            try {
                // On failure the exception is only printed, and the track loop below runs over
                // whatever tracks the extractor reports.
                extractor.setDataSource(SAMPLE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Select the first video track we find, ignore the rest.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type begins with video/ is selected and
                // configured; the break below ignores later ones.
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);

                    mimeType = mime;

                    try {
                        encoder = MediaCodec.createEncoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int frameRate = 30;
                    // The encoder keeps the source track's MIME type, width and height.
                    MediaFormat encFormat = MediaFormat.createVideoFormat(mime,
                            format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                    // 1426000 bits per second. With a 5 second I-frame interval at 30 fps, a key
                    // frame is requested roughly every 150 frames.
                    encFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1426000);
                    encFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                    // The surface colour format is required because frames reach the encoder
                    // through createInputSurface rather than byte buffers.
                    encFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    encFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
                    Log.d("DBG", "Configuring encoder");
                    encoder.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    Log.d("DBG", "Configuring encoder done");
                    // createInputSurface must follow configure and precede start. makeCurrent
                    // binds the EGL context on this thread, so later drawing lands on the
                    // encoder's input.
                    encoderSurface = new InputSurface(encoder.createInputSurface());
                    encoderSurface.makeCurrent();

                    // Created after makeCurrent so its texture belongs to that context. Its
                    // Surface becomes the decoder's output target.
                    decoderSurface = new OutputSurface();
                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.d("DBG", "Configuring decoder");
                    decoder.configure(format, decoderSurface.getSurface(), null, 0);
                    Log.d("DBG", "Configuring decoder done");
                    try {
                        // A fixed file name, so each run replaces the previous output.
                        String outputLoc = new File(OUTPUT_DIR + "/Movies", "test5.mp4").toString();
                        Log.d("DBG", "The outputLoc is: " + outputLoc);
                        mMuxer = new MediaMuxer(outputLoc, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    } catch (IOException ioe) {
                        Log.d("DBG", "Error while creating MediaMuxer");
                        ioe.printStackTrace();
                        encoderSurface.release();
                        encoderSurface = null;
                        decoderSurface.release();
                        decoderSurface = null;
                        encoder.release();
                        encoder = null;
                        decoder.release();
                        decoder = null;
                    }
                    // Resets muxer bookkeeping. The muxer starts only when the encoder first
                    // reports its output format.
                    mTrackIndex = -1;
                    mMuxerStarted = false;
                    break;
                }
            }
            // Without a video track or output file no decoder exists, so nothing is started and the
            // thread exits.
            if (decoder == null) {
                Log.d("DBG", "Can't find video info!");
                extractor.release();
                myContext.workloadFinished();
                return;
            }
            decoder.start();
            encoder.start();

            // Legacy buffer arrays are indexed by the buffer index that the dequeue calls return.
            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawEncoderOutputEOS = false;
            // Start of processing after setup, used for totalTime.
            long procs = System.currentTimeMillis();

            try {
                // Each pass queues at most one sample into the decoder, then drains output until
                // neither codec has any ready. The loop ends when the encoder emits its
                // end-of-stream buffer or a stop signal is seen.
                while ((!sawEncoderOutputEOS && !Thread.currentThread().isInterrupted()) && !interrupted) {
                    if (!sawInputEOS) {
                        // Give the decoder input
                        int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                            int sampleSize = extractor.readSampleData(inputBuf, 0);
                            // A negative size means the extractor has no more samples.
                            if (sampleSize < 0) {
                                // We shouldn't stop the playback at this point, just pass the EOS
                                // flag to decoder, we will get it again from the
                                // dequeueOutputBuffer
                                Log.d("DBG", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            } else {
                                // The extractor's sample time travels through the decoder and
                                // appears later as info.presentationTimeUs.
                                decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        } else {
                            Log.d("DBG", "input buffer not available");
                        }
                    }

                    // Both flags start true so the inner loop runs at least once. It ends only
                    // after each codec has answered try-again-later in turn.
                    boolean encoderOutputAvailable = true;
                    boolean decoderOutputAvailable = true;
                    while (decoderOutputAvailable || encoderOutputAvailable) {
                        if (Thread.currentThread().isInterrupted() || interrupted) {
                            break;
                        }
                        // Drain Encoder & mux first
                        int outputBufIndex;
                        long encStartTime = System.currentTimeMillis();
                        // The timer starts before the dequeue, so time spent waiting for a buffer
                        // counts toward encodingTimeSum when a buffer arrives.
                        outputBufIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                        if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            Log.d("DBG", "no output from encoder available");
                            encoderOutputAvailable = false;
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            encoderOutputBuffers = encoder.getOutputBuffers();
                            Log.d("DBG", "encoder output buffers changed");
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Should happen before receiving buffers, and should only happen once
                            if (mMuxerStarted) {
                                throw new RuntimeException("format changed twice");
                            }
                            MediaFormat newFormat = encoder.getOutputFormat();
                            Log.d("DBG", "encoder output format changed: " + newFormat);
                            // The track must be added and the muxer started before any sample is
                            // written. This is why a data buffer arriving before the format change
                            // throws below.
                            mTrackIndex = mMuxer.addTrack(newFormat);
                            mMuxer.start();
                            mMuxerStarted = true;
                        } else if (outputBufIndex < 0) {
                            // let's ignore it
                            Log.d("DBG", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufIndex);
                        } else {
                            ByteBuffer encoderOutputBuffer = encoderOutputBuffers[outputBufIndex];
                            if (encoderOutputBuffer == null) {
                                Log.d("DBG", "encoderOutputBuffer " + outputBufIndex + " was null");
                            }

                            // Empty buffers, such as a bare end-of-stream marker, are not written
                            // but are still released.
                            if (info.size != 0) {
                                if (mMuxerStarted) {
                                    // Restricts the buffer to the valid bytes the encoder
                                    // reported.
                                    encoderOutputBuffer.position(info.offset);
                                    encoderOutputBuffer.limit(info.offset + info.size);
                                    Log.d("DBG", "Muxing...");
                                    long muxTime = System.currentTimeMillis();
                                    mMuxer.writeSampleData(mTrackIndex, encoderOutputBuffer, info);
                                    long muxEndTime = System.currentTimeMillis();
                                    totalMuxTime += (muxEndTime - muxTime);

                                    Log.d("DBG", "sent " + info.size + " bytes to muxer");
                                } else {
                                    throw new RuntimeException("muxer hasn't started");
                                }
                            }

                            // Are we finished here?
                            sawEncoderOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                            encoder.releaseOutputBuffer(outputBufIndex, false);
                            long encEndTime = System.currentTimeMillis();
                            encodingTimeSum += (encEndTime - encStartTime);
                        }

                        // See if we need to call decoder
                        long decoTime;
                        // The decoder is polled only when the encoder just returned
                        // try-again-later. This keeps encoder output drained before new frames are
                        // pushed into it.
                        if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Only drain the decoder once the encoder has no output pending
                            long decStartTime = System.currentTimeMillis();
                            outputBufIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                            if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                Log.d("DBG", "no output from decoder available");
                                decoderOutputAvailable = false;
                            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                Log.d("DBG", "decoder output buffers changed (we don't care)");
                            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // this happened before the first frame was returned
                                MediaFormat decOFormat = decoder.getOutputFormat();
                                Log.d("DBG", "decoder output format chnaged " + decOFormat);
                            } else if (outputBufIndex < 0) {
                                Log.d("DBG",
                                        "unexpected result from decoder.dequeueOutputBuffer: " + outputBufIndex);
                            } else {
                                Log.d("DBG", "surface decoder given buffer " + outputBufIndex + " (size="
                                        + info.size + ")");

                                // Only buffers with data are rendered to the SurfaceTexture; empty
                                // ones are released without drawing.
                                boolean doRender = (info.size != 0);

                                // As soon as we call releaseOutputBuffer, the
                                // buffer will be forwarded
                                // to SurfaceTexture to convert to a texture. The
                                // API doesn't guarantee
                                // that the texture will be available before the
                                // call returns, so we
                                // need to wait for the onFrameAvailable callback
                                // to fire.
                                decoder.releaseOutputBuffer(outputBufIndex, doRender);
                                if (doRender)
                                {
                                    // drawImage renders the new texture into the EGL surface made
                                    // current earlier, which is the encoder's input surface.
                                    decoderSurface.awaitNewImage();
                                    decoderSurface.drawImage();
                                    long decEndTime = System.currentTimeMillis();
                                    // Covers the span from before the dequeue until the frame has
                                    // been drawn.
                                    decoTime = decEndTime - decStartTime;
                                    decodingTimeSum += decoTime;
                                    // Converts microseconds to nanoseconds for the EGL timestamp:
                                    // 33366 µs becomes 33366000 ns.
                                    encoderSurface.setPresentationTime(info.presentationTimeUs * 1000);
                                    encoderSurface.swapBuffers();
                                }

                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    // forward decoder EOS to encoder
                                    Log.d("DBG", "signaling input EOS");
                                    // With surface input, the end of the stream is signalled this
                                    // way rather than through a queued buffer. The encoder then
                                    // emits the end-of-stream flag that ends the outer loop.
                                    encoder.signalEndOfInputStream();
                                }
                            }
                        } // if(outputBufIndex == INFO...
                    }
                }
                // Skipped if the loop throws, but the finally block still releases everything and
                // reports completion.
                totalTime = System.currentTimeMillis() - procs;
            } finally {
                // Surfaces go before codecs. The muxer is stopped only if it was started, because
                // MediaMuxer.stop throws on an unstarted muxer.
                Log.d("DBG", "Stopping everything normally...");

                if (encoderSurface != null) {
                    encoderSurface.release();
                    encoderSurface = null;
                }
                if (decoderSurface != null) {
                    decoderSurface.release();
                    decoderSurface = null;
                }
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                    decoder = null;
                }
                if (mMuxer != null) {
                    if (mMuxerStarted) {
                        mMuxer.stop();
                    }
                    mMuxer.release();
                    mMuxer = null;
                }
                extractor.release();

                long procFinishTime = System.currentTimeMillis();

                Log.d("DBG", "EDITING TIME: " + (procFinishTime - procStartTime));
                // Called on this worker thread, not the UI thread.
                myContext.workloadFinished();
            }
        }
    }

    /**
     * Logs the timing sums collected by the worker, then hands off to the base workload class.
     */
    @Override
    public void workloadFinished() {
        File input = new File(this.getExternalFilesDir(null), "video3_baseline_level31_12Mbps.mp4");
        Log.d("DBG", "The workload has finished. Encoding time: " + encodingTimeSum + " Decoding time: " + decodingTimeSum
                + " Muxing time: " + totalMuxTime + " Total time: " + totalTime);
        super.workloadFinished();
    }

    /**
     * Deletes the input sample from the app's external files directory, so a later run will not
     * find it there.
     */
    @Override
    public void workloadCancelled() {
        File input = new File(this.getExternalFilesDir(null), "video3_baseline_level31_12Mbps.mp4");
        if (input.exists()) {
            input.delete();
        }
        super.workloadCancelled();
    }

    @Override
    public WorkloadResult buildWorkloadResult() {
        return null;
    }
}
