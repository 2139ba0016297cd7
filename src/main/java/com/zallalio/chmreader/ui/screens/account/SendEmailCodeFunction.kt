/*
 * Wraps DeleteAccountViewModel.sendEmailCode as a no-argument function object bound to a receiver,
 * so it can be passed as a callback.
 */
package com.zallalio.chmreader.ui.screens.account

import com.zallalio.chmreader.viewmodel.DeleteAccountViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 发送邮件验证码
 */
private class SendEmailCodeFunction(receiver: Any) : FunctionReferenceImpl(
    0, receiver, DeleteAccountViewModel::class.java, "sendEmailCode", "sendEmailCode()V", 0
), Function0<Any?> {
    /**
     * The receiver must be a DeleteAccountViewModel, or this cast throws ClassCastException.
     */
    override fun invoke() = (receiver as DeleteAccountViewModel).sendEmailCode()
}
