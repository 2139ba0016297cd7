/*
 * Builds the settings tab as one Compose screen: a fixed title bar over a scrolling column with an
 * account card, a premium banner and three grouped cards of rows, followed by a footer caption.
 * Reading preferences and cache size come from SettingsViewModel's uiState, and changes go back
 * through its setters. Login and subscription status are read from the shared AuthSession and
 * SubscriptionManager flows. Four local boolean flags decide which dialog or bottom sheet is drawn
 * over the column. Rows only set these flags, and each overlay clears its own flag when it is
 * dismissed.
 */
package com.zallalio.chmreader.ui.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.ui.components.PremiumBannerCard
import com.zallalio.chmreader.ui.components.RowDivider
import com.zallalio.chmreader.ui.components.SectionHeader
import com.zallalio.chmreader.ui.components.SettingsRowView
import com.zallalio.chmreader.ui.screens.reader.FontSizeSettingsContent
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.SettingsViewModel
import java.util.Locale

/**
 * Navigation to the subscription, cover, login and account screens is left to the caller's
 * lambdas. onShowAccount defaults to a no-op, so a caller that omits it gets an account card that
 * does nothing when tapped while logged in. The view model defaults to the one scoped to the
 * current ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onShowSubscription: () -> Unit,
    onShowCoverSettings: () -> Unit,
    onShowLogin: () -> Unit,
    onShowAccount: () -> Unit = {},
    viewModel: SettingsViewModel = viewModel()
) {
    val c = AppColors.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Each collectAsState subscribes to its flow while this composable is in the composition, and
    // recomposes the screen whenever a new value is emitted.
    val uiState by viewModel.uiState.collectAsState()
    val isPro by SubscriptionManager.isPro.collectAsState()
    val isLoggedIn by AuthSession.isLoggedIn.collectAsState()
    val userEmail by AuthSession.email.collectAsState()
    val userNickname by AuthSession.nickname.collectAsState()
    // A logged-in user's nickname is preferred when it is not blank, then their email when it is
    // not blank. Otherwise the "not logged in" placeholder is used. For example, logged in with
    // nickname " " and email "a@b" gives "a@b". The !! cannot fail here, because isNullOrBlank has
    // already ruled out null.
    val userDisplayName = if (isLoggedIn && !userNickname.isNullOrBlank()) userNickname!! else if (isLoggedIn) userEmail?.takeIf { it.isNotBlank() } ?: "未登录" else "未登录"

    // These flags are held with remember, so they survive recomposition but not recreation of the
    // activity. Every dialog starts closed.
    var showAppInfoDialog by remember { mutableStateOf(false) }
    var showContactDialog by remember { mutableStateOf(false) }
    var showFontSizeSheet by remember { mutableStateOf(false) }
    var showClearCacheDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(c.background)) {
        // Nav bar
        Box(Modifier.fillMaxWidth().background(c.cardBackground).statusBarsPadding().padding(vertical = AppSpacing.sm), contentAlignment = Alignment.Center) {
            Text("设置", color = c.textPrimary, style = AppTypography.headline)
        }
        HorizontalDivider(thickness = 0.5.dp, color = c.separator)

        // Only this inner column scrolls, so the title bar and divider above it stay in place.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // One card serves both states: a tap opens the account screen when logged in and the
            // login screen otherwise.
            UserAccountCard(
                isLoggedIn = isLoggedIn,
                displayName = userDisplayName,
                onClick = { if (isLoggedIn) onShowAccount() else onShowLogin() },
                modifier = Modifier.padding(horizontal = AppLayout.tabPageHorizontalPadding).padding(top = AppSpacing.sm),
            )
            Spacer(Modifier.height(AppSpacing.sm))

            // Premium card
            PremiumBannerCard(isPro = isPro, onUpgrade = onShowSubscription, modifier = Modifier.padding(horizontal = AppLayout.tabPageHorizontalPadding))
            SectionHeader("阅读设置")
            SettingsCard {
                SettingsRowView(Icons.Default.FormatSize, c.iconBlue, "字体大小", subtitle = "当前: ${uiState.fontSize}pt", onClick = { showFontSizeSheet = true })
                // Every divider in the three cards uses this same inset: the medium gap plus the
                // icon size plus the small gap.
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                // The switch shows uiState.isDarkModeEnabled rather than holding its own state. It
                // therefore moves only after setDarkMode updates the view model's state and that
                // state is collected again.
                SettingsRowView(Icons.Default.DarkMode, c.iconIndigo, "夜间模式", subtitle = "在低光环境下使用暗色主题", showChevron = false, showToggle = true, toggleValue = uiState.isDarkModeEnabled, onToggleChange = { viewModel.setDarkMode(it) })
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                SettingsRowView(Icons.Default.Photo, c.iconPurple, "封面设置", subtitle = "宫格视图下文档封面样式", onClick = onShowCoverSettings)
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                SettingsRowView(Icons.Default.Book, c.iconBlue, "保持屏幕常亮", subtitle = "阅读时防止屏幕自动锁定", showChevron = false, showToggle = true, toggleValue = uiState.isScreenAlwaysOn, onToggleChange = { viewModel.setScreenAlwaysOn(it) })
            }
            SectionHeader("通用")
            SettingsCard {
                // A size above zero is shown with one decimal in the device locale, so 12.34
                // becomes "12.3", or "12,3" in locales that use a comma. Zero or a negative value
                // shows the "no cache" text instead.
                val cacheText = if (uiState.cacheSizeMb > 0) "当前缓存: ${String.format(Locale.getDefault(), "%.1f", uiState.cacheSizeMb)} MB" else "无缓存"
                SettingsRowView(Icons.Default.Delete, c.iconRed, "清除缓存", subtitle = cacheText, onClick = { showClearCacheDialog = true })
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                // The terms and privacy rows hand a fixed web address to the platform URI handler,
                // which opens it outside this screen.
                SettingsRowView(Icons.Default.Info, c.iconBlue, "用户协议", onClick = { uriHandler.openUri("https://reader-app.example/terms.html") })
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                SettingsRowView(Icons.Default.PrivacyTip, c.iconIndigo, "隐私政策", onClick = { uriHandler.openUri("https://reader-app.example/privacy.html") })
            }
            SectionHeader("关于")
            SettingsCard {
                SettingsRowView(Icons.Default.Email, c.iconBlue, "联系我们", onClick = { showContactDialog = true })
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                SettingsRowView(Icons.Default.Info, c.iconBlue, "应用信息", onClick = { showAppInfoDialog = true })
                RowDivider(AppSpacing.md + AppLayout.settingsIconSize + AppSpacing.sm)
                // The share row builds a plain-text ACTION_SEND intent and wraps it in a chooser,
                // so the user always picks the target app. startActivity is called on the
                // composition's context.
                SettingsRowView(Icons.Default.Share, c.iconBlue, "分享应用", onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "推荐一款好用的CHM阅读器！https://reader-app.example/") }
                    context.startActivity(Intent.createChooser(intent, "分享应用"))
                })
            }
            Text(
                "粤ICP备2026038480号-6A",
                style = AppTypography.caption1, color = c.textTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.lg)
            )
            Spacer(Modifier.height(AppSpacing.lg))
        }
    }

    // The overlays are declared after the main column, so each one draws above the screen content
    // while its flag is true. "Copy email" here puts the address on the system clipboard and shows
    // a short toast, but it does not clear showContactDialog.
    if (showContactDialog) {
        AlertDialog(
            onDismissRequest = { showContactDialog = false },
            title = { Text("联系我们") },
            text = { Text("如有问题或建议，请发送邮件到：\n\nsupport@reader-app.example\n\n我们会尽快回复您。") },
            confirmButton = { TextButton(onClick = { val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cb.setPrimaryClip(ClipData.newPlainText("联系邮箱", "support@reader-app.example")); Toast.makeText(context, "邮箱已复制", Toast.LENGTH_SHORT).show() }) { Text("复制邮箱") } },
            dismissButton = { TextButton(onClick = { showContactDialog = false }) { Text("关闭") } },
        )
    }
    // The app info dialog has a single confirm button, and both that button and dismissal only
    // clear the flag.
    if (showAppInfoDialog) {
        AlertDialog(
            onDismissRequest = { showAppInfoDialog = false },
            title = { Text("应用信息") },
            text = { Column {
                Text("\ud83d\udcda CHM Reader\n\n一款原生的 CHM 文件阅读器，支持多种格式文档的阅读。\n\n主要功能：\n\u2022 支持 CHM/EPUB/PDF/TXT\n\u2022 智能目录与书签系统\n\u2022 深色护眼模式\n\u2022 多种字体设置") }
            },
            confirmButton = { TextButton(onClick = { showAppInfoDialog = false }) { Text("好的") } },
        )
    }
    // The message reads the same cacheSizeMb as the row, formatted the same way. Confirming clears
    // the flag first and then calls clearCache, so the dialog closes whether or not the clear has
    // finished.
    if (showClearCacheDialog) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog = false },
            title = { Text("清除缓存") },
            text = { Text("确定要清除所有缓存吗？这将释放 ${String.format(Locale.getDefault(), "%.1f", uiState.cacheSizeMb)} MB 存储空间。") },
            confirmButton = { TextButton(onClick = { showClearCacheDialog = false; viewModel.clearCache() }) { Text("清除", color = c.error) } },
            dismissButton = { TextButton(onClick = { showClearCacheDialog = false }) { Text("取消") } },
        )
    }
    // The sheet receives the current font size, a setter that writes straight to the view model,
    // and a callback that closes the sheet by clearing its flag.
    if (showFontSizeSheet) {
        ModalBottomSheet(
            onDismissRequest = { showFontSizeSheet = false },
            containerColor = c.cardBackground,
        ) {
            FontSizeSettingsContent(uiState.fontSize, { viewModel.setFontSize(it) }, { showFontSizeSheet = false })
        }
    }

}

/**
 * Wraps settings rows in one rounded, shadowed surface. The padding comes before the shadow, so
 * the shadow is drawn inside the horizontal margin. Clipping comes after the shadow so the shadow
 * is not cut off, and the background is drawn inside the clipped rounded shape.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    val c = AppColors.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = AppLayout.tabPageHorizontalPadding)
            .shadow(2.dp, RoundedCornerShape(AppCornerRadius.medium))
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(c.cardBackground)
    ) { content() }
}

/**
 * The account card is a single row: a circular gradient avatar, a name and a status line, and a
 * trailing chevron. When logged out, it shows a login/register prompt instead of the name, and a
 * hint about syncing membership benefits.
 */
@Composable
private fun UserAccountCard(
    isLoggedIn: Boolean,
    displayName: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = AppColors.current
    // The modifier order matters here. clickable comes after clip, so the touch ripple stays
    // inside the rounded corners. padding comes after clickable, so the whole card, padding
    // included, responds to taps.
    Row(
        modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(AppCornerRadius.medium))
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(c.cardBackground)
            .clickable(onClick = onClick)
            .padding(AppSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(c.primary, c.primaryDark))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(23.dp), tint = Color.White)
        }
        // weight(1f) gives the text column all the width left by the avatar and chevron. This
        // keeps the chevron at the trailing edge and lets a long name end in an ellipsis on one
        // line.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The displayName argument is used only when logged in. Otherwise the fixed prompt is
            // shown, whatever was passed in.
            Text(
                text = if (isLoggedIn) displayName else "登录/注册",
                color = c.textPrimary,
                style = AppTypography.headline,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (isLoggedIn) "已登录" else "登录后同步您的会员权益",
                color = c.textSecondary,
                style = AppTypography.caption1,
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.iconGray)
    }
}
