/*
 * Renders the editor text into an A4-sized PdfDocument of one or more pages and writes it to the
 * app's external files directory, timing creation and writing as separate results. onPreExecute
 * splits the text into lines on the UI thread. doInBackground opens the first page and passes each
 * non-empty, non-placeholder line to addTextToPDF. The two share the document, current page, page
 * number and vertical cursor paragraphY, and addTextToPDF starts a new page when a paragraph would
 * pass the bottom edge. After the write, onPostExecute drops the inputs and starts the next task
 * after a delay.
 */
package com.nornetec.haka.textediting.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SavePDF extends TaskBase {

	private static final Class<SavePDF> CLAZZ = SavePDF.class;

	/**
	 * Layout is in PDF points: text starts 40 from the left and top, wraps at 500 wide, and
	 * paragraphs are 20 apart.
	 */
	final static float paragraphVerticalOffset = 20;
	final static float textHorizontalOffset = 40;
	final static float textVerticalOffset = 40;
	final static int pageHeight = 842;		// A4 595x842
	final static int pageWidth = 595;
	final static int textWidth = 500;

    final static float spacingMult = 1.0f;
    final static float spacingAdd = 1.0f;

	/**
	 * Image files from the activity, read by decodeSampledBitmapFromAssets with a zero-based
	 * index.
	 */
	private File[] imageLocations;
	private String[] splitText;
	String line = "";

	/**
	 * Counts addImageToPDF calls; images after the third are not drawn.
	 */
	int nImg = 0;
	int pageNo;

    private PdfDocument document;
    private PdfDocument.PageInfo pageInfo;

    PdfDocument.Page page;
    /**
     * Top of the next paragraph on the current page, reset to textVerticalOffset on each new page.
     */
    float paragraphY;

	public SavePDF(TextEditingWorkload activity) {
		super(activity);
        // The document is created per instance and closed at the end of doInBackground on both the
        // success and the failure path.
        document = new PdfDocument();

		String dialogMessage = mActivity.getResources().getString(R.string.save_as_pdf_message);
		mActivity.updateProgressIndicator(dialogMessage);
	}

	@Override
	protected void onPreExecute() {
		imageLocations = mActivity.mImageLocations;
		splitText = mEditText.getText().toString().split("\n");
	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(CLAZZ, "Do");

        Log.d(CLAZZ, "Create PDF");
        // Cursor and page number must be set before the first page is built, because addTextToPDF
        // continues from them.
        paragraphY = textVerticalOffset;
        pageNo = 1;

        long start = System.currentTimeMillis();

        pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create();
        page = document.startPage(pageInfo);

        // image placeholder lines are skipped, only text goes into the PDF
        for (int i = 0; i < splitText.length; i++) {
            line = splitText[i];
            if (!line.equals("") && !line.startsWith("<<image_")) {
                addTextToPDF(line);
            }
        }

        // Only the last page is finished here; addTextToPDF finishes earlier pages when it opens
        // the next one.
        document.finishPage(page);

        long time = System.currentTimeMillis();
        Results.add("create_pdf", start, time, true);

        try {
            // A two-second pause, counted in neither result, comes before the write phase is
            // timed.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        start = System.currentTimeMillis();

        // write the document content
        OutputStream outputStream = null;
        try {

            outputStream = getOutputStream(mActivity.getBaseContext());
            document.writeTo(outputStream);
            // Closing flushes the BufferedOutputStream so the whole document reaches the file
            // before the timing stops.
            outputStream.close();
        } catch (Exception e){
            Log.e(CLAZZ, e.getMessage(), e);
            workloadFailed(e.getMessage());
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            document.close();
            return null;
        }

        // close the document
        document.close();

        time = System.currentTimeMillis();
        Results.add("save_as_pdf", start, time, true);
		return null;
	}

	private void addTextToPDF(String line) {
        // A fresh paint and StaticLayout are made per line. The layout wraps the line to
        // textWidth, and its height decides both the page break and the cursor advance.
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);

		StaticLayout mTextLayout = new StaticLayout(line, paint,
				textWidth,
				Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, false);

		// The break test uses the full page height with no bottom margin: with paragraphY 800 and
		// a 60-point layout, 860 > 842 starts the next page and the layout is drawn at 40.
		if ((paragraphY + mTextLayout.getHeight()) > pageHeight) {
			Log.d(CLAZZ, "New page!");

            document.finishPage(page);

			pageNo++;
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create();
            page = document.startPage(pageInfo);

			paragraphY = textVerticalOffset;
		}

        // save, translate and restore draw the layout at (40, paragraphY) without leaving the
        // offset on the canvas for the next paragraph.
        page.getCanvas().save();
        page.getCanvas().translate(textHorizontalOffset, paragraphY); //position the text
        mTextLayout.draw(page.getCanvas());
        page.getCanvas().restore();

        paragraphY += mTextLayout.getHeight() + paragraphVerticalOffset;
	}

	private void addImageToPDF(String line) {
		nImg++;
		if (nImg > 3) {
			return;
		}
		// Expects a placeholder shaped like "<<image_3>>": characters 2 to 8 give "image_3", the
		// part after "_" gives 3, and index 2 picks the third image. The fixed slice only fits a
		// one-digit number.
		String toDo = line.substring(2, 9);
		Log.d(CLAZZ, "Adding image: " + toDo);
		int index = (Integer.parseInt(toDo.split("_")[1])) - 1;
		int imageWidth = 545;
		Bitmap mBitmap;
		mBitmap = decodeSampledBitmapFromAssets(index, imageWidth);

        // Uses the same page-break rule as text, with the decoded bitmap height.
        if (paragraphY + mBitmap.getHeight() > pageHeight) {
            Log.d(CLAZZ, "New page!!!");

            document.finishPage(page);

            pageNo++;
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create();
            page = document.startPage(pageInfo);

            paragraphY = textVerticalOffset;
        }

        page.getCanvas().drawBitmap(mBitmap, textHorizontalOffset, paragraphY, null);

        paragraphY += mBitmap.getHeight() + paragraphVerticalOffset;
	}

    private OutputStream getOutputStream(Context context){
        // Throws instead of returning null, so the caller's catch fails the workload.
        if (!SaveBase.isExternalStorageWritable()) {
            throw new RuntimeException("Cannot write pdf. External storage not writable");
        }
        OutputStream outputStream = null;
        File directory = context.getExternalFilesDir(null);
        try {
            File outputFile = new File(directory, mActivity.getString(R.string.pdf_filename));
            // Any old file is deleted first. The new one is registered with the activity for later
            // cleanup.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            mActivity.addFileToCleanup(outputFile);
            Log.d(CLAZZ, "Saving in: " + directory.getAbsolutePath() + File.separator
                    + mActivity.getString(R.string.pdf_filename));
        } catch (IOException e) {
            Log.e(CLAZZ, "Error while opening stream", e);
            throw new RuntimeException("Cannot write pdf. Error while opening stream", e);
        }
        return outputStream;
    }

	private Bitmap decodeSampledBitmapFromAssets(int fileNumber, int textWidth) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(
				imageLocations[fileNumber].getAbsolutePath(), options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSizeByWidth(options, textWidth);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(
				imageLocations[fileNumber].getAbsolutePath(), options);
	}

	/**
	 * Doubles the sample size while half the width still exceeds the target, then doubles once
	 * more. With width 2000 and target 545, halfWidth is 1000: 1000 > 545 gives 2, 500 stops the
	 * loop, and 4 is returned, decoding about 500 wide. An image no wider than the target gets 2.
	 */
	private int calculateInSampleSizeByWidth(BitmapFactory.Options options, int textWidth) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width > textWidth) {
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps width larger than the requested width
			while ((halfWidth / inSampleSize) > textWidth) {
				inSampleSize *= 2;
			}
		}

		// multiply by 2, to get a little smaller
		return inSampleSize * 2;
	}

	@Override
	protected void onPostExecute(String result) {
		// Drops the input arrays once the PDF is written. The next task starts through a delay
		// task, which fails the workload instead if cancelled.
		imageLocations = null;
		splitText = null;
		
		Log.d(CLAZZ, "PDF saved");

		setAndExecuteDelayTask(new DelayTask() {
			@Override
			void continueTask() {
				mActivity.nextTask();
			}
		});
	}

	/**
	 * Empty so the current layout stays when the PDF task is built.
	 */
	@Override
	void initContentView() {

	}

}
