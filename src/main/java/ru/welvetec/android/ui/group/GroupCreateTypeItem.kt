/*
 * Renders the group-type chooser as one card holding two option rows, simple and channels, split
 * by a thin divider. A row is marked selected when the state's type string equals that row's
 * value. Clicking a row sends that value to viewModel.setType, and the updated state then decides
 * which row shows as active.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes

private class GroupCreateTypeItem(
    private val viewModel: GroupCreateViewModel,
    private val colors: WelveTecColors,
    private val state: State<GroupCreateUiState>,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope) {
        // Each row gets full width inside the card's surface shape.
        Column(
            Modifier
                .fillMaxWidth()
                .solidCard(WelveTecShapes.surface)
        ) {
            // Selection is a plain string compare, so a type other than "simple" or "channels"
            // leaves neither row marked. Each click lambda is remembered per viewModel.
            TypeRow(
                ImageVector.vectorResource(R.drawable.ic_mw_chats),
                stringResource(R.string.group_type_simple),
                stringResource(R.string.group_type_simple_note),
                state.value.type == "simple",
                remember(viewModel) { { viewModel.setType("simple") } },
            )
            // A 1dp divider in the hairline color, spanning the card's width but starting 52dp in
            // from the leading edge.
            Box(Modifier.fillMaxWidth().padding(start = 52.dp).background(colors.hairline).size(0.dp, 1.dp))
            // Follows the first row's pattern, bound to the "channels" value.
            TypeRow(
                ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                stringResource(R.string.group_type_channels),
                stringResource(R.string.group_type_channels_note),
                state.value.type == "channels",
                remember(viewModel) { { viewModel.setType("channels") } },
            )
        }
    }
}
