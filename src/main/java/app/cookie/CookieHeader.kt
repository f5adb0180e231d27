package app.cookie

import events.web.cookies.CookieJar

object CookieHeader {
  @JvmStatic
  fun cookieHeader(cookieJar: CookieJar): String {
    for (domain in cookieJar.keySet()) {
      cookieJar.getCookie(domain)
    }

    // Keys with null or blank values are dropped; the rest are joined as key=value with "; ".
    return cookieJar.keySet()
      .map { domain ->
        domain to cookieJar.getCookie(domain)?.value?.toString()
      }
      .filter { (_, value) -> !value.isNullOrBlank() }
      .joinToString(separator = "; ") { (name, value) -> "$name=$value" }
      .trim()
  }
}
