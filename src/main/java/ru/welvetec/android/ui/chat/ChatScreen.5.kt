/*
 * Renders the media part of a chat message in Compose, choosing a layout from the media kind.
 * Images and videos load from the absolute form of the media URL, and the caller's callbacks
 * decide what a tap does. Selection mode changes tap handling for image and circle messages.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.media.CircleVideoBody
import ru.welvetec.android.ui.media.VideoThumbnail
import ru.welvetec.android.ui.media.VoiceNoteBody
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.network.WelveTecEndpoints

// Draws a message's media: image, video, circle video, audio, or a generic file row.
@Composable
private fun MediaBody(
    media: MessagePreview.Media,
    messageId: String,
    onOpen: (String) -> Unit,
    selectionMode: Boolean = false,
    onSelectTap: () -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    // Read once from the theme so the video backdrop, play icon and file row share the same
    // palette.
    val colors = WelveTecThemeTokens.colors
    // Any kind not matched below, including kinds added later, falls through to the generic file
    // row.
    when (media.kind) {
        // The width is capped at 252 dp and the height held between 120 and 320 dp. FillWidth
        // scales to the box width, so a 252 dp photo at 1:2 would want 504 dp but is held to 320.
        // In selection mode a tap goes to onSelectTap instead of opening. onOpen gets the raw
        // media.url, while the loader gets the absolute one. The message id in the test tag keeps
        // each photo unique for UI tests.
        MessagePreview.Kind.Image ->
            AsyncImage(
                model = WelveTecEndpoints.absolute(media.url),
                contentDescription = stringResource(R.string.preview_photo),
                modifier = Modifier
                    .widthIn(max = 252.dp)
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 320.dp)
                    .clip(WelveTecShapes.surface)
                    .testTag("message-photo-$messageId")
                    .combinedClickable(
                        onClick = {
                            if (selectionMode) onSelectTap() else onOpen(media.url)
                        },
                        onLongClick = onLongPress,
                    ),
                contentScale = ContentScale.FillWidth,
            )
        // A fixed 200 dp frame on the muted background, so the layout holds its size before the
        // thumbnail loads. The click handler calls onOpen with the raw URL.
        MessagePreview.Kind.Video ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(WelveTecShapes.surface)
                    .background(colors.muted)
                    .clickable { onOpen(media.url) },
                contentAlignment = Alignment.Center,
            ) {
                // Inside a Box, children draw in declaration order, so the thumbnail comes first
                // and the play icon is drawn above it.
                VideoThumbnail(WelveTecEndpoints.absolute(media.url), null, Modifier.fillMaxSize())
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mw_play),
                    contentDescription = stringResource(R.string.preview_video),
                    modifier = Modifier.size(46.dp),
                    tint = colors.foreground,
                )
            }
        // Passes enabled as the inverse of selectionMode and forwards both selection callbacks,
        // leaving tap handling to CircleVideoBody.
        MessagePreview.Kind.Circle ->
            CircleVideoBody(
                mediaUrl = media.url,
                enabled = !selectionMode,
                onSelectTap = onSelectTap,
                onLongPress = onLongPress,
            )
        // Gets neither selectionMode nor the tap callbacks, so selection mode has no effect here.
        MessagePreview.Kind.Audio ->
            VoiceNoteBody(mediaUrl = media.url, messageId = messageId)
        else ->
            Row(
                modifier = Modifier
                    .clip(WelveTecShapes.surface)
                    .background(colors.muted)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows only a generic localized label, with no file name or size taken from the
                // media.
                Text(
                    text = stringResource(R.string.preview_file),
                    fontSize = 14.sp,
                    color = colors.foreground,
                )
                Spacer(Modifier.width(6.dp))
            }
    }
}
