package app.playback

import app.callback.IntArrayCallback
import galtetix.ig.service.FgService

class CarouselDismissListener(
        private val service: FgService,
        private val delegate: IntArrayCallback
): IntArrayCallback {

    /**
     * The picker view is detached before the selection is forwarded. Removal failures, such as an
     * unattached view, are swallowed so the delegate still runs.
     */
    override fun onResult(selectedIndexes: IntArray) {

        service.run {

            // remove pickerview from wm context
            try {
                windowManager?.removeView(carouselPickerView)
            } catch (e: Exception) {
                // ignore
            }

        }
        delegate.onResult(selectedIndexes)

    }

}
