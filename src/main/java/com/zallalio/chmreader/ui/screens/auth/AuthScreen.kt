/*
 * Renders the login/register page and the reset-password page from the uiState of a single
 * AuthViewModel. The screen only reads state and turns each field edit or tap into a view model
 * call. pageMode chooses the page body, and within the login page currentTab chooses between the
 * login and register fields. The one-shot signals, toastMessage and authSuccess, are watched in
 * LaunchedEffects and consumed as soon as they are handled, so each shows or navigates once.
 */
package com.zallalio.chmreader.ui.screens.auth

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.viewmodel.AuthPageMode
import com.zallalio.chmreader.viewmodel.AuthTab
import com.zallalio.chmreader.viewmodel.AuthUiState
import com.zallalio.chmreader.viewmodel.AuthViewModel

/**
 * 登录 / 注册页与重置密码页。
 *
 * 依赖 [AuthViewModel]；Toast 由 [LaunchedEffect] 观察 toastMessage 触发，成功后回调 onLoginSuccess。
 */
@Composable
fun AuthScreen(
    onLoginSuccess: () -> Unit,
    viewModel: AuthViewModel = viewModel(),
) {
    val c = AppColors.current
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // This one flag drives the back handler, the header's back button and title, and which page
    // body is shown.
    val isReset = state.pageMode == AuthPageMode.RESET

    // The effect is keyed on the message text, so it runs again only when that text changes.
    // Without consumeToast the key would stay the same, and a later identical message would never
    // be shown.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }
    // The flag is consumed before navigating, so if this composition is still alive on a later
    // recomposition, onLoginSuccess is not called a second time.
    LaunchedEffect(state.authSuccess) {
        if (state.authSuccess) {
            viewModel.consumeAuthSuccess()
            onLoginSuccess()
        }
    }
    // On the reset page, back returns to the login page rather than leaving the screen.
    BackHandler(enabled = isReset) { viewModel.backToLogin() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isReset) {
                IconButton(onClick = { viewModel.backToLogin() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = c.textPrimary)
                }
            } else {
                // On the login page an empty 48dp slot stands in for the back button, so the title
                // starts at the same position on both pages.
                Spacer(Modifier.size(48.dp))
            }
            Text(
                text = if (isReset) "重置密码" else "账号登录",
                modifier = Modifier.weight(1f),
                color = c.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Both page bodies are ColumnScope extensions that emit straight into this scrolling
        // column, so the 12dp spacing applies between every field. Scrolling keeps the longer
        // register form reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Passing ColumnScope lets the pages call align on their own children, as the
            // forgot-password and back-to-login links do.
            if (isReset) ResetPage(state, viewModel, c) else AuthPage(state, viewModel, c)
        }
    }
}

