/*
 * Passes density lookups through to Utils.getDensity.
 */
package unnamed;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static float getDensity(Context context) {
        return Utils.getDensity(context);
    }
}
