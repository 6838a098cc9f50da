/*
 * Each function draws one list item from its arguments and keeps no state; the caller decides
 * which item appears and when. Three of them use ProfileViewModel only to hand reload to a Retry
 * button. ProfileGroupRow reports its tap through onWrite, and the rest call nothing. Most items
 * take their colours as a parameter, while the two card-style error rows read
 * WelveTecThemeTokens.colors themselves.
 */
package ru.welvetec.android.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.SectionHeader
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.network.api.CommonGroup

/*
 * The list items of ProfileScreen besides the header, facts and actions: the placeholders for a
 * profile that is loading or unavailable, the common-groups section of another user's profile and
 * the upcoming-birthdays section of your own. Retry buttons call ProfileViewModel.reload, which
 * loads the profile again from the start.
 */

// Shown while no user is available yet.
@Composable
internal fun ProfileLoadingItem(colors: WelveTecColors) {
    // The fixed 240.dp height gives the spinner a page-sized area while nothing else of the
    // profile can be shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = colors.mutedForeground)
    }
}

// Loading finished without a user, e.g. a 403 or 404, or offline with nothing cached.
@Composable
internal fun ProfileEmptyItem(colors: WelveTecColors, viewModel: ProfileViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.profile_unavailable),
            color = colors.mutedForeground,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        TextButton(onClick = viewModel::reload) {
            Text(stringResource(R.string.common_retry), color = colors.foreground)
        }
    }
}

@Composable
internal fun ProfileGroupsHeader() {
    // The top padding separates the section from the items above it; the title reuses the inbox's
    // groups folder string.
    SectionHeader(
        stringResource(R.string.inbox_folder_groups),
        modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
internal fun ProfileGroupsLoadingItem(colors: WelveTecColors) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 24.dp spinner in 12.dp padding is much smaller than the one in ProfileLoadingItem,
        // since only this section is waiting.
        CircularProgressIndicator(Modifier.size(24.dp), color = colors.mutedForeground)
    }
}

@Composable
internal fun ProfileGroupsErrorItem(viewModel: ProfileViewModel) {
    val colors = WelveTecThemeTokens.colors
    // The text gets 14.dp of start padding but the end, top and bottom get only 4.dp, since
    // TextButton brings its own inner padding. The weighted text takes the remaining width, so a
    // long message wraps instead of pushing the button out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.group_failed),
            color = colors.mutedForeground,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // This Retry calls the same reload as the page-level one, so the whole profile loads
        // again, not only the groups.
        TextButton(onClick = viewModel::reload) {
            Text(stringResource(R.string.common_retry), color = colors.foreground)
        }
    }
}

@Composable
internal fun ProfileGroupsEmptyItem(colors: WelveTecColors) {
    // Styled and padded like ProfileBirthdaysEmptyItem, so both empty sections look the same.
    Text(
        "Общих групп нет",
        color = colors.mutedForeground,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}

/**
 * One common group. Tapping opens that group's chat through [onWrite], with a summary built from
 * what the common-groups reply carries; the row is inert while the screen is not active.
 */
@Composable
internal fun ProfileGroupRow(
    group: CommonGroup,
    active: Boolean,
    onWrite: (String, ChatSummary) -> Unit,
    colors: WelveTecColors,
) {
    // The card is drawn before clickable so the press ripple fills the card, and padding comes
    // after it so the whole card is the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface)
            .clickable(enabled = active) {
                // The summary holds only what CommonGroup carries, with isGroup set. A group with
                // id "g1" and name "Team" calls onWrite("g1", ChatSummary(id = "g1", isGroup =
                // true, name = "Team", avatarUrl = group.avatar)), and every other ChatSummary
                // field keeps its default.
                onWrite(group.id, ChatSummary(id = group.id, isGroup = true, name = group.name, avatarUrl = group.avatar))
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            group.id,
            group.name,
            avatarUrl = group.avatar,
            size = 42.dp,
        )
        // Weight 1f gives the texts the width left beside the avatar, so a long group name is cut
        // to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = group.name,
                color = colors.foreground,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // group_invite_members is a format string filled with group.count.
            Text(
                text = stringResource(R.string.group_invite_members, group.count),
                color = colors.mutedForeground,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
internal fun ProfileBirthdaysHeader() {
    SectionHeader(
        stringResource(R.string.profile_birthdays),
        modifier = Modifier.padding(top = 8.dp),
    )
}

// The error is a string resource id set by the view model, e.g. profile_birthdays_failed.
@Composable
internal fun ProfileErrorItem(error: Int, viewModel: ProfileViewModel) {
    // ProfileGroupsErrorItem always shows the fixed group_failed text in the muted colour. This
    // row instead shows whichever message the view model picked, in the danger colour.
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // error must be a string resource id; stringResource throws Resources.NotFoundException
        // for an id that does not name a string.
        Text(
            stringResource(error),
            color = colors.danger,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = viewModel::reload) {
            Text(stringResource(R.string.common_retry), color = colors.foreground)
        }
    }
}

@Composable
internal fun ProfileBirthdaysEmptyItem(colors: WelveTecColors) {
    Text(
        stringResource(R.string.profile_birthdays_empty),
        color = colors.mutedForeground,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}
