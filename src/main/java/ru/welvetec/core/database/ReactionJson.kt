/*
 * Pairs an emoji with a userId; it is not a Room entity.
 */
package ru.welvetec.core.database

data class ReactionJson(val emoji: String, val userId: String)
