/*
 * Describes an audio route by numeric id, device type code and name.
 */
package ru.welvetec.android.ui.call

data class CommunicationDevice(
    val id: Int,
    val type: Int,
    val name: String,
)
