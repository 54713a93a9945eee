/*
 * Checks the pure adhan planning code against one fixed day in UTC: how prayer minutes become
 * instants, with isha wrapped past midnight, which planned entries survive the current time, lead
 * reminders and the per-prayer modes, and the trailing renewal. It also covers flag merging,
 * strict day parsing and JSON round trips of planned entries and horizons, including the malformed
 * input these must reject. h builds a one-day horizon from a map of minutes, and at converts
 * minutes into epoch ms on that day.
 */
package com.rennonix.khushoo.adhan

import com.rennonix.khushoo.adhan.Prayer.*
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdhanPlannerTest {
    private val day = LocalDay(2024, 3, 10)
    private val d0 = day.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    /**
     * Minutes from that day's UTC midnight, so at(720) is noon.
     */
    private fun at(minute: Int) = d0 + minute * 60_000L
    private val allAdhan = Prayer.entries.associateWith { AdhanMode.adhan }

    private fun h(
        times: Map<Prayer, Int>, modes: Map<Prayer, AdhanMode> = allAdhan,
        before: BeforePrayer = BeforePrayer.OFF, tz: String = "UTC",
    ) = PrayerHorizon(tz, AppLanguage.en, AdhanSettings("v1", modes, before), listOf(PrayerDay(day, times)))

    private fun plan(h: PrayerHorizon, now: Long = at(0), catalog: VoiceCatalog? = null) =
        AdhanPlanner.plan(h, catalog, nowMs = now)

    @Test fun instantsAndIshaAfterMidnight() {
        val wrapped = AdhanPlanner.instants(h(mapOf(isha to 30, maghrib to 1110)))
        // Isha at 30 comes before maghrib at 1110, so it moves to the next day: 30 + 1440 = 1470.
        assertEquals(listOf(AdhanPlanner.Instant(maghrib, day, at(1110)), AdhanPlanner.Instant(isha, day, at(1470))), wrapped)
        // On its own, isha at 30 is not moved.
        assertEquals(at(30), AdhanPlanner.instants(h(mapOf(isha to 30))).single().epochMs)
        // The id keeps the prayer's day, not the day it lands on after wrapping.
        assertEquals("adhan.20240310.isha", plan(h(mapOf(isha to 30, maghrib to 1110)))[1].id)
        // A minute of 1440 is not accepted, so dhuhr is dropped.
        assertEquals(listOf(fajr), AdhanPlanner.instants(h(mapOf(fajr to 300, dhuhr to 1440))).map { it.prayer })
        // An unknown time zone yields an empty plan, not an error.
        assertTrue(plan(h(mapOf(fajr to 300), tz = "Nowhere/City")).isEmpty())
    }

    @Test fun pastLeadsAndRenewal() {
        val times = mapOf(fajr to 300, dhuhr to 720)
        // An entry due exactly at now is treated as past, so fajr at 300 is skipped.
        val p = plan(h(times), now = at(300))
        assertEquals(listOf("adhan.20240310.dhuhr", "adhan.renew"), p.map { it.id })
        assertEquals(at(720) + 30 * 60_000L, p.last().fireAt)

        // With a ten-minute lead and now at 295, fajr's lead (290) is past but fajr itself is not;
        // dhuhr's lead falls at 710.
        val leads = plan(h(times, before = BeforePrayer.TEN), now = at(295))
        assertEquals(listOf("adhan.20240310.fajr", "before.20240310.dhuhr", "adhan.20240310.dhuhr", "adhan.renew"), leads.map { it.id })
        assertEquals(at(710), leads[1].fireAt)
        assertEquals(AdhanMode.silent, leads[1].mode)

        // At 720 everything is past, including the renewal.
        assertTrue(plan(h(times), now = at(720)).isEmpty())
    }

    @Test fun modesDecideWhatIsPlanned() {
        val times = mapOf(fajr to 300, dhuhr to 720, asr to 900)
        val off = Prayer.entries.associateWith { AdhanMode.off }
        assertTrue(plan(h(times, off)).isEmpty())
        // fajr switched off, asr absent from the map: only dhuhr remains.
        val one = plan(h(times, mapOf(fajr to AdhanMode.off, dhuhr to AdhanMode.silent)))
        // The null prayer is the renewal entry.
        assertEquals(listOf(dhuhr, null), one.map { it.prayer })
        val takbirOnly = VoiceCatalog.parse("{default:'v1',tone:'t.caf',voices:[{id:'v1',name:{},files:{takbir:'k.caf'}}]}")
        // This catalog has only a takbir file, so the adhan mode is lowered to takbir.
        assertEquals(AdhanMode.takbir, plan(h(times), catalog = takbirOnly)[0].mode)
    }

    @Test fun flagsAndDays() {
        val flags = AdhanFlags(mapOf("a" to true, "b" to true))
        val merged = flags.merging(JSONObject("{a:false,b:'false',c:false}"))
        // Only known keys with boolean values change: a is set to false, the string 'false' is
        // ignored and c is not added.
        assertEquals(AdhanFlags(mapOf("a" to false, "b" to true)), merged)
        // A key missing from the flags counts as on.
        assertTrue(merged.isOn("c"))
        // Merging null returns the same instance.
        assertSame(flags, flags.merging(null))

        assertEquals(LocalDay(2024, 2, 29), LocalDay.parse("2024-02-29"))
        assertNull(LocalDay.parse("2023-02-30"))
        // Months and days must be two digits, with dashes and digits only.
        assertNull(LocalDay.parse("2024-3-10"))
        assertNull(LocalDay.parse("2024/03/10"))
        assertNull(LocalDay.parse("2024-0a-10"))
        // The 2019 day is refused while the 2100 day is accepted, so parsing enforces a year
        // range.
        assertNull(LocalDay.parse("2019-12-31"))
        assertEquals(LocalDay(2100, 12, 31), LocalDay.parse("2100-12-31"))
    }

    @Test fun jsonRoundTrips() {
        val renew = Planned("adhan.renew", Planned.Kind.renew, null, null, 5L, "t", "b", "")
        assertEquals(renew, Planned.fromJson(renew.toJson()))
        // An unknown kind makes the whole entry unreadable.
        assertNull(Planned.fromJson(renew.toJson().put("kind", "bogus")))
        val prayer = renew.copy(id = "adhan.1.fajr", kind = Planned.Kind.prayer, prayer = fajr, mode = AdhanMode.tone)
        // Entries that fail to parse are skipped; the others are kept.
        assertEquals(listOf(prayer), Planned.listFromJson("[{id:'x'},${prayer.toJson()}]"))
        // Malformed JSON gives an empty list.
        assertTrue(Planned.listFromJson("[{").isEmpty())

        val horizon = h(mapOf(fajr to 300, isha to 30), mapOf(fajr to AdhanMode.takbir), BeforePrayer.FIFTEEN, "Asia/Riyadh")
        assertEquals(horizon, PrayerHorizon.fromJson(horizon.toJson()))
        assertNull(PrayerHorizon.fromJson(JSONObject("{tz:'UTC'}")))
    }
}
