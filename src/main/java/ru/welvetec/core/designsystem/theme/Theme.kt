package ru.welvetec.core.designsystem.theme

import android.app.ActivityManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.getSystemService
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

/**
 * 3L shl 30 is 3 GiB (3 × 2^30 = 3221225472 bytes); devices reporting less total memory are held
 * to Translucent instead of Blur.
 */
private const val LiveGlassMinimumMemory = 3L shl 30

/**
 * Outside WelveTecTheme these default to the dark palette and standard spacing.
 */
val LocalWelveTecColors = staticCompositionLocalOf { WelveTecDarkColors }
val LocalWelveTecSpacing = staticCompositionLocalOf { WelveTecSpacingTokens }

private val materialShapes = Shapes(
    extraSmall = WelveTecShapes.inset,
    small = WelveTecShapes.surface,
    medium = WelveTecShapes.surface,
    large = WelveTecShapes.surface,
    extraLarge = WelveTecShapes.surface
)

/** Текущий режим поверхностей (Solid / Translucent / Blur). */
val LocalGlassTier = staticCompositionLocalOf { GlassTier.Solid }

/** Плотность glass-поверхностей, 0…100. */
val LocalGlassStrength = staticCompositionLocalOf { 60 }

/** Режим, доступный устройству; null — вне темы. */
private val LocalDeviceGlassTier = staticCompositionLocalOf<GlassTier?> { null }

/** Бэкдроп, по которому рисуются стеклянные поверхности; null — без бэкдропа. */
val LocalBackdrop = compositionLocalOf<Backdrop?> { null }
/** Бэкдроп корня приложения для popup-окон. */
private val LocalPopupBackdrop = compositionLocalOf<Backdrop?> { null }
/** Число открытых popup-окон в blur-режиме. Нужно, чтобы поднимать backdrop только когда он нужен. */
private val LocalPopupBackdropRequests = staticCompositionLocalOf<MutableIntState?> { null }

/** Пресеты акцента по ключу настройки. Значения — ARGB. */
val WelveTecAccents = linkedMapOf(
    "orange" to Color(0xFFE85002),
    "blue" to Color(0xFF3884FF),
    "violet" to Color(0xFF8B5CF6),
    "green" to Color(0xFF22C55E),
    "pink" to Color(0xFFEC4899),
    "cyan" to Color(0xFF22D3EE)
)

/** Бэкдроп для всплывающего окна: в blur-режиме берёт общий popup-бэкдроп, иначе бэкдропа нет. */
@Composable
fun PopupBackdrop(visible: Boolean = true, content: @Composable () -> Unit) {
    // Outside WelveTecTheme the device tier is null, treated as Solid, so the popup gets no
    // backdrop.
    val capability = LocalDeviceGlassTier.current ?: GlassTier.Solid
    val requestedStrength = LocalGlassStrength.current
    // Popup tier comes from the device tier and glass strength only; strength 0 downgrades Blur to
    // Translucent, matching the theme's own rule.
    val tier = if (capability == GlassTier.Blur && requestedStrength == 0) {
        GlassTier.Translucent
    } else {
        capability
    }
    val requests = if (visible && tier == GlassTier.Blur) {
        LocalPopupBackdropRequests.current
    } else {
        null
    }
    // Counted only while visible in Blur. When visible turns false, this branch leaves composition
    // and onDispose undoes the increment, so the root count drops back and WelveTecBackground can
    // stop capturing.
    if (requests != null) {
        DisposableEffect(requests) {
            requests.intValue += 1
            onDispose { requests.intValue -= 1 }
        }
    }
    // A backdrop is handed out only while this popup is counted; the root popup backdrop wins over
    // the nearest local one.
    val backdrop = requests?.let { LocalPopupBackdrop.current ?: LocalBackdrop.current }
    CompositionLocalProvider(
        LocalBackdrop provides backdrop,
        LocalGlassTier provides tier,
    ) { content() }
}

/**
 * A preset key wins; otherwise exactly six hex digits after trimming and one optional '#'. Alpha
 * is forced opaque, so "#3884FF" gives 0xFF3884FF and eight-digit ARGB returns null.
 */
