package com.rennonix.khushoo.device

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

/**
 * Share a file via the system share sheet. Writes the bytes to cacheDir/share/<unique>/<name> and shares
 * them through a FileProvider content:// URI, clearing stale sessions first.
 * Returns `shared` or `failed`.
 */
object ShareService {
    fun share(ctx: Context, data: ByteArray, name: String, mime: String): String {
        // Every call wipes all earlier sessions, so only the latest shared file survives.
        val dir = File(ctx.cacheDir, "share").apply { listFiles()?.forEach { it.deleteRecursively() } }
        // A random subdirectory keeps the given file name without clashing with others.
        val sess = File(dir, UUID.randomUUID().toString())
        return try {
            sess.mkdirs()
            val f = File(sess, name).apply { writeBytes(data) }
            val uri = FileProvider.getUriForFile(ctx, "com.rennonix.khushoo.share", f)
            val intent =
              Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant is also set on the chooser, so it reaches the app picked there.
            ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            "shared"
        } catch (_: Exception) {
            "failed"
        }
    }
}
