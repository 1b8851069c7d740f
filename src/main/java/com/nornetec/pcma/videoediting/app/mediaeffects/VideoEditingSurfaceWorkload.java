/*
 * Runs a video-editing benchmark: it plays eight clips in turn through ExoPlayer onto a GL surface
 * view that cycles through shader effects, collects the average GL and decoder frame rates for
 * each clip, then hands over to an encoding fragment and finally reports everything as a workload
 * result. Playback starts only after three things have happened: the copy step has emitted, the
 * surface view has supplied its Surface, and startRunningWorkload has been called; an Rx zip
 * pipeline joins them. The clips run as a 30 fps phase and then a 60 fps phase. A normal end, a
 * player error, too many dropped frames or a 13 second timeout each go through exoPlayerCompleted,
 * which records the clip and moves on. While a clip plays, a 50 ms poll refreshes the on-screen
 * statistics, and each rendered frame updates the progress bars and time text; exoPlayer,
 * mVideoSurfaceView, videoType, currentVideoIndex and secResults are shared across these paths.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.pcma.videoediting.app.MiscUtils;
import com.nornetec.pcma.videoediting.app.R;
import com.nornetec.pcma.videoediting.app.encoding.EncodingFragment;
import com.nornetec.pcma.videoediting.app.exoplayer.DemoPlayer;
import com.nornetec.pcma.videoediting.app.exoplayer.ExtractorRendererBuilder;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.ContrastEffect;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.GreyScaleEffect;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.LamoishEffect;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.ShaderInterface;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.TemperatureEffect;
import com.nornetec.pcma.videoediting.app.mediaeffects.renderer.VideoRenderer2;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.internal.util.SubscriptionList;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

/**
 * Implements VideoRenderer2.FrameListener so that the renderer's onFrame callback drives the
 * progress bars and the time text.
 */
public class VideoEditingSurfaceWorkload extends BaseWorkloadActivity implements VideoRenderer2.FrameListener {

    private static final String TAG = "VideoEditingSurfaceWorkload";

    /**
     * Selects which running sum addResult adds a value to: the GL frame rate or the decoder frame
     * rate.
     */
    private static final int RESULT_GL = 0;
    private static final int RESULT_DECODER = 1;

    /**
     * Phase markers held in videoType; the 30 fps clips play first, and exoPlayerCompleted
     * switches to the 60 fps phase once VIDEO_SAMPLES_30FPS is used up.
     */
    private static final int VIDEO_TYPE_30_FPS = 1;
    private static final int VIDEO_TYPE_60_FPS = 2;

    public static final String PATH_30FPS = "/30fps";
    public static final String PATH_60FPS = "/60fps";

    /**
     * Clip names for the 30 fps phase, played in array order; currentVideoIndex indexes into this
     * array, and its length decides when the phase ends.
     */
    public static final String[] VIDEO_SAMPLES_30FPS = new String[]{
            "mountain_1280x720_30fps_vbr.avi", "mountain_1920x1080_30fps_vbr.avi", "mountain_2560x1440_30fps_vbr.avi", "mountain_3200x1800_30fps_vbr.avi"};

    public static final String[] VIDEO_SAMPLES_60FPS = new String[]{
            "storm_1280x720_60fps_vbr.avi", "storm_1920x1080_60fps_vbr.avi", "storm_2560x1440_60fps_vbr.avi", "storm_3200x1800_60fps_vbr.avi"};

    /**
     * Effects handed to the surface view; SHADERS_NAMES must stay parallel to this array, because
     * updateShaderName indexes it using SHADERS.length.
     */
    private static final ShaderInterface[] SHADERS = new ShaderInterface[]{
            new TemperatureEffect(), new GreyScaleEffect(), new ContrastEffect(), new LamoishEffect()};

    private static final int[] SHADERS_NAMES = new int[]{
            R.string.effect_temperature, R.string.effect_grey_scale, R.string.effect_contrast, R.string.effect_lamoish};

    /**
     * Name of the clip now playing; exoPlayerCompleted passes it to addResult to label the
     * per-clip items.
     */
    private String videoName;

    /**
     * Volatile because frame callbacks read it while the main thread can set it to null; readers
     * copy it to a local first, so the null check and the later use see the same reference.
     */
    private volatile DemoPlayer exoPlayer;
    private int workloadProgress = 0;
    private VideoProgressDisplayView videoProgressDisplayView;
    private VideoEffectDisplayView videoEffectDisplayView;
    private ViewGroup root;
    private View progress;
    private TextView tvGLFps;
    private TextView tvDrawFps;
    private TextView tvVideo;
    private TextView tvAvgLatency;
    private TextView tvCoVarLatency;
    private TextView tvDroppedFrames;

