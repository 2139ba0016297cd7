/*
 * Builds the app's navigation graph. The start destination is a main screen with bottom tabs, and
 * full-screen routes cover reading, cover settings, subscription, login, account and account
 * deletion. The three tabs switch through a saved local index rather than the back stack. Every
 * other screen is pushed with navigate and leaves with popBackStack. Files opened from the file
 * list or favorites tab go through openFile, and the reader destination turns that route back into
 * a file in the documents directory.
 */
package com.zallalio.chmreader.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.ui.screens.account.AccountScreen
import com.zallalio.chmreader.ui.screens.account.DeleteAccountScreen
import com.zallalio.chmreader.ui.screens.auth.AuthScreen
import com.zallalio.chmreader.ui.screens.favorites.FavoritesScreen
import com.zallalio.chmreader.ui.screens.filelist.FileListScreen
import com.zallalio.chmreader.ui.screens.reader.ReaderScreen
import com.zallalio.chmreader.ui.screens.settings.CoverSettingsScreen
import com.zallalio.chmreader.ui.screens.settings.SettingsScreen
import com.zallalio.chmreader.ui.screens.subscription.SubscriptionScreen
import com.zallalio.chmreader.ui.theme.AppColors
import java.io.File

@Composable
fun ChmReaderNavHost(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController()
) {
    // Routes are matched as plain strings, so each navigate call must spell its target exactly as
    // declared here; only the reader route is built by Routes.reader.
    NavHost(navController = navController, startDestination = "main", modifier = modifier) {
        composable("main") {
            MainTabScreen(controller = navController)
        }

        composable("reader/{fileName}") { backStackEntry ->
            // Navigation has already decoded the route argument, e.g. "a%20b.chm" arrives as
            // "a b.chm", so it is used as is; decoding again would turn "+" into a space and fail
            // on "%". An absent argument gives an empty name.
            val fileName = backStackEntry.arguments?.getString("fileName") ?: ""
            val file = File(FileService.getDocumentsDirectory(), fileName)
            // The reader opens only when the named file exists in the documents directory;
            // otherwise this destination draws nothing and the user has to go back.
            if (file.exists()) {
                val chmFile = FileService.createChmFile(file)
                ReaderScreen(
                    file = chmFile,
                    onBack = { navController.popBackStack() },
                    onShowSubscription = {
                        navController.navigate("subscription")
                    }
                )
            }
        }

        composable("coverSettings") {
            CoverSettingsScreen(
                onBack = { navController.popBackStack() },
                onShowSubscription = { navController.navigate("subscription") }
            )
        }

        composable("subscription") {
            // Login is pushed on top of the subscription screen. When AuthScreen pops itself after
            // a successful login, the user lands back here, or on the main tabs when settings
            // opened it.
            SubscriptionScreen(
                onClose = { navController.popBackStack() },
                onNeedLogin = { navController.navigate("auth") }
            )
        }

        composable("auth") {
            AuthScreen(
                onLoginSuccess = { navController.popBackStack() }
            )
        }

        composable("account") {
            AccountScreen(
                onBack = { navController.popBackStack() },
                onNavigateToDeleteAccount = { navController.navigate("deleteAccount") }
            )
        }

        composable("deleteAccount") {
            // With a stack of main, account, deleteAccount, popping to main with inclusive false
            // removes both account screens and leaves main on top.
            DeleteAccountScreen(
                onBack = { navController.popBackStack() },
                onDeleted = {
                    // 账号删除成功后，返回到 main 路由
                    navController.popBackStack("main", false)
                }
            )
        }
    }
}

@Composable
private fun MainTabScreen(controller: NavHostController) {
    // The tab index lives in saved state, so it survives configuration changes and comes back when
    // a pushed screen is popped to main. Tabs never touch the back stack, so Back from any tab
    // leaves main instead of returning to the previous tab.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    val colors = AppColors.current
    // Zero content insets stop Scaffold from adding system bar insets, so the padding given to the
    // content comes only from the 72 dp bottom bar.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            NavigationBar(
                modifier = Modifier.height(72.dp),
                containerColor = colors.cardBackground
            ) {
                // Each tab's position in MainTab.entries is its index and must line up with the
                // when branches below. With a transparent indicator, the selection shows only
                // through the primary colour.
                MainTab.entries.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { selected = index },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = colors.primary,
                            selectedTextColor = colors.primary,
                            indicatorColor = Color.Transparent,
                            unselectedIconColor = colors.iconGray,
                            unselectedTextColor = colors.iconGray
                        )
                    )
                }
            }
        },
        containerColor = colors.background
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            when (selected) {
                0 -> FileListScreen(
                    onOpenFile = { file -> openFile(controller, file) },
                    onShowSubscription = { controller.navigate("subscription") }
                )
                // Favorites can send the user to the file list by setting the index directly,
                // which has the same effect as tapping the first tab.
                1 -> FavoritesScreen(
                    onOpenFile = { file -> openFile(controller, file) },
                    onSwitchToFilesTab = { selected = 0 }
                )
                2 -> SettingsScreen(
                    onShowSubscription = { controller.navigate("subscription") },
                    onShowCoverSettings = { controller.navigate("coverSettings") },
                    onShowLogin = { controller.navigate("auth") },
                    onShowAccount = { controller.navigate("account") }
                )
            }
        }
    }
}

/**
 * The file list and favorites tabs both open the reader through this helper, which pushes a reader
 * entry over main.
 */
private fun openFile(controller: NavHostController, file: ChmFile) {
    // The name must be encoded for the route by Routes.reader, since navigation decodes the
    // reader destination's argument.
    controller.navigate(Routes.reader(file.name))
}
