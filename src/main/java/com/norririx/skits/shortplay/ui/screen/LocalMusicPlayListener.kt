/*
 * Mirrors a media player's state into Compose state holders. On each batch of player events it
 * stores the current item index, the matching entry from the media list, the playing flag and the
 * duration, and it saves the index under a preferences key. While playback runs, one coroutine
 * polls the position into the progress state every half second. The job reference is shared, so
 * this listener replaces the job and other code can cancel it. Each top-level helper reads or
 * writes a single state value.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.norririx.skits.shortplay.common.ext.logDebug
import com.norririx.skits.shortplay.model.d.Media
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.PrefStore

class LocalMusicPlayListener constructor(
    private val mediaList: androidx.compose.runtime.snapshots.SnapshotStateList<Media>,
    private val playbackJob: kotlin.jvm.internal.Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val playIndex: MutableIntState,
    private val currentMedia: MutableState<Media?>,
    private val isPlaying: MutableState<Boolean>,
    private val playProgress: MutableLongState,
    private val playDuration: MutableLongState,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        logDebug("onEvents ${player.isPlaying}  ${player.currentPosition} ${player.currentMediaItemIndex}" )
        // The index is written before the bounds check, so the index state can point past the list
        // while currentMedia keeps its old value.
        updatePlayIndex(playIndex,player.currentMediaItemIndex)
        // If the player's index is beyond the list, the media, saved index and playing flag stay
        // unchanged, but the duration below still updates.
        if (getCurrentPlayIndex(playIndex) < mediaList.size) {
            updateCurrentMedia(currentMedia,mediaList[getCurrentPlayIndex(playIndex)])
            PrefStore.getInstance().putInt("sp_music_play_index",getCurrentPlayIndex(playIndex))
            if (player.isPlaying) {
                updateIsPlaying( isPlaying,true )
                // Cancelling first keeps at most one polling loop alive, because onEvents fires
                // repeatedly during playback.
                playbackJob.element?.cancel()
                // Poll the playback position every 500 ms while playing
                playbackJob.element = scope.launch {
                    // The loop ends only through cancellation, either on a later event here or
                    // elsewhere through the shared job reference.
                    while (true) {
                        updatePlayProgress(playProgress,player.currentPosition)
                        delay(500)
                    }
                }

            } else {
                updateIsPlaying( isPlaying,false )
                playbackJob.element?.cancel()
            }
        }
        // In Media3 this can be C.TIME_UNSET while the duration is not yet known.
        updatePlayDuration(playDuration,player.duration)
    }

}

internal fun updatePlayIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun getCurrentPlayIndex(state: MutableIntState): Int = state.intValue

internal fun updateCurrentMedia(state: MutableState<Media?>, media: Media) {
    state.value = media
}

internal fun getCurrentMedia(state: MutableState<Media?>): Media? = state.value

internal fun updateIsPlaying(state: MutableState<Boolean>, playing: Boolean) {
    state.value = playing
}

internal fun updatePlayProgress(state: MutableLongState, position: Long) {
    state.longValue = position
}

internal fun updatePlayDuration(state: MutableLongState, duration: Long) {
    state.longValue = duration
}
