package galtetix.ig

import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.webkit.WebView
import app.api.ApiClient
import app.log.Prefs
import app.media2.WebBridge
import app.processor.Processor
import galtetix.ig.activities.ShadowCustomActivityOnCrash
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import standin.InstagramServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts one component as Android would, lets the main looper run, taps the given
 * points, and writes a screenshot of each window every 250 ms (window-<n>-<time>ms.png) and the app's log lines
 * under target/start/.
 * The stand-in server runs with accounts "me" and "friend" (password "pw"), a thread of the two, and posts of friend's
 * with the codes Photo, Video and Carousel (links https://www.instagram.com/p/CODE/).
 * Properties: kind (activity, service or broadcast), component (class name; default the launcher activity),
 * action, type, text (EXTRA_TEXT), login (true: "me" is logged in first), share (a post code that "me" shares into
 * the thread once the service runs; its realtime message goes to the service's web bridge as the page's script
 * would hand it), seconds (run time, default 3), taps ("x,y;x,y", each followed by a second).
 * Screenshots need Robolectric's native graphics; where it ships no library for this machine, the default graphics
 * run and only the log is written.
 */
@RunWith(Start.Runner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowCustomActivityOnCrash::class])
class Start {
    /** Robolectric's runner, on native graphics where Robolectric ships that library for this machine. */
    class Runner(test: Class<*>) : RobolectricTestRunner(test.also { if (native) System.setProperty("robolectric.graphicsMode", "NATIVE") })

    companion object {
        private val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
        val native = ClassLoader.getSystemResource("native/linux/$arch/librobolectric-nativeruntime.so") != null
    }

    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun start() {
        out = File(System.getProperty("startDir", "target/start")).apply { deleteRecursively(); mkdirs() }
        val context = RuntimeEnvironment.getApplication()
        val server = InstagramServer()
        server.start()
        server.addAccount("me", "pw", "Me").avatar = jpeg(Color.BLUE)
        server.addAccount("friend", "pw", "Friend").avatar = jpeg(Color.RED)
        val thread = server.addThread("me", "friend")
        server.addPost("Photo", "friend", "A photo", InstagramServer.photo(jpeg(Color.GREEN)))
        server.addPost("Video", "friend", "A video", InstagramServer.video(ByteArray(4096) { it.toByte() }, jpeg(Color.YELLOW), 5.0))
        server.addPost("Carousel", "friend", "A carousel", InstagramServer.photo(jpeg(Color.CYAN)), InstagramServer.photo(jpeg(Color.MAGENTA)))
        ShadowSettings.setCanDrawOverlays(true)
        // Android creates the manifest's providers, highest initOrder first, when the app's process starts.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        if (prop("login") == "true") {
            Prefs.instance = Prefs().apply { sharedPreferences = context.getSharedPreferences("Galtetix-69", 0); editor = sharedPreferences.edit() }
            ApiClient.factory.init(context)
            ApiClient.factory.getInstance().run { updateSession("Galtetix-69", ""); accountApi.login("me", "pw") }
        }
        val intent = Intent(prop("action") ?: Intent.ACTION_MAIN)
        prop("type")?.let { intent.type = it }
        prop("text")?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        val name = prop("component") ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className
        val services = HashMap<String, ServiceController<Service>>()
        @Suppress("UNCHECKED_CAST")
        fun service(name: String, intent: Intent) = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }.withIntent(intent)
        if (prop("login") == "true") {
            // A logged-in app binds its services: each one runs from the start, and a bind gets its binder.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services.orEmpty().forEach {
                shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, it.name), service(it.name, Intent()).get().onBind(Intent()))
            }
        }
        @Suppress("UNCHECKED_CAST")
        when (prop("kind") ?: "activity") {
            "activity" -> Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            "service" -> service(name, intent).startCommand(0, 1)
            "broadcast" -> context.sendBroadcast(intent.setClassName(context, name))
        }
        run(prop("seconds")?.toLong() ?: 3)
        while (true) {
            val started = shadowOf(context).nextStartedService ?: break
            service(started.component!!.className, started).startCommand(0, 1)
            run(1)
        }
        prop("share")?.let { code ->
            val service = services.values.first().get()
            val loader = service.javaClass.getDeclaredField("webLoader").apply { isAccessible = true }.get(service) as Processor
            (shadowOf(loader.webView as WebView).getJavascriptInterface("WebBridge") as WebBridge)
                .onMessage(server.syncFrame(thread, server.share(thread, "me", code)))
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
        draw(out)
        server.stop()
        File(out, "log.txt").writeText(ShadowLog.getLogs().joinToString("\n") { "${it.type} ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> "\n" + t.stackTraceToString() } ?: "") })
    }

    private lateinit var out: File
    private val shown = ArrayList<View>()
    private var ticks = 0

    /** Lets the main looper and the app's background threads run for the given time, drawing as a display would. */
    private fun run(seconds: Long) = repeat((seconds * 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        draw(if (++ticks % 5 == 0) out else null)
        Thread.sleep(50)
    }

    /** Draws every window; with a folder and native graphics, writes each as window-<n>-<milliseconds>.png there. */
    private fun draw(folder: File?) = windows().filter { it.width > 0 && it.height > 0 }.forEach { view ->
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        if (view !in shown) shown += view
        folder?.takeIf { native }?.let { File(it, "window-${shown.indexOf(view)}-${ticks * 50}ms.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
}
