/*
 * Plane geometry helpers for two points: Euclidean distance and midpoint.
 */
package unnamed;

import android.graphics.PointF;
import android.util.FloatMath;

public abstract class GeometryUtil {

    /**
     * Determine the distance between two points
     */
    public static float distance(float x0, float y0, float x1, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of two points
     */
    public static void midPoint(float x0, float y0, float x1, float y1, PointF point) {
        if (point == null) {
            throw new IllegalArgumentException("midPoint must not be null");
        }

        float x = x0 + x1;
        float y = y0 + y1;
        point.set(x / 2, y / 2);
    }
}
