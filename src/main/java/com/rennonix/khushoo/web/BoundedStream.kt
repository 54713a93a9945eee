/*
 * Wraps a stream so that readers reach end of stream after a fixed number of bytes; limit counts
 * down as bytes are returned.
 */
package com.rennonix.khushoo.web

import java.io.InputStream

/** Stops reading from [inner] once [limit] bytes have been read. */
internal class BoundedStream(
    private val inner: InputStream,
    private var limit: Long,
) : InputStream() {
    override fun read(): Int {
        if (limit <= 0) return -1
        val b = inner.read()
        if (b >= 0) limit--
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (limit <= 0) return -1
        // Each request is clamped to what remains: with limit 10, a read of 8192 asks the inner
        // stream for at most 10.
        val n = inner.read(b, off, minOf(len.toLong(), limit).toInt())
        if (n > 0) limit -= n
        return n
    }

    override fun available(): Int = minOf(inner.available().toLong(), limit).toInt()

    override fun close() = inner.close()
}
