/*
 * Draws the section header above the people list. It reads the shared UI state, showing an
 * add-people prompt when nothing is picked and otherwise a label formatted with the picked count.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import ru.welvetec.android.R
import ru.welvetec.android.ui.component.SectionHeader

private class GroupCreatePickedHeaderItem(
    private val state: State<GroupCreateUiState>,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope) {
        // Reading state.value here makes the header recompose when the state changes. For example,
        // three picked users pass 3 as the format argument of group_picked.
        SectionHeader(
            if (state.value.picked.isEmpty()) stringResource(R.string.group_add_people)
            else stringResource(R.string.group_picked, state.value.picked.size))
    }
}
