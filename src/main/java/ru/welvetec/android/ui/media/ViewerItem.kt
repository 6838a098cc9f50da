/*
 * Holds a URL to display and whether it is a video.
 */
package ru.welvetec.android.ui.media

data class ViewerItem(val url: String, val isVideo: Boolean)
