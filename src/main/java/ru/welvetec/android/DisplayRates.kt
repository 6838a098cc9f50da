/*
 * Holds the current and maximum refresh rates, which default to zero.
 */
package ru.welvetec.android

data class DisplayRates(val currentHz: Int = 0, val maxHz: Int = 0)
