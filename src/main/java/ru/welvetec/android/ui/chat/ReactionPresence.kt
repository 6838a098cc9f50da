/*
 * Holds the Compose state for a single emoji's reaction chip.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.welvetec.core.model.Reaction

/** State of one emoji's reaction chip: who reacted, and its enter/exit visibility. */
internal class ReactionPresence(
    val emoji: String,
    people: List<Reaction>,
    initiallyVisible: Boolean,
) {
    var people by mutableStateOf(people)
    /**
     * The target is always true. A chip created with initiallyVisible false animates in, and one
     * created with true starts already shown. Hiding a chip means setting the target to false
     * later.
     */
    val visibility =
        MutableTransitionState(initiallyVisible).also { it.targetState = true }
}
