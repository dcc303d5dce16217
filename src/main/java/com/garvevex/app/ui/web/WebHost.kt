package com.garvevex.app.ui.web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Host-side handling that the chrome client delegates to.
 */
interface WebHost {
    /**
     * Called from [AppChromeClient.onShowFileChooser].
     * Deliver the chosen files through [callback]. Return `true` to
     * indicate the chooser was consumed.
     */
    fun showFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean
}
