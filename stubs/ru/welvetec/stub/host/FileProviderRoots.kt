/*
 * Test-side stand-in for the host: AndroidX's FileProvider keeps each authority's roots in a
 * static cache, filled from the data directory of the first test that used it. On a device that
 * directory never changes; under Robolectric every test has its own while the statics live on in
 * the test JVM. This Robolectric plugin (registered in src/test/resources/META-INF/services)
 * empties the cache as each test sets up its app, so the provider's roots are read anew.
 */
package ru.welvetec.stub.host

import androidx.core.content.FileProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class FileProviderRoots : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        synchronized(cache) { cache.clear() }
    }
}
