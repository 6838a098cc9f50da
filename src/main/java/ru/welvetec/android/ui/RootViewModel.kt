/*
 * Forwards the session repository's state and generation to the root UI and starts one session
 * restore on creation, in viewModelScope, so clearing the view model cancels it.
 */
package ru.welvetec.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.SessionState

@HiltViewModel
class RootViewModel @Inject constructor(private val session: SessionRepository) : ViewModel() {
    val generation: Long
        get() = session.generation
    val state: StateFlow<SessionState> = session.state

    init { viewModelScope.launch { session.restore() } }
}
