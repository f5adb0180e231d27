package app.instagram.endpoints

import app.api.Session

object RequestHelper {
    @JvmField val headerBuilder = HeaderBuilder()

    fun buildHeaders(session: Session): Map<String, String> = headerBuilder.build(session)

    /**
     * The app's headers. The Cookie header is not among them: requests pass cookies themselves.
     */
    class HeaderBuilder {
        fun userAgent(deviceInfo: String, appInfo: String) = "Instagram $appInfo Android ($deviceInfo; en_US)"

        fun build(session: Session): Map<String, String> = listOf(
            "user-agent" to userAgent(session.deviceInfo(), session.appInfo()),
            "x-ig-app-id" to "IG_APP_ID",
            "x-ig-capabilities" to "3brTvw8=",
            "x-ig-connection-type" to "WIFI",
            "accept-language" to "en-US",
            "content-type" to "application/x-www-form-urlencoded; charset=UTF-8",
            "x-mid" to session.cookies.getCookie("mid")?.value?.toString(),
            "authorization" to session.authorization
        ).filter { it.second != null }.associate { it.first to it.second!! }
    }
}
