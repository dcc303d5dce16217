package com.garvevex.app.ui.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.garvevex.app.BuildConfig
import com.garvevex.app.R
import com.garvevex.app.ui.MainViewModel
import com.garvevex.app.util.LinkRouter

/** Script injected once per document to add CSS hiding common AdSense containers. */
private const val APP_STYLE_JS = """
(function(){
  if (document.getElementById('__garvevex_app_css')) return;
  var s = document.createElement('style');
  s.id = '__garvevex_app_css';
  s.textContent = '.adsbygoogle,ins.adsbygoogle,iframe[id^="aswift_"],iframe[id^="google_ads_iframe"]{display:none !important}';
  (document.head || document.documentElement).appendChild(s);
})();
"""

/**
 * Composable hosting the pull-to-refresh container + WebView.
 *
 * The view is keyed on [webKey]: changing it releases the current WebView
 * and creates a new one, which starts from [WebController.lastUrl].
 */
@Composable
fun AppWebView(
    controller: WebController,
    router: LinkRouter,
    host: WebHost,
    viewModel: MainViewModel,
    webKey: Int,
    modifier: Modifier = Modifier,
) {
    // A new webKey discards this subtree. onRelease destroys the old WebView, and the factory
    // builds one that loads controller.lastUrl.
    key(webKey) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                val webView = createWebView(ctx)
                val swipe = SwipeRefreshLayout(ctx).apply {
                    setColorSchemeColors(ContextCompat.getColor(ctx, R.color.brand_primary))
                    addView(webView, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                    // Pull-to-refresh starts only when the WebView is scrolled to the top.
                    // Otherwise the gesture scrolls the page.
                    setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
                    setOnRefreshListener { webView.reload() }
                }

                webView.webViewClient = AppWebViewClient(viewModel, router, controller, swipe)
                webView.webChromeClient = AppChromeClient(viewModel, host, router)

                webView.setDownloadListener(downloadListener(ctx, router))

                // Inject app-scoped CSS on every frame via a DOCUMENT_START script.
                // Guarded by feature detection so it's a no-op on old WebViews.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(
                        webView, APP_STYLE_JS, setOf(BuildConfig.BASE_URL.trimEnd('/')),
                    )
                }

                controller.webView = webView
                webView.loadUrl(controller.lastUrl)
                swipe
            },
            onRelease = { swipe ->
                // The view is leaving the composition: detach it from the
                // controller, stop it and release the WebView.
                (swipe.getChildAt(0) as? WebView)?.let { wv ->
                    if (controller.webView === wv) controller.webView = null
                    // If the controller already points at a different instance, it is left alone.
                    // Only this released view is stopped and destroyed.
                    wv.stopLoading()
                    wv.destroy()
                }
            },
        )
    }
}

/** Creates and configures a single [WebView] instance. */
private fun createWebView(context: Context): WebView {
    return WebView(context).apply {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
            // Keep mixed content blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Without multiple-window support, onCreateWindow is never called and target=_blank
            // links load in this view instead.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = true
            // Identify the app to the server by extending the default UA.
            userAgentString = "$userAgentString${BuildConfig.UA_SUFFIX}"
        }
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are off by default, so they are turned on for this view.
        cm.setAcceptThirdPartyCookies(this, true)
    }
}

/**
 * DownloadListener. HTTP(S) downloads go through DownloadManager; anything
 * else, or any failure, is opened via the router instead.
 */
private fun downloadListener(context: Context, router: LinkRouter): DownloadListener {
    return DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
        val uri = Uri.parse(url)
        // Only handle plain HTTP(S) downloads in-app; everything else goes via the router.
        try {
            // A non-HTTP(S) scheme throws here and lands in the catch. It then goes to
            // router.openCustomTab, like any failure to build or enqueue the request.
            require(uri.scheme == "https" || uri.scheme == "http")
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(uri).apply {
                setMimeType(mimeType)
                // Propagate the current session cookie so authenticated
                // download URLs work.
                val cookies = CookieManager.getInstance().getCookie(url)
                // getCookie returns null when no cookies exist for the URL. The header is added
                // only when there are cookies.
                if (cookies != null) addRequestHeader("Cookie", cookies)
                addRequestHeader("User-Agent", userAgent)
                setTitle(filename)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file is saved under the public Downloads folder. For example, a URL ending
                // in report.pdf with no Content-Disposition becomes Downloads/report.pdf.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            val dm = context.getSystemService(DownloadManager::class.java)
            dm.enqueue(request)
            Toast.makeText(context, "Downloading $filename", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Fallback — open the link in a Custom Tab.
            router.openCustomTab(uri)
        }
    }
}
