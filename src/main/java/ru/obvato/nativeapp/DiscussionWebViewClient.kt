/*
 * Decides which navigations a WebView may perform and reports top-level load failures. Callbacks
 * arrive as Compose State, and every event reads their current values. Returning true from
 * shouldOverrideUrlLoading cancels the load, so a diverted link never reaches the page. The order
 * of checks matters: subframes first, then Telegram links, then the close address, then the origin
 * check.
 */
package ru.obvato.nativeapp

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State

internal class DiscussionWebViewClient(
    private val telegram: State<((String) -> Unit)?>,
    private val close: State<() -> Unit>,
    private val origin: Uri,
    private val failure: State<() -> Unit>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val destination = request.url
        // Subframes may load any HTTPS address, and every other scheme is cancelled.
        if (!request.isForMainFrame) return destination.scheme != "https"
        if (
            telegram.value != null &&
            destination.scheme == "https" &&
            destination.host == "t.me" &&
            destination.port == -1 &&
            destination.userInfo == null
        ) {
            telegram.value?.invoke(destination.toString())
            return true
        }
        if (destination.scheme == "mymax" && destination.host == "close-discussion") {
            close.value()
            return true
        }
        // Only HTTPS navigation to the origin's host and port stays inside the view.
        return !(
            destination.scheme == "https" &&
                destination.host.equals(origin.host, ignoreCase = true) &&
                destination.port == origin.port &&
                destination.userInfo == null
            )
    }

    /**
     * Only main-frame failures call failure, so a broken image or subframe leaves the page up.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) failure.value()
    }

    /**
     * HTTP error statuses such as 404 count as failures only for the main frame.
     */
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame) failure.value()
    }
}
