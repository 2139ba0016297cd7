/*
 * Hosts the app's Compose screen and keeps it behind privacy consent. onCreate connects
 * ScreenOnController to this window's keep-screen-on flag. It then sets content that picks a theme
 * from DarkModeController and the system setting, and shows either the navigation host or a
 * consent dialog. Agreeing stores the flag, runs the application's deferred setup, counts the
 * launch and starts screen-on tracking. On later creations, the code after setContent does the
 * counting and tracking instead.
 */
package com.zallalio.chmreader

import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat

import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.ui.navigation.ChmReaderNavHost
import com.zallalio.chmreader.ui.theme.ChmReaderTheme
import com.zallalio.chmreader.viewmodel.DarkModeController
import com.zallalio.chmreader.viewmodel.ScreenOnController
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wire KEEP_SCREEN_ON toggle
        ScreenOnController.applyKeepScreenOn = { on ->
            runOnUiThread {
                // The lambda is reassigned on every onCreate, so it always targets the newest
                // activity's window. runOnUiThread makes the flag change happen on the main
                // thread, whichever thread ScreenOnController calls it from.
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // Enable edge-to-edge
        enableEdgeToEdge()

        setContent {
            // Privacy consent state
            var hasConsented by remember {
                // Seeded from stored preferences, so a recreated activity of a user who already
                // agreed skips the dialog.
                mutableStateOf(AppPreferences.getBoolean("privacyPolicyAgreed"))
            }

            val isDark by DarkModeController.isDarkMode.collectAsState()
            val systemDark = isSystemInDarkTheme()
            // Either source can turn dark on, but neither can force light mode. For example,
            // isDark false and system dark gives a dark theme.
            val darkTheme = isDark || systemDark

            // Status bar icons follow the theme
            val view = LocalView.current
            LaunchedEffect(darkTheme) {
                // Keyed on darkTheme, so this reruns on each theme flip. A light theme sets true,
                // which gives dark icons on the light bar.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }

            ChmReaderTheme(darkTheme = darkTheme) {
                if (hasConsented) {
                    ChmReaderNavHost(modifier = Modifier.fillMaxSize())
                } else {
                    // The order matters. The flag is stored first, then the guarded deferred setup
                    // runs. Counting and ScreenOnController.init happen here because the block
                    // after setContent skipped them when onCreate ran without consent. Setting
                    // hasConsented last swaps the dialog for the nav host.
                    PrivacyConsentDialog(
                        onAgree = {
                            AppPreferences.putBoolean("privacyPolicyAgreed", true)
                            (application as ChmReaderApplication).initializeAfterPrivacyConsent()
                            // Track app launch
                            val count = AppPreferences.getInt("appLaunchCount")
                            AppPreferences.putInt("appLaunchCount", count + 1)
                            ScreenOnController.init()
                            hasConsented = true
                        },
                        onDecline = {
                            finishAffinity()
                        }
                    )
                }
            }
        }

        // Count the launch and init screen-on tracking for consented users; a recreated activity
        // (after a rotation, say) is not a new launch, but its new window needs the flag again.
        if (AppPreferences.getBoolean("privacyPolicyAgreed")) {
            // savedInstanceState is null only on a fresh creation, so recreations do not add to
            // appLaunchCount.
            if (savedInstanceState == null) {
                val count = AppPreferences.getInt("appLaunchCount")
                AppPreferences.putInt("appLaunchCount", count + 1)
            }
            // Runs on every creation, recreations included, so a new window gets the flag applied
            // again.
            ScreenOnController.init()
        }
    }
}

/**
 * Modal consent dialog. Back presses, outside taps and onDismissRequest do nothing, so only the
 * two buttons close it, through onAgree or onDecline.
 */
@Composable
fun PrivacyConsentDialog(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnClickOutside = false,
            dismissOnBackPress = false
        ),
        title = { Text("\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u653f\u7b56") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
            ) {
                // Each section is drawn as a title, its body and an 8dp gap. The scrolling Column
                // keeps long policy text reachable inside the dialog.
                PrivacyDataPolicy.contentSections.forEach { section ->
                    Text(
                        text = section.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = section.body,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onAgree) {
                Text("\u540c\u610f\u5e76\u7ee7\u7eed")
            }
        },
        dismissButton = {
            TextButton(onClick = onDecline) {
                Text("\u4e0d\u540c\u610f\u5e76\u9000\u51fa")
            }
        }
    )
}

/**
 * Shows one annotated string in which two spans are clickable URL links tinted with the theme's
 * primary color. The rest of the text is plain. It keeps the default DialogProperties, and its
 * onDismissRequest is empty.
 */
@Composable
private fun PrivacyConsentLinkDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    // Read here because MaterialTheme.colorScheme needs a composable scope, and the
    // buildAnnotatedString builder does not provide one.
    val linkColor = MaterialTheme.colorScheme.primary

    AlertDialog(
        onDismissRequest = { },
        title = { },
        text = {
            Text(
                buildAnnotatedString {
                    append("欢迎使用CHM文件阅读器。请在使用前阅读并同意")
                    // withLink makes the appended span open its URL when tapped. The nested
                    // withStyle only colors that span's text.
                    withLink(
                        LinkAnnotation.Url(
                            "https://app.example/terms.html"
                        )
                    ) {
                        withStyle(SpanStyle(color = linkColor)) {
                            append("《用户协议》")
                        }
                    }
                    append("和")
                    withLink(
                        LinkAnnotation.Url(
                            "https://app.example/privacy.html"
                        )
                    ) {
                        withStyle(SpanStyle(color = linkColor)) {
                            append("《隐私政策》")
                        }
                    }
                    append("，了解我们如何提供服务及保护您的个人信息。")
                }
            )
        },
        confirmButton = {
            TextButton(onClick = onAgree) { }
        },
        dismissButton = {
            TextButton(onClick = onDisagree) { }
        }
    )
}
