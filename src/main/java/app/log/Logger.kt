/*
 * Sends debug, info, warning and error messages to Android's Log under a caller-given tag,
 * callable statically from Java.
 */
package app.log

import android.util.Log

object Logger {
    @JvmStatic fun debug(tag: String, msg: String) { Log.d(tag, msg) }
    @JvmStatic fun error(tag: String, msg: String) { Log.e(tag, msg) }
    @JvmStatic fun warn(tag: String, msg: String) { Log.w(tag, msg) }
    @JvmStatic fun info(tag: String, msg: String) { Log.i(tag, msg) }
    /**
     * A null obj is logged as the text null through Kotlin's nullable toString.
     */
    @JvmStatic fun debugObject(tag: String, obj: Any?) { Log.d(tag, obj.toString()) }
}
