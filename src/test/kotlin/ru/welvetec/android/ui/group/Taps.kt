package ru.welvetec.android.ui.group

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import ru.welvetec.android.AppTest
import ru.welvetec.core.designsystem.theme.contrast

/* Taps on the app's screens shared by the group and profile job tests. */

internal fun AppTest.nodes(matcher: SemanticsMatcher) = compose.onAllNodes(matcher)

/** Waits for [matcher] to match; when it never does, prints what the screen holds. */
internal fun AppTest.await(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) = try {
    waitUntil(timeoutMillis) { nodes(matcher).fetchSemanticsNodes().isNotEmpty() }
} catch (e: IllegalStateException) {
    nodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(nodes(isRoot())[it].printToString()) }
    throw AssertionError("not shown: ${matcher.description}", e)
}

internal fun AppTest.count(text: String) = nodes(hasText(text)).fetchSemanticsNodes().size

/** Waits until some text on screen contains [text] (any case). */
internal fun AppTest.see(text: String, substring: Boolean = true) = await(hasText(text, substring, ignoreCase = true))

/** Waits for a node with [text] (clickable unless [click] is false) and taps it. */
internal fun AppTest.tap(text: String, click: Boolean = true, last: Boolean = false, substring: Boolean = false) {
    val matcher = if (click) hasText(text, substring) and hasClickAction() else hasText(text, substring)
    await(matcher)
    if (!click) return
    val all = nodes(matcher)
    (if (last) all[all.fetchSemanticsNodes().size - 1] else all[0]).performClick()
    settle()
}

/** The contrast ratio of the first text matching [matcher], in the colour it is laid out in, on [background]. */
internal fun AppTest.textContrast(matcher: SemanticsMatcher, background: Color): Float {
    val layouts = mutableListOf<TextLayoutResult>()
    compose.onAllNodes(matcher and SemanticsMatcher.keyIsDefined(SemanticsActions.GetTextLayoutResult), useUnmergedTree = true)[0]
        .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
    return contrast(layouts.single().layoutInput.style.color, background)
}

internal fun AppTest.tapDescribed(description: String) {
    await(hasContentDescription(description))
    nodes(hasContentDescription(description))[0].performClick()
    settle()
}

/** The first text field whose placeholder reads [placeholder]. */
internal fun AppTest.field(placeholder: String) = (hasSetTextAction() and hasAnySibling(hasText(placeholder))).let { matcher ->
    await(matcher)
    nodes(matcher)[0]
}

/** Opens the actions of the member row showing [name] on the group screen. */
internal fun AppTest.memberActions(name: String) {
    val matcher = hasContentDescription("Member actions") and hasAnyAncestor(hasText(name))
    await(matcher)
    nodes(matcher)[0].performClick()
    settle()
}

/** From the chat list: opens the group's chat, then the group's screen from the chat's header. */
internal fun AppTest.openGroupScreen(name: String) {
    tap(name)
    val header = hasText(name) and hasClickAction()
    try {
        waitUntil(30_000) {
            nodes(hasText("Overview")).fetchSemanticsNodes().isNotEmpty() || run {
                if (nodes(header).fetchSemanticsNodes().isNotEmpty()) nodes(header)[0].performClick()
                settle(2)
                false
            }
        }
    } catch (e: IllegalStateException) {
        await(hasText("Overview"), 1)
    }
}
