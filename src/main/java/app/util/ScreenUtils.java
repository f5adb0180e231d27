/*
 * Reads the default display's pixel size and classifies the screen by its configured size bucket.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Returns width then height, in pixels for the current orientation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Any bucket that is not small, normal or large counts as a tablet: xlarge does, and so
        // does an undefined size.
        return size != Configuration.SCREENLAYOUT_SIZE_SMALL && size != Configuration.SCREENLAYOUT_SIZE_NORMAL
                && size != Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
