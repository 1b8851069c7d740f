/*
 * Runs a video playback benchmark as an activity. Four bundled clips play one after another on a
 * TextureView, with a play button, a seek bar and a progress indicator that are rebuilt for each
 * clip. When the view's surface appears, a MediaPlayer is prepared for the current clip. The first
 * drawn frame gives the loading time, later frames are counted, and on completion that count
 * becomes frames per second before cleanupAndLoop moves to the next clip. The last clip is not
 * timed for fps: a background SeekerThread posts seeks to the UI thread, and the delay from each
 * seek to the next frame is recorded.
 */
package com.nornetec.gypsum.videotest;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own SurfaceTextureListener, so each TextureView made in createLayout calls back into
 * this activity when its surface is ready and on every drawn frame.
 */
public class VideoPlaybackWorkload extends BaseWorkloadActivity implements TextureView.SurfaceTextureListener {

    private TextureView mTextureView;
    MediaPlayer mMediaPlayer;
    FPSCounter mFpsCounter;
    /**
     * Frames drawn for the current clip; reset per clip and divided by elapsed playback time on
     * completion.
     */
    int numFramesDisplayed = 0;
    /**
     * True until the first frame of the current clip arrives; that frame ends the loading-time
     * measurement and starts the playback clock.
     */
    boolean firstFrame = true;
    /**
     * Last whole-second value shown on the seek bar, so the bar is redrawn only when the counter's
     * seconds change; seekTo resets it under lock.
     */
    int mSecondsPassed = 0;
    private SeekBar mSeekBar;
    int screenTouchEvents = 0;
    private RelativeLayout mRelativeLayout;
    /**
     * Set when a seek completes and cleared by the next frame update, which records that seek's
     * duration; always read and written under lock.
     */
    boolean frameSeeked;
    Button mPlayButton;
    protected PowerManager.WakeLock mScreenOnWakeLock;
    protected PowerManager.WakeLock mCPURunningWakeLock;

    boolean VERBOSE = false;

    /**
     * Guards frameSeeked, mSecondsPassed and the steps of a seek, so a seek, its completion
     * callback and frame bookkeeping cannot interleave.
     */
    Object lock = new Object();

    // Video assets, played in this order
    // Durations of the videos above (ms)
    final String[] mSampleNames = {
            "polarbear_walking1.mp4", "polarbear_sniffing.mp4", "polarbear_rolling.mp4", "polarbear_all.mp4"
    };

    /**
     * Seek bar maxima in ms, indexed like mSampleNames; both arrays must keep the same length.
     */
    final int[] mDurationMillis = {
            10*1000, 12*1000, 12*1000, 100*1000
    };

    /**
     * Index of the clip being loaded or played; once it reaches mSampleNames.length the run ends.
     */
    int mVideoPlaying;

    /**
     * The first frame's arrival minus this value is the clip's loading time.
     */
    private long startLoadingTime;
    /**
     * Set at a clip's first frame; the base for fps and for the seeker's jump targets.
     */
    long startVideoPlaybackTime;
    /**
     * Stamped right before each seek; the first frame after the seek completes subtracts it.
     */
    long startSeekingTime;

    /**
     * One loading time per clip, in ms.
     */
    private long[] loadingTimes;
    /**
     * Seek durations in ms; createLayout replaces the list for every clip, so only seeks made
     * during the final clip remain.
     */
    private ArrayList<Long> seekTimes;
    /**
     * One fps value per clip except the last, which is used for seeking; hence length
     * mSampleNames.length-1.
     */
    double[] playbackFps;

    RelativeLayout progress_indicator_layout;

