/*
 * Builds the app's root layout. The current tab's content fills the space above a bottom tab bar,
 * and an optional detail layer animates in over both. AppShell keeps no state of its own. The
 * caller passes currentTab and detailVisible and receives taps through onTabSelected, so the
 * highlight moves only when the caller updates currentTab. TabBar gives each AppTab entry one
 * equal-width cell, coloured by whether it matches currentTab. PendingScreen is a standalone
 * title-and-note page on the same background.
 */
package app.elteria.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elteria.ui.components.TabIconGlyph
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink

/**
 * This covers only the row of tabs. The navigation-bar inset is added outside it, so the whole bar
 * is 84dp plus the system inset.
 */
private val TAB_BAR_HEIGHT = 84.dp

/**
 * App shell: the content area plus the bottom tab bar pinned under it.
 * The content gets top/side safe-drawing insets, and the detail screen
 * slides in from the right over the whole shell.
 *
 * @param detailVisible whether the detail screen is showing.
 * @param detail the detail content, pushed over the root from the right.
 * @param content the current tab screen.
 */
@Composable
fun AppShell(
    strings: StringTable,
    currentTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    detailVisible: Boolean = false,
    detail: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Box draws its children in order, so the detail layer declared after the Column is drawn over
    // both the content and the tab bar.
    Box(Modifier.fillMaxSize().background(Ink.bg)) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the content whatever height the tab bar leaves. Only the top and
            // side insets apply here because the tab bar below absorbs the bottom inset.
            Box(
                Modifier
                    .weight(1f)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            ) { content() }
            TabBar(strings, currentTab, onTabSelected)
        }

        // The slide lambda returns the full width, so the detail starts just off the right edge.
        // On enter, the fade ends at 140ms, well before the 280ms slide. On exit, the 180ms fade
        // makes it transparent before the 220ms slide finishes.
        AnimatedVisibility(
            visible = detailVisible,
            enter = slideInHorizontally(animationSpec = tween(280)) { it } + fadeIn(animationSpec = tween(140)),
            exit = slideOutHorizontally(animationSpec = tween(220)) { it } + fadeOut(animationSpec = tween(180)),
        ) {
            // With no tab bar under it, the detail pads for the navigation bar itself.
            Box(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
            ) { detail?.invoke() }
        }
    }
}

@Composable
private fun TabBar(
    strings: StringTable,
    currentTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
) {
    // The background and hairline come before navigationBarsPadding, so they extend under the
    // navigation bar while the row sits above it. drawLine at y=0 draws a 1dp rule along the top
    // edge.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Ink.bg.copy(alpha = 0.96f))
            .drawBehind { drawLine(Ink.line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx()) }
            .navigationBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth().height(TAB_BAR_HEIGHT), verticalAlignment = Alignment.CenterVertically) {
            // Cells appear in AppTab's declaration order, and each has weight 1f, so with four
            // tabs each takes a quarter of the width.
            AppTab.entries.forEach { tab ->
                val color = if (tab == currentTab) Ink.amber else Ink.dim
                val label = tab.labelOf(strings)
                // Each tab gets its own interaction source. Passing indication = null below means
                // taps show no ripple.
                val interactionSource = remember { MutableInteractionSource() }
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable(interactionSource = interactionSource, indication = null, role = Role.Tab) {
                            // This fires even when the tapped tab is already current, and the
                            // caller decides whether that matters.
                            onTabSelected(tab)
                        }
                        .semantics { contentDescription = label },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon and label share one colour, so the amber selection highlight
                    // applies to both.
                    TabIconGlyph(tab.icon, color)
                    Text(label, color = color, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
                }
            }
        }
    }
}

/**
 * Placeholder screen showing a title and a note.
 */
@Composable
fun PendingScreen(title: String, note: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its modifiers are applied before fillMaxSize, the
    // background and the page padding.
    Column(
        modifier.fillMaxSize().background(Ink.bg).padding(horizontal = Dimens.pagePadding),
    ) {
        Text(title, color = Ink.text, fontSize = 21.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp, modifier = Modifier.padding(top = 10.dp))
        Text(note, color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
    }
}
