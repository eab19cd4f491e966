/*
 * Wraps a fixed title string as a no-argument function that returns that same string on every
 * call.
 */
package com.norririx.skits.shortplay.ui.screen

internal class VideoItemLabelProvider(private val title: String) : () -> Any? {
    override fun invoke() = title
}
