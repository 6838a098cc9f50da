/*
 * Turns profile ids or stored color strings into uppercase #RRGGBB colors via hslHex. Ids hash to
 * a hue within narrow saturation and lightness bands. Stored values pass through as hex or parse
 * as HSL numbers. Gradients convert that hex back to HSL to build two shifted stops.
 */
package ru.welvetec.android.ui.component

import kotlin.math.roundToInt

fun profileColorForId(id: String): String {
    // 32-bit FNV-1a hash of the id
    var hash = 2_166_136_261.toInt()
    id.forEach { hash = (hash xor it.code) * 16_777_619 }
    // Empty ids use the offset basis as an unsigned value, not the abs of its negative Int form.
    val absolute = if (id.isEmpty()) 2_166_136_261L else kotlin.math.abs(hash.toLong())
    val hue = (absolute % 360).toDouble()
    // Saturation lands in 54–67%, and lightness below it in 45–53%.
    val saturation = (54 + kotlin.math.abs((absolute.toInt() shr 8).toLong()) % 14) / 100.0
    val lightness = (45 + kotlin.math.abs((absolute.toInt() shr 16).toLong()) % 9) / 100.0
    return hslHex(hue, saturation, lightness)
}

fun profileColorHex(value: String?): String {
    if (value == null) return "#8A8A90"
    if (value.matches(Regex("^#[0-9a-f]{6}$", RegexOption.IGNORE_CASE))) return value.uppercase()

    // Accepts forms like "hsl(210, 50%, 40%)" or "210 50 40"
    val parts = value
        .replace(Regex("hsl|[()%]", RegexOption.IGNORE_CASE), " ")
        .trim()
        .split(Regex("[,\\s]+"))
        .map { it.toDoubleOrNull() }
    // Fewer than three numbers or any non-numeric piece gives the gray fallback; extra numbers are
    // ignored.
    if (parts.size < 3 || parts.any { it == null || !it.isFinite() }) return "#8A8A90"
    return hslHex(parts[0]!!, parts[1]!! / 100, parts[2]!! / 100)
}

fun profileGradientHex(value: String?): List<String> {
    val base = profileColorHex(value).substring(1)
    val number = base.toInt(16)
    val r = ((number shr 16) and 255) / 255.0
    val g = ((number shr 8) and 255) / 255.0
    val b = (number and 255) / 255.0
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    val delta = max - min
    val lightness = (max + min) / 2
    val saturation = if (delta == 0.0) 0.0 else delta / (1 - kotlin.math.abs(2 * lightness - 1))
    val hue = when {
        delta == 0.0 -> 0.0
        // This can go negative when g < b; hslHex wraps it.
        max == r -> 60 * (((g - b) / delta) % 6)
        max == g -> 60 * (((b - r) / delta) + 2)
        else -> 60 * (((r - g) / delta) + 4)
    }
    // The first stop is lighter and more saturated, the second darker with a shifted hue, and each
    // is clamped.
    return listOf(
        hslHex(hue - 6, (saturation + 0.10).coerceAtMost(0.82), (lightness + 0.09).coerceAtMost(0.62)),
        hslHex(hue + 14, (saturation + 0.04).coerceAtMost(0.76), (lightness - 0.11).coerceAtLeast(0.28)),
        "#0A0A0B",
    )
}

private fun hslHex(hue: Double, saturation: Double, lightness: Double): String {
    // Wraps any hue into [0, 360), so -6 becomes 354.
    val h = ((hue % 360) + 360) % 360
    val s = saturation.coerceIn(0.0, 1.0)
    val l = lightness.coerceIn(0.0, 1.0)
    val c = (1 - kotlin.math.abs(2 * l - 1)) * s
    val x = c * (1 - kotlin.math.abs(((h / 60) % 2) - 1))
    val m = l - c / 2
    val rgb = when {
        h < 60 -> listOf(c, x, 0.0)
        h < 120 -> listOf(x, c, 0.0)
        h < 180 -> listOf(0.0, c, x)
        h < 240 -> listOf(0.0, x, c)
        h < 300 -> listOf(x, 0.0, c)
        else -> listOf(c, 0.0, x)
    }
    // Example: hue 0, saturation 1 and lightness 0.5 give c=1, x=0 and m=0, so the result is
    // #FF0000.
    return "#" + rgb.joinToString("") { ((it + m) * 255).roundToInt().toString(16).padStart(2, '0').uppercase() }
}
