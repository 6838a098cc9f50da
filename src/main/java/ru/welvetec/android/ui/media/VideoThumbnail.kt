/*
 * Shows a video thumbnail. It uses a poster URL when the endpoint helper yields one. Otherwise
 * Coil's VideoFrameDecoder extracts the frame at one second, scaled to fit 640×640. Frame decoding
 * runs on a dispatcher derived from IO that allows at most two decodes at once.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import kotlinx.coroutines.Dispatchers
import ru.welvetec.core.network.WelveTecEndpoints

@Composable
fun VideoThumbnail(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    fetchLegacyVideo: Boolean = true,
) {
    val context = LocalContext.current
    // The model is rebuilt only when the url, context or flag changes.
    val request = remember(url, context, fetchLegacyVideo) {
        // A non-null poster is loaded as an ordinary image model, and the video is never decoded.
        WelveTecEndpoints.mediaPosterUrl(url)
            ?: videoThumbnailRequest(context, url, fetchLegacyVideo)
    }
    AsyncImage(request, contentDescription, modifier, contentScale = contentScale)
}

fun videoThumbnailRequest(context: Context, url: String, fetchLegacyVideo: Boolean = true): ImageRequest {
    // The 640×640 size bounds the decoded bitmap rather than the whole video.
    val builder = ImageRequest.Builder(context)
        .data(url)
        .decoderFactory(VideoFrameDecoder.Factory())
        .decoderDispatcher(posterDecoderDispatcher)
        .videoFrameMillis(1_000L)
        .size(640, 640)
    // Without legacy fetching the frame is only decoded from already cached data.
    if (!fetchLegacyVideo) {
        builder.networkCachePolicy(CachePolicy.DISABLED)
    }
    return builder.build()
}

/**
 * A limit of two keeps heavy frame extraction from occupying many IO threads at once.
 */
private val posterDecoderDispatcher = Dispatchers.IO.limitedParallelism(2)
