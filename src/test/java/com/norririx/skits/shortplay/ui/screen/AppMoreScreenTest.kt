/*
 * Tests AppMoreScreen and AboutScreen by hosting them in a bare ComponentActivity, and drives them
 * with the semantics helpers from ui instead of a compose test rule. Taps go through the click
 * helpers, and waits for Room and Firebase work go through waitFor. The message-switch test reads
 * Firebase's pending topic operations by reflection to see what each tap requested. The about test
 * resets the process lifecycle, so leaving for a browser and coming back can be checked against
 * AppConfig's hot-start skip flag. The consent test sets a static flag that tearDown clears.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.model.d.StpUserInfoRData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.click
import com.norririx.skits.shortplay.ui.resetProcessLifecycle
import com.norririx.skits.shortplay.ui.semanticsNodes
import com.norririx.skits.shortplay.ui.text
import com.norririx.skits.shortplay.ui.theme.ShortPlayTheme
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import com.norririx.skits.shortplay.ui.visibleTexts
import com.norririx.skits.shortplay.ui.waitFor
import com.google.android.ump.ConsentInformation
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AboutPage
import unnamed.AppConfig
import unnamed.CoinsPage
import unnamed.HistoryPage
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(AppTestRunner::class)
class AppMoreScreenTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val app get() = shadowOf(context)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        // The consent flag is static and outlives the test, so it is reset here; idle() then
        // drains the main looper before the next test.
        ConsentInformation.setConsentRequired(false)
        looper.idle()
    }

    /**
     * setup() takes the activity through create, start and resume; idle() runs the first
     * composition, so the semantics tree exists when a test reads it. The controller is returned
     * so that a test can pause, stop and restart the activity.
     */
    private fun host(content: @Composable () -> Unit): ActivityController<ComponentActivity> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { ShortPlayTheme(content = content) }
        looper.idle()
        return activity
    }

    @Test
    fun morePageShowsTheGuestAndLeadsToCoinsHistoryAndAbout() {
        // Routes are collected in tap order; the assertion expects exactly three.
        val routes = mutableListOf<String>()
        val more = host { AppMoreScreen(onNavigate = { routes += it }) }.get()

        assertTrue(visibleTexts(more).contains(context.getString(R.string.guest)))
        click(more, context.getString(R.string.my_coins))
        click(more, context.getString(R.string.history))
        click(more, context.getString(R.string.about_us))
        assertEquals(listOf(CoinsPage.route, HistoryPage.route, AboutPage.route), routes)
    }

    // Firebase keeps each topic operation in its store until the server has it (not reachable here).
    private fun topicOperations(): List<String> {
        // The store's instance sits in a static weak reference; a null or collected instance means
        // no operations yet, and the method returns an empty list.
        val store = Class.forName("com.google.firebase.messaging.TopicsStore")
        val instance = (store.getDeclaredField("topicsStoreWeakReference").apply { isAccessible = true }
            .get(null) as WeakReference<*>?)?.get() ?: return emptyList()
        val operations = store.getDeclaredMethod("getOperations").apply { isAccessible = true }.invoke(instance) as List<*>
        // Each pending operation is compared in its serialized string form.
        return operations.map { it!!.javaClass.getMethod("serialize").apply { isAccessible = true }.invoke(it) as String }
    }

    @Test
    fun messageSwitchTurnedOffUnsubscribesAndStaysOffThenOnSubscribesAgain() {
        // The row starts with notices on, so the first tap turns them off and the second turns
        // them back on.
        runBlocking { StpRoomHelp.database.insertUserInfo(StpUserInfoRData(msgNotice = true)) }
        lateinit var model: StpUserViewModel
        val more = host { model = viewModel(); AppMoreScreen(model = model) }.get()
        // The view model reads and writes the user row on Room's executor.
        val settled = { model.viewModelScope.coroutineContext.job.children.none { it.isActive } }
        waitFor(settled)
        // Operations that existed before the taps are set aside; only those added after them are
        // compared.
        val before = topicOperations()
        fun tapSwitch() {
            // The switch has no text of its own: it is the clickable child of the row that holds
            // the message label.
            val row = semanticsNodes(more).first { it.text() == context.getString(R.string.message) }.parent!!
            click(row.children.first { SemanticsActions.OnClick in it.config })
            waitFor(settled)
        }

        tapSwitch()
        waitFor { topicOperations().size > before.size }
        // The flag is read straight from Room and paired with the new operations; after the first
        // tap that is false with one U!NormalMessage entry.
        val stored = runBlocking { StpRoomHelp.database.getUserInfo() }?.msgNotice
        assertEquals(false to listOf("U!NormalMessage"), stored to topicOperations().drop(before.size))
        // Subscribing waits for Firebase's answer (no Play services here), so only the request is seen.
        tapSwitch()
        waitFor { topicOperations().size > before.size + 1 }
        assertEquals(listOf("U!NormalMessage", "S!NormalMessage"), topicOperations().drop(before.size))
    }

    @Test
    fun aboutSharesTheStoreLinkAndOpensThePrivacyPolicyWithoutAWarmStartOnReturn() {
        // A browser activity that accepts https VIEW intents, so the privacy-policy link resolves
        // to an activity.
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        // Puts the process lifecycle back to no started activity, so this activity's start is the
        // first one the app sees.
        resetProcessLifecycle()
        val about = host { AboutScreen() }
        // Hosted without the splash, so its first start may already count as a warm start.
        while (app.nextStartedActivity != null) continue
        assertTrue(visibleTexts(about.get()).contains("1.0.0"))

        click(about.get(), context.getString(R.string.share))
        // The share tap starts an intent that wraps the real share intent in EXTRA_INTENT; the
        // store link is that inner intent's text.
        val share = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals(context.getString(R.string.gp_play_link), share?.getStringExtra(Intent.EXTRA_TEXT))

        click(about.get(), context.getString(R.string.privacy_policy))
        assertEquals(context.getString(R.string.privacy_policy_link), app.nextStartedActivity.dataString)
        // Opening the link sets the skip flag before the app leaves the foreground.
        assertTrue(AppConfig.isSkipHotStart())

        // Pause and stop, then start and resume, are the trip out to the browser and back, with 1
        // s of the looper's clock in between.
        about.pause().stop()
        looper.idleFor(Duration.ofSeconds(1))
        about.start().resume()
        looper.idle()
        // The return starts no activity and leaves the flag false, so the flag covered exactly one
        // return.
        assertNull(app.nextStartedActivity)
        assertFalse(AppConfig.isSkipHotStart())
    }

    @Test
    fun privacySettingShowsOnlyWhereConsentRequiresIt() {
        // Each host call builds a new activity, so the second one composes after the flag has
        // changed.
        assertFalse(visibleTexts(host { AboutScreen() }.get()).contains("Privacy Setting"))

        ConsentInformation.setConsentRequired(true)
        assertTrue(visibleTexts(host { AboutScreen() }.get()).contains("Privacy Setting"))
    }
}
