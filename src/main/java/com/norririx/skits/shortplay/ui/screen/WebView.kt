/*
 * Hosts a pooled Android WebView inside Compose and connects it to a WebViewNavigator. The
 * AndroidView factory takes a view from WebViewPool, attaches the download, long-click, chrome and
 * page clients, and stores the view in state. A LaunchedEffect keyed on that state then gives the
 * navigator its back, forward and reload actions. Page permission requests kept in mRequest, which
 * is handed to the chrome client, go through a runtime permission launcher whose result grants or
 * denies them. The view goes back to the pool when it is released.
 */
package com.norririx.skits.shortplay.ui.screen

import android.view.View
import android.view.ViewGroup.LayoutParams
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.CoroutineScope

import unnamed.WebViewPool

@Suppress("MemberVisibilityCanBePrivate")
@Composable
fun WebView(
  url: String,
  navigator: WebViewNavigator,
  modifier: Modifier = Modifier,
  onUrlChanged: (String) -> Unit = {},
  onTitleChanged: (String) -> Unit = {},
  onClose: () -> Unit = {},
  onPageChanged: (String, String) -> Unit = { _, _ -> },
  onMessage: (String) -> Unit = {},
) {

  val state = remember { mutableStateOf<WebView?>(null) }
  val mUrl = remember { mutableStateOf<String?>(null) }
  val isDesktop = remember { mutableStateOf(false) }
  val mView = remember { mutableStateOf<View?>(null) }
  val mRequest = remember { mutableStateOf<PermissionRequest?>(null) }
  val shownUrl = remember { mutableStateOf(url) }

  // Back is always consumed here and passed to the navigator instead of the default back handling.
  BackHandler(
    enabled = true,
    onBack = { navigator.navigateBack() },
  )

  // The effect is keyed on the view, so it does nothing until the factory publishes a view into
  // state, and it runs again if the view or navigator changes.
  state.value.let { webView ->
    LaunchedEffect(webView, navigator) {
      webView?.let { wv ->
        navigator.handleNavigationEvents(
          newBackAction(wv, onUrlChanged, onClose),
          newForwardAction(wv, onTitleChanged),
          newReloadAction(wv),
        )
        navigator.setPageTitle(wv.url)
      }
    }
  }

  // Page resources not listed here are never turned into runtime permissions and are never
  // granted.
  val permissionMap = mapOf(
    PermissionRequest.RESOURCE_VIDEO_CAPTURE to android.Manifest.permission.CAMERA,
    PermissionRequest.RESOURCE_AUDIO_CAPTURE to android.Manifest.permission.RECORD_AUDIO
  )

  val actReq = ActivityResultContracts.RequestMultiplePermissions()
  val launcher = rememberLauncherForActivityResult(actReq) { granted ->
    mRequest.value?.let { request ->
      var isGrant = true
      // One refused permission is enough to mark the whole request as not granted.
      granted.entries.map {
        if (!it.value) isGrant = false
      }
      // Only the resources in permissionMap are granted, and only when every runtime permission
      // came back true; otherwise the request is denied.
      val allowed = request.resources.filter { permissionMap.containsKey(it) }
      if (isGrant && allowed.isNotEmpty()) {
        request.grant(allowed.toTypedArray())
      } else {
        request.deny()
      }
    }
  }

  // Keyed on the current request, so each new request starts the launcher. For example, a request
  // for video and audio capture asks for CAMERA and RECORD_AUDIO.
  LaunchedEffect(mRequest.value) {
    val requestedAccess = ArrayList<String>()
    mRequest.value?.let {
      it.resources?.forEach { res ->
        val per = permissionMap[res]
        per?.let { r ->
          requestedAccess.add(r)
        }
      }
    }
    launcher.launch(requestedAccess.toTypedArray())
  }

  AndroidView(
    factory = { ctx ->
      val activity = ctx as ComponentActivity
      val windowManager = activity.windowManager
      WebViewPool.instance.obtain(ctx, url).apply {
        setDownloadListener(newDownloadListener(ctx, this))
        setOnLongClickListener(newLongClickListener(this, mView, isDesktop))
        layoutParams =
          FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
          )
        webChromeClient = newWebChromeClient(
          navigator,
          ctx,
          onPageChanged,
          windowManager,
          mUrl,
          mRequest
        )
        webViewClient = newWebViewClient(url, this, navigator)

        // A pooled view that already holds a valid url keeps its page rather than reloading the
        // given one.
        if (URLUtil.isValidUrl(url) && !(URLUtil.isValidUrl(this.url))) {
          loadUrl(url)
        }

        // Setting state here is what lets the navigator effect above run with a non-null view.
        state.value = this
      }
    },
    modifier = modifier,
    // A new address given while a page is shown is loaded into the same view.
    update = { wv -> if (shownUrl.value != url) { shownUrl.value = url; if (URLUtil.isValidUrl(url)) wv.loadUrl(url) } },
    onRelease = { wr -> WebViewPool.instance.release(wr) }
  )
}

/**
 * Creates and remembers a [WebViewNavigator]. The navigator is tied to the composition and
 * is used to handle navigation events within a WebView.
 *
 * @param coroutineScope The CoroutineScope used by the navigator.
 * @return An instance of [WebViewNavigator] associated with the provided `coroutineScope`.
 */
@Composable
fun rememberWebViewNavigator(
  coroutineScope: CoroutineScope = rememberCoroutineScope()
): WebViewNavigator {
  // Keyed on the scope, so a new navigator is built only when the scope changes.
  return remember(coroutineScope) {
    WebViewNavigator(coroutineScope)
  }
}
