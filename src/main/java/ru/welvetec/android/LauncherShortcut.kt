/*
 * Publishes a fixed set of launcher shortcuts that reopen MainActivity, and maps a launch intent
 * back to its entry. publish builds one dynamic shortcut per entry, up to the launcher's
 * per-activity limit, and each carries the private action plus the entry id as an extra.
 * fromIntent reads that same action and extra, so the two must stay in step.
 */
package ru.welvetec.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * The id is written into every published shortcut and its intent, so fromIntent can only match ids
 * that are still declared here.
 */
enum class LauncherShortcut(val id: String, @StringRes val label: Int, @DrawableRes val icon: Int) {
    NewChat("new-chat", R.string.shortcut_new_chat, R.drawable.ic_shortcut_chat),
    Saved("saved", R.string.chats_saved, R.drawable.ic_shortcut_saved),
    Notes("notes", R.string.chats_open_notes, R.drawable.ic_shortcut_notes),
    Music("music", R.string.tab_music, R.drawable.ic_shortcut_music);

    companion object {
        private const val ACTION = "ru.welvetec.android.OPEN_SHORTCUT"
        private const val EXTRA_ID = "launcherShortcutId"

        fun fromId(id: String?) = entries.firstOrNull { it.id == id }
        /**
         * An intent with any other action gives null, even if it carries the extra.
         */
        fun fromIntent(intent: Intent) =
            if (intent.action == ACTION) fromId(intent.getStringExtra(EXTRA_ID)) else null

        fun publish(context: Context) {
            val manager = context.getSystemService(ShortcutManager::class.java) ?: return
            // Declaration order decides which entries survive the limit: with a limit of 3, Music
            // is not published.
            val shortcuts = entries.take(manager.maxShortcutCountPerActivity)
            // Labels resolve in the current locale, so a language change yields different labels
            // and forces a republish below.
            val labels = shortcuts.associate { it.id to context.getString(it.label) }
            // Leave the launcher alone when it already shows the same shortcuts and labels.
            if (manager.dynamicShortcuts.associate { it.id to it.shortLabel.toString() } == labels) return
            // Assigning the list replaces the whole dynamic set, and the list index becomes the
            // shortcut's rank.
            manager.dynamicShortcuts = shortcuts.mapIndexed { rank, shortcut ->
                ShortcutInfo.Builder(context, shortcut.id)
                    .setActivity(ComponentName(context, MainActivity::class.java))
                    .setIntent(Intent(context, MainActivity::class.java).setAction(ACTION).putExtra(EXTRA_ID, shortcut.id))
                    .setShortLabel(labels.getValue(shortcut.id)).setIcon(Icon.createWithResource(context, shortcut.icon)).setRank(rank).build()
            }
        }
    }
}
