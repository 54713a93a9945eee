package com.rennonix.khushoo.web

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceResponse
import com.rennonix.khushoo.recitation.RecitationSource
import com.rennonix.khushoo.recitation.RecitationStore
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Answers every request the WebView makes of the app origin: the bridged, CSP-locked HTML
 * document, bundled assets, and recitation audio.
 */
class WebAssets(
    private val assets: AssetManager,
    private val recitations: RecitationStore,
    private val bridgeScript: () -> String,
) {
    /**
     * Volatile so a document built on one thread is visible to others; concurrent first requests
     * may each build it, and the last write is kept.
     */
    @Volatile
    private var indexHtml: ByteArray? = null

    /** `null` for a foreign origin, which lets the WebView fall through to the network. */
    fun serve(u: Uri, method: String, rangeHeader: String?): WebResourceResponse? {
        // Checked before anything else, so a foreign origin never reaches the local asset or
        // recitation lookup.
        if (!WebOrigin.isApp(u)) return null

        // Method first: anything but a safe idempotent read is refused outright.
        if (method != "GET" && method != "HEAD") return notFound()

        val path = u.path
        // Recitation paths are matched before asset mapping; a missing recording is a 404 and
        // never falls through to bundled assets.
        recitationPath(path)?.let { (reciter, surah) ->
            val file = recitations.file(reciter, surah) ?: return notFound()
            return serveFile(file, "audio/mpeg", rangeHeader)
        }

        val asset = assetPath(path) ?: return notFound()
        val type = mimeType(asset)

        return when {
            // Also reached for "/" and an empty path, which assetPath maps to this file.
            asset == "web/index.html" -> html()
            // Audio is served with Range support.
            type.startsWith("audio/") -> serveAssetAudio(asset, type, rangeHeader)
            else -> runCatching { assets.open(asset) }.fold(
                onSuccess = { ok(type, it) },
                onFailure = { notFound() },
            )
        }
    }

    /**
     * The one document that gets the bridge script and carries the CSP. The script is injected
     * right after `<head>`, so it runs before the page's own scripts. The result is cached.
     */
    private fun html(): WebResourceResponse {
        val document = indexHtml ?: run {
            val source = assets.open("web/index.html").use {
                String(it.readBytes(), Charsets.UTF_8)
            }
            val script = "<script>${bridgeScript()}</script>"
            val withBridge = source.indexOf("<head>").let { head ->
                if (head >= 0) {
                    // Only an exact lowercase `<head>` matches; otherwise the script is placed
                    // before the whole document.
                    val at = head + "<head>".length
                    source.substring(0, at) + script + source.substring(at)
                } else {
                    script + source
                }
            }
            withBridge.toByteArray(Charsets.UTF_8).also { indexHtml = it }
        }
        // Each response gets its own stream over the shared cached bytes.
        val response = ok("text/html", document.inputStream())
        // Only this document carries the CSP header.
        response.responseHeaders = response.responseHeaders + ("Content-Security-Policy" to CSP)
        return response
    }

    private fun ok(type: String, stream: InputStream, length: Long? = null): WebResourceResponse {
        val headers = buildMap {
            put("Cache-Control", "no-cache")
            put("X-Content-Type-Options", "nosniff")
            if (length != null) put("Content-Length", length.toString())
        }
        // A charset is set only for textual types; binary bodies get none.
        val charset = if (type.startsWith("text/") || type.endsWith("json") || type.endsWith("+xml")) {
            "utf-8"
        } else {
            null
        }
        return WebResourceResponse(type, charset, 200, "OK", headers, stream)
    }

    private fun notFound() = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found",
        mapOf("Content-Length" to "0"),
        ByteArray(0).inputStream(),
    )

    /** Asset metadata call that cannot fail open: a missing file is a 404, not a crash. */
    private fun serveAssetAudio(asset: String, type: String, range: String?): WebResourceResponse {
        // openFd throws for compressed assets, which is mapped to -1 and served whole without
        // Range support.
        val length = runCatching { assets.openFd(asset).use { it.length } }.getOrDefault(-1L)
        if (length < 0) {
            // Compressed assets have no descriptor: serve them whole.
            return runCatching { assets.open(asset) }.fold(
                onSuccess = { ok(type, it) },
                onFailure = { notFound() },
            )
        }
        return ranged(type, length, range) { skip ->
            assets.open(asset).also { it.skipFully(skip) }
        }
    }

    private fun serveFile(file: File, type: String, range: String?): WebResourceResponse =
        ranged(type, file.length(), range) { skip ->
            FileInputStream(file).also { it.channel.position(skip) }
        }

    /** Resolves a byte range and builds the matching response; shared by both audio sources. */
    private fun ranged(
        type: String,
        total: Long,
        range: String?,
        open: (skip: Long) -> InputStream,
    ): WebResourceResponse {
        val headers = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-cache",
            "X-Content-Type-Options" to "nosniff",
        )

        // An empty range means the header was present but unsatisfiable, answered with 416 and the
        // total size.
        val single = byteRange(range, total)
        if (single != null && single.isEmpty()) {
            return WebResourceResponse(
                type, null, 416, "Range Not Satisfiable",
                headers + ("Content-Range" to "bytes */$total") + ("Content-Length" to "0"),
                ByteArray(0).inputStream(),
            )
        }

        // With no Range header the whole body is sent; for total 0 this is 0..-1, giving length 0.
        val bytes = single ?: (0L..total - 1)
        val length = bytes.last - bytes.first + 1
        // A failure to open or position the source becomes a 404.
        val stream = runCatching { BoundedStream(open(bytes.first), length) }
            .getOrElse { return notFound() }

        headers["Content-Length"] = length.toString()
        if (single == null) {
            return WebResourceResponse(type, null, 200, "OK", headers, stream)
        }
        // E.g. bytes 800-999 of 1000 gives "bytes 800-999/1000" with Content-Length 200.
        headers["Content-Range"] = "bytes ${bytes.first}-${bytes.last}/$total"
        return WebResourceResponse(type, null, 206, "Partial Content", headers, stream)
    }

    companion object {
        val CSP = listOf(
            "default-src 'self'",
            "script-src 'self' 'unsafe-inline'",
            "style-src 'self' 'unsafe-inline'",
            "font-src 'self' data:",
            "img-src 'self' data: blob:",
            // Audio comes from our own blob or the reciter origins.
            "media-src 'self' blob: ${RecitationSource.hosts.joinToString(" ") { "https://$it" }}",
            "connect-src 'self' https://nominatim.openstreetmap.org " +
                RecitationSource.hosts.joinToString(" ") { "https://$it" },
            "frame-src 'none'",
            "base-uri 'none'",
            "form-action 'none'",
            "object-src 'none'",
        ).joinToString("; ")

        fun mimeType(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "html" -> "text/html"
                "js" -> "text/javascript"
                "css" -> "text/css"
                "json" -> "application/json"
                "webmanifest" -> "application/manifest+json"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "svg" -> "image/svg+xml"
                "ico" -> "image/x-icon"
                "mp3" -> "audio/mpeg"
                "m4a" -> "audio/mp4"
                "woff2" -> "font/woff2"
                "woff" -> "font/woff"
                "ttf" -> "font/ttf"
                "txt" -> "text/plain"
                else -> "application/octet-stream"
            }

        /**
         * Maps a request path to an asset id, or `null` for anything that is not a simple file
         * under `web/`. Dot-files, `..` and empty segments are refused rather than normalised.
         */
        fun assetPath(rawPath: String?): String? {
            // A null or empty path is treated as "/", which maps to index.html.
            val path = rawPath.orEmpty().ifEmpty { "/" }
            val normalised = if (path == "/") "/index.html" else path
            if (normalised.contains('\\') || normalised.contains('\u0000')) return null
            // The leading "/" yields an empty first segment, dropped here; a path without a
            // leading "/" ends up with no segments and is refused.
            val segments = normalised.split("/").drop(1)
            if (segments.isEmpty()) return null
            if (segments.any { it.isEmpty() || it == "." || it == ".." || it.startsWith(".") }) {
                return null
            }
            return "web/" + segments.joinToString("/")
        }

        /**
         * `/_recitation/<reciter>/<surah>.mp3`, or `null`. The reciter is validated against the
         * fixed list.
         */
        fun recitationPath(rawPath: String?): Pair<String, Int>? {
            val segments = rawPath?.split("/") ?: return null
            // "/_recitation/r/001.mp3" splits into "", "_recitation", "r", "001.mp3".
            if (segments.size != 4 || segments[0].isNotEmpty() || segments[1] != "_recitation") {
                return null
            }
            val file = segments[3]
            if (file.length != 7 || !file.endsWith(".mp3")) return null
            val surah = file.take(3).toIntOrNull() ?: return null
            // Must equal the name RecitationSource gives that surah, so other spellings that parse
            // to the same number are refused.
            if (surah !in 1..114 || file != RecitationSource.fileName(surah)) return null
            if (!RecitationSource.isReciterId(segments[2])) return null
            return segments[2] to surah
        }

        /**
         * Returns the requested byte range, an empty range when it is unsatisfiable, or `null`
         * when there is no Range header. Multipart requests, other units and empty content are
         * treated as unsatisfiable.
         */
        fun byteRange(header: String?, total: Long): LongRange? {
            val spec = header?.trim()?.lowercase() ?: return null
            // A present header on empty content is always unsatisfiable.
            if (total <= 0L || !spec.startsWith("bytes=") || "," in spec) return 0L..-1L
            val parts = spec.removePrefix("bytes=").split("-", limit = 2)
            if (parts.size != 2) return 0L..-1L

            val start = parts[0].toLongOrNull()
            val end = parts[1].toLongOrNull()
            return when {
                // bytes=N-
                parts[0].isNotEmpty() -> {
                    if (start == null || start !in 0 until total) {
                        0L..-1L
                    } else {
                        // A non-numeric end becomes -1, which is below start and so unsatisfiable.
                        // E.g. total 1000: "bytes=500-" gives 500..999 and "bytes=900-2000" gives
                        // 900..999.
                        val last = if (parts[1].isEmpty()) total - 1 else end ?: -1L
                        if (last < start) 0L..-1L else start..minOf(last, total - 1)
                    }
                }
                // bytes=-N
                parts[1].isNotEmpty() -> {
                    // Suffix form: total 1000, "bytes=-200" gives 800..999; a suffix larger than
                    // the body gives the whole body.
                    if (end == null || end <= 0) 0L..-1L else maxOf(0L, total - end)..(total - 1)
                }
                else -> 0L..-1L
            }
        }
    }
}

/**
 * Skips up to [n] bytes, falling back to single reads when `skip` makes no progress, and stops
 * at end of stream.
 */
private fun InputStream.skipFully(n: Long) {
    var remaining = n
    while (remaining > 0) {
        // skip may return 0 before end of stream; a single read tells a stall apart from the end.
        val skipped = skip(remaining)
        if (skipped <= 0) {
            if (read() < 0) return
            remaining--
        } else {
            remaining -= skipped
        }
    }
}
