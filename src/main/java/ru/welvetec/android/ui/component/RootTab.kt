/*
 * Top-level navigation tabs, in declaration order: chats, music, settings.
 */
package ru.welvetec.android.ui.component

enum class RootTab { Chats, Music, Settings }
