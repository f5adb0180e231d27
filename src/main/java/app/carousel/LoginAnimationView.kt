package app.carousel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.os.SystemClock
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import galtetix.ig.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * The main screen's backdrop: a star field, then the padlock and title that GradientAnimationCoroutine
 * pre-renders. Typing lights the padlock, focus rings it, a failed service tints it red.
 */
class LoginAnimationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    enum class ServiceState { SERVICE_STOPPED, SERVICE_STARTING, SERVICE_STARTED, SERVICE_STOPPING }

    companion object { const val starRows = 9 }

    private val density = resources.displayMetrics.density
    var introRunning = false
    var syncRunning = false
    var syncFailed = false
    var wanderEnabled = false
    var focused = false
    var inputEmpty = true
    var wasInputEmpty = true
    var animatingStatus = false
    var enteredText = ""
    var animationOffset = 0L
    var viewWidth = 0
    var viewHeight = 0

    lateinit var blurCanvas: Canvas
    lateinit var circleBitmap: Bitmap
    lateinit var ringBitmap: Bitmap
    lateinit var gradientBitmap: Bitmap
    lateinit var shaderBitmap: Bitmap
    lateinit var textBitmap: Bitmap
    lateinit var waveBitmap: Bitmap
    lateinit var glowBitmap: Bitmap
    lateinit var welcomeLayout: StaticLayout

    val lockHandleBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.lock_handle)
    val lockInnerBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.lock_inner)
    val lockConnectorBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.lock_connector)
    val lockHandleWidth = lockHandleBitmap.width.toDouble()
    val lockHandleHeight = lockHandleBitmap.height.toDouble()
    val lockConnectorWidth = lockConnectorBitmap.width.toDouble()
    val lockConnectorHeight = lockConnectorBitmap.height.toDouble()
    // The padlock body's height over its width; the body is drawn a quarter of the view high.
    val aspectRatio = lockInnerBitmap.height / lockInnerBitmap.width.toDouble()
    var scaleFactor = 1.0
    var ringRadius = 0
    var dotRadius = 0.0
    val lockHandleBounds = Rect()
    val lockInnerBounds = Rect()
    val lockConnectorBounds = Rect()
    val handleBounds = Rect()

    val gradientColors = intArrayOf(Color.parseColor("#833ab4"), Color.parseColor("#fd1d1d"), Color.parseColor("#fcb045"))
    val gradientStops = floatArrayOf(0f, 0.5f, 1f)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3 * density }
    val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val iconPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    val wanderPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    val overlayPaint = Paint().apply { color = Color.BLACK; alpha = 150 }
    val titleText: CharSequence = "Welcome to GalteTix"
    val titleTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 30 * density; typeface = ResourcesCompat.getFont(context, R.font.poppinsxtrabold)
    }
    val textPadding = (48 * density).toInt()
    private var lift = 0f

    /** A blurred copy: scaled down by radius / 8 and back up with filtering. */
    fun blurBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width * 8 / radius), maxOf(1, bitmap.height * 8 / radius), true)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w
        viewHeight = h
        scaleFactor = h / 4.0 / lockInnerBitmap.height
        ringRadius = h / 40
        dotRadius = h / 160.0
        gradientPaint.shader = LinearGradient(0f, 0f, w.toFloat(), w.toFloat(), gradientColors, gradientStops, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = viewWidth / 2f
        val cy = viewHeight / 2f
        val t = SystemClock.uptimeMillis() / 1000.0
        canvas.drawColor(Color.rgb(18, 18, 38))
        for (row in 0 until starRows) for (col in 0 until 7)
            canvas.drawCircle((col * 2 + row % 2 + 0.5f) * viewWidth / 14f, (row + 0.5f) * viewHeight / starRows, 1.5f * density, highlightPaint)
        if (syncRunning) {
            // animatingStatus eases the glow towards the input's state, then ends.
            if (animatingStatus) {
                lift = (lift + if (inputEmpty) -0.1f else 0.1f).coerceIn(0f, 1f)
                animatingStatus = lift != 0f && lift != 1f
            }
            if (animationOffset == 0L) animationOffset = SystemClock.uptimeMillis()
            canvas.drawBitmap(textBitmap, textPadding / 2f, viewHeight / 10f, null)
            canvas.drawBitmap(shaderBitmap, cx - shaderBitmap.width / 2f, cy - shaderBitmap.height / 2f, null)
            val left = cx - waveBitmap.width / 2f
            val top = cy - waveBitmap.height / 2f
            highlightPaint.alpha = (255 * lift).toInt()
            canvas.drawBitmap(glowBitmap, left, top - 8 * density, highlightPaint)
            highlightPaint.alpha = 255
            canvas.drawBitmap(waveBitmap, left, top, null)
            // iconPaint adds, so the black around the light and the ring disappears.
            if (focused) {
                val ky = top + waveBitmap.height - viewHeight / 8f
                canvas.save()
                canvas.scale(4f, 4f, cx, ky)
                canvas.drawBitmap(ringBitmap, cx - ringBitmap.width / 2f, ky - ringBitmap.height / 2f, iconPaint)
                canvas.restore()
            }
            if (wanderEnabled) {
                val s = (SystemClock.uptimeMillis() - animationOffset) / 1000.0
                canvas.drawBitmap(circleBitmap, (cx + cos(s) * viewWidth / 4 - circleBitmap.width / 2).toFloat(), (cy + sin(s * 1.3) * viewHeight / 8 - circleBitmap.height / 2).toFloat(), iconPaint)
            }
            if (syncFailed) canvas.drawColor(Color.argb(70, 255, 0, 0))
        } else if (introRunning) canvas.drawCircle(cx, cy, (viewHeight / 24f) * (1.2f + sin(t * 4).toFloat() / 5), fillPaint)
        canvas.drawPaint(overlayPaint)
        if (introRunning) invalidate()
    }
}
