/*
 * Forwards keep-screen-on requests to a replaceable callback; init applies the stored preference,
 * so assign applyKeepScreenOn first.
 */
package com.zallalio.chmreader.viewmodel

import com.zallalio.chmreader.data.prefs.AppPreferences

object ScreenOnController {
    var applyKeepScreenOn: (Boolean) -> Unit = {}

    fun init() {
        applyKeepScreenOn(AppPreferences.getBoolean("isScreenAlwaysOn"))
    }

    fun setKeepScreenOn(enabled: Boolean) {
        applyKeepScreenOn(enabled)
    }
}
