package com.nornetec.sereia.util;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.sereia.model.DeviceJson;
import com.nornetec.sereia.model.ResultJson;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Orders devices (DeviceJson) by overall score, lowest first: a device's score is its highest
 * overall score among the given tests in the given OS version scope ("" or null: any), 0 when it
 * has none.
 */
public class ScoreComparator implements java.util.Comparator<Object>
{
    private final List<TestAndPresetType> testAndPresetTypes;
    private final String scope;

    public ScoreComparator(List<TestAndPresetType> testAndPresetTypes, String scope)
    {
        this.testAndPresetTypes = testAndPresetTypes == null ? ImmutableList.<TestAndPresetType>of() : testAndPresetTypes;
        this.scope = scope;
    }

    public ScoreComparator(TestAndPresetType testAndPresetType)
    {
        this(ImmutableList.of(testAndPresetType), null);
    }

    private int getScore(DeviceJson device)
    {
        int score = 0;
        for (TestAndPresetType type : testAndPresetTypes)
        {
            ResultJson result = device.getResult(type, scope);
            if (result != null && result.getOverallScore() > score)
            {
                score = result.getOverallScore();
            }
        }
        return score;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return Integer.compare(getScore((DeviceJson) o1), getScore((DeviceJson) o2));
    }
}
