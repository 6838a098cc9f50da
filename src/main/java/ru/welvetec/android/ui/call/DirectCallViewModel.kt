/*
 * Holds the injected DirectCallSession for the call screen, plus a Compose-observed permission
 * request that stays null while none is waiting.
 */
package ru.welvetec.android.ui.call

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class DirectCallViewModel @Inject constructor(
    val call: DirectCallSession,
) : ViewModel() {
    var pending by mutableStateOf<CallPermissionRequest?>(null)
}
