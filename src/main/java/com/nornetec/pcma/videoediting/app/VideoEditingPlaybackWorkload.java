/*
 * Runs a video playback benchmark. A sample video asset is first copied to external storage on an
 * IO thread. Then, on the main thread, the code builds a layout whose TextureView starts a
 * VideoPlayer.PlayTask once its surface is available. Every SurfaceTexture update counts one
 * displayed frame; when playback stops, frames divided by elapsed time give an fps value stored
 * under the current video index. cleanupAndLoop then either rebuilds the layout for the next video
 * or finishes the workload. buildWorkloadResult averages those fps values and the last player's
 * timing lists, or reports a fixed 60 fps in speed-run mode.
 */
package com.nornetec.pcma.videoediting.app;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.pcma.videoediting.app.mediaeffects.VideoEditingSurfaceWorkload;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/*
Plays back sample videos and measures the playback frame rate.
 */
@Deprecated
public class VideoEditingPlaybackWorkload extends BaseWorkloadActivity implements TextureView.SurfaceTextureListener, VideoPlayer.PlayerFeedback {
    public static final String TAG = "ExtractMpegFramesTest";
    public static final boolean VERBOSE = false;

    /**
     * Incremented by onSurfaceTextureUpdated and reset for each video in cleanupAndLoop; it is the
     * numerator of the fps computed in playbackStopped.
     */
    int numFramesDisplayed = 0;
    boolean firstFrame = true;

    private Subscription currentSubscription;
    /**
     * The length of this array sets numberOfVideos, which is both the number of copy iterations
     * and the number of playback passes.
     */
    final String[] mSampleNames = {
            "polarbear_walking.mp4"
    };
    final int[] mDurationMillis = {
            1000 * 10,
    };

    /**
     * Index into mMovieFiles used by playMovie; it stays 0 in this class, so playMovie always
     * takes the first entry.
     */
    int mSelectedMovie = 0;
    private String[] mMovieFiles;
    int numberOfVideos = mSampleNames.length;
    /**
     * Index of the current pass and of its slot in playbackFps; only cleanupAndLoop advances it.
     */
    int mVideoPlaying ;
    long startVideoPlaybackTime;
    /**
     * One fps value per video, allocated in startVideoEditingWorkload with numberOfVideos slots.
     */
    double[] playbackFps;

    private static final File FILES_DIR = Environment.getExternalStorageDirectory();

    private final static String INPUT_FILE = "source.mp4";
    /**
     * Assigned only when copyVideo actually writes the file.
     */
    private static String SAMPLE;

    private TextureView mTextureView;
    private VideoPlayer.PlayTask mPlayTask;
    private final Object mStopper = new Object();

    RelativeLayout mRelativeLayout;
    FPSCounter mFpsCounter;

    int mNewWidth;
    int mNewHeight;

    /**
     * The most recently created player; buildWorkloadResult reads its timing lists, so outside
     * speed-run mode it must have been set by playMovie.
     */
    VideoPlayer player = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Advances to the next video. With the single sample here, the first call takes mVideoPlaying
     * from 0 to 1, which is not below 1, so the workload finishes.
     */
    void cleanupAndLoop() {
        mVideoPlaying = mVideoPlaying + 1;
        if (mVideoPlaying < numberOfVideos) {
            numFramesDisplayed = 0;
            firstFrame = true;

            // createLayout sets a new content view and registers the listener on the new
            // TextureView, whose surface callback then starts the next pass through playMovie.
            mRelativeLayout.removeAllViews();
            createLayout();
        } else {
            workloadFinished();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "PlayMovieActivity onPause");
        super.onPause();
        // Requests a stop and then blocks until the task has stopped, so playback does not outlive
        // the paused activity.
        if (mPlayTask != null) {
            stopPlayback();
            mPlayTask.waitForStop();
        }
    }

    @Override
    public void startRunningWorkload() {
        initTest();
    }

