/*
 * Builds the app's Compose navigation graph and defines the three NavHostController helpers that
 * every screen callback goes through. Each page route maps to one screen. Forward moves use
 * navigateSingleTopTo, which trims the stack back to the main page and picks an interstitial
 * action from the target route. Back moves use popToHomeWithAd or popToHome, and both return
 * straight to the main page rather than to the previous entry. One LocalMediaViewModel is created
 * in the host and handed to the main, local video play and local video folder screens, so they
 * share its state.
 */
package com.norririx.skits.shortplay.ui.nav

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMgInterMob
import com.norririx.skits.shortplay.ui.LocalMusicPlayActivity
import com.norririx.skits.shortplay.ui.screen.AboutScreen
import com.norririx.skits.shortplay.ui.screen.AppMoreScreen
import com.norririx.skits.shortplay.ui.screen.CoinsScreen
import com.norririx.skits.shortplay.ui.screen.HistoryScreen
import com.norririx.skits.shortplay.ui.screen.LocalMusicFolderScreen
import com.norririx.skits.shortplay.ui.screen.LocalVideoFolderScreen
import com.norririx.skits.shortplay.ui.screen.LocalVideoPlayScreen
import com.norririx.skits.shortplay.ui.screen.MainScreen
import com.norririx.skits.shortplay.ui.screen.SingleVideoPlayScreen
import com.norririx.skits.shortplay.ui.screen.VideoPlayScreen
import com.norririx.skits.shortplay.ui.screen.WebBrowserScreen
import com.norririx.skits.shortplay.ui.screen.findActivity
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel
import unnamed.AboutPage
import unnamed.AppConfig
import unnamed.CoinsPage
import unnamed.HistoryPage
import unnamed.LocalMusicFolderPage
import unnamed.LocalVideoFolderPage
import unnamed.LocalVideoPlayPage
import unnamed.MainPage
import unnamed.MorePage
import unnamed.PrefStore

@Composable
fun StpNavHost(
    modifier: Modifier = Modifier,
    navController: NavHostController
) {
    val context = LocalContext.current
    // remember keeps this single instance across recompositions of the host, but it is not tied to
    // any back stack entry. It is lost if the host leaves composition, for example when the
    // activity is recreated.
    val localMediaViewModel = remember { LocalMediaViewModel() }

    NavHost(
        navController = navController,
        startDestination = MainPage.route,
        modifier = modifier
    ) {

        composable(MainPage.route) {
            // This call sits inside the destination's content lambda, so it runs each time that
            // content is composed, not just once per navigation.
            AppConfig.logScreen("MainScreen")
            MainScreen(
                localMediaViewModel,
                onNavigateTo = { route -> navController.navigateSingleTopTo(context, route) },
            )
        }

        composable(HistoryPage.route) {
            AppConfig.logScreen("HistoryScreen")
            HistoryScreen(
                onBack = { navController.popToHomeWithAd(context) },
                onPlay = { route -> navController.navigateSingleTopTo(context, route) },
            )
        }

        composable(CoinsPage.route) {
            CoinsScreen(
                onBack = { navController.popToHomeWithAd(context) },
                onNavigate = { route -> navController.navigateSingleTopTo(context, route) },
            )
        }

        composable(MorePage.route) {
            AppConfig.logScreen("MoreScreen")
            AppMoreScreen(
                onBack = { navController.popToHomeWithAd(context) },
                onNavigate = { route -> navController.navigateSingleTopTo(context, route) },
            )
        }

        composable(AboutPage.route) {
            AppConfig.logScreen("AboutScreen")
            AboutScreen(
                onBack = { navController.popToHomeWithAd(context) },
            )
        }

        composable(LocalVideoPlayPage.route) {
            AppConfig.logScreen("LocalVideoPlayScreen")
            LocalVideoPlayScreen(
                localMediaViewModel,
                onBack = { navController.popToHomeWithAd(context) },
                onNavigate = { route -> navController.navigateSingleTopTo(context, route) },
            )
        }

        // The URL comes from the arg_load_url path argument. If it is absent, this destination
        // composes nothing and shows an empty screen.
        composable(
            StpSinglePlayPage.routePattern,
            arguments = StpSinglePlayPage.arguments
        ) { entry ->
            val url = entry.arguments?.getString("arg_load_url")
            if (url != null) {
                AppConfig.logScreen("SingleVideoPlayScreen")
                SingleVideoPlayScreen(
                    url = url,
                    onBack = { navController.popToHomeWithAd(context) },
                    onNavigate = { route -> navController.navigateSingleTopTo(context, route) },
                )
            }
        }

        composable(LocalVideoFolderPage.route) {
            AppConfig.logScreen("LocalVideoFolderScreen")
            LocalVideoFolderScreen(
                localMediaViewModel,
                onBack = { navController.popToHomeWithAd(context) },
                onNavigate = { route -> navController.navigateSingleTopTo(context, route) },
            )
        }

        // Playback opens LocalMusicPlayActivity directly instead of navigating. As a result, no
        // route-based ad check runs and no entry is added to this back stack.
        composable(LocalMusicFolderPage.route) {
            AppConfig.logScreen("LocalMusicFolderScreen")
            LocalMusicFolderScreen(
                onBack = { navController.popToHomeWithAd(context) },
                onPlay = {
                    context.startActivity(Intent(context, LocalMusicPlayActivity::class.java))
                },
            )
        }

        composable(
            StpPlayPage.routePattern,
            arguments = StpPlayPage.arguments
        ) { entry ->
            val albumId = entry.arguments?.getString("play_album_id")
            // albumId is required. Without it the destination renders nothing. The other values
            // fall back to an empty name and cover, episode 1 of 20, and position 0.
            if (albumId != null) {
                val albumName = entry.arguments?.getString("play_album_name") ?: ""
                val albumCoverUrl = entry.arguments?.getString("play_album_cover_url") ?: ""
                // Bundle.getInt and getLong return 0, not null, for a missing key. Because albumId
                // was already read from this same non-null bundle, whatever the bundle holds is
                // used as is.
                val episode = entry.arguments?.getInt("play_episode") ?: 1
                val totalEpisode = entry.arguments?.getInt("play_total_episode") ?: 20
                val seek = entry.arguments?.getLong("play_seek") ?: 0L
                AppConfig.logScreen("VideoPlayScreen")
                VideoPlayScreen(
                    albumId = albumId,
                    albumName = albumName,
                    coverUrl = albumCoverUrl,
                    startSort = episode,
                    totalSort = totalEpisode,
                    lastWatchTime = seek,
                    onBack = { needAd ->
                        if (needAd) navController.popToHomeWithAd(context) else navController.popToHome()
                    },
                    onNavigate = { route -> navController.navigateSingleTopTo(context, route) },
                )
            }
        }

        composable(
            StpWebBrowserPage.routePattern,
            arguments = StpWebBrowserPage.arguments
        ) { entry ->
            val url = entry.arguments?.getString("arg_load_url")
            if (url != null) {
                AppConfig.logScreen("WebBrowserScreen")
                WebBrowserScreen(
                    loadUrl = url,
                    onBack = { navController.popToHomeWithAd(context) },
                )
            }
        }

        // This is the bare browser route, opened with an empty URL. It is the only browser route
        // whose navigation reaches the IT_BROWSER_SEARCH_BACK branch, because that branch compares
        // the route for exact equality.
        composable(StpWebBrowserPage.route) {
            AppConfig.logScreen("WebBrowserScreen")
            WebBrowserScreen(
                loadUrl = "",
                onBack = { navController.popToHomeWithAd(context) },
            )
        }
    }

}

