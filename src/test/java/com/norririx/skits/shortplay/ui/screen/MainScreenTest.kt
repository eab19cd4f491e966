/*
 * Robolectric tests that drive MainActivity through the shared click and visibleTexts helpers. One
 * test switches tabs and checks each screen by text only it shows. The other checks that the
 * chosen tab survives recreation.
 */
package com.norririx.skits.shortplay.ui.screen

import android.os.Looper
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.ui.MainActivity
import com.norririx.skits.shortplay.ui.click
import com.norririx.skits.shortplay.ui.visibleTexts
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MainScreenTest {

    /**
     * Runs whatever is still queued on the main looper before the next test starts.
     */
    @After
    fun tearDown() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tabsSwitchBetweenTheirScreensAndTheBrowserTabOpensTheBrowser() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // History is shown on the tab the activity opens with.
        assertTrue(visibleTexts(main).contains("History"))

        click(main, "Music")
        assertTrue(visibleTexts(main).contains("Playlist"))
        // Switching tabs removes the History screen's text.
        assertFalse(visibleTexts(main).contains("History"))

        click(main, "Browser")
        // Messenger is text the Browser tab shows.
        assertTrue(visibleTexts(main).contains("Messenger"))
        click(main, "Search")
        assertTrue(visibleTexts(main).contains("Recommend"))
    }

    @Test
    fun theChosenTabIsKeptWhenTheActivityIsRecreated() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(main.get(), "Music")

        // recreate() destroys the activity and builds it again from its saved state.
        main.recreate()
        assertTrue(visibleTexts(main.get()).contains("Playlist"))
    }
}
