/*
 * onCreate builds a single RecitationStore that WebAssets and the Bridge share, then points the
 * WebView at the start page after its client and message listener are in place. AppClient sends
 * resource requests to WebAssets and link navigations to NavigationPolicy, and it tells the bridge
 * whenever a new document starts. Permission requests from the bridge suspend on a
 * CompletableDeferred that onRequestPermissionsResult completes. Callers then read the resulting
 * state themselves. Each resume checks for an update off the main thread and may show a dialog.
 * scope is cancelled in onDestroy, so pending work ends with the activity.
 */
package com.rennonix.khushoo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.WindowCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.rennonix.khushoo.adhan.AdhanCenter
import com.rennonix.khushoo.bridge.Bridge
import com.rennonix.khushoo.net.UpdateCheck
import com.rennonix.khushoo.recitation.RecitationStore
import com.rennonix.khushoo.web.NavigationPolicy
import com.rennonix.khushoo.web.WebAssets
import com.rennonix.khushoo.web.WebOrigin
import com.rennonix.khushoo.web.WebUserAgent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

// Hosts the web app: one WebView on the app origin, served by WebAssets and answered by the Bridge.
class MainActivity : Activity() {

    /**
     * Runs on the main thread. The bridge and the update check both launch here and are cancelled
     * together in onDestroy.
     */
    private val scope = MainScope()
    /**
     * At most one permission request is awaited at a time. It is null when none is pending.
     */
    private var permissionAnswer: CompletableDeferred<Unit>? = null

    lateinit var webView: WebView
        private set
    lateinit var bridge: Bridge
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and cleared in onDestroy.
        AppEvents.setActivity(this)
        val recitations = RecitationStore(filesDir)
        // The bridge script is passed as a lambda, so bridge.js is read only when WebAssets calls
        // it.
        val web = WebAssets(assets, recitations) {
            Bridge.script(assets.open("bridge.js").use { String(it.readBytes(), Charsets.UTF_8) })
        }
        bridge = Bridge(this, scope, recitations)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString =
            WebUserAgent.clean(webView.settings.userAgentString, Build.VERSION.RELEASE, BuildConfig.VERSION_NAME)
        webView.webViewClient = AppClient(web)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Only frames on WebOrigin.ORIGIN can post to the bridge.
            WebViewCompat.addWebMessageListener(webView, Bridge.NAME, setOf(WebOrigin.ORIGIN), bridge)
        }
        setContentView(webView)
        // Loaded last, so the first request already goes through AppClient.
        webView.loadUrl(WebOrigin.START)
    }

    private inner class AppClient(private val web: WebAssets) : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // The header name is matched ignoring case, so "range" and "Range" both work.
            val range = request.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
            return web.serve(request.url, request.method, range)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            when (val d = NavigationPolicy.decide(request.url, request.isForMainFrame, request.hasGesture())) {
                // Returning false lets the WebView load the URL itself. Returning true stops the
                // load.
                NavigationPolicy.Allow -> false
                NavigationPolicy.Cancel -> true
                is NavigationPolicy.OpenExternally -> {
                    openExternally(d.url)
                    true
                }
            }

        // Called for the main frame only: the next document re-handshakes.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            bridge.pageWillLoad()
        }
    }

    /** Hands [url] to the system: mailto: to a mail app, anything else to a viewer. */
    private fun openExternally(url: String) {
        val uri = Uri.parse(url)
        val action = if (uri.scheme.equals("mailto", true)) Intent.ACTION_SENDTO else Intent.ACTION_VIEW
        // With no app able to handle the intent, the failure is swallowed and the tap does
        // nothing.
        try { startActivity(Intent(action, uri)) } catch (_: Exception) { }
    }

    override fun onResume() {
        super.onResume()
        scope.launch {
            // A null result means there is nothing to offer.
            val latest = withContext(Dispatchers.IO) { UpdateCheck.check(this@MainActivity) } ?: return@launch
            offerUpdate(latest)
        }
    }

    private fun offerUpdate(l: UpdateCheck.Latest) {
        // The check can finish after the activity has closed, so no dialog is shown then.
        if (isFinishing || isDestroyed) return
        val ar = Locale.getDefault().language == "ar"
        AlertDialog.Builder(this)
            .setTitle(l.versionName)
            .setMessage(if (ar) l.notesAr else l.notesEn)
            .setPositiveButton(if (ar) "تحديث" else "Update") { _, _ -> openExternally(l.url) }
            .setNegativeButton(if (ar) "لاحقًا" else "Later") { _, _ -> UpdateCheck.snooze(this, l) }
            .show()
    }

    override fun onPause() {
        // The bridge is paused before the framework's own pause handling runs.
        bridge.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelling first stops coroutines before the WebView they might touch is destroyed.
        scope.cancel()
        AppEvents.setActivity(null)
        webView.destroy()
        super.onDestroy()
    }

    @Deprecated("Back goes back in the page history first.")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    // ── What the bridge asks of the activity ─────────────────────────────

    private val prefs get() = getSharedPreferences("khushoo.main", MODE_PRIVATE)

    /** Asks for [permissions] and waits until the system answers. */
    private suspend fun ask(vararg permissions: String) {
        val answer = CompletableDeferred<Unit>()
        // A newer request completes any earlier waiter, so the earlier one is not left suspended
        // forever.
        permissionAnswer?.complete(Unit)
        permissionAnswer = answer
        requestPermissions(permissions, 1)
        // It resumes with Unit, not with the grant, so callers read the permission state
        // afterwards.
        answer.await()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code and results are ignored. Any answer releases the waiter.
        permissionAnswer?.complete(Unit)
        permissionAnswer = null
    }

    suspend fun requestNotifications(): String {
        // Below Android 13 there is nothing to ask: AdhanCenter.permission never says "prompt" there.
        if (AdhanCenter.permission(this) == "prompt") {
            // Marked as asked before the prompt appears.
            AdhanCenter.markAsked(this)
            ask(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Read again after the answer, so the result reflects what the user chose.
        return AdhanCenter.permission(this)
    }

    /** Once ever, and only when not already exempt, asks to be let off battery optimization. */
    fun askBatteryOnce() {
        if (prefs.getBoolean("battery.asked", false)) return
        if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) return
        // The flag is saved before the settings screen opens, so a failed launch is not retried
        // either.
        prefs.edit().putBoolean("battery.asked", true).apply()
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        } catch (_: Exception) { }
    }

    suspend fun requestLocation() {
        // Saved before asking, so askedLocation() is true even while the dialog is still open.
        prefs.edit().putBoolean("location.asked", true).apply()
        ask(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun askedLocation(): Boolean = prefs.getBoolean("location.asked", false)

    /** Colours the system bars for the page's theme, with bar icons readable on them. */
    fun applyTheme(dark: Boolean) {
        // Both bars share the same colour. The day colour gets light-bar appearance, meaning dark
        // icons.
        val color = getColor(if (dark) R.color.night else R.color.day)
        window.statusBarColor = color
        window.navigationBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
}
