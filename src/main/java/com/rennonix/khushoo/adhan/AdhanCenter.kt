package com.rennonix.khushoo.adhan

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.rennonix.khushoo.AppEvents
import com.rennonix.khushoo.MainActivity
import com.rennonix.khushoo.R
import com.rennonix.khushoo.net.postJson
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * The Android side of the adhan: notification channels, remote flags, the
 * persisted horizon and plan, the single rolling alarm and the delivery of
 * due items. Planning itself is left to [AdhanPlanner].
 */
object AdhanCenter {

    private const val PREFS = "khushoo.adhan"
    const val CHANNEL_ADHAN = "adhan"
    const val CHANNEL_QUIET = "reminders"

    /** A prayer fires audibly only this close on the heels of its moment. */
    const val LATE_SOUND_MS = 2 * 60 * 1000L
    /** …and a due item is not shown at all after this (renewals excepted). */
    const val LATE_SHOW_MS = 10 * 60 * 1000L

    private const val REQ_NEXT = 1
    private const val REQ_TEST = 2

    data class Result(
        val scheduled: Int,
        /** One of "granted", "prompt", "denied"; only "granted" counts the plan as scheduled. */
        val permission: String,
        val until: Long?,
    )

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannels(
            listOf(
                // Both channels are silent; audible adhan goes through the playback service.
                NotificationChannel(CHANNEL_ADHAN, ctx.getString(R.string.channel_adhan), NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(null, null)
                    enableVibration(false)
                },
                NotificationChannel(CHANNEL_QUIET, ctx.getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_DEFAULT).apply {
                    setSound(null, null)
                },
            ),
        )
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun flags(ctx: Context): AdhanFlags =
        AdhanFlags.defaults.merging(prefs(ctx).getString("flags", null)?.let { try { JSONObject(it) } catch (e: Exception) { null } })

    /**
     * Ask the relay for flags at most twice a day, best-effort and offline-
     * safe: a failure keeps the last known flags. Returns true only if they
     * changed.
     */
    fun refreshFlags(ctx: Context): Boolean {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // 12 h = 43,200,000 ms. The stamp is saved before the request, so a failed or offline
        // attempt also waits the full 12 h.
        if (now - p.getLong("flags.checked", 0L) < 12 * 60 * 60_000L) return false
        p.edit().putLong("flags.checked", now).apply()
        val (status, body) = postJson("https://relay.example/flags", "{\"app\":\"khushoo\"}", 10_000)
        if (status != 200) return false
        // A body without a "flags" object leaves the stored flags untouched.
        val next = (try { JSONObject(body).optJSONObject("flags") } catch (e: Exception) { null }) ?: return false
        val before = flags(ctx)
        val after = AdhanFlags.defaults.merging(next)
        p.edit().putString("flags", JSONObject(after.values).toString()).apply()
        return after != before
    }

    /** Loaded once and cached. */
    @Volatile private var catalogCache: VoiceCatalog? = null
    fun catalog(ctx: Context): VoiceCatalog? {
        // Only a successful load is cached; a failed one is retried on the next call.
        catalogCache?.let { return it }
        return try {
            ctx.assets.open("voices/voices.json").use { VoiceCatalog.parse(it.readBytes().toString(Charsets.UTF_8)) }
                .also { catalogCache = it }
        } catch (e: Exception) {
            null
        }
    }

    private fun horizonFile(ctx: Context) = File(ctx.filesDir, "adhan-horizon.json")
    private fun planFile(ctx: Context) = File(ctx.filesDir, "adhan-plan.json")

    /** The last stored horizon, if any. */
    fun loadHorizon(ctx: Context): PrayerHorizon? =
        try { PrayerHorizon.fromJson(JSONObject(horizonFile(ctx).readText())) } catch (e: Exception) { null }

