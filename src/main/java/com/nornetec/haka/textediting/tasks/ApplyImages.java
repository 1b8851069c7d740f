/*
 * Reads a document through the parent Read task, then turns every image placeholder tag in the
 * loaded text into an ImageSpan of the numbered picture, scaled to screen width. The time of span
 * creation plus readBaseResult is stored under a result name given as the second task parameter.
 * updateImages does the same for one tag inside an already shown Editable.
 */
package com.nornetec.haka.textediting.tasks;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

public abstract class ApplyImages extends Read {
    private static final Class<ApplyImages> CLAZZ = ApplyImages.class;

    protected static final String TAG_PREFEX = "<<image_";
    protected static final String TAG_SUFIX = ">>";

    private int mWidth;

    public ApplyImages(TextEditingWorkload task) {
        super(task);
        mWidth = getScreenWidth(task);
    }

    @Override
    protected String doInBackground(String... params) {
        String fileName = super.doInBackground(params);
        try {
            // params[1] names the result; the whole params array was first handed to the parent
            // read.
            String resultName = params[1];
            
            Log.d(CLAZZ, "Insert Images");
            // Searching a String copy works because setting spans never changes the characters, so
            // offsets in the copy match mSSB.
            String text = mSSB.toString();
            int index = text.indexOf(TAG_PREFEX);
            long now = System.currentTimeMillis();
            while (index != -1) {
                // Each tag is taken as 11 characters, i.e. a single-digit number as in
                // "<<image_5>>"; anything else there makes parseInt throw, and the catch below
                // turns that into a workload failure.
                int next = index + 11;
                int imageNumber = insertImage(mSSB.subSequence(index, next), index);
                Log.d(CLAZZ, "Added image: " + imageNumber);
                
                index = text.indexOf(TAG_PREFEX, next);
            }
            // Stored with start 0 so the result value equals the total; readBaseResult 120 plus 30
            // ms of span creation gives 150.
            long time = System.currentTimeMillis() - now + readBaseResult;
            
            Results.add(resultName, 0, time, true);
        } catch (Exception e) {
            Log.e(CLAZZ, "Application of image failed", e);
            workloadFailed("Application of image failed");
        }

        return fileName;
    }

    protected void updateImages(String imageNumber, final Editable editable) {
        String tag = TAG_PREFEX + imageNumber + TAG_SUFIX;
        
        int position = editable.toString().indexOf(tag);
        if (position < 0) {
            String msg = "Image tag not found: " + tag;
            Log.e(CLAZZ, msg , null);

            workloadFailed(msg);
            return;
        }
        final int nextPosition = position + tag.length();
        // Takes the characters between the 8-character prefix and the 2-character suffix, e.g.
        // "12" from "<<image_12>>".
        CharSequence imageNumberString = tag.subSequence(8, tag.length() - 2);

        Drawable d = getDrawable(Integer.parseInt(imageNumberString.toString()), mWidth);
        ImageSpan is = new ImageSpan(d);

        Log.d(CLAZZ, "Update Adding image: " + imageNumberString);
        editable.setSpan(is, position, nextPosition,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private int insertImage(CharSequence tag, int position) {
        final int nextPosition = position + tag.length();
        CharSequence imageNumberString = tag.subSequence(8, tag.length() - 2);

        Drawable d = getDrawable(Integer.parseInt(imageNumberString.toString()), mWidth);
        ImageSpan is = new ImageSpan(d);

        mSSB.setSpan(is, position, nextPosition, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return Integer.valueOf(imageNumberString.toString());
    }
}
