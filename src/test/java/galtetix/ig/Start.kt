package galtetix.ig

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts one component as Android would, lets the main looper run, taps the given
 * points, and writes a screenshot of each window and the app's log lines under target/start/.
 * Properties: kind (activity, service or broadcast), component (class name; default the launcher activity),
 * action, type, text (EXTRA_TEXT), seconds (looper time, default 3), taps ("x,y;x,y", each followed by a second).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun start() {
        val out = File(System.getProperty("startDir", "target/start")).apply { deleteRecursively(); mkdirs() }
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(prop("action") ?: Intent.ACTION_MAIN)
        prop("type")?.let { intent.type = it }
        prop("text")?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        val name = prop("component") ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className
        @Suppress("UNCHECKED_CAST")
        when (prop("kind") ?: "activity") {
            "activity" -> Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            "service" -> Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
            "broadcast" -> context.sendBroadcast(intent.setClassName(context, name))
        }
        run(prop("seconds")?.toLong() ?: 3)
        shadowOf(context).nextStartedService?.let { started ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().startCommand(0, 1)
            run(3)
        }
        prop("taps")?.split(";")?.forEach { tap ->
            val (x, y) = tap.split(",").map { it.trim().toFloat() }
            val top = windows().last()
            val now = SystemClock.uptimeMillis()
            top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
            run(1)
        }
        windows().forEachIndexed { i, view ->
            if (view.width > 0 && view.height > 0) {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "window-$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        File(out, "log.txt").writeText(ShadowLog.getLogs().joinToString("\n") { "${it.type} ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> "\n" + t.stackTraceToString() } ?: "") })
    }

    private fun run(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
}
