/*
 * Wraps image filters from the jhlabs Android filter library, plus two steps that draw with an
 * Android Canvas, as interchangeable steps that share one contract: call create() to build the
 * filter, call apply() once per frame with a phase value, then call release(). Static factory
 * methods return a fresh instance of each subclass with its fixed settings. Most steps read the
 * caller's ARGB pixel array, run the filter over the width and height taken from bmIn, and write
 * the result into bmOut, which they return. The grayscale step instead returns a new copy of bmIn,
 * and the two Canvas steps draw bmIn directly. The phase argument changes the output only in the
 * steps that pass it to a filter setter.
 */
package com.nornetec.gypsum.phototest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.gypsum.phototest.helpers.Logger;
import com.jabistudio.androidjhlabs.filter.ContrastFilter;
import com.jabistudio.androidjhlabs.filter.CropFilter;
import com.jabistudio.androidjhlabs.filter.ExposureFilter;
import com.jabistudio.androidjhlabs.filter.FlipFilter;
import com.jabistudio.androidjhlabs.filter.GammaFilter;
import com.jabistudio.androidjhlabs.filter.GlowFilter;
import com.jabistudio.androidjhlabs.filter.GrayscaleFilter;
import com.jabistudio.androidjhlabs.filter.HSBAdjustFilter;
import com.jabistudio.androidjhlabs.filter.OilFilter;
import com.jabistudio.androidjhlabs.filter.RGBAdjustFilter;
import com.jabistudio.androidjhlabs.filter.ReduceNoiseFilter;
import com.jabistudio.androidjhlabs.filter.RotateFilter;
import com.jabistudio.androidjhlabs.filter.SolarizeFilter;
import com.jabistudio.androidjhlabs.filter.UnsharpFilter;

import java.util.Locale;

/**
 * The constructor is private, so only the classes nested in this file can extend this one.
 */
public abstract class ThirdPartyStep extends AnyStep {
    /**
     * One logger, tagged with this class, is shared by every nested step.
     */
    protected static final Logger Log = new Logger(ThirdPartyStep.class);

    protected static Locale ROOT = Locale.ROOT;

    /**
     * Forwards the result type, the name string resource and the bundle key to AnyStep; several
     * subclasses pass null as the result type.
     */
    private ThirdPartyStep(ResultType timeResultId, int nameId, String bundleKey) {
        super(timeResultId, nameId, bundleKey);
    }

