/*
 * Static helpers that read the display density and the device maker, and decode an image from the
 * class path.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public final class Utils {
    private Utils() {
    }

    /**
     * Loads an image from the class path, scaled by the screen density when asked; null when it
     * is missing.
     */
    public static Bitmap loadBitmap(Context context, String name, boolean scaleToDensity) {
        // Looked up through the class loader, so the name is a class-path resource path, not an
        // Android resource id.
        InputStream in = Utils.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A stream that cannot be decoded yields null, which is returned without scaling.
            if (bitmap == null || !scaleToDensity) {
                return bitmap;
            }
            float density = getDensity(context);
            // Example: at density 1.5, a 40x20 image becomes 60x30; fractions are truncated by the
            // int cast.
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * density), (int) (bitmap.getHeight() * density), true);
        } finally {
            // The stream is closed on every path, including when decoding throws; a failure to
            // close is ignored.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceMake() {
        return Build.MANUFACTURER;
    }
}
