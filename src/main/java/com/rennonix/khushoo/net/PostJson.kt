package com.rennonix.khushoo.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs a JSON body and returns the HTTP status with the reply's text. It never throws: any
 * failure (offline, unknown host, a timeout) gives status -1 and an empty body.
 */
fun postJson(url: String, body: String, timeoutMs: Int): Pair<Int, String> {
    val c = try { URL(url).openConnection() as HttpURLConnection } catch (e: Exception) { return -1 to "" }
    return try {
        c.requestMethod = "POST"
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        // A redirect is answered with its own 3xx status and never followed.
        c.instanceFollowRedirects = false
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val status = c.responseCode
        // Error statuses carry their text on the error stream, which may be absent.
        val text = (if (status < 400) c.inputStream else c.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        status to text
    } catch (e: Exception) {
        -1 to ""
    } finally {
        c.disconnect()
    }
}
