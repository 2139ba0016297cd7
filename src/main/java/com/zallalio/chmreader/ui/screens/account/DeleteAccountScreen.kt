/*
 * Renders the account-deletion page: a warning card, three fixed steps, an email code field with a
 * send button, and a red confirm button with a cancel link. Every user action goes to
 * DeleteAccountViewModel through onVerifyCodeChange, sendEmailCode and confirmDelete. The page
 * reads uiState back to decide labels, which controls are enabled, toasts and navigation. Two
 * LaunchedEffect blocks turn one-shot state values into side effects and then call the matching
 * consume method. While isDeleting is true, the back arrow, cancel link, code input, send button
 * and confirm button are all disabled.
 */
package com.zallalio.chmreader.ui.screens.account

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.viewmodel.DeleteAccountViewModel

/**
 * 注销账号页面。
 *
 * 依赖 [DeleteAccountViewModel]；Toast 由 [LaunchedEffect] 观察 toastMessage 触发。
 */
@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DeleteAccountViewModel = viewModel(),
) {
    // The theme colors are read once here and passed down as scheme, so the private helpers below
    // do not read AppColors themselves.
    val c = AppColors.current
    // collectAsState triggers a recomposition each time the view model publishes a new state; the
    // by delegate reads the latest value on every access.
    val state by viewModel.uiState.collectAsState()
    // The context is captured during composition because Toast.makeText needs one and the effect
    // below runs outside composition.
    val context = LocalContext.current

    // The effect restarts only when toastMessage changes by equality. Calling consumeToast after
    // showing lets the view model clear the message. If the same text were emitted twice without
    // an intervening change, the key would stay equal and no second toast would appear.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }
    // The effect is keyed on deleteSuccess, so it runs again when the flag changes, and does
    // nothing when the flag is false. consumeDeleteSuccess is called before onDeleted so the view
    // model learns the success was handled before the callback navigates away.
    LaunchedEffect(state.deleteSuccess) {
        if (state.deleteSuccess) {
            viewModel.consumeDeleteSuccess()
            onDeleted()
        }
    }

    // statusBarsPadding is applied after background, so the background also fills the status-bar
    // area while the content starts below it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.background)
            .statusBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部导航栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is disabled during deletion so the user cannot leave the page while the
                // request is running.
                IconButton(onClick = onBack, enabled = !state.isDeleting) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = c.textPrimary,
                    )
                }
                Text(
                    text = "注销账号",
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The 48dp spacer on the right matches the size of the IconButton on the left, so
                // both sides of the title row have the same width.
                Spacer(Modifier.size(48.dp))
            }

            // verticalScroll comes before padding, so the padding lies inside the scrolling
            // content. The extra 32dp at the bottom keeps the cancel link away from the screen
            // edge when the page is scrolled to the end.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 32.dp),
            ) {
                // 警告卡片（对应警告图标 + 警告文字）
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = c.warning.copy(alpha = 0.12f)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                ) {
                    // Top alignment keeps the warning icon level with the heading even when the
                    // body text wraps onto several lines.
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = c.warning,
                        )
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text("注销后无法恢复", color = c.warning, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                text = "账号注销后，您将无法再使用该账号登录。订单记录会保留，但会员权益将失效。",
                                modifier = Modifier.padding(top = 6.dp),
                                color = c.textSecondary,
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 注销流程
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = c.cardBackground),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("注销流程", color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        // The steps are static text; the numbers are passed explicitly and are not
                        // derived from position.
                        FlowStep(1, "点击下方按钮获取邮箱验证码", c)
                        FlowStep(2, "输入发送到您邮箱的6位验证码", c)
                        FlowStep(3, "确认注销后账号将无法再登录", c)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 验证码
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = c.cardBackground),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("身份验证", color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 12.dp))
                        // The field receives countdown and isSending as plain values and computes
                        // its own send-blocking from them. Input changes and send taps go straight
                        // back to the view model.
                        DeleteVerifyCodeField(
                            value = state.verifyCode,
                            onValueChange = { viewModel.onVerifyCodeChange(it) },
                            countdown = state.countdown,
                            isSending = state.isSendingCode,
                            enabled = !state.isDeleting,
                            onSendCode = { viewModel.sendEmailCode() },
                            scheme = c,
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                // 注销按钮（填充）
                Button(
                    onClick = { viewModel.confirmDelete() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !state.isDeleting && !state.isSendingCode,
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = c.error,
                        disabledContainerColor = c.error.copy(alpha = 0.5f),
                    ),
                ) {
                    // While deleting, the button shows a spinner and a processing label. Because
                    // the button is disabled in that state, the half-alpha disabledContainerColor
                    // is the one shown.
                    if (state.isDeleting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Text("处理中...", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
                    } else {
                        Text("确认注销账号", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // The cancel link is a clickable Text that uses the same onBack callback as the
                // arrow and is also disabled during deletion.
                Text(
                    text = "取消",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 16.dp)
                        .clickable(enabled = !state.isDeleting, onClick = onBack),
                    color = c.textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * Draws one numbered step: a 22dp badge with the number, followed by the step text.
 * RoundedCornerShape(50) means a 50 percent corner radius, which turns the square badge into a
 * circle. Top alignment keeps long, wrapping text aligned with the badge's top edge.
 */
@Composable
private fun FlowStep(index: Int, text: String, scheme: AppColorScheme) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(50))
                .background(scheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(index.toString(), color = scheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            text = text,
            modifier = Modifier.padding(start = 10.dp),
            color = scheme.textSecondary,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Draws the labelled code input and, beside it, a gradient send button that changes its label with
 * the sending and countdown state. A hint line sits under both. The field stores no state of its
 * own: value, countdown and isSending all come from the caller, and edits and taps are passed back
 * through the callbacks.
 */
@Composable
private fun DeleteVerifyCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    countdown: Int,
    isSending: Boolean,
    enabled: Boolean,
    onSendCode: () -> Unit,
    scheme: AppColorScheme,
) {
    // The send button is blocked when the field is disabled, a countdown is running, or a send is
    // in progress. For example, with countdown = 42 it is blocked and shows 42s at 0.55 alpha.
    // With countdown = 0, isSending false and enabled true, it becomes clickable at full alpha.
    val sendBlocked = !enabled || countdown > 0 || isSending

    Column(modifier = Modifier) {
        Text(
            text = "邮箱验证码",
            modifier = Modifier.padding(bottom = 6.dp),
            color = scheme.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the input box all the width left after the send button. clip comes
            // before background and border, and all three use FieldShape, so the fill and the
            // outline follow the same rounded corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(FieldHeight)
                    .clip(FieldShape)
                    .background(scheme.cardBackground)
                    .border(1.dp, scheme.separator, FieldShape)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = scheme.textTertiary,
                    )
                    // NumberPassword asks for a numeric keypad. The text is not filtered or
                    // length-limited here; the six-digit limit appears only in the placeholder,
                    // and every edit goes to onValueChange unchanged.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .fillMaxWidth(),
                        textStyle = TextStyle(color = scheme.textPrimary, fontSize = 14.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        enabled = enabled,
                        cursorBrush = SolidColor(scheme.primary),
                        decorationBox = { inner ->
                            if (value.isEmpty()) {
                                // The placeholder is drawn only while value is empty. inner() is
                                // called after it so the cursor and typed text draw on top;
                                // leaving out inner() would hide the input entirely.
                                Text("请输入6位验证码", color = scheme.textTertiary, fontSize = 14.sp)
                            }
                            inner()
                        },
                    )
                }
            }
            // clip comes before the gradient background so the gradient follows the 10dp corners.
            // Clicks are turned off whenever sendBlocked is true.
            Box(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .height(FieldHeight)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(scheme.primary, scheme.primaryDark)))
                    .clickable(enabled = !sendBlocked, onClick = onSendCode)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // isSending is checked first, so the sending label wins even if a countdown value
                // is also set; the countdown label appears only after the send finishes.
                val text = when {
                    isSending -> "发送中..."
                    countdown > 0 -> "${countdown}s"
                    else -> "获取验证码"
                }
                Text(
                    text = text,
                    color = Color.White.copy(alpha = if (sendBlocked) 0.55f else 1f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Text(
            text = "验证码将发送到您账号绑定的邮箱",
            modifier = Modifier.padding(top = 8.dp),
            color = scheme.textSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The input box and the send button share FieldHeight, so they line up at 44dp. FieldShape has the
 * same 10dp radius that the send button uses for its own clip.
 */
private val FieldShape = RoundedCornerShape(10.dp)
private val FieldHeight = 44.dp
