/*
 * A String callback. invoke forwards to onTextChanged, whose empty body discards the text.
 */
package com.norririx.skits.shortplay.ui.screen

/**
 * 默认的文本回调，不做任何处理
 */
@Suppress("FunctionName")
internal class VideoPlayScreenTextChanged : (String) -> Unit {
    override fun invoke(text: String) {
        onTextChanged(text)
    }

    fun onTextChanged(text: String) {

    }
}