    /** Store [h] and schedule the whole plan. */
    @Synchronized
    fun schedule(ctx: Context, h: PrayerHorizon): Result {
        // A failed write is ignored; this call still plans from [h], but a later replanFromStore
        // would use the older horizon.
        try { horizonFile(ctx).writeText(h.toJson().toString()) } catch (e: Exception) { }
        return replan(ctx, h)
    }

    /** Re-plan from the persisted horizon, if there is one. */
    @Synchronized
    fun replanFromStore(ctx: Context): Result? =
        loadHorizon(ctx)?.let { replan(ctx, it) }

    private fun replan(ctx: Context, h: PrayerHorizon): Result {
        val plan = AdhanPlanner.plan(h, catalog(ctx), flags(ctx), nowMs = System.currentTimeMillis())
        // The plan must be written before setNextAlarm, which reads the file. If the write fails,
        // the alarm is armed from the previously stored plan.
        try { planFile(ctx).writeText(Planned.listToJson(plan)) } catch (e: Exception) { }
        val perm = permission(ctx)
        setNextAlarm(ctx)
        // The count is 0 unless permission is "granted". until is null when the plan is empty.
        return Result(if (perm == "granted") plan.size else 0, perm, plan.lastOrNull()?.fireAt)
    }

    /** The persisted plan, or an empty list if it cannot be read. */
    private fun loadPlan(ctx: Context): List<Planned> =
        try { Planned.listFromJson(planFile(ctx).readText()) } catch (e: Exception) { emptyList() }

