/*
 * Binds SettingsViewModel.setScreenAlwaysOn to one view model, so a Boolean callback can forward
 * straight to it.
 */
package com.zallalio.chmreader.ui.screens.settings

import com.zallalio.chmreader.viewmodel.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenAlwaysOnReference(viewModel: Any?) : Function1<Boolean, Any?>, FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setScreenAlwaysOn", "setScreenAlwaysOn(Z)V", 0) {
  /**
   * Arity 1 and the (Z)V descriptor match this single Boolean parameter.
   */
  override operator fun invoke(enabled: Boolean) {
    (receiver as SettingsViewModel).setScreenAlwaysOn(enabled)
  }
}
