package com.zallalio.chmreader

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.PayTask
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.viewmodel.DarkModeController
import stub.cloud.CloudStub

/**
 * Test helpers. The app's singletons outlive one test inside the sandbox while each test gets a new
 * Application, so [start] points them at this test's Application and the cloud stand-in first.
 */
object TestApp {
    val cloud: CloudStub by lazy { CloudStub().start() }

    val app: ChmReaderApplication get() = ApplicationProvider.getApplicationContext()

    /** Starts MainActivity as Android would; [consented] stands for a launch after the consent was given. */
    fun start(consented: Boolean = true): ActivityScenario<MainActivity> {
        for (holder in listOf(AppPreferences::class.java, TokenStore::class.java)) {
            holder.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }
        AppPreferences.init(app)
        TokenStore.init(app)
        FileService.init(app)
        DarkModeController.init()
        CloudApiClient.baseUrl = cloud.url
        PayTask.nextResult = null
        SubscriptionManager.clear()
        AuthSession.refresh()
        if (consented) {
            AppPreferences.putBoolean("privacyPolicyAgreed", true)
            app.initializeAfterPrivacyConsent()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
