/*
 * A singleton function object that does nothing, used where a no-argument callback is needed.
 */
package com.norririx.skits.shortplay.ui.screen

object LocalMusicPlayScreenNoOp : () -> Unit {
    override fun invoke() {}
}
