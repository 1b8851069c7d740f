package com.nornetec.haka.phototest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.a.a.a.a_2;
import com.a.a.a.c;
import com.a.a.a.d;
import com.a.a.a.e;
import com.a.a.a.f;
import com.a.a.a.h;
import com.a.a.a.i;
import com.a.a.a.j;
import com.a.a.a.l;
import com.a.a.a.n;
import com.a.a.a.o;
import com.a.a.a.p;
import com.a.a.a.q;
import com.a.a.a.t;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.phototest.helpers.Logger;

import java.util.Locale;

/**
 * Base for the pixel-filter steps. Create a step, call create() once, then apply() once per frame.
 * Every step except grayscale leaves its filter field null until create() runs, so calling apply()
 * first throws NullPointerException.
 */
public abstract class ThirdPartyStep extends AnyStep {

	protected static final Logger Log = new Logger(ThirdPartyStep.class);
	protected static Locale ROOT = Locale.ROOT;

	/**
	 * Private, so only the nested classes below can extend this type.
	 */
	private ThirdPartyStep(ResultType resultType, int stepNameId, String key) {
		super(resultType, stepNameId, key);
	}

	/**
	 * Each factory call returns a new instance with its own filter, so steps never share filter
	 * state.
	 */
	public static ThirdPartyStep SOLARIZE() {
		return new SolarizeThirdPartyStep();
	}

	public static ThirdPartyStep CONTRAST() {
		return new ContrastThirdPartyStep(2, 4.0f);
	}

	public static ThirdPartyStep GRAYSCALE() {
		return new GrayscaleThirdPartyStep();
	}

