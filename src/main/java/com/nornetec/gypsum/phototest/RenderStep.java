/*
 * Base class for RenderScript image steps. apply scales the input bitmap, builds an input
 * allocation and an RGBA_8888 output allocation of the scaled size, and calls the subclass's
 * launch. It waits with rs.finish, copies the output into bOut for renderType 1, then destroys
 * both allocations, logging each phase's time. Subclasses build their intrinsic in create and free
 * it in release. ConvRenderStep runs a 3x3 or 5x5 integer kernel and BlurRenderStep blurs with a
 * radius proportional to width.
 */
package com.nornetec.gypsum.phototest;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsic;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.renderscript.ScriptIntrinsicConvolve5x5;
import android.renderscript.Type;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.TimeStamp;

import java.util.Locale;

public abstract class RenderStep extends AnyStep {

    /**
     * Static switch for the per-phase timing logs in apply.
     */
    protected static boolean RS_LOG = true;
    protected static final Logger Log = new Logger(RenderStep.class);
    protected static Locale ROOT = Locale.ROOT;

    public static class ConvRenderStep extends RenderStep {

        ConvRenderStep(int[] matrix, String name) {
            // Nine elements with a name not starting with "s" are recorded as emboss; all other
            // kernels, every 5x5 included, are recorded as sharpen. The name test runs before the
            // length check below.
            super(matrix.length == 9 && !name.startsWith("s") ?
                    PcmaResultTypes.PCMA_PHOTO_EDITING_EMBOSS_RS : PcmaResultTypes.PCMA_PHOTO_EDITING_SHARPEN_RS,
                        matrix.length == 9 ? R.string.conv3x3 : R.string.conv5x5,
                        name);
            // Any size other than 9 or 25, e.g. 16, is rejected here after the superclass
            // constructor has run.
            if (matrix.length != 9 && matrix.length != 25) throw new IllegalArgumentException(String.format("Expected 3x3 or 5x5 matrix, got %d elems.", matrix.length));

            this.matrix = matrix;
            // Type 1 makes apply use the allocation-to-allocation launch and then copy the output
            // allocation into bOut.
            renderType = 1;
        }

        private final int[] matrix;
        private ScriptIntrinsic script = null;

        @Override
        public void create(RenderScript rs) {
            // create must run before launch; the kernel length picks the 3x3 or 5x5 intrinsic.
            if (matrix.length == 9) script = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
            else script = ScriptIntrinsicConvolve5x5.create(rs, Element.U8_4(rs));
        }

        @Override
        public void release() {
            if (script != null) script.destroy();
            script = null;
        }

        @Override
        protected void launch(Allocation allocationIn, Allocation allocationOut, float strength,
                              int IN_W) {
            // The intrinsics take float coefficients, so the integers are widened, 9 for 3x3 and
            // 25 for 5x5.
            float[] coeffs = new float[matrix.length]; // use float always...
            for (int i = 0; i < matrix.length; i++)
                coeffs[i] = matrix[i];

            if  (script instanceof ScriptIntrinsicConvolve3x3) {
                ScriptIntrinsicConvolve3x3 s = (ScriptIntrinsicConvolve3x3) script;
                s.setCoefficients(coeffs);
                s.setInput(allocationIn);
                s.forEach(allocationOut);
            } else {
                ScriptIntrinsicConvolve5x5 s = (ScriptIntrinsicConvolve5x5) script;
                s.setCoefficients(coeffs);
                s.setInput(allocationIn);
                s.forEach(allocationOut);
            }
        }

        @Override
        protected Bitmap launch(Allocation allocationIn, Bitmap bx, float strength, int IN_W) {
            // The bitmap variant is only reached when renderType is 2, which this class never
            // sets.
            return null;
        }
    }

    /**
     * 2 selects a script-only input allocation and the bitmap launch. 1 selects the allocation
     * launch plus copy-back. The default 0 selects the allocation launch with no copy-back.
     */
    protected int renderType;
    protected TimeStamp t0;

    /**
     * Private, so only the nested step classes can extend RenderStep.
     */
    private RenderStep(ResultType t, int stringRes, String banner) {
        super(t, stringRes, banner);
    }

