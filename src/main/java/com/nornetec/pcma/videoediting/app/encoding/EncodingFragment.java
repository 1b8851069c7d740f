/*
 * Runs a timed video decode, effect and re-encode pass and reports how long each stage took.
 * Shortly after the view is created, a worker thread opens a source clip from the hosting
 * activity's assets. It decodes the clip's first video track into an output surface that has an
 * effect applied, draws each frame into the encoder's input surface, and muxes the encoded stream
 * into an MPEG-4 file. Per-stage wall-clock times build up in the thread's fields. Progress is
 * posted to the UI thread. At the end the output file is deleted and the times go to the activity
 * in a Bundle keyed by ResultType; failures go to workloadFailed instead.
 */
package com.nornetec.pcma.videoediting.app.encoding;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.pcma.videoediting.app.R;
import com.nornetec.pcma.videoediting.app.mediaeffects.EncodingProgressDisplayView;
import com.nornetec.pcma.videoediting.app.mediaeffects.VideoEditingSurfaceWorkload;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.LamoishEffect;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Owns the progress view and one DecoderEncoderThread per created view, and bridges the thread's
 * results back to the hosting activity.
 */
public class EncodingFragment extends Fragment {

    private View root;
    /**
     * Created in onCreateView and started once by the timer in onViewCreated; a Thread object
     * cannot be started a second time.
     */
    private DecoderEncoderThread processingThread;
    private EncodingProgressDisplayView encodingProgressDisplayView;

    private static final String TAG = EncodingFragment.class.getSimpleName();
    private static final boolean VERBOSE = false;           // lots of logging

    public static EncodingFragment newInstance() {
        return new EncodingFragment();
    }

    /**
     * Bundle keys for the timing results handed to onEncodingFinished; encodingFinished fills each
     * key from the matching thread getter.
     */
    public enum ResultType
    {
        TIME_EXTRATING("time_extracting_ms"),
        TIME_DECODING("time_decoding"),
        TIME_DECODING_IDLE("time_decoding_idle"),
        TIME_BUFFER_SWAP("time_buffer_swap"),
        TIME_ENCODING_MUXING("time_encoding_muxing"),
        TIME_ENCODING_IDLE("time_encoding_idle"),
        TIME_TOTAL("time_total");

        private final String keyName;

        ResultType(String keyName)
        {
            this.keyName = keyName;
        }

        public String keyName()
        {
            return keyName;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_encoding, container, false);
        encodingProgressDisplayView = (EncodingProgressDisplayView) root.findViewById(R.id.encodingProgressDisplayView);
        // The progress maximum comes from a resource, and updateProgress scales presentation times
        // against it.
        encodingProgressDisplayView.setProgressMaxValue(getResources().getInteger(R.integer.encoding_progress_max));
        processingThread = new DecoderEncoderThread();

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The start is delayed 400 ms and runs on an Rx computation thread, so
        // processingThread.start() is not called from the UI thread.
        Observable
                .timer(400L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(aLong -> processingThread.start());
    }

    @Override
    public void onDestroyView() {
        // Interrupting only sets the flag. The loops in run check it between dequeue calls, so the
        // thread can still wait up to one TIMEOUT_USEC before it leaves and releases everything in
        // its finally block.
        processingThread.interrupt();
        super.onDestroyView();
    }

