/*
 * Holds socket event names as compile-time string constants, grouped by feature, and collects a
 * subset of them in inbound. Each value is a lower-case prefix and an action joined by a colon.
 * Nothing here sends or receives anything itself.
 */
package ru.welvetec.core.network.socket

/**
 * Event names used on the socket.
 */
object SocketEvents {
    // presence
    const val USER_STATUS = "user:status"
    const val PRESENCE_SET_ACTIVE = "presence:setActive"

    // chat
    const val CHAT_MARK_READ = "chat:markRead"
    /**
     * Paired with CHAT_MARK_READ above: this read name is in inbound, while the mark-read name is
     * left out of it.
     */
    const val CHAT_READ = "chat:read"
    const val MESSAGE_SEND = "message:send"
    const val MESSAGE_NEW = "message:new"
    /**
     * MESSAGE_EDIT and MESSAGE_UPDATED are distinct strings, and only the updated one is in
     * inbound. The same split holds for MESSAGE_DELETED and MESSAGE_PINNED against MESSAGE_DELETE
     * and MESSAGE_PIN.
     */
    const val MESSAGE_EDIT = "message:edit"
    const val MESSAGE_UPDATED = "message:updated"
    /**
     * REACTION_ADD and REACTION_REMOVE are absent from inbound, so REACTION_UPDATED is the only
     * reaction name in it.
     */
    const val REACTION_ADD = "reaction:add"
    const val REACTION_REMOVE = "reaction:remove"
    const val REACTION_UPDATED = "reaction:updated"
    const val MESSAGE_DELETE = "message:delete"
    const val MESSAGE_PIN = "message:pin"
    const val MESSAGE_DELETED = "message:deleted"
    const val MESSAGE_PINNED = "message:pinned"
    const val TYPING_START = "typing:start"
    const val TYPING_STOP = "typing:stop"

    // channels
    const val CHANNEL_MESSAGE = "channel:message"

    // 1:1 call signaling
    const val CALL_INVITE = "call:invite"
    const val CALL_OFFER = "call:offer"
    const val CALL_ANSWER = "call:answer"
    const val CALL_ICE = "call:ice"
    const val CALL_END = "call:end"
    const val CALL_REJECT = "call:reject"
    const val CALL_BUSY = "call:busy"
    const val CALL_READY = "call:ready"
    const val CALL_SYNC = "call:sync"
    /**
     * This value has a second colon, unlike most names here. It and CALL_HEARTBEAT are the only
     * call names left out of inbound.
     */
    const val CALL_SYNC_REQUEST = "call:sync:request"
    const val CALL_SYNC_EMPTY = "call:sync:empty"
    const val CALL_STATE = "call:state"
    const val CALL_HEARTBEAT = "call:heartbeat"
    const val CALL_PEER_DEVICE_REPLACED = "call:peer-device-replaced"
    const val CALL_DEVICE_REPLACED = "call:device-replaced"
    const val CALL_DEVICE_CONFLICT = "call:device-conflict"
    const val CALL_PARTICIPANT_LEFT = "call:participant-left"

    // screen share
    const val SCREEN_SOURCES_REQUEST = "screen:sources-request"
    /**
     * Of the screen names, only SCREEN_SOURCES and SCREEN_READY are in inbound.
     */
    const val SCREEN_SOURCES = "screen:sources"
    const val SCREEN_SOURCE = "screen:source"
    const val SCREEN_READY = "screen:ready"
    const val SCREEN_WATCH = "screen:watch"

    // channel voice
    const val VOICE_JOIN = "voice:join"
    const val VOICE_LEAVE = "voice:leave"
    /**
     * VOICE_UPDATE is in inbound even though VOICE_JOIN and VOICE_LEAVE beside it are not.
     */
    const val VOICE_UPDATE = "voice:update"
    const val VOICE_OFFER = "voice:offer"
    const val VOICE_ANSWER = "voice:answer"
    const val VOICE_ICE = "voice:ice"
    const val VOICE_STATE = "voice:state"
    const val VOICE_VISUAL_REQUEST = "voice:visual-request"
    const val VOICE_VISUAL_STATE = "voice:visual-state"
    const val VOICE_VISUAL_SYNC = "voice:visual-sync"

