/*
 * Turns a day-by-day prayer horizon into a sorted list of alarms to schedule, with no clock or
 * device access of its own. `instants` converts each day's minutes-from-midnight into absolute
 * epoch times in the horizon's zone, and `plan` filters those against `nowMs` and each prayer's
 * mode. For each notifying prayer, `plan` emits a prayer entry and possibly a silent lead before
 * it. It then sorts everything and appends one renewal trigger after the latest entry. The result
 * depends only on the arguments, so the same inputs always give the same plan.
 */
package com.rennonix.khushoo.adhan

import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Pure planner: given a prayer horizon, a voice catalog and `nowMs`, decides
 * what to schedule. It reads no clock, alarm or preference itself.
 */
object AdhanPlanner {

    /** A concrete prayer instant. */
    data class Instant(val prayer: Prayer, val day: LocalDay, val epochMs: Long)

    /**
     * Turns the horizon's minutes-from-local-midnight into absolute instants in
     * the horizon's time zone, sorted by time. Minutes outside 0..1439 are
     * skipped; isha earlier than maghrib is moved to the next day. An invalid
     * time zone yields an empty list.
     */
    fun instants(h: PrayerHorizon): List<Instant> {
        /**
         * A zone id that `ZoneId.of` rejects returns an empty list before any day is read.
         */
        val zone = runCatching { ZoneId.of(h.timeZone) }.getOrElse { return emptyList() }
        val out = ArrayList<Instant>()
        for (d in h.days) {
            for (p in Prayer.entries) {
                // A prayer with no minutes for that day is skipped, so days may carry only some
                // prayers.
                val m = d.minutes[p] ?: continue
                // 1440 is the number of minutes in a day, so only 00:00 to 23:59 pass.
                if (m < 0 || m >= 1440) continue
                // Isha before maghrib belongs to the following day.
                val maghrib = d.minutes[Prayer.maghrib]
                // Only isha wraps, and only when that day also has a maghrib value to compare
                // against. For example, maghrib 1110 (18:30) and isha 30 (00:30) gives wrapped
                // true.
                val wrapped = p == Prayer.isha && maghrib != null && m < maghrib
                // In the example, extra becomes 1470. An unwrapped value stays below 1440.
                val extra = if (wrapped) 1440 + m else m
                // For 1470, `extra / 1440` is 1, so the fire date is the next calendar day. For
                // unwrapped values it adds zero days.
                val fireDay = d.day.toLocalDate().plusDays((extra / 1440).toLong())
                // Built from explicit local H:M so the zone resolves gaps and overlaps.
                val local = ZonedDateTime.of(
                    fireDay.year, fireDay.monthValue, fireDay.dayOfMonth,
                    (extra % 1440) / 60, extra % 60, 0, 0, zone,
                )
                // The instant keeps the horizon day `d.day`, not `fireDay`. A wrapped isha
                // therefore stays tied to the day it was listed under, and its ids use that day's
                // number.
                out.add(Instant(p, d.day, local.toInstant().toEpochMilli()))
            }
        }
        /**
         * Sorting happens across all days, so the caller gets one chronological list whatever
         * order the horizon days arrive in.
         */
        return out.sortedBy { it.epochMs }
    }

    /** Delay of the renewal trigger after the last planned entry: 30 minutes. */
    const val RENEW_DELAY_MS: Long = 30L * 60L * 1000L

    /**
     * The whole plan: one entry per future notifying prayer, an optional silent
     * "before" lead, and a final renewal trigger after the last entry.
     * The catalog may change a prayer's mode for the chosen voice.
     */
    fun plan(
        h: PrayerHorizon, catalog: VoiceCatalog?, flags: AdhanFlags = AdhanFlags.defaults, nowMs: Long,
    ): List<Planned> {
        val s = h.settings
        // This check uses the settings' own modes, before any catalog adjustment, so all-off
        // settings return an empty list even when a catalog is supplied.
        if (!s.anyOn) return emptyList() // nothing on → never schedule
        // The zone is parsed again here only to format the clock text in the body. An invalid zone
        // would also leave `instants` empty.
        val zone = runCatching { ZoneId.of(h.timeZone) }.getOrElse { return emptyList() }
        val copy = AdhanCopy(h.language)

        val out = ArrayList<Planned>()
        for (inst in instants(h)) {
            // The comparison is strict, so an instant exactly equal to `nowMs` is treated as past.
            if (inst.epochMs <= nowMs) continue // past: never fire
            var mode = s.mode(inst.prayer)
            // A null catalog, or a null result from it, keeps the settings mode unchanged.
            mode = catalog?.effectiveMode(mode, inst.prayer, s.voice, flags) ?: mode
            if (!mode.notifies) continue // off: no alarm, no lead
            // The id has the form "adhan.<day number>.<prayer name>", which is unique per horizon
            // day and prayer and is also the tie-breaker in the final sort.
            out.add(
                Planned(
                    id = "adhan.${inst.day.number}.${inst.prayer.name}",
                    kind = Planned.Kind.prayer,
                    prayer = inst.prayer,
                    mode = mode,
                    fireAt = inst.epochMs,
                    title = copy.name(inst.prayer),
                    body = copy.atTime(inst.prayer, copy.clock(inst.epochMs, zone)),
                    voice = s.voice,
                ),
            )
            // The silent "before" lead, only for notifying prayers and only if still in the future.
            if (s.before != BeforePrayer.OFF) {
                // For example, FIFTEEN subtracts 15 × 60,000 = 900,000 ms from the prayer time.
                val leadAt = inst.epochMs - s.before.minutes * 60_000L
                // A lead that has already passed is dropped while its prayer entry is kept.
                if (leadAt > nowMs) out.add(
                    Planned(
                        id = "before.${inst.day.number}.${inst.prayer.name}",
                        kind = Planned.Kind.before,
                        prayer = inst.prayer,
                        mode = AdhanMode.silent,
                        fireAt = leadAt,
                        title = copy.name(inst.prayer),
                        body = copy.before(inst.prayer, s.before),
                        voice = s.voice,
                    ),
                )
            }
        }
        // Deterministic order: by fire time, then by id.
        out.sortWith(compareBy({ it.fireAt }, { it.id }))

        // The renewal trigger follows the last planned entry and carries no prayer or mode.
        out.lastOrNull()?.let {
            // The list is sorted by this point, so the last element is the latest entry. A prayer
            // at 20:00 gives a renewal at 20:30. An empty plan gets no renewal and stays empty.
            out.add(
                Planned(
                    id = "adhan.renew",
                    kind = Planned.Kind.renew,
                    prayer = null,
                    mode = null,
                    fireAt = it.fireAt + RENEW_DELAY_MS,
                    title = copy.renewTitle,
                    body = copy.renewBody,
                    voice = s.voice,
                ),
            )
        }
        // The renewal is appended after sorting and is always the final element.
        return out
    }
}
