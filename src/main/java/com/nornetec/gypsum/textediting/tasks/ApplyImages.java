/*
 * Loads a document through the parent Read task, then turns every image tag in it into an
 * ImageSpan that shows the matching image file, timing each one. Tags have the form <<image_N>>,
 * and the number N picks one of five image locations held by the activity. Each bitmap is scaled
 * to the usable screen width. The static helpers that build the scaled drawable and measure that
 * width are also used by AddImage, and updateImages reapplies a span to a tag inside an Editable.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.Display;

import com.nornetec.gypsum.textediting.TextEditingWorkload;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;

import java.io.File;

public class ApplyImages extends Read
{
   protected static final String TAG_PREFEX = "<<image_";
   protected static final String TAG_SUFIX = ">>";
   private static final Class<ApplyImages> CLAZZ = ApplyImages.class;
   /**
    * Usable screen width, fixed once at construction.
    */
   private int mWidth;

   public ApplyImages()
   {
      mWidth = getScreenWidth();
   }


   @Override
   protected String doInBackground(String... params)
   {
      // The parent loads the text into mSSB; the tag search below depends on that having been done
      // first.
      String result = super.doInBackground(params);

      // text has been load in mSSB

      try
      {
         // The third argument is the result-name prefix, e.g. load_first_img with image 3 gives
         // load_first_img_3.
         String comparePrefix = params[2];
         Log.d(CLAZZ, "Insert Images");
         // Tags are found in a String snapshot but the spans go on mSSB; the positions agree
         // because setting spans does not change the text.
         String text = mSSB.toString();
         int pos = text.indexOf(TAG_PREFEX);
         while (pos != -1)
         {
            long startTime = System.nanoTime();
            // A tag spans 11 characters only when N is a single digit: 8 for <<image_, 1 for the
            // digit and 2 for >>.
            int endPos = pos + 11;
            CharSequence subs = mSSB.subSequence(pos, endPos);
            int imagenr = insertImage(subs, pos);
            long endTime = System.nanoTime();
            Results.add(comparePrefix + "_" + imagenr, startTime, endTime, true);
            Log.d(CLAZZ, "Added image: " + imagenr);

            // check for more
            pos = text.indexOf(TAG_PREFEX, endPos);
         }
      }
      catch (Exception e)
      {
         Log.workloadFailed(CLAZZ, "Application of image failed", e);
      }

      return result;
   }


   /**
    * Update image spans for given string
    *
    * @param strNumber will be converted to int
    * @param ed        Editable to update
    */
   protected void updateImages(String strNumber, Editable ed)
   {

      // Should work the same way as insertImage

      String imgTag = TAG_PREFEX + strNumber + TAG_SUFIX;
      // Only the first occurrence of the tag in the Editable gets a span.
      int start = ed.toString().indexOf(imgTag);
      int end = imgTag.length();

      // get only the image number to parse
      CharSequence subs = imgTag.subSequence(8, end - 2);

      Drawable imageDrawable = getDrawable(Integer.parseInt(subs.toString()), mWidth);
      ImageSpan span = new ImageSpan(imageDrawable);

      Log.d(CLAZZ, "Update Adding image: " + subs);
      ed.setSpan(span, start, start + end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
   }

   private int insertImage(CharSequence subs, int startImg)
   {
      int end = subs.length();

      // get only the image number to parse
      subs = subs.subSequence(8, end - 2);

      Drawable imageDrawable = getDrawable(Integer.parseInt(subs.toString()), mWidth);
      ImageSpan span = new ImageSpan(imageDrawable);

      // The span covers the whole tag, so the tag text is drawn as the image.
      mSSB.setSpan(span, startImg, startImg + end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


      return Integer.valueOf(subs.toString());
   }

   protected static Drawable getDrawable(int i, int width)
   {
      File f = convertFileNumberToResID(i);
      Drawable d = new BitmapDrawable(Config.getInstance().getActivity().getResources(), f.getPath());

      // scale to the given width, keeping the aspect ratio
      int intrinsicWidth = d.getIntrinsicWidth();
      // This is integer arithmetic, so an 800x600 bitmap drawn at width 400 gets height
      // 600*400/800 = 300.
      d.setBounds(0, 0, width, d.getIntrinsicHeight() * width / intrinsicWidth);

      return d;
   }

   private static File convertFileNumberToResID(int i)
   {
      File ret = null;

      TextEditingWorkload activity = Config.getInstance().getActivity();

      // Image numbers 1 to 5 map to mImageLocations[0] to mImageLocations[4].
      switch (i)
      {
         case 1:
            ret = activity.mImageLocations[0];
            break;
         case 2:
            ret = activity.mImageLocations[1];
            break;
         case 3:
            ret = activity.mImageLocations[2];
            break;
         case 4:
            ret = activity.mImageLocations[3];
            break;
         case 5:
            ret = activity.mImageLocations[4];
            break;
         default:
            // Any other number is reported through Log.workloadFailed, and null is returned.
            Exception ex;
            try
            {
               ex = new Exception("no mapping for image resource: " + i);
               throw ex;
            }
            catch (Exception e)
            {
               Log.workloadFailed(CLAZZ, "Unrecognized file", e);
            }
      }

      return ret;
   }

   /*
    * Helper method
    */
   protected static int getScreenWidth()
   {
      Display display = Config.getInstance().getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      // Subtracts Config.EDIT_TEXT_PADDING_WIDTH, so images are sized to the text area rather than
      // to the full display.
      return size.x - Config.EDIT_TEXT_PADDING_WIDTH;
   }
}
