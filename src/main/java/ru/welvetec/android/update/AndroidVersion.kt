/*
 * Turns names such as 1.2.3-rc.2-debug into numeric parts and orders them; a release with no stage
 * gets stage 2, after beta 0 and rc 1, so 1.2.3-rc.2 sorts before 1.2.3.
 */
package ru.welvetec.android.update

import kotlin.comparisons.compareValuesBy

internal val versionPattern = Regex(
    """(\d+)\.(\d+)\.(\d+)(?:-(beta|rc)(?:\.(\d+))?)?(-debug)?""",
)

data class AndroidVersion(
    val name: String,
    val major: Int,
    val minor: Int,
    val patch: Int,
    val stage: Int,
    val sequence: Int,
    val debug: Boolean,
) : Comparable<AndroidVersion> {
    // The order ignores name and debug, so 1.0.0 and 1.0.0-debug compare as equal.
    override fun compareTo(other: AndroidVersion) = compareValuesBy(
        this, other,
        AndroidVersion::major,
        AndroidVersion::minor,
        AndroidVersion::patch,
        AndroidVersion::stage,
        AndroidVersion::sequence,
    )

    companion object {
        fun parse(name: String): AndroidVersion? {
            val match = versionPattern.matchEntire(name) ?: return null
            // A number too large for Int, such as 99999999999, makes toIntOrNull return null and
            // the whole parse fail; a missing sequence counts as 0, so 1.2.3-rc and 1.2.3-rc.0
            // sort alike.
            return AndroidVersion(
                name = name,
                major = match.groupValues[1].toIntOrNull() ?: return null,
                minor = match.groupValues[2].toIntOrNull() ?: return null,
                patch = match.groupValues[3].toIntOrNull() ?: return null,
                stage = when (match.groupValues[4]) {
                    "beta" -> 0
                    "rc" -> 1
                    else -> 2
                },
                sequence = match.groupValues[5].ifEmpty { "0" }.toIntOrNull() ?: return null,
                debug = match.groupValues[6].isNotEmpty(),
            )
        }
    }
}
