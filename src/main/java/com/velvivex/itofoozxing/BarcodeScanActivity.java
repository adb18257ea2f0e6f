/*
 * Camera frames arrive in onFrame from CameraFrameSource, which is opened in onResume and closed
 * in onPause. Each frame is shown in the image view, then read as ARGB pixels, binarized and
 * handed to one shared MultiFormatReader set to try harder. The first frame that decodes sets the
 * result and finishes the activity.
 */
package com.velvivex.itofoozxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.velvivex.itofoozxing.camera.CameraFrameSource;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the camera preview and decodes each frame until a code is read. The code's text comes back
 * as the result (RESULT_OK, extra "result"); leaving without a code gives RESULT_CANCELED.
 */
public class BarcodeScanActivity extends Activity implements CameraFrameSource.FrameCallback {
    public static final String EXTRA_RESULT = "result";

    private final MultiFormatReader mReader = new MultiFormatReader();
    private ImageView mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader search each frame more thoroughly at the cost of speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
        mPreview = new ImageView(this);
        mPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraFrameSource.open(this);
    }

    @Override
    protected void onPause() {
        CameraFrameSource.close(this);
        super.onPause();
    }

    @Override
    public void onFrame(Bitmap frame) {
        // Frames that arrive after finish are ignored, so a later frame cannot set the result
        // again.
        if (isFinishing()) return;
        mPreview.setImageBitmap(frame);
        String text = decode(frame);
        // A frame without a readable code is skipped; the next frame is tried.
        if (text == null) return;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        finish();
    }

    private String decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        // Fills one int per pixel, row by row with a stride of width, in the layout
        // RGBLuminanceSource takes.
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // decodeWithState keeps the hints set in onCreate rather than clearing them as decode
            // would.
            return mReader.decodeWithState(bitmap).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs after every attempt, whether a code was read or not.
            mReader.reset();
        }
    }
}
