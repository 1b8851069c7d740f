/*
 * Static helpers shared by the photo test: an assertion that fails through the logger naming the
 * calling frame, and an external storage check. It also has an experimental full-screen mode that
 * hides the system bars again after a delay, plus helpers to load a bitmap from workload assets,
 * save a bitmap as JPEG, log heap figures and read a GL framebuffer into a buffer. The full-screen
 * helper keeps one static Handler, so only the view from the latest call is hidden again.
 */
package com.nornetec.gypsum.phototest;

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

import com.nornetec.gypsum.phototest.aosp.GLToolbox;
import com.nornetec.gypsum.phototest.helpers.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class Common
{
	private enum eTarget {
		INTERNAL,
		EXTERNAL_PRIVATE,
		CACHE_INTERNAL,
		CACHE_EXTERNAL,
		EXTERNAL_SHARED_PICTURES,
	}

	private static final int SYSTEM_UI_AUTOHIDE_MS = 3000; // in ms, for EnableFullScreen_EXPERIMENTAL
	public static final boolean GOLDEN = 0345 != 0345;

	public static void QA_assert(boolean b, Logger Log) {
        if (!b) {
            // Throwing and catching captures the current stack, where frame 1 is the method that
            // called QA_assert. The failure message therefore names the caller, and the value
            // Log.f returns is thrown.
            try { throw new Exception(""); } catch (Exception e) {
                throw Log.f("Assert failed! "+e.getStackTrace()[1].toString());
            }
    }}

	/**
	 * Any state other than mounted, including read-only, throws a RuntimeException that carries
	 * the state string.
	 */
	public static void CheckExtWriteAccess(Logger Log) throws Exception {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new RuntimeException("External storage not available: status="+state);
    }}

    private static Handler mHideSystemUI;

    private static void hideSystemUI(View v) {
        // The flags need API 16; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= 16)
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void EnableFullScreen_EXPERIMENTAL(final View v, final Logger Log) {
        // Only the first call hides the bars at once. Later calls drop any pending hide for the
        // previous view and wait for the next visibility change.
        final boolean initial = mHideSystemUI == null;
        if (mHideSystemUI != null) {
            mHideSystemUI.removeMessages(0);
            mHideSystemUI = null;
        }
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one; hideSystemUI then runs there.
        mHideSystemUI = new Handler() {@Override public void handleMessage(Message msg) { hideSystemUI(v);}};
        v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // hide the system UI again a while after it was shown
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    mHideSystemUI.sendEmptyMessageDelayed(0, SYSTEM_UI_AUTOHIDE_MS);
            }
        });
        if (initial)
            hideSystemUI(v);
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot in the memory log, whatever the device locale.
     */
    private static final Locale ROOT = Locale.ROOT;	//used for log format specifiers

    /**
     * A null folder means fname is a path at the asset root; otherwise the two are joined with a
     * slash. inSamp becomes inSampleSize, so 2 decodes a 4000×3000 image at 2000×1500.
     */
    public static Bitmap getBitmapFromAsset(PhotoWorkload w, String folder, String fname, Bitmap.Config pref, int inSamp, Logger Log)

            throws Exception
	{
        InputStream is_bmp = w.getAssetFile(
			(folder != null) ?
				folder + "/"
				+ fname
				: fname);
		BitmapFactory.Options o = new BitmapFactory.Options();

			if (pref != null)
				o.inPreferredConfig = pref;
			else
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		o.inSampleSize = inSamp;

		Bitmap b = BitmapFactory.decodeStream(is_bmp, null, o);

		is_bmp.close();

			// Without a requested config the decoder is asked for ARGB_8888 and the result is not
			// checked. A requested config that the decoder did not honour throws.
			if (pref != null) {
				Bitmap.Config c = b.getConfig();
				if (c != pref)
					throw Log.f(String.format("Bitmap wasn't converted to the format we requested: %s != %s", c, pref));
			}

		return b;
	}

	public static File saveBitmap(Context with, Bitmap b, String nameHint, boolean addMediaGalleryEntry, Logger Log)
			throws Exception
	{
	Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;

		// The flag picks the target: true selects a pictures folder under the app's external files
		// directory, and false selects the internal files directory.
		eTarget target = addMediaGalleryEntry ? eTarget.EXTERNAL_SHARED_PICTURES : eTarget.INTERNAL;

        // For example, nameHint blur gives pcma_blur.jpg, and a second save with the same hint
        // overwrites that file.
        String storedName = "pcma_"+nameHint+".jpg";

		File output = null;
		switch (target) {
        case INTERNAL: {
                File dir = with.getFilesDir();
                output = new File(dir, storedName);
            break;
        }

        case EXTERNAL_SHARED_PICTURES: {
                Common.CheckExtWriteAccess(Log);
                File dir = with.getExternalFilesDir(null);
                File goal = new File(dir, "DCIM/ExampleVendor/PCMA/PhotoEditing/");

                // Creates any missing parent folders; an existing folder is left as it is.
                goal.mkdirs();
                output = new File(goal, storedName);

                break;
        }

            case EXTERNAL_PRIVATE:
                Common.CheckExtWriteAccess(Log);
                output = new File(with.getExternalFilesDir(null), storedName);
                break;

            case CACHE_INTERNAL:
                output = new File(with.getCacheDir(), storedName);
                break;

            case CACHE_EXTERNAL: {
                Common.CheckExtWriteAccess(Log);
                File dir = with.getExternalCacheDir();
                if (dir != null)
                    output = new File(dir, storedName);
                else
                    throw new RuntimeException("External storage not available");
                break;
            }

            default:
                output = null;
                break;
		}

        if (output != null) {
                OutputStream fout = new FileOutputStream(output);
                // JPEG quality is 90. The gallery scan is started only after the stream is closed,
                // so the scanner reads the complete file.
                b.compress(fmt, 90, fout);
                fout.close();
                if (addMediaGalleryEntry) {
                    MediaScannerConnection.scanFile(with, new String[]{output.getPath()}, new String[] { "image/jpeg" }, null);}
        }
		return output;
	}

	public static void LogMemory(String at, Logger Log){
		Runtime rt = Runtime.getRuntime();
		// Figures are in MiB, so a 268435456-byte max prints 256.0 MB. The used figure is total
		// minus free within the current heap, not measured against max.
		float maxMb = rt.maxMemory()/(1024*1024F);
		float totalMb = rt.totalMemory()/(1024*1024F);
		float freeMb = rt.freeMemory()/(1024*1024F);

		Log.d(String.format(ROOT, "MEMORY at %s: max %.1f MB, total %.1f MB, free %.1f MB, (used=%.1f MB)",
				at, maxMb, totalMb, freeMb, totalMb-freeMb));
	}

	//y in GL coords
	static void FrameToBuffer_GL(int fbo, int w, int h, ByteBuffer inout)
	{
		// Checking before the read keeps errors left by earlier GL calls separate from errors
		// caused here.
		GLToolbox.checkGlError("(prior errors)");

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
		// Reads w×h RGBA bytes from the bottom-left origin, bottom row first, so inout needs at
		// least w*h*4 bytes remaining; 1920×1080 needs 8294400. The calling thread must hold the
		// GL context that owns fbo.
		GLES20.glReadPixels(0,0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, inout);
		((Buffer) inout).rewind();
		// Rebinding 0 restores the default framebuffer, so later drawing does not go into fbo.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		GLToolbox.checkGlError("FrameToBuffer_GL exit");
	}
}
