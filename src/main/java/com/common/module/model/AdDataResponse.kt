/*
 * Ad server answer that Gson fills from the ads request: ad lists grouped by category, an error
 * flag, an optional status-change notice and a privacy URL.
 */
package com.common.module.model

class AdDataResponse {
    var data: List<AdCategory>? = null
    var isError = false
    var changeStatus: ChangeStatus? = null
    var privacyUrl: String? = null

    class AdCategory {
        var adsOfThisCategory: List<AdsOfThisCategory>? = null
    }

    class ChangeStatus {
        var appLogo: String? = null
        var description: String? = null
        var buttonText: String? = null
        var playStoreUrl: String? = null
    }
}
