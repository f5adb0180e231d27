/*
 * Forwards a login success to the loginListener of the activity's API instance, without switching
 * threads.
 */
package app.linkhandler

import galtetix.ig.activities.AuthenticationActivity

internal class LoginSuccessCoroutine(private val activity: AuthenticationActivity) {
    suspend fun invokeSuspend() {
        AuthenticationActivity.getApiInstance(activity).loginListener.onLoginSuccess()
    }
}
