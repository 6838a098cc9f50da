/*
 * Saving carries an optional progress value; Saved and Failed carry no data.
 */
package ru.welvetec.android.ui.media

sealed class GallerySaveState {
    data class Saving(val progress: Float?) : GallerySaveState()
    data object Saved : GallerySaveState()
    data object Failed : GallerySaveState()
}
