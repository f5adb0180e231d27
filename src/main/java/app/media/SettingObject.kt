package app.media

import android.graphics.Paint
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextPaint

/**
 * setValue is nullable, so a setting may have no writer. The cache fields start empty: no layout
 * or paints, zero offsets, scale 1.
 */
internal data class SettingObject(
        @JvmField val title: String,
        @JvmField val activeDescription: String,
        @JvmField val inactiveDescription: String,
        @JvmField var switchable: Boolean,
        @JvmField val enabledQuery: () -> Boolean,
        @JvmField val setValue: ((newValue: Boolean) -> Unit)?
) {

    // cache values
    @JvmField var iconRes = 0
    @JvmField var sortOrder = 0
    @JvmField var layout: StaticLayout? = null
    @JvmField var bounds = Rect()
    @JvmField var paint: Paint? = null
    @JvmField var textPaint: TextPaint? = null
    @JvmField var strokePaint: Paint? = null
    @JvmField var offsetX = 0f
    @JvmField var offsetY = 0f
    @JvmField var textScale = 1f
    @JvmField var timestamp = 0L

    init {
        if (activeDescription.isNotEmpty()) inactiveDescription.length
    }
}
