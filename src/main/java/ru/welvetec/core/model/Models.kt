package ru.welvetec.core.model

/**
 * Deterministic palette pick for an avatar keyed on [seed].
 */
fun avatarPaletteIndex(seed: String, paletteSize: Int = 7): Int {
    var h = 0u
    // Unsigned overflow wraps, so the result is never negative. For "ab": 97*31+98 = 3105, and
    // 3105 % 7 = 4.
    for (ch in seed) h = h * 31u + ch.code.toUInt()
    return (h % paletteSize.toUInt()).toInt()
}
