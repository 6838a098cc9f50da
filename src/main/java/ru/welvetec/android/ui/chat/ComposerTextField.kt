/*
 * A chat message input that keeps its own TextFieldValue, with text and selection, in step with an
 * outside StateFlow of text, and reports edits upward through onValueChange. On top of a
 * BasicTextField it adds two extras. A non-empty selection gets formatting actions in both the
 * text context menu and accessibility custom actions. A caret inside a mention token gets a list
 * of matching members, drawn below the field. The local fieldValue is the only source of
 * selection, and every path that edits the text writes fieldValue first and then calls
 * onValueChange. The mention insert paths check the token again before they change the text.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.flow.StateFlow

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

@Composable
fun ComposerTextField(
    text: StateFlow<String>,
    onValueChange: (String) -> Unit,
    onStickers: () -> Unit,
    modifier: Modifier = Modifier,
    pickerOpen: Boolean = false,
    inputFocus: FocusRequester? = null,
    onFocusInput: () -> Unit = {},
    mentionMembers: List<User> = emptyList(),
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    val context = LocalContext.current
    // Keyed on the flow instance, so passing a different StateFlow rebuilds the value with the
    // caret placed at the end of its current text.
    var fieldValue by remember(text) { mutableStateOf(TextFieldValue(text.value, TextRange(text.value.length))) }
    var focused by remember { mutableStateOf(false) }
    // A requester from the caller is attached to the field, so the caller can move focus into it.
    // Without one, a local requester is used and nothing outside can reach it.
    val focus = inputFocus ?: remember { FocusRequester() }
    // The value is replaced only when the emitted text differs. When the caller echoes back what
    // onValueChange just sent (typing "hi", then the flow emits "hi"), the user's caret and
    // selection stay where they are.
    LaunchedEffect(text) {
        text.collect { value ->
            if (fieldValue.text != value) fieldValue = TextFieldValue(value, TextRange(value.length))
        }
    }
    // Any failed condition gives null, and a null mention makes suggestions empty. A mention
    // therefore needs a collapsed caret, so it never appears at the same time as a selection.
    val mention = if (focused && !pickerOpen && fieldValue.selection.collapsed && mentionMembers.isNotEmpty()) {
        mentionTokenAt(fieldValue.text, fieldValue.selection.start)
    } else {
        null
    }
    // Filtering runs again only when the typed query or the member list changes, not on every
    // caret move inside the same token.
    val suggestions = remember(mention?.query, mentionMembers) {
        mention?.let { matchingMentionMembers(mentionMembers, it.query) }.orEmpty()
    }

    // Applies the formatting action to the current non-empty selection while the field is focused.
    fun applyFormat(action: FormattingAction): Boolean {
        val selection = fieldValue.selection
        // Returning false tells the accessibility framework the action was not performed. True is
        // returned even when the formatting leaves the text unchanged.
        if (!focused || pickerOpen || selection.collapsed) return false
        val edit = formatMessageSelection(fieldValue.text, selection.start, selection.end, action)
        val changed = edit.text != fieldValue.text
        // The selection becomes the range that formatMessageSelection returns, so a second action
        // can apply to the same span.
        fieldValue = TextFieldValue(edit.text, TextRange(edit.start, edit.end))
        // The caller is told only about text changes, not about selection-only updates.
        if (changed) onValueChange(edit.text)
        return true
    }

    // A selection gives one action for each formatting entry. Otherwise there is one insert action
    // for each suggestion, which is an empty list when no mention is active.
    val accessibilityActions = if (focused && !pickerOpen && !fieldValue.selection.collapsed) {
        FormattingAction.entries.map { action ->
            val actionLabel = stringResource(action.labelResource())
            CustomAccessibilityAction(actionLabel) {
                applyFormat(action)
            }
        }
    } else {
        suggestions.map { user ->
            val actionLabel = stringResource(R.string.chat_mention_insert, user.bestName)
            CustomAccessibilityAction(actionLabel) {
                // The token is read again when the action fires, because the text or caret may
                // have moved since the list was built. An insert for a token that no longer
                // matches is declined.
                val current = mentionTokenAt(fieldValue.text, fieldValue.selection.start)
                if (!fieldValue.selection.collapsed || current == null || current != mention)
                    return@CustomAccessibilityAction false
                // insertMention gives both the new text and the caret index to place after the
                // inserted username.
                val (nextText, cursor) = insertMention(fieldValue.text, current, user.username)
                fieldValue = TextFieldValue(nextText, TextRange(cursor))
                onValueChange(nextText)
                true
            }
        }
    }
    // BoxWithConstraints exposes maxWidth, which is passed to MentionSuggestions so the list can
    // be sized to the composer's width.
    BoxWithConstraints(modifier) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = spacing.inputHeight)
            .liquidGlass(ComposerFieldShape, 24.dp)
            .padding(start = spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).padding(vertical = 12.dp), contentAlignment = Alignment.TopStart) {
            // Selection-only changes update fieldValue without calling onValueChange. That is why
            // the mention and formatting state can react to caret moves.
            BasicTextField(
                value = fieldValue,
                onValueChange = { updated ->
                    val changed = updated.text != fieldValue.text
                    fieldValue = updated
                    if (changed) onValueChange(updated.text)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("composer-input")
                    .focusRequester(focus)
                    .onFocusChanged {
                        // This flag gates mention lookup, formatting in applyFormat, the context
                        // menu items and the accessibility actions.
                        focused = it.isFocused
                        if (it.isFocused) onFocusInput()
                    }
                    // Расширяем штатное контекстное меню Android без потери Cut/Copy/Paste/Select All.
                    .appendTextContextMenuComponents {
                        // These are the same conditions applyFormat checks, so every added item
                        // can act. The separator keeps the formatting items apart from the
                        // standard entries.
                        if (focused && !pickerOpen && !fieldValue.selection.collapsed) {
                            separator()
                            FormattingAction.entries.forEach { action ->
                                item(
                                    key = action,
                                    label = context.getString(action.labelResource()),
                                    leadingIcon = action.iconResource(),
                                ) {
                                    applyFormat(action)
                                    // The menu is closed after the action so the next menu is
                                    // built against the updated selection.
                                    close()
                                }
                            }
                        }
                    }
                    .then(
                        if (accessibilityActions.isEmpty()) Modifier
                        else Modifier.semantics {
                            // Set only when at least one action exists; the plain Modifier branch
                            // adds no semantics.
                            customActions = accessibilityActions
                        },
                    ),
                textStyle = LocalTextStyle.current.copy(color = colors.foreground, fontSize = 16.sp),
                maxLines = 5,
                cursorBrush = SolidColor(colors.brand),
            )
            // The placeholder is drawn inside the same TopStart Box, so it overlays the empty
            // field and disappears at the first character.
            if (fieldValue.text.isEmpty()) {
                Text(
                    stringResource(R.string.chat_input),
                    color = colors.mutedForeground,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The same callback serves both states. Only the icon, its description and its tint switch
        // between sticker and keyboard while the picker is open.
        IconButton(onStickers, Modifier.size(spacing.iconButton)) {
            Icon(
                ImageVector.vectorResource(if (pickerOpen) R.drawable.ic_mw_keyboard else R.drawable.ic_mw_sticker),
                contentDescription = stringResource(
                    if (pickerOpen) R.string.chat_keyboard else R.string.chat_stickers,
                ),
                Modifier.size(22.dp),
                tint = if (pickerOpen) colors.foreground else colors.mutedForeground,
            )
        }
    }
    // The suggestions are placed after the Row inside BoxWithConstraints, and appear only when a
    // token is active and at least one member matches.
    if (mention != null && suggestions.isNotEmpty()) {
        MentionSuggestions(suggestions, maxWidth) { user ->
            val current = mentionTokenAt(fieldValue.text, fieldValue.selection.start)
            // The same staleness check as the accessibility insert action: a click that lands
            // after the caret left the token is ignored.
            if (!fieldValue.selection.collapsed || current == null || current != mention) {
                return@MentionSuggestions
            }
            val (nextText, cursor) = insertMention(fieldValue.text, current, user.username)
            fieldValue = TextFieldValue(nextText, TextRange(cursor))
            onValueChange(nextText)
        }
    }
    }
}

private val ComposerFieldShape = RoundedCornerShape(24.dp)
/**
 * Gives the string resource used both as the context menu label and as the accessibility action
 * label. Because the when is an expression over the enum, adding a FormattingAction entry requires
 * a branch here.
 */