    /**
     * Does the whole pipeline on its own thread. run calls initializeExtraction to create the
     * extractor, codecs, surfaces and muxer, starts the codecs, and then loops: it feeds one
     * extractor sample to the decoder, drains the encoder into the muxer, and renders decoded
     * frames into the encoder surface. All codec state lives in these fields and is touched only
     * from this thread.
     */
    private class DecoderEncoderThread extends Thread {
        private MediaCodec decoder;
        private long duration;
        private MediaExtractor extractor;
        private MediaCodec encoder = null;
        private InputSurface encoderSurface = null;
        private OutputSurface decoderSurface = null;
        String mimem;
        int mTrackIndex;
        /**
         * Wait per dequeue call, in microseconds: 10000 µs is 10 ms.
         */
        final int TIMEOUT_USEC = 10000;
        private MediaMuxer mMuxer = null;
        /**
         * Set once by startMuxer; drainOutputFromEncoder refuses to write samples until it is
         * true.
         */
        boolean mMuxerStarted = false;
        private long startMuxerTime = 0;
        /**
         * The time fields from here down are millisecond totals gathered across the whole loop.
         */
        private long extractingTime = 0;
        private long decodingTime = 0;
        private long decodingIdleTime = 0;
        private long bufferSwapTime = 0;
        private long encodingAndMuxingTime = 0;
        private long encodingIdleTime = 0;
        private long totalTime = 0;
        /**
         * Set from the encoder's end-of-stream flag; this ends the outer loop.
         */
        private boolean outputDone;
        /**
         * Highest value published so far; it only grows and never goes past the view's maximum.
         */
        private int progress = 0;
        private boolean inputDone;
        /**
         * -1 means no decoded frame has been seen yet; updateProgress measures all frames from the
         * first timestamp stored here.
         */
        private long firstPresentationTime = -1;

        /**
         * encodingFinished is called from run's finally block on this same thread, so these
         * getters are read after the loop has stopped writing the fields.
         */
        public long getStartMuxerTime() {
            return startMuxerTime;
        }

        public long getExtractingTime() {
            return extractingTime;
        }

        public long getEncodingAndMuxingTime() {
            return encodingAndMuxingTime;
        }

        public long getDecodingTime() {
            return decodingTime;
        }

