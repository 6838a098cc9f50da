/*
 * Renders a tappable card for one URL in a chat, showing a site label, title, description and an
 * optional thumbnail. A suspend loader runs once per URL inside produceState and fills the
 * preview, and the loading flag switches the card from placeholder texts to the loaded content or
 * to fallbacks. All state is keyed on url, so a new URL resets the preview, loading and image
 * failure together. Tapping anywhere passes the original url to onOpen.
 */
package ru.welvetec.android.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.api.LinkPreview

// Draws a link preview card and loads its preview in the background.
@Composable
fun LinkCard(
    url: String,
    loadPreview: suspend (String) -> LinkPreview?,
    onOpen: (String) -> Unit,
) {
    val themeExtendedColors = WelveTecThemeTokens.colors
    val host = remember(url) { Uri.parse(url).host.orEmpty().removePrefix("www.") }
    // Lets the producer call the newest loader without restarting the fetch when recomposition
    // passes a new lambda instance.
    val currentLoadPreview by rememberUpdatedState(loadPreview)
    var loading by remember(url) { mutableStateOf(true) }
    // Set by the image's error callback so the thumbnail space collapses after a failed image
    // load.
    var imageFailed by remember(url) { mutableStateOf(false) }
    val preview by produceState<LinkPreview?>(initialValue = null, key1 = url) {
        // Any failure other than cancellation leaves the preview empty.
        value = try {
            currentLoadPreview(url)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working when url changes or the card leaves
            // composition.
            throw e
        } catch (_: Exception) {
            null
        }
        // Cleared only after value is assigned, so the UI never sees loading finished while the
        // preview is still pending.
        loading = false
    }
    Column(
        modifier = Modifier
            .padding(top = 6.dp)
            .widthIn(max = 280.dp)
            .testTag("link-preview-card")
            .clip(WelveTecShapes.surface)
            .background(themeExtendedColors.foreground.copy(alpha = 0.06f))
            .clickable { onOpen(url) }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Space is kept during loading as a grey placeholder, and afterwards only for an image
            // URL that has not failed; e.g. a preview whose image is null shows no box, and the
            // text column takes the full width.
            val imageSpace = loading || (preview?.image != null && !imageFailed)
            if (imageSpace) {
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(WelveTecShapes.inset)
                        .background(themeExtendedColors.foreground.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The image is requested only after loading ends, so the box stays a plain
                    // placeholder while the fetch is running.
                    if (!loading) {
                        val imageUrl = preview?.image
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("link-preview-image"),
                            contentScale = ContentScale.Crop,
                            onError = { imageFailed = true },
                        )
                    }
                }
            }
            // weight(1f) gives the texts the rest of the row after the 76dp box and the 10dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = preview?.siteName ?: host,
                    color = themeExtendedColors.mutedForeground,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // With no title, the loading string shows during the fetch and the open-link
                // string afterwards.
                Text(
                    text = preview?.title ?: stringResource(
                        if (loading) R.string.link_preview_loading else R.string.chat_open_link,
                    ),
                    color = themeExtendedColors.foreground,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The unavailable message appears only when the fetch finished with no preview; a
                // preview that has no description shows empty text.
                Text(
                    text = preview?.description
                        ?: if (!loading && preview == null) {
                            stringResource(R.string.link_preview_unavailable)
                        } else {
                            ""
                        },
                    color = themeExtendedColors.mutedForeground,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
