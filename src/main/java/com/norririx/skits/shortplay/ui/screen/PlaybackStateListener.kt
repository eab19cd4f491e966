/*
 * Reacts to player state changes for one episode. When the player is ready it may show an
 * interstitial ad. When playback ends it logs the finish, then either moves chapterIndex to the
 * next episode or, when checkEpisodeUnlockRequired returns true, stages a reward gate. To stage
 * the gate it sets rewardFlag, writes the target index to pageCounter and puts the next episode in
 * episodeData. RewardAdScheduleHandler and RewardDialogResultHandler later read these values.
 */
package com.norririx.skits.shortplay.ui.screen

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.norririx.skits.shortplay.mobmg.StpMgRwInterMob
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import unnamed.AppConfig

class PlaybackStateListener(
    private val context: Context,
    private val episode: StpEpisodeRData,
    private val episodeList: SnapshotStateList<StpEpisodeRData>,
    private val unlockedEpisodes: SnapshotStateList<String>,
    private val chapterIndex: MutableIntState,
    private val rewardFlag: MutableState<Boolean>,
    private val pageCounter: MutableIntState,
    private val episodeData: MutableState<StpEpisodeRData?>
) : AnalyticsListener {
    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        super.onPlaybackStateChanged(eventTime, state)
        if (state == Player.STATE_READY) {
            // The interstitial shows only from chapter index 5 upward. The cast requires the
            // context to be an Activity.
            if (chapterIndex.getChapterIndex() > 4) StpMgRwInterMob.getInstance().show(
                context as Activity,
                IgnoreScheduleCallback
            )
        } else if (state == Player.STATE_ENDED) {
            AppConfig.logEvent("play_end", "${episode.albumId}_${episode.sort}")
            val index = chapterIndex.getChapterIndex()
            val nextIndex = index + 1
            // chapterIndex counts from 1, so episodeList[index] is the episode after the one that
            // ended. If it points past the last loaded episode, nothing advances: with 10 episodes
            // loaded and index 10, playback just ends.
            if (index < episodeList.size) {
                val nextEpisode = episodeList[index]
                if (checkEpisodeUnlockRequired(nextEpisode, unlockedEpisodes)) {
                    rewardFlag.setRewardFlag(true)
                    pageCounter.setPageCounter(nextIndex)
                    episodeData.setEpisodeData(nextEpisode)
                } else {
                    chapterIndex.setChapterIndex(nextIndex)
                }
            }
        }
    }
}
