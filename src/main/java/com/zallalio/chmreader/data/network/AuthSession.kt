package com.zallalio.chmreader.data.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in state as flows for the UI, read again from TokenStore on each refresh. */
object AuthSession {
    /**
     * Starts signed out until the first refresh copies the state from TokenStore.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _email = MutableStateFlow<String?>(null)
    val email: StateFlow<String?> = _email.asStateFlow()

    private val _nickname = MutableStateFlow<String?>(null)
    val nickname: StateFlow<String?> = _nickname.asStateFlow()

    /**
     * Call after every login, logout or deletion. The flows change only here and never follow
     * TokenStore by themselves.
     */
    fun refresh() {
        _isLoggedIn.value = TokenStore.isLoggedIn
        _email.value = TokenStore.email
        _nickname.value = TokenStore.nickname
    }
}