fun accentColorOf(value: String): Color? {
    WelveTecAccents[value]?.let { return it }
    val hex = value.trim().removePrefix("#")
    if (hex.length != 6 || hex.any { it.digitToIntOrNull(16) == null }) return null
    return Color(hex.toInt(radix = 16) or 0xFF000000.toInt())
}

/** Контраст по WCAG 2 между двумя цветами (1…21). */
internal fun contrast(a: Color, b: Color): Float {
    val la = a.luminance()
    val lb = b.luminance()
    // WCAG ratio from relative luminance; white on black gives (1 + 0.05) / (0 + 0.05) = 21.
    return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
}

/** Тёмная подпись для светлых заливок, если она даёт контраст не ниже 4,5:1. */
private val darkLabel = Color(0xFF0B0D10)

/**
 * White wins ties with black; otherwise the softer darkLabel is used only if it still reaches
 * 4.5:1.
 */
private fun contentOn(fill: Color): Color = when {
    contrast(Color.White, fill) >= contrast(Color.Black, fill) -> Color.White
    contrast(darkLabel, fill) >= 4.5f -> darkLabel
    else -> Color.Black
}

/**
 * Акцент, читаемый как текст на этом фоне (контраст не ниже [minimum]). Если контраста
 * не хватает, акцент смешивается с чёрным или белым; наименьшая доля смешения ищется бисекцией.
 */
private fun readableAccent(accent: Color, surface: Color, minimum: Float = 4.5f): Color {
    // Bisection keeps hi as the smallest tested mix that passes; ten halvings give 1/1024
    // precision, and hi stays 1 (pure target) if no tested mix passes.
    if (contrast(accent, surface) >= minimum) return accent
    // Смешиваем с тем из чёрного и белого, что контрастнее фону.
    val target = if (contrast(Color.Black, surface) > contrast(Color.White, surface)) Color.Black else Color.White
    var lo = 0f
    var hi = 1f
    repeat(10) {
        val mid = (lo + hi) / 2f
        if (contrast(lerp(accent, target, mid), surface) >= minimum) hi = mid else lo = mid
    }
    return lerp(accent, target, hi)
}

