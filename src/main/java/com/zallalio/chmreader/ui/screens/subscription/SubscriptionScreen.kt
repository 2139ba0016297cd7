/*
 * Renders the subscription paywall: a scrolling column with a crown header, a list of premium
 * features and an info card, above a pinned bottom bar holding plan cards, a consent checkbox, the
 * subscribe button and policy links. Plans, selection, loading and purchasing flags, and errors
 * all come from SubscriptionViewModel.uiState, collected as Compose State. Consent, the open
 * agreement screen and the consent-required dialog are held in local remembered booleans. A tap on
 * subscribe checks consent first and only then calls model.purchase(activity). The one-shot
 * needLogin and purchaseSuccess flags are consumed in LaunchedEffects, which then call onNeedLogin
 * or onClose.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.PlanUi
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import com.zallalio.chmreader.ui.theme.AppPalette
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.draw.shadow
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import androidx.compose.foundation.border
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.navigationBarsPadding
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.viewmodel.SubscriptionUiState

private const val PRIVACY_URL = "https://reader-app.example/privacy.html"

private const val TERMS_URL = "https://reader-app.example/terms.html"

/**
 * Rendered in list order by PremiumFeaturesCard, one check-icon row per entry, so adding a string
 * adds a row with no other change.
 */
private val premiumFeatures = listOf(
    "无限CHM文档存储空间",
    "高级搜索和全文检索功能",
    "自定义阅读主题和字体",
    "文档自动目录提取与导航",
    "无广告纯净阅读体验",
    "优先获取新功能与更新"
)

/**
 * Rendered by SubscriptionInfoCard as one bulleted row per entry, in list order.
 */
private val subscriptionInfoItems = listOf(
    "订阅到期前可继续使用会员功能。",
    "购买后，您可在设置页查看会员状态。"
)

/**
 * onClose is called both by the close button and after a successful purchase. onNeedLogin defaults
 * to a no-op, so the needLogin flag is still consumed when no handler is given.
 */
@Composable
fun SubscriptionScreen(
    onClose: () -> Unit,
    onNeedLogin: () -> Unit = {},
    viewModel: SubscriptionViewModel = viewModel()
) {
    val colors = AppColors.current
    val context = LocalContext.current
    // This is null when the composition context is not itself an Activity. In that case the
    // bottom bar with the subscribe button is not shown.
    val activity = context as? Activity
    // The State holder is kept as well as the delegated uiState so it can be handed to
    // SubscriptionScreenContent, which reads state.value at each use.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val uriHandler = LocalUriHandler.current
    // These three remember calls must stay above the early return below. State remembered after
    // that return would leave composition while the agreement screen is shown, so consent would
    // reset to false on coming back. Plain remember does not survive the Activity being recreated.
    val agreedToTerms = remember { mutableStateOf(false) }
    // The MutableState object is passed down so the consent link in the bottom bar can set it. The
    // delegated var is used for reading it here.
    val showMembershipAgreementState = remember { mutableStateOf(false) }
    var showMembershipAgreement by showMembershipAgreementState
    val showAgreementRequiredState = remember { mutableStateOf(false) }
    var showAgreementRequiredDialog by showAgreementRequiredState

    // The membership agreement replaces the whole screen while it is open
    if (showMembershipAgreement) {
        // The callback clears the flag, so the next recomposition draws the paywall again with the
        // consent state kept. The effects below are skipped during this return, so pending
        // needLogin or purchaseSuccess flags are handled only once the agreement closes.
        MembershipAgreementScreen({ showMembershipAgreement = false })
        return
    }

    // Keyed on the flag, so the effect reruns each time it changes, and a true value is acted on
    // once per change. The view model is told the request was handled before the callback runs,
    // since the callback may navigate away from this screen.
    LaunchedEffect(uiState.needLogin) {
        if (uiState.needLogin) {
            viewModel.consumeNeedLogin()
            onNeedLogin()
        }
    }

    // Same pattern as needLogin: the success flag is consumed first, and then the screen is closed
    // through onClose.
    LaunchedEffect(uiState.purchaseSuccess) {
        if (uiState.purchaseSuccess) {
            viewModel.consumePurchaseSuccess()
            onClose()
        }
    }

    // The Box stacks the close button on top of the content column, so the button floats at the
    // top-left over the scrolling header.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives this column all the height left after the bottom Surface is
            // measured, so the bar stays pinned and only this part scrolls. statusBarsPadding
            // comes after verticalScroll, so that inset is part of the scrolled content and moves
            // with it.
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

            // The shadow elevation separates the pinned bar visually from the content scrolling
            // beneath it.
            Surface(
                color = colors.background,
                shadowElevation = 8.dp
            ) {
                // The bottom bar: plans, load error with retry, consent, purchase, links and restore
                if (activity != null) {
                    SubscriptionScreenContent(
                        activity, viewModel, uiStateHolder, colors, agreedToTerms,
                        showMembershipAgreementState, showAgreementRequiredState, uriHandler
                    )
                }
            }
        }

        // statusBarsPadding keeps the button below the status bar. Clipping to CircleShape before
        // background and clickable makes both the fill and the touch ripple circular.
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

    // Shown while showErrorAlert is true. The confirm button and an outside dismiss both call
    // dismissError. A null errorMessage shows an empty body.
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

    // Opened only by the subscribe button when consent is missing. Both ways of closing just clear
    // the local flag, and the purchase is not started again afterwards.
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

