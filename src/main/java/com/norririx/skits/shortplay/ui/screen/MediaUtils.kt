package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import android.content.Intent
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.ui.LocalMusicPlayActivity
import unnamed.PrefStore

object MediaUtils {

    /** A fixed copy of the shown tracks, so a later change of the list does not move the tap. */
    fun getAudiosList(list: List<Media>): List<Media> = list.toList()

    /**
     * Opens the music player on list[index]. The player rebuilds its queue from the same
     * preferences the folder page writes: the tapped track's folder, starting at that track.
     */
    fun startPlayer(context: Context, list: List<Media>, index: Int) {
        val media = list.getOrNull(index) ?: return
        val folderTracks = list.filter { it.parentDir == media.parentDir }
        PrefStore.getInstance().putString("sp_music_play_album", media.parentDir)
        PrefStore.getInstance().putBoolean("sp_music_play_history", false)
        PrefStore.getInstance().putInt("sp_music_play_index", folderTracks.indexOf(media))
        context.startActivity(Intent(context, LocalMusicPlayActivity::class.java))
    }
}
