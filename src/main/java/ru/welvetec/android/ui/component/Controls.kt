/*
 * Reusable Compose controls: two buttons, a free-form glass text field, a list search field and an
 * uppercase section header, all coloured from the shared theme tokens. Each clickable control owns
 * a remembered MutableInteractionSource with indication turned off, so its only press feedback is
 * what it draws itself: a scale animation that runs only when motion is enabled, a translucent
 * foreground wash, or the accent border. PrimaryButton and a prominent GlassIconButton share
 * accentButtonBorder for that border. The fields keep a local focus flag to switch their border
 * colour and width. ListSearchField reuses GlassIconButton as its clear action.
 */
package ru.welvetec.android.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled

/**
 * Filled call-to-action button. When disabled, it switches to the muted fill and disabledContent
 * text, drops the accent border and ignores clicks.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The same remembered source feeds both clickable and collectIsPressedAsState, so pressed
    // mirrors real touches. Because indication is null, the scale and border changes below are the
    // only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val motionEnabled = LocalMotionEnabled.current
    // The target is 0.98 only while motion is enabled, the button is enabled and it is pressed.
    // For example, a 200dp-wide button draws at 196dp while held. With motion off, snap() jumps
    // straight to the target, and the target stays at 1 anyway.
    val scale by animateFloatAsState(
        targetValue = if (motionEnabled && enabled && pressed) 0.98f else 1f,
        animationSpec = if (motionEnabled) WelveTecMotion.quick() else snap(),
        label = "primary-button-scale",
    )
    val colors = WelveTecThemeTokens.colors
    val shape = WelveTecShapes.surface
    // scale comes first, so the clip, fill, border and padding all shrink together. It is a
    // draw-time transform, so layout size and neighbours never move. clip precedes background so
    // the fill follows the shape. padding comes last, which keeps it inside the clickable area.
    Box(
        modifier = modifier
            .scale(scale)
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (enabled) colors.brand else colors.muted)
            .then(if (enabled) Modifier.accentButtonBorder(colors, shape, pressed) else Modifier)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 22.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) colors.brandForeground else colors.disabledContent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Low-emphasis text button. It has no enabled flag, so it is always clickable. Pressing paints an
 * 8% foreground wash instead of scaling.
 */
@Composable
fun QuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val colors = WelveTecThemeTokens.colors
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(WelveTecShapes.surface)
            .background(if (pressed) colors.foreground.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Text input on a blurred glass surface, with optional leading and trailing slots. The caller owns
 * value and must write back what onValueChange reports.
 */
@Composable
fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    // The flag is set from hasFocus on the Row. hasFocus is true when any child, here the inner
    // BasicTextField, holds focus. Focus widens the border from 1dp to 2dp and switches it to the
    // brand colour. The border is drawn rather than laid out, so the text does not shift.
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .heightIn(min = spacing.inputHeight)
            .liquidGlass(WelveTecShapes.surface, blurRadius = 24.dp)
            .onFocusChanged { isFocused = it.hasFocus }
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) colors.brand else colors.border,
                shape = WelveTecShapes.surface,
            )
            .padding(horizontal = spacing.lg, vertical = spacing.md),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // spacedBy puts 10dp only between children that are actually emitted, so a null slot
        // leaves no gap.
        leading?.invoke()
        Box(
            modifier = Modifier.weight(1f),
        ) {
            // The field takes the weighted Box so it fills whatever width the slots leave.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = singleLine,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                textStyle = LocalTextStyle.current.copy(color = colors.foreground, fontSize = 16.sp),
                cursorBrush = SolidColor(colors.brand),
            )
            // The placeholder shows only while value is empty. It uses the same 16sp size as the
            // typed text, so the two line up at the same start position.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.mutedForeground,
                    fontSize = 16.sp,
                )
            }
        }
        trailing?.invoke()
    }
}

/**
 * Single-line search input whose container, icon and clear button are drawn in decorationBox
 * around the editable text. The keyboard shows a Search action.
 */
