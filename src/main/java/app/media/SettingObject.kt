package app.media

import android.graphics.Paint
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextPaint

/**
 * setValue is nullable, so a setting may have no writer. The cache fields start empty: no layout
 * or paints, knob start 0 and end 1.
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
    @JvmField var height = 0
    @JvmField var titleHeight = 0
    @JvmField var layout: StaticLayout? = null
    @JvmField var bounds = Rect()
    @JvmField var trackPaint: Paint? = null
    @JvmField var textPaint: TextPaint? = null
    @JvmField var knobPaint: Paint? = null
    @JvmField var knobPosition = 0f
    @JvmField var knobStart = 0f
    @JvmField var knobEnd = 1f
    @JvmField var toggleStartTime = 0L

    init {
        if (activeDescription.isNotEmpty()) inactiveDescription.length
    }
}
