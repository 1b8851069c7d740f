/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no open registry serves.
 * Written from the app's calls only: one instance per application, taking the collection switch the app
 * sets (WebViewMainActivity turns it on when the licence allows network use). It collects and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }
}
