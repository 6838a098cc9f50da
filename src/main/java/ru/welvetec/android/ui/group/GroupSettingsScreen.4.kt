/*
 * Renders one entry in a group member list as a clickable row. Tapping the row calls onClick,
 * while a separate button calls onManage, and that button appears only when canManage is true. The
 * label at the end comes from trailing, with known role keys turned into localized strings.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

// Draws one member row: avatar, name, username, role label and an optional manage button.
@Composable
internal fun MemberRow(
    user: User,
    canManage: Boolean,
    trailing: String?,
    onClick: () -> Unit,
    onManage: () -> Unit,
) {
    val tokens = WelveTecThemeTokens.colors
    // clip comes before clickable so the press ripple stays inside the surface shape, and padding
    // comes after clickable so the padded area is also part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // hasStories is passed as true for every user, whatever the User holds.
        Avatar(
            userId = user.id,
            name = user.bestName,
            avatarUrl = user.avatarUrl,
            size = 40.dp,
            isOnline = user.isOnline,
            hasStories = true,
            profileColor = user.profileColor
        )
        // weight(1f) gives this column the leftover width, so the role label and button keep their
        // size and a long name is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                user.bestName,
                color = tokens.foreground,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank username skips this line, leaving only the name.
            if (user.username.isNotBlank()) {
                Text(
                    "@${user.username}",
                    color = tokens.mutedForeground,
                    fontSize = 12.sp
                )
            }
        }
        // "owner" and "admin" map to string resources, and any other non-null value is shown as
        // given, so "moderator" prints literally; null yields no label.
        val trailingText = when (trailing) {
            "owner" -> stringResource(R.string.group_role_owner)
            "admin" -> stringResource(R.string.group_role_admin)
            null -> null
            else -> trailing
        }
        trailingText?.let {
            Text(
                it,
                color = tokens.mutedForeground,
                fontSize = 12.sp
            )
        }
        // The button takes its own tap and sends it to onManage instead of the row's onClick.
        if (canManage) {
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_more_vertical),
                contentDescription = stringResource(R.string.group_member_actions),
                onClick = onManage,
            )
        }
    }
}
