/*
 * Feeds the adhan code what the system delivers: alarms fired by the shadow AlarmManager at a
 * clock the test sets, playback service commands, and boot and time-change broadcasts. Each test
 * plans a fixed UTC day straight through AdhanCenter.schedule, moves Robolectric's clock, fires
 * the next armed alarm and checks notifications, started services, the next alarm and the names
 * collected from AppEvents. The order is fixed: set the clock, fire, then inspect, because the
 * receiver compares the firing time with the plan.
 */
package com.rennonix.khushoo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import com.rennonix.khushoo.adhan.AdhanCenter
import com.rennonix.khushoo.adhan.AdhanPlaybackService
import com.rennonix.khushoo.adhan.PrayerHorizon
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Instant

/** What the system delivers: due alarms, playback and its stop, and the broadcasts that re-plan. */
@RunWith(RobolectricTestRunner::class)
// The adhan code reads Robolectric's clock, so the day can pass in a test.
@Config(instrumentedPackages = ["com.rennonix.khushoo.adhan"])
class SystemJobsTest : AppDriver() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Event names pushed towards the page, collected through AppEvents.attach in day().
     */
    private val events = mutableListOf<String>()

    /**
     * Turns "HH:mm:ss" on the test day into epoch ms, e.g. "12:00:00" gives the dhuhr instant for
     * 720.
     */
    private fun at(time: String) = Instant.parse("2026-03-01T${time}Z").toEpochMilli()
    /**
     * Moves Robolectric's clock, which the adhan code reads because its package is instrumented.
     */
    private fun setClock(time: String) = SystemClock.setCurrentTimeMillis(at(time))

    /** Lets AlarmManager fire the next armed alarm at the current time. */
    private fun fireNext() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // waitFor { true } returns after one idle of the main looper, which runs the work the
        // receiver posted.
        waitFor("the receiver") { true }
    }

    /**
     * Plans through AdhanCenter directly, skipping the page bridge.
     */
    private fun schedule(times: String, modes: String) =
        AdhanCenter.schedule(app, PrayerHorizon.fromJson(JSONObject(horizon("2026-03-01", times, modes)))!!)

    @Before fun day() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppEvents.attach { name, _ -> events.add(name) }
        // 04:00 is before every time used, so nothing is already past when the plan is made.
        setClock("04:00:00")
    }

    @Test fun dueAlarmPlaysTheAdhanThenArmsTheNextAndTheRenewal() {
        // 720 and 900 minutes are 12:00 and 15:00; asr is silent, so it shows without playback.
        schedule("""{"dhuhr":720,"asr":900}""", """{"dhuhr":"adhan","asr":"silent"}""")
        setClock("12:00:01")
        fireNext()
        val play = shadowOf(app).nextStartedService
        assertEquals("madinah-adhan.m4a", play.getStringExtra("file"))
        // After dhuhr, the next armed alarm is asr at 15:00.
        assertEquals(at("15:00:00"), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Robolectric does not run started services by itself, so the play intent is delivered to
        // a built service.
        Robolectric.buildService(AdhanPlaybackService::class.java, play).create().startCommand(0, 1)
        waitFor("now playing") { events.takeIf { "adhan.nowPlaying" in it } }
        // A few seconds early still delivers Asr, and only once.
        setClock("14:59:57")
        fireNext()
        assertEquals("It\u2019s time for Asr — 3:00", notifications.getNotification(1002).extras.getString(Notification.EXTRA_TEXT))
        // The renewal is 30 minutes after the last prayer: 15:00 becomes 15:30.
        assertEquals(at("15:30:00"), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        setClock("15:30:00")
        fireNext()
        val renew = notifications.getNotification(9002)
        assertEquals(AdhanCenter.CHANNEL_QUIET, renew.channelId)
        // Nothing is armed after the renewal has fired.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun fireDueKeepsSoundForTheNewestPromptPrayerAndDropsStaleOnes() {
        // 300, 720, 1080 and 1081 minutes are 05:00, 12:00, 18:00 and 18:01.
        schedule("""{"fajr":300,"dhuhr":720,"maghrib":1080,"isha":1081}""",
            """{"fajr":"adhan","dhuhr":"adhan","maghrib":"adhan","isha":"adhan"}""")
        // Off all morning: fajr is hours late and dropped, dhuhr 5 minutes late shows without sound.
        setClock("12:05:00")
        fireNext()
        assertNull(notifications.getNotification(1000))
        assertEquals(AdhanCenter.CHANNEL_ADHAN, notifications.getNotification(1001).channelId)
        assertNull(shadowOf(app).nextStartedService)
        // Maghrib at 18:00 is the next alarm once the morning prayers are handled.
        assertEquals(at("18:00:00"), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Two prayers due together: only the newest one sounds.
        setClock("18:01:30")
        fireNext()
        assertEquals("isha", shadowOf(app).nextStartedService.getStringExtra("prayer"))
        assertTrue(notifications.getNotification(1003) != null)
        // The renewal is shown however late it comes.
        setClock("23:00:00")
        fireNext()
        assertTrue(notifications.getNotification(9002) != null)
    }

    @Test fun stopFromTheNotificationEndsPlayback() {
        val play = Intent(app, AdhanPlaybackService::class.java).setAction(AdhanPlaybackService.ACTION_PLAY)
            .putExtra("file", "madinah-adhan.m4a").putExtra("id", 1001).putExtra("title", "Dhuhr")
        val service = Robolectric.buildService(AdhanPlaybackService::class.java, play).create().startCommand(0, 1)
        val playing = notifications.getNotification(1001)
        assertEquals("Stop", playing.actions.single().title)
        // The Stop action's PendingIntent starts the service with the stop command.
        playing.actions.single().actionIntent.send()
        val stop = waitFor("the stop") { shadowOf(app).nextStartedService }
        // The stop intent goes to the same service instance as a second start (startId 2).
        service.withIntent(stop).startCommand(0, 2)
        // The playing notification stays but loses its actions once playback has stopped.
        assertNull(notifications.getNotification(1001).actions)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        waitFor("ended") { events.takeIf { "adhan.ended" in it } }
    }

    @Test fun bootAndTimeChangesReplanFromTheStore() {
        schedule("""{"dhuhr":720}""", """{"dhuhr":"adhan"}""")
        // The plan file is deleted so that its return shows the broadcast re-planned from the
        // stored horizon.
        val plan = File(app.filesDir, "adhan-plan.json").apply { delete() }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the re-plan") { plan.takeIf { it.exists() } }
        assertEquals(at("12:00:00"), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Boot re-plans quietly, while a time change also pushes adhan.refresh to the page.
        assertTrue("adhan.refresh" !in events)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        waitFor("the refresh") { events.takeIf { "adhan.refresh" in it } }
    }
}