/** Оболочка темы. Читает настройки и выдаёт дизайн-токены + M3 ColorScheme. */
@Composable
fun WelveTecTheme(
    darkTheme: Boolean = true,
    dynamicAccent: Boolean = false,
    accent: Color? = null,
    uiFont: String = "system",
    surfaceMaterial: String = "glass",
    surfaceTransparency: Int = 15,
    glassStrength: Int = 60,
    motionEnabled: Boolean = true,
    /** Плотный макет: уменьшенные отступы. */
    compact: Boolean = false,
    /** Экономить ресурсы: только плотные поверхности. null — по внешней теме или режиму энергосбережения. */
    reduceGraphics: Boolean? = null,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val lowMemoryDevice = remember(context) {
        val activityManager = context.getSystemService<ActivityManager>()
        when {
            activityManager == null -> false
            activityManager.isLowRamDevice -> true
            else -> {
                val info = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
                // A totalMem of 0 falls outside 1 until the limit, so an unreported size never
                // counts as low memory.
                info.totalMem in 1 until LiveGlassMinimumMemory
            }
        }
    }
    val inheritedDeviceTier = LocalDeviceGlassTier.current
    // Precedence is the explicit argument first, then an enclosing theme's device tier (Solid
    // means reduce), then system power-save mode.
    val effectiveReduceGraphics = reduceGraphics ?: inheritedDeviceTier?.let { it == GlassTier.Solid } ?: run {
        val powerManager = context.getSystemService<PowerManager>()
        powerManager?.isPowerSaveMode == true
    }
    val deviceTier = when {
        effectiveReduceGraphics -> GlassTier.Solid
        lowMemoryDevice -> GlassTier.Translucent
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> GlassTier.Blur
        else -> GlassTier.Translucent
    }
    // Strength is clamped to 0…100; 0 forces Translucent even where Blur is available.
    val glassSettings = glassStrength.coerceIn(0, 100)
    val tier = when {
        // The "solid" setting or a Solid device tier always wins over "transparent" and strength.
        surfaceMaterial == "solid" || deviceTier == GlassTier.Solid -> GlassTier.Solid
        surfaceMaterial == "transparent" || glassSettings == 0 -> GlassTier.Translucent
        else -> deviceTier
    }
    val base = when {
        darkTheme -> WelveTecDarkColors
        else -> WelveTecLightColors
    }

    // Альфа выбранного акцента не учитывается; без выбора — оранжевый.
    val chosen = (accent?.copy(alpha = 1f)) ?: WelveTecAccents.getValue("orange")

    // Tier is keyed only as a Solid flag, so switching between Translucent and Blur keeps the
    // cached colors.
    val welveTecColors = remember(base, chosen, surfaceTransparency, tier == GlassTier.Solid) {
        // Опорный фон для читаемости акцента: в тёмной теме самый светлый из фонов, в светлой — самый тёмный.
        val fallbackSurface = if (base.isDark) {
            listOf(
                base.background,
                base.card,
                base.muted,
                base.accent,
                chosen.copy(alpha = 0.12f).compositeOver(base.muted)
            ).maxBy { it.luminance() }
        } else {
            listOf(
                base.background,
                base.card,
                base.muted,
                base.accent,
                chosen.copy(alpha = 0.12f).compositeOver(base.muted)
            ).minBy { it.luminance() }
        }
        // Transparency is clamped to 0…35 and becomes alpha: 15 gives 0.85, 35 or more gives 0.65.
        // Cards take it in every tier; bubbles only outside Solid.
        val surfaceAlpha = 1f - surfaceTransparency.coerceIn(0, 35) / 100f
        val tokenAccent = readableAccent(chosen, fallbackSurface)
        // На muted-плашках акцент должен давать контраст не ниже 3:1.
        val tokenMutedForeground = if (contrast(chosen, base.muted) < 3f) {
            readableAccent(chosen, base.muted, 3f)
        } else {
            base.mutedForeground
        }
        base.copy(
            // Пузыри сообщений полупрозрачны везде, кроме solid-режима.
            bubbleOut = base.bubbleOut.copy(alpha = if (tier == GlassTier.Solid) 1f else surfaceAlpha),
            bubbleIn = base.bubbleIn.copy(alpha = if (tier == GlassTier.Solid) 1f else surfaceAlpha),
            brand = chosen,
            brandContent = tokenAccent,
            accent = tokenAccent,
            // Muted — с тинтой акцента.
            muted = chosen.copy(alpha = 0.12f).compositeOver(base.muted),
            mutedForeground = tokenMutedForeground,
            card = base.card.copy(alpha = surfaceAlpha),
        )
    }

    // The copy below also runs over dynamic schemes, so from the system palette only roles not
    // listed there survive.
    val colorScheme = when {
        // Динамическая палитра системы (Android 12+).
        dynamicAccent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && darkTheme -> dynamicDarkColorScheme(context)
        dynamicAccent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> dynamicLightColorScheme(context)
        darkTheme -> darkColorScheme(
            primary = welveTecColors.brandContent,
            onPrimary = contentOn(welveTecColors.brandContent),
            background = welveTecColors.background,
            onBackground = welveTecColors.foreground,
            surface = welveTecColors.card,
            onSurface = welveTecColors.foreground,
            surfaceVariant = welveTecColors.muted,
            onSurfaceVariant = welveTecColors.mutedForeground,
            error = welveTecColors.danger,
            outline = welveTecColors.border
        )
        else -> lightColorScheme(
            primary = welveTecColors.brandContent,
            onPrimary = contentOn(welveTecColors.brandContent),
            background = welveTecColors.background,
            onBackground = welveTecColors.foreground,
            surface = welveTecColors.card,
            onSurface = welveTecColors.foreground,
            surfaceVariant = welveTecColors.muted,
            onSurfaceVariant = welveTecColors.mutedForeground,
            error = welveTecColors.danger,
            outline = welveTecColors.border
        )
    }.copy(
        // Все семейства M3 — в тон палитре.
        primaryContainer = welveTecColors.muted,
        onPrimaryContainer = welveTecColors.foreground,
        inversePrimary = welveTecColors.brand,
        secondary = welveTecColors.foreground,
        onSecondary = welveTecColors.background,
        secondaryContainer = welveTecColors.muted,
        onSecondaryContainer = welveTecColors.foreground,
        tertiary = welveTecColors.foreground,
        onTertiary = welveTecColors.background,
        tertiaryContainer = welveTecColors.muted,
        onTertiaryContainer = welveTecColors.foreground,
        // Без тонального оттенка поверхностей.
        surfaceTint = Color.Transparent,
        inverseSurface = welveTecColors.foreground,
        inverseOnSurface = welveTecColors.background,
        error = welveTecColors.danger,
        onError = contentOn(welveTecColors.danger),
        outlineVariant = welveTecColors.border,
        // Оттенки и контейнеры поверхностей — в тон палитре.
        surfaceBright = welveTecColors.muted,
        surfaceDim = welveTecColors.background,
        surfaceContainer = welveTecColors.card,
        surfaceContainerHigh = welveTecColors.muted,
        surfaceContainerHighest = welveTecColors.accent,
        surfaceContainerLow = welveTecColors.card,
        surfaceContainerLowest = welveTecColors.background
    )

    // Компактный режим заменяет средние ступени отступов (с третьей по седьмую) на меньшие.
    val spacing = if (compact) {
        // Positional copy arguments follow the declaration order of the spacing class; the first
        // two steps are kept and the next five replaced.
        WelveTecSpacingTokens.copy(
            WelveTecSpacingTokens.component1(),
            WelveTecSpacingTokens.component2(),
            6.dp,
            8.dp,
            12.dp,
            18.dp,
            24.dp
        )
    } else {
        WelveTecSpacingTokens
    }
    CompositionLocalProvider(
        LocalWelveTecColors provides welveTecColors,
        LocalWelveTecSpacing provides spacing,
        LocalDeviceGlassTier provides deviceTier,
        LocalGlassTier provides tier,
        LocalGlassStrength provides glassSettings,
        LocalMotionEnabled provides (
            motionEnabled && Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) > 0f
            )
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = welveTecTypography(uiFont),
            shapes = materialShapes,
            content = content
        )
    }
}

