package com.nornetec.gypsum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.nornetec.booga.application.activity.OpenGLActivity;
import com.nornetec.gypsum.activity.WebViewMainActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start chain under Robolectric: launches the app's launcher activity,
 * plays the GL driver for the GL probe (the renderer's surface callbacks, as a GLSurfaceView calls
 * them) and the media framework for the main screen's H.264 check, sends the battery's sticky
 * broadcast, delivers the probe's result and returns the main screen it reaches.
 */
final class StartChain {

    private StartChain() {
    }

    static WebViewMainActivity launch() throws Exception {
        return start().get();
    }

    /** The main screen's controller, for the lifecycle calls Android makes around the activities it starts. */
    static ActivityController<WebViewMainActivity> start() throws Exception {
        // the device is this machine, whose /proc/cpuinfo and CPUID instruction the app reads
        boolean x86 = System.getProperty("os.arch").matches("x86.*|amd64|i.86");
        ShadowBuild.setSupportedAbis(new String[] {x86 ? "x86_64" : "arm64-v8a"});
        Context context = RuntimeEnvironment.getApplication();
        hostMedia(context);
        battery(context, 90);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        ShadowActivity.IntentForResult probe = shadowOf(splash).getNextStartedActivityForResult();
        shadowOf(splash).getNextStartedActivity(); // the probe's intent, also on the started list
        Activity gl = Robolectric.buildActivity(OpenGLActivity.class, probe.intent).setup().get();
        GLSurfaceView.Renderer renderer = renderer(gl);
        GL10 driver = glDriver();
        renderer.onSurfaceCreated(driver, null);
        renderer.onSurfaceChanged(driver, 1, 1);
        renderer.onDrawFrame(driver);
        shadowOf(splash).receiveResult(probe.intent, shadowOf(gl).getResultCode(), shadowOf(gl).getResultIntent());

        Intent main = null;
        for (long end = System.currentTimeMillis() + 120_000; main == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(splash).getNextStartedActivity();
            if (main == null) {
                Thread.sleep(20);
            }
        }
        if (main == null) {
            throw new IllegalStateException("the launcher never opened the main screen");
        }
        ActivityController<WebViewMainActivity> activity = Robolectric.buildActivity(WebViewMainActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The battery's sticky broadcast, as a device always has one: present, unplugged, charged to the
     * given percent (the start: 90, above the battery run's start level), at 30 degrees Celsius.
     */
    static void battery(Context context, int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's media framework: it knows the H.264 check clip (one second), found by the file and
     * offset a descriptor opens. This host has no video decoder, so a prepared player has no video size.
     */
    private static void hostMedia(Context context) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + "@" + offset;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try (AssetFileDescriptor clip = context.getAssets().openFd("polarbear_all_debug_1s.mp4")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(),
                    clip.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private static GLSurfaceView.Renderer renderer(Activity gl) throws Exception {
        ViewGroup content = gl.findViewById(android.R.id.content);
        Object view = content.getChildAt(0);
        Field field = view.getClass().getDeclaredField("renderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    /** The GL driver's side: this host has no GPU, which is what the driver reports. */
    private static GL10 glDriver() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGetString")) {
                        switch ((Integer) args[0]) {
                            case GL10.GL_VENDOR: return "Robolectric host";
                            case GL10.GL_RENDERER: return "no GPU";
                            case GL10.GL_VERSION: return "OpenGL ES 2.0";
                            default: return null;
                        }
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }
}
