/*
 * Static helpers for Rect and RectF: linear interpolation between two rectangles, emptiness checks
 * and vertical shifts, where interpolation and shifts return new rectangles and leave their inputs
 * unchanged.
 */
package app.log;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {
    /**
     * Moves each edge the fraction t of the way from a to b, so t 0 gives a and t 1 gives b; left
     * 10 to 30 at t 0.5 is 20. The int cast truncates toward zero, so -2.5 becomes -2, and t
     * outside 0..1 extrapolates.
     */
    public static Rect interpolate(Rect a, Rect b, double t) {
        return new Rect((int) (a.left + (b.left - a.left) * t), (int) (a.top + (b.top - a.top) * t),
                (int) (a.right + (b.right - a.right) * t), (int) (a.bottom + (b.bottom - a.bottom) * t));
    }

    public static RectF interpolate(RectF a, RectF b, double t) {
        return new RectF((float) (a.left + (b.left - a.left) * t), (float) (a.top + (b.top - a.top) * t),
                (float) (a.right + (b.right - a.right) * t), (float) (a.bottom + (b.bottom - a.bottom) * t));
    }

    public static boolean isEmpty(Rect r) { return r.isEmpty(); }

    public static boolean isEmpty(RectF r) { return r.isEmpty(); }

    /**
     * Shifts top and bottom by the same dy, so the height is kept; a positive dy moves the
     * rectangle down in screen coordinates.
     */
    public static Rect offsetY(Rect r, int dy) { return new Rect(r.left, r.top + dy, r.right, r.bottom + dy); }

    public static RectF offsetY(RectF r, float dy) { return new RectF(r.left, r.top + dy, r.right, r.bottom + dy); }
}