// --- Icons ---

private val CrownIcon: ImageVector by lazy {
    // Built once, on first access through the lazy delegate, then reused. The path has two closed
    // subpaths in a 24 by 24 viewport. The band starts at (2,20), and
    // horizontalLineToRelative(20f) moves it to (22,20); it ends along y 23. The spikes follow as
    // a second subpath made mostly of relative moves. SubscriptionHeader tints the icon at its use
    // site.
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

/**
 * Opened through the UriHandler by the user-agreement link in the bottom bar; PRIVACY_POLICY_URL
 * backs the privacy link the same way.
 */
private const val MEMBERSHIP_AGREEMENT_URL = "https://reader.example/terms.html"
private const val PRIVACY_POLICY_URL = "https://reader.example/privacy.html"

/**
 * Stateless: agreed comes from the caller, and each tap on the box reports the flipped value
 * through onAgreedChange(!agreed). The box is a hand-drawn checkbox, 18dp wide, filled primary
 * when agreed and separator-coloured otherwise.
 */
@Composable
private fun MembershipAgreementConsent(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onOpenAgreement: () -> Unit,
) {
    val colors = AppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background and clickable, so both the fill and the touch area follow
        // the rounded 5dp corners.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(if (agreed) colors.primary else colors.separator)
                .clickable { onAgreedChange(!agreed) },
            contentAlignment = Alignment.Center,
        ) {
            // The check icon is drawn only when agreed, so its content description is announced
            // only in that state.
            if (agreed) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "已同意会员服务协议",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(modifier = Modifier.size(AppSpacing.xs))
        // The lead-in text is not clickable; only the box toggles consent.
        Text(
            text = "开通前请阅读并同意",
            color = colors.textSecondary,
            style = AppTypography.caption1,
        )
        // Only the bracketed agreement title opens the agreement. SubscriptionScreenContent wires
        // this to show the full-screen agreement, not an external page.
        Text(
            text = "《会员服务协议》",
            color = colors.primary,
            style = AppTypography.caption1,
            modifier = Modifier.clickable(onClick = onOpenAgreement),
        )
    }
}

private fun selectPlan(model: SubscriptionViewModel, ui: PlanUi) {
    model.selectPlan(ui.id)
}

private fun reloadPlans(model: SubscriptionViewModel) {
    model.loadPlans()
}

private fun isAgreed(state: MutableState<Boolean>): Boolean = state.value
private fun setAgreed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun setPromptVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun uiState(state: State<SubscriptionUiState>): SubscriptionUiState = state.value

private fun onAgreedChanged(state: MutableState<Boolean>, value: Boolean) {
    setAgreed(state, value)
}

private fun showAgreementPrompt(state: MutableState<Boolean>) {
    setDialogVisible(state, true)
}

private fun onPurchaseClick(
    activity: Activity?,
    state: MutableState<Boolean>,
    model: SubscriptionViewModel,
    promptState: MutableState<Boolean>,
) {
    if (isAgreed(state)) {
        activity?.let { model.purchase(it) }
    } else {
        setPromptVisible(promptState, true)
    }
}

private fun openTerms(handler: UriHandler) {
    handler.openUri(MEMBERSHIP_AGREEMENT_URL)
}

private fun openPrivacy(handler: UriHandler) {
    handler.openUri(PRIVACY_POLICY_URL)
}

