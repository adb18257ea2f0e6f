/*
 * Renders an activity's window into a PNG file so a test's screen can be looked at. save lays the
 * window out itself when it has not been laid out yet.
 */
package com.velvivex.toddlercare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.shadows.ShadowLooper;

/** Draws an activity's decor view into a Bitmap and writes a PNG (needs GraphicsMode NATIVE). */
public final class Screens {
    private Screens() {}

    public static File save(Activity activity, File png) throws IOException {
        // Runs pending main-looper work first so the drawing shows the latest state.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // A decor of zero size has not been laid out. It is measured and laid out at exactly the
        // display's pixel size, since createBitmap rejects a zero width or height.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                          View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored. A false from compress becomes an
            // IOException rather than a return as if the file were written.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("compress failed");
        }
        return png;
    }
}
