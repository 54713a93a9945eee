/*
 * Keeps downloaded surah audio in a Recitation folder, with one subfolder per reciter, and can
 * list, remove and measure it. save fetches one surah over HTTP into a temp file the caller
 * supplies, then hands it to keep. keep checks the size and the MP3 header before moving the file
 * into place, and can also be called directly on a temp file. Reciter IDs and surah numbers are
 * checked through RecitationSource before any path is built, and file names come from
 * RecitationSource.fileName.
 */
package com.rennonix.khushoo.recitation

import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * Offline recitation files, kept on device.
 *
 * Files are validated structurally (MP3 magic bytes) before being accepted — a
 * mislabeled error page can never become "downloaded".
 */
class RecitationStore(base: File) {
    val root = File(base, "Recitation")

    /**
     * Returns null for an unknown reciter, for a surah outside 1..114, or when the path is not an
     * existing regular file.
     */
    fun file(reciter: String, surah: Int): File? {
        if (!RecitationSource.isReciterId(reciter) || surah !in 1..114) return null
        val f = File(File(root, reciter), RecitationSource.fileName(surah))
        return if (f.isFile) f else null
    }

    /**
     * Returns the sorted surah numbers found, plus their total size in bytes; a missing or
     * unreadable folder gives an empty list and 0.
     */
    fun list(reciter: String): Pair<List<Int>, Long> {
        if (!RecitationSource.isReciterId(reciter)) return emptyList<Int>() to 0L
        val dir = File(root, reciter)
        val names = dir.list() ?: return emptyList<Int>() to 0L
        var bytes = 0L
        val surahs = names
            .filter { it.length == 7 && it.endsWith(".mp3") }
            .mapNotNull { name ->
                val n = name.take(3).toIntOrNull() ?: return@mapNotNull null
                if (n !in 1..114 || name != RecitationSource.fileName(n))
                    return@mapNotNull null
                bytes += File(dir, name).length()
                n
            }
            .sorted()
        return surahs to bytes
    }

    fun drop(reciter: String) {
        if (!RecitationSource.isReciterId(reciter)) return
        File(root, reciter).deleteRecursively()
    }

    /**
     * Measures free space on the volume that holds root's parent; any failure, including a missing
     * parent, reports 0.
     */
    fun freeBytes(): Long =
        try {
            StatFs(root.parentFile!!.path).availableBytes
        } catch (_: Exception) {
            0L
        }

    /** Download one surah. Returns bytes kept (0 = already there). Temp is deleted on failure. */
    fun save(reciter: String, surah: Int, url: String, temp: File): Long {
        // The checks run in order: the URL must be allowed, the surah must not already be stored,
        // and only then is the network used.
        require(RecitationSource.isAllowed(url, reciter, surah)) { "refused" }
        if (file(reciter, surah) != null) return 0L
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            conn.instanceFollowRedirects = false
            if (conn.responseCode != 200) throw IllegalStateException("http")
            val type = conn.contentType?.lowercase()?.substringBefore(';')?.trim()
            if (type != null &&
                !type.startsWith("audio/") &&
                type != "application/octet-stream" &&
                type != "binary/octet-stream"
            ) throw IllegalStateException("notAudio")
            // The content length is -1 when unknown, which passes here; the loop below still
            // enforces the limit while streaming.
            if (conn.contentLengthLong > MAX_BYTES) throw IllegalStateException("tooLarge")
            temp.parentFile?.mkdirs()
            var copied = 0L
            conn.inputStream.use { input ->
                FileOutputStream(temp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        copied += n
                        if (copied > MAX_BYTES) throw IllegalStateException("tooLarge")
                        out.write(buf, 0, n)
                    }
                }
            }
        } catch (e: Exception) {
            // Deletes the partial temp file and rethrows, so callers see the original failure.
            temp.delete()
            throw e
        } finally {
            conn.disconnect()
        }
        return keep(temp, reciter, surah)
    }

    /**
     * Validate one downloaded temp file and adopt it as the surah's audio (renamed into
     * place, or copied across filesystems). The temp is always deleted.
     */
    fun keep(temp: File, reciter: String, surah: Int): Long {
        return try {
            val size = temp.length()
            if (size > MAX_BYTES) throw IllegalStateException("tooLarge")
            // The size is read before the move, so the count returned is the temp file's length.
            if (size < MIN_BYTES || !looksLikeMp3(temp))
                throw IllegalStateException("notAudio")
            val dir = File(root, reciter).also { it.mkdirs() }
            val target = File(dir, RecitationSource.fileName(surah))
            // Clears any existing target so the rename can succeed; if renaming still fails, for
            // instance across filesystems, the bytes are copied instead.
            target.delete()
            if (!temp.renameTo(target)) temp.copyTo(target, overwrite = true)
            size
        } finally {
            temp.delete()
        }
    }

    companion object {
        /**
         * 400 MiB, which is 419,430,400 bytes.
         */
        const val MAX_BYTES = 400L * 1024 * 1024
        const val MIN_BYTES = 1024L

        /** True for an ID3 tag or an MPEG frame sync at the start of the file. */
        fun looksLikeMp3(f: File): Boolean =
            try {
                RandomAccessFile(f, "r").use { s ->
                    val b = ByteArray(3)
                    // Fewer than three bytes cannot hold either marker.
                    if (s.read(b) != 3) return false
                    val id3 = b[0] == 'I'.code.toByte() && b[1] == 'D'.code.toByte()
                        && b[2] == '3'.code.toByte()
                    // Frame sync means all eight bits of the first byte and the top three bits of
                    // the second are set; for example, FF FB passes because FB and E0 gives E0.
                    val frame = (b[0].toInt() and 0xFF) == 0xFF &&
                        (b[1].toInt() and 0xE0) == 0xE0
                    id3 || frame
                }
            } catch (_: Exception) {
                false
            }
    }
}
