package com.norririx.skits.shortplay.model.d

// Property names are the wire keys of the server's config payload.
data class StpAppConfig(
    var uidbccbi: Int = 10,
    var wnohgch: String = "",
    var ionjtejuqah: ArrayList<CsKeyValue> = arrayListOf()
)
