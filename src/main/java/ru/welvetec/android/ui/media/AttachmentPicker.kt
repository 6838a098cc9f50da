/*
 * The attach panel under the composer: gallery, files and music tabs. The gallery tab asks for the
 * media permissions it needs, shows the newest photos and videos with a camera tile first, and
 * offers the system photo picker as well; files come from the document picker; music lists the
 * account's library. A tap selects one attachment for the composer, and tapping the selected one
 * again drops it. Sending, with the composer's text as the caption, stays with the composer.
 */
package ru.welvetec.android.ui.media

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.MusicTrack

/** The panel's tabs, in display order. */
private enum class AttachTab(val label: Int, val icon: Int) {
    /**
     * label and icon hold a string and a drawable resource id. The entries' order is the order the
     * tab row draws them in, and Gallery is also the default tab.
     */
    Gallery(R.string.attach_gallery, R.drawable.ic_mw_images),
    Files(R.string.attach_file, R.drawable.ic_mw_file_text),
    Music(R.string.attach_music, R.drawable.ic_mw_music2),
}

/**
 * The attach panel. [selected] is the composer's current attachment; [onPick] replaces it, with
 * null dropping it. [onClose] folds the panel away.
 */
@Composable
fun AttachmentPicker(
    library: List<MusicTrack>,
    onClose: () -> Unit,
    selected: AttachmentSelection?,
    onPick: (AttachmentSelection?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    // rememberSaveable keeps the open tab across recreation such as rotation. Each tab's own state
    // uses plain remember, so it is lost when that tab is switched away from.
    var tab by rememberSaveable { mutableStateOf(AttachTab.Gallery) }
    // The panel has a fixed height of 320.dp. The tab row takes its natural height, and the
    // content box below gets the rest through weight.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(320.dp)
            .liquidGlass(WelveTecShapes.surface)
            .padding(8.dp)
            .testTag("attachment-picker"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One clickable chip is drawn per entry. The active chip gets an 18% brand tint and
            // brand-coloured icon, while the others have a transparent background and muted icon
            // and text.
            AttachTab.entries.forEach { entry ->
                val active = entry == tab
                // Test tags use the lowercased enum name, for example attach-tab-gallery.
                Row(
                    modifier = Modifier
                        .clip(WelveTecShapes.inset)
                        .background(if (active) colors.brand.copy(alpha = 0.18f) else colors.muted.copy(alpha = 0f))
                        .clickable { tab = entry }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("attach-tab-${entry.name.lowercase()}"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        ImageVector.vectorResource(entry.icon),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (active) colors.brand else colors.mutedForeground,
                    )
                    Text(
                        stringResource(entry.label),
                        color = if (active) colors.foreground else colors.mutedForeground,
                        fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
            // This spacer pushes the close button to the end of the row.
            Box(Modifier.weight(1f))
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
                contentDescription = stringResource(R.string.chat_cancel),
                onClick = onClose,
            )
        }
        // The weighted box gives the active tab all the height left under the tab row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Only the active tab is composed, so switching back to Gallery checks access and
            // loads the grid again from scratch.
            when (tab) {
                AttachTab.Gallery -> GalleryTab(selected, onPick)
                AttachTab.Files -> FilesTab(selected, onPick)
                AttachTab.Music -> MusicTab(library, selected, onPick)
            }
        }
    }
}

/** Recent photos and videos behind the media permission, a camera tile and the system picker. */
@Composable
private fun GalleryTab(selected: AttachmentSelection?, onPick: (AttachmentSelection?) -> Unit) {
    val context = LocalContext.current
    val colors = WelveTecThemeTokens.colors
    // Bumped after each permission answer, so access is checked and the gallery loaded again.
    var permissionRound by remember { mutableIntStateOf(0) }
    // Access is re-read only when permissionRound changes or the tab re-enters composition. A
    // grant made in system settings while the tab stays open is not picked up until one of those
    // happens.
    val hasAccess = remember(permissionRound) { context.hasGalleryAccess() }
    // The result map is ignored; bumping the counter is enough to recheck access and reload.
    val askMedia = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionRound++
    }
    // A null uri means the user backed out of the system picker, and nothing changes. A picked
    // item becomes a Media selection, the same kind as a gallery tile.
    val systemPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPick(AttachmentSelection.Media(uri))
    }
    var cameraOpen by remember { mutableStateOf(false) }
    // A denied camera permission leaves cameraOpen false, so the camera does not open and no
    // message is shown.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOpen = true
    }
    // null means not loaded yet or no access, while an empty list means loaded with nothing found.
    // The empty note below tells these apart.
    var items by remember { mutableStateOf<List<GalleryItem>?>(null) }
    // Keyed on both values, so a new permission answer reloads the gallery even when hasAccess
    // stays true, for example after managing partial access. Losing access resets the list to
    // null.
    LaunchedEffect(hasAccess, permissionRound) {
        items = if (hasAccess) loadGallery(context) else null
    }
    // The camera is composed alongside the grid while cameraOpen is set. Dismissing and capturing
    // both clear the flag, and a capture replaces the selection with a Capture file.
    if (cameraOpen) {
        AttachmentPhotoCamera(
            onDismiss = { cameraOpen = false },
            onCaptured = { file ->
                cameraOpen = false
                onPick(AttachmentSelection.Capture(file))
            },
        )
    }
    // Shared by the no-access screen and the camera tile. It opens the camera at once when CAMERA
    // is granted; otherwise it asks first and opens from the askCamera callback.
    val openCamera = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraOpen = true
        } else {
            askCamera.launch(Manifest.permission.CAMERA)
        }
    }
    // The system photo picker needs no media permission, so it is offered on both the no-access
    // screen and the gallery header.
    val openSystemPicker = {
        systemPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
    // Without access the tab shows a prompt with the camera and system-picker alternatives, then
    // returns before the grid is drawn.
    if (!hasAccess) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.picker_media_permission),
                color = colors.mutedForeground,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // The requested permissions depend on the running SDK level passed to
            // galleryPermissions.
            TextButton(onClick = { askMedia.launch(galleryPermissions(Build.VERSION.SDK_INT)) }) {
                Text(stringResource(R.string.picker_allow_media))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = openCamera) { Text(stringResource(R.string.attach_camera)) }
                TextButton(onClick = openSystemPicker) { Text(stringResource(R.string.picker_system)) }
            }
        }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.picker_media),
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                color = colors.mutedForeground,
                fontSize = 12.sp,
            )
            // On Android 14 the user may have shared only some items; this asks again.
            if (Build.VERSION.SDK_INT >= 34) {
                // Uses the same launcher as the prompt, so whatever the user answers bumps
                // permissionRound and reloads the grid.
                TextButton(onClick = { askMedia.launch(galleryPermissions(Build.VERSION.SDK_INT)) }) {
                    Text(stringResource(R.string.picker_manage_media), fontSize = 12.sp)
                }
            }
            TextButton(onClick = openSystemPicker) {
                Text(stringResource(R.string.picker_system), fontSize = 12.sp)
            }
        }
        // A delegated var can't be smart-cast, so the state is read once into a local val, and the
        // null check and the grid see the same list.
        val loaded = items
        // Four square columns. The camera tile always takes the first cell, even before the
        // gallery has loaded.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The stable key keeps the camera tile's identity when the loaded items arrive after
            // it.
            item(key = "camera") {
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(WelveTecShapes.inset)
                        .background(colors.muted)
                        .clickable(onClick = openCamera)
                        .testTag("attach-camera"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_mw_camera),
                        contentDescription = stringResource(R.string.attach_camera),
                        tint = colors.foreground,
                    )
                }
            }
            if (loaded != null) {
                // Keys are uri strings, so a reload with the same items keeps their cells. The
                // list must not repeat a uri, since lazy grid keys must be unique.
                items(loaded, key = { it.uri.toString() }) { item ->
                    val isSelected = (selected as? AttachmentSelection.Media)?.uri == item.uri
                    // Selection is matched by uri against a Media selection only, so a captured
                    // photo or a track never highlights a tile. Tapping the highlighted tile
                    // passes null to clear it.
                    Box(
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(WelveTecShapes.inset)
                            .background(colors.muted)
                            .then(
                                if (isSelected) Modifier.border(2.dp, colors.brand, WelveTecShapes.inset) else Modifier,
                            )
                            .clickable { onPick(if (isSelected) null else AttachmentSelection.Media(item.uri)) }
                            .testTag("attach-gallery-item"),
                    ) {
                        // Videos draw a thumbnail with a play glyph centred on top, and photos
                        // load through Coil cropped to the square.
                        if (item.video) {
                            VideoThumbnail(item.uri.toString(), stringResource(R.string.picker_video), Modifier.fillMaxSize())
                            Icon(
                                ImageVector.vectorResource(R.drawable.ic_mw_play),
                                contentDescription = null,
                                modifier = Modifier.align(Alignment.Center).size(22.dp),
                                tint = colors.foreground,
                            )
                        } else {
                            AsyncImage(
                                model = item.uri,
                                contentDescription = stringResource(R.string.picker_photo),
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
        // This note appears under the grid only after loading has finished with no items. While
        // items is null nothing is said, leaving only the camera tile.
        if (loaded != null && loaded.isEmpty()) {
            Text(
                stringResource(R.string.picker_media_empty),
                modifier = Modifier.fillMaxWidth(),
                color = colors.mutedForeground,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Any file through the system document picker. */
@Composable
private fun FilesTab(selected: AttachmentSelection?, onPick: (AttachmentSelection?) -> Unit) {
    val context = LocalContext.current
    val colors = WelveTecThemeTokens.colors
    // A picked document is stored as a Media selection, like a gallery pick, so it replaces
    // whatever was selected before. A null uri from a cancelled picker changes nothing.
    val documents = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onPick(AttachmentSelection.Media(uri))
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.picker_files_hint),
            color = colors.mutedForeground,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        TextButton(
            onClick = { documents.launch(arrayOf("*/*")) },
            modifier = Modifier.testTag("attach-files"),
        ) {
            Text(stringResource(R.string.picker_files))
        }
        (selected as? AttachmentSelection.Media)?.let { media ->
            val name = remember(media.uri) { MediaFiles.displayName(context, media.uri) }.orEmpty()
            // The name comes from MediaFiles.displayName and is remembered per uri; a null or
            // blank name shows nothing. Any Media selection is named here, including one picked
            // from the gallery.
            if (name.isNotBlank()) {
                Text(name, color = colors.foreground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The account's music library; a track is shared by reference. */
@Composable
private fun MusicTab(library: List<MusicTrack>, selected: AttachmentSelection?, onPick: (AttachmentSelection?) -> Unit) {
    val colors = WelveTecThemeTokens.colors
    // An empty library shows only a note and returns, so no header or list is composed.
    if (library.isEmpty()) {
        Text(
            stringResource(R.string.music_library_empty),
            modifier = Modifier.fillMaxSize().padding(12.dp),
            color = colors.mutedForeground,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        return
    }
    Column {
        Text(
            stringResource(R.string.picker_tracks),
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = colors.mutedForeground,
            fontSize = 12.sp,
        )
        // Rows are keyed by track id, and selection compares ids rather than whole tracks, so a
        // Track selection holding an older copy of the same track still highlights.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            items(library, key = { it.id }) { track ->
                val isSelected = (selected as? AttachmentSelection.Track)?.track?.id == track.id
                // Tapping the selected row clears the selection, and tapping another row replaces
                // it with a Track carrying the whole MusicTrack.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(WelveTecShapes.inset)
                        .background(if (isSelected) colors.brand.copy(alpha = 0.18f) else colors.muted.copy(alpha = 0f))
                        .clickable { onPick(if (isSelected) null else AttachmentSelection.Track(track)) }
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                        .testTag("attach-track-${track.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(colors.muted),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Artwork is read into a local first, so the blank check and the image
                        // request use the same value. The stored url goes through
                        // WelveTecEndpoints.absolute before loading.
                        val artwork = track.artworkUrl
                        // Null or blank artwork falls back to the music glyph inside the same
                        // 40.dp rounded box.
                        if (!artwork.isNullOrBlank()) {
                            AsyncImage(
                                model = WelveTecEndpoints.absolute(artwork),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                ImageVector.vectorResource(R.drawable.ic_mw_music2),
                                contentDescription = null,
                                tint = colors.mutedForeground,
                            )
                        }
                    }
                    // The weighted column takes the width left beside the artwork. A blank title
                    // shows the untitled string, and a blank artist omits the second line.
                    Column(Modifier.weight(1f)) {
                        Text(
                            track.title.ifBlank { stringResource(R.string.common_untitled) },
                            color = colors.foreground,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (track.artist.isNotBlank()) {
                            Text(
                                track.artist,
                                color = colors.mutedForeground,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
