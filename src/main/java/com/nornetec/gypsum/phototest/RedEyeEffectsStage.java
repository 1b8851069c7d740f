/*
 * Finds eye positions for the red-eye effect. prepareParamsFor loads the asset subsampled as
 * RGB_565 and runs FaceDetector three times, recording each run's time. It requires exactly one
 * face and turns the face midpoint and eye distance into two eye points. It normalises these
 * points to the [0,1] image range and installs a tuner that sets them as the effect's "centers".
 * getBehaviour pairs the single picture with the red-eye effect step and the save step.
 */
package com.nornetec.gypsum.phototest;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.effect.Effect;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.Results;
import com.nornetec.gypsum.phototest.helpers.TimeStamp;

/**
 * This stage performs face detection, loads a picture, applies red eye correction, saves the result
 */
public class RedEyeEffectsStage extends EffectsStage {

    private static final Logger Log = new Logger(RedEyeEffectsStage.class);

    private static final String[] PIC = {
        "red_eye.jpg"
    };
    /**
     * Equals 1 here; PhotoWorkload adds it to the basic stage count for the picture total.
     */
    public static final int STAGE_MAX = PIC.length;

    private final boolean PRESET_EYE_COORDS = false;

    private final int SUBSAMPLE;
    private final int FACE_DETECT_ROUNDS;

    RedEyeEffectsStage(Config config, Results res, PhotoWorkload window, int cycle, StageBase following) {
        super(config, res, window, cycle, following);

        // Config requires 4 outside dev mode, so images are decoded at a quarter of their width
        // and height.
        SUBSAMPLE = config.FACE_SUBSAMPLE;
        FACE_DETECT_ROUNDS = 3;
    }

    @Override
    protected StageParams getBehaviour() {
        return new StageParams(PIC[0], EffectStep.REDEYE(), SaveStep.SAVE_STEP);
    }

    @Override
    protected void prepareParamsFor(String assetName, EffectStep redEye) {

        Bitmap.Config bConfig = Bitmap.Config.RGB_565; // NOTE: FaceDetector supports ONLY this

        Bitmap b = null;
        try {
            // Any read failure is rethrown through Log.f, so b is non-null past this point.
            b = Common.getBitmapFromAsset(workload, ASSETS_PATH, assetName, bConfig, SUBSAMPLE, Log);
        } catch (Exception e) {
            throw Log.f("Unable to read asset: " + assetName, e);
        }

        int oW = b.getWidth();
        int oH = b.getHeight();
        // Android's FaceDetector rejects odd widths. A subsampled width such as 1001 fails here
        // instead of inside the detector.
        if (oW % 2 != 0) {
            throw Log.f(String.format("FaceDetector needs an image with even width (maybe too high subsampling): width=%d SUBSAMPLE==%d", oW, SUBSAMPLE));
        }

        int MAX_FACES = 3;
        FaceDetector detector = null;
        FaceDetector.Face[] faces = null;
        int faces_found = 0;
        // Detection is repeated FACE_DETECT_ROUNDS times with a fresh detector and array each
        // round, purely to time it; only the last round's faces and count are used.
        for (int quest = 0; quest < FACE_DETECT_ROUNDS; quest++) {
            TimeStamp t0 = new TimeStamp();
            faces = new FaceDetector.Face[MAX_FACES];
            detector = new FaceDetector(oW, oH, MAX_FACES);
            faces_found = detector.findFaces(b, faces);
            res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_RED_EYE_FACE_DETECT, t0.since_ms());
        }
        // The bitmap is freed once detection ends; only the Face objects are needed after this.
        b.recycle();

        // Zero faces or more than one face aborts the stage.
        if (faces_found != 1) throw Log.f(String.format("Wrong number of faces found: %d != 1", faces_found));
        PointF[] eyecoords = new PointF[2 * faces_found];
        for (int i = 0; i < faces_found; i++) {
            PointF mp = new PointF();
            faces[i].getMidPoint(mp);
            float f = faces[i].eyesDistance();

            // scale already
            int scale = SUBSAMPLE;
            // Eyes are placed level with the midpoint, half the eye distance to each side, then
            // scaled up by SUBSAMPLE. With mp = (100, 80), f = 40 and SUBSAMPLE 4, this gives
            // (320, 320) and (480, 320).
            eyecoords[2 * i] = new PointF((mp.x - f / 2) * scale, mp.y * scale);
            eyecoords[2 * i + 1] = new PointF((mp.x + f / 2) * scale, mp.y * scale);
        }

        int scale = SUBSAMPLE;
        // Dividing by the scaled size cancels the scale. Continuing the example with a 200x150
        // subsampled image, W = 800 and H = 600, so the eyes map to (0.4, 0.533) and (0.6, 0.533).
        int W = oW * scale;
        int H = oH * scale;
        float[] coords = new float[2 * eyecoords.length]; // range [0:1]

        for (int i = 0; i < eyecoords.length; ++i) {
            coords[2 * i] = eyecoords[i].x / W;
            coords[2 * i + 1] = eyecoords[i].y / H;
        }

        // An effectively final copy is captured by the tuner, which sets the same centers on every
        // tune_GL call and ignores speed.
        final float[] final_coords = coords.clone();
        EffectStep.EffectTuner tuner = new EffectStep.EffectTuner() {

            @Override
            public void tune_GL(Effect effect, float speed) {
                effect.setParameter("centers", final_coords);
            }
        };
        redEye.setTuner(tuner);

    }
}
