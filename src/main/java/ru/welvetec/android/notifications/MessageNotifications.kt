/*
 * Posts and clears one notification per account and chat for incoming messages, and carries out
 * the reply and mark-read actions sent back from them. start must run first. It launches one
 * collector that sweeps away stale notifications and one that turns realtime events into show or
 * clearAt calls, then starts the realtime coordinator. All notifications share one id and differ
 * only by a tag built from owner and chat, so every lookup goes through active and tag. act runs
 * from the broadcast receiver and re-checks the session before it sends or marks anything read.
 */
package ru.welvetec.android.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.welvetec.android.AppLanguage
import ru.welvetec.android.MainActivity
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.ConversationEvent
import ru.welvetec.core.data.MessageRepository
import ru.welvetec.core.data.RealtimeCoordinator
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.data.SettingsRepository
import ru.welvetec.core.database.ChatDao
import ru.welvetec.core.database.MessageDao
import ru.welvetec.core.database.ReadStateDao
import ru.welvetec.core.database.UserDao

/**
 * Captures 2 to 32 letters, digits, underscores or dots after an @.
 */
private val mentionPattern = Regex("@([A-Za-z0-9_.]{2,32})")
internal fun messageMentioned(content: String, username: String) =
    username.isNotBlank() && mentionPattern.findAll(content).any { match -> match.groupValues[1].equals(username, ignoreCase = true) || match.groupValues[1].trimEnd('.').equals(username, ignoreCase = true) }

/**
 * A mention always passes. Otherwise the chat must be neither muted nor mentions-only, and
 * muteUntil must be null or not after now. A muteUntil equal to now passes, while a muteUntil of
 * now plus one hour blocks.
 */
internal fun passesNotificationRules(muted: Boolean, muteUntil: Instant?, mentionsOnly: Boolean, mentioned: Boolean, now: Instant = Instant.now()) =
    mentioned || ((!muted && !mentionsOnly) && (muteUntil == null || !muteUntil.isAfter(now)))

/**
 * Stacks messages by rebuilding the style from the previous notification. It drops messages at or
 * before readAt and keeps the newest PREVIEW_HISTORY_LIMIT minus one, which is 4, then appends
 * current, so at most 5 lines show.
 */
internal fun messageNotificationStyle(
    self: Person,
    title: String?,
    previous: Notification?,
    current: NotificationCompat.MessagingStyle.Message,
    readAt: Instant?,
): NotificationCompat.MessagingStyle {
    // A non-null title marks a group conversation; show passes a title only for group chats.
    val style = NotificationCompat.MessagingStyle(self).setGroupConversation(title != null)
    if (title != null) style.setConversationTitle(title)
    (previous?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.messages } ?: emptyList())
        .filter { message -> readAt == null || message.timestamp > readAt.toEpochMilli() }.takeLast(PREVIEW_HISTORY_LIMIT - 1).forEach { style.addMessage(it) }
    return style.addMessage(current)
}

/**
 * Returns null instead of throwing on text Instant.parse rejects, so callers treat a bad timestamp
 * as missing.
 */
private fun String.instant(): Instant? = runCatching { Instant.parse(this) }.getOrNull()
const val OPEN_MESSAGE = "ru.welvetec.android.OPEN_MESSAGE"
const val MESSAGE_CHANNEL = "incoming_messages"
private const val NOTIFICATION_ID = 4201; private const val TAG_PREFIX = "inbox/"; private const val PREVIEW_HISTORY_LIMIT = 5
private const val REPLY = "ru.welvetec.android.MESSAGE_REPLY"; private const val READ = "ru.welvetec.android.MESSAGE_READ"
private const val EXTRA_MESSAGE_ID = "messageId"; private const val REPLY_TEXT = "reply"; private const val EXTRA_HAS_PREVIEW = "hasMessagePreview"

