/*
 * Renders the favourites destination. It maps the destination's tab name to a FavouritesTab and
 * gives FavouritesScreen a close callback that clears the shared favourites state. The shortcut
 * callback is passed on only when the current launcher shortcut matches the tab being shown.
 */
package ru.welvetec.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.welvetec.android.LauncherShortcut
import ru.welvetec.android.ui.favourites.FavouritesScreen
import ru.welvetec.android.ui.favourites.FavouritesTab

// Content of the favourites destination; the navigation state is shared with RootScreen.
internal class RootScreenFavouritesContent(
    private val favouritesDelegate: MutableState<String?>,
    private val thisAnimatedContent: AnimatedContentScope,
    private val shortcutOpened: (() -> Unit)?,
    private val screen: RootDestination,
    private val currentShortcut: LauncherShortcut?,
) {
@Composable
operator fun invoke() {
        // Remembered per state holder, so the callback stays the same across recompositions.
        // Writing null clears the favourites selection.
        val close = remember(favouritesDelegate) {
            { favouritesDelegate.value = null }
        }
        // valueOf throws IllegalArgumentException when no constant matches, and runCatching turns
        // that into the default. In the shortcut check, && binds tighter than ||, so it reads as
        // (Saved and tab "Chat") or (Notes and tab "Notes"). For example, Saved with tab "Notes"
        // gives null. The raw string is compared there, not the parsed tab.
        FavouritesScreen(
            close,
            // Unknown tab names fall back to the chat tab.
            runCatching { FavouritesTab.valueOf((screen as RootDestination.Favourites).tab) }
                .getOrDefault(FavouritesTab.Chat),
            onOpenInitialTab = if (currentShortcut ==
                            LauncherShortcut.Saved && (screen as RootDestination.Favourites).tab == "Chat" ||
                            (
                                currentShortcut == LauncherShortcut.Notes &&
                                    (screen as RootDestination.Favourites).tab == "Notes"
                            )
                        ) shortcutOpened else null,
        )
}
}
