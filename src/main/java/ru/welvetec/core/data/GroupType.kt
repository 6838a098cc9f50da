/*
 * String tags for a simple group and a group with channels.
 */
package ru.welvetec.core.data

object GroupType {
  const val SIMPLE = "simple"
  const val CHANNELS = "channels"
}
