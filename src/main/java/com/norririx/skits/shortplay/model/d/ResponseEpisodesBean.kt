/*
 * Holds an Int and a nullable StpRspEpisodes, defaulting to 0 and null.
 */
package com.norririx.skits.shortplay.model.d

data class ResponseEpisodesBean(
    var zazygvxxmhpf: Int = 0,
    var qzhqrharwdovy: StpRspEpisodes? = null
) {

}
