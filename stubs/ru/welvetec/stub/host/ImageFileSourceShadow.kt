/*
 * Test-side stand-in for the host: Robolectric's native ImageDecoder cannot open a File source
 * (ImageDecoder.createSource(File)): its decoder from the file's descriptor comes back null, so
 * decodeBitmap fails with a NullPointerException, while on a device the file is decoded. This
 * shadow (registered in src/test/resources/robolectric.properties) decodes the file's bytes through
 * a ByteBuffer source instead, which Robolectric's native decoder reads.
 */
package ru.welvetec.stub.host

import android.graphics.ImageDecoder
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.graphics.ImageDecoder\$FileSource", isInAndroidSdk = false, minSdk = 28)
class ImageFileSourceShadow {
    @RealObject
    private lateinit var source: Any

    @Implementation
    protected fun createImageDecoder(preferAnimation: Boolean): ImageDecoder {
        val file = source.javaClass.getDeclaredField("mFile").apply { isAccessible = true }.get(source) as File
        val bytes = ImageDecoder.createSource(ByteBuffer.wrap(file.readBytes()))
        return bytes.javaClass.getDeclaredMethod("createImageDecoder", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(bytes, preferAnimation) as ImageDecoder
    }
}
