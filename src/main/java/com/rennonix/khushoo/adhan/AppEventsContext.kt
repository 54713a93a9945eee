/*
 * Holds a process-wide `Context` that starts null until something assigns it.
 */
package com.rennonix.khushoo.adhan

import android.content.Context

/**
 * A process-wide context holder for the app's singletons.
 *
 * `@Volatile` because it may be written and read from different threads.
 */
object AppEventsContext {
    @Volatile
    var app: Context? = null
}
