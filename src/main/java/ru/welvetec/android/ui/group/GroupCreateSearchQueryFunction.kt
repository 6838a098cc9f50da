/*
 * Query callback that forwards each new search string unchanged to viewModel.setQuery.
 */
package ru.welvetec.android.ui.group

internal class GroupCreateSearchQueryFunction(
    private val viewModel: GroupCreateViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
