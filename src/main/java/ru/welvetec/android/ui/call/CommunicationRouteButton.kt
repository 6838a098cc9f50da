/*
 * Renders the call audio route picker. It collects the routing state flow and shows the active
 * device's icon and label. Its dropdown lists an "auto" entry followed by every reported device,
 * and picking one calls routing.select with this owner and the device id, which is null for auto.
 * The button is enabled only while the state's owner equals the given owner. routeLabelRes groups
 * AudioDeviceInfo types into label resources, and both routeLabel and routeIcon build on it.
 */
package ru.welvetec.android.ui.call

import android.media.AudioDeviceInfo
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassDropdownMenu

/**
 * Единый компонент выбора звука для звонков.
 * Он показывает фактическое состояние Android Communication Device и отдельно
 * отображает недоступность эксклюзивного owner-а.
 */
@Composable
fun CommunicationRouteButton(
    routing: CommunicationRouting,
    owner: RouteOwner,
    modifier: Modifier = Modifier,
) {
    val state by routing.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on state.owner, so the menu state resets to closed whenever the route owner changes.
    var expanded by remember(state.owner) { mutableStateOf(false) }
    val activeRoute = state.active
    // A null active route is shown as the auto label, which also serves as the accessibility state
    // description.
    val label = activeRoute?.let { routeLabel(it) } ?: stringResource(R.string.audio_route_auto)
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            modifier = modifier
                .size(44.dp)
                .semantics { stateDescription = label },
            enabled = state.owner == owner,
        ) {
            Icon(routeIcon(activeRoute?.type), stringResource(R.string.audio_route))
        }
        GlassDropdownMenu(open = expanded, onDismissRequest = { expanded = false }) {
            // The leading null is the auto option. Sorting by the type integer keeps the device
            // order stable between recompositions.
            val options: List<CommunicationDevice?> = listOf(null) + state.devices.sortedBy { it.type }
            // The check mark compares ids, so when nothing is active, null equals null and the
            // auto entry is the one checked.
            options.forEach { device ->
                DropdownMenuItem(
                    text = { Text(device?.let { routeLabel(it) } ?: stringResource(R.string.audio_route_auto)) },
                    onClick = {
                        routing.select(owner, device?.id)
                        expanded = false
                    },
                    leadingIcon = { Icon(routeIcon(device?.type), contentDescription = null) },
                    trailingIcon = {
                        if (device?.id == state.active?.id) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }
        }
    }
    // Expanded is a key so that a failure raised while the menu is open toasts only once the menu
    // closes. The owner check means only the owning button reports the failure.
    LaunchedEffect(state.failed, expanded) {
        if (state.failed && !expanded && state.owner == owner) {
            Toast.makeText(context, ru.welvetec.android.R.string.audio_route_error, Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
private fun routeLabel(device: CommunicationDevice): String {
    // A device's own name is shown only for the bluetooth and external groups, and only when it is
    // not blank. A wired headset therefore always gets the generic wired label.
    val typeLabel = routeLabelRes(device.type)
    return device.name
        .takeIf { it.isNotBlank() && (typeLabel == R.string.audio_route_bluetooth || typeLabel == R.string.audio_route_external) }
        ?: stringResource(typeLabel)
}

/**
 * Any type not listed here falls into the external group.
 */
private fun routeLabelRes(type: Int): Int = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> R.string.audio_route_speaker
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> R.string.audio_route_earpiece
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> R.string.audio_route_wired
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLE_SPEAKER,
    AudioDeviceInfo.TYPE_HEARING_AID -> R.string.audio_route_bluetooth
    else -> R.string.audio_route_external
}

@Composable
private fun routeIcon(type: Int?) = when (type?.let(::routeLabelRes)) {
    R.string.audio_route_earpiece -> ImageVector.vectorResource(ru.welvetec.android.R.drawable.ic_mw_phone_call)
    R.string.audio_route_speaker -> Icons.Filled.Speaker
    R.string.audio_route_bluetooth -> Icons.Filled.BluetoothAudio
    R.string.audio_route_wired,
    R.string.audio_route_external -> ImageVector.vectorResource(ru.welvetec.android.R.drawable.ic_mw_headphones)
    else -> ImageVector.vectorResource(ru.welvetec.android.R.drawable.ic_mw_volume2)
}