    /**
     * The fixed request code plus FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent, so
     * arming replaces the previous alarm and cancel matches it. NEXT and TEST use different codes
     * so a test never displaces the planned alarm.
     */
    private fun alarmIntent(ctx: Context, action: String, req: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, req,
            Intent(ctx, AlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * All content intents share request code 0, so they resolve to one PendingIntent.
     */
    private fun openAppIntent(ctx: Context, req: Int = 0): PendingIntent =
        PendingIntent.getActivity(
            ctx, req,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun canExact(am: AlarmManager): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

    /** Arm the single alarm for the next planned item, or cancel it if there is none. */
    fun setNextAlarm(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val pi = alarmIntent(ctx, AlarmReceiver.ACTION_NEXT, REQ_NEXT)
        val now = System.currentTimeMillis()
        var fired = prefs(ctx).getLong("lastFired", 0L)
        // The clock moved backwards: a lastFired stamp in the future would hold
        // back every planned item, so rewind it to now. fireDue delivers items up to 5 s ahead,
        // so a stamp within that window is kept.
        if (fired > now + 5_000) {
            fired = now
            prefs(ctx).edit().putLong("lastFired", fired).apply()
        }
        // Takes the first match in stored order, past both lastFired and now, so nothing already
        // delivered or already past is armed again.
        val next = loadPlan(ctx).firstOrNull { it.fireAt > maxOf(fired, now) }
        // With permission not granted, nothing stays armed even if items remain.
        if (next == null || permission(ctx) != "granted") {
            am.cancel(pi)
            return
        }
        setAlarm(ctx, am, next.fireAt, pi, loud = next.kind == Planned.Kind.prayer)
    }

    private fun setAlarm(ctx: Context, am: AlarmManager, at: Long, pi: PendingIntent, loud: Boolean) {
        // Without exact-alarm access the alarm may fire late; fireDue's lateness limits then
        // decide what still plays or shows.
        if (!canExact(am)) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            return
        }
        if (loud) {
            // setAlarmClock fires through Doze and shows the alarm in the status bar.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at, openAppIntent(ctx)), pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    // ── firing ────────────────────────────────────────────────────────────

    /** Deliver everything that was due while the device was away. */
    @Synchronized
    fun fireDue(ctx: Context) {
        val p = prefs(ctx)
        val last = p.getLong("lastFired", 0L)
        val now = System.currentTimeMillis()
        // An item counts as due once it is within 5 s ahead, so an alarm firing slightly early
        // still delivers its own item. The lower bound skips anything already delivered.
        val due = loadPlan(ctx).filter { it.fireAt > last && it.fireAt <= now + 5_000 }
        // Advancing lastFired to the newest due item, not to now, keeps items between that moment
        // and now for the next call.
        if (due.isNotEmpty()) p.edit().putLong("lastFired", due.maxOf { it.fireAt }).apply()

        // Only the newest prayer still carries sound: a phone off overnight
        // must not wake for several prayers in a row.
        val soundPrayer = due.lastOrNull { it.kind == Planned.Kind.prayer }
        for (item in due) {
            val late = now - item.fireAt
            // Renewals are always shown however late they are; other items more than 10 minutes
            // past their moment are dropped silently.
            if (late > LATE_SHOW_MS && item.kind != Planned.Kind.renew) continue
            // Sound needs both: the newest due prayer, and no more than 2 minutes late.
            present(ctx, item, withSound = (item === soundPrayer && late <= LATE_SOUND_MS))
        }
        setNextAlarm(ctx)
    }

    /** Deliver the pending test stored by [scheduleTest]. */
    fun fireTest(ctx: Context) {
        val raw = prefs(ctx).getString("test", null) ?: return
        // Removed before parsing, so a stored test is attempted at most once, even if it cannot be
        // read.
        prefs(ctx).edit().remove("test").apply()
        val item = Planned.fromJson(JSONObject(raw)) ?: return
        // A test that lands too late is dropped.
        if (System.currentTimeMillis() - item.fireAt > LATE_SHOW_MS) return
        present(ctx, item, withSound = true)
    }

    private fun notificationId(item: Planned): Int = when (item.kind) {
        Planned.Kind.test -> 9001
        Planned.Kind.renew -> 9002
        else -> 1000 + (item.prayer?.ordinal ?: 0) + (if (item.kind == Planned.Kind.before) 10 else 0)
    }

    /**
     * Put [item] on the user's screen and — only when [withSound] — speak it.
     *
     * Sound plays through the foreground playback service only when the ringer
     * is in normal mode; otherwise, or if the service cannot start, a plain
     * notification is posted.
     */
    private fun present(ctx: Context, item: Planned, withSound: Boolean) {
        // An item without a mode is treated as silent and never plays sound.
        val mode = item.mode ?: AdhanMode.silent
        val prayer = item.prayer ?: Prayer.dhuhr

        var sound: String? = null
        if (withSound && mode.hasSound) {
            catalog(ctx)?.let { cat -> sound = cat.playFile(mode, prayer, item.voice, flags(ctx)) }
        }

        // In silent or vibrate mode the item falls through to a plain notification, and both
        // channels are silent.
        val audible = ctx.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_NORMAL
        if (sound != null && audible) {
            val svc = Intent(ctx, AdhanPlaybackService::class.java)
                .setAction(AdhanPlaybackService.ACTION_PLAY)
                .putExtra("file", sound)
                .putExtra("title", item.title)
                .putExtra("body", item.body)
                .putExtra("id", notificationId(item))
                .putExtra("prayer", prayer.name)
                .putExtra("mode", mode.name)
                .putExtra("voice", item.voice)
            try {
                // startForegroundService may throw if the OS refuses a service
                // from the background; fall back to a notification.
                ContextCompat.startForegroundService(ctx, svc)
                return
            } catch (e: Exception) { }
        }
        post(ctx, item)
    }

    /** Post a plain notification for [item]. */
    private fun post(ctx: Context, item: Planned) {
        val nm = NotificationManagerCompat.from(ctx)
        // With notifications switched off, nothing is shown for this item.
        if (!nm.areNotificationsEnabled()) return
        val loud = item.kind == Planned.Kind.prayer || item.kind == Planned.Kind.test
        val channel = if (loud) CHANNEL_ADHAN else CHANNEL_QUIET
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_khushoo)
            .setColor(ContextCompat.getColor(ctx, R.color.gold))
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setCategory(if (loud) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx))
            .build()
        try { nm.notify(notificationId(item), n) } catch (e: SecurityException) { /* permission revoked */ }
    }

    // ── permission ────────────────────────────────────────────────────────

    /** "granted" | "prompt" | "denied" — derived, never asked for. */
    fun permission(ctx: Context): String {
        // Below Android 13 there is no runtime notification permission; only the app-level switch
        // decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) "granted" else "denied"
        }
        val ok = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Permission held but notifications switched off in settings still reports "denied".
        if (ok) return if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) "granted" else "denied"
        // Once asked, only report "prompt" while the system may still show the request.
        if (!prefs(ctx).getBoolean("asked", false)) return "prompt"
        return if (AppEvents.mayAskAgain(Manifest.permission.POST_NOTIFICATIONS)) "prompt" else "denied"
    }

