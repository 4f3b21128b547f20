/*
 * Hosts a full-screen OpenGL ES 3 surface whose renderer drives a native library. On creation the
 * library is loaded and given the asset manager and files directory; mainFunction runs when the GL
 * surface is created, and updateFunction receives a packed input record on each frame. Touch
 * handlers and lifecycle callbacks on the UI thread set static fields on RendererImpl, which
 * onDrawFrame reads and clears on the GL thread under the class lock. Frames are paced to roughly
 * 60 per second by sleeping after the native update.
 */
package com.dorleRel.AndroidShim;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity {

    private ViewImpl view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setAssetManager below or any renderer callback, since each of them
        // invokes a native method.
        System.loadLibrary("CppTestLib");

        view = new ViewImpl(this);
        
        setContentView(view);

        // Hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        WindowInsetsController windowInsetsController = view.getWindowInsetsController();
        if (windowInsetsController != null) {
            // Hides the status and navigation bars; a swipe shows them temporarily.
            windowInsetsController.hide(WindowInsets.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        String filesDir = getFilesDir().getAbsolutePath();
        setAssetManager(getAssets(), filesDir);
    }

    @Override
    protected void onPause() {
        synchronized (RendererImpl.class) {
            // Sent as the lost-focus byte on the next drawn frame; if no frame is drawn before
            // onResume, that frame carries both focus flags.
            RendererImpl.justLostFocus = true;
        }
        view.onPause();
        super.onPause(); // Call the superclass method to ensure default behavior
    }

    // Override the onResume method
    @Override
    protected void onResume() {
        synchronized (RendererImpl.class) {
            RendererImpl.justGainedFocus = true;
        }
        view.onResume();
        super.onResume(); // Call the superclass method to ensure default behavior
    }

    class ViewImpl extends GLSurfaceView {
        private final RendererImpl renderer;

        public ViewImpl(Context context) {
            super(context);

            // Requests an OpenGL ES 3 context with 8-bit RGBA, a 24-bit depth buffer and an 8-bit
            // stencil buffer.
            setEGLContextClientVersion(3);
            setEGLConfigChooser(8, 8, 8, 8, 24, 8);

            renderer = new RendererImpl();
            setRenderer(renderer);
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // The action is compared unmasked, so only single-pointer values match; any other
            // action leaves the shared fields unchanged.
            int action = e.getAction();

            synchronized (RendererImpl.class) {
                if (action == MotionEvent.ACTION_MOVE) {

                    RendererImpl.touchX = x;
                    RendererImpl.touchY = y;

                } else if (action == MotionEvent.ACTION_DOWN) {

                    RendererImpl.touchX = x;
                    RendererImpl.touchY = y;
                    RendererImpl.touchJustDown = true;

                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

                    RendererImpl.touchX = x;
                    RendererImpl.touchY = y;
                    RendererImpl.touchJustUp = true;
                }
            }

            // Consuming every event keeps the gesture's later move and up events coming to this
            // view.
            return true;
        }
    }

    /**
     * Static touch and focus fields are written by the UI thread (touch, lifecycle) and read on the
     * GL thread, both under the RendererImpl class lock, so no event is cleared before it is packed.
     */
    class RendererImpl implements GLSurfaceView.Renderer {
        static boolean justGainedFocus = false;
        static boolean justLostFocus = false;
        static boolean touchJustDown = false;
        static boolean touchJustUp = false;

        static float touchX = 0;
        static float touchY = 0;
        static int width = 0;
        static int height = 0;

        /**
         * Integer division makes this 16,666,666 ns.
         */
        private static final long DESIRED_FRAME_DURATION_NANOS = 1_000_000_000L / 60; // 60 FPS in nanoseconds
        /**
         * Zero at the start, so the first frame's elapsed time is very large and it never sleeps.
         */
        private long lastFrameTimeNanos = 0;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mainFunction();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Kept in statics so each onDrawFrame can pack the current surface size.
            RendererImpl.width = width;
            RendererImpl.height = height;
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The record is 20 bytes: width, height, touch x, touch y, then four flag bytes; it
            // outgrows the 16-byte start once, when the first flag byte is pushed.
            ByteArrayBuilder byteArrayBuilder = new ByteArrayBuilder(16);
            byteArrayBuilder.pushInt(width);
            byteArrayBuilder.pushInt(height);
            synchronized (RendererImpl.class) {
                byteArrayBuilder.pushFloat(touchX);
                byteArrayBuilder.pushFloat(touchY);
                byteArrayBuilder.pushByte((byte)(touchJustDown ? 1 : 0));
                byteArrayBuilder.pushByte((byte)(touchJustUp ? 1 : 0));
                byteArrayBuilder.pushByte((byte)(justLostFocus ? 1 : 0));
                byteArrayBuilder.pushByte((byte)(justGainedFocus ? 1 : 0));

                // Flags set several times between two frames reach native code as a single 1, then
                // read 0 until the UI thread sets them again.
                touchJustDown = false;
                touchJustUp = false;
                justLostFocus = false;
                justGainedFocus = false;
            }

            updateFunction(byteArrayBuilder.toByteArray());

            long currentTimeNanos = System.nanoTime();
            // Measured from the end of the previous frame's sleep, so elapsed covers this frame's
            // packing and native update.
            long elapsedNanos = currentTimeNanos - lastFrameTimeNanos;

            if (elapsedNanos < DESIRED_FRAME_DURATION_NANOS) {
                long sleepTimeNanos = DESIRED_FRAME_DURATION_NANOS - elapsedNanos;
                try {
                    // Splits the wait into milliseconds and leftover nanoseconds; e.g. 6,666,666
                    // ns becomes 6 ms plus 666,666 ns.
                    Thread.sleep(sleepTimeNanos / 1_000_000, (int)(sleepTimeNanos % 1_000_000));
                } catch (InterruptedException e) {
                    // Restores the interrupt status that catching the exception cleared, rather
                    // than dropping it.
                    Thread.currentThread().interrupt();
                }
            }

            lastFrameTimeNanos = System.nanoTime();
        }
    }

    /**
     * These static native methods receive no activity instance; the library must already be loaded
     * when any of them is called.
     */
    private static native void setAssetManager(AssetManager assetManager, String filesDir);
    private static native void updateFunction(byte[] bytes);
    private static native void mainFunction();
}
