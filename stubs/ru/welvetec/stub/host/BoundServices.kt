// Host stand-in for the Android system's binding of an app's bound service. Under Robolectric a
// bindService call never creates the service; this creates it through Robolectric's
// ServiceController (its onCreate runs on the app's own graph) and hands the binder its onBind
// gives for the intent to every bindService call with that intent, as the system would.
package ru.welvetec.stub.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object BoundServices {
    private val served = mutableListOf<ServiceController<out Service>>()

    /** Creates [service] and serves its binder for intents with [action] aimed at it. */
    private fun <T : Service> serve(context: Context, service: Class<T>, action: String): ServiceController<T> {
        val app = context.applicationContext as Application
        val component = ComponentName(app, service)
        val intent = Intent(action).setClassName(app.packageName, service.name)
        val controller = Robolectric.buildService(service, intent).create()
        val binder = controller.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        return controller
    }

    /**
     * Serves every service of the app's manifest that has intent filters, for each of their
     * actions, as the system would once the app binds one; [release] ends them with the app.
     */
    fun serveDeclared(context: Context) {
        val app = context.applicationContext as Application
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty().forEach { info ->
            val filters = shadowOf(app.packageManager).getIntentFiltersForService(ComponentName(app, info.name))
            filters.flatMap { it.actionsIterator().asSequence().toList() }.forEach { action ->
                @Suppress("UNCHECKED_CAST")
                served += serve(app, Class.forName(info.name) as Class<Service>, action)
            }
        }
    }

    /** The running instance of a served service. */
    fun <T : Service> running(type: Class<T>): T = served.map { it.get() }.filterIsInstance(type).single()

    /** Destroys the served services, as the system does when the app's process ends. */
    fun release() {
        served.forEach { runCatching { it.destroy() } }
        served.clear()
    }
}
