/*
 * Converts UTF-8 text and byte arrays to and from Android Base64, and URL-encodes or decodes
 * strings as UTF-8; no state is kept between calls.
 */
package com.github.shadowsocks.wpdnjs.comm

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset

class Base64Util {

    @Throws(UnsupportedEncodingException::class)
    fun encode(text: String): String {
        val bytes: ByteArray = text.toByteArray(Charset.forName("UTF-8"))
        // DEFAULT flags wrap long output with line breaks and end it with a newline, so callers
        // comparing or embedding the result may need to trim it.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }


    @Throws(UnsupportedEncodingException::class)
    fun encode(digest: ByteArray): String {
        return Base64.encodeToString(digest, Base64.DEFAULT)
    }

    @Throws(UnsupportedEncodingException::class)
    fun decode(text: String): String {
        return String(
            Base64.decode(text, Base64.DEFAULT),
            Charsets.UTF_8
        )
    }

    fun getURLEncode(content: String): String? {
        try {
            // Spaces become '+' here, as in form encoding, not %20.
            return URLEncoder.encode(content, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Reached only when the charset is rejected, so callers must handle null.
        return null
    }

    fun getURLDecode(content: String): String? {
        try {
            return URLDecoder.decode(content, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return null
    }


}
