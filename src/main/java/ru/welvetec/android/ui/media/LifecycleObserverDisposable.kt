/*
 * Removes the observer from the lifecycle when the owning DisposableEffect is disposed, so it
 * stops receiving lifecycle events.
 */
package ru.welvetec.android.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