private fun restorePurchases(model: SubscriptionViewModel) {
    model.restorePurchases()
}

@Composable
private fun ErrorMessage(state: State<SubscriptionUiState>) {
    val s = uiState(state)
    Text(text = s.errorMessage ?: "")
}

@Composable
private fun RetryButton(model: SubscriptionViewModel) {
    TextButton(onClick = { reloadPlans(model) }) { Text("重试") }
}

private fun hidePrompt(state: MutableState<Boolean>) {
    setPromptVisible(state, false)
}

private fun hidePromptFromButton(state: MutableState<Boolean>) {
    setPromptVisible(state, false)
}

@Composable
private fun DismissPromptButton(state: MutableState<Boolean>) {
    TextButton(onClick = { hidePromptFromButton(state) }) { Text("好的") }
}

// Header composable that draws the upgrade crown, title and subtitle.
@Composable
private fun SubscriptionHeader() {
    // The header has no state; all of its colours come from the current AppColors and AppPalette.
    val appColors = AppColors.current

    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Column adds AppSpacing.sm between its children, so this spacer of xxxl minus sm
        // makes the total gap above the crown circle exactly xxxl.
        Spacer(modifier = Modifier.height(AppSpacing.xxxl - AppSpacing.sm))

        // A 72dp circle filled with a linear gradient between the two premium palette colours. The
        // 34dp crown inside is tinted white.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(AppPalette.premiumGradientStart, AppPalette.premiumGradientEnd)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = CrownIcon,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = Color.White
            )
        }

        Text(
            text = "升级到专业版",
            style = AppTypography.title2,
            color = appColors.textPrimary
        )

        Text(
            text = "解锁所有高级功能，享受无限制的阅读体验",
            style = AppTypography.subheadline,
            color = appColors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = AppSpacing.lg)
        )
    }
}

/**
 * Lists premiumFeatures under a starred title on a raised card.
 */
@Composable
private fun PremiumFeaturesCard() {
    val colors = AppColors.current

    // shadow is applied before clip, so the shadow is drawn around the rounded card and not cut
    // off by it. The shadow is stronger in dark mode: alpha 0.3 against 0.15.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(AppCornerRadius.medium),
                spotColor = Color.Black.copy(alpha = if (colors.isDark) 0.3f else 0.15f)
            )
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(colors.cardBackground)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier
                .padding(bottom = AppSpacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The star uses the theme's gold colour, 20dp wide, with an xs gap before the headline
            // text.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.gold
            )
            Text(
                text = "专业版特权",
                color = colors.textPrimary,
                style = AppTypography.headline
            )
        }

        // 特权列表
        premiumFeatures.forEach { feature ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Row alignment is Top, so when a long feature wraps, the check icon stays level
                // with its first line.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.success
                )
                Text(
                    text = feature,
                    color = colors.textPrimary,
                    style = AppTypography.subheadline
                )
            }
        }
    }
}

// Draws the subscription information card as a column of bulleted rows.
@Composable
private fun SubscriptionInfoCard() {
    // Flat secondary card: it has no shadow and uses surfaceBackground instead of cardBackground,
    // so it reads as less prominent than the features card.
    val colors = AppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(colors.surfaceBackground)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // The bullet is a separate Text in a Top-aligned Row, so a wrapped item keeps its bullet
        // beside the first line.
        subscriptionInfoItems.forEach { item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "•",
                    color = colors.textSecondary,
                    style = AppTypography.subheadline
                )
                Text(
                    text = item,
                    color = colors.textSecondary,
                    style = AppTypography.caption2
                )
            }
        }
    }
}

