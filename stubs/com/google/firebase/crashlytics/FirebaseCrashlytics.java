/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no open registry
 * serves. Written from the app's calls only: one instance, taking the collection switch the app sets
 * (WebViewMainActivity turns it on when the licence allows network use). It collects and sends nothing.
 */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
