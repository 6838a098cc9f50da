package ru.welvetec.android.ui.chat

/** Undo state for deleted messages: how many were deleted and the seconds left to undo. */
data class DeleteUndo(val count: Int, val secondsLeft: Int)
