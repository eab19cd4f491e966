/*
 * A singleton function object that does nothing, for places that require a no-argument callback.
 */
package com.norririx.skits.shortplay.ui.screen

object AppSliderNoOp1 : () -> Unit {
    override fun invoke() {}
}
