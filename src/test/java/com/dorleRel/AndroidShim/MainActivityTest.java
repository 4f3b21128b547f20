/*
 * Launches MainActivity through the package's launch intent under Robolectric and checks what
 * reaches the engine, as lines in CppTestLib.log in the app's files directory. Each test first
 * resets the static fields of MainActivity.RendererImpl, builds the activity, and pulls its
 * private view and that view's renderer out by reflection. It then calls the renderer's callbacks
 * by hand with a GL10 proxy that logs every call. A frame's log line holds width, height, touch x
 * and y, then four 0/1 flags; the last flag reads 1 only on the first frame after setup or after
 * resume.
 */
package com.dorleRel.AndroidShim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Runs each job of MainActivity, started from its launcher, against the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowPausedGLSurfaceView.class)
public class MainActivityTest {
    /** Records whether the view's GL thread was told to pause; Robolectric's shadow ignores it. */
    @Implements(GLSurfaceView.class)
    public static class ShadowPausedGLSurfaceView extends ShadowGLSurfaceView {
        /**
         * Set by onPause and cleared by onResume, so a test can see the activity forward its
         * lifecycle to the view.
         */
        boolean paused;

        @Implementation
        @Override
        protected void onPause() {
            paused = true;
        }

        @Implementation
        @Override
        protected void onResume() {
            paused = false;
        }
    }

    private final List<String> glCalls = new ArrayList<>();
    /**
     * Each GL call is logged as its name plus Arrays.toString of its arguments, such as
     * "glViewport[0, 0, 720, 1280]", and returns null.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                glCalls.add(method.getName() + Arrays.toString(args));
                return null;
            });
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorleRel.AndroidShim");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // These fields are static and outlive one activity, so an earlier test's touch, size or
        // flags would otherwise show up in this test's first frame.
        MainActivity.RendererImpl.touchX = 0;
        MainActivity.RendererImpl.touchY = 0;
        MainActivity.RendererImpl.width = 0;
        MainActivity.RendererImpl.height = 0;
        MainActivity.RendererImpl.touchJustDown = false;
        MainActivity.RendererImpl.touchJustUp = false;
        MainActivity.RendererImpl.justLostFocus = false;
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        view = ReflectionHelpers.getField(activity, "view");
        renderer = ReflectionHelpers.getField(view, "renderer");
    }

    /**
     * Reads the whole file again on every call, so index 0 is always the first engine call since
     * launch.
     */
    private List<String> log() throws Exception {
        return Files.readAllLines(new File(activity.getFilesDir(), "CppTestLib.log").toPath());
    }

    /** Draws one frame as the GL thread would and returns what the engine got. */
    private String frame() throws Exception {
        renderer.onDrawFrame(gl);
        List<String> log = log();
        // The newest line is the frame just drawn; this throws if nothing was logged.
        return log.get(log.size() - 1);
    }

    private boolean touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; the result is whether the view handled
        // the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void start() throws Exception {
        assertFalse(activity.getActionBar().isShowing());
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(List.of("setAssetManager non-null"), log());
    }

    @Test
    public void surface() throws Exception {
        renderer.onSurfaceCreated(gl, null);
        // Index 0 is the asset manager line written at launch, so the engine's main call comes
        // right after it.
        assertEquals("mainFunction", log().get(1));
        renderer.onSurfaceChanged(gl, 720, 1280);
        assertEquals(List.of("glViewport[0, 0, 720, 1280]"), glCalls);
        assertTrue(frame().startsWith("updateFunction 720 1280 "));
    }

    @Test
    public void frame_packsStateOnceAndKeepsSixtyFps() throws Exception {
        renderer.onSurfaceChanged(gl, 640, 480);
        MainActivity.RendererImpl.touchX = 1.5f;
        MainActivity.RendererImpl.touchY = -2.25f;
        assertEquals("updateFunction 640 480 1.5 -2.25 0 0 0 1", frame());
        long firstFrameEnd = System.nanoTime();
        assertEquals("updateFunction 640 480 1.5 -2.25 0 0 0 0", frame());
        // 1_000_000_000 / 60 is 16,666,666 ns, so the second frame must wait out at least one 60
        // fps interval before it returns.
        assertTrue(System.nanoTime() - firstFrameEnd >= 1_000_000_000L / 60);
    }

    @Test
    public void touch_setsPositionAndOneShotFlags() throws Exception {
        // Draws once first so the one-shot flag of the opening frame is used up and later lines
        // show only touch flags.
        frame();
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertEquals("updateFunction 0 0 10 20 1 0 0 0", frame());
        assertTrue(touch(MotionEvent.ACTION_MOVE, 30, 40));
        assertEquals("updateFunction 0 0 30 40 0 0 0 0", frame());
        assertTrue(touch(MotionEvent.ACTION_UP, 50, 60));
        // An ACTION_OUTSIDE event is still reported as handled but leaves the position at 50, 60
        // and the up flag set.
        assertTrue(touch(MotionEvent.ACTION_OUTSIDE, 70, 80));
        assertEquals("updateFunction 0 0 50 60 0 1 0 0", frame());
    }

    @Test
    public void focus_pauseAndResumeReachNextFrame() throws Exception {
        frame();
        // Returns the shadow that @Config attaches to this view, which holds the paused flag.
        ShadowPausedGLSurfaceView glThread = Shadow.extract(view);
        controller.pause();
        assertTrue(glThread.paused);
        assertEquals("updateFunction 0 0 0 0 0 0 1 0", frame());
        controller.resume();
        assertFalse(glThread.paused);
        assertEquals("updateFunction 0 0 0 0 0 0 0 1", frame());
    }
}
