/*
 * Base for a photo test step. It holds the step's result type, a string resource id for its UI
 * name and a raw name used to build log names. A negative resource id is accepted only for the
 * shared save step, which then has no UI name and returns null.
 */
package com.nornetec.gypsum.phototest;

import android.content.res.Resources;

import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.gypsum.phototest.helpers.Logger;

public abstract class AnyStep {
    private static final Logger Log = new Logger(AnyStep.class);

    private final ResultType resultType;
    private String rtName;
    private final int nameId;

    AnyStep(ResultType res, int iresId, String RTname) {
        resultType = res;
        nameId = iresId;
        rtName = RTname;
    }

    public ResultType getArielleResultType() {
        return resultType;
    }

    public String shortName_UI(Resources res) {
        if (nameId < 0) {
            Common.QA_assert(this == SaveStep.SAVE_STEP, Log);
            return null;
        }
        return res.getString(nameId);
    }

    public String logName(boolean camelCase) {
        Common.QA_assert(rtName != null, Log);

        String name;

        // For example, PCMA_PHOTO_EDITING_BLUR_IMAGE becomes BLUR_IMAGE, and with camelCase,
        // BlurImage. A name without the prefix is upper-cased, while a stripped name keeps its
        // original case.
        if (rtName.startsWith("PCMA_PHOTO_EDITING_"))
            name = rtName.substring("PCMA_PHOTO_EDITING_".length());
        else
            name = rtName.toUpperCase();

        if (camelCase) {
            String s = "";
            boolean firstChar = true;
            for (int i = 0; i < name.length(); ++i) {
                char c = name.charAt(i);
                if (c == '_')
                    firstChar = true;
                else {
                    s += (firstChar ? c : Character.toLowerCase(c));
                    firstChar = false;
                }
            }
            return s;
        } else {
            return name;
        }
    }
}
