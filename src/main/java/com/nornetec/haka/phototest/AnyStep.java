package com.nornetec.haka.phototest;

import android.content.res.Resources;

import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.phototest.helpers.Logger;

/**
 * Base of every step a stage can run. It pairs a result type with a UI string resource and a name
 * used in logs.
 */
public abstract class AnyStep
{
    private static final Logger Log = new Logger(AnyStep.class);
    private final ResultType rt;
    private final int nameId;
    private String rtName;

    AnyStep(ResultType rt, int nameId, String rtName)
    {
        this.rt = rt;
        this.nameId = nameId;
        this.rtName = rtName;
    }

    public ResultType getArielleResultType()
    {
        return this.rt;
    }

    /**
     * Returns null when nameId is negative. The assert allows that only for SaveStep.SAVE_STEP.
     */
    public String shortName_UI(Resources ress)
    {
        if (this.nameId < 0)
        {
            // internal steps don't have a short name (e.g. they are logged but shouldn't show on UI)
            Common.QA_assert(this == SaveStep.SAVE_STEP, Log);
            return null;
        }

        return ress.getString(this.nameId);
    }

    /**
     * A name with the prefix loses it, for example "PCMA_PHOTO_EDITING_RED_EYE" gives "RED_EYE",
     * or "RedEye" with camel case. A null rtName fails the assert.
     */
    public String logName(boolean preferCamelCase)
    {
        Common.QA_assert(rtName != null, Log);

        String name;
        final String prefix = "PCMA_PHOTO_EDITING_";
        final int prefixlen = prefix.length();
        if (rtName.startsWith(prefix))
        {
            // strip the common prefix of the ResultType name
            name = rtName.substring(prefixlen);
        } else
        {
            // internal steps just get upper-cased
            name = rtName.toUpperCase();
        }

        if (preferCamelCase)
        {
            // drop the underscores and lower-case every letter that doesn't follow one
            String s = "";
            // Starting true keeps the first letter as it is. In "RED_EYE" only the R and the E
            // after the underscore stay upper-case.
            boolean camel = true;
            for (int i = 0; i < name.length(); i++)
            {
                char x = name.charAt(i);

                if ('_' == x)
                {
                    camel = true;
                } else
                {
                    s += camel ? x : Character.toLowerCase(x);
                    camel = false;
                }
            }

            return s;
        } else
        {
            return name;
        }
    }
}
