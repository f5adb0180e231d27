package app.cookie

import khttp.structures.cookie.CookieJar

object CookieHeader {
  @JvmStatic
  fun build(cookieJar: CookieJar): String {
    for (domain in cookieJar.keys) {
      cookieJar.getCookie(domain)
    }

    // Keys with null or blank values are dropped; the rest are joined as key=value with "; ".
    return cookieJar.keys
      .map { domain ->
        domain to cookieJar.getCookie(domain)?.value?.toString()
      }
      .filter { (_, value) -> !value.isNullOrBlank() }
      .joinToString(separator = "; ") { (name, value) -> "$name=$value" }
      .trim()
  }
}
