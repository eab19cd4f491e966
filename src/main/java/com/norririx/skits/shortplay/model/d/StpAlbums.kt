/*
 * Data class of four Strings defaulting to empty, four Ints (three default to 1) and a nullable
 * String.
 */
package com.norririx.skits.shortplay.model.d

data class StpAlbums(
    var teflcvsn: String = "",
    var pdkaxjmof: String = "",
    var ffdbdrvkpva: String = "",
    var qggtrt: String = "",
    var fbxhxhtyvhrk: Int = 1,
    var mjpzencjh: Int = 0,
    var grlnxtki: Int = 1,
    var lkntsrxpxbylk: Int = 1,
    var tmsxjpfxho: String? = ""
) {
}
