/*
 * Records a voice message into a new m4a file and holds the live MediaRecorder and its target file
 * as shared state, so that isRecording, amplitude, stop and discard all act on the same session.
 * start configures and starts the recorder, and if any step fails it releases what it built and
 * deletes the file. stop ends the session and returns the file only if it is big enough. discard
 * ends the session and deletes the file.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Записывает голосовое в m4a через [MediaRecorder]. При [noiseSuppression] берёт источник
 * с шумоподавлением (VOICE_COMMUNICATION), иначе — обычный микрофон. Владеет состоянием записи.
 */
class VoiceRecorder(private val context: Context) {

    companion object {
        @Volatile var noiseSuppression: Boolean = true
    }

    private var recorder: MediaRecorder? = null
    private var target: File? = null

    val isRecording: Boolean get() = recorder != null

    @Suppress("DEPRECATION")
    fun start(): Boolean {
        // These are kept outside runCatching so the failure branch can release the recorder and
        // delete the file even when the exception comes before recorder and target are assigned.
        var createdFile: File? = null
        var createdRecorder: MediaRecorder? = null
        return runCatching {
            val file = MediaFiles.newFile(context, "m4a")
            createdFile = file
            // API 31 and above use the constructor that takes a Context; older devices use the
            // deprecated no-argument one, which is why start has @Suppress.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            createdRecorder = r
            r.setAudioSource(
                if (noiseSuppression) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                else MediaRecorder.AudioSource.MIC
            )
            // MediaRecorder expects this order: source, format, encoder settings, output file,
            // prepare, start. A wrong order throws, and getOrElse turns that into false.
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(96_000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            // The fields are assigned only after start succeeds, so isRecording is true only while
            // a recorder is actually running.
            recorder = r
            target = file
            true
        }.getOrElse {
            runCatching { createdRecorder?.release() }
            createdFile?.delete()
            discard()
            false
        }
    }

    /** Нормализованная амплитуда 0..1 для волновой формы. */
    fun amplitude(): Float = runCatching {
        // With no recorder this gives 0. A maxAmplitude of 11,000 gives 0.5, and 30,000 is clamped
        // to 1.
        val m = recorder?.maxAmplitude ?: 0
        (m / 22_000f).coerceIn(0f, 1f)
    }.getOrDefault(0f)

    /** Останавливает запись и возвращает файл (или null, если слишком короткая/ошибка). */
    fun stop(minBytes: Long = 1_200L): File? {
        val file = target
        // stop and release are wrapped separately so a throwing stop still lets release run and
        // the fields still get cleared.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        target = null
        if (file == null) return null
        // With the default minBytes of 1,200, a 1,000-byte file is deleted and null is returned.
        if (!file.exists() || file.length() < minBytes) {
            file.delete()
            return null
        }
        return file
    }

    /**
     * Unlike stop, this always deletes the target file.
     */
    fun discard() {
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        target?.delete()
        target = null
    }
}
