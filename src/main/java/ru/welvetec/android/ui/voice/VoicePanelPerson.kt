/*
 * Shows the participant menu for one channel participant who is not the local user, with an expand
 * callback when that participant's video is shown.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import org.webrtc.EglBase
import ru.welvetec.core.model.ChannelParticipant

@Composable
internal fun VoicePanelPerson(
  person: ChannelParticipant,
  selfId: String?,
  state: VoiceUiState,
  shownVideos: List<VoiceVideoPeer>,
  eglContext: EglBase.Context?,
  onExpandedVideoChange: (VoiceVideoPeer?) -> Unit,
  participantMenu: @Composable (ChannelParticipant, (() -> Unit)?) -> Unit,
) {
  // A non-null selfId argument wins; when it is null, the UI state's selfId decides who counts as
  // self.
  if (person.userId != (selfId ?: state.selfId)) {
    // Keying by userId keeps each menu's composition state tied to its participant as the list
    // changes.
    key(person.userId) {
      val video = shownVideos.firstOrNull { it.userId == person.userId }
      // The expand action is offered only for a shown video that can be rendered.
      participantMenu(
        person,
        if (video != null && eglContext != null) {
          { onExpandedVideoChange(video) }
        } else {
          null
        },
      )
    }
  }
}
