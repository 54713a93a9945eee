/*
 * Checks VoiceCatalog's choices for three voices: a flagged voice with its own Fajr files and
 * name, a default voice without Fajr files, and a voice with no clip or takbir. The tests cover
 * which voices are shown under the flags and the fallback when one is hidden, the modes offered
 * per prayer and how a chosen mode is lowered, the file each mode plays, and the name announced
 * for a prayer.
 */
package com.rennonix.khushoo.adhan

import com.rennonix.khushoo.adhan.AdhanMode.*
import com.rennonix.khushoo.adhan.Prayer.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceCatalogTest {
    // a: flagged, full set with its own Fajr pair and name. b: no Fajr pair. c: adhan without clip.
    private val cat = VoiceCatalog.parse(
        """{default:'b',tone:'tone.caf',voices:[
        {id:'a',name:{en:'A'},flag:'va',fajrName:{en:'A Fajr'},
         files:{adhan:'a.caf',adhanClip:'ac.caf',fajr:'f.caf',fajrClip:'fc.caf',takbir:'k.mp3'}},
        {id:'b',name:{en:'B'},files:{adhan:'b.caf',adhanClip:'bc.caf',takbir:'bk.caf'}},
        {id:'c',name:{en:'C'},files:{adhan:'c.caf'}}]}""",
    )
    private val shown = AdhanFlags(mapOf("va" to true))
    private val hidden = AdhanFlags(mapOf("va" to false))

    @Test fun flagsAndFallbacks() {
        assertEquals(listOf("b", "c"), cat.available(hidden).map { it.id })
        assertEquals(listOf("a", "b", "c"), cat.available(shown).map { it.id })
        assertEquals("a", cat.voice("a", shown)?.id)
        // A hidden voice falls back to the catalog default, b.
        assertEquals("b", cat.voice("a", hidden)?.id)
        // When the default is hidden too, the first shown voice, b, is used.
        assertEquals("b", VoiceCatalog("a", "t", null, cat.voices).voice("a", hidden)?.id)
        // With no shown voice left, voice() returns null.
        assertNull(VoiceCatalog("a", "t", null, cat.voices.take(1)).voice("a", hidden))
    }

    @Test fun modesAndEffectiveMode() {
        assertEquals(listOf(adhan, takbir, tone, silent, off), cat.modes(fajr, "a", shown))
        // Without a Fajr pair, b cannot offer adhan at fajr.
        assertEquals(listOf(takbir, tone, silent, off), cat.modes(fajr, "b"))
        assertEquals(listOf(adhan, takbir, tone, silent, off), cat.modes(dhuhr, "b"))
        // c has no clip and no takbir, so only tone, silent and off remain.
        assertEquals(listOf(tone, silent, off), cat.modes(dhuhr, "c"))
        // An unavailable mode drops to the next one offered: adhan becomes takbir for b at fajr.
        assertEquals(takbir, cat.effectiveMode(adhan, fajr, "b"))
        assertEquals(tone, cat.effectiveMode(adhan, dhuhr, "c"))
        assertEquals(silent, cat.effectiveMode(silent, dhuhr, "c"))
    }

    @Test fun playFileAndHeardName() {
        // .caf names are played as .m4a, while the .mp3 takbir keeps its name.
        assertEquals("f.m4a", cat.playFile(adhan, fajr, "a", shown))
        assertEquals("a.m4a", cat.playFile(adhan, isha, "a", shown))
        assertEquals("k.mp3", cat.playFile(takbir, isha, "a", shown))
        assertEquals("bk.m4a", cat.playFile(adhan, fajr, "b"))
        // c falls back to the catalog tone.
        assertEquals("tone.m4a", cat.playFile(adhan, isha, "c"))
        assertNull(cat.playFile(silent, isha, "b"))
        assertNull(cat.playFile(off, isha, "b"))

        assertEquals("A Fajr", cat.heardName(fajr, "a", shown)?.en)
        assertEquals("A", cat.heardName(asr, "a", shown)?.en)
        // Without a fajrName, the voice's plain name is used.
        assertEquals("B", cat.heardName(fajr, "b")?.en)
        assertNull(VoiceCatalog("a", "t", null, emptyList()).heardName(fajr, "a"))
    }
}
