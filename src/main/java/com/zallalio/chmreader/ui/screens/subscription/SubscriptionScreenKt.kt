package com.zallalio.chmreader.ui.screens.subscription

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.SubscriptionUiState
import com.zallalio.chmreader.viewmodel.SubscriptionViewModel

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
    // The bottom spacing is applied after the navigation bar inset, so it sits above the system
    // bar rather than under it.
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
            // A card is highlighted only when its id equals selectedPlanId; if no plan matches,
            // none is shown as selected.
            state.value.plans.forEach { plan ->
                val selected = state.value.selectedPlanId == plan.id
                SubscriptionPlanCard(
                    plan,
                    selected,
                    { model.selectPlan(plan.id) }
                )
            }
        }

        val loadErrorMessage = state.value.loadErrorMessage
        // On a load failure the error doubles as the retry control, and the click is ignored while
        // a reload is already running so repeated taps don't queue more reloads.
        if (loadErrorMessage != null) {
            Text(
                text = "$loadErrorMessage，点击重试",
                style = AppTypography.caption1,
                color = scheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !state.value.isLoading) { model.reload() }
            )
        }

        // Membership agreement + purchase
        MembershipAgreementConsent(
            agreed.value,
            { agreed.value = it },
            { showMembershipAgreementSheet.value = true }
        )
        // Purchase is blocked while plans load and whenever the plan list is empty, such as after
        // a failed load.
        ContinueButton(
            state.value.isPurchasing,
            !state.value.isLoading && state.value.plans.isNotEmpty(),
            {
                // The button stays enabled without consent, so a tap before agreeing shows the
                // consent prompt instead of starting a purchase; agreeing never starts one on its
                // own.
                if (agreed.value) {
                    model.startPurchase(activity)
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
            // All three policy links, including restore, are disabled while a purchase is in
            // progress, which keeps restore from running during it.
            PolicyLink(
                "用户协议",
                !state.value.isPurchasing,
                {
                    uriHandler.openUri(Constants.EULA_URL)
                }
            )
            PolicyLink(
                "隐私政策",
                !state.value.isPurchasing,
                {
                    uriHandler.openUri(Constants.PRIVACY_POLICY_URL)
                }
            )
            PolicyLink(
                "恢复购买",
                !state.value.isPurchasing,
                {
                    model.restorePurchases()
                }
            )
        }
    }
}