    /**
     * For the filter steps, pixels must hold at least bmIn.getWidth() times bmIn.getHeight() ARGB
     * values in row order, and bmOut must be mutable and at least that size. Callers should use
     * the returned bitmap, because it is not always bmOut.
     */
    public abstract Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels);

    /**
     * Must run before apply() for every step whose filter field is set only here; otherwise
     * apply() dereferences a null filter.
     */
    public abstract void create();

    /**
     * Every subclass shown here leaves this empty.
     */
    public abstract void release();

    /**
     * Each factory call builds a new instance, so two callers never share a filter object or its
     * settings.
     */
    public static ThirdPartyStep SOLARIZE() {
        return new SolarizeThirdPartyStep();
    }

    /**
     * Passes brightness 2 and contrast 4f; apply() later overwrites the contrast with the phase
     * value.
     */
    public static ThirdPartyStep CONTRAST() {
        return new ContrastThirdPartyStep(2, 4f);
    }

    public static ThirdPartyStep GRAYSCALE() {
        return new GrayscaleThirdPartyStep();
    }

    public static ThirdPartyStep GAMMA() {
        return new GammaThirdPartyStep(4f);
    }

    public static ThirdPartyStep EXPOSURE() {
        return new ExposureThirdPartyStep(4f);
    }

    public static ThirdPartyStep ROTATE() {
        return new RotateThirdPartyStep();
    }

    public static ThirdPartyStep FLIP() {
        return new FlipThirdPartyStep();
    }

    public static ThirdPartyStep CROP(int cropValue) {
        return new CropThirdPartyStep(cropValue);
    }

    public static ThirdPartyStep ROTATE_ANDROID() {
        return new RotateAndroidStep();
    }

    public static ThirdPartyStep UNSHARP() {
        return new UnsharpThirdPartyStep();
    }

    public static ThirdPartyStep REDUCENOISE() {
        return new ReduceNoiseThirdPartyStep();
    }

    public static ThirdPartyStep GLOW() {
        return new GlowThirdPartyStep();
    }

    public static ThirdPartyStep OIL() {
        return new OilThirdPartyStep();
    }

    public static ThirdPartyStep HSBADJUST() {
        return new HSBAdjustThirdPartyStep();
    }

    public static ThirdPartyStep RGBADJUST() {
        return new RGBAdjustThirdPartyStep();
    }

    /**
     * The filter's exposure is set from phase on every apply() call, not from the constructor
     * argument.
     */
    public static class ExposureThirdPartyStep extends ThirdPartyStep {
        float exposure;
        ExposureFilter exposureFilter;

        public ExposureThirdPartyStep(float exposure) {
            super(null, R.string.exposure, "exposure");
            this.exposure = exposure;
        }

        @Override
        public void create() {
            exposureFilter = new ExposureFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();

            exposureFilter.setExposure(phase);
            Log.debug("exposure-java phase: " + phase);
            // The filter runs over the full width by height, using bmIn's size rather than
            // bmOut's.
            int[] filteredColors = exposureFilter.filter(pixels, width, height);
            // The result is written from (0,0) with a stride equal to width, so a 640x480 input
            // fills rows 0 to 479 of bmOut; a smaller or immutable bmOut makes setPixels throw.
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class HSBAdjustThirdPartyStep extends ThirdPartyStep {
        HSBAdjustFilter hsbadjustFilter;

        public HSBAdjustThirdPartyStep() {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_EXPOSURE_JAVA, R.string.hsbadjust, "hsbAdjust");
        }

        @Override
        public void create() {
            hsbadjustFilter = new HSBAdjustFilter();
            // The hue and saturation factors are fixed at 1 here; only the brightness factor
            // follows phase in apply().
            hsbadjustFilter.setHFactor(1f);
            hsbadjustFilter.setSFactor(1f);
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {
            hsbadjustFilter.setBFactor(phase);
            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = hsbadjustFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class RGBAdjustThirdPartyStep extends ThirdPartyStep {
        RGBAdjustFilter rgbAdjustFilter;

        public RGBAdjustThirdPartyStep() {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_RGBADJUST_JAVA, R.string.rgbadjust, "RGBAdjust");
        }

        @Override
        public void create() {
            // All three channel factors are fixed once here and apply() never reads phase, so the
            // same input always gives the same output.
            rgbAdjustFilter = new RGBAdjustFilter();
            rgbAdjustFilter.setRFactor(2f);
            rgbAdjustFilter.setGFactor(3f);
            rgbAdjustFilter.setBFactor(3f);
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = rgbAdjustFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class GlowThirdPartyStep extends ThirdPartyStep {
        GlowFilter glowFilter;

        public GlowThirdPartyStep() {
            super(null, R.string.glow, "Glow");
        }

        @Override
        public void create() {
            glowFilter = new GlowFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            // The glow amount follows the phase value on each call.
            glowFilter.setAmount(phase);
            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = glowFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class OilThirdPartyStep extends ThirdPartyStep {
        OilFilter oilFilter;

        public OilThirdPartyStep() {
            super(null, R.string.oil, "Oil");
        }

        @Override
        public void create() {
            oilFilter = new OilFilter();
            // The levels and range are fixed here, and apply() ignores phase.
            oilFilter.setLevels(4);
            oilFilter.setRange(2);
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = oilFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class ReduceNoiseThirdPartyStep extends ThirdPartyStep {
        ReduceNoiseFilter reduceNoiseFilter;

        public ReduceNoiseThirdPartyStep() {
            super(null, R.string.reduceNoise, "ReduceNoise");
        }

        @Override
        public void create() {
            // This filter is built with its library defaults, and apply() ignores phase.
            reduceNoiseFilter = new ReduceNoiseFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = reduceNoiseFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class UnsharpThirdPartyStep extends ThirdPartyStep {
        UnsharpFilter unsharpFilter;

        public UnsharpThirdPartyStep() {
            super(null, R.string.unsharp, "unsharp");
        }

        @Override
        public void create() {
            unsharpFilter = new UnsharpFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            // The unsharp amount follows the phase value on each call.
            unsharpFilter.setAmount(phase);
            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = unsharpFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    /**
     * Rotates by drawing onto bmOut through a Canvas, so it reads bmIn directly and never reads
     * the pixels array.
     */
    public static class RotateAndroidStep extends ThirdPartyStep {

        public RotateAndroidStep() {
            // shares its time result with RotateThirdPartyStep
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_ROTATE_JAVA, R.string.rotate_java, "rotate_java");
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {
            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            Matrix matrix = new Matrix();
            final int rW = width;
            final int rH = height;

            // Rotates by phase degrees about the centre; the pivot uses integer division, so a
            // 1001x600 bitmap pivots at (500,300).
            matrix.setRotate(phase, rW / 2, rH / 2);
            Log.debug("rotate-java phase: " + phase);
            Matrix matrix2 = new Matrix();
            // Shrinks the drawing by 1.5% about the same centre, so a 1000x800 frame is drawn at
            // about 985x788.
            matrix2.setScale(0.985f, 0.985f, rW / 2, rH / 2);
            // Clears bmOut to transparent (color 0) so that pixels left over from the previous
            // frame do not show outside the rotated image.
            bmOut.eraseColor(0);

            Canvas canvas = new Canvas(bmOut);
            canvas.setMatrix(matrix2);
            // The bitmap matrix rotates bmIn first, and the canvas matrix then scales the rotated
            // result.
            canvas.drawBitmap(bmIn, matrix, null);
            Log.d("ROTATE SIZES: " + width + " " + height + " TEMP: " + bmIn.getWidth() + " " + bmIn.getHeight());
            return bmOut;
        }

        private int formerPowerOf2(int n) {
            int p = 2;
            while(p < n) {
                p *= 2;
            }
            return p / 2;
        }

        @Override
        public void create() {

        }

        @Override
        public void release() {

        }
    }

    public static class CropThirdPartyStep extends ThirdPartyStep {
        CropFilter cropFilter;
        int cropValue;

        public CropThirdPartyStep(int cropValue) {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_CROP_JAVA, R.string.crop, "crop");
            this.cropValue = cropValue;
        }

        @Override
        public void create() {
            cropFilter = new CropFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {
            // The matrix is the identity, so bmIn is drawn unscaled at the top-left of bmOut and
            // clipped to bmOut's size.
            Matrix matrix = new Matrix();

            Canvas canvas = new Canvas(bmOut);
            canvas.drawBitmap(bmIn, matrix, null);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class FlipThirdPartyStep extends ThirdPartyStep {
        FlipFilter flipFilter;

        public FlipThirdPartyStep() {

            super(PcmaResultTypes.PCMA_PHOTO_EDITING_FLIP_JAVA, R.string.flip_java, "flip_java");
        }

        @Override
        public void create() {
            flipFilter = new FlipFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            // A fixed operation code is set on every call, and phase is not used.
            flipFilter.setOperation(1);

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = flipFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class RotateThirdPartyStep extends ThirdPartyStep {
        RotateFilter rotateFilter;

        public RotateThirdPartyStep() {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_ROTATE_JAVA, R.string.rotate_java, "rotate_java");
        }

        @Override
        public void create() {
            rotateFilter = new RotateFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            // The angle is fixed at 20 degrees on each call, so phase has no effect on this step.
            rotateFilter.setAngle(20f);
            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            int[] filteredColors = rotateFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class GammaThirdPartyStep extends ThirdPartyStep {
        float gamma;
        GammaFilter gammaFilter;

        public GammaThirdPartyStep(float gamma) {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_EXPOSURE_JAVA, R.string.gamma, "gamma");
            this.gamma = gamma;
        }

        @Override
        public void create() {
            gammaFilter = new GammaFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();

            // The gamma follows the phase value on each call.
            gammaFilter.setGamma(phase);
            int[] filteredColors = gammaFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class GrayscaleThirdPartyStep extends ThirdPartyStep {
        /**
         * Because this field is initialised here, apply() works even if create() is never called;
         * create() replaces it with a fresh filter.
         */
        GrayscaleFilter grayscaleFilter = new GrayscaleFilter();

        public GrayscaleThirdPartyStep() {
            super(null, R.string.grayscale, "grayscale");
        }

        @Override
        public void create() {
            grayscaleFilter = new GrayscaleFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            // Works on a new mutable ARGB_8888 copy and returns that copy, leaving bmOut and
            // pixels untouched.
            Bitmap grayScaleBitmap = bmIn.copy(Bitmap.Config.ARGB_8888, true);
            // The outer loop runs over rows (x up to the height) and the inner loop over columns
            // (y up to the width), so getPixel(y, x) reads column y of row x and filters one pixel
            // at a time.
            for (int x = 0; x < bmIn.getHeight(); x++) {
                for (int y = 0; y < bmIn.getWidth(); y++) {
                    int pixel = bmIn.getPixel(y, x);
                    int newPixelColor = grayscaleFilter.filterRGB(y, x, pixel);
                    grayScaleBitmap.setPixel(y, x, newPixelColor);
                }
            }

            return grayScaleBitmap;
        }

        @Override
        public void release() {
        }
    }

    public static class ContrastThirdPartyStep extends ThirdPartyStep {
        int brightness;
        float contrast;
        ContrastFilter contrastFilter;

        public ContrastThirdPartyStep(int brightness, float contrast) {
            super(PcmaResultTypes.PCMA_PHOTO_EDITING_CONTRAST_JAVA, R.string.contrast, "contrast_java");
            this.brightness = brightness;
            this.contrast = contrast;
        }

        @Override
        public void create() {
            contrastFilter = new ContrastFilter();
            // Brightness is fixed once from the constructor value; contrast is set from phase in
            // apply().
            contrastFilter.setBrightness(brightness);
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {

            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            contrastFilter.setContrast(phase);
            Log.debug("contrast-java phase: " + phase);
            int[] filteredColors = contrastFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }

    public static class SolarizeThirdPartyStep extends ThirdPartyStep {
        SolarizeFilter solarFilter;

        public SolarizeThirdPartyStep() {
            super(null, R.string.solarize, "solarize");
        }

        @Override
        public void create() {
            solarFilter = new SolarizeFilter();
        }

        @Override
        public Bitmap apply(Bitmap bmIn, float phase, Bitmap bmOut, int[] pixels) {
            int width = bmIn.getWidth();
            int height = bmIn.getHeight();
            // The solarize filter takes no parameters here, so phase does not change the output.
            int[] filteredColors = solarFilter.filter(pixels, width, height);
            bmOut.setPixels(filteredColors, 0, width, 0, 0, width, height);
            return bmOut;
        }

        @Override
        public void release() {
        }
    }
}
