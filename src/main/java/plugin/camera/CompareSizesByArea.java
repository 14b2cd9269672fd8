package plugin.camera;

import android.util.Size;

import java.util.Comparator;

// Compares two sizes based on their areas.
public class CompareSizesByArea implements Comparator<Size> {

    /**
     * Returns -1, 0 or 1. Sizes of equal area, such as 640x480 and 480x640, compare as equal.
     */
    @Override
    public int compare(Size lhs, Size rhs) {
        // We cast here to ensure the multiplications won't overflow.
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }

}
