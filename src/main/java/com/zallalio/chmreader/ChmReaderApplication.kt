/*
 * Sets up the app's shared singletons when the process starts, and holds back the services that
 * need consent until the privacy policy has been agreed to. MainActivity calls
 * initializeAfterPrivacyConsent after the user agrees.
 */
package com.zallalio.chmreader

import android.app.Application

import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.viewmodel.DarkModeController

class ChmReaderApplication : Application() {

    /**
     * Volatile so that a write made inside the lock is seen by the unlocked check in
     * initializeAfterPrivacyConsent.
     */
    @Volatile
    private var consentRequiredInitializationComplete = false

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        FileService.init(this)
        TokenStore.init(this)
        DarkModeController.init()
        // Services that need consent start only once the privacy policy was agreed to
        if (AppPreferences.getBoolean("privacyPolicyAgreed")) {
            initializeAfterPrivacyConsent()
        }
    }

    fun initializeAfterPrivacyConsent() {
        if (consentRequiredInitializationComplete) return

        synchronized(this) {
            // The second check under the lock stops two callers from both running the setup. The
            // flag is set only after both calls return, so if one throws, a later call tries
            // again.
            if (consentRequiredInitializationComplete) return
            AuthSession.refresh()
            SubscriptionManager.initialize()
            consentRequiredInitializationComplete = true
        }
    }
}