        public long getBufferSwapTime() {
            return bufferSwapTime;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getDecodingIdleTime() {
            return decodingIdleTime;
        }

        public long getEncodingIdleTime() {
            return encodingIdleTime;
        }

        public void run() {
            // Covers setup and teardown as well, unlike totalTime, which covers only the
            // processing loop.
            long startTime = System.currentTimeMillis();
            extractor = new MediaExtractor();

            try {
                BaseWorkloadActivity.WorkloadFileDescriptor workloadFileDescriptor = getSourcePath();
                // The descriptor carries an offset and a length, so the extractor reads just that
                // slice of the file.
                extractor.setDataSource(workloadFileDescriptor.getFileDescriptor(), workloadFileDescriptor.getStart(), workloadFileDescriptor.getLength());
                initializeExtraction();

            } catch (Exception e) {
                e.printStackTrace();
                releaseAfterSetupFailure();
                reportFailure(e.getMessage());
                return;
            }

            // decoder stays null when no track has a MIME type starting with "video/", because
            // initializeExtraction creates the codecs only inside that branch.
            if (decoder == null) {
                logVerbose("Can't find video info!");
                releaseAfterSetupFailure();
                reportFailure("Can't find video info!");
                return;
            }

            logVerbose("Start decoder");
            decoder.start();
            logVerbose("Start encoder");
            // The encoder's input surface was already created in initializeExtraction, between
            // configure and start, as MediaCodec requires.
            encoder.start();

            // One BufferInfo is shared by both dequeues. Each dequeue overwrites it, so its fields
            // are used before the next call.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            outputDone = false;
            inputDone = false;
            try {
                long timeInLoop = System.currentTimeMillis();
                while (!outputDone && !Thread.currentThread().isInterrupted()) {
                    // Feed more data to the decoder.
                    if (!inputDone) {
                        // At most one input buffer is queued per outer pass, and no more are
                        // queued once the extractor is exhausted.
                        readInputFromDecoder();
                    }
                    boolean decoderOutputAvailable = true;

                    // Repeats until the decoder has no frame ready. The encoder is tried first on
                    // every pass.
                    while (decoderOutputAvailable && !Thread.currentThread().isInterrupted())
                    {
                        // Encoder driven step: one dequeue attempt per iteration.
                        long timeInEncoderOutputAvailable = System.currentTimeMillis();
                        // Blocks for up to 10 ms waiting for encoded output.
                        int encoderStatus = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no output available yet
                            logVerbose("no output from encoder available");
                            encodingIdleTime += System.currentTimeMillis() - timeInEncoderOutputAvailable;
                        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // This arrives before the first encoded buffer, and it is the point
                            // where the muxer can learn the track format and start.
                            startMuxer();
                            encodingAndMuxingTime += System.currentTimeMillis() - timeInEncoderOutputAvailable;
                        } else if (encoderStatus < 0) {
                            logVerbose("unexpected result from encoder.dequeueOutputBuffer: " +
                                    encoderStatus);
                            encodingIdleTime += System.currentTimeMillis() - timeInEncoderOutputAvailable;
                            // let's ignore it
                        } else {
                            drainOutputFromEncoder(encoderStatus, info, timeInEncoderOutputAvailable);
                        }

                        // Decoder driven step, only when the encoder had nothing to give.
                        if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Any encoder result other than TRY_AGAIN_LATER skips decoding on this
                            // pass and the inner loop repeats, so pending encoded output is
                            // drained before another frame is rendered into the encoder's surface.
                            logVerbose("Output from encoder available - draining and skipping decoding");
                        } else {
                            long timeInDecoderOutputAvailable = System.currentTimeMillis();
                            int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

                            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                logVerbose("no output from decoder available");
                                // Leaving the inner loop returns to the outer loop, which can
                                // queue more input for the decoder.
                                decoderOutputAvailable = false;
                                decodingIdleTime += System.currentTimeMillis() - timeInDecoderOutputAvailable;

                            }
                            else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                            {
                                logVerbose("decoder output format chnaged " + decoder.getOutputFormat());
                                decodingIdleTime += System.currentTimeMillis() - timeInDecoderOutputAvailable;
                            }
                            else if (decoderStatus < 0)
                            {
                                logVerbose("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                                decodingIdleTime += System.currentTimeMillis() - timeInDecoderOutputAvailable;
                            }
                            else
                            {
                                logVerbose("surface decoder given buffer " + decoderStatus + " (size=" + info.size + ")");
                                // Empty buffers, such as a bare end-of-stream buffer, carry no
                                // frame, so nothing is rendered for them.
                                boolean doRender = (info.size != 0);

                                logVerbose("releasing decoder output. doRender: "+ doRender);
                                // Uses info.presentationTimeUs before the next dequeue overwrites
                                // it.
                                updateProgress(info);
                                // With doRender true, the frame is sent to the decoder's output
                                // surface only when it is released, so this must come before
                                // awaitNewImage.
                                decoder.releaseOutputBuffer(decoderStatus, doRender);


                                if (doRender) {
                                    decoderSurface.awaitNewImage();
                                    decoderSurface.drawImage();
                                    decodingTime += System.currentTimeMillis() - timeInDecoderOutputAvailable;
                                    // Encode the received texture
                                    long timeInSwapBuffers = System.currentTimeMillis();
                                    // Converts microseconds to nanoseconds: a frame at 33,333 µs
                                    // is stamped 33,333,000 ns.
                                    encoderSurface.setPresentationTime(info.presentationTimeUs * 1000);
                                    // Submits the drawn frame to the encoder's input surface.
                                    // Timing starts after drawImage, so the swap is counted on its
                                    // own, apart from decoding.
                                    encoderSurface.swapBuffers();
                                    bufferSwapTime += System.currentTimeMillis() - timeInSwapBuffers;
                                }
                                // After the decoder's end of stream, the encoder is told that
                                // input has ended. Its final buffer then carries the end-of-stream
                                // flag, which sets outputDone.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    logVerbose("signaling input EOS");
                                    // Send the encoder the EOS signal to make it flush the remaining output.
                                    encoder.signalEndOfInputStream();
                                }
                            }
                        }
                    }
                }
                // Set only when the loop exits without an exception, including exits caused by an
                // interrupt; after an exception it stays 0.
                totalTime =  System.currentTimeMillis() - timeInLoop;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The finally block still runs after this, so encodingFinished is also called
                // after a reported failure.
                reportFailure(e.getMessage());
            }
            finally {
                logVerbose("Stopping everything normally...");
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
                // MediaMuxer.stop throws if the muxer never started or got no samples, so it is
                // wrapped here and release still runs in the finally block.
                if (mMuxer != null) {
                    try
                    {
                        mMuxer.stop();
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "Error during muxer stop & release.", e);
                    }
                    finally
                    {
                        mMuxer.release();
                        mMuxer = null;
                    }
                }

