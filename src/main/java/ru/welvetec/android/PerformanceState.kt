/*
 * Pairs the chosen mode with the system saver flag; simplified is true when either one asks for
 * saving.
 */
package ru.welvetec.android

data class PerformanceState(val mode: PerformanceMode, val systemSaver: Boolean) {
    val simplified get() = systemSaver || mode == PerformanceMode.Saver
}
