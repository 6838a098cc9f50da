/*
 * Builds the new-group screen: a scrolling list of name and search fields, a group type choice,
 * picked people, search results and a create button, beneath a fixed glass header with a back
 * arrow. The screen reads one GroupCreateUiState from the view model, and every child composable
 * draws from that snapshot. Edits, taps and retries go back to the view model, whose new state
 * recomposes the list. Picked people come first, and search results are filtered against them, so
 * nobody appears twice.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.android.ui.component.SectionHeader
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

@Composable
fun GroupCreateScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key includes the current account scope, so each scope gets its own view model instance
    // and its own draft, instead of sharing one across accounts.
    val viewModel = hiltViewModel<GroupCreateViewModel>(
        key = "group-create-${LocalAccountScope.current}",
    )
    // Collection runs only while the lifecycle is at least started, so a backgrounded screen stops
    // receiving state until it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = WelveTecThemeTokens.colors
    Box(modifier = modifier.fillMaxSize()) {
        // The top padding leaves room for the header row drawn over the list. Without it, the name
        // field would start hidden under the glass bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 12.dp,
                top = islandTopPadding(78.dp),
                end = 12.dp,
                bottom = 40.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.sm),
        ) {
            item { GroupCreateSearchField(viewModel = viewModel, state = state) }
            item { GroupCreateDivider() }
            item { GroupCreateSelectedTitle(viewModel = viewModel, colors = colors, state = state) }
            item { GroupCreateHint(state = state) }
            item { GroupCreateSuggestionsHeader(viewModel = viewModel, state = state) }
            // Picked people and suggestions live in one list, so their keys get different prefixes
            // ("picked-" and "found-"). This keeps keys unique and lets a row keep its identity
            // when it moves between the two groups.
            val picked = state.picked
            items(picked.size, key = { "picked-${picked[it].id}" }) { index ->
                PickedPersonItem(picked, viewModel, index)
            }
            // Search results that are not already picked
            val suggestions = state.results.filter { found -> picked.none { it.id == found.id } }
            // For example, results [a, b, c] with b already picked give suggestions [a, c]. Each
            // result is checked against every picked id, so the cost grows with both list sizes.
            items(suggestions.size, key = { "found-${suggestions[it].id}" }) { index ->
                FoundPersonItem(suggestions, viewModel, index)
            }
            // The error rows are added after the button, so any failure message appears below it
            // rather than above the people.
            item { GroupCreateSubmitButton(viewModel = viewModel, onCreated = onCreated, state = state) }
            if (state.searchFailed) {
                item { GroupCreateSearchFailed(viewModel = viewModel, state = state) }
            }
            if (state.failed) {
                item { GroupCreateFailed(colors = colors) }
            }
        }
        // Declared after the LazyColumn in the same Box, so it is drawn on top of the list and
        // stays pinned at the top while the list scrolls under it.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(
                    start = 12.dp,
                    top = islandTopPadding(),
                    end = 12.dp,
                )
                .fillMaxWidth()
                .liquidGlass(shape = WelveTecShapes.surface)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                contentDescription = stringResource(R.string.back),
                onClick = onBack,
            )
            Text(
                stringResource(R.string.group_new),
                color = colors.foreground,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * One selectable row of the group type card. The icon brightens and a trailing check appears only
 * when selected is true. The weighted text column pushes the check to the far end. The whole row
 * is the click target, and the icons carry no content description, so the title and note texts
 * describe the row.
 */
@Composable
internal fun TypeRow(
    icon: ImageVector,
    title: String,
    note: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) colors.foreground else colors.mutedForeground,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.foreground, fontSize = 15.sp)
            Text(note, color = colors.mutedForeground, fontSize = 12.sp)
        }
        if (selected) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_check),
                null,
                modifier = Modifier.size(18.dp),
                tint = colors.foreground,
            )
        }
    }
}

/**
 * One person with avatar, name, optional handle and a round check. Clipping comes before
 * clickable, so the touch ripple stays inside the surface shape. The avatar is seeded with the
 * user's id, so each person keeps the same look from one recomposition to the next.
 */
@Composable
private fun PersonRow(
    user: User,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            seed = user.id,
            name = user.bestName,
            avatarUrl = user.avatarUrl,
            size = 40.dp,
            profileColor = user.profileColor,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                user.bestName,
                color = colors.foreground,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The handle line is shown only when the username is not blank.
            user.username.takeIf { it.isNotBlank() }?.let {
                Text("@$it", color = colors.mutedForeground, fontSize = 12.sp)
            }
        }
        // When checked, the circle is filled with the foreground color and the check is tinted
        // with the background color, so it stays visible against the fill. When unchecked, the
        // circle is muted and left empty.
        Box(
            modifier = Modifier.size(22.dp)
                .clip(CircleShape)
                .background(if (checked) colors.foreground else colors.muted),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_check),
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.background,
                )
            }
        }
    }
}

/**
 * The group's name, then the people search. The name is cut to the view model's limit; every
 * keystroke in the search goes to setQuery, which only searches from two characters. A small
 * spinner sits in the search field while a search runs.
 */
