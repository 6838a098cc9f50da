/*
 * Defines exactly three search scopes, with ordinals in declaration order: Chats, Messages,
 * Global.
 */
package ru.welvetec.android.ui.chats

enum class SearchScope { Chats, Messages, Global }
