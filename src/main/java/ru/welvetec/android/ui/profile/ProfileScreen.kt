/*
 * Renders a user's profile in Compose from the state flow of a Hilt-provided ProfileViewModel, all
 * inside one LazyColumn under a floating back button. The user is loaded on entry. A loading or
 * empty placeholder shows until a user exists. After that come a gradient header and a facts card.
 * Another user's profile then adds actions and a groups list, while the account's own profile adds
 * a birthdays list. Writing and calling go through the view model's openDirect, whose callback
 * passes the resulting chat to the caller's lambdas. The private helpers at the end turn ISO
 * strings into day labels and fall back to the raw date part when parsing fails.
 */
package ru.welvetec.android.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.hypot
import kotlin.math.max

import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.component.lastSeenLabel
import ru.welvetec.android.ui.component.profileColorForId
import ru.welvetec.android.ui.component.profileGradientHex
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User

@Composable
fun ProfileScreen(
    userId: String,
    onBack: () -> Unit,
    onWrite: (String, ChatSummary) -> Unit,
    onStartCall: ((String, User, Boolean) -> Unit)? = null,
    active: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val accountScope = LocalAccountScope.current
    // The key joins the account scope and the user id, so each account and profile pair gets its
    // own view model instance in the owner. Opening another profile or switching accounts starts
    // from fresh state instead of reusing the previous one.
    val viewModel: ProfileViewModel = hiltViewModel(key = "profile-$accountScope-$userId")
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing

    // Keyed on userId, so the load runs again only when the shown user changes, not on every
    // recomposition.
    LaunchedEffect(userId) { viewModel.load(userId) }
    // Leaving the screen, or it turning inactive, drops a pending direct-chat open, so a late reply
    // never navigates from a profile that is no longer shown.
    DisposableEffect(viewModel, active) { onDispose { viewModel.cancelDirect() } }
    // Back is intercepted only while the screen is active, so an inactive instance leaves back
    // presses to whatever is in front of it.
    BackHandler(enabled = active, onBack = onBack)

    // The Box stacks the scrolling list and the back button, so the button stays fixed while the
    // list scrolls beneath it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = spacing.md,
                top = islandTopPadding(64.dp),
                end = spacing.md,
                bottom = 40.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            val user = state.user
            // The spinner item appears only while nothing is loaded yet. A reload with a user
            // already in state keeps showing the existing content.
            if (state.loading && user == null) {
                item { ProfileLoadingItem(colors) }
            } else if (user == null) {
                // Reached once loading has finished without producing a user.
                item { ProfileEmptyItem(colors, viewModel) }
            } else {
                item { ProfileHeader(user) }
                item { ProfileFacts(user) }
                if (!state.isSelf) {
                    item {
                        // A user who blocked this account is announced above the actions. Writing and
                        // calling both open (or create) the direct chat first; a call then starts in
                        // it. Nothing is tappable while another request runs or the screen is inactive.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (user.blockedMe) {
                                Text(
                                    stringResource(R.string.profile_blocked_you),
                                    color = colors.mutedForeground,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // busy also folds in !active, so the actions stop responding while the
                            // screen is inactive, even when no request is running.
                            ProfileActions(
                                blocked = user.blockedByMe,
                                busy = state.busy || !active,
                                onWrite = { viewModel.openDirect { chat -> onWrite(chat.id, chat) } },
                                onBlock = viewModel::toggleBlock,
                                onCall = onStartCall?.let { start ->
                                    { video: Boolean -> viewModel.openDirect(forCall = true) { chat -> start(chat.id, user, video) } }
                                },
                            )
                            // A failed open, call or block change is reported under the actions.
                            state.error?.let {
                                Text(stringResource(it), color = colors.danger, fontSize = 13.sp)
                            }
                        }
                    }
                }
                if (!state.isSelf) {
                    item { ProfileGroupsHeader() }
                    when {
                        // The branches are checked in order, so loading beats error and error
                        // beats empty, and at most one placeholder is added. The groups list below
                        // is appended in every case, so groups already in state stay listed under
                        // a loading or error item.
                        state.groupsLoading -> item { ProfileGroupsLoadingItem(colors) }
                        state.groupsError -> item { ProfileGroupsErrorItem(viewModel) }
                        state.groups.isEmpty() -> item { ProfileGroupsEmptyItem(colors) }
                    }
                    // LazyColumn requires unique keys, so a repeated group id in state.groups
                    // would throw at layout time. The same applies to birthday ids below.
                    items(state.groups, key = { it.id }) { group ->
                        ProfileGroupRow(group, active, onWrite, colors)
                    }
                }
                // The own profile reuses state.error for its birthdays section. An error replaces
                // only the empty message, and any birthdays already in state are still listed
                // after it.
                if (state.isSelf) {
                    item { ProfileBirthdaysHeader() }
                    val error = state.error
                    if (error != null) {
                        item { ProfileErrorItem(error, viewModel) }
                    } else if (state.birthdays.isEmpty()) {
                        item { ProfileBirthdaysEmptyItem(colors) }
                    }
                    items(state.birthdays, key = { it.id }) { event ->
                        BirthdayRow(event)
                    }
                }
            }
        }

        // The button uses islandTopPadding() with no argument, while the list content starts at
        // islandTopPadding(64.dp). This is the room the overlay needs above the first item.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = spacing.md, top = islandTopPadding())
                .size(48.dp)
                .liquidGlass(CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                contentDescription = stringResource(R.string.back),
                onClick = onBack,
            )
        }
    }
}

