package ru.welvetec.core.data

/**
 * Пользовательские настройки.
 */
data class UserPrefs(
    val notifSound: Boolean = true,
    val notifPreview: Boolean = true,
    val bigEmoji: Boolean = false,
    val compact: Boolean = false,
    val motion: Boolean = true,
    val chatPattern: Boolean = true,
    val uiScale: Int = 100,
    val lang: String = "",
    // Приватность: кому видно.
    val privacyMessages: String = PRIVACY_EVERYONE,
    val privacyCalls: String = PRIVACY_EVERYONE,
    val privacyAvatar: String = PRIVACY_EVERYONE,
    val privacyLastSeen: String = PRIVACY_EVERYONE,
    // Приглашения на доску — только по ссылке. По умолчанию выключено.
    val privacyBoardInvitesLinkOnly: Boolean = false,
    // Тема оформления: "dark" | "light" | "system".
    val theme: String = THEME_DARK,
    // Шумоподавление микрофона. По умолчанию вкл.
    val micNoiseSuppression: Boolean = true,
    // Цвет акцента и масштаб текста чата, %.
    val accent: String = "orange",
    val chatTextScale: Int = 100,
    // Оформление приложения: плотность сообщений, фоновый узор чата, шрифт и авто-тема.
    val msgDensity: String = "normal",
    val wallpaper: String = "dots",
    val uiFont: String = "system",
    val themeAuto: Boolean = false,
    // Материал поверхностей. По умолчанию solid.
    val surfaceMaterial: String = "solid",
    // Прозрачность поверхностей, %. По умолчанию 15%.
    val surfaceTransparency: Int = 15,
    // Сила «стекла», %. По умолчанию 60%.
    val glassStrength: Int = 60,
    // Яркость фонового узора чата, %.
    val patternOpacity: Int = 100,
    // Размер стикеров в чате.
    val stickerSize: String = "medium",
    // Фото-обои чата; null — не заданы. photoWallpaperEnabled — обои включены.
    // photoWallpaperDim — насколько затемнить обои, %.
    val photoWallpaper: String? = null,
    val photoWallpaperEnabled: Boolean = false,
    val photoWallpaperDim: Int = 25
) {
    /**
     * These constants are the only named values for the privacy and theme fields. Those fields are
     * plain Strings, so nothing in the type limits them to these values.
     */
    companion object {
        /**
         * This is the default for all four privacy fields, so everything is visible to everyone
         * unless changed.
         */
        const val PRIVACY_EVERYONE = "everyone"
        const val PRIVACY_CONTACTS = "contacts"
        const val PRIVACY_NOBODY = "nobody"
        /**
         * This is the default theme. The three THEME values match the "dark" | "light" | "system"
         * list on the theme field.
         */
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"
        const val THEME_SYSTEM = "system"
    }
}
