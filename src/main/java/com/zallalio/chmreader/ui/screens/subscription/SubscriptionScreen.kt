package com.zallalio.chmreader.ui.screens.subscription

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.viewmodel.SubscriptionViewModel

private const val PRIVACY_URL = "https://reader-app.example/privacy.html"

private const val TERMS_URL = "https://reader-app.example/terms.html"

private val premiumFeatures = listOf(
    "无限CHM文档存储空间",
    "高级搜索和全文检索功能",
    "自定义阅读主题和字体",
    "文档自动目录提取与导航",
    "无广告纯净阅读体验",
    "优先获取新功能与更新"
)

private val subscriptionInfoItems = listOf(
    "订阅到期前可继续使用会员功能。",
    "购买后，您可在设置页查看会员状态。"
)

@Composable
fun SubscriptionScreen(
    onClose: () -> Unit,
    onNeedLogin: () -> Unit = {},
    viewModel: SubscriptionViewModel = viewModel()
) {
    val colors = AppColors.current
    val context = LocalContext.current
    // This is null when the composition context is not itself an Activity. In that case the
    // subscribe button does nothing after agreement.
    val activity = context as? Activity
    val uiState by viewModel.uiState.collectAsState()
    val uriHandler = LocalUriHandler.current
    var agreedToTerms by remember { mutableStateOf(false) }
    var showMembershipAgreement by remember { mutableStateOf(false) }
    var showAgreementRequiredDialog by remember { mutableStateOf(false) }

    // The membership agreement replaces the whole screen while it is open
    if (showMembershipAgreement) {
        MembershipAgreementScreen({ showMembershipAgreement = false })
        // Returning here also keeps the effects below out of composition, so a pending needLogin
        // or purchaseSuccess is handled only once the agreement closes and they launch with the
        // current state.
        return
    }

    // Keyed on the flag value, so this reruns each time it changes. It reacts only when the flag
    // is true.
    LaunchedEffect(uiState.needLogin) {
        if (uiState.needLogin) {
            // The flag is consumed before the callback so the flag clears and re-entering
            // composition does not fire the navigation again.
            viewModel.consumeNeedLogin()
            onNeedLogin()
        }
    }

    LaunchedEffect(uiState.purchaseSuccess) {
        if (uiState.purchaseSuccess) {
            // The flag is consumed before closing so the success is handled once and a later
            // recomposition does not close again.
            viewModel.consumePurchaseSuccess()
            onClose()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the scrolling part all height left after the bottom bar, so the
            // subscribe controls stay pinned. The status-bar padding sits inside the scroll and
            // scrolls away with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .statusBarsPadding()
                    .padding(horizontal = AppSpacing.md)
                    .padding(bottom = AppSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)
            ) {
                SubscriptionHeader()
                PremiumFeaturesCard()
                SubscriptionInfoCard()
            }

            Surface(
                color = colors.background,
                shadowElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppSpacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = agreedToTerms,
                            onCheckedChange = { agreedToTerms = it }
                        )
                        Text(
                            text = "我已阅读并同意",
                            color = colors.textSecondary
                        )
                        TextButton(onClick = { showMembershipAgreement = true }) {
                            Text("会员协议")
                        }
                    }
                    Button(
                        onClick = {
                            if (!agreedToTerms) {
                                showAgreementRequiredDialog = true
                            } else {
                                activity?.let { viewModel.purchase(it) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("立即订阅")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { uriHandler.openUri(PRIVACY_URL) }) {
                            Text("隐私政策")
                        }
                        TextButton(onClick = { uriHandler.openUri(TERMS_URL) }) {
                            Text("服务条款")
                        }
                    }
                }
            }
        }

        // This is declared after the Column, so it draws on top of the scrolling content. Its
        // status-bar padding keeps it below the status bar.
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = AppSpacing.md, top = AppSpacing.md)
                .size(32.dp)
                .clip(CircleShape)
                .background(colors.surfaceBackground)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary
            )
        }
    }

    if (uiState.showErrorAlert) {
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            confirmButton = {
                TextButton(onClick = { viewModel.dismissError() }) {
                    Text("确定")
                }
            },
            title = { Text("提示") },
            text = { Text(uiState.errorMessage ?: "") }
        )
    }

    if (showAgreementRequiredDialog) {
        AlertDialog(
            onDismissRequest = { showAgreementRequiredDialog = false },
            confirmButton = {
                TextButton(onClick = { showAgreementRequiredDialog = false }) {
                    Text("知道了")
                }
            },
            title = { Text("提示") },
            text = { Text("请先阅读并同意会员协议") }
        )
    }
}

@Composable
private fun SubscriptionHeader() {
}

@Composable
private fun PremiumFeaturesCard() {
}

@Composable
private fun SubscriptionInfoCard() {
}

// --- Icons ---

private val CrownIcon: ImageVector by lazy {
    // Because of the lazy delegate, this is built on first access and the same vector is reused
    // afterwards.
    ImageVector.Builder(
        name = "Crown",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(
            fill = SolidColor(Color(0xFFFFD700)),
            stroke = null
        ) {
            // Crown base (band)
            moveTo(2f, 20f)
            horizontalLineToRelative(20f)
            lineToRelative(-1f, 3f)
            horizontalLineTo(3f)
            close()
            // Crown spikes
            moveTo(3f, 18f)
            lineToRelative(-2f, -8f)
            horizontalLineToRelative(4f)
            lineToRelative(2f, 6f)
            horizontalLineToRelative(2f)
            lineToRelative(1.5f, -6.5f)
            lineTo(16f, 15f)
            horizontalLineToRelative(2.5f)
            lineTo(21f, 10f)
            horizontalLineToRelative(2f)
            lineToRelative(-2f, 8f)
            close()
        }
    }.build()
}
