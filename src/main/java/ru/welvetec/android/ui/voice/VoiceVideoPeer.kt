/*
 * Ties a VideoTrack to its socket, user and receiver ids.
 */
package ru.welvetec.android.ui.voice

import org.webrtc.VideoTrack

data class VoiceVideoPeer(
  val socketId: String,
  val userId: String,
  val track: VideoTrack,
  val receiverId: String,
)
