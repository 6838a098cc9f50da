package ru.welvetec.android.ui.group

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import ru.welvetec.core.model.User

/**
 * People search behind the group screen's invite picker. Waits 300 ms first, so a query that is
 * still being typed is cancelled by the next keystroke before any request goes out. The found
 * users go to [setResults]; a failed request reports [GroupViewModel.FAILED] to [setError].
 * Cancellation is rethrown and reports nothing.
 */
internal suspend fun searchUsers(
    query: String,
    search: suspend (String) -> List<User>,
    setResults: (List<User>) -> Unit,
    setError: (String?) -> Unit,
) {
    delay(300)
    val users = try {
        search(query)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        setError(GroupViewModel.FAILED)
        return
    }
    setResults(users)
}