private fun FormattingAction.labelResource(): Int =
    when (this) {
        FormattingAction.Bold -> R.string.format_bold
        FormattingAction.Italic -> R.string.format_italic
        FormattingAction.Strike -> R.string.format_strike
        FormattingAction.Code -> R.string.format_code
        FormattingAction.CodeBlock -> R.string.format_code_block
        FormattingAction.Spoiler -> R.string.format_spoiler
        FormattingAction.Link -> R.string.format_link
        FormattingAction.Heading1 -> R.string.format_heading_large
        FormattingAction.Heading2 -> R.string.format_heading
        FormattingAction.Quote -> R.string.format_quote
        FormattingAction.Bullet -> R.string.format_bullet
        FormattingAction.Ordered -> R.string.format_ordered
        FormattingAction.Clear -> R.string.format_clear
    }

/**
 * Icons are used only by the context menu items; the accessibility actions carry labels alone.
 */
private fun FormattingAction.iconResource(): Int =
    when (this) {
        FormattingAction.Bold -> R.drawable.ic_mw_bold
        FormattingAction.Italic -> R.drawable.ic_mw_italic
        FormattingAction.Strike -> R.drawable.ic_mw_strikethrough
        FormattingAction.Code -> R.drawable.ic_mw_code2
        FormattingAction.CodeBlock -> R.drawable.ic_mw_code_block
        FormattingAction.Spoiler -> R.drawable.ic_mw_spoiler
        FormattingAction.Link -> R.drawable.ic_mw_link2
        FormattingAction.Heading1 -> R.drawable.ic_mw_heading1
        FormattingAction.Heading2 -> R.drawable.ic_mw_heading2
        FormattingAction.Quote -> R.drawable.ic_mw_quote
        FormattingAction.Bullet -> R.drawable.ic_mw_list
        FormattingAction.Ordered -> R.drawable.ic_mw_list_ordered
        FormattingAction.Clear -> R.drawable.ic_mw_remove_formatting
    }
