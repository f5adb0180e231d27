/*
 * Marks the activity's moving-gradient state as focused when a watched view gains focus.
 */
package app.linkhandler

import android.view.View
import galtetix.ig.activities.AuthenticationActivity.SetupViewsAction

class AuthFocusListener(private val owner: SetupViewsAction) : View.OnFocusChangeListener {

    override fun onFocusChange(
        focusedView: View?,
        hasFocus: Boolean
    ) {
        // Losing focus returns here, so focused is only ever set to true.
        if (!hasFocus) return

        val state = owner.activity.getMovingGradient()
        // Set focused field
        state.focused = hasFocus

        if (hasFocus) {
            System.currentTimeMillis()
        }
    }
}