@Singleton
class MessageNotifications @Inject constructor(
  @param:ApplicationContext private val context: Context,
  private val realtime: RealtimeCoordinator,
  private val session: SessionRepository,
  private val chats: ChatRepository,
  private val chatDao: ChatDao,
  private val messageDao: MessageDao,
  private val readDao: ReadStateDao,
  private val users: UserDao,
  private val messages: MessageRepository,
  private val settings: SettingsRepository,
) {
  /**
   * SupervisorJob keeps a failure in one collector from cancelling the other.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val manager = context.getSystemService(NotificationManager::class.java)
  /**
   * Written by setForeground and read by show both before and after its suspending steps.
   */
  private var foreground = false

  fun start() {
    // The sweep runs again whenever the session state changes or the preview setting flips;
    // distinctUntilChanged ignores unrelated preference changes.
    scope.launch {
      combine(
        session.state,
        settings.prefs.map { prefs -> prefs.notifPreview }.distinctUntilChanged(),
      ) { current, preview -> current to preview }
        .collect { (current, preview) ->
          if (current is SessionState.Unknown) return@collect
          // When signed out, owner and prefix are null, and every inbox notification is cancelled.
          val owner = (current as? SessionState.SignedIn)?.user?.id
          // The trailing slash stops owner "a" from matching tags of owner "ab"; the encoding
          // matches the one tag uses.
          val scope = owner?.let { "inbox/${Uri.encode(it)}/" }
          // Drops inbox notifications of other accounts, and previews once previews are turned off.
          manager.activeNotifications
            .filter { status ->
              status.tag
                ?.takeIf { tag -> tag.startsWith("inbox/") } != null &&
                (
                  scope == null ||
                    !status.tag.startsWith(scope) ||
                    (
                      !preview &&
                        status.notification.extras.getBoolean("hasMessagePreview", true)
                    )
                  )
            }
            .forEach { status -> manager.cancel(status.tag, NOTIFICATION_ID) }
        }
    }
    scope.launch {
      // Events from an account or session generation that is no longer current are ignored.
      realtime.conversations.collect { event ->
        if (!session.isCurrent(event.account, event.generation)) return@collect
        try {
          when (event) {
            is ConversationEvent.Incoming -> show(event)
            is ConversationEvent.Read -> clearAt(event.account, event.chatId, event.at?.instant())
          }
        } catch (error: CancellationException) {
          // Rethrown so that cancelling the scope still ends the collection.
          throw error
        } catch (failure: Exception) {
          // A failed event does not stop the conversation stream.
        }
      }
    }
    // When start is called on the main thread, Main.immediate lets both collectors subscribe
    // before the coordinator starts emitting.
    realtime.start()
  }

  fun setForeground(value: Boolean) {
    foreground = value
  }

  fun clear(owner: String, chat: String) {
    manager.cancel(tag(owner, chat), NOTIFICATION_ID)
  }

  /**
   * Clears only when the shown message is at or before the read time: a notification with a when
   * of 1000 ms stays for a read time of 999 ms. A null time clears unconditionally.
   */
  private fun clearAt(owner: String, chatId: String, at: Instant?) {
    val active = active(owner, chatId) ?: return
    if (at == null || active.`when` <= at.toEpochMilli()) clear(owner, chatId)
  }

  /**
   * Cheap checks come first, then local and network lookups, then foreground and session are
   * checked again because those steps suspend.
   */
  private suspend fun show(event: ConversationEvent.Incoming) {
    val message = event.message
    val owner = event.account
    // Skips when the app is in the foreground, notifications are off, an id is blank, or the
    // content carries the call prefix.
    if (
      foreground ||
      !manager.areNotificationsEnabled() ||
      message.chatId.isBlank() ||
      message.id.isBlank() ||
      message.content.startsWith("mw:call:")
    ) {
      return
    }
    // A message whose createdAt cannot be parsed is never shown.
    val messageAt = message.createdAt.instant() ?: return
    val active = active(owner, message.chatId)
    // Skips a message that is already shown and one older than the shown one, so late arrivals
    // never rewind the notification; an equal time is allowed.
    if (
      active != null &&
      (
        active.extras.getString(EXTRA_MESSAGE_ID) == message.id ||
          active.`when` > messageAt.toEpochMilli()
        )
    ) {
      return
    }
    // An unknown chat is refreshed once, bounded by FULL_SYNC_TIMEOUT_MS, then read again; a
    // timeout or a still-missing chat drops the message.
    val local = chatDao.byId(message.chatId, owner)
      ?: run {
        withTimeoutOrNull(FULL_SYNC_TIMEOUT_MS) { chats.refreshChat(message.chatId) }
        chatDao.byId(message.chatId, owner)
      }
      ?: return
    if (owner !in local.memberIds) return
    val cursor = readDao.observeCursor(local.id, owner, owner).first()?.instant()
    // A read cursor at or after the message means it was already read here or elsewhere.
    if (cursor != null && cursor >= messageAt) return
    // One query loads both users. Either may be missing, in which case the names below fall back.
    val known = users.byIds(listOf(owner, message.senderId), owner)
    val self = known.firstOrNull { user -> user.id == owner }
    val sender = known.firstOrNull { user -> user.id == message.senderId }
    val mentioned = messageMentioned(message.content, self?.username.orEmpty())
    if (
      !passesNotificationRules(
        local.muted,
        local.muteUntil?.instant(),
        local.mentionsOnly,
        mentioned,
      )
    ) return
    // The app may have come to the foreground or the account may have switched while the lookups
    // above suspended.
    if (foreground || !session.isCurrent(owner, event.generation)) return
    val localized = AppLanguage.wrapContext(context)
    val fallback = localized.getString(
      if (mentioned) R.string.message_notification_mention else R.string.message_notification_new,
    )
    val prefs = settings.prefs.value
    // Content shows only when both the chat and the global setting allow it. Otherwise the body is
    // the fallback text and no messaging style is set.
    val showContent = local.showPreview && prefs.notifPreview
    val body = if (!showContent) {
      fallback
    } else {
      // Text previews are cut to 240 characters, and a blank preview falls back to the generic
      // text.
      when (val label = MessagePreview.label(message)) {
        is MessagePreview.Label.Res -> localized.getString(label.id)
        is MessagePreview.Label.Text -> label.value.take(240).ifBlank { fallback }
      }
    }
    // Falls back from display name to username to the generic text.
    val senderName = sender?.displayName?.takeIf(String::isNotBlank)
      ?: sender?.username?.takeIf(String::isNotBlank)
      ?: fallback
    // Groups take the chat name when it is not blank; one-to-one chats take the sender name.
    val title = if (local.isGroup) local.name?.takeIf(String::isNotBlank) ?: senderName else senderName
    val destination = MessageDestination(owner, local.id, message.id)
    // Called on every post, so the channel name follows the current language.
    createChannel(localized)
    // The public version shows only the app name and the generic text where the private content is
    // hidden.
    val notification = base(localized, destination)
      .setContentTitle(title)
      .setContentText(body)
      .setWhen(messageAt.toEpochMilli())
      .setShowWhen(true)
      .setSilent(!prefs.notifSound)
      .setAllowSystemGeneratedContextualActions(showContent)
      .addExtras(Bundle().apply {
        // start's sweep reads this flag to cancel notifications with previews once previews are
        // turned off.
        putBoolean(
          "hasMessagePreview",
          showContent,
        )
      })
      .setPublicVersion(
        NotificationCompat.Builder(localized, "incoming_messages")
          .setSmallIcon(R.drawable.ic_voice_notification)
          .setContentTitle(localized.getString(R.string.app_name))
          .setContentText(fallback)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .build(),
      )
    if (showContent) {
      val user = Person.Builder()
        .setName(
          self?.displayName?.takeIf(String::isNotBlank)
            ?: self?.username?.takeIf(String::isNotBlank)
            ?: localized.getString(R.string.message_notification_you),
        )
        .setKey(owner)
        .build()
      val speaker = Person.Builder()
        .setName(senderName)
        .setKey(message.senderId)
        .build()
      // Passing the shown notification and the read cursor keeps the unread history and drops what
      // was read.
      notification.setStyle(
        messageNotificationStyle(
          user,
          title.takeIf { local.isGroup },
          active,
          NotificationCompat.MessagingStyle.Message(
            body,
            messageAt.toEpochMilli(),
            speaker,
          ),
          cursor,
        ),
      )
    }
    // Posting with the same tag and id replaces the chat's earlier notification.
    manager.notify(tag(owner, local.id), NOTIFICATION_ID, notification.build())
  }

  /**
   * Builds the shared part of every message notification: tap to open, a reply action with text
   * input, and a read action. The message id extra lets show and act tell which message is on
   * screen.
   */
  private fun base(
    localized: Context,
    destination: MessageDestination,
  ): NotificationCompat.Builder {
    // The per-message data URI keeps these PendingIntents apart, since they share request code 0
    // and FLAG_UPDATE_CURRENT and intent equality compares data.
    val open = Intent(context, MainActivity::class.java)
      .setAction("ru.welvetec.android.OPEN_MESSAGE")
      .setData(destination.uri("ru.welvetec.android.OPEN_MESSAGE"))
    val replyLabel = localized.getString(R.string.message_notification_reply)
    val remoteInput = RemoteInput.Builder("reply")
      .setLabel(replyLabel)
      .build()
    val reply =
      NotificationCompat.Action.Builder(
        0,
        replyLabel,
        broadcast(destination, "ru.welvetec.android.MESSAGE_REPLY", mutable = true),
      )
        .addRemoteInput(remoteInput)
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .setShowsUserInterface(false)
        .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAuthenticationRequired(true) }
    return NotificationCompat.Builder(localized, "incoming_messages")
      .setSmallIcon(R.drawable.ic_voice_notification)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .addExtras(Bundle().apply { putString(EXTRA_MESSAGE_ID, destination.messageId) })
      .setContentIntent(
        PendingIntent.getActivity(
          context,
          0,
          open,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
      )
      .setAutoCancel(true)
      .addAction(reply.build())
      .addAction(
        NotificationCompat.Action.Builder(
          0,
          localized.getString(R.string.message_notification_read),
          broadcast(destination, "ru.welvetec.android.MESSAGE_READ"),
        ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
          .setShowsUserInterface(false)
          .build(),
      )
  }

  /**
   * Returns true internally only when the requested work finished for the current session; a
   * failed reply shows a toast, while a failed mark-read stays silent.
   */
  suspend fun act(intent: Intent) {
    if (
      intent.action != "ru.welvetec.android.MESSAGE_REPLY" &&
      intent.action != "ru.welvetec.android.MESSAGE_READ"
    ) return
    val destination = MessageDestination.from(intent) ?: return
    // Reply text is trimmed and must be 1 to 16000 characters; anything else returns without a
    // toast.
    val text = if (intent.action == "ru.welvetec.android.MESSAGE_REPLY") {
      RemoteInput.getResultsFromIntent(intent)
        ?.getCharSequence("reply")
        ?.toString()
        ?.trim()
        ?.takeIf { body -> body.isNotEmpty() && body.length <= 16000 }
      ?: return
    } else {
      null
    }
    val handled = runCatching {
      // Restoring the session is bounded to 7.5 s, and a timeout counts as unhandled.
      withTimeoutOrNull(7_500L) {
        session.restore()
        true
      } ?: return@runCatching false
      // The generation is captured after restore and checked again before each step that writes,
      // so a switch of account stops the action.
      val generation = session.generation
      if (!session.isCurrent(destination.owner, generation)) return@runCatching false
      chatDao.byId(destination.chatId, destination.owner) ?: return@runCatching false
      if (text != null) {
        val replyTo = messageDao.byId(destination.messageId, destination.owner)
          ?.takeIf { message -> message.chatId == destination.chatId }
          ?.id
        if (!session.isCurrent(destination.owner, generation)) return@runCatching false
        // An empty result from send is treated as a failed reply.
        if (messages.send(destination.chatId, destination.owner, text, replyTo).isEmpty()) {
          return@runCatching false
        }
      }
      // If the notification no longer shows this message, because a newer one replaced it or it
      // was cleared, nothing is marked read. A reply still counts as handled, since its send
      // already succeeded.
      active(destination.owner, destination.chatId)
        ?.extras
        ?.getString(EXTRA_MESSAGE_ID)
        ?.takeIf { id -> id == destination.messageId }
      ?: return@runCatching text != null
      if (session.isCurrent(destination.owner, generation)) {
        try {
          // Marks the chat read up to the current time.
          chats.markRead(destination.chatId, destination.owner, Instant.now().toString())
        } catch (error: CancellationException) {
          throw error
        } catch (failure: Exception) {
          // A failed mark-read does not fail a reply that was already sent.
          return@runCatching text != null
        }
      }
      // Checked again because a newer message may have replaced the notification while markRead
      // suspended.
      active(destination.owner, destination.chatId)
        ?.extras
        ?.getString(EXTRA_MESSAGE_ID)
        ?.takeIf { id -> id == destination.messageId }
      ?.let { clear(destination.owner, destination.chatId) }
      true
    }.onFailure { failure ->
      // Cancellation and errors propagate; other failures count as unhandled.
      if (failure is CancellationException || failure !is Exception) throw failure
    }.getOrDefault(false)
    if (!handled && text != null) {
      Toast.makeText(
        AppLanguage.wrapContext(context),
        R.string.message_notification_reply_error,
        Toast.LENGTH_LONG,
      ).show()
    }
  }

  /**
   * The reply intent must be mutable so the system can add the typed text, and it is one-shot. The
   * read intent stays immutable.
   */
  private fun broadcast(
    destination: MessageDestination,
    action: String,
    mutable: Boolean = false,
  ): PendingIntent {
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
      if (mutable) (PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ONE_SHOT) else PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, MessageNotificationReceiver::class.java)
        .setAction(action)
        .setData(destination.uri(action)),
      flags,
    )
  }

  /**
   * Returns the notification currently posted for this owner and chat, or null.
   */
  private fun active(owner: String, chatId: String) = manager.activeNotifications
    .firstOrNull { status -> status.id == NOTIFICATION_ID && status.tag == tag(owner, chatId) }
    ?.notification

  companion object {
    private const val EXTRA_MESSAGE_ID = "messageId"
    private const val FULL_SYNC_TIMEOUT_MS = 2_500L

    /**
     * Encoding keeps a slash inside an id from breaking the prefix match in start.
     */
    private fun tag(owner: String, chatId: String) =
      "inbox/${Uri.encode(owner)}/${Uri.encode(chatId)}"

    fun createChannel(context: Context) {
      context.getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(
          "incoming_messages",
          context.getString(R.string.message_notification_channel),
          NotificationManager.IMPORTANCE_DEFAULT,
        ),
      )
    }
  }
}
