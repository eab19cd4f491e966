/*
 * A second singleton that does nothing, usable wherever a no-argument callback is required.
 */
package com.norririx.skits.shortplay.ui.screen

object AppSliderNoOp2 : () -> Unit {
    override fun invoke() {}
}
