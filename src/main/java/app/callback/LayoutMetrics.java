/*
 * Returns 40.0 when the delete-post-after-forward preference is set, otherwise 45.0.
 */
package app.callback;

import app.log.Prefs;

public final class LayoutMetrics {
    public static double getDownloadRatio() {
        return Prefs.instance.isDeletePostAfterForward() ? 40.0 : 45.0;
    }
}
