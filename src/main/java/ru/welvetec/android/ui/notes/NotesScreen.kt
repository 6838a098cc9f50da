/*
 * Shows the signed-in account's notes as a list or grid of cards, with a full-screen editor that
 * opens over the list. NotesScreen reads a single state object from NotesViewModel and sends
 * search, sort, layout, pin and checkbox actions back to it. One local `editing` draft decides
 * whether the editor is shown and what it starts with. NoteEditor keeps its own copy of the body
 * and metadata, sends them through suspend callbacks that report success, and closes only when a
 * callback returns true.
 */
package ru.welvetec.android.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.android.ui.component.QuietButton
import ru.welvetec.android.ui.component.SectionHeader
import ru.welvetec.core.designsystem.component.GlassCard
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Grid or list of note cards; tapping a card opens the full-screen [NoteEditor]
 * overlay on top of this screen, so the list stays mounted underneath.
 */
@Composable
fun NotesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    tabs: (@Composable () -> Unit)? = null,
    viewModel: NotesViewModel = hiltViewModel(key = "notes-${LocalAccountScope.current}"),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // list does not recompose in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val c = WelveTecThemeTokens.colors
    val s = WelveTecThemeTokens.spacing
    // Null means the editor is hidden. A non-null draft is the single switch for the overlay
    // below, and holds either an existing note or a blank or template-based new one.
    var editing by remember { mutableStateOf<NoteDraft?>(null) }

    Box(modifier = modifier.fillMaxSize()) {
        // Header card on top, the content below it; the editor overlays both.
        Column(modifier = Modifier.fillMaxSize()) {
            GlassCard(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = islandTopPadding()),
                shape = WelveTecShapes.surface,
            ) {
                // When a tabs slot is supplied it takes the place of the back-arrow row, so this
                // screen has no back button of its own in that case.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (tabs != null) {
                        tabs()
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GlassIconButton(icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left), contentDescription = stringResource(R.string.back), onClick = onBack)
                        }
                    }
                    // Every search-bar control only forwards to the view model, apart from add,
                    // which opens the editor on an empty draft with no backing note.
                    NotesSearchBar(
                        mode = state.sort, value = state.query, tagCounts = state.tagCounts,
                        grid = state.grid, onQueryChange = viewModel::setQuery, onModeChange = viewModel::cycleSort,
                        onToggleGrid = viewModel::toggleLayout, onAdd = { editing = NoteDraft(null, "", NoteMeta()) },
                    )
                }
            }
            when {
                // The branches are checked in order. The offline message appears only when no data
                // has ever been ready. The progress bar appears only while loading with no notes,
                // so a reload that already has notes keeps the grid on screen.
                !state.ready && state.offline -> Column(
                    modifier = Modifier.fillMaxWidth().padding(s.lg), horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.favourites_chat_unavailable), color = c.mutedForeground)
                    TextButton(onClick = viewModel::load) { Text(stringResource(R.string.retry)) }
                }

                state.loading && state.notes.isEmpty() ->
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(s.lg))

                // A template starts a new draft (note is null) with the template's text and
                // colour, so saving it creates a note rather than updating one.
                state.notes.isEmpty() -> EmptyNotes(onTemplate = { editing = NoteDraft(null, it.text, NoteMeta(it.color)) })
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(if (state.grid) 2 else 1),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(s.lg),
                    verticalArrangement = Arrangement.spacedBy(s.md),
                    horizontalArrangement = Arrangement.spacedBy(s.md),
                ) {
                    // Keying items by messageId keeps each card's composition tied to its note
                    // when sorting or filtering reorders the list.
                    items(state.notes, key = { it.messageId }) { note ->
                        NoteCard(
                            note = note,
                            onOpen = { editing = NoteDraft(note, note.body, note.meta) },
                            onTogglePinned = { viewModel.togglePinned(note) },
                            onToggleLine = { viewModel.toggleCheck(note, it) },
                        )
                    }
                }
            }
        }
        // It is drawn after the Column in the same Box, so it sits above the header and list. The
        // list stays composed, so its scroll position survives opening and closing the editor.
        editing?.let { draft ->
            NoteEditor(
                draft = draft,
                onDismiss = { editing = null },
                onSave = { body, meta -> if (draft.note == null) if (body.isBlank()) true else viewModel.create(body, meta) else viewModel.save(draft.note, body, meta) },
                onDelete = { draft.note?.let { viewModel.delete(it) } ?: false },
            )
        }
    }
}

