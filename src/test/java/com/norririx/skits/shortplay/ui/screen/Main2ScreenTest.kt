package com.norririx.skits.shortplay.ui.screen

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norririx.skits.shortplay.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.norririx.skits.shortplay.AppTestRunner

@RunWith(AppTestRunner::class)
class Main2ScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun selectTab(name: String) {
        compose.onNode(hasText(name) and isSelectable()).performClick()
        compose.waitForIdle()
    }

    @Test
    fun tabsSwitchBetweenTheirScreensAndTheBrowserTabOpensTheBrowser() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        assertTrue(shows("History"))

        selectTab("Music")
        assertTrue(shows("Playlist"))
        assertTrue(!shows("History"))

        selectTab("Browser")
        assertTrue(shows("Messenger"))
        compose.onNodeWithText("Search").performClick()
        compose.waitForIdle()
        assertTrue(shows("Recommend"))
    }

    @Test
    fun theChosenTabIsKeptWhenTheActivityIsRecreated() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        selectTab("Music")

        main.recreate()
        compose.waitForIdle()
        assertTrue(shows("Playlist"))
    }
}
