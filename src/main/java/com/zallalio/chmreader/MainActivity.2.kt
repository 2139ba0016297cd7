package com.zallalio.chmreader

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

@Composable
private fun PrivacyConsentDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    // Read here, in composable scope, because the string builder below is not composable.
    val linkColor = MaterialTheme.colorScheme.primary

    AlertDialog(
        onDismissRequest = { },
        title = { },
        text = {
            Text(
                buildAnnotatedString {
                    append("欢迎使用CHM文件阅读器。请在使用前阅读并同意")
                    // Each link's tap opens its URL; the span style only colors the linked text
                    // and does not add the link.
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
