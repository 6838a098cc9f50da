/*
 * Shows a favourites area with two tabs, a saved chat and notes, that share one tab strip.
 * FavouritesScreen keeps the selected tab as a saved enum name. When the Chat tab is shown, it
 * asks the view model to load the chat id. It then renders ChatScreen for that id, or
 * SavedChatPlaceholder while the id is null. The tab strip is passed down as a composable lambda,
 * so each child screen places it in its own header, and a tap on a tab writes the new name back
 * into FavouritesScreen's saved state.
 */
package ru.welvetec.android.ui.favourites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.chat.ChatScreen
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.notes.NotesScreen
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecBackground
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

@Composable
fun FavouritesScreen(
    onBack: () -> Unit,
    initialTab: FavouritesTab,
    modifier: Modifier = Modifier,
    onOpenInitialTab: (() -> Unit)? = null,
) {
    val scope = LocalAccountScope.current
    // The key includes the account scope, so each scope gets its own FavouritesViewModel instance
    // instead of sharing loaded state across scopes.
    val viewModel: FavouritesViewModel = hiltViewModel(key = "favourites-$scope")
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Stored as the enum name string so rememberSaveable can keep it across configuration changes
    // without a custom saver.
    var selectedTab by rememberSaveable { mutableStateOf(initialTab.name) }
    // Keyed on initialTab and on whether a callback exists. When a callback is given, the
    // selection is forced to initialTab and then the callback runs. Without one, a previously
    // saved selection is kept even if initialTab differs.
    LaunchedEffect(initialTab, onOpenInitialTab != null) {
        if (onOpenInitialTab != null) {
            selectedTab = initialTab.name
            onOpenInitialTab()
        }
    }
    // A saved name that matches no enum constant falls back to Chat instead of throwing from
    // valueOf.
    val tab = runCatching { FavouritesTab.valueOf(selectedTab) }.getOrDefault(FavouritesTab.Chat)
    // Runs whenever tab changes to Chat, including the first composition, so going from Notes back
    // to Chat calls load again. The Notes tab never triggers a load.
    LaunchedEffect(tab) {
        if (tab == FavouritesTab.Chat) viewModel.load()
    }
    val tabs: @Composable () -> Unit = {
        FavouritesTabs(selected = tab, onSelect = { selectedTab = it.name })
    }

    when (tab) {
        FavouritesTab.Chat -> {
            val chatId = state.chatId
            // A null chatId means no chat is available yet. The placeholder decides between a
            // spinner and a retry prompt from state.loading.
            if (chatId == null) {
                SavedChatPlaceholder(
                    loading = state.loading,
                    onRetry = viewModel::load,
                    onBack = onBack,
                    tabs = tabs,
                    modifier = modifier,
                )
            } else {
                ChatScreen(chatId = chatId, onBack = onBack, tabs = tabs, modifier = modifier)
            }
        }
        // Notes is wrapped in the background here, while ChatScreen receives the modifier
        // directly.
        FavouritesTab.Notes -> WelveTecBackground(modifier = modifier) {
            NotesScreen(onBack = onBack, tabs = tabs)
        }
    }
}

/**
 * Pins the back button and tab strip near the top and centres a status area in the remaining
 * space. While loading is true, the status area shows a progress indicator. Otherwise it shows an
 * unavailable message with a retry button that calls onRetry.
 */
@Composable
fun SavedChatPlaceholder(
    loading: Boolean,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    tabs: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    WelveTecBackground(modifier = modifier) {
        // The Box lets the top header column and the centred status column be laid out
        // independently on top of each other.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = islandTopPadding(), end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                    contentDescription = stringResource(R.string.back),
                    onClick = onBack,
                    modifier = Modifier.liquidGlass(WelveTecShapes.surface),
                )
                tabs()
            }
            Column(
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (loading) {
                    CircularProgressIndicator(color = WelveTecThemeTokens.colors.mutedForeground)
                } else {
                    Text(
                        stringResource(R.string.favourites_chat_unavailable),
                        color = WelveTecThemeTokens.colors.foreground,
                        textAlign = TextAlign.Center,
                    )
                    FilledTonalButton(onClick = onRetry, shape = WelveTecShapes.surface) {
                        Text(stringResource(R.string.retry))
                    }
                }
            }
        }
    }
}

@Composable
private fun FavouritesTabs(selected: FavouritesTab, onSelect: (FavouritesTab) -> Unit) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(WelveTecShapes.surface, 26.dp)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each entry pairs a tab with its label resource, and the list order is the on-screen
        // order. Inside the Row, weight(1f) gives every tab an equal share of the width.
        listOf(
            FavouritesTab.Chat to R.string.favourites_tab_chat,
            FavouritesTab.Notes to R.string.favourites_tab_notes,
        ).forEach { (tab, label) ->
            val active = tab == selected
            // The active tab gets the card background with semibold foreground text, while the
            // others stay transparent with muted text. heightIn keeps each tab at least as tall as
            // the theme's icon button size.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = WelveTecThemeTokens.spacing.iconButton)
                    .background(
                        if (active) colors.card else Color.Transparent,
                        shape = WelveTecShapes.inset,
                    )
                    .clickable { onSelect(tab) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(label),
                    color = if (active) colors.foreground else colors.mutedForeground,
                    fontSize = 14.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
