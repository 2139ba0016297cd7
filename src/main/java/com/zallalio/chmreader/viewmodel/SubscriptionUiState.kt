/*
 * Immutable snapshot of the subscription screen, starting in a loading state with placeholder
 * plans and the yearly plan preselected.
 */
package com.zallalio.chmreader.viewmodel

data class SubscriptionUiState(
    val isLoading: Boolean = true,
    val plans: List<PlanUi> = placeholderPlans,
    val selectedPlanId: String? = "yearly",
    val loadErrorMessage: String? = null,
    val isPurchasing: Boolean = false,
    val errorMessage: String? = null,
    val showErrorAlert: Boolean = false,
    val needLogin: Boolean = false,
    val purchaseSuccess: Boolean = false
)