    /**
     * The copy runs on an IO thread, and the result is delivered on the main thread because
     * startVideoEditingWorkload touches views. The boolean result is ignored.
     */
    private void initTest() {
        //copy file to external location
        currentSubscription = Observable.fromCallable(() -> copyVideo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(success -> {
                    startVideoEditingWorkload();
                });
    }

    /**
     * mMovieFiles, playbackFps and mVideoPlaying are set in the same main-thread call as
     * createLayout, before the surface callback can reach playMovie and playbackStopped, which
     * read them.
     */
    private void startVideoEditingWorkload() {
        createLayout();
        mMovieFiles = MiscUtils.getFiles(Environment.getExternalStorageDirectory(), INPUT_FILE);
        firstFrame = true;
        playbackFps = new double[numberOfVideos];
        mVideoPlaying = 0;
    }

    private boolean copyVideo(){

        Log.d("DBG","Start copying");

        // Runs once per sample name, and each iteration writes to the same output file,
        // source.mp4.
        for (int i = 0; i<numberOfVideos;i++) {
            //we will copy sample video from assets directory to a file that could be read on all devices
            //TODO: select from a list of samples
            InputStream in = null;
            try {
                in = getAssetFile(VideoEditingSurfaceWorkload.VIDEO_SAMPLES_60FPS[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            File outFile = new File(Environment.getExternalStorageDirectory(), INPUT_FILE);
            OutputStream out = null;

            //copy only if the file is not there yet
            if (!outFile.exists()) {
                try {
                    SAMPLE = outFile.toString();
                    Log.d("DBG", "Copying to1: " + SAMPLE);
                    out = new FileOutputStream(new File(SAMPLE));
                    Log.d("DBG", "Copying to: " + SAMPLE);
                } catch (FileNotFoundException e) {
                    Log.e("DBG", "Could not create file {}" + SAMPLE, e);
                }

                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    // If the output stream could not be opened, out is null and the loop is
                    // skipped, so nothing is written.
                    while (out != null && (read = in.read(buffer, 0, buffer.length)) != -1) {
                        Log.d("DBG", "Copying to... ");
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.e("DBG", e.getMessage());
                } finally {
                    try {
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e("DBG", e.getMessage());
                    }
                }
            } else if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("DBG", e.getMessage());
                }
            }
        }
        Log.d("DBG","End copying");
        // Returns true whatever happened above; failures are only logged.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    void createLayout()
    {
        if (mRelativeLayout != null) {
            mRelativeLayout.removeAllViews();
        }
        setContentView(R.layout.acivity_video);
        mRelativeLayout = (RelativeLayout)findViewById(R.id.rlRoot);
        mTextureView = (TextureView) findViewById(R.id.movie_texture_view);
        mTextureView.setSurfaceTextureListener(this);
    }



    @Override
    public WorkloadResult buildWorkloadResult() {

        // In speed-run mode no playback statistics are read at all.
        final boolean speedRun = getBooleanSettingOrDefault(SettingType.SPEED_RUN, false);

        if (speedRun) {
            return createBogusResult();
        } else {
            WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
            double total_fps_avg = 0;
            ImmutableList.Builder builder = ImmutableList.builder();
            // Each video contributes its own result item and adds to the sum; for example, with
            // playbackFps {59.5} the sum is 59.5, and after the division below it is reported as
            // the total average.
            for (int j = 0; j < playbackFps.length; j++) {
                total_fps_avg += playbackFps[j];
                builder.add(new CustomWorkloadResultItem("DbgPcma_averageFPS_" + j, "fps", playbackFps[j]));
            }
            total_fps_avg /= playbackFps.length;
            builder.add(new CustomWorkloadResultItem("DbgPcma_AverageTotalFPS", "fps", total_fps_avg));

            // Timing lists collected by the player of the last pass only.
            ArrayList<Long> surfaceToBitmapTimes = player.surfaceToBitmapTimes;
            ArrayList<Long> bitmapToAllocation = player.bitmapToAllocationTimes;
            ArrayList<Long> renderscriptProcess = player.renderscriptProcessTimes;

            builder.add(new CustomWorkloadResultItem("DbgPcma_SurfaceToBitmapMs", "ms", getAverage(surfaceToBitmapTimes)));
            builder.add(new CustomWorkloadResultItem("DbgPcma_BitmapToAllocationMs", "ms", getAverage(bitmapToAllocation)));
            builder.add(new CustomWorkloadResultItem("DbgPcma_RenderscriptProcessingMs", "ms", getAverage(renderscriptProcess)));

            workloadResult.setSecondaryResultItems(builder.build());
            Log.d(TAG, "Average fps: " + total_fps_avg);
            return workloadResult;
        }
    }

    /**
     * Sums the values as a long and divides as a double; an empty list gives 0.0/0, which is NaN.
     */
    private double getAverage(ArrayList<Long> arr){
        long total = 0;
        for (int i = 0; i< arr.size();i++){
            total += arr.get(i);
        }
        return (double) total / arr.size();
    }


    @Override // SurfaceTextureListener
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        Log.d(TAG, "SurfaceTexture ready (" + width + "x" + height + ")");
        // Playback starts only once the surface exists, because playMovie needs the TextureView's
        // SurfaceTexture.
        playMovie();
    }

    @Override // SurfaceTextureListener
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, so releasing
        // it becomes the listener's responsibility.
        return false;
    }

    @Override // SurfaceTextureListener
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        // ignore
    }