    fun markAsked(ctx: Context) {
        prefs(ctx).edit().putBoolean("asked", true).apply()
    }

    // ── testing ───────────────────────────────────────────────────────────

    data class TestResult(val scheduled: Boolean, val permission: String, val sound: String?)

    /**
     * Schedule a test alarm a minute from now and report the file it will
     * play, if any.
     */
    @Throws(JSONException::class)
    fun scheduleTest(ctx: Context, voice: String, mode: AdhanMode, language: AppLanguage): TestResult {
        val perm = permission(ctx)
        if (perm != "granted") return TestResult(false, perm, null)
        /**
         * A silent mode is tested as adhan so the test has something to play.
         */
        val m = if (mode.hasSound) mode else AdhanMode.adhan
        val f = flags(ctx)
        /**
         * Without a catalog the requested mode is used unchanged and no file is reported.
         */
        val eff = catalog(ctx)?.effectiveMode(m, Prayer.dhuhr, voice, f) ?: m
        val file = catalog(ctx)?.playFile(eff, Prayer.dhuhr, voice, f)
        val copy = AdhanCopy(language)
        val at = System.currentTimeMillis() + 60_000
        val item = Planned("test.adhan", Planned.Kind.test, Prayer.dhuhr, eff, at, copy.testTitle, copy.testBody, voice)
        prefs(ctx).edit().putString("test", item.toJson().toString()).apply()
        val am = ctx.getSystemService(AlarmManager::class.java)
        /**
         * loud = true uses setAlarmClock whenever exact alarms are allowed.
         */
        setAlarm(ctx, am, at, alarmIntent(ctx, AlarmReceiver.ACTION_TEST, REQ_TEST), loud = true)
        return TestResult(true, perm, file)
    }

    /**
     * Start playing an audition clip for [voice] and return what
     * [AdhanAudio.play] reports, or null when there is nothing to play.
     */
    fun preview(ctx: Context, voice: String, sound: String): Double? {
        val cat = catalog(ctx) ?: return null
        val f = flags(ctx)
        val file = when (sound) {
            "takbir" -> cat.playFile(AdhanMode.takbir, Prayer.dhuhr, voice, f)
            "adhan" -> cat.playFile(AdhanMode.adhan, Prayer.dhuhr, voice, f)
            "fajr" -> cat.playFile(AdhanMode.adhan, Prayer.fajr, voice, f)
            else -> VoiceCatalog.androidName(cat.tone)
        } ?: return null
        // Stops any earlier audition or playback first, so only one clip plays at a time.
        stopAudio(ctx)
        return AdhanAudio.play(ctx, file, requested = true) {
            AppEvents.emit("adhan.ended", JSONObject())
        }
    }

    /** Stop any audition and any running playback service. */
    fun stopAudio(ctx: Context) {
        AdhanAudio.stop()
        // The STOP action is sent only to a running service, so stopping never starts one.
        if (AdhanPlaybackService.running) {
            ctx.startService(Intent(ctx, AdhanPlaybackService::class.java).setAction(AdhanPlaybackService.ACTION_STOP))
        }
    }
}