@Composable
fun ListSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.Unspecified,
    showClearAction: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    val valueStyle = MaterialTheme.typography.bodyMedium
    val shape = WelveTecShapes.surface
    // Color.Unspecified marks "use the default". The default blends 6.5% of foreground into
    // background, so a white background with black foreground gives a light grey at 93.5% white.
    val resolvedContainerColor = if (containerColor == Color.Unspecified) {
        lerp(colors.background, colors.foreground, 0.065f)
    } else {
        containerColor
    }
    // The modifier sits on the BasicTextField itself, so isFocused, not hasFocus, is the flag that
    // matters here. Focus adds a 1dp brandContent border.
    var isFocused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { isFocused = it.isFocused },
        textStyle = valueStyle.copy(color = colors.foreground),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        cursorBrush = SolidColor(colors.brandContent),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(resolvedContainerColor, shape)
                    .then(
                        if (isFocused) {
                            Modifier.border(
                                width = 1.dp,
                                color = colors.brandContent,
                                shape = shape,
                            )
                        } else {
                            Modifier
                        },
                    )
                    .padding(
                        start = 14.dp,
                        end = if (showClearAction && value.isNotEmpty()) 2.dp else 14.dp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null, so accessibility services treat the magnifier as
                // decoration.
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mw_search),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = colors.mutedForeground,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 8.dp),
                ) {
                    // The placeholder is emitted before innerTextField, so the field and cursor
                    // draw on top of it within the same Box.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colors.mutedForeground,
                            style = valueStyle,
                        )
                    }
                    innerTextField()
                }
                // Clearing only reports an empty string through onValueChange. The text empties,
                // and the button disappears, only after the caller updates value.
                if (showClearAction && value.isNotEmpty()) {
                    GlassIconButton(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
                        contentDescription = stringResource(R.string.chat_search_clear),
                        onClick = { onValueChange("") },
                        tint = colors.mutedForeground,
                        iconSize = 16.dp,
                    )
                }
            }
        },
    )
}

/**
 * Circular icon button sized by spacing.iconButton. In prominent mode it is filled with the brand
 * colour and gets the accent border; otherwise it is transparent with a press wash.
 */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    enabled: Boolean = true,
    prominent: Boolean = false,
    iconSize: Dp = 20.dp,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val motionEnabled = LocalMotionEnabled.current
    // It shrinks to 95% while pressed, under the same motion and enabled gating as PrimaryButton.
    val scale by animateFloatAsState(
        targetValue = if (motionEnabled && enabled && pressed) 0.95f else 1f,
        animationSpec = if (motionEnabled) WelveTecMotion.quick() else snap(),
        label = "icon-button-scale",
    )
    val colors = WelveTecThemeTokens.colors
    Box(
        modifier = modifier
            .scale(scale)
            .size(WelveTecThemeTokens.spacing.iconButton)
            .clip(CircleShape)
            .background(
                when {
                    // Branch order matters: prominent wins first, so a disabled prominent button
                    // stays muted and never shows the press wash.
                    prominent && enabled -> colors.brand
                    prominent -> colors.muted
                    // A non-prominent button is transparent except while enabled and held.
                    enabled && pressed -> colors.foreground.copy(alpha = 0.08f)
                    else -> Color.Transparent
                },
            )
            .then(if (prominent && enabled) Modifier.accentButtonBorder(colors, CircleShape, pressed) else Modifier)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = when {
                // Tint precedence: disabled overrides the caller's tint, prominent forces
                // brandForeground, and only then does tint apply, falling back to foreground.
                !enabled -> colors.disabledContent
                prominent -> colors.brandForeground
                else -> tint ?: colors.foreground
            },
        )
    }
}

/**
 * It is applied after background, so the border draws over the fill. If the theme defines a
 * non-transparent brandOutline, a 1dp border is always shown and swaps to brandContent while
 * pressed. Otherwise a 45% brandForeground border appears only while pressed, and at rest the
 * modifier is returned unchanged.
 */
private fun Modifier.accentButtonBorder(
    colors: WelveTecColors,
    shape: Shape,
    pressed: Boolean,
): Modifier = when {
    colors.brandOutline != Color.Transparent -> border(
        width = 1.dp,
        color = if (pressed) colors.brandContent else colors.brandOutline,
        shape = shape,
    )
    pressed -> border(
        width = 1.dp,
        color = colors.brandForeground.copy(alpha = 0.45f),
        shape = shape,
    )
    else -> this
}

/**
 * The default colour is read from the theme tokens at each call, at 75% of mutedForeground's
 * alpha.
 */
@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = WelveTecThemeTokens.colors.mutedForeground.copy(alpha = 0.75f),
) {
    // Kotlin's uppercase() uses Locale.ROOT, so the casing does not depend on the device language.
    // The padding follows the caller's modifier, so it sits inside any size or background the
    // caller sets.
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(horizontal = WelveTecThemeTokens.spacing.lg, vertical = WelveTecThemeTokens.spacing.sm),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.3.sp,
    )
}