// Draws one plan card, with its title, badge, description, price and selection marker.
@Composable
private fun SubscriptionPlanCard(
    ui: PlanUi,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Stateless: the caller decides isSelected and what onClick does, so the card only draws.
    val palette = AppColors.current
    val shape = RoundedCornerShape(AppCornerRadius.medium)
    // Only a plan whose id is exactly "lifetime" gets the purple badge; every other id uses the
    // primary colour.
    val badgeBackground = if (ui.id == "lifetime") AppPalette.iconPurple else palette.primary

    // A selected card gets a 6% primary tint and a 2dp primary border. An unselected card gets
    // cardBackground and a 1dp separator border. The whole row is clipped first, so its ripple
    // keeps the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) palette.primary.copy(alpha = 0.06f) else palette.cardBackground)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) palette.primary else palette.separator,
                shape = shape
            )
            .clickable(onClick = onClick)
            .padding(AppSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧信息
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)
        ) {
            // 标题 + 角标
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
            ) {
                // The enclosing column takes weight(1f), which pushes the price and selection ring
                // to the right edge and lets long titles wrap inside the left side.
                Text(
                    text = ui.title,
                    style = AppTypography.headline,
                    color = palette.textPrimary
                )

                // The badge shows only when badgeText is neither null nor empty, so an empty
                // string hides it just as null does. RoundedCornerShape(50) is a percentage, so it
                // gives a pill shape.
                ui.badgeText?.takeIf { it.isNotEmpty() }?.let { badge ->
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(badgeBackground)
                            .padding(horizontal = AppSpacing.xs, vertical = 1.5.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // 周期描述
            if (ui.description.isNotEmpty()) {
                // An empty description is skipped, so no blank line takes up space under the
                // title.
                Text(
                    text = ui.description,
                    style = AppTypography.caption1,
                    color = palette.textSecondary
                )
            }
        }

        // 右侧价格
        Column(
            horizontalAlignment = Alignment.End
        ) {
            // While isPriceLoading is true, a small spinner and loading label replace the price.
            // The struck-through original price also waits until loading ends.
            if (ui.isPriceLoading) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        strokeWidth = 1.5.dp,
                        color = palette.textTertiary
                    )
                    Text(
                        text = "加载中",
                        style = AppTypography.caption1,
                        color = palette.textTertiary
                    )
                }
            } else {
                Text(
                    text = ui.priceText,
                    style = AppTypography.title3,
                    fontWeight = FontWeight.Bold,
                    color = palette.textPrimary
                )

                // The original price is drawn with a line through it, and only when it is neither
                // null nor empty.
                ui.originalPriceText?.takeIf { it.isNotEmpty() }?.let { original ->
                    Text(
                        text = original,
                        style = AppTypography.caption2,
                        textDecoration = TextDecoration.LineThrough,
                        color = palette.textTertiary
                    )
                }
            }
        }

        // 选中圆圈
        Box(
            modifier = Modifier
                .padding(start = AppSpacing.sm)
                .size(22.dp)
                .border(
                    width = 2.dp,
                    color = if (isSelected) palette.primary else palette.separator,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The outer ring always shows. The filled 14dp inner dot appears only on the selected
            // card.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(palette.primary)
                )
            }
        }
    }
}

// White filled crown: a pointed crown top plus a rounded base bar.
private val CrownFillIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "CrownFill",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
        ) {
            moveTo(12f, 4.5f)
            curveTo(12.55f, 4.5f, 13f, 4.95f, 13f, 5.5f)
            curveTo(13f, 5.74f, 12.91f, 5.96f, 12.77f, 6.13f)
            lineTo(15.4f, 10.06f)
            lineTo(19.16f, 7.4f)
            curveTo(19.06f, 7.25f, 19f, 7.06f, 19f, 6.87f)
            curveTo(19f, 6.32f, 19.45f, 5.87f, 20f, 5.87f)
            curveTo(20.55f, 5.87f, 21f, 6.32f, 21f, 6.87f)
            curveTo(21f, 7.38f, 20.62f, 7.8f, 20.13f, 7.86f)
            lineTo(18.7f, 15f)
            lineTo(5.3f, 15f)
            lineTo(3.87f, 7.86f)
            curveTo(3.38f, 7.8f, 3f, 7.38f, 3f, 6.87f)
            curveTo(3f, 6.32f, 3.45f, 5.87f, 4f, 5.87f)
            curveTo(4.55f, 5.87f, 5f, 6.32f, 5f, 6.87f)
            curveTo(5f, 7.06f, 4.94f, 7.25f, 4.84f, 7.4f)
            lineTo(8.6f, 10.06f)
            lineTo(11.23f, 6.13f)
            curveTo(11.09f, 5.96f, 11f, 5.74f, 11f, 5.5f)
            curveTo(11f, 4.95f, 11.45f, 4.5f, 12f, 4.5f)
            close()
            moveTo(5.5f, 16.5f)
            lineTo(18.5f, 16.5f)
            lineTo(18.5f, 18.2f)
            curveTo(18.5f, 18.64f, 18.14f, 19f, 17.7f, 19f)
            lineTo(6.3f, 19f)
            curveTo(5.86f, 19f, 5.5f, 18.64f, 5.5f, 18.2f)
            lineTo(5.5f, 16.5f)
            close()
        }
    }.build()
}

