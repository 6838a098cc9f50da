/*
 * Mutable holder for a message's layout coordinates, null until one is assigned.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates

internal class MessageAnchor(var coordinates: LayoutCoordinates? = null)
