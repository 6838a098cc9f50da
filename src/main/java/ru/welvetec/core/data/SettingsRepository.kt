package ru.welvetec.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** Применяет сохранённые серверные настройки поверх локальных default-значений. */
internal fun settingsPrefs(blob: Map<String, JsonElement>): UserPrefs {
    // Accepts JSON booleans or the strings "true"/"1"/"false"/"0". Anything else falls back to the
    // default, including missing keys, arrays and objects.
    fun bool(key: String, default: Boolean): Boolean {
        val p = blob[key] as? JsonPrimitive ?: return default
        p.booleanOrNull?.let { return it }
        return when (p.content) {
            "true", "1" -> true
            "false", "0" -> false
            else -> default
        }
    }

    fun int(key: String, default: Int): Int {
        val p = blob[key] as? JsonPrimitive ?: return default
        // Accepts numbers or numeric strings. A fractional value such as 12.5 fails both parses
        // and yields the default.
        return p.intOrNull ?: p.content.toIntOrNull() ?: default
    }

    fun string(key: String, default: String): String =
        (blob[key] as? JsonPrimitive)?.content ?: default
    // Values outside the allowed set fall back to the default. For example, theme "blue" gives
    // "system".
    fun choice(key: String, default: String, allowed: Set<String>): String {
        val value = string(key, default)
        return if (value in allowed) value else default
    }
    // Приватность: строковое значение либо bool (true → все, false → никто).
    fun privacy(key: String): String {
        // Missing keys and unrecognised strings give "everyone".
        val p = blob[key] as? JsonPrimitive ?: return "everyone"
        p.booleanOrNull?.let { return if (it) "everyone" else "nobody" }
        return when (p.content) {
            "contacts" -> "contacts"
            "nobody" -> "nobody"
            else -> "everyone"
        }
    }

    // Defaults depend on other keys. With compact=true and no msgDensity, the result is "dense".
    // With chatPattern=false and no wallpaper, the result is "plain". accent falls back to
    // accentColor, then "orange". Out-of-range numbers are clamped, so chatTextScale 150 becomes
    // 130.
    return UserPrefs(
        notifSound = bool("notifSound", true),
        notifPreview = bool("notifPreview", true),
        bigEmoji = bool("bigEmoji", false),
        compact = bool("compact", false),
        motion = bool("motion", true),
        chatPattern = bool("chatPattern", true),
        // Масштаб интерфейса ограничен 85..120 %.
        uiScale = int("uiScale", 100).coerceIn(85, 120),
        lang = string("lang", ""),
        privacyMessages = privacy("privacyMessages"),
        privacyCalls = privacy("privacyCalls"),
        privacyAvatar = privacy("privacyAvatar"),
        privacyLastSeen = privacy("privacyLastSeen"),
        privacyBoardInvitesLinkOnly = bool("privacyBoardInvitesLinkOnly", false),
        theme = choice("theme", "system", setOf("light", "dark", "system")),
        micNoiseSuppression = bool("micNoiseSuppression", true),
        accent = string("accent", string("accentColor", "orange")),
        chatTextScale = int("chatTextScale", 100).coerceIn(85, 130),
        msgDensity = choice(
            "msgDensity",
            if (bool("compact", false)) "dense" else "normal",
            setOf("normal", "dense")
        ),
        wallpaper = choice(
            "wallpaper",
            if (bool("chatPattern", true)) "dots" else "plain",
            setOf("dots", "plain", "grid", "aurora")
        ),
        uiFont = choice("uiFont", "system", setOf("system", "rounded", "serif", "mono")),
        themeAuto = bool("themeAuto", false),
        surfaceMaterial = choice("surfaceMaterial", "solid", setOf("solid", "transparent", "glass")),
        surfaceTransparency = int("surfaceTransparency", 15).coerceIn(0, 35),
        glassStrength = int("glassStrength", 60).coerceIn(0, 100),
        patternOpacity = int("patternOpacity", 100).coerceIn(0, 100),
        stickerSize = choice("stickerSize", "medium", setOf("small", "medium", "large"))
    )
}
