/*
 * Hosts the app's three main tabs and switches between them on a saved index. A tab click writes
 * that index, which recomposes both the content area and the tab bar. Every tab screen reports
 * navigation through the one onNavigateTo callback; the Music tab's item is turned into a string
 * first.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.norririx.skits.shortplay.model.d.StpTabData
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R

/**
 * The main page: the Video, Browser and Music tabs over a bottom tab bar. Each tab screen has its
 * own top bar; this page pads the system bars and leaves the background to the nav host.
 */
@Composable
fun MainScreen(mediaViewModel: LocalMediaViewModel, onNavigateTo: (String) -> Unit = {}) {
    // rememberSaveable keeps the chosen tab across activity recreation, not only across
    // recompositions.
    val selectedTabIndex = rememberSaveable(init = SelectedTabIndexFactory)
    // The order of this list must match the when branches below: entry 0 is Video, 1 is Browser
    // and 2 is Music.
    val tabs = listOf(
        StpTabData(stringResource(R.string.video), R.drawable.icon_t_video_normal, R.drawable.icon_t_video_select),
        StpTabData("Browser", R.drawable.icon_t_browser_normal, R.drawable.icon_t_browser_select),
        StpTabData(stringResource(R.string.music), R.drawable.icon_t_music_normal, R.drawable.icon_t_music_select),
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // weight(1f) gives the tab content all the height left over after the TabRow has been
        // measured.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // Only the selected tab's screen is composed. Index 2, and any index past it, falls to
            // the Music screen.
            when (selectedTabIndex.intValue) {
                0 -> T2VideoScreen(mediaViewModel, onNavigate = onNavigateTo)
                1 -> T3BrowserScreen(onUrlClick = onNavigateTo)
                else -> T4MusicScreen(onItemClick = { onNavigateTo(it.toString()) })
            }
        }
        // With an empty indicator and no divider, the selected tab is marked only by its icon and
        // its content colour.
        TabRow(
            selectedTabIndex = selectedTabIndex.intValue,
            containerColor = Color.Transparent,
            indicator = {},
            divider = MainScreenLambdas.noDivider
        ) {
            // For each tab, the icon switches from tabIconFRes to tabIconTRes when that tab's
            // index is the selected one.
            tabs.forEachIndexed { index, tab ->
                Tab(
                    selected = index == selectedTabIndex.intValue,
                    onClick = { selectedTabIndex.intValue = index },
                    text = { Text(text = tab.tabName) },
                    icon = {
                        Image(
                            painter = painterResource(
                                id = if (index == selectedTabIndex.intValue) tab.tabIconTRes else tab.tabIconFRes
                            ),
                            contentDescription = null
                        )
                    },
                    selectedContentColor = ColorTokens.tabSelected(),
                    unselectedContentColor = ColorTokens.tabUnselected()
                )
            }
        }
    }
}
