/*
 * Gives null for any valid index, while the medias[index] read makes a bad index throw.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.model.d.Media

class MediaItemKey(private val medias: MutableList<Media>):
    Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        medias[index]
        // 内容类型恒为 null
        return null
    }
}
