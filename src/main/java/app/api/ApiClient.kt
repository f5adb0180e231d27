package app.api

import android.content.Context
import app.api.request.DirectThreadApi
import app.api.request.LoginApi
import app.api.request.MediaApi
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import app.log.Prefs
import events.response.HttpResponse

class ApiClient(val context: Context?) {
    val state = ApiState(this)
    val session: Session get() = state.session
    val accountApi = LoginApi(this)
    val mediaApi = MediaApi(this)
    val threadApi = DirectThreadApi(this)

    /**
     * Loads the session from its stored string (kept in the prefsName preferences); "" gives a fresh session.
     */
    fun updateSession(prefsName: String, stored: String) {
        state.session = Session.fromString(stored)
    }

    fun saveSession() = Prefs.instance.putString("mrpoopybutthole", session.toString())

    /** GET of an API path with the session's headers and cookies. */
    fun get(path: String, params: Map<String, String> = emptyMap()) = HttpResponse(
        khttp.get(Endpoints.api + path, RequestHelper.buildHeaders(session), params, cookies = session.cookies))

    companion object {
        @JvmField val factory = ApiFactory()
    }
}
