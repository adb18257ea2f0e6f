/*
 * Stand-in for the device camera's preview: there is no camera here. The scanner opens the preview
 * and gets each frame as a Bitmap on the main thread; a test or a try hands it a picture with
 * present(), as the camera would give its next frame.
 */
package com.velvivex.itofoozxing.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public final class CameraFrameSource {
    public interface FrameCallback {
        void onFrame(Bitmap frame);
    }

    private static FrameCallback sCallback;

    private CameraFrameSource() {
    }

    public static synchronized void open(FrameCallback callback) {
        sCallback = callback;
    }

    public static synchronized void close(FrameCallback callback) {
        if (sCallback == callback) sCallback = null;
    }

    /** Gives the open preview this picture as its next frame; false when no preview is open. */
    public static boolean present(final Bitmap frame) {
        final FrameCallback callback;
        synchronized (CameraFrameSource.class) {
            callback = sCallback;
        }
        if (callback == null) return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraFrameSource.class) {
                    if (sCallback != callback) return;
                }
                callback.onFrame(frame);
            }
        });
        return true;
    }
}
