package ru.welvetec.core.data

/** Снимок того, кто сейчас печатает, сгруппированный по чатам. */
data class TypingState(val byChat: Map<String, Set<String>> = emptyMap())
