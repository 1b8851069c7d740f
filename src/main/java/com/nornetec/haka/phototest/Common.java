/*
 * Static helpers shared by the test stages: an assertion that reports its caller, an
 * external-storage check, a self-renewing full-screen mode, decoding an asset into a bitmap of a
 * requested format, saving a bitmap as JPEG, logging heap figures, and reading pixels back from an
 * offscreen GL framebuffer. The only shared mutable state is the handler behind the full-screen
 * mode, which each call to EnableFullScreen_EXPERIMENTAL replaces.
 */
package com.nornetec.haka.phototest;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.nornetec.haka.phototest.aosp.GLToolbox;
import com.nornetec.haka.phototest.helpers.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public class Common
{
    /**
     * Config copies this, and when it is set Config also forces full screen on.
     */
    public static final boolean GOLDEN = false;
    private static final int SYSTEM_UI_AUTOHIDE_MS = 3000;
    private static final Locale ROOT = Locale.ROOT;


    /**
     * Does nothing when cond holds. Otherwise it throws the exception built by Log.f, so callers
     * can use it inline as a precondition.
     */
    public static void QA_assert(boolean cond, Logger Log)
    {
        if (!cond)
        {
            // add a bit of details by logging the caller of the failed assert
            try
            {
                // The exception exists only to capture a stack trace. Element 0 is QA_assert
                // itself, so element 1 names the caller whose assertion failed.
                throw new Exception("");
            } catch (Exception e)
            {
                String details = e.getStackTrace()[1].toString();
                throw Log.f("Assert failed! " + details);
            }
        }
    }

    public static void CheckExtWriteAccess(Logger Log) throws Exception
    {
        String state = Environment.getExternalStorageState();
        // Any state other than mounted, including read-only media, ends in a RuntimeException.
        if (!state.equals(Environment.MEDIA_MOUNTED))
        {
            throw new RuntimeException("External storage not available: status="+state);
        }
    }

    // hides the status and navigation bars at API16+
    @TargetApi(19)
    private static void hideSystemUI(View v)
    {
        if (Build.VERSION.SDK_INT >= 16)
        {
            // The layout flag lays the view out as if the navigation bar were hidden, so content
            // keeps its place when the bars come and go.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            v.setSystemUiVisibility(flags);
        }
    }

    /**
     * Holds the handler from the latest EnableFullScreen_EXPERIMENTAL call; null means full screen
     * hasn't been enabled yet.
     */
    private static Handler mHideSystemUI = null;
    public static void EnableFullScreen_EXPERIMENTAL(final View view, Logger Log)
    {
        // Only the first call hides the bars right away; later calls just replace the handler and
        // the listener.
        final boolean previouslyNotShown = (null == mHideSystemUI);
        if (null != mHideSystemUI)
        {
            // Removing pending hide messages from the old handler keeps them from firing after it
            // is replaced.
            mHideSystemUI.removeMessages(0);
            mHideSystemUI = null;
        }

        // scheduler for guaranteeing that if system UI is exposed, it will go away after SYSTEM_UI_AUTOHIDE_MS
        mHideSystemUI = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Runs on the looper of the thread that called EnableFullScreen_EXPERIMENTAL,
                // because the no-argument Handler constructor binds to the current thread's
                // looper.
                hideSystemUI(view);
            }
        };

        // Set up an automatic SystemUI hider
        view.setOnSystemUiVisibilityChangeListener
            (
                new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override

                    public void onSystemUiVisibilityChange(int vis)
                    {
                        // A cleared fullscreen flag means the bars are showing again, so they are
                        // hidden 3000 ms later. The listener reads the static field, so it posts
                        // to the newest handler.
                        if ((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        {
                            // autohide in SYSTEM_UI_AUTOHIDE_MS
                            mHideSystemUI.sendEmptyMessageDelayed(0, SYSTEM_UI_AUTOHIDE_MS);
                        }
                    }
                }
            );

        if (previouslyNotShown)
        {
            // Start the initial hiding
            hideSystemUI(view);
        }
    }

    /**
     * Opens "subpath/fn", or fn alone when subpath is null; for example, ("photos", "sea.jpg")
     * gives "photos/sea.jpg". subscale becomes inSampleSize, so a value of 2 decodes at half width
     * and half height.
     */
    public static Bitmap getBitmapFromAsset(PhotoWorkload ea, String subpath, String fn, Bitmap.Config cfg, int subscale, Logger Log) throws Exception
    {
        InputStream istr;
        {
            String fp;

            fp = subpath != null ? (subpath + '/' + fn) : fn;

            istr = ea.getAssetFile(fp);
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (null != cfg)
        {
            opt.inPreferredConfig = cfg;
        } else
        {
            // With no cfg the decoder is asked for ARGB_8888, and the result's format isn't
            // checked afterwards.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        opt.inSampleSize = subscale;
        Bitmap bmp = BitmapFactory.decodeStream(istr, null, opt);
        istr.close();

        if (null != cfg)
        {
            // QA: confirm we got the format we wanted
            Bitmap.Config got = bmp.getConfig();
            // The decoder may not honour inPreferredConfig, so when the caller named a config, a
            // different result format is turned into a failure.
            if (got != cfg)
            {
                throw Log.f(String.format("Bitmap wasn't converted to the format we requested: %s != %s", got, cfg));
            }
        }

        return bmp;
    }

    private enum eTarget
    {
        INTERNAL,
        EXTERNAL_PRIVATE,
        CACHE_INTERNAL,
        CACHE_EXTERNAL,
        EXTERNAL_SHARED_PICTURES
    }

    // returns the saved file object
    public static File saveBitmap(Context ctx, Bitmap bmp, String dbgName, boolean media_scanning, Logger Log) throws Exception
    {
        // When media_scanning is true, the file goes to a shared pictures folder on external
        // storage; otherwise it goes to the app's private files directory.
        final eTarget mode;
        if (media_scanning)
        {
            mode = eTarget.EXTERNAL_SHARED_PICTURES;
        } else
        {
            mode = eTarget.INTERNAL;
        }

        final Bitmap.CompressFormat out_format = Bitmap.CompressFormat.JPEG;
        final String out_ext = ".jpg";
        final int out_quality = 90;

        File f = null;
        // For example, a dbgName of "sunset" gives "pcma_sunset.jpg", and an existing file with
        // that name is overwritten.
        final String fname = "pcma_" + dbgName + out_ext;
        switch (mode)
        {
            case INTERNAL:
                {
                    final File wspace_dir = ctx.getFilesDir();
                    f = new File(wspace_dir, fname);
                }
                break;
            case EXTERNAL_PRIVATE:
                {
                    CheckExtWriteAccess(Log);
                    final File wspace_dir = ctx.getExternalFilesDir(null);
                    f = new File(wspace_dir, fname);
                }
                break;
            case CACHE_INTERNAL:
                {
                    // guaranteed existing private folder in internal storage
                    File cache_dir = ctx.getCacheDir();

                    f = new File(cache_dir, fname);
                }
                break;
            case CACHE_EXTERNAL:
                {
                    CheckExtWriteAccess(Log);
                    // private folder in external storage
                    final File ext_dir = ctx.getExternalCacheDir();
                    if (ext_dir == null)
                    {
                        throw new RuntimeException("External storage not available");
                    }
                    f = new File(ext_dir, fname);
                }
                break;
            case EXTERNAL_SHARED_PICTURES:
                {
                    CheckExtWriteAccess(Log);
                    final File ext_dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Nornetec/PCMA/PhotoEditing/");
                    // Creates any missing folders along the DCIM/Nornetec/PCMA/PhotoEditing path
                    // before the file is opened inside it.
                    ext_dir.mkdirs();
                    f = new File(ext_dir, fname);
                }
                break;
        }

        if (null != f)
        {
            // Always JPEG at quality 90, whatever the bitmap's format. The stream is closed before
            // scanning so the scanner sees the complete file.
            OutputStream file = new FileOutputStream(f);
            bmp.compress(out_format, out_quality, file);
            file.close();

            if (media_scanning)
            {
                // make the saved picture visible to the media scanner
                final String[] paths = {f.getPath()};
                final String[] mime_types = {"image/jpeg"};
                // With a null callback the scan runs asynchronously, and this method returns
                // without waiting for it to finish.
                MediaScannerConnection.scanFile(ctx, paths, mime_types, null);
            }
        }

        return f;
    }

    public static void LogMemory(String s, Logger Log)
    {
        // Figures are in MiB, and used is total heap minus free heap; for example, total 64.0 and
        // free 20.5 log used=43.5.
        float MB = 1024.0f * 1024.0f;

        Runtime r = Runtime.getRuntime();
        float mb_max = r.maxMemory() / MB;
        float mb_total = r.totalMemory() / MB;
        float mb_free = r.freeMemory() / MB;

        Log.d(String.format(ROOT, "MEMORY at %s: max %.1f MB, total %.1f MB, free %.1f MB, (used=%.1f MB)", s, mb_max, mb_total, mb_free, mb_total - mb_free));
    }

    static void FrameToBuffer_GL(int offscreenFID, int w, int h, ByteBuffer pixels)
    {
        // Checking first keeps errors left by earlier GL calls from being blamed on this readback.
        GLToolbox.checkGlError("(prior errors)");

        // Read the pixels

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreenFID);

        // Reads w*h RGBA pixels from the bottom-left origin at 4 bytes each, so pixels needs room
        // for w*h*4 bytes from its position; for example, 1600x1200 needs 7,680,000. This must run
        // on the thread that holds the GL context.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Rewinding sets the position back to 0, so callers read from the first pixel.
        pixels.rewind();

        // Rebinding 0 restores the default framebuffer for later drawing.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLToolbox.checkGlError("FrameToBuffer_GL exit");
    }

}
