/*
 * Test-side stand-in for the host: Robolectric only records the services an app starts and stops;
 * on a device the system then creates each service once, delivers every start to onStartCommand
 * on the main thread and destroys it when it is stopped. run() does that for the starts and stops
 * recorded so far (stops first, so a service stopped and started again runs afresh); deliver()
 * makes the main looper run it whenever it goes idle, as the system would soon after each start.
 */
package ru.welvetec.stub.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.os.Looper
import android.os.MessageQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object StartedServices {
    private val running = LinkedHashMap<ComponentName, ServiceController<out Service>>()
    private var startId = 0
    private var idle: MessageQueue.IdleHandler? = null

    fun deliver(app: Application) {
        idle?.let { Looper.getMainLooper().queue.removeIdleHandler(it) }
        idle = MessageQueue.IdleHandler { run(app); true }.also { Looper.getMainLooper().queue.addIdleHandler(it) }
    }

    fun run(app: Application) {
        val shadow = shadowOf(app)
        while (true) {
            val stopped = shadow.nextStoppedService ?: break
            running.remove(stopped.component)?.destroy()
        }
        running.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val component = intent.component ?: continue
            val controller = running.getOrPut(component) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<out Service>
                Robolectric.buildService(type, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Destroys every running service, as the system does when the app's process ends. */
    fun stopAll() {
        idle?.let { Looper.getMainLooper().queue.removeIdleHandler(it) }
        idle = null
        running.values.forEach { runCatching { it.destroy() } }
        running.clear()
    }
}
