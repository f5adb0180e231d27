/*
 * Robolectric shadow for android.graphics.Movie that decodes a GIF with the JDK's ImageIO and
 * plays it back frame by frame. decodeStream reads each frame with its offset and delay, paints
 * the frames in turn onto one ARGB canvas as large as all of them, copies the canvas into a Bitmap
 * after each frame, and records when each frame starts. setTime then picks the frame that starts
 * at or before the given time, and draw paints that frame. A new Movie is made by reflection and
 * its shadow is filled directly.
 */
package galtetix.ig

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.w3c.dom.Element
import java.awt.image.BufferedImage
import java.io.InputStream
import javax.imageio.ImageIO

/**
 * Stand-in for the platform's android.graphics.Movie, whose natives the Robolectric host lacks (decodeStream gives
 * null there). It decodes a GIF with javax.imageio, laying each frame over the previous one at its offset (disposal
 * is not applied), and draws the frame that is current at setTime.
 */
@Implements(Movie::class)
class ShadowMovie {
    /**
     * frames[i] is the whole canvas after frame i was painted; starts[i] is its start in ms.
     */
    private var frames = listOf<Bitmap>()
    private var starts = IntArray(0)
    private var totalMs = 0
    private var current = 0

    companion object {
        @JvmStatic
        @Implementation
        fun decodeStream(stream: InputStream?): Movie? {
            // Takes the first GIF reader that ImageIO registers.
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            reader.input = ImageIO.createImageInputStream(stream ?: return null)
            // Passing true makes the reader scan the whole stream, so count covers every frame.
            val count = reader.getNumImages(true)
            if (count == 0) return null
            val parts = (0 until count).map { i ->
                val tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as Element
                fun attr(node: String, name: String) = (tree.getElementsByTagName(node).item(0) as Element?)?.getAttribute(name)?.toIntOrNull() ?: 0
                // A missing node or attribute reads as 0; GIF delays are in hundredths of a
                // second, so delayTime 10 becomes 100 ms.
                Triple(reader.read(i), intArrayOf(attr("ImageDescriptor", "imageLeftPosition"), attr("ImageDescriptor", "imageTopPosition")), attr("GraphicControlExtension", "delayTime") * 10)
            }
            // The canvas reaches the farthest frame edge: a 20 px wide frame at left 10 needs
            // width 30.
            val width = parts.maxOf { it.second[0] + it.first.width }
            val height = parts.maxOf { it.second[1] + it.first.height }
            val screen = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            // Builds a Movie through its constructor that takes one long, without the platform's
            // decoding.
            val movie = ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
            Shadow.extract<ShadowMovie>(movie).apply {
                var start = 0
                starts = IntArray(count)
                frames = parts.mapIndexed { i, (image, at, delay) ->
                    screen.createGraphics().apply { drawImage(image, at[0], at[1], null); dispose() }
                    // Starts accumulate the delays: two frames of 100 ms start at 0 and 100,
                    // leaving start at 200.
                    starts[i] = start
                    start += delay
                    Bitmap.createBitmap(screen.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888)
                }
                // A single frame gives duration 0, whatever its delay.
                totalMs = if (count > 1) start else 0
            }
            return movie
        }
    }

    @Implementation
    fun width() = frames[0].width

    @Implementation
    fun height() = frames[0].height

    @Implementation
    fun duration() = totalMs

    @Implementation
    fun setTime(time: Int): Boolean {
        val before = current
        // The time is clamped to 0 through totalMs - 1 and the last frame starting at or before it
        // wins: with starts 0 and 100 and totalMs 200, time 150 picks frame 1 and time 250 is
        // clamped to 199, still frame 1. It returns true only when the frame changes.
        current = starts.indexOfLast { it <= time.coerceIn(0, maxOf(totalMs - 1, 0)) }.coerceAtLeast(0)
        return current != before
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint?) {
        // Draws the canvas copy of the current frame at the given point with the caller's paint.
        canvas.drawBitmap(frames[current], x, y, paint)
    }
}