                // The extractor is created at the top of run before anything can fail, so it is
                // never null here.
                extractor.release();

                long endTimeTotal = System.currentTimeMillis() - startTime;
                Log.d(TAG, "EDITING TIME: " + endTimeTotal);
                encodingFinished();
            }

        }

        /**
         * Used only before the codecs are started, so they are released without stop.
         */
        private void releaseAfterSetupFailure() {
            if (encoderSurface != null) { encoderSurface.release(); encoderSurface = null; }
            if (decoderSurface != null) { decoderSurface.release(); decoderSurface = null; }
            if (encoder != null) { encoder.release(); encoder = null; }
            if (decoder != null) { decoder.release(); decoder = null; }
            if (mMuxer != null) { mMuxer.release(); mMuxer = null; }
            extractor.release();
        }

        /**
         * Example: with a maximum of 100, a duration of 10,000,000 µs and a first timestamp of 0,
         * a frame at 2,500,000 µs gives 1 + 100*2,500,000/10,000,000 = 26. The leading 1 makes the
         * first frame publish 1.
         */
        private void updateProgress(MediaCodec.BufferInfo info)
        {
            if(firstPresentationTime < 0)
                firstPresentationTime = info.presentationTimeUs;

            // getMaxValue() times a long difference is computed as a long before the division, so
            // large microsecond values are not cut to int first.
            int newProgress = 1 + (int)(encodingProgressDisplayView.getMaxValue() * (info.presentationTimeUs - firstPresentationTime) / duration);
            if(newProgress > progress)
            {
                // The clamp keeps frames beyond the container's stated duration from going past
                // the maximum.
                progress = Math.min(newProgress, encodingProgressDisplayView.getMaxValue());
                Log.d(TAG, "Publishing encoding progress: " + progress + "/" + encodingProgressDisplayView.getMaxValue());
                publishProgress(progress);
            }
        }

        /**
         * Writes one encoded buffer to the muxer, records end of stream, and hands the buffer back
         * to the encoder. The time since timeAvailable, including the dequeue wait, goes into
         * encodingAndMuxingTime.
         */
        private void drainOutputFromEncoder(int encoderStatus, MediaCodec.BufferInfo info, long timeAvailable) {
            // Normal flow: get output encoded buffer, send to muxer.
            ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);

            // A null buffer is logged, but the code below still reads the flags and releases the
            // index.
            if (encodedData == null) {
                logVerbose("encoderOutputBuffer " + encoderStatus + " was null");
            } else if (info.size != 0) {
                // Encoded data before the output format change would have no muxer track, so it is
                // rejected.
                if (!mMuxerStarted) {
                    throw new RuntimeException("muxer hasn't started");
                }
                // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
                encodedData.position(info.offset);
                encodedData.limit(info.offset + info.size);
                logVerbose("Muxing...");
                mMuxer.writeSampleData(mTrackIndex, encodedData, info);
                logVerbose("sent " + info.size + " bytes to muxer");
            }
            // Read for empty buffers too, because the end-of-stream buffer often has size 0.
            outputDone = ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
            // Encoder output is never rendered; false only returns the buffer to the codec.
            encoder.releaseOutputBuffer(encoderStatus, false);
            encodingAndMuxingTime += System.currentTimeMillis() - timeAvailable;
        }

        /**
         * Adds the encoder's single output track and starts the muxer. A second format change
         * throws, because a started MediaMuxer cannot take new tracks.
         */
        private void startMuxer() {

            if (mMuxerStarted) {
                throw new RuntimeException("format changed twice");
            }

            MediaFormat newFormat = encoder.getOutputFormat();
            logVerbose("encoder output format changed: " + newFormat);
            // now that we have the Magic Goodies, start the muxer
            mTrackIndex = mMuxer.addTrack(newFormat);
            mMuxer.start();
            mMuxerStarted = true;
        }

        /**
         * Moves at most one sample from the extractor into a decoder input buffer, or queues end
         * of stream once the samples run out. The wait for a free buffer counts toward
         * extractingTime.
         */
        private void readInputFromDecoder() {
            long timeInReadInput = System.currentTimeMillis();
            int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);

            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = decoder.getInputBuffer(inputBufIndex);
                if (inputBuf != null) {
                    // Read the sample data into the ByteBuffer.  This neither respects nor
                    // updates inputBuf's position, limit, etc.
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative size means the selected track has no more samples; an empty
                    // buffer with the end-of-stream flag is queued, and no further input is read.
                    if (chunkSize < 0)
                    {
                        logVerbose("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                    else
                    {
                        // The sample's presentation time comes from the extractor, and advance()
                        // moves to the next sample only after it is queued.
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            } else {
                logVerbose("input buffer not available");
            }
            extractingTime += System.currentTimeMillis() - timeInReadInput;
        }

        /**
         * Sets up the codecs, surfaces and muxer for the first video track only; break stops at
         * that track. Other tracks are never selected, and if there is no video track every codec
         * field stays null.
         */
        private void initializeExtraction() throws Exception
        {
            // Set some properties.  Failing to specify some of these can cause the MediaCodec
            // configure() call to throw an unhelpful exception.
            int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    // KEY_DURATION is in microseconds and is the denominator in updateProgress.
                    duration = format.getLong(MediaFormat.KEY_DURATION);
                    mimem = mime;
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);


                    // The output keeps the source's MIME type and size: 8,000,000 bit/s, 30 fps,
                    // and a key frame every 10 seconds.
                    MediaFormat outFormat = MediaFormat.createVideoFormat(mime, width, height);
                    outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                    outFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
                    outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                    encoder = MediaCodec.createEncoderByType(mimem);
                    logVerbose("Configuring encoder");
                    encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    logVerbose("Configuring encoder done");

                    // createInputSurface must be called after configure and before start;
                    // makeCurrent is called on this thread, which later draws and swaps.
                    encoderSurface = new InputSurface(encoder.createInputSurface());
                    encoderSurface.makeCurrent();

                    decoderSurface = new OutputSurface();

                    // The effect, the frame size and 0.7f are passed to the decoder surface before
                    // the decoder is configured to render into it.
                    decoderSurface.changeFragmentShader(new LamoishEffect(), new Size(width, height), 0.7f);
                    decoder = MediaCodec.createDecoderByType(mime);
                    logVerbose("Configuring decoder");
                    // The decoder outputs to decoderSurface's Surface, so its output buffers hold
                    // no pixel data this code reads.
                    decoder.configure(format, decoderSurface.getSurface(), null, 0);
                    logVerbose("Configuring decoder done");

                    // out file
                    String outputLocation = getOutputPath();
                    logVerbose("The outputLoc is: " + outputLocation);

                    // mTrackIndex stays -1 until startMuxer adds the track once the encoder
                    // reports its output format.
                    mMuxer = new MediaMuxer(outputLocation, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    mTrackIndex = -1;
                    mMuxerStarted = false;
                    break;
                }
            }
        }
    }

    /**
     * Called from the worker thread, so the view update is posted to the UI thread; it is dropped
     * if the fragment has no activity.
     */
    private void publishProgress(final int progress) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(
                () -> encodingProgressDisplayView.setProgressValue(progress)
        );
    }

    private void reportFailure(String message) {
        // Assumes the host activity is a VideoEditingSurfaceWorkload; when detached the failure is
        // not reported.
        VideoEditingSurfaceWorkload activity = (VideoEditingSurfaceWorkload) getActivity();
        if (activity != null) {
            activity.workloadFailed(message);
        }
    }

    /**
     * Runs on the processing thread from run's finally block. It deletes the output file and sends
     * the timing Bundle to the activity, and does nothing if the fragment is detached.
     */
    private void encodingFinished()
    {
        if (getActivity() == null) {
            return;
        }
        // Delete output video file:
        if(new File(getOutputPath()).delete())
        {
            Log.d(TAG, "Output file deleted");
        }
        else
        {
            Log.w(TAG, "Cannot delete output file");
        }

        String timeReport = "Encoding finished. Times: " + "\n"
                + "Extracting: " + processingThread.getExtractingTime() + "\n"
                + "Decoding: " + processingThread.getDecodingTime() + "\n"
                + "DecodingIdle: " + processingThread.getDecodingIdleTime() + "\n"
                + "Buffer-swap: " + processingThread.getBufferSwapTime() + "\n"
                + "EncodingAndMuxing: " + processingThread.getEncodingAndMuxingTime() + "\n"
                + "EncodingIdle: " + processingThread.getEncodingIdleTime() + "\n"
                + "Total: " + processingThread.getTotalTime();

        Bundle timeResults = new Bundle();
        timeResults.putLong(ResultType.TIME_EXTRATING.keyName(),processingThread.getExtractingTime());
        timeResults.putLong(ResultType.TIME_DECODING.keyName(),processingThread.getDecodingTime());
        timeResults.putLong(ResultType.TIME_DECODING_IDLE.keyName(),processingThread.getDecodingIdleTime());
        timeResults.putLong(ResultType.TIME_BUFFER_SWAP.keyName(),processingThread.getBufferSwapTime());
        timeResults.putLong(ResultType.TIME_ENCODING_MUXING.keyName(),processingThread.getEncodingAndMuxingTime());
        timeResults.putLong(ResultType.TIME_ENCODING_IDLE.keyName(),processingThread.getEncodingIdleTime());
        timeResults.putLong(ResultType.TIME_TOTAL.keyName(),processingThread.getTotalTime());

        Log.d(TAG, timeReport);
        ((VideoEditingSurfaceWorkload)getActivity()).onEncodingFinished(timeResults);
    }

    /**
     * Opens the first entry of VIDEO_SAMPLES_30FPS from the activity. An IOException is rethrown
     * unchecked, so run's setup catch reports it.
     */
    private BaseWorkloadActivity.WorkloadFileDescriptor getSourcePath() {
        try {
            return ((BaseWorkloadActivity) getActivity()).getAssetFileDescriptor(VideoEditingSurfaceWorkload.VIDEO_SAMPLES_30FPS[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a separator only when missing, so the file sits directly inside the app's external
     * files directory.
     */
    private String getOutputPath() {
        String path = getActivity().getExternalFilesDir(null).getPath();
        if (!path.endsWith(File.separator))
        {
            path += File.separator;
        }
        return path + "work2_video_edited.avi";
    }

    /**
     * VERBOSE is a compile-time false, so nothing is logged, though callers still build their
     * message strings.
     */
    private static void logVerbose(String message) {
        if (VERBOSE) {
            Log.d(TAG, message);
        }
    }

    /**
     * MediaCodecList.findEncoderForFormat returns null when no codec supports the format.
     */
    private static String findEncoder(MediaFormat mFormat) {
        String encoderName = new MediaCodecList(MediaCodecList.ALL_CODECS)
                .findEncoderForFormat(mFormat);
        return encoderName;
    }
    /**
     * Same lookup for decoders, through findDecoderForFormat.
     */
    private static String findDencoder(MediaFormat mFormat) {
        String encoderName = new MediaCodecList(MediaCodecList.ALL_CODECS)
                .findDecoderForFormat(mFormat);
        return encoderName;
    }
}
