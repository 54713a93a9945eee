package com.rennonix.khushoo

import android.app.Application
import com.rennonix.khushoo.adhan.AdhanCenter
import com.rennonix.khushoo.adhan.AppEventsContext
import com.rennonix.khushoo.net.CrashReports
import com.rennonix.khushoo.net.TelemetryClient

// Process-scoped startup, run before any Activity exists: telemetry,
// crash capture and the notification channels are set up here.
class KhushooApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This is set before the clients below start. The platform URL connection stack uses it as
        // the default User-Agent.
        System.setProperty("http.agent", "Khushoo-Android/${BuildConfig.VERSION_NAME}")
        // This runs first because AdhanAudio.stop reaches the system audio service through
        // AppEventsContext.app.
        AppEventsContext.app = this
        TelemetryClient.start(this)
        CrashReports.start(this)
        AdhanCenter.createChannels(this)
    }
}
