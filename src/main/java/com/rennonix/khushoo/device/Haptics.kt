/*
 * Plays one short vibration chosen by a style name, and returns silently when the device has no
 * vibrator. From API 29 it uses predefined system effects. Older versions get a fixed-length
 * one-shot pulse at default amplitude.
 */
package com.rennonix.khushoo.device

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object Haptics {
    fun play(ctx: Context, style: String) {
        val vibrator =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // VibratorManager exists only from API 31, so older versions fetch Vibrator directly.
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
          else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        if (!vibrator.hasVibrator()) return

        val effect =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // "rigid" and "warning" share the heavy click, and unknown styles fall back to a
              // tick.
              val id =
                when (style) {
                    "light" -> VibrationEffect.EFFECT_TICK
                    "medium" -> VibrationEffect.EFFECT_CLICK
                    "rigid", "warning" -> VibrationEffect.EFFECT_HEAVY_CLICK
                    "success" -> VibrationEffect.EFFECT_DOUBLE_CLICK
                    else -> VibrationEffect.EFFECT_TICK
                }
              VibrationEffect.createPredefined(id)
          } else {
              // On older versions, "medium" and "rigid" last 20 ms, while "success", "warning" and
              // unknown styles last 10 ms.
              val ms = when (style) { "light" -> 10L; "medium" -> 20L; "rigid" -> 20L; else -> 10L }
              VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)
          }
        vibrator.vibrate(effect)
    }
}
