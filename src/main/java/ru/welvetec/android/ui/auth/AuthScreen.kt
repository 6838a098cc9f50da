/*
 * The auth screen: sign-in, the second factor, sign-up in steps (e-mail, profile, password, code),
 * e-mail verification and the password reset. Everything shown comes from AuthViewModel's state;
 * every edit and action goes to the view model, which ignores them while a request runs. The root
 * screen draws it over the app background while no account is signed in.
 */
package ru.welvetec.android.ui.auth

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import java.io.File
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.android.ui.component.QuietButton
import ru.welvetec.android.update.AuthUpdateLink
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/** Sign-in, sign-up, verification and password reset, for the signed-out root. */
@Composable
fun AuthScreen(
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    // Collected only while the lifecycle is at least started. The State holder itself, not just
    // its value, goes to the password forms so their peek toggles can read busy from it.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val spacing = WelveTecThemeTokens.spacing
    // One peek flag serves every password field; it survives recreation like the form does.
    val showPassword = rememberSaveable { mutableStateOf(false) }
    // One snapshot per composition: the mode and step chosen below all come from this value, so
    // heading, messages and form always agree.
    val current = state.value
    // System back walks the form back, as the back control does; sign-in is the start.
    BackHandler(enabled = current.mode != AuthMode.SignIn) { viewModel.back() }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The column is capped at 440 dp and scrolls. Status bar, navigation bar and keyboard
        // insets pad its content, so fields can be scrolled clear of them instead of sitting under
        // the keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = spacing.xl, vertical = spacing.lg),
            verticalArrangement = Arrangement.spacedBy(spacing.md),
        ) {
            // Same condition as the BackHandler, so the on-screen back control and system back are
            // present together.
            if (current.mode != AuthMode.SignIn) {
                QuietButton(text = stringResource(R.string.auth_back), onClick = viewModel::back)
            }
            // Heading and messages sit above whichever form is shown, and the update link sits
            // below it in every mode.
            AuthHeading(current)
            AuthMessages(current)
            // One form per mode; SignUp additionally branches on the registration step.
            when (current.mode) {
                AuthMode.SignIn -> SignInForm(viewModel, state, showPassword)
                AuthMode.TwoFactor -> TwoFactorForm(viewModel, current)
                AuthMode.SignUp -> when (current.step) {
                    RegistrationStep.Email -> SignUpEmailForm(viewModel, current)
                    RegistrationStep.Profile -> SignUpProfileForm(viewModel, current)
                    // The Code step is shown in Verify mode, which sign-up switches to.
                    RegistrationStep.Password, RegistrationStep.Code -> SignUpPasswordForm(viewModel, state, showPassword)
                }
                AuthMode.Verify -> VerifyForm(viewModel, current)
                AuthMode.Forgot -> ForgotForm(viewModel, current)
                AuthMode.Reset -> ResetForm(viewModel, state, showPassword)
            }
            // Centred on its own, while the forms stretch to the column width.
            AuthUpdateLink(Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/** Step counter, title and subtitle of the current mode. */
@Composable
private fun AuthHeading(state: AuthUiState) {
    val colors = WelveTecThemeTokens.colors
    // True for all of SignUp, and for Verify only when the step is Code. This keeps the step
    // counter and the code title after sign-up switches to Verify, while any other Verify shows
    // neither.
    val registering = state.mode == AuthMode.SignUp || (state.mode == AuthMode.Verify && state.step == RegistrationStep.Code)
    if (registering) {
        val stepName = stringResource(
            when (state.step) {
                RegistrationStep.Email -> R.string.auth_step_email
                RegistrationStep.Profile -> R.string.auth_step_profile
                RegistrationStep.Password -> R.string.auth_step_password
                RegistrationStep.Code -> R.string.auth_step_code
            },
        )
        // The counter is the step's ordinal plus one against the number of RegistrationStep
        // entries, which is four since the when above covers exactly four without an else. For
        // example, a step with ordinal 1 shows 2 of 4.
        val counter = stringResource(R.string.auth_step, (state.step.ordinal + 1).toString(), RegistrationStep.entries.size.toString())
        Text("$counter · $stepName", color = colors.brandContent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
    // Each mode maps to a title and subtitle resource pair. Password and Code share one pair
    // because both show the password form.
    val (title, subtitle) = when (state.mode) {
        AuthMode.SignIn -> R.string.auth_login_title to R.string.auth_login_subtitle
        AuthMode.TwoFactor -> R.string.auth_factor_title to R.string.auth_factor_subtitle
        AuthMode.SignUp -> when (state.step) {
            RegistrationStep.Email -> R.string.auth_create_title to R.string.auth_create_subtitle
            RegistrationStep.Profile -> R.string.auth_profile_title to R.string.auth_profile_subtitle
            RegistrationStep.Password, RegistrationStep.Code -> R.string.auth_password_title to R.string.auth_password_subtitle
        }
        // Verify uses the same subtitle either way; only the title tells a registering Verify from
        // any other.
        AuthMode.Verify -> (if (registering) R.string.auth_code_title else R.string.auth_verify_title) to R.string.auth_code_subtitle
        AuthMode.Forgot -> R.string.auth_forgot_title to R.string.auth_forgot_subtitle
        AuthMode.Reset -> R.string.auth_reset_title to R.string.auth_reset_subtitle
    }
    Text(stringResource(title), color = colors.foreground, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
    Text(stringResource(subtitle), color = colors.mutedForeground, fontSize = 15.sp)
}

/** The notice and the error; the view model's own keys become texts, server messages show as sent. */
@Composable
private fun AuthMessages(state: AuthUiState) {
    val colors = WelveTecThemeTokens.colors
    val notice = when (state.notice) {
        null -> null
        // The sent-code notice names the e-mail when one is filled in. A blank e-mail falls back
        // to the generic code subtitle, so an empty state.email shows auth_code_subtitle instead.
        AuthViewModel.NOTICE_CODE_SENT -> state.email.takeIf(String::isNotBlank)
            ?.let { stringResource(R.string.auth_verify_sent, it) }
            ?: stringResource(R.string.auth_code_subtitle)
        AuthViewModel.NOTICE_PASSWORD_RESET -> stringResource(R.string.auth_password_reset_notice)
        else -> state.notice
    }
    val error = when (state.error) {
        null -> null
        AuthViewModel.ERROR_PHOTO -> stringResource(R.string.auth_photo_error)
        AuthViewModel.ERROR_PHOTO_LARGE -> stringResource(R.string.auth_photo_large)
        else -> state.error
    }
    // Notice is drawn before error, each only when non-null, so both can show at once.
    notice?.let { Text(it, color = colors.online, fontSize = 14.sp) }
    error?.let { Text(it, color = colors.danger, fontSize = 14.sp) }
}

/** A labelled text field. */
@Composable
private fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: (() -> Unit)? = null,
    isPassword: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = WelveTecThemeTokens.colors.mutedForeground, fontSize = 13.sp)
        // Only the Done keyboard action is handled, calling onDone when given. The default Next
        // action keeps its normal behaviour of moving focus on.
        GlassField(
            value = value,
            // Edits are dropped while busy, as the view model would drop them anyway.
            onValueChange = { if (enabled) onValueChange(it) },
            placeholder = placeholder,
            modifier = Modifier.fillMaxWidth(),
            isPassword = isPassword,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            leading = leading,
            trailing = trailing,
        )
    }
}

/** The main action; it names the work while a request runs. */
@Composable
private fun SubmitButton(text: String, state: AuthUiState, onClick: () -> Unit) {
    // The label switches to the working text while busy. Clickability follows state.canSubmit as
    // the view model reports it, not busy alone.
    PrimaryButton(
        text = if (state.busy) stringResource(R.string.auth_working) else text,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.canSubmit,
    )
}

/** The eye toggle of a password field. */
@Composable
internal fun PasswordPeek(
    showPassword: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // The glyph and its spoken description both flip with showPassword. While disabled, the icon
    // stays visible with the disabled tint but ignores clicks.
    Icon(
        imageVector = ImageVector.vectorResource(if (showPassword) R.drawable.ic_mw_eye_off else R.drawable.ic_mw_eye),
        contentDescription = stringResource(if (showPassword) R.string.auth_hide_password else R.string.auth_show_password),
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onToggle),
        tint = if (enabled) colors.mutedForeground else colors.disabledContent,
    )
}

/**
 * Identifier and password, a forgot-password link, submit, and a switch to sign-up. Done on the
 * password uses the same callback as the submit button.
 */
@Composable
private fun SignInForm(viewModel: AuthViewModel, state: State<AuthUiState>, showPassword: MutableState<Boolean>) {
    val colors = WelveTecThemeTokens.colors
    val current = state.value
    // Email keyboard with the default Next action, so focus moves on to the password.
    AuthField(
        label = stringResource(R.string.auth_identifier),
        value = current.identifier,
        onValueChange = viewModel::onIdentifier,
        placeholder = stringResource(R.string.auth_identifier_placeholder),
        enabled = !current.busy,
        keyboardType = KeyboardType.Email,
        leading = { IdentifierMailIcon(colors)() },
    )
    // Being a data class, each new OnSignInPasswordRef equals the previous one for the same view
    // model, so the parameter compares equal across recompositions. isPassword is the inverse of
    // the shared peek flag, so the text is hidden unless peeked.
    AuthField(
        label = stringResource(R.string.auth_password),
        value = current.password,
        onValueChange = OnSignInPasswordRef(viewModel),
        placeholder = stringResource(R.string.auth_password_placeholder),
        enabled = !current.busy,
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Done,
        onDone = SignInSubmitRef(viewModel),
        isPassword = !showPassword.value,
        trailing = { SignInPasswordPeekContent(showPassword, state)() },
    )
    // Disabled while busy, like the fields above.
    TextButton(onClick = ForgotPasswordRef(viewModel), enabled = !current.busy) {
        Text(stringResource(R.string.auth_forgot_title), color = colors.brandContent)
    }
    SubmitButton(stringResource(R.string.auth_sign_in), current, SignInSubmitRef(viewModel))
    // No enabled flag is passed here, unlike the fields and the forgot link.
    QuietButton(
        text = stringResource(R.string.auth_switch_to_sign_up),
        onClick = viewModel::switchMode,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * One code field and a continue button, both calling TwoFactorSubmitRef. The keyboard is Ascii
 * rather than the numeric pads of the verify and reset codes, so non-digit characters can be
 * typed.
 */
@Composable
private fun TwoFactorForm(viewModel: AuthViewModel, state: AuthUiState) {
    AuthField(
        label = stringResource(R.string.auth_factor_code),
        value = state.code,
        onValueChange = OnFactorCodeRef(viewModel),
        placeholder = "000000",
        enabled = !state.busy,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Done,
        onDone = TwoFactorSubmitRef(viewModel),
    )
    SubmitButton(stringResource(R.string.auth_continue), state, TwoFactorSubmitRef(viewModel))
}

@Composable
private fun SignUpEmailForm(viewModel: AuthViewModel, state: AuthUiState) {
    // OnSignUpEmailRef and OnForgotEmailRef both call onEmail, and both forms show state.email, so
    // an address typed in one appears in the other.
    AuthField(
        label = stringResource(R.string.auth_email),
        value = state.email,
        onValueChange = OnSignUpEmailRef(viewModel),
        placeholder = stringResource(R.string.auth_identifier_placeholder),
        enabled = !state.busy,
        keyboardType = KeyboardType.Email,
        imeAction = ImeAction.Done,
        onDone = SignUpSubmitRef(viewModel),
        leading = { EmailMailIcon(WelveTecThemeTokens.colors)() },
    )
    // Done on the e-mail and this button share SignUpSubmitRef; which step follows is left to the
    // view model.
    SubmitButton(stringResource(R.string.auth_continue), state, SignUpSubmitRef(viewModel))
    QuietButton(
        text = stringResource(R.string.auth_switch_to_sign_in),
        onClick = viewModel::switchMode,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SignUpProfileForm(viewModel: AuthViewModel, state: AuthUiState) {
    val colors = WelveTecThemeTokens.colors
    // The picker result goes straight to onAvatar. A cancelled pick yields a null Uri, which
    // onAvatar receives as well.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        viewModel.onAvatar(uri)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.md), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(colors.muted),
            contentAlignment = Alignment.Center,
        ) {
            // avatarPath is read as a local file path for the preview. With no path, a camera
            // glyph sits in the 72 dp circle.
            val path = state.avatarPath
            if (path != null) {
                // Crop fills the circle without stretching the image.
                AsyncImage(model = File(path), contentDescription = stringResource(R.string.auth_photo), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(ImageVector.vectorResource(R.drawable.ic_mw_camera), contentDescription = null, tint = colors.mutedForeground, modifier = Modifier.size(28.dp))
            }
        }
        Column {
            // Only still images are offered through the ImageOnly filter.
            TextButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !state.busy,
            ) { Text(stringResource(R.string.auth_photo), color = colors.brandContent) }
            // The remove action appears only once a photo path is set, and calls removeAvatar
            // directly.
            if (state.avatarPath != null) {
                TextButton(onClick = viewModel::removeAvatar, enabled = !state.busy) {
                    Text(stringResource(R.string.auth_remove_photo), color = colors.danger)
                }
            }
        }
    }
    // Username keeps the default Next action, so focus moves to the display name; the display
    // name's Done submits the step.
    AuthField(
        label = stringResource(R.string.auth_username),
        value = state.username,
        onValueChange = viewModel::onUsername,
        placeholder = stringResource(R.string.auth_username),
        enabled = !state.busy,
        keyboardType = KeyboardType.Ascii,
    )
    AuthField(
        label = stringResource(R.string.auth_display_name),
        value = state.displayName,
        onValueChange = viewModel::onDisplayName,
        placeholder = stringResource(R.string.auth_name_placeholder),
        enabled = !state.busy,
        imeAction = ImeAction.Done,
        onDone = SignUpSubmitRef(viewModel),
    )
    SubmitButton(stringResource(R.string.auth_continue), state, SignUpSubmitRef(viewModel))
}

/**
 * Both password fields follow the same peek flag, so the single toggle on the first field reveals
 * or hides both.
 */
@Composable
private fun SignUpPasswordForm(viewModel: AuthViewModel, state: State<AuthUiState>, showPassword: MutableState<Boolean>) {
    val colors = WelveTecThemeTokens.colors
    val current = state.value
    // OnNewPasswordRef is shared with the reset form; like the sign-in reference, it writes
    // state.password through onPassword.
    AuthField(
        label = stringResource(R.string.auth_password),
        value = current.password,
        onValueChange = OnNewPasswordRef(viewModel),
        placeholder = stringResource(R.string.auth_password_minimum),
        enabled = !current.busy,
        keyboardType = KeyboardType.Password,
        isPassword = !showPassword.value,
        trailing = { NewPasswordPeekContent(showPassword, state)() },
    )
    // Done is set here but no onDone is given, so the keyboard action submits nothing and the
    // button is the only way to submit.
    AuthField(
        label = stringResource(R.string.auth_password_confirm),
        value = current.confirmation,
        onValueChange = viewModel::onConfirmation,
        placeholder = stringResource(R.string.auth_password_repeat),
        enabled = !current.busy,
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Done,
        isPassword = !showPassword.value,
    )
    // The mismatch hint waits for some confirmation text. For example, password "abc" with
    // confirmation "ab" shows it, while an empty confirmation does not.
    if (current.confirmation.isNotEmpty() && current.confirmation != current.password) {
        Text(stringResource(R.string.auth_password_mismatch), color = colors.danger, fontSize = 13.sp)
    }
    // The whole row is the toggle, with the Checkbox role, so tapping the label flips
    // termsAccepted through onTerms. The Checkbox gets no handler of its own, so one tap is not
    // handled twice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = current.termsAccepted, enabled = !current.busy, role = Role.Checkbox, onValueChange = viewModel::onTerms),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = current.termsAccepted,
            onCheckedChange = null,
            enabled = !current.busy,
            colors = CheckboxDefaults.colors(checkedColor = colors.brand, checkmarkColor = colors.brandForeground, uncheckedColor = colors.border),
        )
        Spacer(Modifier.size(WelveTecThemeTokens.spacing.sm))
        Text(stringResource(R.string.auth_accept_terms), color = colors.foreground, fontSize = 14.sp)
    }
    // A small extra gap before the button, on top of the column's spacing.
    Spacer(Modifier.height(WelveTecThemeTokens.spacing.xs))
    SubmitButton(stringResource(R.string.auth_sign_up), current, SignUpSubmitRef(viewModel))
}

@Composable
private fun VerifyForm(viewModel: AuthViewModel, state: AuthUiState) {
    val colors = WelveTecThemeTokens.colors
    // NumberPassword brings up a numeric keypad. Done and the verify button both call
    // VerifySubmitRef.
    AuthField(
        label = stringResource(R.string.auth_verify_code),
        value = state.code,
        onValueChange = OnVerifyCodeRef(viewModel),
        placeholder = "000000",
        enabled = !state.busy,
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done,
        onDone = VerifySubmitRef(viewModel),
    )
    SubmitButton(stringResource(R.string.auth_verify_submit), state, VerifySubmitRef(viewModel))
    // A new code can be asked for once the countdown of the last one has run out.
    if (state.resendSeconds > 0) {
        // The remaining seconds are formatted into the countdown text, for example 42 into
        // auth_resend_countdown; the resend button replaces it once the count reaches zero.
        Text(
            stringResource(R.string.auth_resend_countdown, state.resendSeconds.toString()),
            modifier = Modifier.fillMaxWidth(),
            color = colors.mutedForeground,
            fontSize = 14.sp,
        )
    } else {
        // Resend also needs a pending user id. When pendingUserId is null or blank, the button is
        // shown but stays disabled.
        TextButton(onClick = viewModel::resendCode, enabled = !state.busy && !state.pendingUserId.isNullOrBlank()) {
            Text(stringResource(R.string.auth_verify_resend), color = colors.brandContent)
        }
    }
}

/**
 * A single e-mail field. Done and the send-code button both go through ForgotSubmitRef, which
 * calls submit.
 */
@Composable
private fun ForgotForm(viewModel: AuthViewModel, state: AuthUiState) {
    AuthField(
        label = stringResource(R.string.auth_email),
        value = state.email,
        onValueChange = OnForgotEmailRef(viewModel),
        placeholder = stringResource(R.string.auth_identifier_placeholder),
        enabled = !state.busy,
        keyboardType = KeyboardType.Email,
        imeAction = ImeAction.Done,
        onDone = ForgotSubmitRef(viewModel),
        leading = { EmailMailIcon(WelveTecThemeTokens.colors)() },
    )
    SubmitButton(stringResource(R.string.auth_send_code), state, ForgotSubmitRef(viewModel))
}

@Composable
private fun ResetForm(viewModel: AuthViewModel, state: State<AuthUiState>, showPassword: MutableState<Boolean>) {
    val current = state.value
    // The code field keeps the default Next action and has no onDone, so focus moves on to the new
    // password and only that field's Done submits.
    AuthField(
        label = stringResource(R.string.auth_code_title),
        value = current.code,
        onValueChange = OnResetCodeRef(viewModel),
        placeholder = "000000",
        enabled = !current.busy,
        keyboardType = KeyboardType.NumberPassword,
    )
    // The new password goes into the same state.password as sign-up, and its peek toggle shares
    // the flag used by every other password field.
    AuthField(
        label = stringResource(R.string.auth_new_password),
        value = current.password,
        onValueChange = OnNewPasswordRef(viewModel),
        placeholder = stringResource(R.string.auth_password_minimum),
        enabled = !current.busy,
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Done,
        onDone = ResetSubmitRef(viewModel),
        isPassword = !showPassword.value,
        trailing = { NewPasswordPeekContent(showPassword, state)() },
    )
    // The button and the password's Done share ResetSubmitRef.
    SubmitButton(stringResource(R.string.auth_reset_submit), current, ResetSubmitRef(viewModel))
}
