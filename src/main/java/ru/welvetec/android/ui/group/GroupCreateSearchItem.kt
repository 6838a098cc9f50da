/*
 * Renders the full-width people-search field with a localized placeholder. It shows the current
 * query from the shared UI state and sends each edit to the view model through a query callback.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassField

private class GroupCreateSearchItem(
    private val viewModel: GroupCreateViewModel,
    private val state: State<GroupCreateUiState>,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope) {
        // Reading the query during composition makes the field follow each state update.
        val query = state.value.query
        // Keyed on viewModel, the callback object is reused across recompositions and rebuilt only
        // when the view model changes.
        val onQuery = remember(viewModel) { GroupCreateSearchQueryFunction(viewModel) }
        GlassField(
            query,
            onQuery,
            stringResource(R.string.group_search_people),
            Modifier.fillMaxWidth(),
        )
    }
}
