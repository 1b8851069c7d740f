/*
 * Base for workload activities that hand their measured result over to the framework. On creation
 * it optionally loads developer properties from a classpath resource, and on each start it applies
 * fade transitions. workloadFinished(result) stores the result, runs garbage collection and then
 * signals completion. buildWorkloadResult returns the stored result once, or a set of placeholder
 * results when the speed-run setting is on.
 */
package com.nornetec.gypsum.phototest.helpers;

import android.os.Bundle;

import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.gypsum.phototest.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class BaseWorkloadActivityExt extends BaseWorkloadActivity {

    /**
     * Null when /devmode.prop is absent or cannot be read, so subclasses must check for null
     * before looking up a property.
     */
    protected Properties dev_props = null;

    private WorkloadResult resRemember = null;

    private final String RESULTS_PREFIX;  // for bogus results only

    public BaseWorkloadActivityExt(String results_prefix) {
        this.RESULTS_PREFIX = results_prefix;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load "dev_props" for DEV_MODE:
        InputStream is = getClass().getResourceAsStream("/devmode.prop");
        if (is != null) {
            dev_props = new Properties();

            try {
                dev_props.load(is);
            } catch (IOException e) {
                dev_props = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) { /* ignore */ }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        setTransitions();
    }

    protected void setTransitions() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The result is stored first, so buildWorkloadResult can hand it out once completion has been
     * signalled.
     */
    public void workloadFinished(WorkloadResult final_result) {
        resRemember = final_result;

        System.gc();
        System.runFinalization();  // isn't guaranteed to do anything, but can't hurt
        System.gc();

        workloadFinished();
    }

    @Override
    public WorkloadResult buildWorkloadResult() {
        boolean speed_run = getBooleanSettingOrDefault(
                SettingType.SPEED_RUN, false);

        if (speed_run) {
            return Results.getBogusResults(RESULTS_PREFIX);  // bogus!
        } else {
            // The stored result is handed out only once; a second call without a new
            // workloadFinished returns null.
            WorkloadResult ret = resRemember;
            resRemember = null;  // saves some RAM
            return ret;
        }
    }
}
