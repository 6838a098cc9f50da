/*
 * Describes each stage of checking for, downloading and holding an update, and states after a
 * check carry the release they concern through to the downloaded file.
 */
package ru.welvetec.android.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState

    data object OtherChannel : UpdateState

    /**
     * A null problem means no download failure is recorded for this release.
     */
    data class Available(
        val release: AndroidRelease,
        val problem: DownloadProblem? = null,
    ) : UpdateState

    data class Downloading(val release: AndroidRelease, val percent: Int?) : UpdateState

    data class Ready(val release: AndroidRelease, val file: File) : UpdateState

    data object CheckFailed : UpdateState
}
