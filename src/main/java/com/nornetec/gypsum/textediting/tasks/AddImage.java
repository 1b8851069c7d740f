/*
 * Inserts image number 5 into the loaded document as a benchmark step and records how long each
 * stage takes. The drawable and its ImageSpan are built off the UI thread in doInBackground, after
 * onPreExecute has placed the cursor at the insert position. onPostExecute then inserts the tag
 * text and covers it with the span. A posted runnable measures when the UI thread catches up, and
 * unless the task is cancelled it chains to SaveAutoOne after a delay.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

public class AddImage extends TaskBase
{
   private static final String IMAGE_TAG = "<<image_5>>";
   /**
    * Must not exceed the loaded text length, or insert and setSelection throw.
    */
   private static final int ADD_IMAGE_AT = 14977;
   /**
    * Built in doInBackground, attached to the text in onPostExecute and cleared again by cleanup.
    */
   private ImageSpan mImageSpan;
   private int mWidth;
   static final Class<AddImage> CLAZZ = AddImage.class;

   public AddImage()
   {
      mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.add_image));
      // Width the image is scaled to: the display width minus the edit-text padding.
      mWidth = ApplyImages.getScreenWidth();
   }

   @Override
   void initContentView()
   {

   }

   @Override
   protected String doInBackground(final String... params)
   {
      try
      {
         Log.d(CLAZZ, "Do");

         long createStartTime = System.nanoTime();

         // Image number 5 maps to the fifth configured image location, and the drawable's bounds
         // are scaled to mWidth, keeping its aspect ratio.
         Drawable imageDrawable = ApplyImages.getDrawable(5, mWidth);

         long createEndTime = System.nanoTime();

         mImageSpan = new ImageSpan(imageDrawable);

         long spanEndTime = System.nanoTime();

         // Log results
         Results.add("insert_img_create_image", createStartTime, createEndTime, true);
         Results.add("insert_img_create_span", createEndTime, spanEndTime, true);
      }
      catch (Exception e)
      {
         Log.workloadFailed(CLAZZ, "Adding of image failed", e);
      }
      return null;

   }

   @Override
   protected void onPreExecute()
   {
      // Update UI
      // request for focus and set selection at the insert position
      mEditText.requestFocus();

      Log.d(CLAZZ, "Store for modifying");
      mEditText.setSelection(ADD_IMAGE_AT, ADD_IMAGE_AT);
   }

   @Override
   protected void onPostExecute(final String myContent)
   {
      Log.d(CLAZZ, "Show image");
       mEditText.requestFocus();
       mEditText.setSelection(ADD_IMAGE_AT, ADD_IMAGE_AT);
      Editable ed = mEditText.getEditableText();

      long insertTextStartTime = System.nanoTime();

      // The tag text is inserted first so the span has text to cover, from ADD_IMAGE_AT to
      // ADD_IMAGE_AT + 11.
      ed.insert(ADD_IMAGE_AT, IMAGE_TAG);

      long insertTextEndTime = System.nanoTime();

      Results.add("insert_img_text", insertTextStartTime, insertTextEndTime, true);

      final long startShow = System.nanoTime();

      ed.setSpan(mImageSpan, ADD_IMAGE_AT, ADD_IMAGE_AT + IMAGE_TAG.length(), Spannable.SPAN_MARK_MARK);
      final long show = System.nanoTime();


      mEditText.post(new Runnable()
      {
         @Override
         public void run()
         {
            long addFocusTime = System.nanoTime();

            // The add-to-screen interval covers only setSpan; the ui_response interval runs from
            // then until this posted runnable gets its turn on the UI thread's queue.
            Results.add("insert_img_add_to_screen", startShow, show, true);
            Results.add("insert_img_ui_response", show, addFocusTime, true);

            if (!isCancelled())
            {

               Log.d(CLAZZ, "End");

               setAndExecuteDelayTask(new DelayTask()
               {
                  @Override
                  void continueTask()
                  {
                     mActivity.nextTask(new SaveAutoOne());
                  }
               });
            }
         }
      });

   }

   @Override
   public void cleanup()
   {
      super.cleanup();
      // Drops the reference to the drawable-backed span once the task is done.
      this.mImageSpan = null;
   }
}
