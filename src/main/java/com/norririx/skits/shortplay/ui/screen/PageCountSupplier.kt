/*
 * Wraps a fixed page count as a function that returns it on every call.
 */
package com.norririx.skits.shortplay.ui.screen

class PageCountSupplier(
    private val pageCount: Int
) : () -> Int {
    override fun invoke(): Int {
        return pageCount
    }
}
