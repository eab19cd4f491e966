/*
 * Picks one of the loaded albums at random, then in the given scope builds its play route from
 * episode 1, passes the route to onPlay and logs play_task_1.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.ui.nav.StpPlayPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.AppConfig

class PlayTaskOneLauncher(
    private val scope: CoroutineScope,
    private val onPlay: (String) -> Unit
) {
    fun onAlbumsLoaded(albums: ArrayList<StpAlbumsRData>) {
        // random() throws on an empty list, so albums must not be empty.
        val album = albums.random()

        scope.launch {
            val route = StpPlayPage.buildRoute(
                album.albumId,
                album.title,
                album.coverUrl,
                1,
                album.totalEpisode
            )

            onPlay(route)

            AppConfig.logEvent("play_task_1")
        }
    }
}
