/*
 * Wraps a no-argument callback, and invoking this object simply forwards the call to onRetry.
 */
package com.norririx.skits.shortplay.ui.screen

/**
 * 对话框按钮点击时调用传入的回调
 */
@Suppress("FunctionName")
internal class DialogUnlockFailedButton1(private val onRetry: () -> Unit) : () -> Unit {
    override fun invoke() {
        onRetry()
    }
}