@Composable
fun ProfileHeader(user: User) {
    val colors = WelveTecThemeTokens.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty stored colour counts as unset and falls back to the colour derived from the id.
        // For example, "#3366CC" becomes "FF3366CC", which parses as the opaque ARGB long
        // 0xFF3366CC.
        val colorHex = user.profileColor?.takeIf { it.isNotEmpty() } ?: profileColorForId(user.id)
        // "#RRGGBB" -> opaque ARGB
        val stops = profileGradientHex(colorHex).map { Color(("FF" + it.drop(1)).toLong(16)) }

        // The brushes are built in drawWithCache and are rebuilt only when the size or read state
        // changes, not on every frame. Indexing stops[0] to stops[2] requires profileGradientHex
        // to return at least three colours.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(164.dp)
                .testTag("profile-color-banner")
                .clip(WelveTecShapes.surface)
                .drawWithCache {
                    // Soft white radial highlight centred at a relative position of the banner.
                    fun glow(x: Float, y: Float, stop: Float): Brush {
                        // The radius is the distance from the centre to the farthest corner,
                        // scaled by stop. On a 400 by 164 banner, glow(0.2, 0.2, 0.32) centres at
                        // (80, 32.8). The farthest offsets are 320 and 131.2, giving a hypot of
                        // about 345.9 and a radius of about 110.7.
                        val center = Offset(size.width * x, size.height * y)
                        val radius = hypot(
                            max(center.x, size.width - center.x),
                            max(center.y, size.height - center.y),
                        ) * stop
                        return Brush.radialGradient(
                            listOf(Color.White.copy(alpha = 0.4f), Color.Transparent),
                            center = center,
                            radius = radius,
                        )
                    }

                    // Diagonal gradient along a 45-degree line through the banner centre.
                    val banner = Brush.linearGradient(
                        0f to stops[0],
                        0.62f to stops[1],
                        1f to stops[2],
                        start = Offset(
                            (size.width - size.height) / 4,
                            (size.height - size.width) / 4,
                        ),
                        end = Offset(
                            (size.width * 3 + size.height) / 4,
                            (size.width + 3 * size.height) / 4,
                        ),
                    )
                    val first = glow(0.2f, 0.2f, 0.32f)
                    val second = glow(0.8f, 0.6f, 0.25f)
                    // The gradient is drawn first and both highlights are painted over it. On a
                    // 400 by 164 banner the gradient runs from (59, -59) to (341, 223). That
                    // segment has its midpoint at the centre (200, 82) and runs at 45 degrees.
                    onDrawBehind {
                        drawRect(banner)
                        drawRect(first)
                        drawRect(second)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The avatar sits centred over the drawn banner and is unaffected by the clip, which
            // only rounds the banner's corners.
            Avatar(
                user.id,
                user.bestName,
                avatarUrl = user.avatarUrl,
                size = 112.dp,
                profileColor = user.profileColor,
            )
        }

        Text(
            text = user.bestName,
            color = colors.foreground,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // A blank username hides the handle line instead of showing a bare "@".
        if (user.username.isNotBlank()) {
            Text(
                text = "@${user.username}",
                color = colors.mutedForeground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Only online presence gets the online colour. Both last-seen variants use the muted
        // colour.
        Text(
            text = presence(user),
            color = if (user.isOnline) colors.online else colors.mutedForeground,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun ProfileFacts(user: User) {
    // A null days value means no trailing hint. Zero reads as today, one as tomorrow, and any
    // other value as a count of days.
    val days = daysUntilBirthday(user.birthday)
    val bio = user.bio?.takeIf { it.isNotBlank() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface),
    ) {
        // The bio row and its divider appear only for a non-blank bio, so the card never starts
        // with a divider.
        if (bio != null) {
            FactRow(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_sticky_note),
                label = stringResource(R.string.profile_bio),
                value = bio,
            )
            FactDivider()
        }
        // The birthday row is always shown and falls back to the "not set" text when no birthday
        // is stored.
        FactRow(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_cake),
            label = stringResource(R.string.profile_birthday),
            value = user.birthday?.let { birthdayLabel(it) } ?: stringResource(R.string.profile_not_set),
            trailing = when (days) {
                null -> null
                0 -> stringResource(R.string.profile_today)
                1 -> stringResource(R.string.profile_tomorrow)
                else -> stringResource(R.string.profile_in_days, days)
            },
        )
        // The divider is drawn before this row, so the card never ends with a divider when there
        // is no registration date.
        val createdAt = user.createdAt?.takeIf { it.isNotBlank() }
        if (createdAt != null) {
            FactDivider()
            FactRow(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_calendar_days),
                label = stringResource(R.string.profile_registered),
                value = dayLabel(createdAt),
            )
        }
    }
}

@Composable
private fun FactRow(
    icon: ImageVector,
    label: String,
    value: String,
    trailing: String? = null,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.mutedForeground,
        )
        // The weighted column takes the remaining width, which pushes the optional trailing text
        // to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = colors.mutedForeground, fontSize = 12.sp)
            Text(text = value, color = colors.foreground, fontSize = 15.sp)
        }
        if (trailing != null) {
            Text(text = trailing, color = colors.mutedForeground, fontSize = 13.sp)
        }
    }
}

