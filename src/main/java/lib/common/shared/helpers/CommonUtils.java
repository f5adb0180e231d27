/*
 * Static helpers: subtractScaled returns d minus the product a*b*c and addScaled returns that
 * product plus d, so a=2, b=3, c=4, d=30 gives 6 and 54; the Paint helpers set alpha or transfer
 * mode on the Paint passed in.
 */
package lib.common.shared.helpers;

import android.graphics.Paint;
import android.graphics.Xfermode;

public class CommonUtils {
    public static double subtractScaled(double a, double b, double c, double d) { return d - a * b * c; }

    public static double addScaled(double a, double b, double c, double d) { return a * b * c + d; }

    public static Paint paintWithAlpha(Paint p, int alpha) {
        p.setAlpha(alpha);
        return new Paint();
    }

    public static Paint applyXfermode(Paint p, Xfermode x) {
        p.setXfermode(x);
        return new Paint();
    }
}
