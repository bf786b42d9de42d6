/*
 * Ad unit codes for each ad format, all empty until filled.
 */
package com.sm.textonvideo.datalayers.model

data class AdCodeModel(
    var adtype: String = "",
    var appopen: String = "",
    var banner: String = "",
    var interstitial: String = "",
    var native: String = "",
    var rectbanner: String = ""
)