@Composable
private fun EmptyNotes(onTemplate: (NoteTemplate) -> Unit) {
    val s = WelveTecThemeTokens.spacing
    Column(modifier = Modifier.padding(s.lg)) {
        SectionHeader(stringResource(R.string.notes_templates))
        Spacer(Modifier.height(s.md))
        // One full-width button per template, in list order. Tapping one hands the whole template
        // back, so the caller can read both its text and its colour.
        for (t in NoteTemplates) {
            QuietButton(stringResource(t.labelRes), onClick = { onTemplate(t) }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(s.sm))
        }
    }
}

/**
 * Each entry has an id, a label resource, a colour, and a markdown starter body. Checklist
 * starters end in an empty "- [ ] " item so the user can type straight into it.
 */
private val NoteTemplates = listOf(
    NoteTemplate("shopping", R.string.notes_tpl_shopping, NoteColor.Green, "# Покупки\n- [ ] Молоко\n- [ ] Хлеб\n- [ ] "),
    NoteTemplate("home", R.string.notes_tpl_home, NoteColor.Blue, "# Убрать дома\n- [ ] Помыть полы\n- [ ] Пропылесосить\n- [ ] "),
    NoteTemplate("todo", R.string.notes_tpl_todo, NoteColor.Yellow, "# Дела\n- [ ] "),
    NoteTemplate("note", R.string.notes_tpl_note, NoteColor.Default, "# Заголовок\nТекст заметки…"),
)

