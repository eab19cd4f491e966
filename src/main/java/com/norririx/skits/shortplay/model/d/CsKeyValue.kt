package com.norririx.skits.shortplay.model.d

/**
 *@Description:key-value
 */
data class CsKeyValue(

    var uomzazw: String = "",

    var leaxrrvk: String = ""
)
