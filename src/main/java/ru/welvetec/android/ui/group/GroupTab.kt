package ru.welvetec.android.ui.group

/** Шесть вкладок экрана группы. */
private enum class GroupTab { Main, Edit, Members, Invite, Channels, Media }
