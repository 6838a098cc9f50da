/*
 * Renders a message's emoji reactions as a wrapping row of capsule chips, one per emoji, each with
 * up to four overlapping reactor avatars and a spoken summary. MessageReactions first folds the
 * raw reaction list into an emoji-to-reactors map. When motion is off, it draws that map directly.
 * Otherwise it keeps a remembered list of ReactionPresence entries that outlives the map, so a
 * chip whose emoji vanished stays on screen until its exit animation settles and is only then
 * dropped. ReactionStrip holds the shared row layout, and ReactionChip draws one capsule,
 * animating its selected look when the current user is among the reactors.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Reaction
import ru.welvetec.core.model.User

/**
 * Maximum number of reactor avatars stacked inside one chip.
 */
private const val VisibleReactors: Int = 4

/**
 * Chip appearance: a short fade plus a springy scale-up.
 */
private val ReactionEnter =
    fadeIn(
        animationSpec = tween(110),
        initialAlpha = 0f,
    ) +
        scaleIn(
            animationSpec =
                spring(
                    dampingRatio = 0.68f,
                    stiffness = 520f,
                ),
            initialScale = 0.72f,
        )

/**
 * Chip disappearance: both the fade and the shrink to 0.84 last 120 ms, so they finish together
 * and the chip is fully gone once the transition reports idle.
 */
private val ReactionExit =
    fadeOut(
        animationSpec = tween(120),
        targetAlpha = 0f,
    ) +
        scaleOut(
            animationSpec =
                tween(
                    durationMillis = 120,
                ),
            targetScale = 0.84f,
        )

/**
 * Tapping a chip calls onReact with that chip's emoji; with enabled false the chips still show but
 * do not respond to taps.
 */