@Composable
private fun GroupCreateSearchField(viewModel: GroupCreateViewModel, state: GroupCreateUiState) {
    // The trailing slot gets null when no search runs, so the field shows nothing there instead of
    // an empty box.
    val colors = WelveTecThemeTokens.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassField(
            state.name,
            viewModel::setName,
            stringResource(R.string.group_name),
            Modifier.fillMaxWidth(),
        )
        GlassField(
            state.query,
            viewModel::setQuery,
            stringResource(R.string.group_search_people),
            Modifier.fillMaxWidth(),
            trailing = if (state.searching) {
                { CircularProgressIndicator(Modifier.size(18.dp), color = colors.mutedForeground, strokeWidth = 2.dp) }
            } else null,
        )
    }
}

// A 1dp hairline between the fields and the type choice.
@Composable
private fun GroupCreateDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .height(1.dp)
            .background(WelveTecThemeTokens.colors.hairline)
    )
}

/**
 * The group type under its title: a card with the two types, the selected one checked. The string
 * given to setType is the one compared against state.type.
 */
@Composable
private fun GroupCreateSelectedTitle(
    viewModel: GroupCreateViewModel,
    colors: WelveTecColors,
    state: GroupCreateUiState,
) {
    // Both rows compare state.type to a literal string. If the view model stores a value other
    // than "simple" or "channels", neither row shows as selected.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionHeader(stringResource(R.string.group_type))
        Column(
            Modifier
                .fillMaxWidth()
                .solidCard(WelveTecShapes.surface)
        ) {
            TypeRow(
                ImageVector.vectorResource(R.drawable.ic_mw_chats),
                stringResource(R.string.group_type_simple),
                stringResource(R.string.group_type_simple_note),
                state.type == "simple",
                remember(viewModel) { { viewModel.setType("simple") } },
            )
            // An inset hairline between the two type rows. It starts 52dp from the left, so it
            // does not run under the icon column.
            Box(Modifier.fillMaxWidth().padding(start = 52.dp).height(1.dp).background(colors.hairline))
            TypeRow(
                ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                stringResource(R.string.group_type_channels),
                stringResource(R.string.group_type_channels_note),
                state.type == "channels",
                remember(viewModel) { { viewModel.setType("channels") } },
            )
        }
    }
}

// Heads the people section: a prompt while nobody is picked, otherwise the picked count.
@Composable
private fun GroupCreateHint(state: GroupCreateUiState) {
    // The picked count is passed as a format argument. With three people picked, the group_picked
    // string is formatted with 3.
    SectionHeader(
        if (state.picked.isEmpty()) stringResource(R.string.group_add_people)
        else stringResource(R.string.group_picked, state.picked.size),
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Shown above the people while a search runs and nothing has been found yet, so an empty list
 * does not read as "nobody found".
 */
@Composable
private fun GroupCreateSuggestionsHeader(viewModel: GroupCreateViewModel, state: GroupCreateUiState) {
    // The row shows only while searching and with no results. For example, searching with [] shows
    // the spinner, searching with [a] hides it, and not searching hides it whatever the results.
    // The item slot stays in the list, but it draws nothing when hidden.
    if (!state.searching || state.results.isNotEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = WelveTecThemeTokens.colors.mutedForeground,
            strokeWidth = 2.dp,
        )
        Text(
            stringResource(R.string.loading),
            color = WelveTecThemeTokens.colors.mutedForeground,
            fontSize = 13.sp,
        )
    }
}

// A picked person; tapping removes them from the group's members.
@Composable
private fun PickedPersonItem(picked: List<User>, viewModel: GroupCreateViewModel, index: Int) {
    val user = picked[index]
    // Passes checked = true. The click handler is remembered per view model and user, so a
    // different person in this slot gets a new handler, not the previous person's.
    PersonRow(user, true, remember(viewModel, user) { GroupCreateSelectedToggle(viewModel, user) })
}

// A search result not yet picked; tapping adds them.
@Composable
private fun FoundPersonItem(suggestions: List<User>, viewModel: GroupCreateViewModel, index: Int) {
    val user = suggestions[index]
    // The same as the picked row, but with checked = false and the result-side toggle as its click
    // handler.
    PersonRow(user, false, remember(viewModel, user) { GroupCreateResultToggle(viewModel, user) })
}

/**
 * Creates the group with the name, type and picked people; enabled only while canCreate holds.
 * onCreated receives the new chat's id.
 */
@Composable
private fun GroupCreateSubmitButton(
    viewModel: GroupCreateViewModel,
    onCreated: (String) -> Unit,
    state: GroupCreateUiState,
) {
    // The onCreated callback is handed to the view model's create call, so navigation happens only
    // when create invokes it. While canCreate is false, the button stays disabled and taps are
    // ignored.
    PrimaryButton(
        text = stringResource(R.string.group_create),
        onClick = { viewModel.create(onCreated) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        enabled = state.canCreate,
    )
}

// The last search failed; retrying sends the same query again.
@Composable
private fun GroupCreateSearchFailed(viewModel: GroupCreateViewModel, state: GroupCreateUiState) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.group_failed),
            color = colors.mutedForeground,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // Retrying calls setQuery with the query already in state, so the search is sent again
        // with the same text.
        TextButton(onClick = { viewModel.setQuery(state.query) }) {
            Text(stringResource(R.string.common_retry), color = colors.foreground)
        }
    }
}

// Creating the group failed; the name and people stay, so the button can be tapped again.
@Composable
private fun GroupCreateFailed(colors: WelveTecColors) {
    // It shows the same group_failed string as the search error row, but in the danger color,
    // which marks a failed create rather than a failed search.
    Text(
        stringResource(R.string.group_failed),
        color = colors.danger,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}
