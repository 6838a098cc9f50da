/*
 * Describes a media permission request tied to an account epoch and operation, with an action
 * callback.
 */
package ru.welvetec.android.ui.call

data class CallPermissionRequest(
  val account: String,
  val accountEpoch: Long,
  val operation: Long,
  val mediaPermissions: List<String>,
  val waitingForPermission: Boolean,
  val action: () -> Unit,
)
