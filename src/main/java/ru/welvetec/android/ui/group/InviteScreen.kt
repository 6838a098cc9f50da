/*
 * Shows a group invitation identified by a token. It gets an InviteViewModel for the current
 * account, asks it to load the invite preview, and renders one of three states from the view
 * model's state flow. While loading, it shows a spinner. If there is no preview, it shows an
 * invalid-invite message and a cancel button. Otherwise it shows a card with the avatar, name,
 * member count, optional description, and join and cancel buttons. Joining is handed to the view
 * model along with the onJoined callback.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.android.ui.component.QuietButton
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

@Composable
fun InviteScreen(
    token: String,
    onDismiss: () -> Unit,
    onJoined: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = LocalAccountScope.current
    // The key includes the account scope, so each account gets its own view model instance, and
    // switching accounts starts from fresh state.
    val viewModel: InviteViewModel = hiltViewModel(key = "invite-$scope")
    // Collection pauses while the lifecycle is below STARTED, so state changes recompose the
    // screen only while it is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = WelveTecThemeTokens.colors
    val shapes = WelveTecShapes

    // Keyed on token and view model, so load runs once per token and view model and again only
    // when either changes, not on every recomposition.
    LaunchedEffect(token, viewModel) { viewModel.load(token) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: loading is checked first, so any preview already held stays behind
        // the spinner while a load runs. A finished load with a null preview is treated as an
        // invalid invite.
        when {
            state.loading -> CircularProgressIndicator(color = colors.mutedForeground)
            state.preview == null -> {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.group_invite_invalid),
                        color = colors.foreground,
                        fontSize = 15.sp,
                    )
                    QuietButton(stringResource(R.string.group_cancel), onDismiss)
                }
            }
            else -> {
                val preview = state.preview
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .solidCard(shapes.surface)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The empty-string and zero fallbacks here and below only take effect if
                    // preview reads as null.
                    Avatar(
                        seed = preview?.chatId ?: "",
                        name = preview?.name ?: "",
                        avatarUrl = preview?.avatarUrl,
                        size = 88.dp,
                    )
                    Text(
                        preview?.name ?: "",
                        color = colors.foreground,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // memberCount fills the format argument of the string resource; for example, 5
                    // members formats the resource with 5.
                    Text(
                        stringResource(R.string.group_invite_members, preview?.memberCount ?: 0),
                        color = colors.mutedForeground,
                        fontSize = 13.sp,
                    )
                    // A null or blank description, such as "   ", renders no text at all.
                    preview?.description?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = colors.foreground, fontSize = 14.sp)
                    }
                    // Disabled while state.joining is true, so repeated taps during a join don't
                    // start another join.
                    PrimaryButton(
                        text = stringResource(R.string.group_join),
                        onClick = { viewModel.join(token, onJoined) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.joining,
                    )
                    // Both non-loading branches end with the same cancel action, onDismiss.
                    QuietButton(stringResource(R.string.group_cancel), onDismiss)
                }
            }
        }
    }
}