    @Override // SurfaceTextureListener
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // Called once for each frame rendered into the texture; this count drives the fps
        // measurement.
        numFramesDisplayed = numFramesDisplayed + 1;
    }

    /**
     * Handles movie playback.
     */
    protected void playMovie() {
        Log.d(TAG, "starting movie");
        VideoSpeedControlCallback callback = new VideoSpeedControlCallback();
        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        // Wraps the view's SurfaceTexture so the player can render into it; on an IOException the
        // Surface is released and no task is started.
        Surface surface = new Surface(surfaceTexture);
        try {
            player = new VideoPlayer(
                    new File(Environment.getExternalStorageDirectory(), mMovieFiles[mSelectedMovie]), surface, callback, this, mTextureView);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to play movie", ioe);
            surface.release();
            return;
        }
        // The view transform is adjusted before decoding starts, so the first frames already
        // appear letterboxed.
        adjustAspectRatio(player.getVideoWidth(), player.getVideoHeight());
        mPlayTask = new VideoPlayer.PlayTask(player, this);
        // Timestamp taken immediately before execute, so the measured time includes playback
        // startup.
        startVideoPlaybackTime = System.currentTimeMillis();
        mPlayTask.execute();
    }

    /**
     * Scales the view so the video keeps its aspect ratio inside the available space,
     * centering it in the view.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        // Example: for a 1920x1080 video in a 1080x1920 view, the ratio is 0.5625. Since 1920 >
        // 607, the result is 1080x607 with a y offset of (1920-607)/2 = 656.
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        mNewWidth = newWidth;
        mNewHeight = newHeight;

        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG, "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        // setScale replaces whatever transform was read back. The scale is relative to the full
        // view size, and the translation then centers the scaled image.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        mTextureView.setTransform(txform);
    }

    /**
     * Called when playback has stopped; records the frame rate and moves on to the next video.
     */
    @Override
    public void playbackStopped() {
        Log.d(TAG, "playback stopped");
        mPlayTask = null;

        // Example: 600 frames over 10000 ms gives 600*1000.0/10000 = 60.0 fps.
        long now =System.currentTimeMillis()-startVideoPlaybackTime;
        double fps = (numFramesDisplayed*1000.0) / (now);
        // The value must be stored before cleanupAndLoop increments mVideoPlaying; otherwise it
        // would land in the next slot or out of bounds.
        playbackFps[mVideoPlaying] = fps;
        Log.d(TAG, "FPS is: "+fps + " " + numFramesDisplayed);


        cleanupAndLoop();
    }

    /**
     * Sets a flag that stops playback.
     */
    private void stopPlayback() {
        // Only sets the stop request; callers that need to wait for the task to end, like onPause,
        // call waitForStop afterwards.
        if (mPlayTask != null) {
            mPlayTask.requestStop();
        }
    }

    /**
     * Reports a fixed 60.0 fps total without per-video or timing items, since no playback ran in
     * speed-run mode.
     */
    private WorkloadResult createBogusResult() {
        WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
        ImmutableList.Builder builder = ImmutableList.builder();
        builder.add(new CustomWorkloadResultItem("DbgPcma_AverageTotalFPS", "fps", 60.0));
        workloadResult.setSecondaryResultItems(builder.build());
        return workloadResult;
    }

}
