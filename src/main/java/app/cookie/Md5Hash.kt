/*
 * Hashes a string's UTF-8 bytes with MD5 and returns lowercase hex.
 */
package app.cookie

import java.nio.charset.Charset
import java.security.MessageDigest

object Md5Hash {

  @JvmStatic
  fun md5Hex(text: String): String {
      val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charset.forName("UTF-8")))
      val sb = StringBuilder()
      for (b in bytes) {
          // %02x pads each byte to two digits, e.g. 10 becomes 0a.
          sb.append(String.format("%02x", b))
      }
      return sb.toString()
  }
}
