package com.nornetec.booga.application;

import android.app.Application;

import com.nornetec.booga.application.activity.AbstractMainActivity;

/**
 * The app's Application. The main activity reports itself when shown; nothing in the app asks
 * for it back, so it is not kept.
 */
public abstract class BaseApplication extends Application {

    public void setCurrentMainActivity(AbstractMainActivity activity) {
    }
}
