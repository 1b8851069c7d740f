/*
 * Shows a full-screen GLSurfaceView that draws with an OGLRenderer on an OpenGL ES 2.0 context,
 * and only when a render is requested. The view is paused and resumed along with the activity.
 * finish always sets RESULT_FIRST_USER with an empty intent, so the caller receives that code
 * whenever this activity closes through finish.
 */
package com.nornetec.booga.application.activity;

import GALRALOR.OGLRenderer;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenGLActivity extends Activity {
    private GLSurfaceView mGLView;
    private final Logger logger = LoggerFactory.getLogger(OpenGLActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        setContentView(view);
        mGLView = new MyGLSurfaceView(this);
        setContentView(mGLView);
        logger.debug("CPUID OpenGLActivity started");
    }

    @Override
    public void finish() {
        Intent returnIntent = new Intent();
        setResult(RESULT_FIRST_USER, returnIntent);
        logger.debug("CPUID setting result");
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    static class MyGLSurfaceView extends GLSurfaceView {

        OGLRenderer renderer;

        public MyGLSurfaceView(Activity context) {
            super(context);
            // The client version must be set before setRenderer, which starts the render thread.
            // RENDERMODE_WHEN_DIRTY draws only on requestRender or when the surface changes.
            setEGLContextClientVersion(2);
            renderer = new OGLRenderer(context);
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }
}