    const val WATCH_PRESENCE = "watch:presence"
    const val WATCH_STATE = "watch:state"
    /**
     * All five watch names are in inbound, including WATCH_REQUEST, although the other request
     * names are left out.
     */
    const val WATCH_REQUEST = "watch:request"
    const val WATCH_STOP = "watch:stop"
    const val WATCH_RECOMMENDATIONS = "watch:recommendations"

    /**
     * Of the voice-music names, only STATE, STOP and EMPTY are in inbound; REQUEST through LISTEN
     * are not.
     */
    const val VOICE_MUSIC_STATE = "voice-music:state"
    const val VOICE_MUSIC_STOP = "voice-music:stop"
    const val VOICE_MUSIC_EMPTY = "voice-music:empty"
    const val VOICE_MUSIC_REQUEST = "voice-music:request"
    const val VOICE_MUSIC_START = "voice-music:start"
    const val VOICE_MUSIC_NEXT = "voice-music:next"
    const val VOICE_MUSIC_QUEUE_REMOVE = "voice-music:queue-remove"
    const val VOICE_MUSIC_QUEUE_PLAY = "voice-music:queue-play"
    const val VOICE_MUSIC_SUGGEST = "voice-music:suggest"
    const val VOICE_MUSIC_REVIEW = "voice-music:review"
    const val VOICE_MUSIC_LISTEN = "voice-music:listen"
    /**
     * The names from here to VOICE_ROSTER use the voice: prefix despite following the music block.
     * All of them are in inbound except VOICE_MOVE and VOICE_MODERATE, and so is CHANNELS_UPDATE.
     */
    const val VOICE_PEER_JOINED = "voice:peer-joined"
    const val VOICE_PEER_LEFT = "voice:peer-left"
    const val VOICE_MOVE = "voice:move"
    const val VOICE_MOVED = "voice:moved"
    const val VOICE_REPLACED = "voice:replaced"
    const val VOICE_KICKED = "voice:kicked"
    const val VOICE_MODERATE = "voice:moderate"
    const val VOICE_FORCE_MUTE = "voice:forceMute"
    const val VOICE_ROSTER = "voice:roster"
    const val CHANNELS_UPDATE = "channels:update"

    /**
     * Built when the object is first initialised, as a read-only List in which no name appears
     * twice. Nothing ties it to the declarations above, so a constant added there is absent from
     * this list until it is also written here.
     */
    val inbound = listOf(
        MESSAGE_NEW, MESSAGE_UPDATED, MESSAGE_DELETED, MESSAGE_PINNED,
        REACTION_UPDATED, CHAT_READ, USER_STATUS, CHANNEL_MESSAGE,
        TYPING_START, TYPING_STOP,
        CALL_INVITE, CALL_OFFER, CALL_ANSWER, CALL_ICE, CALL_END, CALL_REJECT, CALL_BUSY, CALL_READY, CALL_SYNC, CALL_SYNC_EMPTY, CALL_STATE, CALL_DEVICE_REPLACED, CALL_DEVICE_CONFLICT, CALL_PEER_DEVICE_REPLACED, CALL_PARTICIPANT_LEFT,
        SCREEN_SOURCES, SCREEN_READY,
        VOICE_OFFER, VOICE_ANSWER, VOICE_ICE, VOICE_STATE,
        VOICE_VISUAL_STATE, VOICE_VISUAL_SYNC,
        WATCH_PRESENCE, WATCH_STATE, WATCH_REQUEST, WATCH_STOP,
        WATCH_RECOMMENDATIONS,
        VOICE_MUSIC_STATE, VOICE_MUSIC_STOP, VOICE_MUSIC_EMPTY,
        VOICE_PEER_JOINED, VOICE_PEER_LEFT, VOICE_UPDATE, VOICE_ROSTER, VOICE_MOVED, CHANNELS_UPDATE,
        VOICE_REPLACED, VOICE_KICKED, VOICE_FORCE_MUTE,
    )
}
