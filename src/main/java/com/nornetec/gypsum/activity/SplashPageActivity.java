/*
 * Shows a splash layout while the app is prepared. On a fresh start it launches the OpenGL
 * activity for result with request code 1000. When that activity returns, it marks the CPU ID step
 * done and runs the full application initialization on a background task. It then opens the main
 * web view activity and finishes itself. When the activity is recreated with saved state, the
 * OpenGL step is skipped and initialization starts at once.
 */
package com.nornetec.gypsum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nornetec.booga.application.activity.OpenGLActivity;
import com.nornetec.gypsum.GypsumApplication;
import com.nornetec.pcmark.android.benchmark.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashPageActivity extends Activity {

    private final Logger logger = LoggerFactory.getLogger(SplashPageActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashpage);

        // Launching only when the bundle is null keeps a recreated splash screen from starting the
        // OpenGL activity a second time.
        if (savedInstanceState == null) {
            logger.debug("CPUID starting OpenGLActivity");
            startActivityForResult(new Intent(this, OpenGLActivity.class), 1000);
        } else {
            init();

        }

    }

    private void init() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the UI thread. onPostExecute then runs on the UI thread, where starting
                // the next activity and finishing this one are done.
                GypsumApplication.getInstance().fullInitialize();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                startActivity(new Intent(SplashPageActivity.this, WebViewMainActivity.class));
                finish();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                finish();
            }
        }.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("CPUID requestCode: {}, resultCode: {}", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked. The result code is logged but does not change the
        // path, so any result from the OpenGL activity leads to initialization.
        if (requestCode == 1000) {
            logger.debug("CPUID got successful result");
            GypsumApplication.getInstance().setCPUIDInitialized(true);
            init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
