/*
 * Wraps Material 3 sheets and menus in the app's theme tokens, so call sites get the card colour
 * and surface shape without repeating them. GlassActionSheet and GlassDropdownMenu pass their
 * dismiss callbacks through unchanged, and GlassPopupMaterial only supplies the glass backdrop.
 */
package ru.welvetec.android.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.PopupBackdrop
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/** A bottom sheet of actions on the app's card surface; [content] lays out as a column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlassActionSheet(
    onDismiss: () -> Unit,
    containerColor: Color = WelveTecThemeTokens.colors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The container colour can be overridden, but the content colour always follows the theme's
    // foreground.
    val colors = WelveTecThemeTokens.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = containerColor,
        contentColor = colors.foreground,
    ) {
        // The column adds navigation-bar padding plus 8.dp at the bottom, so the last action sits
        // above the system bar.
        androidx.compose.foundation.layout.Column(
            Modifier.navigationBarsPadding().padding(bottom = 8.dp),
            content = content,
        )
    }
}

/** A dropdown menu on the app's popup surface. */
@Composable
fun GlassDropdownMenu(
    open: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Visibility follows open alone; the menu keeps no state of its own, so the caller closes it
    // by setting open to false in onDismissRequest.
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismissRequest,
        containerColor = WelveTecThemeTokens.colors.card,
        shape = WelveTecShapes.surface,
        content = content,
    )
}

/** The glass surface that popup content is drawn on. */
@Composable
fun GlassPopupMaterial(content: @Composable () -> Unit) {
    // PopupBackdrop encloses the glass box, and the content is drawn inside the liquidGlass
    // modifier's bounds.
    PopupBackdrop {
        Box(Modifier.liquidGlass()) { content() }
    }
}
