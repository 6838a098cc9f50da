/*
 * Renders WelveTecTheme under Robolectric with a Compose test rule and checks the tokens it
 * provides. A shared button takes clicks, and accent and surface settings change the brand,
 * accent, card and bubble colors and the glass tier. Muted and brand text must keep a contrast
 * ratio of at least 4.5 against the page in both themes. accentColorOf is also checked directly
 * for the strings it accepts. Values are captured inside the content and read only after
 * waitForIdle.
 */
package ru.welvetec.core.designsystem

import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.core.designsystem.theme.GlassTier
import ru.welvetec.core.designsystem.theme.LocalGlassTier
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecLightColors
import ru.welvetec.core.designsystem.theme.WelveTecTheme
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.designsystem.theme.accentColorOf
import ru.welvetec.core.designsystem.theme.contrast

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aSharedComponentRendersInTheThemeAndTakesClicks() {
        var clicks = 0
        compose.setContent {
            WelveTecTheme { PrimaryButton(compose.activity.getString(ru.welvetec.android.R.string.chat_alerts_apply), { clicks++ }) }
        }
        // The label comes from a string resource, so finding it by "Apply" relies on the
        // default-language text.
        compose.onNodeWithText("Apply").performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun accentAndSurfaceFollowTheSettings() {
        lateinit var colors: WelveTecColors
        lateinit var tier: GlassTier
        compose.setContent {
            // The card alpha of 0.65 asserted below equals 1 - 35/100.
            WelveTecTheme(darkTheme = false, accent = accentColorOf("#FFEB3B"), surfaceMaterial = "solid", surfaceTransparency = 35) {
                colors = WelveTecThemeTokens.colors
                tier = LocalGlassTier.current
            }
        }
        // Lets composition run so the lateinit values are set before they are read.
        compose.waitForIdle()
        assertEquals(GlassTier.Solid, tier)
        // The brand keeps the exact hex, while the accent may be darkened.
        assertEquals(Color(0xFFFFEB3B), colors.brand)
        // A pale accent is darkened until it reads as text on the light surfaces.
        assertTrue(contrast(colors.accent, WelveTecLightColors.background) >= 4.5f)
        // Cards take the transparency; bubbles stay opaque on solid surfaces.
        assertEquals(0.65f, colors.card.alpha, 0.01f)
        assertEquals(1f, colors.bubbleOut.alpha, 0.001f)
    }

    @Test
    fun mutedTextAndBrandContentReadOnThePageInBothThemes() {
        val themes = mutableMapOf<Boolean, WelveTecColors>()
        compose.setContent {
            // Both themes compose side by side, each storing its color tokens under its dark flag.
            listOf(true, false).forEach { dark -> WelveTecTheme(darkTheme = dark) { themes[dark] = WelveTecThemeTokens.colors } }
        }
        compose.waitForIdle()
        themes.forEach { (dark, colors) ->
            assertTrue("mutedForeground, dark=$dark", contrast(colors.mutedForeground, colors.background) >= 4.5f)
            assertTrue("brandContent, dark=$dark", contrast(colors.brandContent, colors.background) >= 4.5f)
        }
        // Proves both compositions ran, since an empty map would pass the loop above.
        assertEquals(2, themes.size)
    }

    @Test
    fun accentSettingAcceptsPresetsAndSixDigitHexOnly() {
        assertEquals(Color(0xFF3884FF), accentColorOf("blue"))
        // Spaces are trimmed and lowercase hex is accepted, while an eight-digit value with alpha
        // and non-hex text both give null.
        assertEquals(Color(0xFF3884FF), accentColorOf(" #3884ff "))
        assertEquals(null, accentColorOf("#FF3884FF"))
        assertEquals(null, accentColorOf("zzzzzz"))
    }
}