@Composable
private fun FactDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(WelveTecThemeTokens.colors.hairline),
    )
}

@Composable
private fun BirthdayRow(person: User) {
    val colors = WelveTecThemeTokens.colors
    val days = daysUntilBirthday(person.birthday)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            person.id,
            person.bestName,
            avatarUrl = person.avatarUrl,
            size = 42.dp,
            profileColor = person.profileColor,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = person.bestName,
                color = colors.foreground,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = person.birthday?.let { birthdayLabel(it) } ?: "",
                color = colors.mutedForeground,
                fontSize = 13.sp,
            )
        }
        // A null days value gives an empty string instead of omitting the Text, so every row keeps
        // the same layout. Today is highlighted in the foreground colour and semibold weight.
        Text(
            text = when (days) {
                null -> ""
                0 -> stringResource(R.string.profile_today)
                1 -> stringResource(R.string.profile_tomorrow)
                else -> stringResource(R.string.profile_in_days, days)
            },
            color = if (days == 0) colors.foreground else colors.mutedForeground,
            fontSize = 13.sp,
            fontWeight = if (days == 0) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun presence(user: User): String {
    val seen = user.lastSeen
    // Online status wins even when a last-seen value exists. A null or blank last-seen value shows
    // the hidden text, not a formatted time.
    return when {
        user.isOnline -> stringResource(R.string.profile_online)
        seen.isNullOrBlank() -> stringResource(R.string.profile_last_seen_hidden)
        else -> stringResource(R.string.profile_last_seen, lastSeenLabel(seen))
    }
}

// Falls back to the raw date part when the value can't be parsed.
private fun birthdayLabel(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("d MMMM")) }
        .getOrDefault(iso.take(10))

/**
 * Unlike birthdayLabel, this parses a full instant and converts it to the device's zone, so the
 * shown day can differ from the UTC date. For example, 23:30 UTC on a month's last day shows as
 * the 1st of the next month in a UTC+3 zone.
 */
private fun dayLabel(iso: String): String =
    runCatching {
        // Instant.parse needs a time and an offset or a trailing Z, so a bare yyyy-MM-dd value
        // fails here and is shown through the take(10) fallback. Month names follow the JVM
        // default locale, because ofPattern is given no locale.
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMMM yyyy"))
    }.getOrElse { iso.take(10) }