/**
 * Every forward navigation pops back to MainPage while saving state, so the stack stays main plus
 * one screen. launchSingleTop stops the same top destination from being stacked twice. The ad
 * logic lives inside the options lambda, so it runs while navigate builds its options, before the
 * screen changes.
 */
fun NavHostController.navigateSingleTopTo(context:Context, route: String) {
    this.navigate(route) {
        popUpTo(MainPage.route) {
            saveState = true
        }
        launchSingleTop = true
        // The interstitial shown depends on the target route
        context.findActivity()?.let {
            // startsWith is used so that routes built from StpPlayPage.route plus appended
            // arguments still match.
            if (route.startsWith(StpPlayPage.route)) {
                // The flag defaults to true and is not written here. While it stays true, the play
                // interstitial check runs. Once it is false, the ad is only loaded.
                val firstOpen = PrefStore.getInstance().getBoolean("sp_first_back_play", true)
                if (firstOpen) {
                    StpMgInterMob.getInstance().checkShowMob(it, StpMobEnum.IT_PLAY, false) {
                    }
                } else {
                    StpMgInterMob.getInstance().loadMob(context, StpMobEnum.IT_PLAY) {
                    }
                }
            } else if (route == StpWebBrowserPage.route) {
                StpMgInterMob.getInstance().checkShowMob(it, StpMobEnum.IT_BROWSER_SEARCH_BACK) {
                }
            } else if (route.startsWith(LocalVideoPlayPage.route)) {
                StpMgInterMob.getInstance().checkShowMob(it, StpMobEnum.IT_MEDIA_PLAY, true) {
                }
            } else if (route.startsWith(AboutPage.route)) {
                StpMgInterMob.getInstance().loadMob(context, StpMobEnum.IT_BACK) {
                }
            } else {
                // Every other route ends up here, including the history, coins and more pages.
                StpMgInterMob.getInstance().checkShowMob(it, StpMobEnum.IT_BACK, true) {
                }
            }
        }
    }
}

/**
 * The back ad check runs before the pop. If no activity is found, the pop still happens. MainPage
 * itself stays on the stack because inclusive is false, and if MainPage is not on the stack,
 * popBackStack pops nothing.
 */
fun NavHostController.popToHomeWithAd(context: Context) {
    context.findActivity()?.let {
        StpMgInterMob.getInstance().checkShowBackMob(it)
    }
    this.popBackStack(route = MainPage.route, inclusive = false)
}

/**
 * Performs the same pop as popToHomeWithAd but skips the ad. It is used when the video player
 * reports that no ad is needed.
 */
fun NavHostController.popToHome() {
    this.popBackStack(route = MainPage.route, inclusive = false)
}
