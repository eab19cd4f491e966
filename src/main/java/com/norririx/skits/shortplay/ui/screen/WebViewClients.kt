package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.common.web.cacheResourceRequest
import com.norririx.skits.shortplay.common.web.isAssetRequest
import com.norririx.skits.shortplay.common.web.isStaticResource
import com.norririx.skits.shortplay.common.web.loadAssetResponse
import unnamed.CryptoUtil
import java.io.FileOutputStream

/** The navigator's back action: back in the page history, or close the browser at its start. */
fun newBackAction(wv: WebView, onUrlChanged: (String) -> Unit, onClose: () -> Unit): () -> Unit = {
    if (wv.canGoBack()) {
        wv.goBack()
        onUrlChanged(wv.url.orEmpty())
    } else {
        onClose()
    }
}

/** The navigator's forward action. */
fun newForwardAction(wv: WebView, onTitleChanged: (String) -> Unit): () -> Unit = {
    if (wv.canGoForward()) {
        wv.goForward()
        onTitleChanged(wv.title.orEmpty())
    }
}

/** The navigator's reload action. */
fun newReloadAction(wv: WebView): () -> Unit = { wv.reload() }

/** Files the page offers for download are handed to an app that can open them. */
fun newDownloadListener(ctx: Context, wv: WebView) = DownloadListener { url, _, _, mimeType, _ ->
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType))
    }
}

/** Keeps the long-pressed view; the page's own long-press handling goes on. */
fun newLongClickListener(wv: WebView, mView: MutableState<View?>, isDesktop: MutableState<Boolean>) =
    View.OnLongClickListener {
        mView.value = it
        false
    }

fun newWebChromeClient(
    navigator: WebViewNavigator,
    ctx: Context,
    onPageChanged: (String, String) -> Unit,
    windowManager: WindowManager,
    mUrl: MutableState<String?>,
    mRequest: MutableState<PermissionRequest?>,
) = object : WebChromeClient() {
    private var customView: View? = null
    private var customCallback: CustomViewCallback? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        navigator.loadingProgress.floatValue = newProgress / 100f
    }

    // Each title the page reports is the page's (address, title) pair.
    override fun onReceivedTitle(view: WebView, title: String?) {
        val url = view.url ?: return
        mUrl.value = url
        onPageChanged(url, title ?: url)
    }

    // The site's icon is kept where CryptoUtil.iconPath finds it for the history lists.
    override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
        val url = view.url ?: mUrl.value ?: return
        if (icon == null) return
        runCatching {
            FileOutputStream(CryptoUtil.iconFile(url, ctx)).use { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    // Full-screen video is shown over the whole window.
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        onHideCustomView()
        customView = view
        customCallback = callback
        windowManager.addView(view, WindowManager.LayoutParams())
    }

    override fun onHideCustomView() {
        customView?.let { windowManager.removeView(it) }
        customCallback?.onCustomViewHidden()
        customView = null
        customCallback = null
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        mRequest.value = request
    }
}

/**
 * Web pages stay in the view, other schemes go to the app that handles them; app assets are
 * served from the assets folder and static files from the web cache (common/web).
 */
fun newWebViewClient(url: String, wv: WebView, navigator: WebViewNavigator) = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        if (scheme == "http" || scheme == "https") return false
        runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        navigator.setCurrentUrl(url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.isAssetRequest()) return request.loadAssetResponse(wv.context)
        if (request.isStaticResource()) return request.cacheResourceRequest(wv.context)
        return super.shouldInterceptRequest(view, request)
    }
}
