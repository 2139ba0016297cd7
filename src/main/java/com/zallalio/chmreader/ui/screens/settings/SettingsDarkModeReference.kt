/*
 * Binds SettingsViewModel.setDarkMode to one view model as a function object that takes a Boolean.
 */
package com.zallalio.chmreader.ui.screens.settings

import com.zallalio.chmreader.viewmodel.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsDarkModeReference(viewModel: Any?) : Function1<Boolean, Any?>, FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setDarkMode", "setDarkMode(Z)V", 0) {
  /**
   * Casts the bound receiver, so anything but a SettingsViewModel throws ClassCastException.
   */
  override operator fun invoke(enabled: Boolean) {
    (receiver as SettingsViewModel).setDarkMode(enabled)
  }
}
