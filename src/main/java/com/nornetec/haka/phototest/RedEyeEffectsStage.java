/*
 * Prepares the red eye stage. It decodes its one picture subsampled and runs FaceDetector on it
 * several times to time detection. The single face it must find is turned into two eye centers.
 * These are normalized to the image size and handed to the effect through a tuner on the
 * EffectStep, which sets them as the centers parameter whenever the GL effect is tuned.
 */
package com.nornetec.haka.phototest;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.effect.Effect;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.Results;
import com.nornetec.haka.phototest.helpers.TimeStamp;

public class RedEyeEffectsStage extends EffectsStage {
  private static final Logger Log = new Logger(RedEyeEffectsStage.class);
  private static final String PIC[] = new String[]{
	  "red_eye.jpg"
  };

  public static final int STAGE_MAX = PIC.length;

  private final boolean PRESET_EYE_COORDS;
  private final int SUBSAMPLE;
  private final int FACE_DETECT_ROUNDS;

  RedEyeEffectsStage(Config cfg, Results res, PhotoWorkload workload,
                  int second, StageBase next) {
    super(cfg, res, workload, second, next);

    PRESET_EYE_COORDS = false;
    SUBSAMPLE = cfg.FACE_SUBSAMPLE;
    FACE_DETECT_ROUNDS = 3;
  }

  protected StageParams getBehaviour() {
    String filename = PIC[0];
    EffectStep step = EffectStep.REDEYE();
    return new StageParams(filename, step, SaveStep.SAVE_STEP);
  }

  @Override
  protected void prepareParamsFor(final String origFilename,
                                  final EffectStep step) {
    Bitmap bmp;
    try {
      // Decoded as RGB_565, the only bitmap format FaceDetector accepts.
      bmp = Common.getBitmapFromAsset(workload, ASSETS_PATH, origFilename,
                                      Bitmap.Config.RGB_565, SUBSAMPLE, Log);
    } catch (Exception e) {
      throw Log.f("Unable to read asset: " + origFilename, e);
    }
    PointF[] eyes;
    int bmpWidth = bmp.getWidth();
    int bmpHeight = bmp.getHeight();
    if ((bmpWidth % 2) != 0) {
      throw Log.f(String.format(
        "FaceDetector needs an image with even width (maybe too high subsampling): width=%d SUBSAMPLE==%d",
        bmpWidth, SUBSAMPLE));
    }
    int numFaces = 0;
    FaceDetector.Face[] faces = null;

    final int MAX_FACES = 3;
    // Each round builds a fresh detector and result array and records its time as a part of the
    // face detection result; only the last round's faces are used.
    for (int i = 0; i < FACE_DETECT_ROUNDS; i++) {
      TimeStamp t0 = new TimeStamp();
      faces = new FaceDetector.Face[MAX_FACES];

      FaceDetector detector =
        new FaceDetector(bmpWidth, bmpHeight, MAX_FACES);

      numFaces = detector.findFaces(bmp, faces);

      float t = t0.since_ms();
      res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_RED_EYE_FACE_DETECT,
                       t);
    }

    // Recycled once detection is done, since only the face data is used from here on.
    bmp.recycle();

    // Exactly one face is required; zero or several faces abort the stage.
    if (numFaces != 1) {
      throw Log.f(String.format("Wrong number of faces found: %d != 1",
                                numFaces));
    } else {
      eyes = new PointF[numFaces * 2];

      for (int face = 0; face < numFaces; face++) {
        PointF point = new PointF();
        faces[face].getMidPoint(point);
        float eyeDistance = faces[face].eyesDistance();
        // Each eye lies half the eye distance left or right of the midpoint, at its height, scaled
        // back to full size. A midpoint of (100, 80), a distance of 40 and a SUBSAMPLE of 4 give
        // (320, 320) and (480, 320).
        eyes[face * 2] = new PointF(
          (point.x - eyeDistance / 2) * SUBSAMPLE,
          (point.y) * SUBSAMPLE);
        eyes[face * 2 + 1] = new PointF(
          (point.x + eyeDistance / 2) * SUBSAMPLE,
          (point.y) * SUBSAMPLE);
      }
    }

    // Eye centers are passed to the effect in normalized coordinates
    int mis = SUBSAMPLE;
    // Sizes are scaled the same way: a subsampled width of 250 becomes 1000, so the first eye
    // above maps to x = 0.32.
    bmpWidth *= mis;
    bmpHeight *= mis;
    final float[] centers = new float[eyes.length * 2];
    for (int i = 0; i < eyes.length; i++) {
      centers[i * 2] = eyes[i].x / bmpWidth;
      centers[i * 2 + 1] = eyes[i].y / bmpHeight;
    }

    // The tuner captures a copy, so the array it sets is not shared with centers.
    final float[] centers_shallow = centers.clone();
    step.setTuner(new EffectStep.EffectTuner() {
      public void tune_GL(Effect eff, float phase) {
        eff.setParameter("centers", centers_shallow);
      }
    });
  }
}
