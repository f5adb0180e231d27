/*
 * Mirrors each edit of a text field into the activity's moving-gradient state. It stores the text
 * and whether the field is empty now and was before. It raises animatingStatus when the field
 * turns empty or non-empty; this class never clears it.
 */
package app.linkhandler

import android.text.Editable
import android.text.TextWatcher
import galtetix.ig.activities.AuthenticationActivity.SetupViewsAction

class AuthTextWatcher(
    private val owner: SetupViewsAction
) : TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        val state = owner.activity.getMovingGradient()

        val currentText = s.toString()

        // Save the old emptiness before overwriting it. For example, typing "a" into an empty
        // field gives wasInputEmpty true and inputEmpty false, so the first check below fires.
        state.wasInputEmpty = state.inputEmpty
        // Check if input is now empty
        state.inputEmpty = (currentText.isEmpty() || currentText.contentEquals(""))
        state.enteredText = currentText

        // Flag a status change when the input stops being empty
        if (state.wasInputEmpty && !state.inputEmpty) {
            state.animatingStatus = true
        }

        // ... or when it becomes empty
        if (!state.wasInputEmpty && state.inputEmpty) {
            state.animatingStatus = true
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
