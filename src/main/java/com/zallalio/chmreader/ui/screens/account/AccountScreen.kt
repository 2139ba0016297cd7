/*
 * Shows the signed-in account as a card, with buttons to log out or go on to deletion. It keeps no
 * state of its own: email and nickname come from AuthSession's StateFlows through collectAsState,
 * so the card recomposes whenever AuthSession.refresh publishes new values. Logging out calls
 * UserApi.logout before onBack, so the screen is left only after the session has been cleared.
 * Deletion happens elsewhere; this screen only calls onNavigateToDeleteAccount. All colours come
 * from AppColors.current.
 */
package com.zallalio.chmreader.ui.screens.account

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.api.UserApi
import com.zallalio.chmreader.ui.theme.AppColors

/**
 * 账号页：显示当前登录账号（昵称或邮箱），可退出登录或进入注销账号。
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onNavigateToDeleteAccount: () -> Unit,
) {
    val c = AppColors.current
    val email by AuthSession.email.collectAsState()
    val nickname by AuthSession.nickname.collectAsState()
    val displayName = nickname?.takeIf { it.isNotBlank() } ?: email?.takeIf { it.isNotBlank() } ?: "未登录"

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
            // Back only invokes the caller's callback; nothing about the session changes here.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = c.textPrimary)
            }
            Text("我的账号", modifier = Modifier.weight(1f), color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The spacer takes the same 48dp as the back button on the left, so the weighted title
            // has equal space on both sides.
            Spacer(Modifier.size(48.dp))
        }

        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = c.cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The avatar is a 48dp circle filled with the primary colour at 12% alpha,
                    // with the icon centred on it.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(c.primary.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Person, contentDescription = null, tint = c.primary)
                    }
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(displayName, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // The email is repeated on a second line only when it differs from the
                        // headline. When the nickname is blank, the headline already is the email,
                        // so nothing is added; a null email adds nothing either.
                        email?.takeIf { it != displayName }?.let { Text(it, color = c.textSecondary, fontSize = 13.sp) }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Logging out clears the stored session (and with it the membership state), then
            // returns to the settings tab, whose account card follows AuthSession.
            Button(
                onClick = {
                    UserApi.logout()
                    onBack()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.primary),
            ) {
                Text("退出登录", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            // This button starts no deletion; it only hands navigation to the caller.
            TextButton(
                onClick = onNavigateToDeleteAccount,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp),
            ) {
                Text("注销账号", color = c.error, fontSize = 14.sp)
            }
        }
    }
}
