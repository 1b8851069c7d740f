/*
 * Defines RenderScript image steps. apply scales the input bitmap and wraps it and an RGBA_8888
 * output in Allocations. It has the subclass launch its intrinsic, waits for completion, copies
 * the output into bmp_out and frees both Allocations, logging the time of each phase. Each
 * subclass holds one intrinsic script that create builds from a RenderScript context and release
 * destroys, so create must run before apply. ConvRenderStep runs a 3x3 or 5x5 convolution from one
 * of the integer kernels declared here, and BlurRenderStep a blur whose radius follows the image
 * width.
 */
package com.nornetec.haka.phototest;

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
import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.TimeStamp;

import java.util.Locale;

public abstract class RenderStep extends AnyStep {
  /**
   * Turns the per-phase timing logs in apply on or off; being static, it affects every step.
   */
  protected static boolean RS_LOG = true;
  protected static final Logger Log = new Logger(RenderStep.class);
  protected static Locale ROOT = Locale.ROOT;

  public static final int[] sharpen3x3 = new int[]{
	  0, -1, 0,
	  -1, 5, -1,
	  0, -1, 0};
  public static final int[] blur3x3 = new int[]{
	  1, 1, 1,
	  1, 1, 1,
	  1, 1, 1};
  public static final int[] edgeEnhanceHor3x3 = new int[]{
	  0, 0, 0,
	  -1, 1, 0,
	  0, 0, 0};
  public static final int[] edgeDetect3x3 = new int[]{
	  0, 1, 0,
	  1, -4, 1,
	  0, 1, 0};
  public static final int[] emboss3x3 = new int[]{
	  -2, -1, 0,
	  -1, 1, 1,
	  0, 1, 2};

  public static final int[] some5x5 = new int[]{0, 1, 2, 1, 0,
                                                1, 4, 8, 4, 1,
                                                2, 8, 16, 8, 2,
                                                1, 4, 8, 4, 1,
                                                0, 1, 2, 1, 0
                                   };

  protected int renderType;
  protected TimeStamp t0;

