/*
 * Turns a cookie jar into a Cookie header value, joining name=value pairs with "; ".
 */
package app.cookie

import khttp.structures.cookie.CookieJar

object CookieHeader {
  @JvmStatic
  fun build(cookieJar: CookieJar): String {
    for (name in cookieJar.keys) {
      cookieJar.getCookie(name)
    }

    return cookieJar.keys
      .map { name ->
        name to cookieJar.getCookie(name)?.value?.toString()
      }
      .filter { (_, value) -> !value.isNullOrBlank() }
      .joinToString(separator = "; ") { (name, value) -> "$name=$value" }
      .trim()
  }
}
