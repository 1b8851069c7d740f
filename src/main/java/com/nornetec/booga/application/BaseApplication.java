package com.nornetec.booga.application;

import android.app.Application;

import com.nornetec.booga.application.activity.AbstractMainActivity;

import java.lang.ref.WeakReference;

/**
 * The app's Application. It knows the main activity the user currently sees, held weakly.
 */
public abstract class BaseApplication extends Application {

    private WeakReference<AbstractMainActivity> currentMainActivity = new WeakReference<>(null);

    public void setCurrentMainActivity(AbstractMainActivity activity) {
        currentMainActivity = new WeakReference<>(activity);
    }
}
