package com.norririx.skits.shortplay.ui.screen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.android.ump.ConsentInformation
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.ui.theme.ShortPlayTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.norririx.skits.shortplay.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AboutPage
import unnamed.AppConfig
import unnamed.CoinsPage
import unnamed.HistoryPage
import java.time.Duration

@RunWith(AppTestRunner::class)
class AppMoreScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context get() = RuntimeEnvironment.getApplication()
    private val app get() = shadowOf(context)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() = ConsentInformation.setConsentRequired(false)

    private fun host(content: @Composable () -> Unit): ActivityController<ComponentActivity> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { ShortPlayTheme(content = content) }
        compose.waitForIdle()
        return activity
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun morePageShowsTheGuestAndLeadsToCoinsHistoryAndAbout() {
        val routes = mutableListOf<String>()
        host { AppMoreScreen(onNavigate = { routes += it }) }

        assertTrue(shows(context.getString(R.string.guest)))
        click(context.getString(R.string.my_coins))
        click(context.getString(R.string.history))
        click(context.getString(R.string.about_us))
        assertEquals(listOf(CoinsPage.route, HistoryPage.route, AboutPage.route), routes)
    }

    @Test
    fun aboutSharesTheStoreLinkAndOpensThePrivacyPolicyWithoutAWarmStartOnReturn() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        val about = host { AboutScreen() }
        assertTrue(shows("1.0.0"))

        click(context.getString(R.string.share))
        val share = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals(context.getString(R.string.gp_play_link), share?.getStringExtra(Intent.EXTRA_TEXT))

        click(context.getString(R.string.privacy_policy))
        assertEquals(context.getString(R.string.privacy_policy_link), app.nextStartedActivity.dataString)
        assertTrue(AppConfig.isSkipHotStart())

        about.pause().stop()
        looper.idleFor(Duration.ofSeconds(1))
        about.start().resume()
        looper.idle()
        assertNull(app.nextStartedActivity)
        assertFalse(AppConfig.isSkipHotStart())
    }

    @Test
    fun privacySettingShowsOnlyWhereConsentRequiresIt() {
        host { AboutScreen() }
        assertFalse(shows("Privacy Setting"))

        ConsentInformation.setConsentRequired(true)
        host { AboutScreen() }
        assertTrue(shows("Privacy Setting"))
    }
}
