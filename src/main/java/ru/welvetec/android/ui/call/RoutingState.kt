package ru.welvetec.android.ui.call

/**
 * The route as CommunicationRouting sees it: the owner holding it (null when free), the devices
 * that can carry call audio, the device the user picked (null means automatic), the device Android
 * reports as active, and whether the last pick was refused.
 */
data class RoutingState(
    val owner: RouteOwner? = null,
    val devices: List<CommunicationDevice> = emptyList(),
    val selectedId: Int? = null,
    val active: CommunicationDevice? = null,
    val failed: Boolean = false,
)
