package ru.welvetec.android.ui.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.core.data.MediaRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.SettingsRepository
import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.AuthApi
import ru.welvetec.core.network.api.DeviceResponse
import ru.welvetec.core.network.api.ProfilePatchRequest

/** Pure JWT decode — the signed-in device id declared by this client's own bearer. */
internal fun accessTokenDeviceId(accessToken: String?): String? {
    // A JWT has exactly three dot-separated parts, and the claims are in the middle one; any other
    // shape yields null.
    val segment = accessToken?.split('.', limit = 3)?.takeIf { it.size == 3 }?.get(1) ?: return null
    // Bad base64, non-JSON or a non-object payload throws here and maps to null.
    return runCatching {
        Json.parseToJsonElement(Base64.getUrlDecoder().decode(segment).decodeToString())
            .jsonObject["deviceId"]?.jsonPrimitive
            ?.takeIf { it.isString }
            ?.contentOrNull
            ?.takeIf(String::isNotBlank)
    }.getOrNull()
}

/**
 * State and actions of the settings screen. Preferences live in [SettingsRepository]; this view
 * model keeps the transient slice ([Local]: profile edits, device and blocked lists, busy flags,
 * the last message) for the account it was loaded for, and drops it when the account changes.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val session: SessionRepository,
    private val settings: SettingsRepository,
    private val media: MediaRepository,
    internal val authApi: AuthApi,
    internal val tokens: TokenStore,
) : ViewModel() {
    /** The part of the screen state that only this view model holds. */
    data class Local(
        val profile: User? = null,
        val devices: List<DeviceResponse> = emptyList(),
        val blocked: List<User> = emptyList(),
        val devicesStatus: SettingsListStatus = SettingsListStatus.Loading,
        val blockedStatus: SettingsListStatus = SettingsListStatus.Loading,
        val query: String = "",
        val loading: Boolean = true,
        val offline: Boolean = false,
        val busy: Boolean = false,
        val wallpaperBusy: Boolean = false,
        /** "saved", "failed", "wallpaper_format" or "wallpaper_size"; null when nothing to show. */
        val message: String? = null,
    )

    internal val local = MutableStateFlow(Local())

    // The account and session generation the local slice belongs to.
    private var account: String? = session.selfId

    /** Session generation the current load was started for. */
    internal var epoch: Long = session.generation
        private set

    private var loadJob: Job? = null
    private var active = false

    private val uiState: StateFlow<SettingsUiState> =
        combine(session.state, settings.prefs, local) { state, prefs, slice -> buildSettingsState(state, prefs, slice) }
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                buildSettingsState(session.state.value, settings.prefs.value, local.value),
            )

    init {
        viewModelScope.launch {
            // Every account switch starts from an empty slice, so nothing of the previous account
            // (its devices, blocked users or unsaved profile) is shown for the next one.
            session.accountId.collect { id ->
                loadJob?.cancel()
                account = id
                epoch = session.generation
                local.value = Local()
                if (id != null) load()
            }
        }
    }

    /** True while the account and generation this view model loaded for are still signed in. */
    internal fun isCurrent(): Boolean {
        val owner = account ?: return false
        return session.isCurrent(owner, epoch)
    }

    fun observe(): StateFlow<SettingsUiState> = uiState

    /** Opening a section reloads the account data, so lists are fresh each time one is shown. */
    fun setActive(value: Boolean) {
        val opened = value && !active
        active = value
        if (opened) load()
    }

    /** Re-reads the server settings, which hold the sticker size. */
    fun refreshStickers() {
        val owner = account ?: return
        viewModelScope.launch {
            loadForAccount(owner, this@SettingsViewModel) {
                val synced = settings.refresh()
                if (isCurrent()) local.update { it.copy(offline = !synced) }
            }
        }
    }

    /** Loads the settings blob, the device list and the blocked users for the current account. */
    fun reload() = load()

    private fun load() {
        val owner = account ?: return
        // Signing in to the same account again starts a new generation without a new account id;
        // each load witnesses the generation it runs under.
        if (session.selfId == owner) epoch = session.generation
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            loadForAccount(owner, this@SettingsViewModel) {
                val synced = settings.refresh()
                val devices = listResult {
                    authApi.devices(accessTokenDeviceId(tokens.current()?.accessToken))
                }
                val blocked = settings.blocked()
                if (!isCurrent()) return@loadForAccount
                local.update {
                    it.copy(
                        loading = false,
                        offline = !synced,
                        // This device first, the others in the server's order.
                        devices = devices?.sortedByDescending(DeviceResponse::current) ?: it.devices,
                        devicesStatus = if (devices != null) SettingsListStatus.Ready else SettingsListStatus.Failed,
                        blocked = blocked ?: it.blocked,
                        blockedStatus = if (blocked != null) SettingsListStatus.Ready else SettingsListStatus.Failed,
                    )
                }
            }
        }
    }

    private suspend fun <T> listResult(block: suspend () -> T): T? = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        null
    }

    /** Search text of the dashboard. */
    fun search(value: String) = local.update { it.copy(query = value) }

    fun clearMessage() = local.update { it.copy(message = null) }

    // region Profile

    fun saveProfile(displayName: String, username: String, bio: String, birthday: String) {
        val owner = account ?: return
        if (local.value.busy) return
        local.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            loadForAccount(owner, this@SettingsViewModel) {
                val user = settings.updateProfile(
                    ProfilePatchRequest(
                        displayName = displayName.trim(),
                        username = username.trim(),
                        bio = bio.trim(),
                        // An empty birthday clears it on the server.
                        birthday = birthday,
                    ),
                )
                if (!isCurrent()) return@loadForAccount
                local.update { it.copy(busy = false, profile = user ?: it.profile, message = if (user != null) "saved" else "failed") }
                if (user != null) session.refreshProfile()
            }
        }
    }

    /** Uploads the picked image and makes it the avatar. */
    fun setAvatar(uri: Uri) {
        val owner = account ?: return
        if (local.value.busy) return
        local.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            loadForAccount(owner, this@SettingsViewModel) {
                val file = MediaFiles.copyToCache(context, uri)
                try {
                    val user = media.upload(file, MediaFiles.mimeOf(context, uri))
                        ?.let { url -> settings.updateProfile(ProfilePatchRequest(avatarUrl = url)) }
                    if (!isCurrent()) return@loadForAccount
                    local.update { it.copy(busy = false, profile = user ?: it.profile, message = if (user != null) "saved" else "failed") }
                    if (user != null) session.refreshProfile()
                } finally {
                    // The cache copy is ours whether or not the upload worked.
                    file.delete()
                }
            }
        }
    }

    fun signOut() {
        viewModelScope.launch { session.signOut() }
    }

    // endregion

    // region Preferences

    /** Runs one preference write; the repository shows it at once and rolls back on failure. */
    private fun save(write: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                write()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                if (isCurrent()) local.update { it.copy(message = "failed") }
            }
        }
    }

    fun setNotifSound(value: Boolean) = save { settings.setNotifSound(value) }
    fun setNotifPreview(value: Boolean) = save { settings.setNotifPreview(value) }
    fun setTheme(value: String) = save { settings.setTheme(value) }
    fun setAccent(value: String) = save { settings.setAccent(value) }
    fun setWallpaper(value: String) = save { settings.setWallpaper(value) }
    fun setPatternOpacity(value: Int) = save { settings.setPatternOpacity(value) }
    fun setChatTextScale(value: Int) = save { settings.setChatTextScale(value) }
    fun setMsgDensity(value: String) = save { settings.setMsgDensity(value) }
    fun setBigEmoji(value: Boolean) = save { settings.setBigEmoji(value) }
    fun setSurfaceMaterial(value: String) = save { settings.setSurfaceMaterial(value) }
    fun setSurfaceTransparency(value: Int) = save { settings.setSurfaceTransparency(value) }
    fun setGlassStrength(value: Int) = save { settings.setGlassStrength(value) }
    fun setMotion(value: Boolean) = save { settings.setMotion(value) }
    fun setUiScale(value: Int) = save { settings.setUiScale(value) }
    fun setUiFont(value: String) = save { settings.setUiFont(value) }
    fun setCompact(value: Boolean) = save { settings.setCompact(value) }
    fun setStickerSize(value: String) = save { settings.setStickerSize(value) }
    fun setMicNoiseSuppression(value: Boolean) = save { settings.setMicNoiseSuppression(value) }
    fun setPrivacy(key: String, rule: String) = save { settings.setPrivacy(key, rule) }
    fun setBoardInvitesLinkOnly(value: Boolean) = save { settings.setPrivacyBoardInvitesLinkOnly(value) }

    // endregion

    // region Photo wallpaper (kept on this device only)

    /** Prepares the picked image and stores it as this account's chat wallpaper. */
    fun setPhotoWallpaper(uri: Uri) = wallpaper {
        val file = PhotoWallpaperFiles.prepare(context, uri)
        try {
            settings.savePhotoWallpaper(file)
        } finally {
            file.delete()
        }
    }

    /** Shows the stored photo again after a pattern was chosen. */
    fun enablePhotoWallpaper() = wallpaper { settings.setPhotoWallpaperEnabled(true) }

    /** Deletes the stored photo; the pattern wallpaper shows again. */
    fun resetPhotoWallpaper() = wallpaper { settings.resetPhotoWallpaper() }

    fun setPhotoWallpaperDim(value: Int) = wallpaper { settings.setPhotoWallpaperDim(value) }

    private fun wallpaper(edit: suspend () -> Unit) {
        if (local.value.wallpaperBusy) return
        local.update { it.copy(wallpaperBusy = true, message = null) }
        viewModelScope.launch {
            try {
                edit()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // PhotoWallpaperFiles reports an unsupported or oversized image by these keys.
                val key = e.message?.takeIf { it == "wallpaper_format" || it == "wallpaper_size" } ?: "failed"
                if (isCurrent()) local.update { it.copy(message = key) }
            } finally {
                local.update { it.copy(wallpaperBusy = false) }
            }
        }
    }

    // endregion

    // region Privacy and devices

    fun unblock(userId: String) {
        val owner = account ?: return
        viewModelScope.launch {
            loadForAccount(owner, this@SettingsViewModel) {
                val done = settings.unblock(userId)
                if (!isCurrent()) return@loadForAccount
                local.update { slice ->
                    if (done) slice.copy(blocked = slice.blocked.filterNot { it.id == userId })
                    else slice.copy(message = "failed")
                }
            }
        }
    }

    /** Ends another device's session. */
    fun revoke(deviceId: String) {
        val owner = account ?: return
        viewModelScope.launch {
            loadForAccount(owner, this@SettingsViewModel) { revokeDevice(deviceId) }
        }
    }

    // endregion
}
