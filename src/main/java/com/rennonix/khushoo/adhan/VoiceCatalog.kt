package com.rennonix.khushoo.adhan

import org.json.JSONObject

/** Reads the voice catalog JSON. The catalog drives the picker and the resolution of
 *  which file actually plays for a given mode. */
class VoiceCatalog(
    val defaultVoice: String,
    val tone: String,
    val credits: String?,
    val voices: List<Voice>,
) {
    /** Arabic and English text carried as data. */
    data class Text(val ar: String, val en: String)

    /** One selectable adhan voice. */
    data class Voice(
        val id: String,
        val name: Text,
        val sub: Text?,
        val tags: List<Text>,
        /** Feature-flag key gating whether this voice is offered at all. */
        val flag: String?,
        val adhan: String?,
        val adhanClip: String?,
        val fajr: String?,
        val fajrClip: String?,
        val takbir: String?,
        /** Name heard instead of [name] for Fajr, when present. */
        val fajrName: Text?,
    ) {
        val hasAdhan get() = adhan != null && adhanClip != null
        val hasTakbir get() = takbir != null
        val hasFajr get() = fajr != null && fajrClip != null
    }

    /**
     * A voice without a flag is always offered.
     */
    fun available(flags: AdhanFlags): List<Voice> =
        voices.filter { it.flag?.let { k -> flags.isOn(k) } ?: true }

    fun voice(id: String, flags: AdhanFlags = AdhanFlags.defaults): Voice? {
        val a = available(flags)
        // Falls back from the requested id to the catalog default, then to the first available
        // voice. Null only when no voice survives the flag filter.
        return a.firstOrNull { it.id == id } ?: a.firstOrNull { it.id == defaultVoice } ?: a.firstOrNull()
    }

    /** Modes this voice supports, in stepper order, followed by tone, silent and off. */
    fun modes(prayer: Prayer, voice: String, flags: AdhanFlags = AdhanFlags.defaults): List<AdhanMode> {
        val v = voice(voice, flags)
        val out = mutableListOf<AdhanMode>()
        // Both the full file and its clip are required. Fajr additionally needs the voice's own
        // Fajr pair, or adhan is not offered for it.
        if (v?.hasAdhan == true && (prayer != Prayer.fajr || v.hasFajr)) out += AdhanMode.adhan
        if (v?.hasTakbir == true) out += AdhanMode.takbir
        out += listOf(AdhanMode.tone, AdhanMode.silent, AdhanMode.off)
        return out
    }

    /** The mode that will actually sound — silently falling back if its file is missing. */
    fun effectiveMode(mode: AdhanMode, prayer: Prayer, voice: String, flags: AdhanFlags = AdhanFlags.defaults): AdhanMode {
        val available = modes(prayer, voice, flags)
        if (mode in available) return mode
        // Adhan degrades to takbir before tone. Tone, silent and off are always in the list, so
        // this returns either a listed mode or tone.
        if (mode == AdhanMode.adhan && AdhanMode.takbir in available) return AdhanMode.takbir
        return AdhanMode.tone
    }

    /** Android-playable asset filename for a play action, or null for silent, off, or a missing file. */
    fun playFile(mode: AdhanMode, prayer: Prayer, voice: String, flags: AdhanFlags = AdhanFlags.defaults): String? {
        val v = voice(voice, flags)
        val eff = effectiveMode(mode, prayer, voice, flags)
        val raw = when (eff) {
            // Fajr plays its dedicated file. effectiveMode only yields adhan when the Fajr files
            // exist, so this is not null here.
            AdhanMode.adhan -> if (prayer == Prayer.fajr) v?.fajr else v?.adhan
            AdhanMode.takbir -> v?.takbir
            AdhanMode.tone -> tone
            AdhanMode.silent, AdhanMode.off -> null
        } ?: return null
        return androidName(raw)
    }

    /** "The call will be heard like this" — the name the resolved voice announces.
     *  Fajr uses the voice's own Fajr name when it has one, otherwise the voice's
     *  name stands in for it. Null when there is no voice to announce. */
    fun heardName(prayer: Prayer, voice: String, flags: AdhanFlags = AdhanFlags.defaults): Text? {
        val v = voice(voice, flags) ?: return null
        return if (prayer == Prayer.fajr) v.fajrName ?: v.name else v.name
    }

    companion object {
        /** Maps a `.caf` filename to its `.m4a` counterpart; other names pass through. */
        fun androidName(file: String): String =
            if (file.endsWith(".caf")) file.dropLast(4) + ".m4a" else file

        /** Parse the voice catalog JSON. Required fields throw when missing. */
        fun parse(json: String): VoiceCatalog {
            val root = JSONObject(json)
            fun text(o: JSONObject?): Text? =
                o?.let { Text(it.optString("ar"), it.optString("en")) }
            fun str(o: JSONObject, key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.getString(key) else null

            val arr = root.getJSONArray("voices")
            val voices = (0 until arr.length()).map { i ->
                val v = arr.getJSONObject(i)
                val files = v.getJSONObject("files")
                val tagsArr = v.optJSONArray("tags")
                Voice(
                    id = v.getString("id"),
                    name = text(v.getJSONObject("name"))!!,
                    sub = text(v.optJSONObject("sub")),
                    tags = tagsArr?.let { t -> (0 until t.length()).mapNotNull { text(t.optJSONObject(it)) } }.orEmpty(),
                    flag = str(v, "flag"),
                    adhan = str(files, "adhan"),
                    adhanClip = str(files, "adhanClip"),
                    fajr = str(files, "fajr"),
                    fajrClip = str(files, "fajrClip"),
                    takbir = str(files, "takbir"),
                    fajrName = text(v.optJSONObject("fajrName")),
                )
            }
            return VoiceCatalog(
                defaultVoice = root.getString("default"),
                tone = root.getString("tone"),
                credits = str(root, "credits"),
                voices = voices,
            )
        }
    }
}
