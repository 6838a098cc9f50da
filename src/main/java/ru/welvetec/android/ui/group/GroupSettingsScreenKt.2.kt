/*
 * Holds two private, stateless dialogs for group settings: a generic confirmation prompt and a
 * per-member action menu. The caller decides when each is shown and handles every callback.
 * Neither dialog hides itself after an action, so the caller must also change its own state to
 * close it.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

/**
 * The confirm label always uses the danger color, whatever the action. Tapping it calls only
 * onConfirm, so the caller must also hide the dialog.
 */
@Composable
private fun ConfirmDialog(
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmLabel, color = colors.danger, fontSize = 14.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and a tap outside the dialog both go to onDismiss.
                Text(stringResource(R.string.common_cancel), color = colors.mutedForeground, fontSize = 14.sp)
            }
        },
        text = {
            Text(text, color = colors.foreground, fontSize = 14.sp)
        },
        containerColor = colors.card,
    )
}

@Composable
private fun MemberActionsDialog(
    user: User,
    onRole: (String) -> Unit,
    onKick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // Any role string other than exactly "admin" counts as non-admin. For example, "admin" shows
    // the make-member option and sends onRole("member"). A value such as "member" or "owner" shows
    // make-admin and sends onRole("admin").
    val isAdmin = user.role == "admin"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The only button is Close, which just dismisses. The real actions are the
                // clickable rows in the text slot.
                Text(stringResource(R.string.common_close), color = colors.primary, fontSize = 14.sp)
            }
        },
        title = {
            Text(user.bestName, color = colors.foreground, fontSize = 16.sp)
        },
        text = {
            Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
                // Toggles the member between the "admin" and "member" roles
                Text(
                    text = stringResource(if (isAdmin) R.string.group_make_member else R.string.group_make_admin),
                    color = colors.foreground,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onRole(if (isAdmin) "member" else "admin") }
                        .padding(vertical = 10.dp),
                )
                // Kick calls onKick at once, with no confirmation inside this dialog.
                Text(
                    text = stringResource(R.string.group_kick),
                    color = colors.danger,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onKick)
                        .padding(vertical = 10.dp),
                )
            }
        },
        containerColor = colors.card,
    )
}
