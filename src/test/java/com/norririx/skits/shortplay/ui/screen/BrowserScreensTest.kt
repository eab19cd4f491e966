/*
 * Tests the in-app browser through MainActivity under the compose test rule: the Browser tab's
 * site tiles and history list, the start page with its address/search field, back handling in the
 * WebView wrapper, permission requests, and a caching web client. The WebView is Robolectric's
 * shadow, so loads are checked through lastLoadedUrl. Page callbacks for titles, permission
 * requests and resource requests are invoked by hand on the shadow's chrome and web clients.
 * History lives in the app's Room database; it is emptied before each test, then seeded and read
 * through the DAO in rows keyed by CryptoUtil.urlId of the address.
 */
package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.model.d.BrowserHistoryData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import unnamed.CryptoUtil
import unnamed.ShortPlayDaoImpl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BrowserScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dao get() = StpRoomHelp.database

    /**
     * clearAllTables runs on the IO dispatcher because Room rejects that call on the main thread;
     * every test starts with no history.
     */
    @Before
    fun clear() = runBlocking(Dispatchers.IO) { (dao as ShortPlayDaoImpl).__db.clearAllTables() }

    /**
     * The title is derived from the time, so time 3000 gives "Title 3000", and the on-screen order
     * shows how the list sorts.
     */
    private fun row(url: String, time: Long) = BrowserHistoryData(CryptoUtil.urlId(url), url, "Title $time", time)

    /**
     * Depth-first search of the view tree for the first WebView; returns null when there is none.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findWebView() } }

    private fun webView(): WebView {
        // The WebView exists only after navigation and composition, so this polls for up to 5 s
        // before reading it.
        rule.waitUntil(5000) { rule.activity.window.decorView.findWebView() != null }
        return rule.activity.window.decorView.findWebView()!!
    }

    /**
     * Compose idle, then the looper's clock moved by ms, then compose idle again, so both delayed
     * main-thread work and the recomposition it triggers finish.
     */
    private fun idle(ms: Long) {
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    private fun openBrowserTab() = rule.onNodeWithText("Browser").performClick()

    /**
     * Clears, fills and submits through the IME action; onNode fails unless exactly one node has a
     * set-text action.
     */
    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
    }

    private fun history() = runBlocking { dao.getLatestBrowserHistory() }

    @Test
    fun tileOpensItsSiteInTheBrowser() {
        openBrowserTab()
        rule.onNodeWithText("TikTok").performClick()
        assertEquals("https://www.tiktok.com/foryou", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun searchPillOpensStartPageWhereAddressOrSearchTextLoads() {
        openBrowserTab()
        rule.onNodeWithText("Search").performClick()
        rule.onNodeWithText("Recommend").assertExists()
        // Plain words become a search URL with the text percent-encoded; the space turns into %20.
        type("cute cats")
        val wv = webView()
        assertEquals("https://www.google.com/search?q=cute%20cats", shadowOf(wv).lastLoadedUrl)
        type("https://example.com/page")
        assertEquals("https://example.com/page", shadowOf(wv).lastLoadedUrl)
        // "www.example.com" is no https address, so it is searched for
        type("www.example.com")
        assertEquals("https://www.google.com/search?q=www.example.com", shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun tabListsHistoryNewestFirstOpensAndDeletesAnEntry() {
        // The rows are inserted out of time order, so the list has to sort by time, newest first.
        runBlocking { dao.insertBrowserHistory(row("https://a.example/", 1000), row("https://b.example/", 3000), row("https://c.example/", 2000)) }
        openBrowserTab()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Title", substring = true).fetchSemanticsNodes().size == 3 }
        val titles = rule.onAllNodesWithText("Title", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("Title 3000", "Title 2000", "Title 1000"), titles)

        // The first Button-role node belongs to the top row, time 3000, so that row leaves both
        // the database and the screen.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0].performClick()
        rule.waitUntil(5000) { history().size == 2 }
        assertEquals(listOf("https://c.example/", "https://a.example/"), history().map { it.url })
        rule.onNodeWithText("Title 3000").assertDoesNotExist()

        // Tapping a remaining row loads its stored address.
        rule.onNodeWithText("Title 1000").performClick()
        assertEquals("https://a.example/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun eachPageIsSavedOncePerAddressWithTheNewestTime() {
        // A row for the same address already exists at time 1000; single() after each title shows
        // the page was updated in place, not added.
        runBlocking { dao.insertBrowserHistory(row("https://discord.com/", 1000)) }
        openBrowserTab()
        rule.onNodeWithText("Discord").performClick()
        val wv = webView()
        val chrome = shadowOf(wv).webChromeClient
        // The title callback triggers the save; calling it by hand acts as the page reporting its
        // title.
        chrome.onReceivedTitle(wv, "Discord")
        rule.waitUntil(5000) { history().single().urlTitle == "Discord" }
        val first = history().single()
        // A time above 1000 shows that the save wrote the current time, not the old one.
        assertTrue(first.saveTime > 1000)
        chrome.onReceivedTitle(wv, "Discord | Chat")
        rule.waitUntil(5000) { history().single().urlTitle == "Discord | Chat" }
        val saved = history().single()
        assertEquals("https://discord.com/", saved.url)
        // The check is >= rather than >, because two saves can fall in the same millisecond.
        assertTrue(saved.saveTime >= first.saveTime)
    }

    @Test
    fun startPageShowsHistoryAndRecommendationsAndClearEmptiesIt() {
        runBlocking { dao.insertBrowserHistory(row("https://a.example/", 1000), row("https://b.example/", 2000)) }
        openBrowserTab()
        rule.onNodeWithText("Search").performClick()
        // History loads asynchronously, so the test waits for one entry before asserting the
        // other.
        rule.waitUntil(5000) { rule.onAllNodesWithText("https://b.example/").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("https://a.example/").assertExists()
        rule.onNodeWithText("Recommend").assertExists()

        // The clear control is a clickable with no text or description, a sibling of the History
        // heading, and not the text field.
        val icon = SemanticsMatcher("plain icon") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }
        rule.onNode(hasClickAction() and hasAnySibling(hasText("History")) and icon and !hasSetTextAction()).performClick()
        rule.waitUntil(5000) { history().isEmpty() }
        rule.onNodeWithText("https://a.example/").assertDoesNotExist()

        rule.onNodeWithText("Instagram").performClick()
        assertEquals("https://www.instagram.com/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun backWalksThePageHistoryThenCloses() {
        var closed = false
        // The WebView composable is set as the activity's content on the UI thread, outside the
        // app's navigation; the navigator is captured to drive back presses.
        rule.runOnUiThread {
            rule.activity.setContent {
                WebView(url = "https://first.example/", navigator = rememberWebViewNavigator().also { navigator = it }, onClose = { closed = true })
            }
        }
        val wv = webView()
        // the page history the view has walked: the first page, then a link to the second
        shadowOf(wv).pushEntryToHistory("https://first.example/")
        shadowOf(wv).pushEntryToHistory("https://second.example/")
        idle(100)
        // The first back goes to the previous page; 400 ms lets the navigator's posted work run.
        navigator.navigateBack(); idle(400)
        assertEquals("https://first.example/", wv.url)
        // With no page left, the second back calls onClose.
        navigator.navigateBack(); idle(400)
        assertTrue(closed)
    }

    /**
     * Assigned from inside the composition in backWalksThePageHistoryThenCloses.
     */
    private lateinit var navigator: WebViewNavigator

    @Test
    fun pageGetsOnlyTheCaptureResourcesTheUserGrants() {
        openBrowserTab()
        rule.onNodeWithText("Discord").performClick()
        val wv = webView()
        val answers = mutableListOf<List<String>?>()
        // Invokes the chrome client's permission hook with a request that records its answer: the
        // granted list, or null for a deny.
        fun ask(vararg resources: String) {
            rule.runOnUiThread {
                shadowOf(wv).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                    override fun getOrigin() = Uri.parse("https://discord.com/")
                    override fun getResources() = arrayOf(*resources)
                    override fun grant(granted: Array<String>) { answers += granted.toList() }
                    override fun deny() { answers += null }
                })
            }
            idle(100)
        }
        fun answerCamera(result: Int) {
            // Checks that the app asked the runtime for CAMERA alone, then answers with the given
            // result.
            val request = shadowOf(rule.activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result)) }
            idle(100)
        }
        // a resource with no runtime permission behind it is not the user's to grant here
        ask(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        // Video capture sits behind CAMERA, so the app asks the user; when that is denied, the
        // whole request is denied.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        answerCamera(PackageManager.PERMISSION_DENIED)
        // When CAMERA is granted, the page gets video capture alone; protected media is still left
        // out.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        answerCamera(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(null, null, listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers)
    }

    @Test
    fun webClientServesStaticFilesThroughTheWebCache() {
        // Port 0 lets the system pick a free loopback port; the handler always serves the same
        // six-byte CSS body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/site.css") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("body{}".toByteArray()) } }
        server.start()
        openBrowserTab()
        rule.onNodeWithText("Facebook").performClick()
        val wv = webView()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:${server.address.port}/site.css")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(wv).webViewClient
        // The first interception fetches from the server, and the answer is stored in the web
        // cache.
        assertEquals("body{}", client.shouldInterceptRequest(wv, request)!!.data.reader().readText())
        // With the server stopped, the second answer can only come from the cache.
        server.stop(0)
        // served again from the cache with the server gone
        assertEquals("body{}", client.shouldInterceptRequest(wv, request)!!.data.reader().readText())
    }
}
