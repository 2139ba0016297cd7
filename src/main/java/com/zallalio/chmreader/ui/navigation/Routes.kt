/*
 * Holds the navigation route strings; only the reader route has a path argument, which reader()
 * fills in.
 */
package com.zallalio.chmreader.ui.navigation

import android.net.Uri

object Routes {
    const val MAIN = "main"
    const val READER = "reader/{fileName}"
    const val AUTH = "auth"
    const val SUBSCRIPTION = "subscription"
    const val DELETE_ACCOUNT = "deleteAccount"
    const val ACCOUNT = "account"
    const val COVER_SETTINGS = "coverSettings"

    fun reader(fileName: String): String {
        // Encoding stops slashes or spaces in the name from splitting the path, so the result
        // still matches reader/{fileName}.
        return "reader/" + Uri.encode(fileName)
    }
}
