package com.zallalio.chmreader

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.PayTask
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.network.api.UserApi
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.viewmodel.DarkModeController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import stub.cloud.CloudStub

/**
 * Test helpers. The app's singletons outlive one test inside the sandbox while each test gets a new
 * Application, so [start] points them at this test's Application and the cloud stand-in first.
 */
object TestApp {
    /**
     * One server for all tests in the run, never stopped, so its accounts outlive a test and each
     * test needs its own emails.
     */
    val cloud: CloudStub by lazy { CloudStub().start() }

    /**
     * Read on every use, because each test has its own Application.
     */
    val app: ChmReaderApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts MainActivity as Android would; [consented] stands for a launch after the consent was
     * given, and [before] sets stored state first.
     */
    fun start(consented: Boolean = true, before: () -> Unit = {}): ActivityScenario<MainActivity> {
        // Reset comes first, so what before() stores lands in this test's preferences before
        // MainActivity reads them.
        reset(consented)
        before()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Points the singletons at this test's Application and the stand-ins, as a start does. */
    fun reset(consented: Boolean = true) {
        // Swapped in place, never null, since a coroutine of the last test may still be using them.
        for ((holder, name) in listOf(AppPreferences::class.java to "chm_reader_prefs", TokenStore::class.java to "cloud_auth")) {
            holder.getDeclaredField("prefs").apply { isAccessible = true }.set(null, app.getSharedPreferences(name, Context.MODE_PRIVATE))
        }
        FileService.init(app)
        DarkModeController.init()
        CloudApiClient.baseUrl = cloud.url
        PayTask.nextResult = null
        // A membership refresh still running for the last test must not land in this one.
        val scope = SubscriptionManager::class.java.getDeclaredField("scope").apply { isAccessible = true }
        // Cancels and waits for every child of the scope's Job. The !! needs that scope to carry a
        // Job.
        runBlocking { (scope.get(null) as CoroutineScope).coroutineContext[Job]!!.children.forEach { it.cancelAndJoin() } }
        SubscriptionManager.clear()
        AuthSession.refresh()
        if (consented) {
            // The consent flag is stored before the work that runs after consent.
            AppPreferences.putBoolean("privacyPolicyAgreed", true)
            app.initializeAfterPrivacyConsent()
        }
    }

    /** Runs the main looper until [condition] holds, for view models driven without a screen. */
    fun await(condition: () -> Boolean) {
        // Ten seconds at most. idle runs pending main looper tasks, and the sleep gives work on
        // other threads time to finish.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Without substring, only an exact text match counts.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Registers [email] at the cloud stand-in through the app's own UserApi, which signs it in. */
    fun signIn(email: String, password: String = "secret1", stub: CloudStub = cloud) = runBlocking {
        UserApi.sendEmailCode(email, "register")
        // lastCode is null when the email was already registered or asked for a code within 60
        // seconds, so the !! fails. Each email can be signed in only once per server.
        UserApi.register(email, password, stub.lastCode(email, "register")!!, "1.0")
    }

    fun ComposeTestRule.waitForToast(text: String) = waitUntil(10_000) {
        // Runs the main looper so that a posted toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    fun ComposeTestRule.button(text: String) =
        onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Made on first read.
     */
    val documents: File get() = File(app.filesDir, "documents").apply { mkdirs() }

    /** The reader's WebView, once the screen has one. */
    fun webView(scenario: ActivityScenario<MainActivity>): WebView? {
        var found: WebView? = null
        fun search(view: View) {
            // Searches depth first, so if there are several WebViews the last one found wins.
            if (view is WebView) found = view
            if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        scenario.onActivity { search(it.window.decorView) }
        return found
    }

    /** The HTML that the reader last handed to its WebView, and the base URL it gave. */
    fun page(scenario: ActivityScenario<MainActivity>): Pair<String, String>? =
        webView(scenario)?.let { shadowOf(it).lastLoadDataWithBaseURL }?.let { it.baseUrl to it.data }

    fun ComposeTestRule.waitForPage(scenario: ActivityScenario<MainActivity>, text: String): String {
        waitUntil(10_000) { page(scenario)?.second?.contains(text) == true }
        return page(scenario)!!.second
    }

    /**
     * A top-level GET with a gesture and no headers.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
