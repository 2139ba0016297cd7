/*
 * Wraps DeleteAccountViewModel.onVerifyCodeChange as a one-argument function object that takes a
 * String and is bound to a receiver, so it can be passed as a callback.
 */
package com.zallalio.chmreader.ui.screens.account

import com.zallalio.chmreader.viewmodel.DeleteAccountViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 更新输入的验证码
 */
private class VerifyCodeChangeFunction(receiver: Any) : FunctionReferenceImpl(
    1, receiver, DeleteAccountViewModel::class.java, "onVerifyCodeChange", "onVerifyCodeChange(Ljava/lang/String;)V", 0
), Function1<String, Any?> {
    /**
     * Passes each code on unchanged; a receiver of any other type makes the cast throw
     * ClassCastException.
     */
    override fun invoke(code: String) {
        (receiver as DeleteAccountViewModel).onVerifyCodeChange(code)
    }
}
