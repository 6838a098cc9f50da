package ru.welvetec.android.ui.call

import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.withResumed

@Composable
internal fun rememberCallActions(
    call: DirectCallSession,
) {
    val permissionModel = hiltViewModel<DirectCallViewModel>()
    val pending = permissionModel.pending
    val permissionContext = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts whenever pending changes; a null request returns at once.
    LaunchedEffect(pending) {
        val request = pending ?: return@LaunchedEffect
        // Re-check the media permissions once the screen is back in the foreground
        lifecycleOwner.lifecycle.withResumed {
            // Identity check: a request replaced or cleared while waiting for resume is dropped.
            if (permissionModel.pending === request) {
                permissionModel.pending = null
                // A request this check rejects is still cleared, but neither runs nor reports a
                // denial.
                if (call.acceptsAction(request.account, request.accountEpoch, request.operation)) {
                    // An empty permission list counts as granted.
                    val granted = request.mediaPermissions.all {
                        ContextCompat.checkSelfPermission(permissionContext, it) == PackageManager.PERMISSION_GRANTED
                    }
                    if (granted) request.action()
                    else call.permissionDenied()
                }
            }
        }
    }
}
