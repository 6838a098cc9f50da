/*
 * Names the three performance modes that PerformanceState combines with the system flag.
 */
package ru.welvetec.android

enum class PerformanceMode { Automatic, Smooth, Saver }
