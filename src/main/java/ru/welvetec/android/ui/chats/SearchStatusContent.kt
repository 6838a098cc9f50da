/*
 * Shows the status area of search results inside a lazy list: a scope caption, then whichever of a
 * short-query hint, a spinner, a retry button or an empty-result note the discovery state calls
 * for. Every value is read from the shared ChatListUiState, and each condition is checked on its
 * own, so several of them can appear together.
 */
package ru.welvetec.android.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.welvetec.android.ui.component.QuietButton
import ru.welvetec.core.designsystem.theme.WelveTecColors

class SearchStatusContent(
 private val colors: WelveTecColors,
 private val state: State<ChatListUiState>,
 private val viewModel: ChatListViewModel,
) {
 @Composable
 operator fun invoke(scope: LazyItemScope) {
 scope.apply {
 Text(if (state.value.discovery.scope == SearchScope.Global) "Пользователи WelveTec" else "Во всех чатах, включая архив", color = colors.mutedForeground)
 // Trims before counting, so a query of " a " counts as one character and still shows the hint.
 if (state.value.query.trim().length < 2) Text("Введите не менее двух символов", Modifier.padding(16.dp), color = colors.mutedForeground)
 if (state.value.discovery.loading) CircularProgressIndicator(Modifier.padding(16.dp), color = colors.mutedForeground)
 val error = state.value.discovery.error
 // The error text serves as the button label, and tapping it runs the search again on the view
 // model.
 if (error != null) QuietButton(error, viewModel::search)
 // The empty note appears only when a query of at least two characters has finished loading
 // without error and both users and messages are empty. It therefore never shows alongside the
 // hint, the spinner or the retry button.
 if (state.value.query.trim().length >= 2 && !state.value.discovery.loading && state.value.discovery.error == null && state.value.discovery.users.isEmpty() && state.value.discovery.messages.isEmpty()) Text("Ничего не найдено", Modifier.padding(16.dp), color = colors.mutedForeground)
 }
 }
}
