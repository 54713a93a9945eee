/*
 * Plays one bundled adhan voice at a time, keeping the MediaPlayer, its completion callback and
 * the audio focus request as shared state. play quietly ends any earlier playback, refuses to
 * start during a call, asks for transient duckable focus and starts a player from the voices asset
 * folder. Completion, player errors and focus loss all post stop to the main thread, which
 * releases the player, gives focus back and fires the callback at most once per started playback.
 */
package com.rennonix.khushoo.adhan

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

// Adhan voice playback: exactly one player and one audio focus request
// at a time.
object AdhanAudio {

    private var player: MediaPlayer? = null
    private var onDone: (() -> Unit)? = null
    private var focus: AudioFocusRequest? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * A released or broken player can throw here, and that reads as not playing.
     */
    val isPlaying: Boolean get() = try { player?.isPlaying == true } catch (e: Exception) { false }

    // Returns the duration in seconds, or null when nothing is played.
    fun play(ctx: Context, file: String, requested: Boolean, onDone: () -> Unit): Double? {
        // With notify false, an earlier caller's onDone is dropped without being called.
        stop(notify = false)

        val attrs = AudioAttributes.Builder()
            .setUsage(if (requested) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val am = ctx.getSystemService(AudioManager::class.java)
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs)
            // Another app took the audio focus: stop.
            .setOnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    main.post { stop() }
                }
            }
            .build()
        // Stay quiet during a call or a communication session.
        if (am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION) return null
        // Playback goes ahead even when focus is denied; focus then stays null and stop has
        // nothing to give back.
        focus = if (am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) request else null

        var mp: MediaPlayer? = null
        return try {
            mp = MediaPlayer()
            ctx.assets.openFd("voices/$file").use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            mp.setAudioAttributes(attrs)
            mp.setWakeMode(ctx.applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            mp.setOnCompletionListener { main.post { stop() } }
            mp.setOnErrorListener { _, _, _ -> main.post { stop() }; true }
            mp.prepare()
            mp.start()
            player = mp
            this.onDone = onDone
            // Milliseconds to seconds, so 183500 becomes 183.5.
            mp.duration / 1000.0
        } catch (e: Exception) {
            // Nothing was stored in player or onDone, so a failed start never triggers the
            // callback.
            mp?.release()
            focus?.let { am.abandonAudioFocusRequest(it) }
            focus = null
            null
        }
    }

    fun stop(notify: Boolean = true) {
        val mp = player
        val cb = onDone
        // Clearing before release means a second stop, say from both completion and focus loss
        // being posted, finds no player and fires nothing.
        player = null
        onDone = null
        try { mp?.stop() } catch (e: Exception) {}
        try { mp?.release() } catch (e: Exception) {}
        focus?.let { AppEventsContext.app?.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(it) }
        focus = null
        // The completion callback only fires when a player was actually stopped
        // and the caller asked for it.
        if (mp != null && notify) cb?.invoke()
    }
}
