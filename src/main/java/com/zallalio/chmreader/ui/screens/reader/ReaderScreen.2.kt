@file:OptIn(ExperimentalMaterial3Api::class)

package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.ReaderViewModel

private fun fontSizeOf(state: MutableIntState): Int = state.intValue

// Visibility of the font-size bottom sheet
private fun isTocVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setTocVisible(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// Visibility of the PRO upgrade prompt
private fun isProPromptVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setProPromptVisible(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun openToc(state: MutableState<Boolean>) = setTocVisible(state, true)

private fun loadPath(model: ReaderViewModel, path: String) {
    model.loadPageContent(path)
}

// Pages past the free limit show the PRO prompt instead of advancing
private fun goNextPage(model: ReaderViewModel, state: MutableState<Boolean>) {
    if (model.getNextPageRequiresPro()) showProPrompt(state) else model.goToNextPage()
}

/**
 * This clears the view model's flag, not the local sheet state that closeToc resets.
 */
private fun hideToc(model: ReaderViewModel) {
    model.setShowingToc(false)
}

private fun showProPrompt(state: MutableState<Boolean>) {
    setProPromptVisible(state, true)
}

@Composable
private fun ProPromptConfirmButton(
    onNavigateToPremium: () -> Unit,
    showProPrompt: MutableState<Boolean>
) {
    // The prompt flag is cleared before navigating, so the dialog is already closed when this
    // screen is shown again.
    TextButton(onClick = { hideProPrompt(showProPrompt); onNavigateToPremium() }) {
        Text("PRO合集")
    }
}

@Composable
private fun ProPromptDismissButton(showProPrompt: MutableState<Boolean>) {
    TextButton(onClick = { hideProPrompt(showProPrompt) }) { Text("稍后") }
}

private fun hideProPrompt(state: MutableState<Boolean>) {
    setProPromptVisible(state, false)
}

private fun closeToc(state: MutableState<Boolean>) {
    setTocVisible(state, false)
}

// Content of the font-size bottom sheet; a new size is also persisted
@Composable
private fun ColumnScope.FontSizeSheet(fontSize: MutableIntState, showToc: MutableState<Boolean>) {
    // Every size change updates the shown state and writes "readerFontSize" at once, not only when
    // the sheet is dismissed.
    FontSizeSettingsContent(
        fontSize = fontSizeOf(fontSize),
        onSizeChange = {
            setFontSize(fontSize, it)
            AppPreferences.putInt("readerFontSize", it)
        },
        onDismiss = { closeToc(showToc) },
    )
}

@Composable
private fun ReaderNavBar(
    title: String,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    val colors = AppColors.current
    // The background comes before statusBarsPadding, so the card colour also fills the status-bar
    // inset. The md/sm padding is added inside that inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cardBackground)
            .statusBarsPadding()
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
            contentDescription = "返回",
            tint = colors.primary,
            modifier = Modifier.size(18.dp).clickable(onClick = onBack),
        )
        // weight(1f) gives the title all the width the two icons leave. The bookmark icon
        // therefore stays at the right edge, and a long title is cut to one ellipsized line
        // instead of wrapping.
        Text(
            text = title,
            style = AppTypography.headline,
            color = colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f).padding(horizontal = AppSpacing.sm),
        )
        // The icon shape and the tint both follow isFavorite, so the filled bookmark is always
        // drawn in the primary colour.
        Icon(
            imageVector = if (isFavorite) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
            contentDescription = "收藏",
            tint = if (isFavorite) colors.primary else colors.iconGray,
            modifier = Modifier.size(20.dp).clickable(onClick = onToggleFavorite),
        )
    }
}
