/*
 * Checks a typed server address and then posts the export bytes to it, so endpoint runs before
 * upload. An empty string parses with no scheme, and an http address fails the scheme test; both
 * end as IllegalArgumentException. upload makes one POST per call and reads the status only after
 * the body is written. Network errors reach the caller, and finally still disconnects.
 */
package com.wellelor

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** The address of the user's own server: only https:// with a host is taken, anything else throws. */
fun endpoint(text: String): URL {
    val uri = URI(text)
    require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()) { "Not an https address" }
    return uri.toURL()
}

/** Posts the export as JSON with the bearer token; the answer becomes the screen's message. */
fun upload(endpoint: URL, secret: String, bytes: ByteArray): String {
    val connection = endpoint.openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", "Bearer $secret")
        connection.outputStream.use { it.write(bytes) }
        val code = connection.responseCode
        return if (code in 200..299) "Выгрузка доставлена на сервер." else "Сервер не принял выгрузку: HTTP $code."
    } finally {
        connection.disconnect()
    }
}
