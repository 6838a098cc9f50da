/*
 * Builds the chat input bar as one composable that owns its transient state: which bottom panel is
 * open, the picked attachment, a single pending file slot, and voice recording progress. Sending,
 * recording and circle capture go out through caller callbacks, while the text itself comes in as
 * a StateFlow and goes back through onText. The panel flags and the keyboard are managed together,
 * so opening a panel hides the keyboard and focusing the field closes the panels. The panel area
 * sits under an AnimatedVisibility that keeps the last panel on screen while it collapses.
 */
package ru.welvetec.android.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.io.File
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.media.AttachmentPicker
import ru.welvetec.android.ui.media.AttachmentSelection
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.android.ui.media.VoiceRecordingBar
import ru.welvetec.android.ui.media.rememberVoiceRecorder
import ru.welvetec.core.data.MediaMarker
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack

/**
 * The message input bar: the picked attachment, the reply/edit banner, the text field with the
 * send or record controls, and the sticker and attachment panels below it.
 */
@Composable
fun Composer(
  state: ChatUiState,
  text: StateFlow<String>,
  onText: (String) -> Unit,
  onSend: () -> Unit,
  onCancel: () -> Unit,
  onSendFile: (File, String, MediaMarker) -> Unit,
  onOpenCircle: () -> Unit,
  library: List<MusicTrack>,
  onSendTrack: (MusicTrack) -> Unit,
  stickerPacks: List<StickerPack>,
  stickersLoading: Boolean,
  stickersError: Boolean,
  onStickerPreviewChanged: (Boolean) -> Unit,
  onLoadStickers: () -> Unit,
  onSendSticker: (StickerItem, StickerPack) -> Unit,
  modifier: Modifier = Modifier,
  dismissRequest: Int = 0,
  mentionMembers: List<User> = emptyList(),
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var attachOpen by remember { mutableStateOf(false) }
  var stickersOpen by remember { mutableStateOf(false) }
  var attachment by remember { mutableStateOf<AttachmentSelection?>(null) }
  var preparing by remember { mutableStateOf(false) }
  // A one-element array inside remember gives a mutable holder that survives recomposition, and
  // writing to it never triggers a recomposition the way a state object would.
  val pendingFile = remember { arrayOfNulls<File>(1) }
  // Runs only when the composer leaves composition and deletes any file still held in the slot, so
  // nothing lingers once the screen is gone.
  DisposableEffect(Unit) { onDispose { pendingFile[0]?.delete(); pendingFile[0] = null } }
  val motion = LocalMotionEnabled.current
  val colors = WelveTecThemeTokens.colors

  // Replaces the picked attachment, dropping any file prepared for the previous one.
  fun selectAttachment(selection: AttachmentSelection?) {
    // While an attachment is being prepared the selection is frozen, so the running send cannot
    // have its attachment swapped or its file deleted under it.
    if (preparing) return
    pendingFile[0]?.delete()
    pendingFile[0] = null
    attachment = selection
  }

  // The panel that should be open — drives the animation; null while none is.
  val activePanel = when {
    // Stickers wins if both flags are ever true at once, so at most one panel is chosen for
    // display.
    stickersOpen -> PANEL_STICKERS
    attachOpen -> PANEL_ATTACHMENTS
    else -> null
  }
  // The last panel that was open, kept past closing so AnimatedVisibility
  // has something to render while it shrinks back out.
  val retainedPanel = remember { mutableStateOf<String?>(null) }
  // Recorded after each composition in which a panel is open.
  SideEffect { if (activePanel != null) retainedPanel.value = activePanel }
  val keyboard = LocalSoftwareKeyboardController.current
  val focusManager = LocalFocusManager.current
  val inputFocus = remember { FocusRequester() }

  fun closePickers() {
    attachOpen = false
    stickersOpen = false
  }

  fun hideKeyboard() {
    focusManager.clearFocus()
    keyboard?.hide()
  }

  // Closes the panels before requesting focus, so the keyboard and a panel never occupy the bottom
  // of the screen together.
  fun showKeyboard() {
    closePickers()
    inputFocus.requestFocus()
    keyboard?.show()
  }

  // Keyed on the counter, this reruns each time the caller passes a new value. The default 0 is
  // skipped, so the first composition does not dismiss anything, and passing the same number again
  // has no effect.
  LaunchedEffect(dismissRequest) {
    if (dismissRequest > 0) {
      closePickers()
      hideKeyboard()
    }
  }
  val recorder = rememberVoiceRecorder()
  var recording by remember { mutableStateOf(false) }
  var elapsed by remember { mutableLongStateOf(0L) }
  val levels = remember { mutableStateListOf<Float>() }
  val askMicrophone =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
      if (allowed) {
        // Recording starts only when recorder.begin() reports success, so a failed start leaves
        // the input row in place.
        if (recorder.begin()) recording = true
      } else {
        Toast.makeText(context, R.string.voice_permission, Toast.LENGTH_SHORT).show()
      }
    }
  // Both camera and microphone are requested, but only the camera grant decides whether the circle
  // opens.
  val askCamera =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
      if (grants[Manifest.permission.CAMERA] == true) {
        onOpenCircle()
      } else {
        Toast.makeText(context, R.string.circle_permission, Toast.LENGTH_LONG).show()
      }
    }
  // Restarts whenever recording changes and returns at once when it turns false. While recording,
  // it samples the amplitude every 70 ms and keeps the newest 160 samples, a window of about 11.2
  // s (160 × 70 ms). elapsed is measured from the wall clock at loop start, so the first tick sets
  // it back to near 0 for a new recording.
  LaunchedEffect(recording) {
    if (!recording) return@LaunchedEffect
    levels.clear()
    val start = System.currentTimeMillis()
    while (recording) {
      elapsed = System.currentTimeMillis() - start
      levels.add(recorder.amplitude())
      if (levels.size > 160) levels.removeAt(0)
      delay(70)
    }
  }

  // Panels are closed only on the already-granted path. After a permission prompt, the launcher
  // callback starts the recorder without touching the panels.
  fun beginVoice() {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      attachOpen = false
      stickersOpen = false
      if (recorder.begin()) recording = true
    } else {
      askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
    }
  }

  fun beginCircle() {
    if (
      ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      attachOpen = false
      stickersOpen = false
      onOpenCircle()
    } else {
      askCamera.launch(
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
      )
    }
  }

  // With no attachment this is a plain text send through onSend. Otherwise preparing is raised
  // before the coroutine starts, so repeated taps and selectAttachment are ignored until the
  // attempt ends. Sends are also refused while state.uploading is true.
  fun sendAttachment() {
    if (preparing || state.uploading) return
    when (val selection = attachment) {
      null -> onSend()
      else -> {
        preparing = true
        scope.launch {
          val resolved = prepareAttachment(context, selection)
          // Turns a failed preparation into a toast message. Unreadable uses a music-specific
          // message only when the selection was a track.
          val failureResource =
            when (resolved) {
              Prepared.TooLarge -> R.string.chat_toolarge
              Prepared.Unreadable ->
                when (selection) {
                  is AttachmentSelection.Track -> R.string.music_toast_failed
                  else -> R.string.file_toast_failed
                }
              is Prepared.File -> null
            }
          // On failure the attachment stays selected and the panels stay as they are, so the user
          // can retry or cancel.
          if (failureResource != null) {
            Toast.makeText(context, failureResource, Toast.LENGTH_SHORT).show()
            preparing = false
            return@launch
          }
          // The cast holds because every non-file outcome returned above.
          when (val prepared = resolved as Prepared.File) {
            is Prepared.FileBytes -> {
              onSendFile(prepared.file, prepared.mime, prepared.kind)
              // The slot is cleared without deleting, because the file has just been passed to
              // onSendFile.
              pendingFile[0] = null
              attachment = null
            }
            is Prepared.Shared -> {
              // A shared track is sent by reference, so any prepared file is no longer needed and
              // is deleted.
              onSendTrack(prepared.track)
              pendingFile[0]?.delete()
              pendingFile[0] = null
              attachment = null
            }
          }
          // Reached only on success: it unlocks the composer and closes whichever panel was open.
          preparing = false
          attachOpen = false
          stickersOpen = false
        }
      }
    }
  }

  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .imePadding()
        .navigationBarsPadding()
        .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    attachment?.let { selection ->
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .liquidGlass(WelveTecShapes.surface)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("composer-attachment"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A media name is resolved once per uri, and a null lookup becomes an empty string. A
        // blank name of any kind falls back to the attach_title text below.
        val name =
          when (selection) {
            is AttachmentSelection.Track -> selection.track.title
            is AttachmentSelection.Media ->
              remember(selection.uri) { MediaFiles.displayName(context, selection.uri) } ?: ""
            is AttachmentSelection.Capture -> stringResource(R.string.picker_photo)
          }
        Icon(
          ImageVector.vectorResource(R.drawable.ic_mw_paperclip),
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = colors.mutedForeground,
        )
        Text(
          name.ifBlank { stringResource(R.string.attach_title) },
          modifier = Modifier.weight(1f),
          color = colors.foreground,
          fontSize = 13.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // While preparing, the spinner replaces the cancel button, so the selection cannot be
        // dropped mid-send.
        if (preparing) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = colors.brand,
            strokeWidth = 2.dp,
          )
        } else {
          GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
            contentDescription = stringResource(R.string.chat_cancel),
            onClick = { selectAttachment(null) },
          )
        }
      }
    }
    // Shown for both edit and reply. The label and the preview text come from the message held by
    // the current Composing state.
    if (state.composing !is Composing.New) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
          Text(
            stringResource(
              if (state.composing is Composing.Edit) R.string.chat_editing
              else R.string.chat_replying_to
            ),
            color = colors.mutedForeground,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // The New branch cannot be reached inside this block, but it keeps the when complete and
          // yields a null target.
          val target =
            when (val composing = state.composing) {
              is Composing.Edit -> composing.message
              is Composing.Reply -> composing.to
              Composing.New -> null
            }
          val label = MessagePreview.label(target)
          val text =
            when (label) {
              is MessagePreview.Label.Res -> stringResource(label.id)
              is MessagePreview.Label.Text -> label.value
            }
          Text(
            text,
            color = colors.foreground,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
        }
        GlassIconButton(
          icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
          contentDescription = stringResource(R.string.chat_cancel),
          onClick = onCancel,
        )
      }
    }
    // The recording bar replaces the whole input row. On send, a null result from
    // recorder.finish() sends nothing, but recording is stopped in either case.
    if (recording) {
      VoiceRecordingBar(
        levels = levels.toList(),
        durationMs = elapsed,
        onCancel = {
          recorder.cancel()
          recording = false
        },
        onSend = {
          recorder.finish()?.let { file ->
            onSendFile(file, "audio/mp4", MediaMarker.VOICE)
          }
          recording = false
        },
      )
    } else {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Frosted circle behind the attachment button.
        Box(
          modifier =
            Modifier.liquidGlass(CircleShape, 26.dp)
              .size(WelveTecThemeTokens.spacing.iconButton),
          contentAlignment = Alignment.Center,
        ) {
          // Acts as a toggle. If the attachment panel is open, tapping returns to the keyboard and
          // closes both panels; otherwise it hides the keyboard and switches from stickers to
          // attachments.
          GlassIconButton(ImageVector.vectorResource(R.drawable.ic_mw_paperclip), stringResource(R.string.attach_title), {
            if (attachOpen) { showKeyboard() }
            else { hideKeyboard(); stickersOpen = false; attachOpen = true }
          })
        }
        // Tells the field that some panel is open, whichever one it is.
        val attachmentOpen = stickersOpen || attachOpen
        ComposerTextField(
          text = text,
          onText = onText,
          onOpenEmoji = {
            if (stickersOpen) {
              showKeyboard()
            } else {
              hideKeyboard()
              selectAttachment(null)
              attachOpen = false
              stickersOpen = true
              onLoadStickers()
            }
          },
          modifier = Modifier.weight(1f),
          emojiActive = attachmentOpen,
          focus = inputFocus,
          onFocus = ::closePickers,
          members = mentionMembers,
        )
        // The flow is reduced to a blank or non-blank boolean that only emits on change, so typing
        // does not recompose this row on every keystroke. It is rebuilt only if a different flow
        // is passed in, and the initial value is read from the flow's current value so the button
        // is right on the first frame.
        val hasText by
          remember(text) { text.map { it.isNotBlank() }.distinctUntilChanged() }
            .collectAsStateWithLifecycle(initialValue = text.value.isNotBlank())
        // Send appears when there is text or an attachment; otherwise the mic button offers voice
        // messages and, through onStartVideo, the circle capture.
        if (hasText || attachment != null) {
          GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_send),
            contentDescription = stringResource(R.string.chat_send),
            onClick = ::sendAttachment,
            enabled = !preparing && !state.uploading,
            accent = true,
            iconSize = 22.dp,
          )
        } else {
          MicButton(
            onStart = { beginVoice() },
            onStartVideo = { beginCircle() },
          )
        }
      }
    }
    // AnimatedVisibility so closing a panel retracts it; `activePanel` drives open/close and
    // `retainedPanel` keeps the last panel rendered through the exit animation.
    AnimatedVisibility(
      visible = activePanel != null,
      enter =
        expandVertically(
          animationSpec = if (motion) tween(ANIMATION_PANEL_EXPAND_MS, easing = FastOutSlowInEasing) else snap(),
          expandFrom = Alignment.Bottom,
        ) +
          fadeIn(
            animationSpec = if (motion) tween(ANIMATION_PANEL_FADE_MS) else snap(),
          ),
      exit =
        shrinkVertically(
          animationSpec = if (motion) tween(ANIMATION_PANEL_COLLAPSE_MS, easing = FastOutSlowInEasing) else snap(),
          shrinkTowards = Alignment.Bottom,
        ) +
          fadeOut(
            animationSpec = if (motion) tween(ANIMATION_PANEL_EXIT_FADE_MS) else snap(),
          ),
    ) {
      // During the exit animation activePanel is already null, so the retained key keeps the
      // closing panel drawn until it has collapsed.
      when (activePanel ?: retainedPanel.value) {
        // Emoji are appended to the end of the current text through onText, not inserted at the
        // cursor.
        PANEL_STICKERS ->
          StickerEmojiPanel(
            packs = stickerPacks,
            loading = stickersLoading,
            error = stickersError,
            onOpened = onLoadStickers,
            onBack = { stickersOpen = false },
            onSticker = onSendSticker,
            onEmoji = { onText(text.value + it) },
            onPreviewChanged = onStickerPreviewChanged,
          )
        else ->
          AttachmentPicker(
            library = library,
            onClose = { attachOpen = false },
            selected = attachment,
            onPick = ::selectAttachment,
          )
      }
    }
  }
}

// Keys of the panel shown under the composer.
private const val PANEL_STICKERS = "stickers"
/**
 * Compared by value in the when that picks the panel; any other value falls through to the
 * attachment picker.
 */
private const val PANEL_ATTACHMENTS = "attachments"

// Open and close timings of the composer's panel.
private const val ANIMATION_PANEL_EXPAND_MS = 280
/**
 * Opening takes 280 ms to expand and 200 ms to fade in, while closing is shorter at 240 ms and 160
 * ms. When motion is disabled, all four timings are replaced by snap.
 */
private const val ANIMATION_PANEL_FADE_MS = 200
private const val ANIMATION_PANEL_COLLAPSE_MS = 240
private const val ANIMATION_PANEL_EXIT_FADE_MS = 160