@Composable
private fun NoteCard(note: NoteItem, onOpen: () -> Unit, onTogglePinned: () -> Unit, onToggleLine: (Int) -> Unit) {
    val c = WelveTecThemeTokens.colors
    Column(
        modifier = Modifier
            .background(c.card, WelveTecShapes.surface)
            .border(1.dp, c.hairline, WelveTecShapes.surface)
            .clickable(onClick = onOpen),
    ) {
        // A colour whose strip is null draws no top stripe at all, rather than a neutral one.
        note.meta.color.strip?.let { Box(Modifier.fillMaxWidth().height(3.dp).background(it)) }
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(note.title, modifier = Modifier.weight(1f), color = c.foreground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // The pin target has its own clickable, so a tap here toggles pinning through the
                // view model instead of opening the note through the card's clickable.
                Box(modifier = Modifier.size(28.dp).clickable(onClick = onTogglePinned), contentAlignment = Alignment.Center) {
                    Icon(ImageVector.vectorResource(R.drawable.ic_mw_pin), contentDescription = stringResource(R.string.notes_pin), modifier = Modifier.size(16.dp), tint = if (note.meta.pinned) c.primary else c.mutedForeground)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Checkbox taps inside the card's markdown are passed to onToggleLine, which the
            // screen routes to viewModel.toggleCheck for this note.
            NoteMarkdown(note.body, Modifier, onToggleLine, 8)
            if (note.meta.tags.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // At most the first three tags are shown. Any more are left out of the card
                    // without an overflow marker.
                    for (tag in note.meta.tags.take(3)) Text("#$tag", modifier = Modifier.background(c.muted, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp), color = c.mutedForeground, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
fun NoteEditor(
    draft: NoteDraft,
    onDismiss: () -> Unit,
    onSave: suspend (String, NoteMeta) -> Boolean,
    onDelete: suspend () -> Boolean,
) {
    val c = WelveTecThemeTokens.colors
    val s = WelveTecThemeTokens.spacing
    // These states are keyed on draft, so a new draft object resets the body, metadata, saving
    // flag and error instead of carrying over the previous note's edits.
    var body by remember(draft) { mutableStateOf(draft.body) }
    var meta by remember(draft) { mutableStateOf(draft.meta) }
    var saving by remember(draft) { mutableStateOf(false) }
    var error by remember(draft) { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // Runs one action at a time; errorRes is shown when it fails or returns false.
    fun submit(errorRes: Int, action: suspend () -> Boolean) {
        // The guard means a second tap or back press during a pending action is ignored rather
        // than starting a second save or delete.
        if (saving) return
        saving = true
        error = null
        // Clearing focus hides the keyboard and ends text input before the action reads body.
        focus.clearFocus()
        scope.launch {
            try {
                if (action()) onDismiss() else error = errorRes
            } catch (t: CancellationException) {
                throw t
            } catch (_: Exception) {
                error = errorRes
            } finally {
                // The flag is reset even on success after onDismiss. If the draft stays visible,
                // the controls are usable again.
                saving = false
            }
        }
    }

    fun save() = submit(R.string.notes_save_failed) { onSave(body, meta) }

    // System back saves instead of discarding. Because the editor lives inside NotesScreen, this
    // handler is the one that catches back while the editor is shown. It does nothing if a save is
    // already running, thanks to the guard in submit.
    BackHandler { save() }
    Box(modifier = Modifier.fillMaxSize().background(c.background.copy(alpha = 0.96f))) {
        Column(modifier = Modifier.fillMaxSize().padding(s.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassIconButton(icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left), contentDescription = stringResource(R.string.back), enabled = !saving, onClick = ::save)
                Spacer(Modifier.weight(1f))
                // Pin and colour only change the local meta. Nothing reaches the view model until
                // save or delete runs.
                GlassIconButton(icon = ImageVector.vectorResource(R.drawable.ic_mw_pin), contentDescription = stringResource(R.string.notes_pin), enabled = !saving, tint = if (meta.pinned) c.primary else null, onClick = { meta = meta.copy(pinned = !meta.pinned) })
                Spacer(Modifier.width(s.sm))
                if (draft.note != null) {
                    GlassIconButton(icon = ImageVector.vectorResource(R.drawable.ic_mw_trash2), contentDescription = stringResource(R.string.notes_delete), enabled = !saving, tint = c.danger, onClick = { submit(R.string.notes_delete_failed, onDelete) })
                }
            }
            Spacer(Modifier.height(s.md))
            Row(horizontalArrangement = Arrangement.spacedBy(s.sm), verticalAlignment = Alignment.CenterVertically) {
                Icon(ImageVector.vectorResource(R.drawable.ic_mw_palette), contentDescription = stringResource(R.string.notes_color), tint = c.mutedForeground, modifier = Modifier.size(18.dp))
                for (color in NoteColorOrder) {
                    // A colour without a strip is shown as a muted swatch so it can still be
                    // picked.
                    val swatch = color.strip ?: c.muted
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(swatch, CircleShape)
                            .border(if (meta.color == color) 2.dp else 1.dp, if (meta.color == color) c.foreground else c.hairline, CircleShape)
                            .clickable(enabled = !saving) { meta = meta.copy(color = color) },
                    )
                }
            }
            Spacer(Modifier.height(s.md))
            // readOnly while saving stops edits after onSave has started. It does not block the
            // save, which reads body when the coroutine runs.
            BasicTextField(
                value = body,
                onValueChange = { body = it },
                modifier = Modifier.weight(1f).fillMaxWidth().background(c.card, WelveTecShapes.surface).padding(14.dp),
                readOnly = saving,
                textStyle = TextStyle(color = c.foreground, fontSize = 16.sp),
                cursorBrush = SolidColor(c.primary),
            )
            Spacer(Modifier.height(s.md))
            SectionHeader(stringResource(R.string.notes_preview))
            Spacer(Modifier.height(s.sm))
            // previewHeight fixes the preview at 160dp. Longer text scrolls inside it.
            Column(modifier = Modifier.fillMaxWidth().previewHeight().verticalScroll(rememberScrollState())) {
                // The preview is rendered from the live body, so it updates on every keystroke.
                NoteMarkdown(body)
            }
            Spacer(Modifier.height(s.md))
            error?.let {
                Text(stringResource(it), color = c.danger)
                // This back button calls onDismiss directly, closing the editor and dropping the
                // unsaved changes, while the save button below still allows a retry.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.back)) }
            }
            // The label switches to the saving text for the length of any submit, delete included,
            // since both share the saving flag.
            PrimaryButton(if (saving) stringResource(R.string.notes_saving) else stringResource(R.string.notes_save), onClick = ::save, modifier = Modifier.fillMaxWidth(), enabled = !saving)
        }
    }
}

// Fixed height for the markdown preview.
@Composable
private fun Modifier.previewHeight(): Modifier = height(160.dp)
