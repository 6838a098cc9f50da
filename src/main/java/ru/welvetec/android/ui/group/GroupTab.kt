package ru.welvetec.android.ui.group

/** Шесть вкладок экрана группы. */
internal enum class GroupTab { Main, Edit, Members, Invite, Channels, Media }