  /**
   * subsample scales both axes, so 0.5 turns a 2000x1000 input into 1000x500. bmp_out must have
   * that scaled size for the copy at the end.
   */
  public void apply(RenderScript rs, Bitmap bmp_in, Bitmap bmp_out, float step, float subsample) {

    Matrix matrix = new Matrix();
    matrix.postScale(subsample, subsample);

    Bitmap inputScaled = Bitmap.createBitmap(bmp_in, 0, 0, bmp_in.getWidth(), bmp_in.getHeight(), matrix, false);


    int bmpWidth = inputScaled.getWidth();
    int bmpHeight = inputScaled.getHeight();
    
    // Timing starts after scaling, so the logged phases cover only the RenderScript work.
    t0 = new TimeStamp();

    Allocation allocs[] = new Allocation[2];
    // renderType 2 creates a script-only input; both subclasses here set renderType to 1, which
    // takes the default createFromBitmap path.
    if (renderType == 2) {
      allocs[0] = Allocation.createFromBitmap(rs, inputScaled, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
    } else {
      allocs[0] = Allocation.createFromBitmap(rs, inputScaled);
    }

    {
      Type.Builder type = new Type.Builder(rs, Element.RGBA_8888(rs));
      type.setX(bmpWidth);
      type.setY(bmpHeight);
      type.setMipmaps(false);
      // The output has the scaled size with mipmaps off, matching the input element for element.
      allocs[1] =  Allocation.createTyped(rs, type.create(), Allocation.USAGE_GRAPHICS_TEXTURE);
    }

    if (RS_LOG)
      Log.t(String.format(ROOT, "RenderScript allocations: %.2f ms",
                        t0.sinceLastRead_ms()));

    if (renderType == 2) {
      bmp_out = launch(allocs[0], bmp_out, step, bmpWidth);
    } else {
      launch(allocs[0], allocs[1], step, bmpWidth);
    }

    if (RS_LOG)
      Log.t(String.format(ROOT, "RenderScript config and launch: %.2f ms",
                        t0.sinceLastRead_ms()));
    // Kernels run asynchronously; finish waits for them, so the execution time is measured and the
    // copy reads completed output.
    rs.finish();
    if (RS_LOG)
      Log.t(String.format(ROOT, "RenderScript execution: %.2f ms",
                        t0.sinceLastRead_ms()));

    if (renderType == 1) {
      allocs[1].copyTo(bmp_out);
    }
    Log.d("BMPOUT SIZE " + bmp_out.getWidth());
    if (RS_LOG)
      Log.t(String.format(ROOT, "RenderScript copy to bitmap: %.2f ms",
                        t0.sinceLastRead_ms()));

    // Both Allocations are destroyed on every call, so no per-image RenderScript memory is kept
    // between calls; the scripts stay until release.
    allocs[0].destroy();
    allocs[1].destroy();

    System.gc();
    Log.d("Releasing Allocations");

    if (RS_LOG)
      Log.t(String.format(ROOT, "RenderScript cleanup: %.2f ms",
                        t0.sinceLastRead_ms()));
  }

  private RenderStep(ResultType resType, int effectName, String logName) {
    super(resType, effectName, logName);
  }

  /**
   * A blur step whose full_blur is 10.
   */
  public static RenderStep BLUR() {
    return new BlurRenderStep(10);
  }

  public abstract void create(RenderScript rs);
  public void release() {}

  protected abstract void launch(Allocation in, Allocation out,
                                 float step, int bmpWidth);
  protected abstract Bitmap launch(Allocation in, Bitmap bmpOut, 
                                   float step, int bmpWidth);

  public static class ConvRenderStep extends RenderStep {
    private final int[] matrix;
    private ScriptIntrinsic script = null;

    ConvRenderStep(int[] matrix, String logName) {
      // A 3x3 kernel with a log name starting with "s" counts as sharpen and any other 3x3 as
      // emboss, while a 5x5 always counts as sharpen. The length is read here before it is
      // checked, so a 16-element array picks conv5x5 and is then rejected.
      super((matrix.length == 9 && !logName.startsWith("s")) ?
            PcmaResultTypes.PCMA_PHOTO_EDITING_EMBOSS_RS
            : PcmaResultTypes.PCMA_PHOTO_EDITING_SHARPEN_RS,
            (matrix.length == 9) ? R.string.conv3x3 : R.string.conv5x5,
            logName);

      int len = matrix.length;
      // Only 9 or 25 coefficients are accepted; the length also picks the intrinsic in create.
      if (len != 9 && len != 25)
        throw new IllegalArgumentException(String.format(
                                             "Expected 3x3 or 5x5 matrix, got %d elems.", len));

      this.matrix = matrix;
      renderType = 1;
    }

    public void create(RenderScript rs) {
      if (matrix.length == 9)
        script = ScriptIntrinsicConvolve3x3.create(rs,
                 Element.U8_4(rs));
      else
        script = ScriptIntrinsicConvolve5x5.create(rs,
                 Element.U8_4(rs));
    }

    public void release() {
      // script is nulled after destroy, so a second release does nothing.
      if (script != null) script.destroy();
      script = null;
    }

    protected void launch(Allocation in, Allocation out,
                          float step, int w) {
      // The integer kernel is copied to floats on each launch and passed as written, without
      // normalizing.
      float[] coeffs = new float[matrix.length];
      for (int i = 0; i < matrix.length; i++)
        coeffs[i] = matrix[i];

      if (script instanceof ScriptIntrinsicConvolve3x3) {
        ((ScriptIntrinsicConvolve3x3) script).setCoefficients(coeffs);
        ((ScriptIntrinsicConvolve3x3) script).setInput(in);
        ((ScriptIntrinsicConvolve3x3) script).forEach(out);
      } else {
        ((ScriptIntrinsicConvolve5x5) script).setCoefficients(coeffs);
        ((ScriptIntrinsicConvolve5x5) script).setInput(in);
        ((ScriptIntrinsicConvolve5x5) script).forEach(out);
      }
    }

	@Override
	protected Bitmap launch(Allocation in, Bitmap bmpOut, float step,
			int bmpWidth) {
		return null;
	}
  }

  public static class BlurRenderStep extends RenderStep {
    private final float full_blur;
    private ScriptIntrinsicBlur script = null;

    BlurRenderStep(float fullBlur) {
      super(PcmaResultTypes.PCMA_PHOTO_EDITING_BLUR_RS, R.string.blur, "blur");
      full_blur = fullBlur;
      renderType = 1;
    }

    public void create(RenderScript rs) {
      script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    }

    public void release() {
      if (script != null) script.destroy();
      script = null;
    }

    protected void launch(Allocation in, Allocation out,
                          float step, int bmpWidth) {
      // blur radius scales with the image width
      float blur = full_blur / 2048.0f * bmpWidth;
      // full_blur is the radius for a 2048-pixel-wide image: with 10, a width of 1024 gives 5.
      // ScriptIntrinsicBlur accepts radii above 0 up to 25, which a full_blur of 10 reaches at a
      // width of 5120.
      script.setRadius(blur);
      script.setInput(in);
      script.forEach(out);
    }

	@Override
	protected Bitmap launch(Allocation in, Bitmap bmpOut, float step,
			int bmpWidth) {
		return null;
	}
  }



}
