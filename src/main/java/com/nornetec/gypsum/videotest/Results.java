/*
 * Maps a result type name from ResultsConstants to its PCMA result type and wraps the value in a
 * typed result item. Any other name yields null, so callers must check for it.
 */
package com.nornetec.gypsum.videotest;

import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;

public class Results {

    public static WorkloadResultItem getWorkloadResultItemImpl(String result_type, double result) {
        ResultType type = null;
        // Calls equals on result_type, so a null name throws NullPointerException.
        if (result_type.equals(ResultsConstants.decoding_secondary)) {
            type = PcmaResultTypes.PCMA_VIDEO_PLAYBACK_FRAMERATE;
        }
        else if (result_type.equals(ResultsConstants.decoding_primary)) {
            type = PcmaResultTypes.PCMA_VIDEO_PLAYBACK_PRIMARY_RESULT;
        }
        else if (result_type.equals(ResultsConstants.loading_video)) {
            type = PcmaResultTypes.PCMA_VIDEO_PLAYBACK_LOADING_TIME;
        }
        else {
            return null;
        }
        return new TypedWorkloadResultItem(type, result);
    }
}
