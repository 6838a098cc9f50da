/*
 * Keeps one optional sleep deadline on the elapsedRealtime clock and pauses playback once it
 * passes. set and clear write the deadline; run waits for each new value, then calls
 * pauseIfExpired, which clears the deadline and pauses.
 */
package ru.welvetec.android.ui.music

import android.os.SystemClock

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

@Singleton
class MusicSleepTimer @Inject constructor() {
    private val _deadline = MutableStateFlow<Long?>(null)
    val deadline: StateFlow<Long?> = _deadline.asStateFlow()

    fun set(durationMs: Long) {
        // Allowed range: 1 ms up to six hours.
        require(durationMs in 1..21_600_000L)
        _deadline.value = SystemClock.elapsedRealtime() + durationMs
    }

    fun clear() {
        _deadline.value = null
    }

    fun pauseIfExpired(pause: () -> Unit) {
        val target = _deadline.value ?: return
        // compareAndSet lets only one caller clear this exact deadline, so pause runs once even if
        // run and another caller race.
        if (target <= SystemClock.elapsedRealtime() && _deadline.compareAndSet(target, null)) {
            pause()
        }
    }

    suspend fun run(pause: () -> Unit) {
        // collectLatest cancels a pending delay as soon as the deadline changes or is cleared.
        deadline.collectLatest { target ->
            if (target == null) return@collectLatest
            val remaining = (target - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            delay(remaining)
            pauseIfExpired(pause)
        }
    }
}
