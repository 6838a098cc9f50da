/*
 * Draws the small media badge in an inbox row. It turns the preview's kind into a video flag and
 * loads one still image through Coil: the poster for video and Circle, the file itself for Image.
 * The request is built once per context, URL, kind flag and pixel size. The badge is clipped to a
 * circle for Circle previews and to a rounded square otherwise. A play or image glyph is drawn on
 * top until the painter reports success.
 */
package ru.welvetec.android.ui.chats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.decode.BitmapFactoryDecoder
import coil.request.ImageRequest
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints

private val ThumbnailSize = 19.dp

private val PhotoShape = RoundedCornerShape(4.dp)

// Decodes with BitmapFactory only, so inbox previews stay still and never use an
// animated decoder.
private val StillImageDecoder = BitmapFactoryDecoder.Factory()

/**
 * A small static still for a media preview: the picture itself, or the video's
 * poster, with the kind's glyph shown until it has loaded. Other kinds draw nothing.
 */
@Composable
fun InboxMediaThumbnail(media: MessagePreview.Media) {
    // The video flag picks both the still's URL and the fallback glyph.
    val video = when (media.kind) {
        MessagePreview.Kind.Image -> false
        MessagePreview.Kind.Video, MessagePreview.Kind.Circle -> true
        else -> return
    }
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    val density = LocalDensity.current
    // The request asks for this exact pixel size, so the decoded bitmap matches the badge rather
    // than the full media.
    val sizePx = with(density) { ThumbnailSize.roundToPx() }
    val url = media.url
    // media.url is one of the keys, so changing the preview's media builds a new request.
    val request = remember(context, url, video, sizePx) {
        val stillSource = if (video) {
            WelveTecEndpoints.mediaPosterUrl(media.url)
        } else {
            WelveTecEndpoints.absolute(media.url)
        }
        // Either endpoint helper can give null. The request is then null, no painter is made, and
        // only the glyph shows.
        stillSource?.let {
            // A Coil parameter becomes part of the memory cache key by default. These small stills
            // are therefore cached apart from other loads of the same URL.
            ImageRequest.Builder(context)
                .data(it)
                .size(sizePx, sizePx)
                .setParameter("welvetec.inbox.still", true)
                .decoderFactory(StillImageDecoder)
                .build()
        }
    }
    // The spoken label is the name of the media kind, never the caption text. A blank caption adds
    // no semantics at all.
    val description = if (media.caption.isBlank()) null else stringResource(MessagePreview.resFor(media.kind))
    Box(
        modifier = Modifier
            .size(ThumbnailSize)
            .clip(if (media.kind == MessagePreview.Kind.Circle) CircleShape else PhotoShape)
            .background(colors.muted)
            .then(
                if (description != null) Modifier.semantics { contentDescription = description } else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph stays over the image until it has loaded, and remains for
        // missing or undecodable media.
        val painter = request?.let { rememberAsyncImagePainter(it, contentScale = ContentScale.Crop) }
        if (painter != null) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // This also matches the Loading, Empty and Error states, and a null painter. The painter's
        // state is observable Compose state, so this recomposes and the glyph goes away once the
        // load succeeds.
        if (painter?.state !is AsyncImagePainter.State.Success) {
            // A 12dp glyph is centred inside the 19dp badge, over the muted background.
            Icon(
                painter = painterResource(
                    if (video) R.drawable.ic_mw_play else R.drawable.ic_mw_image,
                ),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.mutedForeground,
            )
        }
    }
}