@Composable
fun MessageReactions(
    messageId: String,
    reactions: List<Reaction>,
    selfId: String,
    reactionUsers: List<User>,
    onReact: (emoji: String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the reactions list instance changes, and is used as the key of the
    // reconciling effect below.
    val grouped =
        remember(reactions) {
            if (reactions.isEmpty()) {
                emptyMap()
            } else {
                // A repeated emoji and user pair counts once, and groupBy keeps the order in which
                // emojis first appear. For example, [A by u1, B by u2, A by u1, A by u3] becomes
                // {A: [u1, u3], B: [u2]}, so chip order follows the first reaction of each emoji.
                reactions
                    .distinctBy { it.emoji to it.userId }
                    .groupBy { it.emoji }
            }
        }

    // Reduced-motion path: there is no presence list here, so a removed emoji's chip disappears on
    // the next composition with no exit phase.
    if (!LocalMotionEnabled.current) {
        if (grouped.isEmpty()) return
        // Lookup of users by id; if two users share an id, associateBy keeps the later one.
        val users = remember(reactionUsers) { reactionUsers.associateBy { it.id } }
        ReactionStrip(messageId, modifier) {
            grouped.forEach { (emoji, reactors) ->
                key(emoji) {
                    ReactionChip(
                        messageId = messageId,
                        emoji = emoji,
                        people = reactors,
                        selfId = selfId,
                        users = users,
                        onReact = onReact,
                        enabled = enabled,
                    )
                }
            }
        }
        return
    }

    // Chips currently shown. A removed chip leaves the list only once its
    // exit animation has settled.
    val chips = remember(messageId) {
        // Chips present at first composition are created with true, and chips added later by the
        // effect are created with false.
        mutableStateListOf<ReactionPresence>().apply {
            grouped.forEach { (emoji, reactors) ->
                add(ReactionPresence(emoji, reactors, true))
            }
        }
    }
    // Hide the whole strip only once nothing is left to animate out.
    if (grouped.isEmpty() && chips.isEmpty()) return

    // Reconcile [grouped] into [chips]; removal happens below once the exit settles.
    LaunchedEffect(messageId, grouped) {
        // The snapshot is taken before anything is appended, and the map keys are unique, so each
        // new emoji is added exactly once. An emoji whose chip is still fading out is found here
        // and gets its target flipped back to visible instead of a second chip.
        val byEmoji = chips.associateBy { it.emoji }
        chips.forEach { presence ->
            val reactors = grouped[presence.emoji]
            // People are only replaced while the emoji is still reacted, so an exiting chip keeps
            // showing its last reactors while it fades.
            if (reactors != null) presence.people = reactors
            // Setting the target to false is what starts the exit animation; the chip itself stays
            // in the list.
            presence.visibility.targetState = reactors != null
        }
        grouped.forEach { (emoji, reactors) ->
            if (emoji !in byEmoji) chips.add(ReactionPresence(emoji, reactors, false))
        }
    }

    val users = remember(reactionUsers) { reactionUsers.associateBy { it.id } }

    ReactionStrip(messageId, modifier) {
        chips.forEach { presence ->
            key(presence.emoji) {
                // False for a chip that is exiting, which both starts the removal wait and
                // disables clicks.
                val stillReacted = presence.emoji in grouped
                if (!stillReacted) {
                    // Keyed on the presence object. If the emoji comes back before the exit ends,
                    // this block leaves composition and the wait is cancelled, so the chip is not
                    // removed.
                    LaunchedEffect(presence) {
                        // The flow re-reads the transition state on every snapshot change, and
                        // first suspends until the exit has fully settled with a hidden target.
                        snapshotFlow {
                            presence.visibility.isIdle && !presence.visibility.targetState
                        }.first { it }
                        // Removing the entry drops its key block on the next composition. Once
                        // both the list and the map are empty, the whole strip returns early.
                        chips.remove(presence)
                    }
                }
                AnimatedVisibility(
                    visibleState = presence.visibility,
                    enter = ReactionEnter,
                    exit = ReactionExit,
                ) {
                    ReactionChip(
                        messageId = messageId,
                        emoji = presence.emoji,
                        people = presence.people,
                        selfId = selfId,
                        users = users,
                        onReact = onReact,
                        // A chip that is no longer reacted (exiting) is not clickable.
                        enabled = enabled && stillReacted,
                    )
                }
            }
        }
    }
}

/**
 * Shared flow row of the animated and reduced-motion paths: top spacing, test
 * tag and a small gap between capsules.
 */
@Composable
private fun ReactionStrip(
    messageId: String,
    modifier: Modifier,
    content: @Composable FlowRowScope.() -> Unit,
) {
    FlowRow(
        modifier = modifier.padding(top = 2.dp).testTag("message-reactions-$messageId"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/**
 * Draws one emoji capsule: the selected state, the avatar stack, the optional count and the spoken
 * description all come from people, and tapping reports the emoji through onReact.
 */
@Composable
private fun ReactionChip(
    messageId: String,
    emoji: String,
    people: List<Reaction>,
    selfId: String,
    users: Map<String, User>,
    onReact: (emoji: String) -> Unit,
    enabled: Boolean,
) {
    val t = WelveTecThemeTokens.colors
    val motion = LocalMotionEnabled.current
    // A blank selfId never counts as selected, even if a reaction carries a blank userId.
    val selected = selfId.isNotBlank() && people.any { it.userId == selfId }
    val visibleReactors = remember(people) { people.take(VisibleReactors) }
    val youLabel = stringResource(R.string.reaction_you)
    val unknownLabel = stringResource(R.string.chat_unknown_sender)
    // Names follow the order of people, so index i here matches visibleReactors[i], which is a
    // prefix of the same list. A blank best name falls back to the "you" label for the current
    // user and to the unknown-sender label for anyone else.
    val reactorNames = remember(people, users, selfId, youLabel, unknownLabel) {
        people.map { reaction ->
            users[reaction.userId]?.bestName
                ?.takeIf { it.isNotBlank() }
                ?: if (selfId.isNotBlank() && reaction.userId == selfId) {
                    youLabel
                } else {
                    unknownLabel
                }
        }
    }
    // The announcement carries the emoji, the total reactor count, every reactor name and whether
    // a tap would add or remove the reaction.
    val contentDescription =
        stringResource(
            R.string.reaction_description,
            emoji,
            people.size,
            reactorNames.joinToString(", "),
            stringResource(
                if (selected) R.string.reaction_remove else R.string.reaction_add,
            ),
        )
    // With motion off, snap jumps straight to the target colour instead of fading over 150 ms.
    val fillColor by animateColorAsState(
        targetValue = if (selected) t.brandContainer else t.card,
        animationSpec = if (motion) tween(150) else snap(),
        label = "reactionFill",
    )
    val borderColor by animateColorAsState(
        targetValue =
            if (selected) {
                t.brandContent.copy(alpha = 0.52f)
            } else {
                t.border
            },
        animationSpec = if (motion) tween(150) else snap(),
        label = "reactionOutline",
    )
    // A selected chip's emoji grows by 9 percent with a slight spring overshoot.
    val emojiScale by animateFloatAsState(
        targetValue = if (selected) 1.09f else 1f,
        animationSpec =
            if (motion) {
                spring(
                    dampingRatio = 0.62f,
                    stiffness = 500f,
                )
            } else {
                snap()
            },
        label = "reactionEmoji",
    )
    val isDark = t.isDark
    val chipTint =
        remember(fillColor, isDark) {
            // The top of the gradient moves fillColor toward white by this fraction: 46 percent on
            // a light theme and only 5.5 percent on a dark one, where a strong lift would glare.
            val lift = if (t.isDark) 0.055f else 0.46f
            Brush.verticalGradient(
                listOf(
                    lerp(fillColor, Color.White, lift),
                    fillColor,
                ),
            )
        }
    // Remembered so the click lambda keeps the same identity across recompositions unless the
    // emoji or callback changes.
    val onClick = remember(emoji, onReact) { { onReact(emoji) } }
    // The outer box guarantees a 48 dp tall touch target, while the visible capsule inside is only
    // 32 dp.
    Box(
        modifier =
            Modifier
                .clip(CircleShape)
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = false) {
                    // Only this node carries the description; the avatars below clear their own
                    // semantics so they are not announced separately.
                    this.contentDescription = contentDescription
                }
                .testTag("reaction-chip-$messageId-$emoji")
                .heightIn(min = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(chipTint)
                    .border(1.dp, borderColor, CircleShape)
                    .heightIn(min = 32.dp)
                    .padding(start = 9.dp, end = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The scale is applied in the graphics layer, so the enlarged emoji draws over its
            // neighbours without changing layout.
            Text(
                text = emoji,
                modifier =
                    Modifier.graphicsLayer {
                        scaleX = emojiScale
                        scaleY = emojiScale
                    },
                fontSize = 16.sp,
            )
            // Avatars overlap: each one is shifted 13dp from the previous.
            Box(
                modifier = Modifier
                    .width(((visibleReactors.size - 1) * 13 + 18).dp)
                    .height(18.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each avatar is offset by index times 13 dp inside a box of width (n − 1) × 13 +
                // 18 dp. For example, four avatars need 3 × 13 + 18 = 57 dp, and one needs 18 dp.
                visibleReactors.forEachIndexed { index, reaction ->
                    key(reaction.userId) {
                        val user = users[reaction.userId]
                        val name = reactorNames[index]
                        Avatar(
                            seed = reaction.userId,
                            name = name,
                            avatarUrl = user?.avatarUrl,
                            profileColor = user?.profileColor,
                            size = 18.dp,
                            modifier = Modifier
                                .offset(x = (index * 13).dp)
                                .clip(CircleShape)
                                .border(1.dp, fillColor, CircleShape)
                                .clearAndSetSemantics {
                                    testTag = "reaction-avatar-$messageId-$emoji-${reaction.userId}"
                                },
                        )
                    }
                }
            }
            // The count appears only beyond four reactors and shows the total, not the hidden
            // remainder. For example, 6 reactors show 4 avatars and "6".
            if (people.size > VisibleReactors) {
                Text(
                    text = people.size.toString(),
                    modifier = Modifier.testTag("reaction-count-$messageId-$emoji"),
                    color = if (selected) t.brandContent else t.mutedForeground,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
