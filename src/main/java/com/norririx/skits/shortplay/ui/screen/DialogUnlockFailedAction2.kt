/*
 * A no-argument callback whose invoke body is empty, so calls have no effect.
 */
package com.norririx.skits.shortplay.ui.screen

/**
 * 默认的空回调，不做任何处理
 */
@Suppress("FunctionName")
internal class DialogUnlockFailedAction2 : () -> Unit {
    override fun invoke() {

    }
}