    private Uri video;
    private int videoType;

    /**
     * Running sums of the per-clip averages for each phase and metric; buildWorkloadResult reports
     * them as the typed results.
     */
    private Double cumulateGLResult30fps = 0d;
    private Double cumulateDecoderResult30fps = 0d;
    private Double cumulateGLResult60fps = 0d;
    private Double cumulateDecoderResult60fps = 0d;

    private VideoSurfaceView mVideoSurfaceView;
    /**
     * Formats the live statistics with at least two integer digits and exactly one decimal, e.g.
     * 7.3 becomes "07.3" and 59.94 becomes "59.9".
     */
    NumberFormat nf;
    /**
     * Replay subjects, so an item emitted before the startup pipeline subscribes is still
     * delivered; one carries the Surface from the view, and the other fires when
     * startRunningWorkload runs.
     */
    private ReplaySubject<Surface> surfaceReadySubject = ReplaySubject.create();
    private ReplaySubject<Void> workloadReadySubject = ReplaySubject.create();

    /**
     * Collects every secondary result; startRunningWorkload creates it and addResult fills it, so
     * addResult needs startRunningWorkload to have run first.
     */
    ImmutableList.Builder<WorkloadResultItem> secResults;
    private RelativeLayout progressIndicatorLayout;
    private String testNames[];

    private Bundle encodingResults;
    /**
     * Holds the startup pipeline and the statistics poll so onDestroy can cancel both at once.
     */
    private SubscriptionList subscriptionList = new SubscriptionList();
    private Subscription videoDataSubscription;
    private Observable<VideoData> videoDataObservable;

