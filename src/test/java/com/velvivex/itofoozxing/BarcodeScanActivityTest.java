/*
 * Drives the barcode scanner activity with pictures handed to CameraFrameSource instead of a live
 * camera, and checks what it returns. A blank frame goes in first, then a frame holding an encoded
 * QR code. The main looper is idled after each frame so the decode result can reach the activity.
 * Once a code is read, the activity finishes with RESULT_OK and puts the decoded text under the
 * "result" extra. qrBitmap renders a zxing BitMatrix into an ARGB bitmap the scanner can decode.
 */
package com.velvivex.itofoozxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvivex.itofoozxing.camera.CameraFrameSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The scanner reads a QR code from the camera's picture and returns its text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BarcodeScanActivityTest {
    private static final String CODE = "https://unit.example/qrcode/kindergarten/7";

    @Test
    public void scannedCodeComesBackAsResult() throws Exception {
        // setup() runs the activity through resume, so its frame source is listening before any
        // picture is presented.
        ActivityController<BarcodeScanActivity> controller = Robolectric.buildActivity(BarcodeScanActivity.class).setup();
        BarcodeScanActivity activity = controller.get();

        // A picture without a code: the scanner keeps looking.
        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // present returns true while a resumed scanner takes frames. After pause it returns false,
        // as the last assertion shows.
        assertTrue(CameraFrameSource.present(blank));
        // Idling runs whatever the decode posted to the main thread. A frame with no code must
        // leave the activity open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        assertTrue(CameraFrameSource.present(qrBitmap(CODE)));
        shadowOf(Looper.getMainLooper()).idle();
        // Only a successful decode finishes the activity, and its text must match CODE exactly.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(CODE, shadow.getResultIntent().getStringExtra("result"));

        controller.pause();
        assertFalse(CameraFrameSource.present(blank));
    }

    private static Bitmap qrBitmap(String text) throws Exception {
        // The encoder is asked for 240×240, the same size as the blank frame, so both pictures
        // reach the scanner at one scale.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, m.getWidth(), 0, 0, m.getWidth(), m.getHeight());
        return bitmap;
    }
}
