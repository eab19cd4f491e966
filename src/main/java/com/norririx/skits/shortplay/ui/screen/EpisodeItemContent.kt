/*
 * Renders each StpEpisodeRData of a lazy list as a video row: invoke enters the given item scope,
 * and renderEpisodeItem passes that episode's episodeId, coverUrl and videoUrl to VideoItemView
 * with the shared model.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel

import unnamed.ComposableFunction4

class EpisodeItemContent(
    private val items: MutableList<StpEpisodeRData>,
    private val model: LocalMediaViewModel,
    private val onItemClick: (position: Int) -> Unit
) : ComposableFunction4<LazyItemScope, Int, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        with(scope) {
            renderEpisodeItem(index)
        }
    }

    @Composable
    private fun LazyItemScope.renderEpisodeItem(index: Int) {
        // Reads the list instance passed in, not a copy, so an index beyond its current size
        // throws IndexOutOfBoundsException; a tap reports this index rather than episodeId.
        with(items[index]) {
            VideoItemView(
                model = model,
                id = episodeId,
                coverUrl = coverUrl,
                location = videoUrl,
                onNavigate = { onItemClick(index) }
            )
        }
    }
}