    /**
     * Position within the current phase's clip array; it also picks the effect name, and it
     * returns to 0 when the 60 fps phase starts.
     */
    private int currentVideoIndex = 0;
    /**
     * Main-thread handler used only to post and cancel the playback timeout.
     */
    private Handler mtHandler = new Handler(Looper.getMainLooper());
    long lastProgress = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gl_main);
        root = (ViewGroup) findViewById(R.id.rlRoot);
        mVideoSurfaceView = (VideoSurfaceView) findViewById(R.id.video_surface_view);
        progress = findViewById(R.id.vProgress);
        progress.setVisibility(View.GONE);
        videoProgressDisplayView = (VideoProgressDisplayView) findViewById(R.id.videoProgressDisplayView);
        videoProgressDisplayView.setProgressMaxValue(getResources().getInteger(R.integer.video_progress_display_max));
        videoEffectDisplayView = (VideoEffectDisplayView) findViewById(R.id.videoEffectDisplayView);
        videoEffectDisplayView.setProgressMaxValue(getResources().getInteger(R.integer.video_progress_effect_max));
        tvGLFps = (TextView) findViewById(R.id.tvGLFps);
        tvDrawFps = (TextView) findViewById(R.id.tvDrawFps);
        tvVideo = (TextView) findViewById(R.id.tvVideo);
        tvAvgLatency = (TextView) findViewById(R.id.tvAvgLatency);
        tvCoVarLatency = (TextView) findViewById(R.id.tvCoVarLatency);
        tvDroppedFrames = (TextView) findViewById(R.id.tvDroppedFrames);

        // The effect name is set right after the shaders so the label matches the first shader
        // before any clip plays.
        mVideoSurfaceView.setShaders(SHADERS);
        updateShaderName();
        // Each Surface the view reports is pushed into the replay subject that gates playback.
        mVideoSurfaceView.setListener(surfaceReadySubject::onNext);

        progressIndicatorLayout = (RelativeLayout) findViewById(R.id.subtest_progress_indicator);
        // Sets the total step count from resources; updateWorkloadProgress below shows the first
        // step name and moves workloadProgress to 1.
        initializeProgressIndicator(progressIndicatorLayout, getString(R.string.videoedit_progress_title), getResources().getInteger(R.integer.video_editing_test_number));
        testNames = getResources().getStringArray(R.array.videoedit_test_names);
        updateWorkloadProgress();

        // Builds the polling observable without subscribing; the poll starts only once playback
        // begins.
        buildObservables();

        nf = new DecimalFormat();
        nf.setMinimumIntegerDigits(2);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);

        Log.d("DBG", "Start copying");
        // The first zip waits for the callable's value and the first Surface and keeps the
        // Surface; the second waits for the ready signal and keeps the Surface again. Since
        // fromCallable emits one item, the zip finishes after one pair, so later surfaces or
        // signals are ignored. The chain runs on io, waits one second on computation, then starts
        // playback and polling on the main thread; any error fails the workload.
        Subscription subscription = Observable.fromCallable(this::copyVideoFiles)
                .zipWith(surfaceReadySubject, (a, b) -> b)
                .zipWith(workloadReadySubject, (a, b) -> a)
                .subscribeOn(Schedulers.io())
                .delay(1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(surface -> {
                    progress.setVisibility(View.GONE);
                    Log.d("DBG", "Ready to start test");
                    playMovie(surface);
                    subscribeObservables();
                }, (e) -> {
                    Log.e(TAG, "Error during video editing initialization", e);
                    workloadFailed("Error during video editing initialization");
                });
        subscriptionList.add(subscription);
    }

    /**
     * Shows the current step name, then advances; it is called once in onCreate and once per
     * finished clip, e.g. after the first clip it shows testNames[1] and workloadProgress becomes
     * 2.
     */
    private void updateWorkloadProgress() {
        updateProgressIndicator(progressIndicatorLayout, testNames[workloadProgress], workloadProgress);
        workloadProgress++;
    }

    /**
     * Switches the screen from playback to the encoding step once both phases are done.
     */
    private void prepareForEncoding() {
        // The poll must stop before mVideoSurfaceView is set to null below, because each poll
        // reads statistics from that view.
        if (videoDataSubscription != null)
            videoDataSubscription.unsubscribe();

        mVideoSurfaceView.setVisibility(View.GONE);
        findViewById(R.id.llFpsContainer).setVisibility(View.GONE);
        findViewById(R.id.llFrameDataContainer).setVisibility(View.GONE);
        videoEffectDisplayView.setVisibility(View.GONE);
        videoProgressDisplayView.showProgressTextView(false);
        videoProgressDisplayView.setProgressValue(videoProgressDisplayView.getProgressMaxValue());

        // With the view field null, handleGenericPlayerError no longer advances, so late player
        // errors are only logged.
        mVideoSurfaceView = null;
        System.gc();

        // The container is made visible, and the encoding fragment replaces its content with a
        // fade.
        findViewById(R.id.flEncodingFragment).setVisibility(View.VISIBLE);
        EncodingFragment encodingFragment = EncodingFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(
                        android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.flEncodingFragment, encodingFragment, EncodingFragment.class.getSimpleName())
                .commit();
    }

    private void copyIfAbsent(int videoResourceId, String path) {
        InputStream out = getResources().openRawResource(videoResourceId);

        File sampleDir = new File(getFilesDir().getPath() + path);

        if (!sampleDir.exists() && !sampleDir.mkdir()) {
            Exceptions.propagate(new IOException("Cannot create dir: " + sampleDir.getName()));
        }

        String resourceName = getResources().getResourceEntryName(videoResourceId);
        File outFile = new File(sampleDir, resourceName + ".mp4");
        if (!outFile.exists()) {
            OutputStream fo = null;
            try {
                String path2 = outFile.toString();
                Log.d("DBG", "Copying to1: " + path2);
                fo = new FileOutputStream(new File(path2));
                Log.d("DBG", "Copying to: " + path2);
            } catch (FileNotFoundException e) {
                String path2 = outFile.toString();
                Log.e("DBG", "Could not create file {}" + path2, e);
            }

            byte[] data = new byte[1024];
            int count;
            try {
                while ((count = out.read(data, 0, 1024)) != -1) {
                    fo.write(data, 0, count);
                }
            } catch (IOException e) {
                Log.e("DBG", e.getMessage());
            } finally {
                try {
                    out.close();
                    fo.close();
                } catch (IOException e) {
                    Log.e("DBG", e.getMessage());
                }
            }
        }
    }

    /**
     * Stores the encoding figures that buildWorkloadResult reads from this Bundle, then ends the
     * workload through workloadFinished.
     */
    public void onEncodingFinished(Bundle result) {
        encodingResults = result;
        workloadFinished();
    }

    @Override
    public void onFrame() {
        updateVideoProgressTime();
        updateSeekbars();
    }

    /**
     * Both bars start from the played fraction, e.g. 3000 ms of 12000 ms gives 0.25, multiplied by
     * each bar's maximum from resources; the effect bar first passes the fraction through
     * MiscUtils.getEffectInterpolated.
     */
    private void updateSeekbars() {
        final DemoPlayer player = exoPlayer;
        if (player == null) {
            return;
        }
        float progress = ((float) player.getCurrentPosition()) / player.getDuration();

        // View changes go through runOnUiThread so they run on the main thread, whichever thread
        // delivers onFrame.
        runOnUiThread(() -> {
            videoProgressDisplayView.setProgressValue((int) (progress *
                    getResources().getInteger(R.integer.video_progress_display_max)));
            videoEffectDisplayView.setProgressValue((int) (MiscUtils.getEffectInterpolated(progress) *
                    getResources().getInteger(R.integer.video_progress_effect_max)));
        });
    }

    private void updateShaderName() {
        // The modulo keeps the index inside the names array, e.g. index 4 after a phase's fourth
        // clip gives 4 % 4 = 0.
        videoEffectDisplayView.setEffectName(SHADERS_NAMES[currentVideoIndex % SHADERS.length]);
    }

    /**
     * Subscribing starts the poll; each VideoData snapshot is written into the statistics text
     * views on the main thread, and an error prints its trace and ends the poll.
     */
    private void subscribeObservables() {
        videoDataSubscription = videoDataObservable.subscribe(new Observer<VideoData>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(VideoData videoData) {
                tvGLFps.setText("GLfps: " + nf.format(videoData.glFps));
                tvDrawFps.setText("Decoderfps: " + nf.format(videoData.decoderFps));

                tvAvgLatency.setText("AvgLat: " + nf.format(videoData.avgLatency));
                tvCoVarLatency.setText("CoVarLat: " + nf.format(videoData.coVarAvgLatency));
                tvDroppedFrames.setText("DroppedFrames: " + videoData.droppedFrames);
            }
        });
        subscriptionList.add(videoDataSubscription);
    }

    /**
     * Emits every 50 ms starting at once, samples five statistics from mVideoSurfaceView on the
     * computation scheduler, and delivers each VideoData on the main thread. It stays idle until
     * subscribeObservables subscribes. Because the map reads the view field directly, the poll has
     * to be stopped before that field is set to null.
     */
    private void buildObservables() {
        videoDataObservable = Observable.interval(0, 50, TimeUnit.MILLISECONDS)
            .map(aLong -> {
                double gLfps = mVideoSurfaceView.getGLFPS();
                double decodeFps = mVideoSurfaceView.getDecoderFPS();
                double avgLatency = mVideoSurfaceView.getAvgLatency();
                double coVarAvgLatency = mVideoSurfaceView.getCoVarLatency();
                long droppedFrames = mVideoSurfaceView.getDroppedFrames();
                return new VideoData(gLfps, decodeFps, avgLatency, coVarAvgLatency, droppedFrames);
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "PlayMovieActivity onResume");
        super.onResume();
    }

    /**
     * Cancels the startup pipeline and the poll, removes any pending timeout so it cannot fire
     * after destruction, and releases the player.
     */
    @Override
    protected void onDestroy() {
        subscriptionList.unsubscribe();
        mtHandler.removeCallbacks(onExoplayerTimeout);
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Creates a fresh results builder before opening the startup gate, since addResult writes to
     * it as clips finish.
     */
    @Override
    public void startRunningWorkload() {
        Log.d(TAG, "Start running workload!");
        secResults = new ImmutableList.Builder<>();
        workloadReadySubject.onNext(null);
    }

    /**
     * Builds the final report. If startRunningWorkload never ran, secResults is null, so an empty
     * builder is made and no frame-rate totals are added; otherwise four typed totals are appended
     * after the per-clip items.
     */
    @Override
    public WorkloadResult buildWorkloadResult() {
        TestDb.load(BenchmarkTestFamily.PCMA_WORK);
        WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
        ResultType resultType;

        if (secResults == null) {
            secResults = new ImmutableList.Builder<>();
        } else {
            resultType = TestDb.findResultTypeByJavaConstantName(getString(R.string.result_gl30fps));
            secResults.add(new TypedWorkloadResultItem(resultType, cumulateGLResult30fps));
            resultType = TestDb.findResultTypeByJavaConstantName(getString(R.string.result_deconding30fps));
            // The 30 fps decoder sum is reported multiplied by two; the other three sums are
            // reported as accumulated.
            secResults.add(new TypedWorkloadResultItem(resultType, cumulateDecoderResult30fps * 2));

            resultType = TestDb.findResultTypeByJavaConstantName(getString(R.string.result_gl60fps));
            secResults.add(new TypedWorkloadResultItem(resultType, cumulateGLResult60fps));
            resultType = TestDb.findResultTypeByJavaConstantName(getString(R.string.result_deconding60fps));
            secResults.add(new TypedWorkloadResultItem(resultType, cumulateDecoderResult60fps));
        }

        // Each encoding result type is read as a long from encodingResults under its key name;
        // TIME_TOTAL becomes the typed saving result, and every other type becomes a custom item
        // in milliseconds.
        for (EncodingFragment.ResultType resultType1 : EncodingFragment.ResultType.values()) {
            if (resultType1.equals(EncodingFragment.ResultType.TIME_TOTAL)) {
                resultType = TestDb.findResultTypeByJavaConstantName(getString(R.string.result_saving));
                secResults.add(new TypedWorkloadResultItem(resultType, encodingResults.getLong(resultType1.keyName())));
            } else {
                secResults.add(new CustomWorkloadResultItem(resultType1.keyName(), "ms", (double) encodingResults.getLong(resultType1.keyName())));
            }
        }

        workloadResult.setSecondaryResultItems(secResults.build());

        return workloadResult;
    }

    private WorkloadResult createBogusResult() {
        WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
        ImmutableList.Builder<WorkloadResultItem> items = ImmutableList.builder();
        items.add(new CustomWorkloadResultItem("DbgPcma_AverageTotalFPS", "fps", 60d));
        workloadResult.setSecondaryResultItems(items.build());
        return workloadResult;
    }

    /**
     * Creates the player and wires up its surface, listeners and play-when-ready flag, hands it to
     * the view, then starts the 30 fps phase at currentVideoIndex.
     */
    protected void playMovie(Surface surface) {
        Log.d(TAG, "starting movie");
        exoPlayer = new DemoPlayer();
        exoPlayer.setSurface(surface);
        exoPlayer.setInfoListener(exoInfoListener);
        exoPlayer.setInternalErrorListener(exoInternalErrorListener);
        exoPlayer.addListener(exoListener);
        exoPlayer.setPlayWhenReady(true);
        mVideoSurfaceView.setPlayer(exoPlayer);
        videoType = VIDEO_TYPE_30_FPS;
        // Called from the pipeline's main-thread subscriber, so runOnUiThread runs playNextVideo
        // right away rather than queuing it.
        runOnUiThread(this::playNextVideo);
    }

    //region Exoplayer stuff
    private DemoPlayer.Listener exoListener = new DemoPlayer.Listener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            // On READY with a known duration, the view gets the clip length and fresh counters,
            // and the time text is refreshed; a READY state with an unknown duration throws
            // instead.
            if (playbackState == ExoPlayer.STATE_READY) {
                if (exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME) {
                    Log.e(TAG, "Unknown duration in video playback");
                    throw new RuntimeException("Unknown duration in video playback");
                }
                mVideoSurfaceView.setDuration(exoPlayer.getDuration());
                mVideoSurfaceView.resetCounters();
                updateVideoProgressTime();
            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                exoPlayerCompleted();
            }
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            handleGenericPlayerError(e);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Each size report refits the view to the screen while keeping the clip's aspect
            // ratio.
            setVideoSize(new Size(width, height));
        }
    };

    /**
     * Posted 13 seconds after each prepare in playNextVideo and removed in exoPlayerCompleted; a
     * clip that has not ended by then is handled as a player error, which records it and advances.
     */
    private Runnable onExoplayerTimeout = () -> handleGenericPlayerError(new RuntimeException("Exoplayer timeout"));

    /**
     * Counts dropped frames for the current clip; exoPlayerCompleted calls reset so each clip
     * starts from zero.
     */
    private DemoPlayer.InfoListener exoInfoListener = new DemoPlayer.InfoListener() {
        int totalDroppedFrames;
        boolean errorSent = false;

        @Override
        public void reset() {
            totalDroppedFrames = 0;
            errorSent = false;
        }

        @Override
        public void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs) {

        }

        @Override
        public void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsed) {
            Log.d(TAG, "Dropped " + count + " frames. Elapsed: " + elapsed);
            totalDroppedFrames += count;
            // More than 100 drops in one clip, e.g. batches of 60 and 50 giving 110, raise one
            // FrameDropException; errorSent stops later batches of the same clip from advancing
            // again.
            if (totalDroppedFrames > 100 && !errorSent) {
                errorSent = true;
                handleGenericPlayerError(new FrameDropException(totalDroppedFrames));
            }
        }

        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {

        }

        @Override
        public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {

        }

        @Override
        public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {

        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {

        }

        @Override
        public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {

        }
    };

    /**
     * Each internal error here except audio underrun is logged and routed to
     * handleGenericPlayerError, so the failing clip is recorded and the run moves on.
     */
    private DemoPlayer.InternalErrorListener exoInternalErrorListener = new DemoPlayer.InternalErrorListener() {
        @Override
        public void onRendererInitializationError(Exception e) {
            Log.i(TAG, "RendererInitializationError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
            Log.i(TAG, "AudioTrackInitializationError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onAudioTrackWriteError(AudioTrack.WriteException e) {
            Log.i(TAG, "AudioTrackWriteError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            Log.i(TAG, "DecoderInitializationError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            Log.i(TAG, "CryptoError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onLoadError(int sourceId, IOException e) {
            Log.i(TAG, "LoadError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            Log.i(TAG, "DrmSessionManagerError during playback: " + e.getMessage());
            handleGenericPlayerError(e);
        }

        @Override
        public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        }
    };
    ///endregion Exoplayer stuff

    private NumberFormat numberFormat;

    /**
     * Builds "seconds:centiseconds/duration" text, each part at least two digits, and posts it to
     * the main thread; a null player shows the placeholder string instead.
     */
    public void updateVideoProgressTime() {
        final DemoPlayer player = exoPlayer;
        if (player == null) {
            runOnUiThread(() -> videoProgressDisplayView.setProgressTime(R.string.time_null));
            return;
        }
        if (numberFormat == null) {
            numberFormat = NumberFormat.getIntegerInstance();
            numberFormat.setMinimumIntegerDigits(2);
        }
        long cpt = player.getCurrentPosition(); // position in millis
        if (lastProgress != -1 && (cpt - lastProgress < 18) ) {
            return;
        }
        // An unknown duration counts as 0, so the clamp below also shows the position as zero.
        long duration = player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : player.getDuration();
        // clamp the position to the duration
        cpt = cpt > duration ? duration : cpt;
        // E.g. a position of 5070 ms in a 12000 ms clip gives seconds 5 and centis 7, producing
        // "05:07/12:00".
        int seconds = (int) (cpt / 1000);
        int centis = (int) (cpt % 1000) / 10;
        int durationSeconds = (int) (duration / 1000);
        int durationCentis = (int) (duration % 1000) / 10;
        String time = numberFormat.format(seconds) + ":" + numberFormat.format(centis);
        String durationTime = numberFormat.format(durationSeconds) + ":" + numberFormat.format(durationCentis);
        final String text = time + "/" + durationTime;
        runOnUiThread(() -> videoProgressDisplayView.setProgressTime(text));
    }

    /**
     * Picks the clip for the current phase and index, resets the view counters, gives the player a
     * new renderer builder and prepares it; playback starts by itself because playWhenReady was
     * set in playMovie. Any exception during setup is routed to handleGenericPlayerError, which
     * records the clip and moves on.
     */
    private void playNextVideo() {
        try {
            if (videoType == VIDEO_TYPE_30_FPS) {
                videoName = VIDEO_SAMPLES_30FPS[currentVideoIndex];
                video = Uri.parse(getAssetFilePath(videoName));
            } else if (videoType == VIDEO_TYPE_60_FPS) {
                videoName = VIDEO_SAMPLES_60FPS[currentVideoIndex];
                video = Uri.parse(getAssetFilePath(videoName));
            }
            tvVideo.setText(videoName);
            Log.d(TAG, "Playing video: " + videoName);
            mVideoSurfaceView.resetCounters();
            exoPlayer.setRendererBuilder(new ExtractorRendererBuilder(this, "nornetec", video));
            exoPlayer.prepare();
            lastProgress = -1;
            // Arms the timeout after prepare; exoPlayerCompleted removes it when this clip
            // finishes.
            mtHandler.postDelayed(onExoplayerTimeout, 13000);
        } catch (Exception e) {
            e.printStackTrace();
            handleGenericPlayerError(e);
        }
    }

    /**
     * Treats any player failure like the end of the clip so the run continues; once
     * prepareForEncoding has set the view to null, errors are only logged.
     */
    private void handleGenericPlayerError(Exception e) {
        Log.e(TAG, "Unable to play movie." + " Possibly reached max resolution: " + e.getMessage());
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.resetCounters();
            exoPlayerCompleted();
        }
    }

    /**
     * Adds the value to the sum selected by the current phase and the metric, and appends a
     * per-clip fps item to secResults.
     */
    private void addResult(String videoName, String name, double value, int resultType) {
        if (videoType == VIDEO_TYPE_30_FPS) {
            if (resultType == RESULT_GL) {
                cumulateGLResult30fps += value;
            } else if (resultType == RESULT_DECODER) {
                cumulateDecoderResult30fps += value;
            }
        } else if (videoType == VIDEO_TYPE_60_FPS) {
            if (resultType == RESULT_GL) {
                cumulateGLResult60fps += value;
            } else if (resultType == RESULT_DECODER) {
                cumulateDecoderResult60fps += value;
            }
        }
        // The item name is the clip name with ".mp4" replaced by "_", followed by the metric name;
        // a name without ".mp4" gets the metric name appended directly.
        String fullName = videoName.replace(".mp4", "_") + name;
        secResults.add(new CustomWorkloadResultItem(fullName, "fps", value));
    }

    /**
     * Fits the view to the screen at the clip's aspect ratio: e.g. 1920x1080 (1.78) on a 1080x1920
     * screen (0.56) is the wider one, so the width becomes 1080 and the height 1080 / 1.78, about
     * 607.
     */
    private void setVideoSize(Size size) {
        float videoProportion = (float) size.getWidth() / (float) size.getHeight();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        android.view.ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        mVideoSurfaceView.setLayoutParams(lp);
    }

    /**
     * Snapshot of the five statistics, carried from the polling thread to the main thread.
     */
    static class VideoData {
        double glFps;
        double decoderFps;
        double avgLatency;
        double coVarAvgLatency;
        long droppedFrames;

        public VideoData(double glFps, double decoderFps, double avgLatency, double coVarAvgLatency, long droppedFrames) {
            this.glFps = glFps;
            this.decoderFps = decoderFps;
            this.avgLatency = avgLatency;
            this.coVarAvgLatency = coVarAvgLatency;
            this.droppedFrames = droppedFrames;
        }
    }

    /**
     * Single step after each clip, reached from a normal end, from errors, from the dropped-frame
     * limit and from the timeout.
     */
    private void exoPlayerCompleted() {
        try {
            // The pending timeout is removed first so a stale one from this clip cannot cut the
            // next clip short.
            mtHandler.removeCallbacks(onExoplayerTimeout);
        } catch (Exception e) {
        }
        exoInfoListener.reset();
        // The averages are recorded before resetCounters runs on the view.
        addResult(videoName, "AvgGLFps", mVideoSurfaceView.getAvgGLFPS(), RESULT_GL);
        addResult(videoName, "AvgDecFps", mVideoSurfaceView.getAvgDecoderFPS(), RESULT_DECODER);
        mVideoSurfaceView.resetCounters();
        // The index, shader, effect name and step display all advance before the next clip is
        // chosen.
        currentVideoIndex++;
        mVideoSurfaceView.switchShader();
        updateShaderName();
        updateWorkloadProgress();
        // After the four 30 fps clips, the phase switches to 60 fps at index 0; after the four 60
        // fps clips, the player is released and set to null and encoding begins.
        if (videoType == VIDEO_TYPE_30_FPS) {
            if (currentVideoIndex >= VIDEO_SAMPLES_30FPS.length) {
                videoType = VIDEO_TYPE_60_FPS;
                currentVideoIndex = 0;
                this.playNextVideo();
            } else {
                playNextVideo();
            }
        } else if (videoType == VIDEO_TYPE_60_FPS) {
            if (currentVideoIndex >= VIDEO_SAMPLES_60FPS.length) {
                exoPlayer.release();
                exoPlayer = null;
                prepareForEncoding();
            } else {
                playNextVideo();
            }
        }
    }

    /**
     * The first zip in onCreate discards this value and keeps the Surface, so only the emission
     * matters.
     */
    private boolean copyVideoFiles() {
        return true;
    }
}
