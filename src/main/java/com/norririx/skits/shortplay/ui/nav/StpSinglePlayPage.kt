/*
 * Route for the single-video player. buildRoute encodes the whole URL into one segment so its
 * slashes do not split the route, and arguments declares that segment as a string.
 */
package com.norririx.skits.shortplay.ui.nav

import android.net.Uri
import androidx.navigation.NavType
import androidx.navigation.navArgument

object StpSinglePlayPage {
    const val route: String = "stp_single_play"
    const val routePattern: String = "$route/{arg_load_url}"

    fun buildRoute(playUrl: String): String {
        return "$route/${Uri.encode(playUrl)}"
    }

    val arguments = listOf(
        navArgument("arg_load_url") { type = NavType.StringType }
    )

}
