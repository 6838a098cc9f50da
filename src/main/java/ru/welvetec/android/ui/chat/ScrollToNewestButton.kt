/*
 * Renders a glass icon button that scrolls a lazy list back to its first item with animation. The
 * coroutine scope and list state are supplied by the caller, so the button acts on the caller's
 * list.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton

internal class ScrollToNewestButton(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_chevron_down),
            contentDescription = stringResource(R.string.chat_jump_newest),
            onClick = {
                scope.launch { listState.animateScrollToItem(0) }
            },
        )
    }
}
