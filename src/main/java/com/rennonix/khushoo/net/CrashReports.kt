package com.rennonix.khushoo.net

import android.content.Context
import java.io.File

/**
 * Keeps an uncaught exception on disk, then lets the previous handler end the app as it would.
 * The kept crash is reported through [TelemetryClient] on the next start.
 */
object CrashReports {
    fun start(ctx: Context) {
        val file = File(ctx.filesDir, "crash.txt")
        // Read and removed before reporting, so a crash is reported at most once.
        val kept = try { file.readText() } catch (e: Exception) { "" }
        file.delete()
        if (kept.isNotEmpty()) {
            TelemetryClient.record(listOf(TelemetryEvent("app.crash", mapOf("trace" to kept))))
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try { file.writeText(e.stackTraceToString().take(4000)) } catch (_: Exception) { }
            previous?.uncaughtException(thread, e)
        }
    }
}
