/*
 * Wraps SubscriptionViewModel.dismissError as a no-argument function object, for passing where a
 * Function0 callback is expected.
 */
package com.zallalio.chmreader.ui.screens.subscription

import com.zallalio.chmreader.viewmodel.SubscriptionViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissErrorReference(receiver: SubscriptionViewModel) :
    FunctionReferenceImpl(0, receiver, SubscriptionViewModel::class.java, "dismissError", "dismissError()V", 0),
    Function0<Any?> {
    /**
     * Casts the stored receiver back to the view model and calls dismissError.
     */
    override fun invoke() {
        (receiver as SubscriptionViewModel).dismissError()
    }
}
