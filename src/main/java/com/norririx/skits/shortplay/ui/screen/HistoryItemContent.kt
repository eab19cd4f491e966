/*
 * Renders each MediaHistoryData of a lazy list as a video row: invoke enters the given item scope,
 * and renderHistoryItem passes the entry's historyId and uri to VideoItemView with the shared
 * model.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel

import unnamed.ComposableFunction4

class HistoryItemContent(
    private val items: MutableList<MediaHistoryData>,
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
            renderHistoryItem(index)
        }
    }

    @Composable
    private fun LazyItemScope.renderHistoryItem(index: Int) {
        // Indexes the caller's list directly, so an out-of-range index throws; history rows pass
        // an empty coverUrl, and a tap reports the index, not historyId.
        with(items[index]) {
            VideoItemView(
                model = model,
                id = historyId,
                coverUrl = "",
                location = uri,
                onNavigate = { onItemClick(index) }
            )
        }
    }
}
