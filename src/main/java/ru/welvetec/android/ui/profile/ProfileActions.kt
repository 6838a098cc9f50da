/*
 * Renders the profile's action block: a row of three equal-width tiles (write, audio call, video
 * call) above a text button that blocks or unblocks. ProfileActions works out each control's
 * enabled state, icon and label from blocked, busy and whether onCall is present, and
 * ProfileAction draws one tile with colors chosen from enabled and emphasized. While busy, every
 * control is disabled; blocked disables only the two call tiles and switches the bottom button to
 * its unblock form. No state is kept here, and every click goes straight to the caller's lambdas.
 */
package ru.welvetec.android.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * The block flag is not flipped here after onBlock; the caller must recompose with new blocked and
 * busy values for the UI to change.
 */
@Composable
fun ProfileActions(
    blocked: Boolean,
    busy: Boolean,
    onWrite: () -> Unit,
    onBlock: () -> Unit,
    // Исходящий аудио-/видеозвонок из контекстных действий профиля.
    // null — кнопки звонков неактивны.
    onCall: ((withVideo: Boolean) -> Unit)? = null,
) {
    // These colors are used only by the block button below; ProfileAction reads its own copy for
    // the tiles.
    val colors = WelveTecThemeTokens.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("profile-actions"),
        ) {
            // Writing stays possible for a blocked profile; only busy disables it. emphasized
            // gives this tile brand colors while it is enabled.
            ProfileAction(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_message_square),
                label = stringResource(R.string.profile_action_write),
                enabled = !busy,
                onClick = onWrite,
                modifier = Modifier
                    .weight(1f)
                    .testTag("profile-write"),
                emphasized = true,
            )
            // Both call tiles share one rule, so with onCall present, busy false and blocked true
            // the tile is disabled. The safe call keeps the click a no-op if onCall is null.
            ProfileAction(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_phone),
                label = stringResource(R.string.chat_call_audio),
                enabled = onCall != null && !busy && !blocked,
                onClick = { onCall?.invoke(false) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("profile-call"),
            )
            // Same callback as the audio tile, passing true to request video.
            ProfileAction(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_video),
                label = stringResource(R.string.profile_action_video),
                enabled = onCall != null && !busy && !blocked,
                onClick = { onCall?.invoke(true) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("profile-video"),
            )
        }
        // Not blocked shows the danger color, offering to block; blocked shows the normal
        // foreground color, offering to unblock.
        TextButton(
            onClick = onBlock,
            enabled = !busy,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (blocked) colors.foreground else colors.danger,
                disabledContentColor = colors.disabledContent,
            ),
            modifier = Modifier.testTag("profile-block"),
        ) {
            // The icon has no description because the text next to it already names the action.
            Icon(
                imageVector = if (blocked) Icons.Filled.LockOpen else ImageVector.vectorResource(R.drawable.ic_mw_ban),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(if (blocked) R.string.profile_unblock else R.string.profile_block))
        }
    }
}

@Composable
private fun ProfileAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    // The disabled case is checked first, so a disabled emphasized tile gets muted at 60% alpha
    // rather than the brand container.
    val containerColor = when {
        !enabled -> colors.muted.copy(alpha = 0.60f)
        emphasized -> colors.brandContainer
        else -> colors.muted
    }
    // Same precedence as the container color, so the disabled tint wins over emphasized.
    val contentColor = when {
        !enabled -> colors.disabledContent
        emphasized -> colors.brandContent
        else -> colors.foreground
    }
    // clip comes before background and clickable so both the fill and the press feedback stay
    // inside the shape. padding comes last so the padded area is still clickable.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .heightIn(min = 80.dp)
            .clip(WelveTecShapes.surface)
            .background(containerColor)
            // role = Button: TalkBack объявит элемент как кнопку.
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = contentColor,
        )
        // The label is drawn in the same contentColor as the icon, so both dim together when the
        // tile is disabled.
        Text(
            text = label,
            color = contentColor,
            fontSize = 12.sp,
        )
    }
}