    static final Logger log = LoggerFactory.getLogger(VideoPlaybackWorkload.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_playback_workload);
    }

    @Override
    public void startRunningWorkload() {
        log.debug("Start running workload");

        // In speed-run mode no video plays and results come from createBogusResult; no wake locks
        // are taken, which is why workloadFinished skips releasing them.
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            workloadFinished();
        }
        else {
            manageWakeLocks(true);

            // Result arrays are reallocated on every run, so a repeated run keeps no old values.
            loadingTimes = new long[mSampleNames.length];
            playbackFps  = new double[mSampleNames.length-1];

            mVideoPlaying = 0;
            firstFrame = true;
            mSecondsPassed = 0;
            screenTouchEvents = 0;

            mRelativeLayout = (RelativeLayout)findViewById(R.id.video_relative_layout);
            // Clears any views the layout already holds before the first clip's views are built.
            mRelativeLayout.removeAllViews();
            createLayout();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        setTransitions();
    }

    /**
     * Called from the completion listener when a clip ends. The player is released before the
     * index advances; a fresh one is made in onSurfaceTextureAvailable once the new TextureView's
     * surface appears. With four clips, after index 3 the index becomes 4, the indicator moves to
     * its final step and the workload finishes.
     */
    void cleanupAndLoop() {
        mMediaPlayer.release();
        mVideoPlaying++;
        if(mVideoPlaying < mSampleNames.length) {
            numFramesDisplayed = 0;
            firstFrame = true;
            mSecondsPassed = 0;
            screenTouchEvents = 0;
            mRelativeLayout.removeAllViews();
            createLayout();
        } else {
            updateProgressIndicator(progress_indicator_layout, null, mVideoPlaying);
            workloadFinished();
        }
    }

    /**
     * Builds one clip's views: a centred TextureView, a pause/play button at the bottom, a seek
     * bar beside it and a progress indicator centred at the bottom. Adding the TextureView is what
     * later triggers onSurfaceTextureAvailable, which loads the clip at mVideoPlaying.
     */
    private void createLayout() {

        // Create TextureView
        mTextureView = new TextureView(this);
        RelativeLayout.LayoutParams textureLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textureLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mTextureView.setLayoutParams(textureLayout);
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setId(0x00000010);

        // The first 20 touches on the video are consumed by returning true; from the 21st on false
        // is returned, so the event is passed on.
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                log.debug("I've been touched! " + event.getAction());
                // Count touches; after too many, stop consuming them
                screenTouchEvents++;

                if(screenTouchEvents > 20) {
                    log.info("The user has been touching the screen a lot...");
                    return false;
                }
                return true;
            }
        });

        mRelativeLayout.addView(mTextureView);

        // Create Play button
        mPlayButton = new Button(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mPlayButton.setId(0x00000015);
        // The pause icon shows while a clip plays; seekTo swaps in the play icon and
        // onSeekComplete restores this one.
        mPlayButton.setBackground(getResources().getDrawable(android.R.drawable.ic_media_pause));
        mPlayButton.setLayoutParams(p);
        mRelativeLayout.addView(mPlayButton);

        // Create seekbar
        mSeekBar = new SeekBar(this);

        Drawable progressBar = getResources().getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light);
        Drawable progressBarThumb = getResources().getDrawable(R.drawable.apptheme_scrubber_control_selector_holo_light);

        mSeekBar.setProgressDrawable(progressBar);
        mSeekBar.setThumb(progressBarThumb);

        // Layout
        RelativeLayout.LayoutParams seekbarlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        seekbarlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Positions the seek bar by the id given to the play button above; the two ids must stay
        // in step.
        seekbarlp.addRule(RelativeLayout.RIGHT_OF, 0x00000015);
        mSeekBar.setLayoutParams(seekbarlp);
        mRelativeLayout.addView(mSeekBar);
        progress_indicator_layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.subtest_progress_indicator,  null, false);
        RelativeLayout.LayoutParams progress_layout_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progress_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        progress_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        progress_layout_params.setMargins(10, 10, 10, 33);
        progress_indicator_layout.setLayoutParams(progress_layout_params);
        mRelativeLayout.setClipChildren(false);
        mRelativeLayout.addView(progress_indicator_layout);

        // One indicator step per clip plus one; four clips give steps 0 to 4, and the last is
        // reached by cleanupAndLoop after the final clip.
        initializeProgressIndicator(progress_indicator_layout, getResources().getString(R.string.progress_title) + ": "  + getResources().getString(R.string.workload_name_video), mSampleNames.length + 1);
        int currentVideoNumber = mVideoPlaying+1;
        log.debug("Video playing is: " + currentVideoNumber);
        // The message shows the 1-based clip number while the step is the 0-based index, so the
        // second clip reads 2 at step 1.
        updateProgressIndicator(progress_indicator_layout, getResources().getString(R.string.progress_message) + " "  + currentVideoNumber, mVideoPlaying);

        // A fresh list per clip, so seek times from earlier layouts are dropped.
        seekTimes = new ArrayList<Long>();
        frameSeeked = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_playback_workload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once the new TextureView has a surface. All listeners are registered before
     * prepareAsync so they are in place before preparation can finish.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();

        // A new counter per clip; seekTo replaces it with one given the seek target's second.
        mFpsCounter = new FPSCounter(10);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                long endTime = System.currentTimeMillis();

                // The last video is used for seeking, so its fps is not recorded
                if(mVideoPlaying < mSampleNames.length-1) {
                    long playbackTime = endTime - startVideoPlaybackTime;
                    // Frames times 1000 over elapsed ms; for example 300 frames in 10000 ms give
                    // 30.0 fps.
                    double fps = (double)numFramesDisplayed * (double)1000 / (double)playbackTime;
                    playbackFps[mVideoPlaying] = fps;
                    log.debug("FPS is: " + fps + " " + numFramesDisplayed);
                }
                cleanupAndLoop();
            }
        });
        // Clips before the last simply start. The last also starts a daemon SeekerThread after
        // playback begins, so that thread does not keep the process alive.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // start the video when it has been prepared
                if(mVideoPlaying < mSampleNames.length-1){
                    mp.start();
                } else {
                   // We're seeking
                   seekThread = new SeekerThread(VideoPlaybackWorkload.this);
                   seekThread.setDaemon(true);
                   mp.start();
                   seekThread.start();
                }
            }
        });
            // Fires after each seek posted by SeekerThread.seekTo; setting frameSeeked and
            // resuming under lock makes the next frame update record the seek time.
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Re-enable the pause button
                    mPlayButton.setBackground(getResources().getDrawable(android.R.drawable.ic_media_pause));

                    // Resume playback
                    synchronized (lock) {
                        frameSeeked = true;
                        mMediaPlayer.start();
                    }
                }
            });

        Surface s = new Surface(surface);

        try {
            // The seek bar range is the current clip's listed duration in ms, e.g. 12000 for the
            // second clip.
            setSeekBarMaxDuration(mDurationMillis[mVideoPlaying]);

            // Timing starts before the data source is set and ends at the first drawn frame, so
            // loading time covers setup, preparation and first decode.
            startLoadingTime = System.currentTimeMillis();
            BaseWorkloadActivity.WorkloadFileDescriptor videoFileDescriptor = getAssetFileDescriptor(mSampleNames[mVideoPlaying]);
            mMediaPlayer.setDataSource(videoFileDescriptor.getFileDescriptor(),  videoFileDescriptor.getStart(), videoFileDescriptor.getLength());
            mMediaPlayer.setSurface(s);
            mMediaPlayer.prepareAsync();

            // Close AssetFileDescriptor
            if(videoFileDescriptor.getFileInputStream() != null) {
                // The player no longer needs the descriptor once setDataSource has returned, so
                // the backing stream is closed here, or the asset descriptor if there is no
                // stream.
                videoFileDescriptor.getFileInputStream().close();
                log.debug("Closing FD");
            } else if (videoFileDescriptor.getAssetFileDescriptor() != null) {
                videoFileDescriptor.getAssetFileDescriptor().close();
            }

        } catch (IllegalArgumentException e) {
            // Each setup failure logs and cancels the workload rather than leaving it waiting for
            // a prepared callback that never comes.
            log.error("Error while starting MediaPlayer", e);
            workloadCancelled();
        } catch (SecurityException e) {
            log.error("Error while starting MediaPlayer", e);
            workloadCancelled();
        } catch (IllegalStateException e) {
            log.error("Error while starting MediaPlayer", e);
            workloadCancelled();
        } catch (IOException e) {
            log.error("Error while starting MediaPlayer", e);
            workloadCancelled();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log.debug("destroyed!");
        return true;
    }

    /**
     * Runs on every frame drawn into the TextureView and does all per-frame timing.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if(VERBOSE)
            log.trace("frame updated!");

        // Only a clip's first frame: if loading began at 1000 ms and this frame arrives at 1350
        // ms, 350 ms is stored, and the playback clock starts now.
        if(firstFrame) {
            long endTime = System.currentTimeMillis();
            long loadingTime = endTime - startLoadingTime;
            loadingTimes[mVideoPlaying] = loadingTime;
            startVideoPlaybackTime = System.currentTimeMillis();
            firstFrame = false;
        }

        synchronized (lock) {
            // The first frame after a completed seek ends that seek's timing: now minus
            // startSeekingTime.
            if(frameSeeked) {
                long seekTime = System.currentTimeMillis() - startSeekingTime;
                seekTimes.add(Long.valueOf(seekTime));
                log.debug("Seek time added: " + seekTime);
                frameSeeked = false;
            }

        }

        numFramesDisplayed++;
        mFpsCounter.tick();
        // Seconds from the fps counter become ms on the seek bar, e.g. 7 becomes 7000, but only
        // when the value differs from mSecondsPassed.
        int numSecs = mFpsCounter.getNumSecs();

        synchronized (lock) {
            if(mSecondsPassed != numSecs) {
                updateSeekBar((long) (numSecs *1000));
                mSecondsPassed = numSecs;
            }
        }
    }

    /**
     * The value is in milliseconds, matching the maximum set by setSeekBarMaxDuration.
     */
    void updateSeekBar(long currentTimeS) {
        mSeekBar.setProgress((int)currentTimeS);
    }

    /**
     * In normal mode adds one item per recorded fps, loading time and seek time, plus a typed
     * average for each group. Averages are plain means: fps values 30, 29 and 31 give 30.0.
     */
    @Override
    public WorkloadResult buildWorkloadResult() {
        WorkloadResult result;
        if(getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            result = createBogusResult();
        }
        else {

            result = new WorkloadResult(0, Status.OK);

            WorkloadResultItem item;
            double averageFps = 0;
            double totalFps = 0;
            ImmutableList.Builder builder = ImmutableList.builder();
            // Loops over playbackFps, so the seeking clip has no fps item.
            for (int i = 0; i < playbackFps.length; i++) {
                totalFps += playbackFps[i];
                item = new CustomWorkloadResultItem("DbgPcma_averageFPS_" + i, "fps", playbackFps[i]);
                builder.add(item);
            }

            averageFps = totalFps / (double) playbackFps.length;

            item = new TypedWorkloadResultItem(PcmaResultTypes.PCMA_VIDEO_PLAYBACK_FRAMERATE, averageFps);
            builder.add(item);

            double totalLoadingTime = 0.0;
            double averageLoadingTime = 0;

            // Loading times exist for every clip, including the seeking one.
            for (int i = 0; i < mSampleNames.length; i++) {
                totalLoadingTime += loadingTimes[i];
                item = new CustomWorkloadResultItem("DbgPcma_loadingTime_" + i, "ms", (double) loadingTimes[i]);
                builder.add(item);
            }

            averageLoadingTime = totalLoadingTime / (double) (mSampleNames.length);

            item = new TypedWorkloadResultItem(PcmaResultTypes.PCMA_VIDEO_PLAYBACK_LOADING_TIME, averageLoadingTime);
            builder.add(item);

            double averageSeekTime = 0;
            double totalSeekTime = 0;

            // One item per seek made during the final clip, in the order the seeks completed.
            for (int i = 0; i < seekTimes.size(); i++) {
                totalSeekTime += seekTimes.get(i);
                item = new CustomWorkloadResultItem("DbgPcma_seekTime_" + i, "ms", (double) seekTimes.get(i));
                builder.add(item);
            }

            averageSeekTime = totalSeekTime / ((double) seekTimes.size());

            item = new TypedWorkloadResultItem(PcmaResultTypes.PCMA_VIDEO_PLAYBACK_SEEK_TIME, averageSeekTime);
            builder.add(item);

            result.setSecondaryResultItems(builder.build());

            log.debug("Average fps: " + averageFps + " loadingTime: " + averageLoadingTime);
        }
        return result;
    }

    /**
     * Wake locks are released except in speed-run mode, where none were taken. The seeker is
     * interrupted and joined so it has stopped before the views it posts seeks against are
     * removed.
     */
    @Override
    public void workloadFinished() {
        if(!getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            manageWakeLocks(false);
        }
        try {
            if(seekThread != null) {
                seekThread.interrupt();
                seekThread.join();
            }
        } catch (InterruptedException e) {
            log.error("Error while joining seeker", e);
        }
        seekThread = null;
        if(mRelativeLayout != null) {
            mRelativeLayout.removeAllViews();
        }
        super.workloadFinished();
    }

    /**
     * Reached from setup failures in onSurfaceTextureAvailable; here the seeker is only
     * interrupted, not waited for.
     */
    @Override
    public void workloadCancelled() {
        log.debug("Workload cancelled!");
        manageWakeLocks(false);
        if(seekThread != null) {
            seekThread.interrupt();
        }
        try {
            // stop sits in a try block because the player may be in a state where stop
            // throws; release follows in finally.
            if(mMediaPlayer != null) {
                log.debug("MediaPlayer state: " + mMediaPlayer.isPlaying());
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            log.error("Error while releasing MediaPlayer: ", e);
        } finally {
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        }

        super.workloadCancelled();
    }

    protected void setSeekBarMaxDuration(int duration) {
        mSeekBar.setMax(duration);
    }

    /**
     * Drives seeking on the final clip from a background thread; each seek is posted to the UI
     * thread and carried out by seekTo under lock.
     */
    private class SeekerThread extends Thread {

        VideoPlaybackWorkload mActivity;

        /**
         * The context passed in must be this activity, since it is cast to it.
         */
        public SeekerThread(Context mContext) {
            mActivity = (VideoPlaybackWorkload) mContext;
        }

        @Override
        public void run() {
            boolean interrupted = false;
            int previousPosMs = 0;

            int currentVideoNumber = mVideoPlaying+1;
            updateProgressIndicator(progress_indicator_layout, getResources().getString(R.string.progress_seek_message) + " "  + currentVideoNumber, mVideoPlaying);

            // Put first seek position at 3 seconds
            int pos = 3000;

            // Wait for 3 seconds, then change
            try {
                // The first seek comes about 3 s after the thread starts.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                log.error("Thread interrupted", e);
                interrupted = true;
            }
            // Seeks until a target reaches 78000 ms or the thread is interrupted. Each target is
            // 1000 plus the ms since the first frame plus the previous target. If about 3000 ms
            // have passed, the first target is 4000; half a second later it is about 1000 + 3500 +
            // 4000 = 8500, so targets grow faster each round.
            while (pos < 78000 && !interrupted && !Thread.interrupted()) {
                long diff = System.currentTimeMillis() - startVideoPlaybackTime;
                final int jumpTo = (int)(1000 + diff + previousPosMs);
                log.debug("Diff and previousPosMs: " + diff + " " + previousPosMs);

                pos = jumpTo;
                previousPosMs = jumpTo;

                // Player and view calls are posted with runOnUiThread; jumpTo is final so the
                // Runnable can capture it.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        seekTo(jumpTo);
                    }
                });
                // Sleep for half a second
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    log.error("Thread interrupted", e);
                    interrupted = true;
                    break;
                }
            }

            // Sleep for 2 seconds
            if (!interrupted) {
                // Unless interrupted: wait 2 s, seek to 65000 ms, wait 4 s, then seek to 95000 ms,
                // within the 100000 ms listed for the last clip. Each wait re-checks for
                // interruption so workloadFinished can stop the sequence.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    log.error("Thread interrupted", e);
                    interrupted = true;
                }

                if (!interrupted) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            seekTo(65000);
                        }
                    });

                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        log.error("Thread interrupted", e);
                        interrupted = true;
                    }

                    if (!interrupted) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                seekTo(95000);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Pauses, resets the counters, stamps startSeekingTime and starts the seek, all under lock
         * so a frame update never sees a half-done seek; playback resumes in onSeekComplete.
         */
        void seekTo(int jumpTo) {
            synchronized (lock) {
                log.debug("Seeking to " + jumpTo);
                updateSeekBar(jumpTo);
                // Reset to 0 so the next differing second from the new counter redraws the seek
                // bar.
                mSecondsPassed = 0;
                // Whole seconds of the target, e.g. 8500 gives 8, passed to the new fps counter.
                int jumpToNumSecs = jumpTo/1000;

                // Show the play icon while seeking
                mPlayButton.setBackground(getResources().getDrawable(android.R.drawable.ic_media_play));

                // Pause video
                mMediaPlayer.pause();
                mFpsCounter = new FPSCounter(10, jumpToNumSecs);
                // Stamped just before the seek starts, so the measured time covers the seek and
                // the next frame.
                startSeekingTime = System.currentTimeMillis();

                mMediaPlayer.seekTo(jumpTo);
            }
        }
    }

    SeekerThread seekThread;

    // Returns 0 if the video can be played, 1 if it has no video track, 2 if it could not be read
    public int isWorkloadSupported(AssetFileDescriptor videoFileDescriptor) {
        // Checks a clip with a blocking prepare(); a zero width or height counts as no video
        // track. This reuses the mMediaPlayer field, and the finally block releases the player on
        // every return path, including the early one.
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(videoFileDescriptor.getFileDescriptor(),  videoFileDescriptor.getStartOffset(), videoFileDescriptor.getLength());
            mMediaPlayer.prepare();

            if(mMediaPlayer.getVideoHeight() == 0 || mMediaPlayer.getVideoWidth() == 0) {
                return 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        } finally {
            mMediaPlayer.release();
        }
        return 0;
    }



    /**
     * Walks a view tree and detaches each background drawable's callback. Children are visited
     * before their group's removeAllViews, so the loop still finds them.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Acquiring takes a dim-screen lock and a partial CPU lock, both tagged VideoPlayback.
     * Releasing expects an earlier acquire to have set both fields, and it also calls the
     * superclass onDestroy.
     */
    private void manageWakeLocks(boolean acquire) {
        if(acquire) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mScreenOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoPlayback");
            mScreenOnWakeLock.acquire();

            mCPURunningWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoPlayback");
            mCPURunningWakeLock.acquire();
        } else {
            mScreenOnWakeLock.release();
            mCPURunningWakeLock.release();
            super.onDestroy();
        }
    }

    /**
     * Fixed results with the same three typed items as a real run: 250 fps and 250 ms per clip and
     * thirteen 100 ms seeks, so each average equals its constant. Per-item names here carry no
     * DbgPcma_ prefix.
     */
    private WorkloadResult createBogusResult() {

        WorkloadResult result = new WorkloadResult(0, Status.OK);

        WorkloadResultItem item;
        double averageFps = 0;
        double totalFps = 0;
        double fpsValue = 250;
        ImmutableList.Builder builder = ImmutableList.builder();
        for(int i=0; i < mSampleNames.length; i++) {
            totalFps += fpsValue;
            item = new CustomWorkloadResultItem("averageFPS_" + i, "fps", fpsValue);
            builder.add(item);
        }

        averageFps = totalFps / (double)(mSampleNames.length);

        item = new TypedWorkloadResultItem(PcmaResultTypes.PCMA_VIDEO_PLAYBACK_FRAMERATE, averageFps);
        builder.add(item);

        double totalLoadingTime = 0.0;
        double averageLoadingTime = 0;
        double loadingTime = 250;

        for(int i=0; i < mSampleNames.length; i++) {
            totalLoadingTime += loadingTime;
            item = new CustomWorkloadResultItem("loadingTime_" + i, "ms", loadingTime);
            builder.add(item);
        }

        averageLoadingTime = totalLoadingTime / (double)(mSampleNames.length);

        item = new TypedWorkloadResultItem(PcmaResultTypes.PCMA_VIDEO_PLAYBACK_LOADING_TIME, averageLoadingTime);
        builder.add(item);

        double averageSeekTime = 0;
        double totalSeekTime = 0;
        double seekTime = 100;

        for(int i=0; i < 13; i++) {
            totalSeekTime += seekTime;
            item = new CustomWorkloadResultItem("seekTime_" + i, "ms", seekTime);
            builder.add(item);
        }

        averageSeekTime = totalSeekTime / 13;

        item = new TypedWorkloadResultItem(PcmaResultTypes.PCMA_VIDEO_PLAYBACK_SEEK_TIME, averageSeekTime);
        builder.add(item);

        result.setSecondaryResultItems(builder.build());

        return result;
    }

    /**
     * Applies fade animations for entering this activity and leaving the previous one.
     */
    protected void setTransitions() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
