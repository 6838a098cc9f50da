/*
 * Fills the screen with a themed background surface and keeps the share picker clear of system
 * bars, display cutouts and the on-screen keyboard. Inside that padded, top-centred box, it passes
 * every piece of draft, filter, target and send state unchanged to SharePickerContentBody, adding
 * only the current focus manager.
 */
package ru.welvetec.android.ui.share

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import ru.welvetec.core.designsystem.theme.WelveTecColors

/**
 * Holds no state of its own, so the caller owns the filter and decides what edit, select and send
 * do.
 */
@Composable
internal fun SharePickerContentLambda(
    colors: WelveTecColors,
    onClose: () -> Unit,
    draft: ShareDraft,
    fileNames: List<String>,
    onText: (String) -> Unit,
    canEdit: Boolean,
    textTooLong: Boolean,
    filter: MutableState<String>,
    shape: RoundedCornerShape,
    visible: List<ShareTarget>,
    query: String,
    onSelect: (String) -> Unit,
    destination: ShareTarget?,
    onSend: () -> Unit,
    canSend: Boolean,
) {
    // The focus manager is read from the composition here and handed to the body as a parameter.
    val focus = LocalFocusManager.current
    Surface(Modifier.fillMaxSize(), color = colors.background) {
        // The padding keeps the body inside the visible area as the keyboard opens and closes.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            SharePickerContentBody(
                onClose = onClose,
                draft = draft,
                fileNames = fileNames,
                onText = onText,
                canEdit = canEdit,
                textTooLong = textTooLong,
                filter = filter,
                focus = focus,
                shape = shape,
                visible = visible,
                query = query,
                colors = colors,
                onSelect = onSelect,
                destination = destination,
                onSend = onSend,
                canSend = canSend,
            )
        }
    }
}