@Composable
private fun ColumnScope.AuthPage(state: AuthUiState, viewModel: AuthViewModel, c: AppColorScheme) {
    // This flag decides the extra fields, the submit label and whether the forgot-password link
    // appears.
    val isRegister = state.currentTab == AuthTab.REGISTER
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceBackground)
            .padding(4.dp),
    ) {
        // The two tabs share a rounded track with 4dp padding; the selected tab is drawn on the
        // card background colour.
        AuthTabButton("登录", selected = !isRegister, c) { viewModel.switchTab(AuthTab.LOGIN) }
        AuthTabButton("注册", selected = isRegister, c) { viewModel.switchTab(AuthTab.REGISTER) }
    }
    AuthField("邮箱", state.email, viewModel::onEmailChange, c, KeyboardType.Email)
    AuthField("密码", state.password, viewModel::onPasswordChange, c, KeyboardType.Password, isPassword = true)
    if (isRegister) {
        AuthField("确认密码", state.confirmPassword, viewModel::onConfirmPasswordChange, c, KeyboardType.Password, isPassword = true)
        // The code is requested with purpose "register", while the reset page asks for
        // "resetPassword". Both pages read the same countdown and isSendingCode, so a cooldown
        // started on one page also blocks the send button on the other.
        CodeRow(state.verifyCode, viewModel::onVerifyCodeChange, state, c) { viewModel.sendEmailCode("register") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox ignores the value it is given and asks the view model to toggle, so
        // state.agreed stays the only source of truth.
        Checkbox(checked = state.agreed, onCheckedChange = { viewModel.toggleAgreed() })
        Text("我已阅读并同意《用户协议》和《隐私政策》", color = c.textSecondary, fontSize = 13.sp)
    }
    // Both tabs call the same submit; the view model decides between login and registration from
    // its own state.
    SubmitButton(if (isRegister) "注册" else "登录", state.isLoading, c) { viewModel.submit() }
    if (!isRegister) {
        Text(
            text = "忘记密码？",
            modifier = Modifier
                .align(Alignment.End)
                .clickable { viewModel.onForgotPassword() },
            color = c.primary,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun ColumnScope.ResetPage(state: AuthUiState, viewModel: AuthViewModel, c: AppColorScheme) {
    // This field is bound to the same state.email as the login page, so the address typed there
    // carries over.
    AuthField("邮箱", state.email, viewModel::onEmailChange, c, KeyboardType.Email)
    AuthField("新密码", state.resetPassword, viewModel::onResetPasswordChange, c, KeyboardType.Password, isPassword = true)
    AuthField("确认新密码", state.resetConfirmPassword, viewModel::onResetConfirmPasswordChange, c, KeyboardType.Password, isPassword = true)
    CodeRow(state.resetVerifyCode, viewModel::onResetVerifyCodeChange, state, c) { viewModel.sendEmailCode("resetPassword") }
    // The reset page uses its own loading flag, so a login request in progress does not show a
    // spinner here, and the reverse.
    SubmitButton("重置密码", state.isResetLoading, c) { viewModel.resetPassword() }
    Text(
        text = "返回登录",
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .clickable { viewModel.backToLogin() },
        color = c.textSecondary,
        fontSize = 14.sp,
    )
}

/**
 * Each tab takes an equal share of the row through weight(1f); the selected tab gets a card
 * background and primary-coloured text.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.AuthTabButton(
    text: String,
    selected: Boolean,
    c: AppColorScheme,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.cardBackground else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) c.primary else c.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A single-line outlined field. With isPassword the input is masked. The modifier defaults to full
 * width, and CodeRow passes weight(1f) instead so the field can share its row with the send
 * button.
 */
@Composable
private fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    c: AppColorScheme,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier.fillMaxWidth(),
    isPassword: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.textPrimary,
            unfocusedTextColor = c.textPrimary,
            focusedBorderColor = c.primary,
            unfocusedBorderColor = c.separator,
            focusedLabelColor = c.primary,
            unfocusedLabelColor = c.textTertiary,
        ),
    )
}

/** The code field with its send button, which shows the cooldown while it runs. */
@Composable
private fun CodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    state: AuthUiState,
    c: AppColorScheme,
    onSendCode: () -> Unit,
) {
    // Sending is blocked while a request is in flight or while the countdown is above zero. That
    // both disables the click and dims the button to 50% alpha.
    val sendBlocked = state.countdown > 0 || state.isSendingCode
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The NumberPassword keyboard type asks the input method for a digits-only keypad.
        AuthField("邮箱验证码", code, onCodeChange, c, KeyboardType.NumberPassword, Modifier.weight(1f))
        // The send button is 52dp tall and shifted 8dp down from the row's top, next to the field.
        Box(
            modifier = Modifier
                .padding(start = 10.dp, top = 8.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (sendBlocked) c.primary.copy(alpha = 0.5f) else c.primary)
                .clickable(enabled = !sendBlocked, onClick = onSendCode)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Sending takes precedence over the countdown. For example, countdown 42 while idle
            // shows "42s", and countdown 0 shows the request label again.
            val text = when {
                state.isSendingCode -> "发送中..."
                state.countdown > 0 -> "${state.countdown}s"
                else -> "获取验证码"
            }
            Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun SubmitButton(text: String, isLoading: Boolean, c: AppColorScheme, onClick: () -> Unit) {
    // The button is disabled while loading, so repeated taps cannot submit again during a request.
    // disabledContainerColor keeps the primary hue at half alpha instead of the default grey.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = !isLoading,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.primary, disabledContainerColor = c.primary.copy(alpha = 0.5f)),
    ) {
        // While loading, the spinner replaces the label, so the button keeps its 52dp height.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
