package unnamed

// Routes of the nav host's plain pages; no route is a prefix of another (navigateSingleTopTo
// matches with startsWith).
object MainPage {
    const val route = "main"
}

object HistoryPage {
    const val route = "history"
}

object CoinsPage {
    const val route = "coins"
}

object MorePage {
    const val route = "more"
}

object AboutPage {
    const val route = "about"
}

object LocalVideoPlayPage {
    const val route = "local_video_play"
}

object LocalVideoFolderPage {
    const val route = "local_video_folder"
}

object LocalMusicFolderPage {
    const val route = "local_music_folder"
}
