/*
 * Supplies the per-row composable for a lazy list over medias: the list calls invoke with its item
 * scope and an index, and renderMediaItem reads that Media from the caller's list.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel

import unnamed.ComposableFunction4

/**
 * Draws one Media per index through VideoItemView; a tap passes the index to onItemClick.
 */
class MediaItemContent(
    private val medias: MutableList<Media>,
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
            renderMediaItem(index)
        }
    }

    @Composable
    private fun LazyItemScope.renderMediaItem(index: Int) {
        // Out-of-range indexes throw here. id and uri are turned into strings with toString(),
        // while name, time, width and height pass unchanged as name, duration, w and h; coverUrl
        // stays empty.
        with(medias[index]) {
            VideoItemView(
                model = model,
                id = id.toString(),
                coverUrl = "",
                location = uri.toString(),
                name = name,
                duration = time,
                w = width,
                h = height,
                onNavigate = { onItemClick(index) }
            )
        }
    }
}
