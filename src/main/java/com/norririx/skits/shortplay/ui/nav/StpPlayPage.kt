/*
 * Defines the navigation route for the playback screen. buildRoute fills the six path segments in
 * the order of routePattern, and arguments gives each segment's type so the navigation library can
 * parse them back.
 */
package com.norririx.skits.shortplay.ui.nav

import android.net.Uri
import androidx.navigation.NavType
import androidx.navigation.navArgument

object StpPlayPage {
    const val route: String = "stp_play"
    const val routePattern: String = "$route/{play_album_id}/{play_album_name}/{play_album_cover_url}/{play_episode}/{play_total_episode}/{play_seek}"

    fun buildRoute(
        albumId: String,
        title: String,
        coverUrl: String,
        episode: Int = 1,
        ttlEpisode: Int = 20,
        seek: Long = 0
    ): String {
        // Empty id and cover become DEF_VALUE and an empty title becomes a space, so no segment is
        // empty.
        val id = albumId.ifEmpty { "DEF_VALUE" }
        val name = title.ifEmpty { " " }
        val cover = coverUrl.ifEmpty { "DEF_VALUE" }
        // Only the title and the cover are encoded so that reserved characters stay inside one
        // segment; for example, a/b.jpg becomes a%2Fb.jpg.
        return "$route/$id/${Uri.encode(name)}/${Uri.encode(cover)}/$episode/$ttlEpisode/$seek"
    }

    /**
     * Names and types must match the placeholders in routePattern: the episode values are Int and
     * seek is Long.
     */
    val arguments = listOf(
        navArgument("play_album_id") { type = NavType.StringType },
        navArgument("play_album_name") { type = NavType.StringType },
        navArgument("play_album_cover_url") { type = NavType.StringType },
        navArgument("play_episode") { type = NavType.IntType },
        navArgument("play_total_episode") { type = NavType.IntType },
        navArgument("play_seek") { type = NavType.LongType }
    )
}
