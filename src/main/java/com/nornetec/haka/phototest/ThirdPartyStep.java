/*
 * Wraps image filters from the JH Labs Android port, plus two Canvas-based steps, as
 * interchangeable steps of a photo-editing test. Each static factory builds one nested subclass. A
 * caller runs create() to build the step's filter before apply(), and apply() gets the previous
 * bitmap, a phase value, a reusable destination bitmap and a pixel array. Most steps run their
 * filter on that array, write the result into temp and return temp; grayscale returns a fresh copy
 * instead. Phase drives the changing parameter only in the contrast, gamma, exposure, Android
 * rotate, unsharp, glow and HSB steps.
 */
package com.nornetec.haka.phototest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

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
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.phototest.helpers.Logger;

import java.util.Locale;

/**
 * Base of the filter steps; every concrete step is a nested class here and is obtained through one
 * of the upper-case factory methods.
 */
public abstract class ThirdPartyStep extends AnyStep {

	/**
	 * One logger is shared by all nested steps because it is static.
	 */
	protected static final Logger Log = new Logger(ThirdPartyStep.class);
	protected static Locale ROOT = Locale.ROOT;

	/**
	 * Being private, this constructor can be reached only from the nested subclasses, so no
	 * outside class can extend ThirdPartyStep.
	 */
	private ThirdPartyStep(ResultType resultType, int stepNameId, String key) {
		super(resultType, stepNameId, key);
	}

	public static ThirdPartyStep SOLARIZE() {
		return new SolarizeThirdPartyStep();
	}

	public static ThirdPartyStep CONTRAST() {
		// Brightness 2 is applied once in create(); the contrast actually used on each frame is
		// set from phase inside apply().
		return new ContrastThirdPartyStep(2, 4.0f);
	}

	public static ThirdPartyStep GRAYSCALE() {
		return new GrayscaleThirdPartyStep();
	}

	public static ThirdPartyStep GAMMA() {
		// The value passed here is kept in a field, but apply() sets the filter's gamma from phase
		// on every call.
		return new GammaThirdPartyStep(4.0f);
	}

	public static ThirdPartyStep EXPOSURE() {
		return new ExposureThirdPartyStep(4.0f);
	}
	
	public static ThirdPartyStep ROTATE() {
		return new RotateThirdPartyStep();
	}
	
	public static ThirdPartyStep FLIP() {
		return new FlipThirdPartyStep();
	}
	
	/**
	 * The given value is stored in cropValue of the new step.
	 */
	public static ThirdPartyStep CROP(int r) {
		return new CropThirdPartyStep(r);
	}
	
