/*
 * Renders a settings item that shows cache usage in a card, a note when the usage is zero, and a
 * clear button that opens a confirmation dialog. Usage is loaded in a coroutine effect keyed on a
 * reload flag, so changing that flag triggers another load. The dialog's visibility is a separate
 * flag that the button sets and dismissal clears.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Storage / cache maintenance item. The cache is cleared only after the user
 * confirms the dialog; the usage is reloaded afterwards.
 */
@Composable
internal fun LazyItemScope.SettingsScreenItemContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = WelveTecThemeTokens.colors
    // Null until the first cacheUsage call returns, and the card receives null until then.
    var usage by remember { mutableStateOf<CacheUsage?>(null) }
    val confirming = remember { mutableStateOf(false) }
    // Only changes to this flag matter, not its value: a flip in either direction restarts the
    // effect below.
    val reload = remember { mutableStateOf(false) }

    // Runs on first composition and again each time reload.value changes, cancelling any earlier
    // run still in progress.
    LaunchedEffect(reload.value) { usage = cacheUsage(context) }

    Column(
        verticalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.sm),
    ) {
        ProfileCard {
            cacheCardContent(colors, usage)
        }
        // A still-null usage gives null here, which is not 0L, so only a loaded zero total shows
        // the note.
        if (usage?.total == 0L) {
            Note(stringResource(R.string.settings_cache_cleared))
        }
        // Before usage loads, the button is given 0L as the total.
        CacheClearButton(usage?.total ?: 0L) { confirming.value = true }
    }

    // ConfirmButton and DismissButton receive the state holders themselves rather than their
    // values, so they can read and write these flags.
    if (confirming.value) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            confirmButton = {
                ConfirmButton(scope, context, confirming, reload)
            },
            dismissButton = {
                DismissButton(confirming)
            },
            title = { Text(stringResource(R.string.settings_cache_clear)) },
            text = { Text(stringResource(R.string.settings_cache_clear_body)) },
        )
    }
}
