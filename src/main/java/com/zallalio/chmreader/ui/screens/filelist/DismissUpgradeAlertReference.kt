/*
 * Turns a FileListViewModel into a zero-argument callable that dismisses the view model's upgrade
 * alert when invoked.
 */
package com.zallalio.chmreader.ui.screens.filelist

import com.zallalio.chmreader.viewmodel.FileListViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("LocalVariableName")
private class DismissUpgradeAlertReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, FileListViewModel::class.java, "dismissUpgradeAlert", "dismissUpgradeAlert()V", 0),
    Function0<Any?> {
    /**
     * Because the receiver is cast on every call, a receiver that is not a FileListViewModel fails
     * with ClassCastException.
     */
    override fun invoke() {
        (receiver as FileListViewModel).dismissUpgradeAlert()
    }
}
