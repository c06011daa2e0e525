/*
 * Shows a discussion page inside Compose using an Android WebView that has JavaScript and DOM
 * storage on, and file, content, popup, mixed-content and third-party-cookie access off.
 * Navigation and load errors go to DiscussionWebViewClient. Callbacks are read through State
 * holders, so passing new lambdas never rebuilds the view. Only a changed URL recreates it, and
 * release stops and destroys it.
 */
package ru.obvato.nativeapp

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
actual fun DiscussionWebView(
    url: String,
    onClose: () -> Unit,
    onFailure: () -> Unit,
    modifier: Modifier,
    onTelegramLink: ((String) -> Unit)?,
) {
    // Updated State lets the already-built client call whichever lambda the latest recomposition
    // supplied, not the one captured at creation.
    val currentClose = rememberUpdatedState(onClose)
    val currentFailure = rememberUpdatedState(onFailure)
    val currentTelegram = rememberUpdatedState(onTelegramLink)
    // A new URL recreates the whole web view.
    key(url) {
        AndroidView(
            modifier = modifier,
            factory = remember(url, currentTelegram, currentClose, currentFailure) {
                {
                    // The initial URL is parsed once as the origin, and the client checks the host
                    // and port of every top-level navigation against it.
                    context: Context ->
                    val urlUri = Uri.parse(url)
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.useWideViewPort = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.javaScriptCanOpenWindowsAutomatically = false
                        settings.setSupportMultipleWindows(false)
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // CookieManager is app-wide, but this call refuses third-party cookies for
                        // this one view.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        webViewClient = DiscussionWebViewClient(
                            telegram = currentTelegram,
                            close = currentClose,
                            origin = urlUri,
                            failure = currentFailure,
                        )
                        // Loading happens inside the factory, so it runs once per created view.
                        loadUrl(url)
                    }
                }
            },
            onRelease = remember {
                {
                    // Stopping first ends any in-flight load before the WebView is destroyed.
                    webView: WebView ->
                    webView.stopLoading()
                    webView.destroy()
                }
            },
        )
    }
}
