/*
 * Adapts WebView callbacks to the app. Every callback forwards to the objects given at
 * construction, and the client keeps no state of its own.
 */
package com.garvevex.app.ui.web

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvevex.app.ui.LoadError
import com.garvevex.app.ui.MainViewModel
import com.garvevex.app.util.LinkRouter

/**
 * WebViewClient. Routes link clicks through [LinkRouter], reports page loads, history and errors
 * to [MainViewModel], keeps [WebController.lastUrl] on the page being shown and stops the
 * pull-to-refresh spinner when a load ends.
 */
internal class AppWebViewClient(
    private val viewModel: MainViewModel,
    private val router: LinkRouter,
    private val controller: WebController,
    private val swipe: SwipeRefreshLayout,
) : WebViewClient() {

    /**
     * true makes the app handle the URL and the WebView skip it. false lets the WebView load it,
     * as it does for a site page.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        router.route(request.url)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        viewModel.onPageStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        swipe.isRefreshing = false
        viewModel.onPageFinished(url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        controller.lastUrl = url
        viewModel.onUrlChanged(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of sub-resources, such as an image, are ignored so that they do not replace a
        // loaded page with the error screen.
        if (!request.isForMainFrame) return
        swipe.isRefreshing = false
        viewModel.onError(LoadError(error.errorCode, error.description.toString()))
    }

    // Handled: the view model bumps webKey, so a new WebView replaces the dead one.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        viewModel.onRenderProcessGone()
        // Returning true tells the platform that the app handled the loss, so the app process is
        // not killed. The old WebView must not be used again.
        return true
    }
}
