/*
 * Receives the reply and mark-read broadcasts and hands them to MessageNotifications.act. goAsync
 * keeps the broadcast pending while act suspends, and the finally block finishes it whether act
 * returns or throws.
 */
package ru.welvetec.android.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class MessageNotificationReceiver : Hilt_MessageNotificationReceiver() {
    @Inject lateinit var messages: MessageNotifications
    override fun onReceive(context: Context, intent: Intent) {
        // The generated base injects the fields in its onReceive, so it runs first.
        super.onReceive(context, intent)
        val result = goAsync()
        CoroutineScope(Dispatchers.Main.immediate).launch { try { messages.act(intent) } finally { result.finish() } }
    }
}
