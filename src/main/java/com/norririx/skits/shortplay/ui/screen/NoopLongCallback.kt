/*
 * Long callback whose invoke has no observable effect on its argument.
 */
package com.norririx.skits.shortplay.ui.screen

object NoopLongCallback : (Long) -> Unit {
    override fun invoke(value: Long) {
        value.toString()
    }
}
