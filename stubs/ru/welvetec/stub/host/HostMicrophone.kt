/*
 * Test-side stand-in for the host's microphone: Robolectric's MediaRecorder shadow keeps the
 * recorder's settings and states but records nothing. This shadow (installed with
 * @Config(shadows = [HostMicrophone::class])) records as a device does: while recording, the input
 * level rises and falls like speech (getMaxAmplitude), and stop() writes the recording to the
 * output path: an MPEG-4 audio header followed by the recorded length of silence, about 12 kB a
 * second (it is not a decodable stream).
 */
package ru.welvetec.stub.host

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import kotlin.math.abs
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
open class HostMicrophone : ShadowMediaRecorder() {
    private var startedAt = 0L
    private var samples = 0

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
        last = this
    }

    /** The loudest sample since the last call, 0..32767. */
    @Implementation
    protected open fun getMaxAmplitude(): Int {
        if (state != STATE_RECORDING) return 0
        samples++
        return (abs(sin(samples / 3.0)) * 18_000 + 2_000).toInt()
    }

    @Implementation
    override fun stop() {
        val wasRecording = state == STATE_RECORDING
        super.stop()
        val path = outputPath ?: return
        if (!wasRecording) return
        // At least a second: a tap-and-send on a device still captures the start of speech.
        val seconds = ((SystemClock.uptimeMillis() - startedAt) / 1000L).coerceAtLeast(1L)
        File(path).outputStream().use { out ->
            out.write(M4A_HEADER)
            out.write(ByteArray((seconds * 12_000L).toInt()))
        }
    }

    companion object {
        /** The recorder that started last (its source, format and output path). */
        @JvmStatic var last: HostMicrophone? = null
            private set

        private val M4A_HEADER = byteArrayOf(
            0, 0, 0, 0x18, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte(),
            'M'.code.toByte(), '4'.code.toByte(), 'A'.code.toByte(), ' '.code.toByte(), 0, 0, 0, 0,
            'M'.code.toByte(), '4'.code.toByte(), 'A'.code.toByte(), ' '.code.toByte(),
            'i'.code.toByte(), 's'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(),
        )
    }
}