/**
 * The button is clickable only when enabled is true and no purchase is running. Disabling it
 * removes only the click handling; the gradient and text look the same.
 */
@Composable
private fun ContinueButton(
    isPurchasing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(
                Brush.linearGradient(
                    colors = listOf(colors.primary, colors.primaryDark),
                )
            )
            .clickable(enabled = enabled && !isPurchasing, onClick = onClick)
            .padding(vertical = AppSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits before the label while purchasing. Centred spacedBy arrangement keeps
        // the spinner and text centred as one group.
        if (isPurchasing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
        Text(
            text = if (isPurchasing) "处理中..." else "立即订阅",
            color = Color.White,
            style = AppTypography.buttonLarge,
        )
    }
}

/**
 * enabled controls only clickability; the link keeps its primary colour either way.
 */
@Composable
private fun PolicyLink(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppColors.current
    Text(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        text = text,
        color = colors.primary,
        style = AppTypography.caption1,
    )
}

internal fun dismiss(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Bottom content of the subscription screen: plan cards, load error, consent, purchase button and policy links.
 */
@Composable
private fun SubscriptionScreenContent(
    activity: Activity,
    model: SubscriptionViewModel,
    state: State<SubscriptionUiState>,
    scheme: AppColorScheme,
    agreed: MutableState<Boolean>,
    showMembershipAgreementSheet: MutableState<Boolean>,
    showConsentPrompt: MutableState<Boolean>,
    uriHandler: UriHandler
) {
    // Every field is read through state.value at its point of use. navigationBarsPadding comes
    // before the bottom padding, so the links sit an extra md above the navigation bar inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.md)
            .padding(top = AppSpacing.sm)
            .navigationBarsPadding()
            .padding(bottom = AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // Plan cards
        Column(
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            horizontalAlignment = Alignment.Start
        ) {
            // Cards follow the order of plans. A card is selected when its id equals
            // selectedPlanId, so if no plan matches, no card shows as selected. A tap forwards
            // that plan's id to selectPlan.
            state.value.plans.forEach { plan ->
                val selected = state.value.selectedPlanId == plan.id
                SubscriptionPlanCard(
                    plan,
                    selected,
                    { model.selectPlan(plan.id) }
                )
            }
        }

        // Shown only when loadErrorMessage is non-null; its text is followed by a tap-to-retry
        // hint. A tap calls loadPlans, and taps are ignored while isLoading is true.
        val loadErrorMessage = state.value.loadErrorMessage
        if (loadErrorMessage != null) {
            Text(
                text = "$loadErrorMessage，点击重试",
                style = AppTypography.caption1,
                color = scheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !state.value.isLoading) { model.loadPlans() }
            )
        }

        // Membership agreement + purchase
        MembershipAgreementConsent(
            agreed.value,
            { agreed.value = it },
            { showMembershipAgreementSheet.value = true }
        )
        // The consent row above writes agreed.value directly. Its agreement link sets the sheet
        // flag, so SubscriptionScreen swaps to the agreement screen on its next recomposition. The
        // button is enabled only when plans are not loading and the list is non-empty.
        ContinueButton(
            state.value.isPurchasing,
            !state.value.isLoading && state.value.plans.isNotEmpty(),
            {
                // No plan id is passed here, so the purchase goes by whatever plan the view model
                // has selected. Without consent, only the consent-required dialog flag is set.
                if (agreed.value) {
                    model.purchase(activity)
                } else {
                    showConsentPrompt.value = true
                }
            }
        )

        // Bottom policy links
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.lg, alignment = Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // All three links are disabled while a purchase is running. Unlike the consent link,
            // which shows the in-app agreement screen, this one opens the agreement address
            // through the UriHandler.
            PolicyLink(
                "用户协议",
                !state.value.isPurchasing,
                {
                    uriHandler.openUri(MEMBERSHIP_AGREEMENT_URL)
                }
            )
            PolicyLink(
                "隐私政策",
                !state.value.isPurchasing,
                {
                    uriHandler.openUri(PRIVACY_POLICY_URL)
                }
            )
            PolicyLink(
                "恢复购买",
                !state.value.isPurchasing,
                {
                    // Restoring goes entirely through the view model. Like the two links before
                    // it, it is clickable only while isPurchasing is false.
                    model.restorePurchases()
                }
            )
        }
    }
}
