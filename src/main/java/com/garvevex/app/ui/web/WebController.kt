package com.garvevex.app.ui.web

import android.webkit.WebView
import com.garvevex.app.BuildConfig

/**
 * Holds a reference to the active [WebView] so callers can drive it
 * imperatively (load URL, reload, history navigation, cache clearing).
 */
class WebController {
    var webView: WebView? = null

    /** Last URL requested via [load]; a newly created `WebView` starts from it. */
    var lastUrl: String = BuildConfig.BASE_URL

    /**
     * lastUrl is set even when no WebView is attached, so the next created view opens it.
     */
    fun load(url: String) {
        lastUrl = url
        webView?.loadUrl(url)
    }

    fun reload() {
        webView?.reload()
    }

    /**
     * Returns false when there is no view or no history, so the caller can handle back itself.
     */
    fun goBack(): Boolean {
        val wv = webView ?: return false
        if (!wv.canGoBack()) return false
        wv.goBack()
        return true
    }

    fun clearCache() {
        webView?.clearCache(true)
    }
}