    public void apply(RenderScript rs, Bitmap bIn, Bitmap bOut, float strength, float scale) {

        // Scale the input bitmap by the given factor before processing.

        Matrix scaler = new Matrix();
        // Uniform scaling without filtering; scale 0.5 turns 2048x1536 into 1024x768.
        scaler.postScale(scale, scale);
        Bitmap bb = Bitmap.createBitmap(bIn, 0, 0, bIn.getWidth(), bIn.getHeight(), scaler, false);
        int IN_W = bb.getWidth();
        int IN_H = bb.getHeight();

        t0 = new TimeStamp();

        Allocation allocationIn = null;
        Allocation allocationOut = null;

        if (renderType == 2) {
            allocationIn = Allocation.createFromBitmap(rs, bb, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        } else allocationIn = Allocation.createFromBitmap(rs, bb);

        // The output allocation matches the scaled size, so IN_W and IN_H also define the size
        // bOut must have.
        Type.Builder builder = new Type.Builder(rs, Element.RGBA_8888(rs));
        builder.setX(IN_W);
        builder.setY(IN_H);
        builder.setMipmaps(false);
        Type type = builder.create();
        allocationOut = Allocation.createTyped(rs, type, Allocation.USAGE_GRAPHICS_TEXTURE);

        if (RS_LOG) Log.t(String.format(ROOT, "RenderScript allocations: %.2f ms", t0.sinceLastRead_ms()));

        // ----------------------------------

        if (renderType == 2) {
            // This reassigns only the local parameter; the caller's bitmap reference is unchanged.
            bOut = launch(allocationIn, bOut, strength, IN_W);
        } else {
            launch(allocationIn, allocationOut, strength, IN_W);
        }

        // ----------------------------------

        if (RS_LOG) Log.t(String.format(ROOT, "RenderScript config and launch: %.2f ms", t0.sinceLastRead_ms()));

        // Blocks until the queued RenderScript work completes, so the execution timing and the
        // copy below see finished output.
        rs.finish();

        if (RS_LOG) Log.t(String.format(ROOT, "RenderScript execution: %.2f ms", t0.sinceLastRead_ms()));

        // Allocation.copyTo requires bOut to have the same dimensions as the scaled input.
        if (renderType == 1) allocationOut.copyTo(bOut);

        Log.d("BMPOUT SIZE " + bOut.getWidth());

        if (RS_LOG) Log.t(String.format(ROOT, "RenderScript copy to bitmap: %.2f ms", t0.sinceLastRead_ms()));

        // Both allocations are destroyed on every call, then a collection is requested.
        allocationIn.destroy();
        allocationOut.destroy();
        System.gc();
        Log.d("Releasing Allocations");

        if (RS_LOG) Log.t(String.format(ROOT, "RenderScript cleanup: %.2f ms", t0.sinceLastRead_ms()));
    }

    protected abstract void launch(Allocation allocationIn, Allocation allocationOut, float strength, int IN_W);

    protected abstract Bitmap launch(Allocation allocationIn, Bitmap bOut, float strength, int IN_W);

    public abstract void create(RenderScript rs);

    /**
     * Default no-op for steps that hold no script.
     */
    public void release() {};


    public static class BlurRenderStep extends RenderStep {
        BlurRenderStep(float fullBlur) {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_BLUR_RS, R.string.blur, "blur");
            this.full_blur = fullBlur;
            renderType = 1;
        }

        private final float full_blur;

        private ScriptIntrinsicBlur script = null;

        @Override
        public void create(RenderScript rs) {
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        }

        @Override
        public void release() {
            if (script != null) script.destroy();
            script = null;
        }

        @Override
        protected void launch(Allocation allocationIn, Allocation allocationOut, float strength,
                              int IN_W) {
            // Blur radius scales with the input width.
            float blur_r = full_blur / 2048.0f * IN_W;
            script.setRadius(blur_r);
            script.setInput(allocationIn);
            script.forEach(allocationOut);
        }

        @Override
        protected Bitmap launch(Allocation allocationIn, Bitmap bOut, float strength, int IN_W) {
            return null;
        }
    }

    // -- Hard-coded values for kernels --

    public static final int[] sharpen3x3 = {
            0, -1, 0,
            -1, 5, -1,
            0, -1, 0};

    /**
     * Sums to 9; the coefficients are passed through as they are.
     */
    public static final int[] blur3x3 = {
            1, 1, 1,
            1, 1, 1,
            1, 1, 1};

    public static final int[] edgeEnhanceHor3x3 = {
            0, 0, 0,
            -1, 1, 0,
            0, 0, 0};

    /**
     * Sums to 0.
     */
    public static final int[] edgeDetect3x3 = {
            0, 1, 0,
            1, -4, 1,
            0, 1, 0};

    /**
     * Sums to 1, like sharpen3x3.
     */
    public static final int[] emboss3x3 = {
            -2, -1, 0,
            -1, 1, 1,
            0, 1, 2};

    /**
     * Sums to 80; also passed as given.
     */
    public static final int[] some5x5 = {
            0, 1, 2, 1, 0,
            1, 4, 8, 4, 1,
            2, 8, 16, 8, 2,
            1, 4, 8, 4, 1,
            0, 1, 2, 1, 0};

    public static RenderStep BLUR() {
        // A blur factor of 10 gives a radius of 10 at a 2048-pixel width, which stays within 25
        // for widths up to 5120.
        return new BlurRenderStep(10.0f);
    }
}
