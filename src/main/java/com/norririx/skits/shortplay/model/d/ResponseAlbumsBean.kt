/*
 * Holds an Int and a nullable StpRspAlbums, defaulting to 0 and null.
 */
package com.norririx.skits.shortplay.model.d

data class ResponseAlbumsBean(
    var epyfevceuy: Int = 0,
    var cxvmufnl: StpRspAlbums? = null
) {
}
