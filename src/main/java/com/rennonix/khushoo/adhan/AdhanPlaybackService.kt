/*
 * Plays one adhan as a foreground media service whose notification lives and dies with the sound.
 * A PLAY intent carries the file, notification id, texts, prayer, mode and voice. `start` promotes
 * the service to foreground, starts audio through `AdhanAudio`, and emits "adhan.nowPlaying".
 * Every ending funnels into `finish`: a STOP intent, the notification's Stop action or swipe, the
 * audio's completion callback, and failed starts. `finish` leaves foreground, swaps in a plain
 * notification, emits "adhan.ended" only after real playback, and stops the service. The shared
 * `running` flag decides which of these steps apply.
 */
package com.rennonix.khushoo.adhan

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.rennonix.khushoo.AppEvents
import com.rennonix.khushoo.MainActivity
import com.rennonix.khushoo.R
import org.json.JSONObject

/**
 * Foreground service that plays an adhan behind its own notification, so the
 * sound and the notification share one lifetime. Every exit goes through
 * [finish].
 */
class AdhanPlaybackService : Service() {

    companion object {
        /**
         * Intent actions this service accepts, used both by callers and by the notification's own
         * Stop intent.
         */
        const val ACTION_PLAY = "com.rennonix.khushoo.adhan.PLAY"
        const val ACTION_STOP = "com.rennonix.khushoo.adhan.STOP"

        /** Whether playback is in progress; read from other threads. */
        @Volatile
        var running = false
    }

    /**
     * Set from the PLAY intent and reused by `finish`, so the replacement notification overwrites
     * the playing one instead of adding a second.
     */
    private var notificationId = 1000
    private var title = ""
    private var body = ""

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Any intent other than PLAY, including a null one, ends the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> start(intent)
            ACTION_STOP -> finish(stopSound = true)
            else -> finish(stopSound = true)
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // A missing file ends the service while `running` is still false, so no notification is
        // posted and no ended event fires.
        val file = intent.getStringExtra("file") ?: run {
            finish(stopSound = true)
            return
        }
        notificationId = intent.getIntExtra("id", 1000)
        title = intent.getStringExtra("title") ?: ""
        body = intent.getStringExtra("body") ?: ""

        // The media-playback foreground type exists from API 29. Older versions pass 0.
        val fgType = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
        try {
            // Foreground must be entered before playback starts. If it throws, the service stops
            // without touching `running` or the audio.
            ServiceCompat.startForeground(this, notificationId, notification(playing = true), fgType)
        } catch (e: Exception) {
            // Foreground start refused: nothing plays.
            stopSelf()
            return
        }
        // This flag is set only after foreground succeeded. `finish` relies on it to decide
        // whether to replace the notification and emit "adhan.ended".
        running = true
        // Nothing to play: swap in the plain notification right away, with no ended event.
        val p = AdhanAudio.play(this, file, false) { finish(stopSound = false) }
        if (p == null) {
            running = false
            try { NotificationManagerCompat.from(this).notify(notificationId, notification(playing = false)) } catch (_: SecurityException) { }
            finish(stopSound = false)
            return
        }

        // Tell the app what is playing now.
        val prayer = Prayer.of(intent.getStringExtra("prayer")) ?: Prayer.dhuhr
        val mode = AdhanMode.of(intent.getStringExtra("mode")) ?: AdhanMode.adhan
        val voice = intent.getStringExtra("voice") ?: ""
        val catalog = AdhanCenter.catalog(this)
        val flags = AdhanCenter.flags(this)
        // A full adhan reports the heard name; other modes report the voice's name.
        val voiceName = when (mode) {
            // With a null catalog, either branch yields null, and both name fields are sent as
            // empty strings.
            AdhanMode.adhan -> catalog?.heardName(prayer, voice, flags)
            else -> catalog?.voice(voice, flags)?.name
        }
        AppEvents.emit(
            "adhan.nowPlaying", JSONObject()
                .put("prayer", prayer.name).put("mode", mode.name)
                .put("voiceAr", voiceName?.ar ?: "").put("voiceEn", voiceName?.en ?: ""),
        )
    }

    /**
     * The check looks for characters in the Unicode Arabic block U+0600–U+06FF in the title. It
     * picks the Stop label's language.
     */
    private fun isArabic(): Boolean = title.any { it.code in 0x600..0x6FF }

    private fun notification(playing: Boolean): Notification {
        // Tapping brings the main activity to front. Request code 0 keeps this PendingIntent
        // distinct from the Stop one, which uses code 1.
        val tap = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The channel must already exist for the notification to show on API 26 and later.
        val b = NotificationCompat.Builder(this, AdhanCenter.CHANNEL_ADHAN)
            .setSmallIcon(R.drawable.ic_stat_khushoo).setColor(ContextCompat.getColor(this, R.color.gold))
            .setContentTitle(title).setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tap).setAutoCancel(!playing).setOngoing(false)
        // Only the playing notification gets Stop, delete-to-stop and immediate display. The
        // finished version auto-cancels on tap instead.
        if (playing) {
            val stop = PendingIntent.getService(
                this,
                1,
                Intent(this, AdhanPlaybackService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            b.addAction(0, if (isArabic()) "إيقاف" else "Stop", stop)
            b.setDeleteIntent(stop) // swipe-dismissing the playing notification stops the sound
            b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return b.build()
    }

    /**
     * The one way out: optionally stop the sound, leave foreground, and after a
     * real playback replace the notification and tell the app it ended.
     */
    private fun finish(stopSound: Boolean) {
        // `stopSound` is false when the audio ended or never started on its own, so the completion
        // path does not call back into the player.
        if (stopSound) AdhanAudio.stop(false)
        // The flag is read and cleared before anything else. A second `finish` call therefore
        // skips the notification swap and the ended event.
        val wasRunning = running
        running = false
        // DETACH leaves the playing notification visible after foreground ends, so the `notify`
        // below can replace it under the same id.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        if (wasRunning) {
            // Swap the playing notification for a plain one without the Stop action.
            try {
                NotificationManagerCompat.from(this).notify(notificationId, notification(playing = false))
            } catch (_: SecurityException) {
                // Notification permission missing: nothing to show.
            }
            // This is sent only when playback had really begun, so it pairs with an earlier
            // "adhan.nowPlaying".
            AppEvents.emit("adhan.ended", JSONObject())
        }
        // This runs on every path, including after the failed and empty-file starts, so the
        // service never lingers.
        stopSelf()
    }

    override fun onDestroy() {
        // If the service is destroyed without passing through `finish`, the audio is stopped here
        // and the flag is cleared.
        if (running) { // never leave the sound running
            running = false
            AdhanAudio.stop(false)
        }
        super.onDestroy()
    }
}
