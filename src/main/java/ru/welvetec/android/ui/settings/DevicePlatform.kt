/*
 * Maps each device platform to an icon drawable and a label string resource, with several
 * platforms sharing the same icon.
 */
package ru.welvetec.android.ui.settings

import ru.welvetec.android.R

internal enum class DevicePlatform(val icon: Int, val labelRes: Int) {
    Android(R.drawable.ic_mw_smartphone, R.string.device_android),
    Ios(R.drawable.ic_mw_smartphone, R.string.device_ios),
    Windows(R.drawable.ic_mw_monitor, R.string.device_windows),
    Mac(R.drawable.ic_mw_laptop, R.string.device_mac),
    Linux(R.drawable.ic_mw_monitor, R.string.device_linux),
    Web(R.drawable.ic_mw_globe, R.string.device_web),
    /**
     * The fallback case uses the laptop icon and a session-unknown string instead of a device
     * label.
     */
    Unknown(R.drawable.ic_mw_laptop, R.string.settings_session_unknown)
}
