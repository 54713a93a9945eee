/*
 * Reports the location permission state and produces a single location as a JSONObject holding
 * lat, lng and accuracy, or an error key. current tries three sources in turn: a fresh cached fix,
 * then a live fix from each provider under a timeout, then the newest cached fix of any age.
 * lastKnown returns the newest cached fix without requesting a new one, and CompassService uses it
 * for declination. Every location read first checks granted().
 */
package com.rennonix.khushoo.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * One-shot location from LocationManager only (no Play Services).
 */
class LocationService(private val ctx: Context) {
    private val locationManager = ctx.getSystemService(LocationManager::class.java)

    /**
     * Either fine or coarse permission counts as granted.
     */
    fun granted(): Boolean =
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * "denied" applies only after a request was made and asking again is not allowed. A request
     * that was never made yields "prompt" whatever mayAsk is.
     */
    fun state(asked: Boolean, mayAsk: Boolean): String =
      when {
          granted() -> "granted"
          asked && !mayAsk -> "denied"
          else -> "prompt"
      }

    /**
     * Best location, tiered: fresh cached (<5 min) → real-time fix → cached fallback.
     * Errors `denied` (no permission) or `unavailable`.
     */
    suspend fun current(): JSONObject {
    if (!granted()) return JSONObject().put("error", "denied")
    val now = System.currentTimeMillis()
    // Only enabled providers are considered in every later step.
    val providers = locationManager.getProviders(true) // enabled providers

    // Among fixes younger than 300000 ms, the one with the smallest accuracy radius wins, so a
    // 4-minute-old 20 m fix beats a 1-minute-old 50 m fix.
    val freshCached =
      providers.mapNotNull {
        // A provider that throws is treated as having no fix, so it cannot abort the search.
        try { locationManager.getLastKnownLocation(it) } catch (_: Exception) { null }
      }
        .filter { now - it.time < 5L * 60_000 }
        .minByOrNull { it.accuracy } // most-accurate fresh cached
    if (freshCached != null) return result(freshCached)

    // The order is fused (API 31 and up), then network, then GPS, tried one after another. With
    // all three enabled, the worst case is 12 + 12 + 25 = 49 seconds before the fallback.
    val candidates =
      listOfNotNull(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else null,
          LocationManager.NETWORK_PROVIDER,
          LocationManager.GPS_PROVIDER
        )
        .filter { it in providers }
    for (provider in candidates) {
        val fresh =
          withTimeoutOrNull(if (provider == LocationManager.GPS_PROVIDER) 25_000L else 12_000L) {
              suspendCancellableCoroutine<Location?> { cont ->
                  val cancel = CancellationSignal()
                  // A timeout cancels the coroutine, which cancels the pending platform request
                  // through the signal.
                  cont.invokeOnCancellation { cancel.cancel() }
                  try {
                      // The callback runs on the main executor and may deliver null. The isActive
                      // check avoids resuming a coroutine that was already cancelled or resumed.
                      LocationManagerCompat.getCurrentLocation(
                        locationManager,
                        provider,
                        cancel,
                        ContextCompat.getMainExecutor(ctx),
                      ) { loc -> if (cont.isActive) cont.resume(loc) }
                  } catch (_: Exception) {
                      if (cont.isActive) cont.resume(null)
                  }
              }
          }
        // A null result, from no fix or a timeout, falls through to the next candidate.
        if (fresh != null) return result(fresh)
    }

    // This last resort ignores age and picks the most recently timestamped cached fix.
    val fallback =
      providers
        .mapNotNull { try { locationManager.getLastKnownLocation(it) } catch (_: Exception) { null } }
        .maxByOrNull { it.time }
    if (fallback != null) return result(fallback)
    return JSONObject().put("error", "unavailable")
    }

    /** Most recent cached lat/lng, or null. Seeds compass declination — no fix acquisition. */
    fun lastKnown(): Location? {
        if (!granted()) return null
        return locationManager
          .getProviders(true)
          .mapNotNull { try { locationManager.getLastKnownLocation(it) } catch (_: Exception) { null } }
          .maxByOrNull { it.time }
    }

    /**
     * Accuracy is the fix's accuracy radius, widened from Float to Double.
     */
    private fun result(l: Location) =
      JSONObject().put("lat", l.latitude).put("lng", l.longitude).put("accuracy", l.accuracy.toDouble())
}
