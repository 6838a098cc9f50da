/*
 * Two kinds of failure that can be attached to an available update.
 */
package ru.welvetec.android.update

enum class DownloadProblem {
    Connection,
    InvalidPackage,
}
