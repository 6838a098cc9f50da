/*
 * Holds one immutable snapshot of the voice screen: connection progress, mute flags, roster, video
 * tracks, watch and music state, and any error. visibleParticipants is recomputed on every read.
 */
package ru.welvetec.android.ui.voice

import org.webrtc.VideoTrack
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.network.api.MusicTrack

/**
 * Defaults start muted with no channel. The self id reaches overlaySelfVoice only while joined,
 * otherwise null. Its mute argument is true if any of muted, deafened or forceMuted holds:
 * deafened alone gives true with forceMuted still false.
 */
data class VoiceUiState(
  val channel: Channel? = null,
  val chatId: String? = null,
  val screenSharing: Boolean = false,
  val screenPending: Boolean = false,
  val cameraPending: Boolean = false,
  val localVideo: VideoTrack? = null,
  val videos: List<VoiceVideoPeer> = emptyList(),
  val screenAudioUsers: Set<String> = emptySet(),
  val watch: VoiceWatchState? = null,
  val watching: Boolean = false,
  val music: VoiceMusicState? = null,
  val listening: Boolean = false,
  val mediaBusy: Boolean = false,
  val library: List<MusicTrack> = emptyList(),
  val joining: Boolean = false,
  val reconnecting: Boolean = false,
  val joined: Boolean = false,
  val muted: Boolean = true,
  val deafened: Boolean = false,
  val forceMuted: Boolean = false,
  val participants: List<ChannelParticipant> = emptyList(),
  val selfId: String? = null,
  val connectedPeers: Int = 0,
  val error: String? = null,
) {
  // Shows the local user's own voice state on top of the roster once joined.
  val visibleParticipants: List<ChannelParticipant>
    get() = overlaySelfVoice(
      participants,
      if (joined) selfId else null,
      muted || deafened || forceMuted,
      forceMuted,
    )
}
