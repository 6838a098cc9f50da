/*
 * What "clear the cache" may delete, how much of it there is by kind, and the card that shows it.
 */
package ru.welvetec.android.ui.settings

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/** Cache folders that are not ours to clear: the downloaded app update waits there for install. */
private val keptCacheEntries = setOf("updates")

/** The top-level entries of [cacheDir] that clearing the cache deletes. */
internal fun purgeableCacheEntries(cacheDir: File): List<File> =
    cacheDir.listFiles()?.filter { it.name !in keptCacheEntries }.orEmpty()

private val voiceExtensions = setOf("m4a", "aac", "ogg", "oga", "opus", "amr", "3ga")
private val mediaExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "bmp", "mp4", "webm", "mov", "m4v", "mkv", "3gp")

/**
 * The kind of one cached file: Coil's image cache is media, recorded or downloaded music files are
 * music, otherwise the extension decides.
 */
private fun kindOf(file: File, top: File): CacheKind {
    val extension = file.extension.lowercase()
    return when {
        top.name == "image_cache" -> CacheKind.Media
        top.name.startsWith("music-") || top.name.startsWith("welvetec-music-") -> CacheKind.Music
        extension in voiceExtensions -> CacheKind.Voice
        extension in mediaExtensions -> CacheKind.Media
        else -> CacheKind.Other
    }
}

/** Bytes of the purgeable cache by kind; kinds with nothing cached are absent. */
internal suspend fun cacheUsage(context: Context): CacheUsage = withContext(Dispatchers.IO) {
    val bytes = mutableMapOf<CacheKind, Long>()
    purgeableCacheEntries(context.cacheDir).forEach { top ->
        top.walkTopDown().filter(File::isFile).forEach { file ->
            val kind = kindOf(file, top)
            bytes[kind] = (bytes[kind] ?: 0L) + file.length()
        }
    }
    CacheUsage(bytes.filterValues { it > 0L })
}

/** Cache card body: the total, a bar split by kind and a legend line per kind. */
@Composable
internal fun cacheCardContent(colors: WelveTecColors, usage: CacheUsage?) {
    val context = LocalContext.current
    val spacing = WelveTecThemeTokens.spacing
    Text(stringResource(R.string.settings_cache), color = colors.foreground, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    Text(stringResource(R.string.settings_cache_desc), color = colors.mutedForeground, fontSize = 13.sp)
    if (usage == null) {
        Note(stringResource(R.string.settings_list_loading))
        return
    }
    Text(Formatter.formatShortFileSize(context, usage.total), color = colors.foreground, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Row(
        Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colors.muted),
    ) {
        CacheKind.entries.forEach { kind ->
            val size = usage.bytes[kind] ?: 0L
            if (size > 0L) Box(Modifier.weight(size.toFloat()).fillMaxHeight().background(kind.color(colors)))
        }
    }
    CacheKind.entries.forEach { kind ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(kind.color(colors)))
            Text(stringResource(kind.labelRes), modifier = Modifier.weight(1f), color = colors.foreground, fontSize = 14.sp)
            Text(Formatter.formatShortFileSize(context, usage.bytes[kind] ?: 0L), color = colors.mutedForeground, fontSize = 14.sp)
        }
    }
}
