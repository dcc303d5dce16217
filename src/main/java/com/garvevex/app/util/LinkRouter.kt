package com.garvevex.app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.garvevex.app.BuildConfig
import com.garvevex.app.R
import java.net.URISyntaxException

/**
 * Decides how every link a WebView requests should be opened. Internal https/http
 * navigation stays in the WebView, other web links open in a Custom Tab, and
 * remaining schemes are handed to external apps.
 */
class LinkRouter(
    private val activity: Activity,
    private val onGoogleSignIn: () -> Unit = {},
) {

    // Case-insensitive match on the exact host or any subdomain; the leading dot keeps hosts that
    // merely end with the same letters out. No host means external.
    fun isInternal(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val site = BuildConfig.SITE_HOST
        return host == site || host.endsWith(".$site")
    }

    /** Returns true if the link was handled natively, false if the WebView should load it. */
    fun route(uri: Uri): Boolean {
        // Without a scheme the WebView loads the link.
        val scheme = uri.scheme?.lowercase() ?: return false
        return when (scheme) {
            "https" -> routeWeb(uri)
            "http" -> if (isInternal(uri)) false else routeWeb(uri)
            "intent" -> routeIntentScheme(uri.toString())
            "blob", "data", "about", "javascript" -> false // keep blobs/data inside the WebView
            "mailto", "sms", "smsto" ->
                consume(Intent(Intent.ACTION_SENDTO, uri))
            else -> consume(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /** https/http that are not ours open in a Custom Tab; internal ones stay put. */
    private fun routeWeb(uri: Uri): Boolean {
        if (!isInternal(uri)) {
            openCustomTab(uri)
            return true
        }
        // Our own domain: hand Google sign-in links to the callback.
        val path = uri.path ?: ""
        // Prefix match, so any deeper path under this one is intercepted too.
        if (path.startsWith("/auth/login/google")) {
            onGoogleSignIn()
            return true
        }
        return false
    }

    fun openCustomTab(uri: Uri) {
        val tab = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.brand_primary))
                    .build()
            )
            .build()
        try {
            tab.launchUrl(activity, uri)
        } catch (_: ActivityNotFoundException) {
            // Falls back to a plain VIEW intent when no Custom Tabs browser exists; launch shows a
            // toast if that fails too.
            launch(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * intent:// URIs open their native app; if it isn't installed, fall back to
     * S.browser_fallback_url.
     */
    private fun routeIntentScheme(url: String): Boolean {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (_: URISyntaxException) {
            return true // malformed — consume silently rather than crash
        }
        // Only browsable activities may match, and clearing component and selector leaves
        // resolution to action and data, not an explicitly named target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        if (!launch(intent)) {
            // parseUri stores S.browser_fallback_url as the string extra "browser_fallback_url".
            val fallback = intent.getStringExtra("browser_fallback_url")
                ?.let { Uri.parse(it) }
            // Only an http(s) fallback outside the site is opened; otherwise the link is consumed
            // with nothing opened.
            if (fallback != null && fallback.scheme?.startsWith("http") == true &&
                !isInternal(fallback)
            ) {
                openCustomTab(fallback)
            }
        }
        // Always consumed, so the WebView never tries to load an intent: URI itself.
        return true
    }

    // Returns true even when no app handled it, so the WebView never tries to load the scheme.
    private fun consume(intent: Intent): Boolean {
        launch(intent)
        return true
    }

    /** Starts an external intent, returning false if no app can handle it. */
    private fun launch(intent: Intent): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(activity, "No app found to open this link", Toast.LENGTH_SHORT).show()
        false
    }
}
