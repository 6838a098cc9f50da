/*
 * Tracks the chosen performance mode, the system battery-saver flag and display refresh rates, and
 * exposes each as a read-only StateFlow. The mode is persisted in private preferences and restored
 * at construction. A receiver registered once in init refreshes the saver flag on each power-save
 * broadcast, while display rates change only through recordDisplay.
 */
package ru.welvetec.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class DevicePerformance @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("device-performance", Context.MODE_PRIVATE)
    /**
     * May be null, in which case systemSaver always reads false.
     */
    private val power = ContextCompat.getSystemService(context, PowerManager::class.java)
    /**
     * A missing stored name, or one that matches no enum entry, falls back to Automatic.
     */
    private val _state = MutableStateFlow(
        PerformanceState(
            mode = PerformanceMode.entries
                .firstOrNull { it.name == preferences.getString("mode", null) }
                ?: PerformanceMode.Automatic,
            systemSaver = power?.isPowerSaveMode == true,
        ),
    )
    val state: StateFlow<PerformanceState> = _state.asStateFlow()
    private val _displayRates = MutableStateFlow(DisplayRates())
    val displayRates: StateFlow<DisplayRates> = _displayRates.asStateFlow()

    init {
        // Keep the power-save flag in sync with the system setting.
        val receiver = object : BroadcastReceiver() {
            // Re-reads the flag from PowerManager instead of reading it from the intent.
            override fun onReceive(context: Context, intent: Intent) = refreshPower()
        }
        // Not exported, so other apps cannot send it, while the system broadcast is still
        // delivered.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun select(mode: PerformanceMode) {
        // The preference write is asynchronous, but the flow updates immediately and keeps the
        // current systemSaver value.
        preferences.edit().putString("mode", mode.name).apply()
        _state.update { it.copy(mode = mode) }
    }

    fun refreshPower() {
        _state.update { it.copy(systemSaver = power?.isPowerSaveMode == true) }
    }

    fun recordDisplay(currentHz: Int, maxHz: Int) {
        // Replaces both values together without validation.
        _displayRates.value = DisplayRates(currentHz, maxHz)
    }
}
