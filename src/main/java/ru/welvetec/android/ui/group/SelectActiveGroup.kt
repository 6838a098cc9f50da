package ru.welvetec.android.ui.group

/** Returns [groupId] while [isFocused] is set, otherwise null. */
internal fun selectActiveGroup(groupId: String?, isFocused: Boolean): String? = if (isFocused) groupId else null
