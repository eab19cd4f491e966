/*
 * Holds a single Int field, kka, which defaults to 0.
 */
package com.norririx.skits.shortplay.model.d

data class ResponseEventBean(
    var kka: Int = 0
) {

}
