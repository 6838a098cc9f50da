/*
 * Four delivery stages; only Sent lets isReadByOther report a read.
 */
package ru.welvetec.core.model

enum class DeliveryState { Pending, Sending, Sent, Failed }