	public static ThirdPartyStep GAMMA() {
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
	
	public static ThirdPartyStep CROP(int r) {
		return new CropThirdPartyStep(r);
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
	 * Precondition: mPixels holds previousbitmap's pixels row by row, width * height entries. temp
	 * must be mutable and at least as large as previousbitmap, because setPixels writes the full
	 * width x height area with stride width. For example, 640 x 480 needs 307200 entries. Most
	 * steps return temp itself, so the caller gets back the buffer it passed in.
	 */
	public abstract Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels);

	public abstract void create();
	
	public abstract void release();

	public static class SolarizeThirdPartyStep extends ThirdPartyStep {
		public SolarizeThirdPartyStep() {
			super(null, R.string.solarize, "solarize");
		}

		q solarFilter;
		
		@Override
		public void create() {
			solarFilter = new q();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			int[] newpixels = solarFilter.a(mPixels, width, height);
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
		a_2 contrastFilter;
		@Override
		public void create() {
			contrastFilter = new a_2();
			// Brightness is set only once, here. The per-frame amount comes from phase in apply().
			contrastFilter.b(brightness);
		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			// Phase is passed to the filter on every call, before the pixel pass.
			contrastFilter.c(phase);
			Log.debug("contrast-java phase: " + phase);

        	int[] newpixels = contrastFilter.a(mPixels, width, height);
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
		 * Initialized at declaration as well as in create(), so this step also works if create()
		 * was never called.
		 */
		i grayscaleFilter = new i();
		@Override
		public void create() {
			grayscaleFilter = new i();
		}

		// Get pixels from grayscale -filter
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// Ignores temp and mPixels. It returns a new ARGB_8888 copy on every call, and the
			// caller owns that copy. It reads and writes one pixel at a time with getPixel and
			// setPixel, so the cost grows with width * height calls.
			Bitmap grayscaleBM = previousbitmap.copy(Bitmap.Config.ARGB_8888, true);

			for (int y = 0; y < previousbitmap.getHeight(); y++) {
				for (int x = 0; x < previousbitmap.getWidth(); x++) {
					int rgb = previousbitmap.getPixel(x, y);
					grayscaleBM.setPixel(x, y, grayscaleFilter.a(rgb));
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
		f gammaFilter;

		@Override
		public void create() {
			gammaFilter = new f();
		}

		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			// Phase is passed on every call before filtering.
			gammaFilter.b(phase);
			int[] newpixels = gammaFilter.a(mPixels, width, height);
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
		d exposureFilter;
		@Override
		public void create() {
			 exposureFilter = new d();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			exposureFilter.b(phase);
			Log.debug("exposure-java phase: " + phase);
            int[] newpixels = exposureFilter.a(mPixels, width, height);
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

		p rotateFilter;
		@Override
		public void create() {
			rotateFilter = new p();

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// A fixed 20.0f is set on every call, so phase has no effect on this step.
			rotateFilter.a(20.0f);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			int[] newpixels = rotateFilter.a(mPixels, width, height);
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
		e flipFilter;
		@Override
		public void create() {
			flipFilter = new e();

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// The value 1 is set again on every call. Phase is not used.
			flipFilter.a(1);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			int[] newpixels = flipFilter.a(mPixels, width, height);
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
		c cropFilter;
		@Override
		public void create() {
			cropFilter = new c();

		}
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// An identity matrix draws previousbitmap unchanged at the origin of temp. temp is not
			// erased first, so any area of temp outside previousbitmap keeps its earlier content.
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
			// Phase is the angle in degrees. The pivot uses integer division, so a width of 1001
			// gives a pivot x of 500.
			matrix.setRotate(phase, width / 2, height / 2);

			Log.debug("rotate-java phase: " + phase);
			// Each frame is drawn 1.5% smaller about the center. For example, a 1000 px width
			// comes out as 985 px.
			float temp_scale_factor = 0.985f;
			Matrix matrix2 = new Matrix();
			matrix2.setScale(temp_scale_factor, temp_scale_factor, width / 2, height / 2);
			
			Canvas canvas = new Canvas(temp);
			// Needed because the rotated image does not cover the corners of temp. Without the
			// clear, the previous frame would show through there.
			temp.eraseColor(Color.TRANSPARENT);
			// The canvas matrix is combined with the bitmap matrix, so the image is rotated first
			// and then scaled down about the same center.
			canvas.setMatrix(matrix2);
			canvas.drawBitmap(previousbitmap, matrix, null);
			
			Log.d("ROTATE SIZES: " + width + " "+ height + " TEMP: " + previousbitmap.getWidth() + " "+previousbitmap.getHeight());
			
			return temp;
		}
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

		t unsharpFilter;
		
		@Override
		public void create() {
			unsharpFilter = new t();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// Phase is passed on every call before filtering.
			unsharpFilter.a(phase);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = unsharpFilter.a(mPixels, width, height);
        	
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

		o reduceNoiseFilter;
		
		@Override
		public void create() {
			reduceNoiseFilter = new o();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();
			
        	int[] newpixels = reduceNoiseFilter.a(mPixels, width, height);
        	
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
		
		h glowFilter;
		
		@Override
		public void create() {
			glowFilter = new h();
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			// Phase is passed on every call before filtering.
			glowFilter.a(phase);
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = glowFilter.a(mPixels, width, height);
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

		l oilFilter;
		
		@Override
		public void create() {
			oilFilter = new l();
			// Both settings are fixed once in create(). apply() never changes them, so every frame
			// uses the same parameters.
			oilFilter.b(4);
			oilFilter.a(2);
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = oilFilter.a(mPixels, width, height);
			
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

		j hsbadjustFilter;

		
		@Override
		public void create() {
			hsbadjustFilter = new j();
			// These two values stay at 1.0f. Only the value set through c() changes, and it
			// changes per frame from phase.
			hsbadjustFilter.a(1.0f);
			hsbadjustFilter.b(1.0f);
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			hsbadjustFilter.c(phase);
			
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = hsbadjustFilter.a(mPixels, width, height);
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

		n rgbAdjustFilter;
		
		@Override
		public void create() {
			rgbAdjustFilter = new n();
			// The fields are written directly, once, in create(). apply() ignores phase, so every
			// frame gets the same adjustment.
			rgbAdjustFilter.b = 3.0f;
			rgbAdjustFilter.c = 4.0f;
			rgbAdjustFilter.d = 4.0f;
		}
		
		@Override
		public Bitmap apply(Bitmap previousbitmap, float phase, Bitmap temp, int[] mPixels) {
			final int width = previousbitmap.getWidth();
			final int height = previousbitmap.getHeight();

        	int[] newpixels = rgbAdjustFilter.a(mPixels, width, height);        	
        	temp.setPixels(newpixels, 0, width, 0, 0, width, height);
        	
        	return temp;
		}
		
		@Override
		public void release() {}
		
	}

}
