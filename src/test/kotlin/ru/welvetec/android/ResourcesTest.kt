/*
 * Checks under Robolectric that every integer id in the nested classes of the app's and the design
 * system's R classes resolves to a resource of the same type and name.
 */
package ru.welvetec.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** Every id of the checked-in R classes names the same resource in the APK the build links. */
    @Test
    fun everyCheckedInIdNamesItsResource() {
        val resources = ApplicationProvider.getApplicationContext<Application>().resources
        val classes = R::class.java.classes.toList() + ru.welvetec.core.designsystem.R::class.java.classes
        var checked = 0
        for (type in classes) {
            for (field in type.fields) {
                // R field names use underscores where style names use dots, so a field such as
                // Theme_App is compared as style/Theme.App.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                // The expected name carries the app's package for the design system's ids too.
                assertEquals(
                    "ru.welvetec.android:${type.simpleName}/$name",
                    resources.getResourceName(field.getInt(null)),
                )
                checked++
            }
        }
        // A floor on the count keeps the test from passing when reflection finds no classes or
        // fields.
        assertEquals(true, checked > 1000)
    }
}
