/*
 * Binds SettingsViewModel.setFontSize to one view model as a function object that takes an Int.
 */
package com.zallalio.chmreader.ui.screens.settings

import com.zallalio.chmreader.viewmodel.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsFontSizeReference(viewModel: Any?) : Function1<Int, Any?>, FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setFontSize", "setFontSize(I)V", 0) {
  /**
   * The Int goes through unchanged, and the (I)V descriptor names one int parameter and a void
   * return.
   */
  override operator fun invoke(size: Int) {
    (receiver as SettingsViewModel).setFontSize(size)
  }
}
