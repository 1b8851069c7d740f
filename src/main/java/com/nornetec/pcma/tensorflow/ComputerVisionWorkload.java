/*
 * Runs a timed computer-vision benchmark as an Android activity, made of three phases in a fixed
 * order: image classification, then barcode decoding, then English OCR. Each phase walks its own
 * file list one image at a time. For each image it fades the image in, runs the timed recognition
 * off the UI thread, shows the result for a few seconds, and fades out. The fade-out callback
 * moves to the next image or, after the last one, starts the next phase, so the whole run is one
 * chain of callbacks. Each phase stores its results in its own list. buildWorkloadResult averages
 * those lists into per-phase millisecond figures.
 */
package com.nornetec.pcma.tensorflow;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.pcma.tensorflow.caffe.CaffeMobile;
import com.nornetec.pcma.tensorflow.caffe.Utils;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ComputerVisionWorkload extends BaseWorkloadActivity {

	static final String TAG = ComputerVisionWorkload.class.getSimpleName();
	private ImageView imageView;
	private View tvWaiting;
	private TextView tvResult, tvClassificationLabel, tvPercentage;
	private View topBar;
	/**
	 * Side length in pixels of the square crop built by computeCroppedBitmap; it is also passed to
	 * initializeTensorflow together with IMAGE_MEAN and NUM_CLASSES.
	 */
	private static final int INPUT_SIZE = 250;
	private static final int IMAGE_MEAN = 117;
	private static final int NUM_CLASSES = 1001;

	private RelativeLayout progress_indicator_layout;

	public volatile HashMap<String, Double> results = new HashMap<>();
	private List<TensorflowResult> tensorflowResults = new ArrayList<>();
	private List<BarcodeResult> barcodeResults = new ArrayList<>();
	private List<OCRResult> ocrResults = new ArrayList<>();
	/**
	 * Step counter for the progress indicator; updateWorkloadProgress reports its current value
	 * and then increments it.
	 */
	private int overallProgress = 0;
	private int numCycles;
	String[] imageFileNames;
	String[] imageFileURIs;
	String[] barcodeFileNames;
	String[] ocrFileNamesEn;

	/**
	 * Used only when no DLC resource root is configured: the traineddata file and the OCR images
	 * are copied here, under external storage, and Tesseract is pointed at it.
	 */
	private static final String TESSERACT_STANDALONE_DATA_PATH = Environment.getExternalStorageDirectory().getPath() + "/tesseract/";
	private static final String TESSDATA_PATH = "tessdata/";
	private static final String TESSERACT_LANG_EN ="eng";
	private String tesseractDataPath;

	/**
	 * One classifier instance serves every classification image; it is initialised once in
	 * initTensorflow and closed after the last image.
	 */
	final TensorflowClassifier tensorflow = new TensorflowClassifier();
	/**
	 * Per-phase cursors into the file-name arrays; the fade-out callbacks advance them, and a
	 * cursor reaching its array length ends that phase.
	 */
	int imageFileNameIndex = 0;
	int barcodeFileNameIndex = 0;
	int ocrFileNameIndexEn = 0;
	/**
	 * Opened in initOCR and shared by every OCR image. Access in recognizeOCR and onDestroy is
	 * synchronized on the activity, so end() cannot run in the middle of a recognition.
	 */
	TessBaseAPI baseApi;

	private CaffeMobile caffeMobile;
	private static String[] IMAGENET_CLASSES;

	private List<CaffeResult> caffeResults = new ArrayList<>();

	/**
	 * workload controlling
	 */
	private Subscription currentSubscription;
	/**
	 * Scheduler backed by a single daemon thread at maximum priority. Classification inference and
	 * all the per-image delays run on it.
	 */
	private Scheduler computationScheduler;
	private NumberFormat percFormat;


	/**
	 * Only wires up views and reads resources (cycle count, progress step total, file lists);
	 * nothing is measured until startRunningWorkload is called.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// block screen switch off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.activity_photo);
		percFormat = NumberFormat.getPercentInstance();

		final Executor singleThreadedExecutor = Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder()
						.setDaemon(true)
						.setPriority(Thread.MAX_PRIORITY)
						.build()
		);
		computationScheduler = Schedulers.from(singleThreadedExecutor);


		imageView = (ImageView) findViewById(R.id.imageView);
		tvWaiting = findViewById(R.id.tvWaiting);
		tvResult = (TextView) findViewById(R.id.tvResult);
		tvPercentage = (TextView) findViewById(R.id.tvPercentage);
		tvClassificationLabel = (TextView) findViewById(R.id.tvClassificationLabel);
		topBar = findViewById(R.id.topBar);

		numCycles = this.getResources().getInteger(R.integer.num_cycles);
		progress_indicator_layout = (RelativeLayout) findViewById(R.id.subtest_progress_indicator);

		final int numSteps = this.getResources().getInteger(R.integer.progress_cv_total_steps);
		this.initializeProgressIndicator(progress_indicator_layout, this.getString(R.string.cv_workload_name), numSteps);
		imageFileNames = getResources().getStringArray(R.array.cv_images_filenames);
		barcodeFileNames = getResources().getStringArray(R.array.cv_barcodes_filenames);
		ocrFileNamesEn = getResources().getStringArray(R.array.cv_ocr_filenames_en);

		showProgress(true);
		showPercentage(false);
	}

	/**
	 * Unsubscribes the chain in flight, so leaving the screen stops further images from starting.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		clearSubscriptions();
	}

	@Override
	protected void onDestroy() {
		// Holds the same lock as recognizeOCR, so the native OCR engine is ended only between
		// recognitions; recognizeOCR then sees null and stops looping.
		synchronized (this) {
			if (baseApi != null) {
				baseApi.end();
				baseApi = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Starts the chain by initialising the classifier; each later phase is started by the one
	 * before it.
	 */
	@Override
	public void startRunningWorkload() {
		results.clear();
		tensorflowResults.clear();
		barcodeResults.clear();

		this.initTensorflowTest();
	}

	/**
	 * Produces one secondary item per phase, each its average time in milliseconds rounded to two
	 * decimals. The overall value is a fixed 0 with status OK.
	 */
	@Override
	public WorkloadResult buildWorkloadResult() {

		// Loads the test catalogue for this benchmark family so the three result-type lookups
		// below can resolve their constant names.
		TestDb.load(BenchmarkTestFamily.PCMA_COMPUTER_VISION);

		WorkloadResult result = new WorkloadResult(0, Status.OK);
		ImmutableList.Builder<TypedWorkloadResultItem> secondaryResults = ImmutableList.builder();

		final Double avgResultTensorFlow = roundToMaxTwoDecimals( getAverageResult(tensorflowResults));
		final ResultType rt = TestDb.findResultTypeByJavaConstantName( (this.getString(R.string.result_tensorflow)));
		secondaryResults.add(new TypedWorkloadResultItem(rt, (double) avgResultTensorFlow));
		Log.d(TAG, "TensorflowPcma_avg_time (ms): " + avgResultTensorFlow);

		final Double avgResultBarcode = roundToMaxTwoDecimals( getAverageResult(barcodeResults));
		final ResultType rt2 = TestDb.findResultTypeByJavaConstantName( (this.getString(R.string.result_scanner)));
		secondaryResults.add(new TypedWorkloadResultItem(rt2, (double) avgResultBarcode));

		final Double avgResultOcr = roundToMaxTwoDecimals( getAverageResult(ocrResults));
		final ResultType rt3 = TestDb.findResultTypeByJavaConstantName( (this.getString(R.string.result_ocr)));
		secondaryResults.add(new TypedWorkloadResultItem(rt3, (double) avgResultOcr));

		result.setSecondaryResultItems(secondaryResults.build());
		return result;
	}

	/**
	 * Rounds half up to two decimals, for example 12.3456 becomes 1234.56, then 1235, then 12.35.
	 */
	private Double roundToMaxTwoDecimals(Double aDouble) {
		final long tmp = Math.round(aDouble * 100.0);
		return tmp / 100.0;
	}

	/**
	 * Switches between the waiting indicator and the result text, so only one of the two is
	 * visible at a time. On the main thread it applies at once; from other threads it posts to the
	 * UI thread.
	 */
	private void showProgress(final boolean aShow) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tvWaiting.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
			tvResult.setVisibility(!aShow ? View.VISIBLE : View.INVISIBLE);
		} else {
			runOnUiThread(() -> {
					tvWaiting.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
					tvResult.setVisibility(!aShow ? View.VISIBLE : View.INVISIBLE);
			});
		}

	}

	/**
	 * Uses GONE instead of INVISIBLE, so the hidden percentage label also gives up its layout
	 * space.
	 */
	private void showPercentage(final boolean aShow) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tvPercentage.setVisibility(aShow ? View.VISIBLE : View.GONE);
		} else {
			runOnUiThread(() -> {
					tvPercentage.setVisibility(aShow ? View.VISIBLE : View.GONE);
			});
		}

	}

	/**
	 * Reports the counter value before incrementing it, so the first step is shown as 0.
	 */
	private void updateWorkloadProgress(final String aTitle) {
		updateProgressIndicator(progress_indicator_layout, aTitle, overallProgress);
		overallProgress++;
	}

	//--------------------------------------------------------------------------------------------------------------------
	private void initTensorflowTest() {
	//--------------------------------------------------------------------------------------------------------------------
		if (imageFileNames == null || imageFileNames.length == 0) {
			// With no classification images the chain never starts, so the workload neither
			// finishes nor fails.
			Log.e(TAG, "No filenames to run the test on");
			return;
		}

		// Initialises the classifier on an IO thread and, back on the main thread, starts the
		// first classification image. An exception thrown during initialisation reaches the error
		// handler and fails the workload.
		currentSubscription = Observable.just(true)
				.map(aBool -> initTensorflow(aBool))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(initSuccess -> {
					startNextTensorflowImageWorkload(imageFileNames[imageFileNameIndex]);
				}, throwable -> {
					Log.e(TAG, "Error while initializing Tensorflow", throwable);
					workloadFailed("Error while initializing Tensorflow: " + throwable.getMessage());
				});
	}

	//--------------------------------------------------------------------------------------------------------------------
	final void initOCRTest() {
	//--------------------------------------------------------------------------------------------------------------------

		currentSubscription = Observable.just(true)
				.map(aBool -> initOCR(aBool))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(initSuccess -> {
					// Runs once initOCR has returned on the main thread; OCR always starts at the
					// current English cursor with language code 1.
					startNextOCRWorlkload(ocrFileNamesEn[ocrFileNameIndexEn], 1);
				}, throwable -> {
					Log.e(TAG, "Error while initializing OCR", throwable);
					workloadFailed("Error while initializing OCR: " + throwable.getMessage());
				});
	}
	/**
	 * Runs on an IO thread and prepares the Tesseract data directory from one of two sources:
	 * copied assets, or a downloaded content (DLC) folder named by settings. It then opens the
	 * shared engine. UI changes are posted to the main thread because views cannot be touched from
	 * here.
	 */
	final Boolean initOCR(Boolean aBoolean) {
		runOnUiThread(() -> {
			updateWorkloadProgress(this.getString(R.string.info_init_ocr));
			tvClassificationLabel.setText(R.string.label_ocr);
			ViewGroup.LayoutParams lp = topBar.getLayoutParams();
			lp.height = getResources().getDimensionPixelSize(R.dimen.cv_header_height);
			// Waits for a real layout pass before limiting the result text, for example 300 px
			// measured height divided by a 40 px line height allows 7 lines, with an ellipsis
			// after that. The listener removes itself after the first pass with a non-zero height.
			topBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
				@Override
				public void onGlobalLayout() {
					if(tvResult.getMeasuredHeight() > 0) {
						int lines = tvResult.getMeasuredHeight() / tvResult.getLineHeight();
						Log.d(TAG, "tvResult maxlines: " + lines);
						tvResult.setMaxLines(lines);
						tvResult.setEllipsize(TextUtils.TruncateAt.END);
						topBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			topBar.setLayoutParams(lp);
		});

		// Stays null when either setting lookup throws IllegalArgumentException, and that null
		// selects the copy-from-assets branch.
		String dlcRootPath = null;

		// when running from dlc, we get a folder with data path and a training data file
		try {
			dlcRootPath = getStringSetting(SettingType.WORKLOAD_RESOURCE_ROOT) + "/" +
					getStringSetting(SettingType.DLC_NAME);
		} catch (IllegalArgumentException ex) {
		}

		boolean workFromCopiedData;
		if(null==dlcRootPath) {
			workFromCopiedData=true;
		} else {
			workFromCopiedData=false;
		}

		// we had no dlc setup, so get data from assets, or run existing data
		if(workFromCopiedData) {
			// Creates the root directory and its tessdata subdirectory; mkdirs also creates
			// missing parents.
			String[] paths = new String[]{TESSERACT_STANDALONE_DATA_PATH, TESSERACT_STANDALONE_DATA_PATH + TESSDATA_PATH};

			for (String path : paths) {
				File dir = new File(path);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						workloadFailed("ERROR: Creation of directory " + path + " on sdcard failed");
					} else {
						Log.v(TAG, "Created directory " + path + " on sdcard");
					}
				}
			}


			// lang.traineddata loading.
			File file = new File(TESSERACT_STANDALONE_DATA_PATH + TESSDATA_PATH + TESSERACT_LANG_EN + ".traineddata");
			// Copies only when the file is absent, so a file left by an earlier run is reused as
			// is and never overwritten.
			if (!file.exists()) {
				try {
					InputStream in = this.getAssets().open("tessdata/" + TESSERACT_LANG_EN + ".traineddata");
					OutputStream out = new FileOutputStream(TESSERACT_STANDALONE_DATA_PATH + TESSDATA_PATH + TESSERACT_LANG_EN + ".traineddata");

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

					Log.v(TAG, "Copied " + TESSERACT_LANG_EN + " traineddata");
				} catch (IOException e) {
					Log.e(TAG, "Was unable to copy " + TESSERACT_LANG_EN + " traineddata " + e.toString());
					workloadFailed(e.getMessage());
				}
			}

			// OCR image copying.
			for (String anOcrFileNamesEn : ocrFileNamesEn) {

				// Each OCR image is copied under the same root only if it is not already there.
				file = new File(TESSERACT_STANDALONE_DATA_PATH + anOcrFileNamesEn);
				if (!file.exists()) {
					try {
						InputStream in = this.getAssets().open(anOcrFileNamesEn);
						OutputStream out = new FileOutputStream(TESSERACT_STANDALONE_DATA_PATH + anOcrFileNamesEn);

						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();

						Log.v(TAG, "Copied " + anOcrFileNamesEn);
					} catch (IOException e) {
						Log.e(TAG, "Was unable to copy " + anOcrFileNamesEn + ". Error: " + e.toString());
						workloadFailed(e.getMessage());
					}
				}
			}
			tesseractDataPath = TESSERACT_STANDALONE_DATA_PATH;
		} else {

			// add slash as this dlcRootPath is expected to be a file:// uri
			if( !dlcRootPath.endsWith(File.separator)) {
				dlcRootPath+=File.separator;
			}

			File dlcRootDir = null;
			try {
				// Requires a valid URI, for example with a file scheme; a malformed value becomes
				// a RuntimeException, which the initialisation error handler turns into a failed
				// workload.
				dlcRootDir = new File(new URI(dlcRootPath));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}

			File tessdataDir = new File(dlcRootDir, "tessdata/");

			// The DLC branch copies nothing: it only checks the folder, the English traineddata
			// file and every listed OCR image, and throws on the first one missing.
			if (tessdataDir.exists() == false || tessdataDir.isDirectory() == false) {
				throw new RuntimeException("Directory missing. Error with DLC? " + tessdataDir.getPath());
			}

			File tessdataTrainedDataFile = new File(tessdataDir, "eng.traineddata");
			if (tessdataTrainedDataFile.exists() == false) {
				throw new RuntimeException("Training file missing. Error with DLC? " + tessdataTrainedDataFile.getPath());
			}

			for (String imageFile : ocrFileNamesEn) {
				File imageToRunOcrOn = new File(dlcRootDir, imageFile);
				if (imageToRunOcrOn.exists() == false) {
					throw new RuntimeException("Image file missing. Error with DLC? " + imageToRunOcrOn.getPath());
				}
			}

			// Either branch leaves tesseractDataPath as the directory that contains tessdata,
			// which is what init expects.
			tesseractDataPath = dlcRootDir.getPath();

		}

		baseApi = new TessBaseAPI();
		// baseApi stays open for all OCR images and is ended after the last one or on an error in
		// startNextOCRWorlkload, or in onDestroy.
		baseApi.init(tesseractDataPath, TESSERACT_LANG_EN);

		return aBoolean;
	}




	//--------------------------------------------------------------------------------------------------------------------
	final void startNextTensorflowImageWorkload(String imageFileName) {
	//--------------------------------------------------------------------------------------------------------------------
		updateWorkloadProgress(this.getString(R.string.info_recognizing_tensorflow, imageFileNameIndex + 1, imageFileNames.length));

		// Runs on the main thread, since it is reached from subscribe callbacks observed on the
		// main thread; it resets the percentage label to a black dash before the new result
		// arrives.
		showProgress(true);
		showPercentage(true);
		tvPercentage.setTextColor(Color.BLACK);
		tvPercentage.setText("-");
		final Bitmap aBitmapTemp = openBitmap(imageFileName);
		final Observable<TensorflowResult> workloadObservable = getTensorflowWorkloadObservable(aBitmapTemp, imageFileName);
		Observer workloadObserver = new Subscriber<TensorflowResult>() {

			@Override
			public void onCompleted() {
				// Runs on the main thread after the result has been on screen. The fade-out
				// completes before the cursor moves, so the next image never overlaps the current
				// one.
				animateImageViewOut(() -> {
					imageFileNameIndex++;

					if (imageFileNameIndex < imageFileNames.length) {
						startNextTensorflowImageWorkload(imageFileNames[imageFileNameIndex]);
					} else {
						// close tensorflow and start running barcode
						Log.d(TAG, "Closing tensorflow session");
						// The classifier is closed only after the last image, then barcode
						// decoding starts from the current barcode cursor.
						tensorflow.close();
						System.gc();
						startNextBarcodeWorlkload(barcodeFileNames[barcodeFileNameIndex]);
					}
				});
			}

			@Override
			public void onError(final Throwable e) {
				Log.e(TAG, "Error while recognizing image with Tensorflow", e);
				workloadFailed("Error while recognizing image with Tensorflow: " + e.getMessage());
			}

			@Override public void onNext(final TensorflowResult aResult) {
			}
		};
		// Animations must start on the UI thread; runOnUiThread runs the block at once when the
		// caller is already on it.
		runOnUiThread(() -> {
			animateImageViewIn(aBitmapTemp, workloadObservable, workloadObserver, Schedulers.computation(), AndroidSchedulers.mainThread());
		});
	}

	//--------------------------------------------------------------------------------------------------------------------
	final void startNextCaffeImageWorkload(String imageFileURI, String aImageFileName) {
	//--------------------------------------------------------------------------------------------------------------------
		updateWorkloadProgress(this.getString(R.string.info_recognizing_caffe, imageFileNameIndex + 1, imageFileNames.length));

		showProgress(true);
		showPercentage(false);

		final Bitmap aBitmapTemp = openBitmap(aImageFileName);
		final Observable<CaffeResult> workloadObservable = getCaffeWorkloadObservable(imageFileURI, aImageFileName);

		Observer workloadObserver = new Subscriber<CaffeResult>() {

			@Override
			public void onCompleted() {
				animateImageViewOut(() -> {
					imageFileNameIndex++;
					if (imageFileNameIndex < imageFileNames.length) {
						startNextCaffeImageWorkload(imageFileURIs[imageFileNameIndex], imageFileNames[imageFileNameIndex]);
					} else {
						// close caffe and start running barcode
						startNextBarcodeWorlkload(barcodeFileNames[barcodeFileNameIndex]);
					}
				});
			}

			@Override
			public void onError(final Throwable e) {
				Log.e(TAG, "Error while recognizing image with Caffe", e);
				workloadFailed("Error while recognizing image with Caffe: " + e.getMessage());
			}

			@Override public void onNext(final CaffeResult aResult) {
			}
		};
		runOnUiThread(() -> {
			animateImageViewIn(aBitmapTemp, workloadObservable, workloadObserver, Schedulers.computation(), AndroidSchedulers.mainThread());
		});
	}

	//--------------------------------------------------------------------------------------------------------------------
	final void startNextBarcodeWorlkload(String aImageFileName) {
	//--------------------------------------------------------------------------------------------------------------------
		updateWorkloadProgress(this.getString(R.string.info_recognizing_barcode, barcodeFileNameIndex + 1, barcodeFileNames.length));

		// Changes the header label once per barcode image; the earlier classification phase set a
		// different label.
		tvClassificationLabel.setText(R.string.label_scanner);

		showProgress(true);
		showPercentage(false);

		final Bitmap aBitmapTemp = openBitmap(aImageFileName);
		final Observable<BarcodeResult> workloadObservable = getBarcodeWorkloadObservable(aBitmapTemp, aImageFileName);
		Observer workloadObserver = new Subscriber<BarcodeResult>() {

			@Override
			public void onCompleted() {
				animateImageViewOut(() -> {
					barcodeFileNameIndex++;

					if (barcodeFileNameIndex < barcodeFileNames.length) {
						startNextBarcodeWorlkload(barcodeFileNames[barcodeFileNameIndex]);

					} else {
						// close barcode and start running Text recognizer
						System.gc();
						initOCRTest();
					}
				});
			}

			@Override
			public void onError(final Throwable e) {
				Log.e(TAG, "Error while recognizing barcode with zxing", e);
				workloadFailed("Error while recognizing barcode with zxing: " + e.getMessage());
			}

			@Override public void onNext(final BarcodeResult aResult) {
			}
		};
		runOnUiThread(() -> {
			animateImageViewIn(aBitmapTemp, workloadObservable, workloadObserver, Schedulers.computation(), AndroidSchedulers.mainThread());
		});
	}

	//--------------------------------------------------------------------------------------------------------------------
	final void startNextOCRWorlkload(String aImageFileName, int aLang) {
	//--------------------------------------------------------------------------------------------------------------------
		// 1 is eng
		if (aLang == 1) {
			// Progress is only reported for language code 1, English, which is the only code any
			// caller passes.
			updateWorkloadProgress(this.getString(R.string.info_recognizing_ocr, ocrFileNameIndexEn + 1, ocrFileNamesEn.length));
		}

		// Same fade-in, recognise, show, fade-out cycle as the other phases, but the last image
		// also ends the shared OCR engine before finishing the workload.
		showProgress(true);
		showPercentage(false);

		final Bitmap aBitmapTemp = openBitmap(aImageFileName);
		final Observable<OCRResult> workloadObservable = getOcrWorkloadObservable(aBitmapTemp, aImageFileName);
		Observer workloadObserver = new Subscriber<OCRResult>() {

			@Override
			public void onCompleted() {
				animateImageViewOut(() -> {
					if (aLang == 1) {
						ocrFileNameIndexEn++;
						if (ocrFileNameIndexEn < ocrFileNamesEn.length) {
							startNextOCRWorlkload(ocrFileNamesEn[ocrFileNameIndexEn], 1);
						} else {
							// clean up the API
							baseApi.end();
							baseApi = null;
							System.gc();
							workloadFinished();
						}
					}
				});
			}

			@Override
			public void onError(final Throwable e) {
				Log.e(TAG, "Error while recognizing bar(QR)-code with zxing", e);
				// The engine is ended on error as well, so a failed run does not keep the native
				// OCR resources open.
				if (baseApi != null) {
					baseApi.end();
					baseApi = null;
				}
				workloadFailed("Error while recognizing bar(QR)-code with zxing: " + e.getMessage());
			}

			@Override public void onNext(final OCRResult aResult) {
			}
		};
		runOnUiThread(() -> {
			animateImageViewIn(aBitmapTemp, workloadObservable, workloadObserver, Schedulers.computation(), AndroidSchedulers.mainThread());
		});
	}

	@Override
	public void workloadFinished() {
		// Shows the result one last time, then waits two seconds before calling the base class.
		// The timer is kept in currentSubscription so onStop can cancel it.
		showProgress(false);
		this.updateWorkloadProgress(getString(R.string.info_workload_finishing, 2));
		currentSubscription = Observable.timer(2, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
			ComputerVisionWorkload.super.workloadFinished();
		});
	}

	/**
	 * Fades the bitmap in over 500 ms and subscribes only when the fade ends, so the measured work
	 * never overlaps the animation. The first scheduler is passed to subscribeOn and the second to
	 * observeOn, which is where the observer's callbacks run.
	 */
	private void animateImageViewIn(final Bitmap aBitmapTemp, final Observable workloadObservable, final Observer workloadObserver, final Scheduler scheduler, final Scheduler scheduler2) {
		imageView.setAlpha(0.0F);
		imageView.setImageBitmap(aBitmapTemp);
		imageView.animate().alpha(1.0F).setDuration(500).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(final Animator animation) {

			}

			@Override public void onAnimationEnd(final Animator animation) {
				// Replacing currentSubscription means only the newest step can be cancelled by
				// clearSubscriptions.
				currentSubscription = workloadObservable
						.subscribeOn(scheduler)
						.observeOn(scheduler2)
						.subscribe(workloadObserver);
			}

			@Override public void onAnimationCancel(final Animator animation) {

			}

			@Override public void onAnimationRepeat(final Animator animation) {

			}
		}).start();
	}

	/**
	 * Fades the image out over 500 ms and runs the callback only on animation end. That callback
	 * drives the move to the next image or phase.
	 */
	final void animateImageViewOut(final Action0 onCompleteAnimation) {
		imageView.setAlpha(1.0F);
		imageView.animate()
				.alpha(0.0F)
				.setDuration(500L)
				.setInterpolator(new AccelerateInterpolator())
				.setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(final Animator animation) {

					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						// Only onAnimationEnd advances the chain; the other listener methods do
						// nothing.
						onCompleteAnimation.call();
					}

					@Override
					public void onAnimationCancel(final Animator animation) {

					}

					@Override
					public void onAnimationRepeat(final Animator animation) {

					}
				})
				.start();
	}


	/**
	 * Thread path: the crop runs on the scheduler chosen at subscription. The 100 ms delay moves
	 * the work onto the single-thread scheduler, where inference runs. UI updates run on the main
	 * thread. The final 4-second delay keeps the result on screen before onCompleted starts the
	 * fade-out.
	 */
	private Observable<TensorflowResult> getTensorflowWorkloadObservable(Bitmap aBmp,final String filename) {
		final Observable<TensorflowResult> workloadObservable =
				Observable
						.fromCallable(() -> computeCroppedBitmap(aBmp))	// computing happens on computation scheduler
						.delay(100, TimeUnit.MILLISECONDS, computationScheduler) 	// delay computation by 100ms
						.map(aBitmap -> recognizeImage(aBitmap,filename)) 	// computing happens on computation scheduler
						.observeOn(AndroidSchedulers.mainThread())	// UI updates to be done on UI scheduler
						.doOnNext(aResult -> {						// UI updates to be done on UI scheduler as we explicitly defined
							// Results are recorded on the main thread, so the result list is
							// always changed from one thread only.
							tensorflowResults.add(aResult);
							showProgress(false);
							// A null recognition means the classifier returned nothing; in that
							// case the labels keep their earlier state and only the progress
							// indicator is hidden.
							if (aResult.getRecognition() != null) {
								if(aResult.getRecognition().getConfidence() != null) {
									final String aPercentage =  percFormat.format(aResult.getRecognition().getConfidence());
									tvPercentage.setText(aPercentage);
									setPercColor(aResult.getRecognition().getConfidence());
									showPercentage(true);
								} else {
									showPercentage(false);
								}
								if (aResult.getRecognition().getTitle() != null) {

									tvResult.setText(aResult.getRecognition().getTitle());
								}
								else {
									tvResult.setText(R.string.no_result);
								}

							}
							Log.i(TAG, aResult.toString());
						})
						.delay(4, TimeUnit.SECONDS, computationScheduler);



		return workloadObservable;
	}

	/**
	 * Thresholds include their endpoints: 0.2 and below is red, 0.8 and above is green, and for
	 * example 0.5 falls in the orange band.
	 */
	private void setPercColor(Float aValue) {
		if (aValue <= 0.2F) {
			tvPercentage.setTextColor(getResources().getColor(R.color.result_red));
		} else {
			if(aValue >= 0.8F) {
				tvPercentage.setTextColor(getResources().getColor(R.color.result_gresn));

			} else {
				tvPercentage.setTextColor(getResources().getColor(R.color.fmorange));  //orange
			}
		}
	}


	private Observable<CaffeResult> getCaffeWorkloadObservable(String filePath, final String filename) {
		final Observable<CaffeResult> workloadObservable =
				Observable
				.fromCallable(() -> recognizeImageWithCaffe(filePath,filename)) 	// computing happens on computation scheduler
				.doOnNext(aResult -> {
					caffeResults.add(aResult);
					showProgress(false);
					showPercentage(false);

					if (aResult.getRecognition() != null) {
						tvResult.setText(aResult.getRecognition() );
					} else {
						tvResult.setText(R.string.no_result);
					}
					Log.i(TAG, aResult.toString());
				})
				.delay(4, TimeUnit.SECONDS, computationScheduler);


		return workloadObservable;
	}

	/**
	 * Decoding runs on the scheduler given at subscription. Results are recorded and shown on the
	 * main thread, and the trailing 4-second delay holds the result on screen before onCompleted.
	 */
	private Observable<BarcodeResult> getBarcodeWorkloadObservable(Bitmap aBmp, final String filename) {
		final Observable<BarcodeResult> workloadObservable =
				Observable
				.fromCallable(() -> recognizeBarcode(aBmp, filename)) 	// computing happens on computation scheduler
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(aResult -> {						// UI updates to be done on UI scheduler as we explicitly defined
					barcodeResults.add(aResult);
					showProgress(false);
					showPercentage(false);

					if (aResult.getResult() != null) {
						tvResult.setText(aResult.getResult());
					} else {
						tvResult.setText(R.string.no_result);
					}
							Log.i(TAG, aResult.toString());
						})
				.delay(4, TimeUnit.SECONDS, computationScheduler);

		return workloadObservable;
	}
	/**
	 * Same shape as the barcode pipeline. OCR text is shown as Tesseract returned it, limited by
	 * the line count computed in initOCR.
	 */
	private Observable<OCRResult> getOcrWorkloadObservable(Bitmap aBitmap, final String filename) {
		final Observable<OCRResult> workloadObservable =
				Observable
						.fromCallable(() -> recognizeOCR(aBitmap,filename) 	)// computing happens on computation scheduler
						.observeOn(AndroidSchedulers.mainThread())
						.doOnNext(aResult -> {						// UI updates to be done on UI scheduler as we explicitly defined
							ocrResults.add(aResult);
							showProgress(false);
							showPercentage(false);

							if (aResult.getResult() != null) {
								tvResult.setText(aResult.getResult() );
							} else {
								tvResult.setText(R.string.no_result);
							}
							Log.i(TAG, aResult.toString());
						})
						.delay(4, TimeUnit.SECONDS, computationScheduler);

		return workloadObservable;
	}


	/**
	 * Runs on an IO thread; the progress step and header label are posted to the UI thread.
	 */
	final boolean initTensorflow(boolean aBool) {
		runOnUiThread(() -> {
			updateWorkloadProgress(this.getString(R.string.info_init_tensorflow));
			tvClassificationLabel.setText(R.string.label_classification);
		});
		String modelFileName = "tensorflow_inception_graph.pb";
		String labelFileName = "imagenet_comp_graph_label_strings.txt";

		String modelFilePath = getAssetFilePath(modelFileName);
		// Paths that are not asset URIs have each "//" pair collapsed to "/" and every "file:"
		// removed, turning a file URI into a plain path; asset URIs are passed on unchanged.
		if (!modelFilePath.startsWith("file:///android_asset/")) {
			modelFilePath = modelFilePath.replace("//", "/").replace("file:", "");
		}
		String labelFilePath = getAssetFilePath(labelFileName);
		if (!labelFilePath.startsWith("file:///android_asset/")) {
			labelFilePath = labelFilePath.replace("//", "/").replace("file:", "");
		}

		tensorflow.initializeTensorflow(this.getAssets(), modelFilePath, labelFilePath, NUM_CLASSES, INPUT_SIZE, IMAGE_MEAN);

		return true;
	}


	/**
	 * IO failures become unchecked exceptions. In the per-image methods this happens before any
	 * subscription exists, so no Rx error handler sees them.
	 */
	private Bitmap openBitmap(String aFilename) {
		try {
			final InputStream inputStream = getAssetFile(aFilename);
			final Bitmap b = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			return b;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private Bitmap updateBitmap(final Bitmap aBitmap) {
		Assert.assertNotNull(aBitmap);
		imageView.setImageBitmap(aBitmap);
		return aBitmap;
	}


	/**
	 * Runs the same cropped bitmap through the classifier numCycles times, timing each call in
	 * nanoseconds. A garbage collection and a 300 ms pause separate the calls. Only the
	 * recognitions from the last cycle are kept.
	 */
	private TensorflowResult recognizeImage(Bitmap aBmp, String filename) {
		List<Long> timeList = new ArrayList<>();

		List<Classifier.Recognition> results = new ArrayList<>();
		for (int i = 0; i < numCycles; i++) {
			long startTime = System.nanoTime();
				results = tensorflow.recognizeImage(aBmp);
			long estimatedTime = System.nanoTime() - startTime;
			timeList.add(estimatedTime);

			System.gc();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		// The cropped copy was made only for this call, so it is recycled once all cycles are
		// done; it must not be drawn afterwards.
		aBmp.recycle();

		// Sorted with the ordering the recognition type defines; the first element after sorting
		// becomes the reported recognition, and an empty list yields a null recognition.
		Collections.sort(results);

		if (results.isEmpty()) {
			return new TensorflowResult(null, Math.round(Utils.getAVGResult(timeList, true)), filename);

		} else {
			return new TensorflowResult(results.get(0), Math.round(Utils.getAVGResult(timeList, true)), filename);
		}
	}

	private CaffeResult recognizeImageWithCaffe(String filePath, String aFilename) {
		ArrayList<Long> list = new ArrayList<>();
		int classNum = -1;
		for (int i=0; i<numCycles; i++) {
			long startTime = System.nanoTime();
			classNum = caffeMobile.predictImage(filePath)[0];
			long estimatedTime = System.nanoTime() - startTime;
			list.add(estimatedTime);
			Log.d(TAG, "Time to recognize image - Caffe: " + estimatedTime);

		}

		long avgTime = (long)Utils.getAVGResult(list, true);
		CaffeResult result = new CaffeResult(IMAGENET_CLASSES[classNum], avgTime, aFilename);

		return result;
	}


	/**
	 * Decodes the same bitmap numCycles times with one reader and keeps only the last cycle's
	 * result. The reported time is the plain integer mean in nanoseconds, for example 3 ns and 4
	 * ns give 7 / 2 = 3.
	 */
	private BarcodeResult recognizeBarcode(Bitmap bMap, String filename) {
		final MultiFormatReader reader = new MultiFormatReader();

		final List<Long> timeList = new ArrayList<>();

		BarResultWrap tmp = null;

		for (int i = 0; i < numCycles; i++) {
			tmp = doRecognize(bMap, reader);
			timeList.add(tmp.time);
			System.gc();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		long fullTime = 0;
		for (final Long aLong : timeList) {
			fullTime += aLong;
		}
		// Needs numCycles of at least 1, since with an empty list this division by zero throws.
		fullTime = fullTime / timeList.size();

		Assert.assertTrue(tmp != null);
		// A failed decode is recorded as the localized failure text with a null format, and its
		// time still counts in the phase average.
		if (tmp.result == null) {
			return new BarcodeResult(this.getString(R.string.cv_failed_recognition), fullTime, filename, null);
		} else {
			return new BarcodeResult(tmp.result.getText(), fullTime, filename, tmp.result.getBarcodeFormat());
		}
	}

	/**
	 * The measured time covers copying the pixels and building the binarizer as well as decoding,
	 * so every cycle repeats the full preparation.
	 */
	private BarResultWrap doRecognize(final Bitmap bMap, final com.google.zxing.Reader reader) {
		long startTime = System.nanoTime();
		int intArray[] = new int[bMap.getWidth()*bMap.getHeight()];
		// copy pixel data from the Bitmap into the 'intArray' array
		bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());


		final RGBLuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);

		final com.google.zxing.common.HybridBinarizer qrReader = new com.google.zxing.common.HybridBinarizer(source);
		final BinaryBitmap qrBitmap = new BinaryBitmap(qrReader);
		Result result = null;

		// A barcode that is not found is logged at debug level and any other decoding error at
		// error level; both leave the result null, so a failed cycle is still timed.
		try {
			result = reader.decode(qrBitmap);
		} catch (NotFoundException e) {
			Log.d("QrTest", "Cannot decode barcode", e);
		} catch (Exception e) {
			Log.e("QrTest", "Error decoding barcode", e);
		}

		final long estimatedTime = System.nanoTime() - startTime;
		return new BarResultWrap(result,    estimatedTime);

	}

	/**
	 * Runs numCycles/2 recognitions using integer division, for example 5 cycles give 2. Each
	 * recognition sets the image, reads the UTF-8 text and clears the engine, all under the
	 * activity lock. Only the last text is returned.
	 */
	private OCRResult recognizeOCR(Bitmap aBitmap, final String filename) {

		List<Long> timeList = new ArrayList<>();
		String OcrResult = "";
		for (int i = 0; i < numCycles/2; i++) {
			synchronized (this) {
				// The engine may have been ended by onDestroy between cycles; the loop then stops
				// early with the times collected so far.
				if (baseApi == null) {
					break;
				}
				long startTime = System.nanoTime();
				baseApi.setImage(aBitmap);
				OcrResult = baseApi.getUTF8Text();
				long estimatedTime = System.nanoTime() - startTime;
				timeList.add(estimatedTime);

				baseApi.clear();
			}
			System.gc();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return new OCRResult(OcrResult, Math.round(Utils.getAVGResult(timeList,true)), filename);
	}



	/**
	 * Produces a new square ARGB_8888 bitmap of INPUT_SIZE pixels; the source bitmap is left
	 * unchanged.
	 */
	private Bitmap computeCroppedBitmap(final Bitmap aBitmap) {
		final Bitmap croppedBitmap =
				Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
		drawResizedBitmap(aBitmap, croppedBitmap);
		return croppedBitmap;
	}

	/**
	 * Takes the centred square of the source and scales it to fill the square destination, for
	 * example 400x300 into 250x250 gives minDim 300, shift x by -50, and scale 250/300 ≈ 0.833.
	 */
	private void drawResizedBitmap(final Bitmap src, final Bitmap dst) {
		Assert.assertEquals(dst.getWidth(), dst.getHeight());

		final float minDim = Math.min(src.getWidth(), src.getHeight());

		final Matrix matrix = new Matrix();

		// We only want the center square out of the original rectangle.
		final float translateX = -Math.max(0, (src.getWidth() - minDim) / 2);
		final float translateY = -Math.max(0, (src.getHeight() - minDim) / 2);
		matrix.preTranslate(translateX, translateY);

		// postScale applies after the translation, so the cropped square, not the full image, is
		// scaled to the destination size.
		final float scaleFactor = dst.getHeight() / minDim;
		matrix.postScale(scaleFactor, scaleFactor);

		final Canvas canvas = new Canvas(dst);
		canvas.drawBitmap(src, matrix, null);
	}

	/**
	 * Only the most recent subscription is tracked; earlier ones have already completed or been
	 * replaced.
	 */
	private void clearSubscriptions() {
		if (currentSubscription != null && !currentSubscription.isUnsubscribed()) {
			currentSubscription.unsubscribe();
		}
	}

	/**
	 * Converts each nanosecond time to whole milliseconds before summing, which truncates. For
	 * example 1,999,999 ns and 3,000,000 ns give (1 + 3) / 2 = 2.0 ms. A null or empty list gives
	 * 0.0.
	 */
	private static Double getAverageResult(final List<? extends IBaseResult> o) {
		final Double fgAvgMs;
		if (o != null && !o.isEmpty()) {
			double fgAvgNs = 0;
			for (final IBaseResult x : o) {
				fgAvgNs += TimeUnit.MILLISECONDS.convert(x.getTime(), TimeUnit.NANOSECONDS);
			}
			fgAvgMs = fgAvgNs / o.size();
		} else {
			fgAvgMs = 0.0;
		}
		return fgAvgMs;
	}

	//--------------------------------------------------------------------------------------------------------------------
	static class TensorflowResult implements IBaseResult {
	//--------------------------------------------------------------------------------------------------------------------

		@Override public long getTime() {
			return time;
		}

		private String filename;
		public String getFilename() {
			return filename;
		}

		private Classifier.Recognition recognition;
		public Classifier.Recognition getRecognition() {
			return recognition;
		}

		/**
		 * Average of the timed cycles in nanoseconds, as computed by the shared averaging helper.
		 */
		private long time;

		public TensorflowResult(Classifier.Recognition aRecognition, long aTime, String aFilename) {
			recognition = aRecognition;
			time = aTime;
			filename = aFilename;
		}

        @SuppressLint("DefaultLocale")
		@Override
		public String toString() {
			// Builds a semicolon-separated line, for example "images/cat.jpg", 12,345,678 ns,
			// title " cat " and confidence 0.873 with no location give "cat.jpg;12;cat;87.3;;".
			// The decimal separator follows the default locale.
			String retval = filename.replace("images/", "") + ';';


			retval += Long.toString(time / 1000000) + ';';
			if(recognition != null) {
				if (recognition.getTitle() != null) {
					retval += recognition.getTitle().trim();
				}
				retval += ';';
				if (recognition.getConfidence() != null) {
					retval += String.format("%.1f", recognition.getConfidence() * 100) ;
				}
				retval += ';';

				if (recognition.getLocation() != null) {
					retval += recognition.getLocation().toString();
				}
				retval += ';';
			}
			return retval;
		}
	}
	//--------------------------------------------------------------------------------------------------------------------
	static class CaffeResult implements IBaseResult {
		//--------------------------------------------------------------------------------------------------------------------
		private String recognition;
		public String getRecognition() {
			return recognition;
		}

		private String filename;
		@Override public long getTime() {
			return time;
		}
		private long time;

		public CaffeResult(String r, long t, String filename) {
			this.recognition = r;
			this.time = t;
			this.filename = filename;
		}

		@Override
		public String toString() {
			return "result: " + getRecognition() + ".\t Time (ms): " + getTime() / 1000000;
		}
	}


	//--------------------------------------------------------------------------------------------------------------------
	static class OCRResult implements IBaseResult {
	//--------------------------------------------------------------------------------------------------------------------
		private String result;
		public String getResult() {
			return result;
		}

		private String filename;
		public String getFilename() {
			return filename;
		}

		@Override public long getTime() {
			return time;
		}
		/**
		 * Average OCR time in nanoseconds; the text fields hold only the last recognition's
		 * output.
		 */
		private long time;

		public OCRResult(String result, long time, String filename) {
			this.result = result;
			this.time = time;
			this.filename = filename;
		}

		@Override
		public String toString() {
			return "result: " + getResult() + ".\t Time (ms): " + getTime() / 1000000;
		}
	}

	//--------------------------------------------------------------------------------------------------------------------
	static class BarcodeResult implements IBaseResult {
	//--------------------------------------------------------------------------------------------------------------------
		private String result;
		public String getResult() {
			return result;
		}

		private String filename;
		public String getFilename() {
			return filename;
		}

		@Override public long getTime() {
			return time;
		}


		/**
		 * Integer mean in nanoseconds over all decode cycles; toString shows it in whole
		 * milliseconds.
		 */
		private long time;

		/**
		 * Null when the last cycle decoded nothing.
		 */
		private final BarcodeFormat barcodeFormat;
		public BarcodeFormat getBarcodeFormat() {
			return barcodeFormat;
		}

		public BarcodeResult(String aResult, long aTime, String filename, BarcodeFormat barcodeFormat) {
			this.result = aResult;
			this.time = aTime;
			this.filename = filename;
			this.barcodeFormat = barcodeFormat;
		}

		@Override
		public String toString() {
			return "result: " + getResult() + ".\t Time (ms): " + getTime() / 1000000;
		}
	}

	/**
	 * Pairs one decode attempt's result, possibly null, with its elapsed nanoseconds, so
	 * recognizeBarcode can average times and still use the last result.
	 */
	static class BarResultWrap {

		Result result;
		long time;

		public BarResultWrap(Result aResult, long aTime) {
			this.result = aResult;
			this.time = aTime;
		}
	}


	/**
	 * Common view of every result type, used by getAverageResult; getTime is expected in
	 * nanoseconds.
	 */
	private interface IBaseResult {
		long getTime();
	}
}
