/*
 * Returns null for every in-range index; items[index] is still read, so an index outside the list
 * throws.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.model.d.MediaHistoryData

class HistoryItemKey(private val items: MutableList<MediaHistoryData>):
    Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        items[index]
        // 内容类型恒为 null
        return null
    }
}
