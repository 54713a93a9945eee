/*
 * Drives each page request end to end: a test posts JSON through AppDriver into MainActivity's
 * bridge, runs the main looper until the reply with the same id arrives, then checks what the
 * reply should have left in Robolectric's shadows, such as armed alarms, started activities and
 * services, the vibrator, sensor listeners and files. Requests that raise a permission dialog are
 * posted without waiting, the dialog is answered through onRequestPermissionsResult, and only then
 * is the reply collected by its id. The telemetry test waits for its own nanoTime mark to show up
 * in the shared target/stubs/telemetry.jsonl file.
 */
package com.rennonix.khushoo

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Vibrator
import android.provider.Settings
import com.rennonix.khushoo.adhan.AdhanCenter
import com.rennonix.khushoo.adhan.AdhanPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64

/** The jobs the page asks for, each through MainActivity's Bridge. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest : AppDriver() {
    /**
     * Tomorrow in UTC keeps every horizon day in the future whenever the suite runs; because
     * horizons use tz UTC, a time of 720 minutes means noon tomorrow.
     */
    private val tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).toString()
    /**
     * A getter, so each read resolves the shadow AlarmManager of the current test's application.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Only the notification permission is granted; tests that skip this see "prompt" instead of
     * "granted".
     */
    private fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun readyReportsTheAppAndRefreshesTheFlags() {
        // Stored flags hide the flagged voice; the relay's flags turn it back on and re-plan.
        app.getSharedPreferences("khushoo.adhan", 0).edit().putString("flags", """{"adhan_voice_madinah":false}""").commit()
        // The horizon is stored before app.ready, so the re-plan that the refreshed flags trigger
        // has something to plan.
        File(app.filesDir, "adhan-horizon.json").writeText(horizon(tomorrow, """{"dhuhr":720}""", """{"dhuhr":"adhan"}"""))
        val ready = call("app.ready")
        assertEquals("1.0.5", ready.getString("version"))
        assertEquals("2", ready.getString("build"))
        val voices = ready.getJSONArray("voices")
        assertEquals(1, voices.length())
        // Only "plain" is listed because the stored flags still hide madinah when ready is
        // answered; the relay's flags arrive only after the reply.
        assertEquals("plain", voices.getJSONObject(0).getString("id"))
        assertTrue(ready.getString("credits").isNotEmpty())
        assertEquals("prompt", ready.getString("permission"))
        // takeIf { it } turns false into null, so waitFor keeps polling until the flag reads true.
        waitFor("the relay's flags") { AdhanCenter.flags(app).isOn("adhan_voice_madinah").takeIf { it } }
        // Completion is seen through the plan file, not through a reply, because the re-plan runs
        // after app.ready has already answered.
        waitFor("the re-plan") { File(app.filesDir, "adhan-plan.json").takeIf { it.exists() } }
    }

    @Test fun scheduleStoresPlansAndArmsTheNextAlarm() {
        grantNotifications()
        // Fajr is "off", so only dhuhr and the renewal are planned.
        val r = call("adhan.schedule", horizon(tomorrow, """{"fajr":300,"dhuhr":720}""", """{"fajr":"off","dhuhr":"adhan"}"""))
        val dhuhr = LocalDate.parse(tomorrow).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        assertEquals(2, r.getInt("scheduled")) // dhuhr and the renewal
        assertEquals("granted", r.getString("permission"))
        // until is the renewal time, 30 minutes after the last prayer: noon plus 30 × 60 000 ms
        // gives 12:30 tomorrow.
        assertEquals((dhuhr + 30 * 60_000).toDouble(), r.getDouble("until"), 0.0)
        // The earliest alarm is armed, so dhuhr comes before the renewal.
        assertEquals(dhuhr, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertNotNull(AdhanCenter.loadHorizon(app))
    }

    @Test fun permissionIsReportedAskedForAndReplansOnGrant() {
        assertEquals("prompt", call("adhan.status").getString("permission"))
        // post rather than call: the reply comes only after the dialog is answered, so call would
        // poll until waitFor gives up.
        val id = post("adhan.permission")
        val asked = waitFor("the permission dialog") { shadowOf(activity).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Granting comes before the result is delivered so that the bridge's recheck sees the
        // permission as held.
        grantNotifications()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals("granted", answer(id).getString("permission"))
        // Once notifications are granted, the app goes on to ask for the battery-optimisation
        // exemption.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun previewPlaysTheClipAndStopPushesEnded() {
        call("app.ready")
        val preview = call("adhan.preview", """{"voice":"madinah","sound":"fajr"}""")
        assertTrue(preview.getBoolean("ok"))
        // The 3.0 s comes from the MediaInfo provider set in AppDriver, which reports 3000 ms for
        // every sound.
        assertEquals(3.0, preview.getDouble("duration"), 0.0)
        assertTrue(call("adhan.stop").getBoolean("ok"))
        assertNotNull(event("adhan.ended"))
    }

    @Test fun testAlarmFiresAMinuteAheadThroughTheReceiver() {
        grantNotifications()
        val r = call("adhan.test", """{"voice":"plain","mode":"adhan","lang":"en"}""")
        assertEquals("plain-takbir.m4a", r.getString("sound")) // adhan falls back to the voice's takbir
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The test alarm is set one minute ahead; the 50–60 s window allows for time spent before
        // this line.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 50_000..60_000)
        // Firing goes through the app's receiver, which is expected to start the playback service
        // with the resolved file.
        alarms.fireAlarm(alarm)
        val play = waitFor("the playback service") { shadowOf(app).nextStartedService }
        assertEquals(AdhanPlaybackService.ACTION_PLAY, play.action)
        assertEquals("plain-takbir.m4a", play.getStringExtra("file"))
    }

    @Test fun shareImageHandsTheFileToTheChooser() {
        // Three bytes are enough: the bridge only has to decode and store them.
        val data = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        assertEquals("shared", call("share.image", """{"mime":"image/png","data":"$data","name":"qibla card"}""").getString("result"))
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content://com.rennonix.khushoo.share", uri.toString().substringBefore("/share/"))
        // The name "qibla card" is stored without its space, and the .png extension follows the
        // given mime type.
        assertTrue(uri.toString().endsWith("/qiblacard.png"))
    }

    @Test fun hapticVibratesTheNamedEffect() {
        call("haptic", """{"style":"success"}""")
        // Only checks that some vibration happened, not its pattern.
        assertNotNull(shadowOf(app.getSystemService(Vibrator::class.java)).vibrationAttributesFromLastVibration)
    }

    @Test fun locationAsksOnceThenAnswersTheFix() {
        assertEquals("prompt", call("geo.status").getString("state"))
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val id = post("geo.current")
        val asked = waitFor("the location dialog") { shadowOf(activity).lastRequestedPermission }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is simulated before the dialog result, so the location request has a fix to
        // answer with as soon as permission is granted.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 21.42; longitude = 39.83; time = System.currentTimeMillis()
        })
        // One grant result for each of the two requested permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertEquals(21.42, answer(id).getDouble("lat"), 1e-9)
        // The activity remembers that it asked, so a later request does not raise the dialog
        // again.
        assertTrue(activity.askedLocation())
    }

    @Test fun compassPushesHeadingsUntilStopped() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        call("app.ready")
        assertEquals("live", call("compass.start").getString("state"))
        // A quarter turn about the vertical axis: azimuth -90°, reported as 270.
        val half = Math.toRadians(45.0)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build())
        assertEquals(270.0, event("compass").getDouble("deg"), 0.5)
        call("compass.stop")
        // hasListener(null) is false only when no listener remains registered with the shadow
        // sensor manager.
        assertFalse(shadowOf(sensors).hasListener(null))
    }

    @Test fun themeColoursTheSystemBars() {
        call("ui.theme", """{"mode":"dark"}""")
        assertEquals(app.getColor(R.color.night), activity.window.statusBarColor)
        call("ui.theme", """{"mode":"light"}""")
        assertEquals(app.getColor(R.color.day), activity.window.navigationBarColor)
    }

    @Test fun openSettingsShowsTheAppsDetails() {
        call("open.settings")
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.action)
        assertEquals("package:com.rennonix.khushoo", shown.dataString)
    }

    @Test fun feedbackReachesTheRelayAndItsAnswerComesBack() {
        // The relay's reply is passed back with its status and JSON body.
        val r = call("feedback.post", """{"path":"/ticket","body":{"text":"salaam"}}""")
        assertEquals(200, r.getInt("status"))
        val id = r.getJSONObject("body").getString("id")
        // The id from the first reply reads the same ticket back, so the text proves that the
        // round trip reached the relay.
        val tickets = call("feedback.post", """{"path":"/tickets","body":{"ids":["$id"]}}""")
        assertEquals("salaam", tickets.getJSONObject("body").getJSONArray("tickets").getJSONObject(0).getJSONObject("ticket").getString("text"))
    }

    @Test fun recitationsDownloadListAndDrop() {
        val url = "https://downloads.app.example/recitations/reciter-a/001.mp3"
        val saved = call("recitation.save", """{"reciter":"reciter-a","surah":1,"url":"$url"}""")
        // A saved file of at least 1024 bytes shows that a real body was written.
        assertTrue(saved.getLong("bytes") >= 1024)
        val listed = call("recitation.list", """{"reciter":"reciter-a"}""")
        assertEquals("[1]", listed.getJSONArray("surahs").toString())
        // With a single surah saved, the listed total equals that file's size.
        assertEquals(saved.getLong("bytes"), listed.getLong("bytes"))
        assertTrue(call("recitation.room").has("free"))
        call("recitation.drop", """{"reciter":"reciter-a"}""")
        assertEquals("[]", call("recitation.list", """{"reciter":"reciter-a"}""").getJSONArray("surahs").toString())
    }

    @Test fun usageBeaconsReachTheTelemetryServer() {
        val mark = "tab.${System.nanoTime()}"
        // "Bad Name" fails TelemetryEvent.fromPage's name rule (uppercase and a space), yet the
        // report still answers ok; only the valid beacon is looked for in the batch file.
        assertTrue(call("tel.report", """{"events":[{"name":"$mark","props":{"tab":"qibla"}},{"name":"Bad Name"}]}""").getBoolean("ok"))
        val batches = File("target/stubs/telemetry.jsonl")
        waitFor("the batch") { batches.takeIf { it.exists() }?.readText()?.takeIf { mark in it } }
    }
}
