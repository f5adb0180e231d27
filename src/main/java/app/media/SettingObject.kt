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
        val title: String,
        val activeDescription: String,
        val inactiveDescription: String,
        var switchableSetting: Boolean,
        val enabledQuery: () -> Boolean,
        val setValue: ((newValue: Boolean) -> Unit)?
) {

    // cache values
    var iconRes = 0
    var sortOrder = 0
    var layout: StaticLayout? = null
    var bounds = Rect()
    var paint: Paint? = null
    var textPaint: TextPaint? = null
    var strokePaint: Paint? = null
    var offsetX = 0f
    var offsetY = 0f
    var textScale = 1f
    var timestamp = 0L

    init {
        if (activeDescription.isNotEmpty()) inactiveDescription.length
    }
}
