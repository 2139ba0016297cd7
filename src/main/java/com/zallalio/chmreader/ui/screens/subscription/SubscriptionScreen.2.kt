package com.zallalio.chmreader.ui.screens.subscription

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.PlanUi
import com.zallalio.chmreader.viewmodel.SubscriptionViewModel

private const val MEMBERSHIP_AGREEMENT_URL = "https://reader.example/terms.html"
private const val PRIVACY_POLICY_URL = "https://reader.example/privacy.html"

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
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(if (agreed) colors.primary else colors.separator)
                .clickable { onAgreedChange(!agreed) },
            contentAlignment = Alignment.Center,
        ) {
            // The check icon and its content description exist only while agreed, so an unticked
            // box has no accessibility label.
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
        Text(
            text = "开通前请阅读并同意",
            color = colors.textSecondary,
            style = AppTypography.caption1,
        )
        // Only the bracketed agreement title opens the agreement. The text before it is not
        // clickable.
        Text(
            text = "《会员服务协议》",
            color = colors.primary,
            style = AppTypography.caption1,
            modifier = Modifier.clickable(onClick = onOpenAgreement),
        )
    }
}

private fun selectPlan(model: SubscriptionViewModel, ui: PlanUi) {
    // Only the plan id reaches the model. Other PlanUi fields are not passed on.
    model.selectPlan(ui.id)
}

private fun reloadPlans(model: SubscriptionViewModel) {
    model.loadPlans()
}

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
    // Purchasing needs the agreement box to be ticked. If it isn't, the prompt is shown instead.
    // If it is ticked but activity is null, nothing happens and no prompt appears.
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
    // A null error renders as an empty Text, which still occupies layout.
    Text(text = s.errorMessage ?: "")
}

@Composable
private fun RetryButton(model: SubscriptionViewModel) {
    TextButton(onClick = { reloadPlans(model) }) { Text("重试") }
}

/**
 * This and hidePromptFromButton both clear the same prompt state.
 */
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
