/*
 * Draws the notes toolbar and the tag chip row straight from the arguments. Nothing is remembered
 * here except the chip row's scroll position, and every tap goes out through a callback. The query
 * string does two jobs: it fills the search field and it decides which tag chip is highlighted. A
 * chip tap writes through the same onQueryChange that the field uses, so the caller must pass the
 * new query back in as value before either the field or the chips change.
 */
package ru.welvetec.android.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * The notes toolbar: the search field, the sort button (a tap moves to the next order), the grid or
 * list switch (its icon shows the layout a tap switches to) and the new-note button. Under it, one
 * chip per tag with its count; a tap searches for that tag, a tap on the searched tag clears it.
 */
@Composable
fun NotesSearchBar(
    mode: NoteSort,
    value: String,
    tagCounts: Map<String, Int>,
    grid: Boolean,
    onQueryChange: (String) -> Unit,
    onModeChange: () -> Unit,
    onToggleGrid: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the field whatever width is left after the three buttons and their
            // spacers are measured, so on narrow screens the field shrinks and the buttons keep
            // their size.
            GlassField(
                value = value,
                onValueChange = onQueryChange,
                placeholder = stringResource(R.string.notes_search),
                modifier = Modifier.weight(1f),
                leading = {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_mw_search),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.mutedForeground,
                    )
                },
            )
            // The sort button after this spacer gets the brand tint for every order except
            // NoteSort.Updated, so a coloured icon means the list is sorted some other way; for
            // Updated the tint passed is null.
            Spacer(Modifier.width(8.dp))
            // The current order is part of the label, so it is announced with the button.
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_up_down),
                contentDescription = stringResource(R.string.notes_sort) + ": " + mode.name,
                onClick = onModeChange,
                tint = if (mode != NoteSort.Updated) colors.brand else null,
            )
            Spacer(Modifier.width(6.dp))
            // Only the icon follows grid; the spoken label is the same string in both layouts.
            GlassIconButton(
                icon = ImageVector.vectorResource(if (grid) R.drawable.ic_mw_list else R.drawable.ic_mw_layout_grid),
                contentDescription = stringResource(R.string.notes_layout),
                onClick = onToggleGrid,
            )
            Spacer(Modifier.width(6.dp))
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_plus),
                contentDescription = stringResource(R.string.notes_new),
                onClick = onAdd,
                prominent = true,
            )
        }
        // With no tags the chip row is not composed at all, so the column holds only the toolbar
        // and no 8.dp gap is added beneath it.
        if (tagCounts.isNotEmpty()) {
            // Horizontal scrolling keeps every chip on one line however many tags there are, and
            // fillMaxWidth makes the full bar width the scroll viewport.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips come in the map's iteration order, so any ordering is up to the caller.
                // The match trims the query and ignores case. A query of " Work " highlights the
                // chip for tag "work", and tapping that chip sends "" to clear the search. Tapping
                // another chip sends its bare tag and replaces whatever was typed.
                tagCounts.forEach { (tag, count) ->
                    val active = value.trim().equals(tag, ignoreCase = true)
                    // A tag "work" with count 3 reads "#work 3". Clip comes before background so
                    // the fill is a pill, and padding comes after clickable so the touch area
                    // covers the whole padded pill.
                    Text(
                        "#$tag $count",
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (active) colors.brand else colors.muted)
                            .clickable { onQueryChange(if (active) "" else tag) }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (active) colors.brandForeground else colors.mutedForeground,
                        fontSize = 12.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
