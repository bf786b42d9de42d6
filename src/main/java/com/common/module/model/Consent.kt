/*
 * Consent server answer, nested as data.account; its strings fill the consent dialog, and the test
 * checks title, learnMore and button2 in their views.
 */
package com.common.module.model

class Consent {
    var data: Data? = null

    class Data {
        var account: Account? = null
    }

    class Account {
        var urlPp: String? = null
        var title: String? = null
        var careData: String? = null
        var askContinueData: String? = null
        var description: String? = null
        var learnMore: String? = null
        var button1: String? = null
        var button2: String? = null
        var button3: String? = null
    }
}
