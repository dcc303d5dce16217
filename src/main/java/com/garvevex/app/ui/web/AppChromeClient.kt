package com.garvevex.app.ui.web

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garvevex.app.ui.MainViewModel
import com.garvevex.app.util.LinkRouter

/**
 * WebChromeClient. Handles progress reporting, the file-upload chooser
 * (via [WebHost]) and `target=_blank`/popup windows, whose URLs are passed
 * to [LinkRouter] or loaded in the main view.
 */
internal class AppChromeClient(
    private val viewModel: MainViewModel,
    private val host: WebHost,
    private val router: LinkRouter,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        viewModel.onProgress(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = host.showFileChooser(filePathCallback, fileChooserParams)

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Only honour user-initiated popups; ignore the rest.
        if (!isUserGesture) return false
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false

        // Park a throwaway WebView, learn the intended URL from it, route it
        // through LinkRouter (or load it in the main view if not routed), and
        // discard the temp view.
        val temp = WebView(view.context)
        // The popup's URL can be reported both by the redirect hook and by onPageStarted; this
        // flag makes routing and teardown run only once.
        var handled = false
        fun handle(url: Uri) {
            if (handled) return
            handled = true
            if (!router.route(url)) view.loadUrl(url.toString())
            // handle runs inside temp's own client callbacks, so stopping and destroying temp is
            // deferred to a later message, posted through the attached main view because temp is
            // never attached to a window.
            view.post {
                temp.stopLoading()
                temp.destroy()
            }
        }
        temp.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                v: WebView,
                request: WebResourceRequest,
            ): Boolean {
                handle(request.url)
                return true
            }

            @Suppress("DEPRECATION")
            override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
                // about:blank is skipped so that only the popup's real target gets routed.
                if (url != "about:blank") handle(Uri.parse(url))
            }
        }
        // WebView loads the popup into temp only after temp is handed over and the message is
        // sent. Returning true claims the window.
        transport.webView = temp
        resultMsg.sendToTarget()
        return true
    }
}
