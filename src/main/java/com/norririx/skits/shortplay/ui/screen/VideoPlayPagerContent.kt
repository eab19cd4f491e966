/*
 * Draws one pager page of an episode picker: a five-column grid of numbered square cells, 20 per
 * page, that does not scroll. Each cell number maps to an entry of episodes. A cell gets a lock
 * icon when checkEpisodeUnlockRequired reports it against unlockedEpisodes, and it is highlighted
 * when its number equals chapterIndex. A tap returns nothing; it writes into the Compose state
 * holders passed to the constructor, and the owners of those states react to the choice.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norririx.skits.shortplay.model.d.StpEpisodeRData

import unnamed.ColorTokens
import com.norririx.skits.shortplay.R

/**
 * pageCount and lastPageSize must describe the same episodes list; a lastPageSize of 0 means the
 * last page is full.
 */
class VideoPlayPagerContent(
    private val pageCount: Int,
    private val lastPageSize: Int,
    private val episodes: SnapshotStateList<StpEpisodeRData>,
    private val unlockedEpisodes: SnapshotStateList<String>,
    private val chapterIndex: MutableIntState,
    private val pageCounter: MutableIntState,
    private val episodeState: MutableState<StpEpisodeRData?>,
    private val sheetFlag: MutableState<Boolean>
) {
    @Composable
    fun PagerScope.PagerPageContent(page: Int) {
        // Each page holds 20 episodes; only the last page may hold fewer.
        val itemCount = if (page == pageCount - 1 && lastPageSize != 0) {
            lastPageSize
        } else {
            20
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            userScrollEnabled = false,
            content = {
                items(itemCount) { index ->
                    val actualItemNumber: Int = index + 1 + page * 20
                    // Cell numbers are 1-based across pages: page 2, index 0 gives 0 + 1 + 40 =
                    // 41, read from list position 40. getOrNull leaves the cell blank when
                    // episodes is shorter than the page count implies.
                    val episode = episodes.getOrNull(actualItemNumber - 1)
                    if (episode != null) {
                        // isLocked is computed once per cell and is used by both the click handler
                        // and the lock icon.
                        val isLocked: Boolean = checkEpisodeUnlockRequired(
                            episode,
                            unlockedEpisodes
                        )
                        // aspectRatio(1f) makes each cell as tall as its column is wide; the cell
                        // matching chapterIndex gets its own background here and the highlight
                        // text colour below.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .background(
                                    color = if (chapterIndex.getChapterIndex() == actualItemNumber) {
                                        Color(0xFF34222B)
                                    } else {
                                        Color(0xFF2A2630)
                                    },
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .clickable(
                                    onClick = {
                                        if (isLocked) {
                                            // A locked cell leaves chapterIndex unchanged and
                                            // records its number and episode in pageCounter and
                                            // episodeState instead.
                                            pageCounter.setPageCounter(actualItemNumber)
                                            episodeState.setEpisodeData(episode)
                                            sheetFlag.setSheetFlag(false)
                                        } else {
                                            chapterIndex.setChapterIndex(actualItemNumber)
                                            // Both branches pass false to sheetFlag, so every tap
                                            // ends with the same sheet state.
                                            sheetFlag.setSheetFlag(false)
                                        }
                                    }
                                ),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = actualItemNumber.toString(),
                                modifier = Modifier.align(Alignment.Center),
                                color = if (chapterIndex.getChapterIndex() == actualItemNumber) {
                                    ColorTokens.highlightColor()
                                } else {
                                    Color.White
                                },
                                fontSize = 16.sp
                            )
                            if (isLocked) {
                                Image(
                                    painter = painterResource(
                                        id = R.drawable.ic_lock
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.align(Alignment.TopEnd)
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
