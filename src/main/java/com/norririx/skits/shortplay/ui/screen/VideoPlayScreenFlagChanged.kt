/*
 * A Boolean callback whose invoke ignores its argument and does nothing.
 */
package com.norririx.skits.shortplay.ui.screen

/**
 * 默认的布尔回调，不做任何处理
 */
@Suppress("FunctionName")
internal class VideoPlayScreenFlagChanged : (Boolean) -> Unit {
    override fun invoke(text: Boolean) {
    }
}
