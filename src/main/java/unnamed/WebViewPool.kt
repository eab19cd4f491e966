package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Keeps released WebViews by the address they were obtained for, so coming back to the same
 * address hands out the same view with its page; a new address gets a new view.
 */
class WebViewPool {
    private val idle = LinkedHashMap<String, WebView>()
    private val obtainedFor = HashMap<WebView, String>()

    @SuppressLint("SetJavaScriptEnabled")
    fun obtain(context: Context, url: String): WebView {
        val webView = idle.remove(url)?.also {
            (it.context as MutableContextWrapper).baseContext = context
        } ?: WebView(MutableContextWrapper(context)).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
        }
        obtainedFor[webView] = url
        return webView
    }

    fun release(webView: WebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        val context = webView.context as MutableContextWrapper
        context.baseContext = context.applicationContext
        val url = obtainedFor.remove(webView) ?: return webView.destroy()
        idle.remove(url)?.destroy()
        idle[url] = webView
        if (idle.size > MAX_IDLE) idle.remove(idle.keys.first())?.destroy()
    }

    companion object {
        private const val MAX_IDLE = 3
        val instance = WebViewPool()
    }
}
