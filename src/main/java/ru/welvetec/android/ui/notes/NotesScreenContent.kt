/*
 * Draws the top of the notes screen: a header row of buttons, optional tabs, a search field and an
 * offline notice, all driven by one NotesUiState. Taps go straight to the view model (sort,
 * layout, query) or to the caller's onBack, while the new-note button writes a blank NoteDraft
 * into the shared editing state, the same state EditNoteAction fills for existing notes. Because
 * state is read through State.value inside the composable, each new NotesUiState recomposes the
 * parts that read it.
 */
package ru.welvetec.android.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

/**
 * All inputs are fixed at construction, so invoke takes no arguments and sees changing values only
 * through state and editing.
 */
class NotesScreenContent(
    private val spacing: WelveTecSpacing,
    private val tabs: (@Composable () -> Unit)?,
    private val viewModel: NotesViewModel,
    private val colors: WelveTecColors,
    private val onBack: () -> Unit,
    private val state: State<NotesUiState>,
    private val editing: MutableState<NoteDraft?>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                    contentDescription = stringResource(R.string.back),
                    onClick = onBack
                )
                Spacer(Modifier.width(spacing.md))
                // The title takes weight 1f, so it fills the space left in the row and pushes the
                // action buttons to the right edge.
                Text(
                    text = stringResource(R.string.notes_title),
                    modifier = Modifier.weight(1f),
                    color = colors.foreground,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Sort order is changed only through the view model; this button keeps no state of
                // its own.
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_up_down),
                    contentDescription = stringResource(R.string.notes_sort),
                    onClick = viewModel::cycleSort
                )
                Spacer(Modifier.width(spacing.sm))
                // The icon shows the layout a tap switches to
                GlassIconButton(
                    icon = ImageVector.vectorResource(
                        if (state.value.grid) R.drawable.ic_mw_list else R.drawable.ic_mw_layout_grid
                    ),
                    contentDescription = stringResource(R.string.notes_layout),
                    onClick = viewModel::toggleLayout
                )
                Spacer(Modifier.width(spacing.sm))
                // A new note can only be started once the state reports ready; before that the
                // plus button is disabled.
                val enabled = state.value.ready
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_plus),
                    contentDescription = stringResource(R.string.notes_new),
                    enabled = enabled,
                    onClick = { editing.value = NoteDraft.blank() }
                )
            }

            if (tabs != null) {
                // The spacer sits inside the null check so no empty gap appears when there are no
                // tabs.
                Spacer(Modifier.height(spacing.md))
                tabs()
            }

            Spacer(Modifier.height(spacing.md))
            // Text comes from state.value.query and each change is handed to setQuery, so the view
            // model, not this composable, owns the query.
            GlassField(
                value = state.value.query,
                onValueChange = viewModel::setQuery,
                placeholder = stringResource(R.string.notes_search),
                modifier = Modifier.fillMaxWidth()
            )

            // Both flags are needed: offline = true with ready = false shows nothing, and only
            // offline = true with ready = true shows the notice.
            if (state.value.offline && state.value.ready) {
                Spacer(Modifier.height(spacing.sm))
                Text(
                    text = stringResource(R.string.offline_notice),
                    color = colors.mutedForeground,
                    fontSize = 12.sp
                )
            }
        }
    }
}
