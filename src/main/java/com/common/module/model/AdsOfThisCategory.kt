/*
 * One advertised app: its name, which becomes the dialog message, and its store link.
 */
package com.common.module.model

class AdsOfThisCategory {
    var appName: String? = null
    var playStoreUrl: String? = null
}
