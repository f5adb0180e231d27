package app.api

import android.os.Build
import app.cookie.Md5Hash
import khttp.responses.Response
import khttp.structures.cookie.Cookie
import khttp.structures.cookie.CookieJar
import org.json.JSONObject
import java.util.UUID

/**
 * The login session: cookies, device uuid, user pk and bearer authorization. toString() gives the
 * string kept in the prefs; fromString("") gives a fresh session.
 */
class Session(
    val cookies: CookieJar = CookieJar(),
    val uuid: String = UUID.randomUUID().toString(),
    var uid: String = "",
    var authorization: String? = null
) {
    fun csrfToken(): String = cookies.getCookie("csrftoken")?.value?.toString() ?: ""
    fun deviceId(): String = "android-" + Md5Hash.md5Hex(uuid).substring(0, 16)
    fun deviceInfo(): String = "${Build.VERSION.SDK_INT}/${Build.VERSION.RELEASE}; ${Build.MANUFACTURER}; ${Build.MODEL}"
    fun appInfo(): String = "269.0.0.18.75"

    /**
     * Takes the cookies and the bearer authorization a response sets. Set-Cookie is matched in any
     * letter case (khttp's own cookie jar only reads the exact "Set-Cookie").
     */
    fun update(response: Response) {
        response.connection.headerFields.filterKeys { "set-cookie".equals(it, true) }.values.flatten()
            .map { Cookie(it) }.forEach { cookies[it.key] = it.value.toString() }
        response.headers["ig-set-authorization"]?.let { authorization = it }
    }

    override fun toString(): String = JSONObject().put("cookies", JSONObject(cookies.toMap())).put("uuid", uuid)
        .put("uid", uid).put("authorization", authorization ?: "").toString()

    companion object {
        fun fromString(stored: String): Session {
            if (stored.isEmpty()) return Session()
            val json = JSONObject(stored)
            val jar = json.getJSONObject("cookies")
            return Session(CookieJar(jar.keys().asSequence().associateWith { jar.getString(it) }), json.getString("uuid"),
                json.getString("uid"), json.getString("authorization").ifEmpty { null })
        }
    }
}
