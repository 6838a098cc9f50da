/*
 * Two delete scopes, each paired with its lowercase wire string.
 */
package ru.welvetec.core.model

enum class MessageDeleteScope(val wireValue: String) {
    Me("me"),
    All("all"),
}
