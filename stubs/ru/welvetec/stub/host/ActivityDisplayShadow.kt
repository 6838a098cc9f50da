/*
 * Test-side stand-in for the host: under Robolectric an activity's base context is not marked as
 * a visual context, so Context.getDisplay() throws there while on a device it returns the display
 * the window is on. This shadow (registered in src/test/resources/robolectric.properties) keeps
 * Robolectric's own ContextImpl shadow and answers getDisplay() with the default display.
 */
package ru.welvetec.stub.host

import android.view.Display
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDisplay

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ActivityDisplayShadow : ShadowContextImpl() {
    @Implementation
    protected fun getDisplay(): Display = ShadowDisplay.getDefaultDisplay()
}
