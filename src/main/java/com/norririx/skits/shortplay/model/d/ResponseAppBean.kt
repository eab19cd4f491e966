/*
 * Holds an Int and a nullable StpAppConfig, defaulting to 0 and null.
 */
package com.norririx.skits.shortplay.model.d

data class ResponseAppBean(
    var xaplkx: Int = 0,
    var cxehdpxa: StpAppConfig? = null
) {
}