	/**
	 * Uses Matrix and Canvas rotation rather than a JH Labs filter, and takes its angle from
	 * phase.
	 */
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
	 * Implementations that use setPixels write a width by height block at the origin of temp, so
	 * temp must be mutable and at least as large as previousbitmap, and mPixels must hold at least
	 * width times height pixels in row order.
	 */
	public abstract Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels);

	/**
	 * Builds and configures the filter; for most steps apply() dereferences that filter, so
	 * create() has to run first.
	 */
	public abstract void create();
	
	/**
	 * Every subclass shown leaves this empty.
	 */
	public abstract void release();

	public static class SolarizeThirdPartyStep extends ThirdPartyStep {
		public SolarizeThirdPartyStep() {
			super(null, R.string.solarize, "solarize");
		}

		/**
		 * Stays null until create() runs.
		 */
		SolarizeFilter solarFilter;
		
		@Override
		public void create() {
			solarFilter = new SolarizeFilter();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			// The filter returns a new array with the processed pixels; mPixels is passed in as
			// the source.
			int[] newpixels = solarFilter.filter(mPixels, width, height);
			temp.setPixels(newpixels, 0, width, 0, 0, width, height);
			return temp;
		}
		
		@Override
		public void release() {}
		
	}

	public static class ContrastThirdPartyStep extends ThirdPartyStep {
		public ContrastThirdPartyStep(int brightness, float contrast) {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_CONTRAST_JAVA, R.string.contrast, "contrast_java");
			this.brightness = brightness;
			this.contrast = contrast;
		}
		int brightness = 0;
		float contrast = 0;
		ContrastFilter contrastFilter;
		@Override
		public void create() {
			contrastFilter = new ContrastFilter();
			contrastFilter.setBrightness(brightness);
		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			// Phase replaces the contrast on every call, so the same step instance gives a
			// different result for each phase value.
			contrastFilter.setContrast(phase);
			Log.debug("contrast-java phase: " + phase);

        	// The brightness set in create() stays in effect across calls because the filter
        	// instance is reused.
        	int[] newpixels = contrastFilter.filter(mPixels, width, height);
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	return temp;
		}
		@Override
		public void release() {}
	}

	public static class GrayscaleThirdPartyStep extends ThirdPartyStep {

		public GrayscaleThirdPartyStep() {
			super(null, R.string.grayscale, "grayscale");
		}

		/**
		 * Initialised here as well as in create(), so this step also works when create() was not
		 * called first.
		 */
		GrayscaleFilter grayscaleFilter = new GrayscaleFilter();
		@Override
		public void create() {
			grayscaleFilter = new GrayscaleFilter();
		}

		// Get pixels from grayscale -filter
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// A mutable ARGB_8888 copy is needed because setPixel fails on an immutable bitmap;
			// this step ignores temp and mPixels and returns a new bitmap on each call.
			Bitmap grayscaleBM = previousbitmap.copy(Bitmap.Config.ARGB_8888, true);

			// Reads and writes one pixel at a time through the bitmap, passing each colour through
			// filterRGB, so the cost grows with width times height bitmap calls.
			for (int y = 0; y < previousbitmap.getHeight(); y++) {
				for (int x = 0; x < previousbitmap.getWidth(); x++) {
					int rgb = previousbitmap.getPixel(x, y);
					grayscaleBM.setPixel(x, y, grayscaleFilter.filterRGB(x, y, rgb));
				}
			}
			return grayscaleBM;
		}

		@Override
		public void release() {}

	}

	public static class GammaThirdPartyStep extends ThirdPartyStep {

		public GammaThirdPartyStep(float g) {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_EXPOSURE_JAVA, R.string.gamma, "gamma");
			gamma = g;
		}

		float gamma = 0;
		GammaFilter gammaFilter;

		@Override
		public void create() {
			gammaFilter = new GammaFilter();
		}

		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			// The gamma field from the constructor is not read here; phase sets the gamma for this
			// frame.
			gammaFilter.setGamma(phase);
			int[] newpixels = gammaFilter.filter(mPixels, width, height);
			temp.setPixels(newpixels, 0, width, 0, 0, width, height);
			return temp;
		}

		@Override
		public void release() {}
	}

	public static class ExposureThirdPartyStep extends ThirdPartyStep {
		public ExposureThirdPartyStep(float g) {
			super(null, R.string.exposure, "exposure");
			exposure = g;
		}
		float exposure = 0;
		ExposureFilter exposureFilter;
		@Override
		public void create() {
			 exposureFilter = new ExposureFilter();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			// Phase sets the exposure for this frame, replacing any earlier value on the same
			// filter.
			exposureFilter.setExposure(phase);
			Log.debug("exposure-java phase: " + phase);
            int[] newpixels = exposureFilter.filter(mPixels, width, height);
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	
        	return temp;
		}
		
		@Override
		public void release() {}
	}


	public static class RotateThirdPartyStep extends ThirdPartyStep {
		public RotateThirdPartyStep() {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_ROTATE_JAVA, R.string.rotate_java, "rotate_java");
		}

		RotateFilter rotateFilter;
		@Override
		public void create() {
			rotateFilter = new RotateFilter();

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// The angle is fixed at 20 degrees and set again on every call, whatever the phase.
			rotateFilter.setAngle(20.0f);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			int[] newpixels = rotateFilter.filter(mPixels, width, height);
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	return temp;
		}
		
		@Override
		public void release() {}
	}
	
	public static class FlipThirdPartyStep extends ThirdPartyStep {
		public FlipThirdPartyStep() {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_FLIP_JAVA, R.string.flip_java, "flip_java");
		}
		FlipFilter flipFilter;
		@Override
		public void create() {
			flipFilter = new FlipFilter();

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// The operation code is set to 1 on each call and does not depend on phase.
			flipFilter.setOperation(1);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			int[] newpixels = flipFilter.filter(mPixels, width, height);
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	return temp;
		}
		
		@Override
		public void release() {}
	}
	
	public static class CropThirdPartyStep extends ThirdPartyStep {
		public CropThirdPartyStep(int r) {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_CROP_JAVA, R.string.crop, "crop");
			cropValue = r;
			
		}
		int cropValue;
		CropFilter cropFilter;
		@Override
		public void create() {
			cropFilter = new CropFilter();

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// An identity matrix draws previousbitmap unchanged at the top-left of temp; temp is
			// not cleared first, so any area it has beyond previousbitmap keeps its earlier
			// pixels.
			Matrix matrix = new Matrix();
			Canvas canvas = new Canvas(temp);
			canvas.drawBitmap(previousbitmap, matrix, null);
			return temp;
		}
		
		@Override
		public void release() {}

	}
	
	public static class RotateAndroidStep extends ThirdPartyStep {
		public RotateAndroidStep() {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_ROTATE_JAVA, R.string.rotate_java, "rotate_java");
		}

		@Override
		public void create() {

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			Matrix matrix = new Matrix();
			// Rotates by phase degrees about the centre; integer division rounds the centre down,
			// so a width of 101 gives a pivot x of 50.
			matrix.setRotate(phase, width / 2, height / 2);

			Log.debug("rotate-java phase: " + phase);
			// Scales to 98.5 percent about the same centre, so a 1000-pixel-wide image is drawn
			// about 985 pixels wide.
			float temp_scale_factor = 0.985f;
			Matrix matrix2 = new Matrix();
			matrix2.setScale(temp_scale_factor, temp_scale_factor, width / 2, height / 2);
			
			Canvas canvas = new Canvas(temp);
			// Clearing to transparent is needed because the rotated image does not cover the
			// corners, which would otherwise keep the previous frame's pixels.
			temp.eraseColor(Color.TRANSPARENT);
			// The canvas matrix is applied after the draw matrix, so each point is first rotated
			// about the centre and then shrunk toward it.
			canvas.setMatrix(matrix2);
			canvas.drawBitmap(previousbitmap, matrix, null);
			
			Log.d("ROTATE SIZES: " + width + " "+ height + " TEMP: " + previousbitmap.getWidth() + " "+previousbitmap.getHeight());
			
			return temp;
		}
		/**
		 * Doubles from 2 until it reaches or passes arg, then halves it: arg 100 gives 128 then
		 * 64, arg 64 stops at 64 and gives 32, and any arg of 2 or less gives 1.
		 */
		private int formerPowerOf2(int arg) {
			int power = 2;

			while(power < arg) {
				power *= 2;
			}
			return power / 2;
		}

		@Override
		public void release() {}

	}

	public static class UnsharpThirdPartyStep extends ThirdPartyStep {
		public UnsharpThirdPartyStep() {
			super(null, R.string.unsharp, "unsharp");
		}

		UnsharpFilter unsharpFilter;
		
		@Override
		public void create() {
			unsharpFilter = new UnsharpFilter();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// Phase sets the sharpening amount for this frame before the filter runs.
			unsharpFilter.setAmount(phase);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = unsharpFilter.filter(mPixels, width, height);
        	
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	
        	return temp;
		}
		
		@Override
		public void release() {}
		
	}
	
	public static class ReduceNoiseThirdPartyStep extends ThirdPartyStep {
		public ReduceNoiseThirdPartyStep() {
			super(null, R.string.reduceNoise, "ReduceNoise");
		}

		ReduceNoiseFilter reduceNoiseFilter;
		
		@Override
		public void create() {
			reduceNoiseFilter = new ReduceNoiseFilter();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			
        	// No parameter is set here, so the output depends only on the input pixels and not on
        	// phase.
        	int[] newpixels = reduceNoiseFilter.filter(mPixels, width, height);
        	
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
			
			return temp;
		}
		
		@Override
		public void release() {}

	}
	
	public static class GlowThirdPartyStep extends ThirdPartyStep {
		public GlowThirdPartyStep() {
			super(null, R.string.glow, "Glow");
		}
		
		GlowFilter glowFilter;
		
		@Override
		public void create() {
			glowFilter = new GlowFilter();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// Phase sets the glow amount for this frame.
			glowFilter.setAmount(phase);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = glowFilter.filter(mPixels, width, height);
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	
        	return temp;
		}
		
		@Override
		public void release() {}

	}
	
	public static class OilThirdPartyStep extends ThirdPartyStep {
		public OilThirdPartyStep() {
			super(null, R.string.oil, "Oil");
		}

		OilFilter oilFilter;
		
		@Override
		public void create() {
			oilFilter = new OilFilter();
			// Levels and range are set once when the filter is created; apply() ignores phase, so
			// every call uses these same settings.
			oilFilter.setLevels(4);
			oilFilter.setRange(2);
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = oilFilter.filter(mPixels, width, height);
			
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
			
			return temp;
		}
		
		@Override
		public void release() {}
		
	}
	
	public static class HSBAdjustThirdPartyStep extends ThirdPartyStep {
		public HSBAdjustThirdPartyStep() {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_EXPOSURE_JAVA, R.string.hsbadjust, "hsbAdjust");
		}

		HSBAdjustFilter hsbadjustFilter;

		
		@Override
		public void create() {
			hsbadjustFilter = new HSBAdjustFilter();
			// These two values stay at 1.0f. Only the value set through setBFactor() changes, and it
			// changes per frame from phase.
			hsbadjustFilter.setHFactor(1.0f);
			hsbadjustFilter.setSFactor(1.0f);
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// Phase sets the brightness factor before filtering, so successive frames differ only
			// in brightness.
			hsbadjustFilter.setBFactor(phase);
			
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = hsbadjustFilter.filter(mPixels, width, height);
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
			
			return temp;
		}
		
		@Override
		public void release() {}
		
	}
	
	public static class RGBAdjustThirdPartyStep extends ThirdPartyStep {
		public RGBAdjustThirdPartyStep() {
			super(PcmaResultTypes.PCMA_PHOTO_EDITING_RGBADJUST_JAVA, R.string.rgbadjust, "RGBAdjust");
		}

		RGBAdjustFilter rgbAdjustFilter;
		
		@Override
		public void create() {
			rgbAdjustFilter = new RGBAdjustFilter();
			// The three channel factors are fixed here and never change in apply(), which ignores
			// phase.
			rgbAdjustFilter.rFactor = 3.0f;
			rgbAdjustFilter.gFactor = 4.0f;
			rgbAdjustFilter.bFactor = 4.0f;
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = rgbAdjustFilter.filter(mPixels, width, height);        	
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	
        	return temp;
		}
		
		@Override
		public void release() {}
		
	}

}