/**
 * Корневой фон приложения. В blur-режиме или пока открыт popup поднимает общий LayerBackdrop
 * и раздаёт его содержимому, popup-окнам и оверлею.
 */
@Composable
fun WelveTecBackground(
    modifier: Modifier = Modifier,
    /** Модификатор слоя обоев над сплошным фоном. */
    wallpaper: Modifier = Modifier,
    wallpaperContent: @Composable () -> Unit = {},
    /** Полноэкранный слой поверх фона и содержимого; получает тот же бэкдроп. */
    overlay: @Composable () -> Unit = {},
    /** true — в бэкдроп пишется фон вместе с содержимым; false — только слой обоев. */
    sampleContent: Boolean = true,
    sampleWallpaperInContent: Boolean = false,
    content: @Composable () -> Unit
) {
    val colors = LocalWelveTecColors.current
    val popupRequests = remember { mutableIntStateOf(0) }
    // Бэкдроп нужен только в blur-режиме или пока открыт хотя бы один popup.
    val capture = LocalGlassTier.current == GlassTier.Blur || popupRequests.intValue > 0
    val backdrop = if (capture) {
        rememberLayerBackdrop {
            // Под содержимым в бэкдроп пишется сплошной фон.
            drawRect(colors.background)
            drawContent()
        }
    } else {
        null
    }
    Box(modifier = modifier.fillMaxSize()) {
        // With sampleContent the outer box records the background, wallpaper and content;
        // otherwise only the wallpaper layer below records.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind { drawRect(colors.background) }
                .then(if (sampleContent && backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier)
        ) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .then(if (!sampleContent && backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier)
                    .then(wallpaper)
            ) { wallpaperContent() }
            // Content gets no backdrop while it is itself recorded; it samples only the wallpaper
            // layer when sampleWallpaperInContent is set.
            CompositionLocalProvider(
                LocalBackdrop provides if (sampleContent || !sampleWallpaperInContent) null else backdrop,
                LocalPopupBackdrop provides backdrop,
                LocalPopupBackdropRequests provides popupRequests,
            ) { content() }
        }
        // The overlay sits outside the recorded layers, so it always receives the backdrop.
        CompositionLocalProvider(
            LocalBackdrop provides backdrop,
            LocalPopupBackdrop provides backdrop,
            LocalPopupBackdropRequests provides popupRequests,
        ) { overlay() }
    }
}
