/*
 * Keeps RectF values under string keys in one process-wide map; both methods lock on the class, so
 * any thread may call them.
 */
package app.log;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

public class RectFStore {
    private static final Map<String, RectF> store = new HashMap<>();

    public static synchronized boolean isMissing(String key) { return !store.containsKey(key); }

    /**
     * Stores a copy, so later changes to r do not reach the stored value; a repeated key
     * overwrites the earlier rectangle.
     */
    public static synchronized void putRectF(RectF r, String key) { store.put(key, new RectF(r)); }
}
