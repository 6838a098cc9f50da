/*
 * Keeps each account's preferences as a JSON key/value blob mirrored from the server, parses it
 * into UserPrefs and exposes the result as a StateFlow. The blob is cached per account id in
 * SharedPreferences. The photo wallpaper lives only on the device, in a second SharedPreferences
 * file and a wallpapers directory, and is merged in whenever prefs are rebuilt. Setting changes
 * run under one mutex: they publish optimistically, send only the patch, then publish the server's
 * reply or roll back to the cached blob. Each operation captures the account id and session
 * generation first and discards its result if either changed before it finished.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ProfilePatchRequest
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.auth.withAccount

/** Применяет сохранённые серверные настройки поверх локальных default-значений. */
internal fun settingsPrefs(blob: Map<String, JsonElement>): UserPrefs {
    // Accepts a JSON boolean or the strings "true"/"1" and "false"/"0". A missing key, a
    // non-primitive value or any other text such as "yes" yields the default.
    fun bool(key: String, default: Boolean): Boolean {
        val p = blob[key] as? JsonPrimitive ?: return default
        p.booleanOrNull?.let { return it }
        return when (p.content) {
            "true", "1" -> true
            "false", "0" -> false
            else -> default
        }
    }

    // Takes the JSON number, or else parses the primitive's text, so both 110 and "110" give 110.
    // Anything unparsable keeps the default, and callers clamp the result afterwards.
    fun int(key: String, default: Int): Int {
        val p = blob[key] as? JsonPrimitive ?: return default
        return p.intOrNull ?: p.content.toIntOrNull() ?: default
    }

    // Returns any primitive's text as-is. Only an absent or non-primitive value falls back to the
    // default.
    fun string(key: String, default: String): String =
        (blob[key] as? JsonPrimitive)?.content ?: default
    // Unlike bool and int, a text outside the allowed set is replaced by the default rather than
    // passed through, e.g. theme "sepia" becomes "system".
    fun choice(key: String, default: String, allowed: Set<String>): String {
        val value = string(key, default)
        return if (value in allowed) value else default
    }
    // Приватность: строковое значение либо bool (true → все, false → никто).
    fun privacy(key: String): String {
        val p = blob[key] as? JsonPrimitive ?: return "everyone"
        p.booleanOrNull?.let { return if (it) "everyone" else "nobody" }
        // Unrecognised text maps to "everyone", so the result is always one of the three rules.
        return when (p.content) {
            "contacts" -> "contacts"
            "nobody" -> "nobody"
            else -> "everyone"
        }
    }

    // Some defaults depend on other keys. Accent falls back to the accentColor key and then
    // "orange", msgDensity defaults to "dense" only when compact is true, and wallpaper defaults
    // to "dots" unless chatPattern is false. Clamping means a stored uiScale of 150 reads as 120
    // and a chatTextScale of 60 reads as 85.
    return UserPrefs(
        notifSound = bool("notifSound", true),
        notifPreview = bool("notifPreview", true),
        bigEmoji = bool("bigEmoji", false),
        compact = bool("compact", false),
        motion = bool("motion", true),
        chatPattern = bool("chatPattern", true),
        // Масштаб интерфейса ограничен 85..120 %.
        uiScale = int("uiScale", 100).coerceIn(85, 120),
        lang = string("lang", ""),
        privacyMessages = privacy("privacyMessages"),
        privacyCalls = privacy("privacyCalls"),
        privacyAvatar = privacy("privacyAvatar"),
        privacyLastSeen = privacy("privacyLastSeen"),
        privacyBoardInvitesLinkOnly = bool("privacyBoardInvitesLinkOnly", false),
        theme = choice("theme", "system", setOf("light", "dark", "system")),
        micNoiseSuppression = bool("micNoiseSuppression", true),
        accent = string("accent", string("accentColor", "orange")),
        chatTextScale = int("chatTextScale", 100).coerceIn(85, 130),
        msgDensity = choice(
            "msgDensity",
            if (bool("compact", false)) "dense" else "normal",
            setOf("normal", "dense")
        ),
        wallpaper = choice(
            "wallpaper",
            if (bool("chatPattern", true)) "dots" else "plain",
            setOf("dots", "plain", "grid", "aurora")
        ),
        uiFont = choice("uiFont", "system", setOf("system", "rounded", "serif", "mono")),
        themeAuto = bool("themeAuto", false),
        surfaceMaterial = choice("surfaceMaterial", "solid", setOf("solid", "transparent", "glass")),
        surfaceTransparency = int("surfaceTransparency", 15).coerceIn(0, 35),
        glassStrength = int("glassStrength", 60).coerceIn(0, 100),
        patternOpacity = int("patternOpacity", 100).coerceIn(0, 100),
        stickerSize = choice("stickerSize", "medium", setOf("small", "medium", "large"))
    )
}

/**
 * Backend-backed settings. Core preferences are applied optimistically and reconciled with the value
 * returned by the server.
 */
@Singleton
class SettingsRepository @Inject constructor(
    internal val usersApi: UsersApi,
    internal val session: SessionRepository,
    @ApplicationContext context: Context,
) {
    /**
     * Holds the current account's parsed preferences. Within this class it is assigned only in
     * loadCachedAccount and publish, both under preferenceLock.
     */
    internal val _prefs = MutableStateFlow(UserPrefs())
    val prefs: StateFlow<UserPrefs> = _prefs.asStateFlow()
    /**
     * Serialises setting writes, photo edits and refresh, so reading the cached blob, publishing
     * and saving a server reply never interleave between two of them.
     */
    private val writes = Mutex()
    /**
     * Guards the non-suspending assignments of _prefs, which also run from the account-change
     * callback outside the mutex.
     */
    internal val preferenceLock = Any()

    // Per-account SharedPreferences, keyed by account id
    private val cache: SharedPreferences =
        context.getSharedPreferences("account_settings", Context.MODE_PRIVATE)
    /**
     * Device-only wallpaper state per account, under the keys "file:<id>", "enabled:<id>" and
     * "dim:<id>". It is merged into prefs by withLocalPhoto and is not part of the server blob.
     */
    internal val photos: SharedPreferences =
        context.getSharedPreferences("account_wallpapers", Context.MODE_PRIVATE)
    /**
     * Photo wallpapers are stored here under random names, and photoFile accepts only direct
     * children of this directory.
     */
    internal val photoDirectory = File(context.filesDir, "wallpapers")
    private val json = Json

    /**
     * Loads the current account's cache at construction and again on every account change, so
     * prefs switch accounts without waiting for a network refresh.
     */
    init {
        session.onAccountChanged { loadCachedAccount() }
        loadCachedAccount()
    }

    /**
     * An absent entry decodes "{}" and malformed JSON is swallowed, so both give an empty map and
     * hence all-default prefs.
     */
    private fun cached(owner: String): Map<String, JsonElement> =
        runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), JsonElement.serializer()),
                cache.getString(owner, "{}") ?: "{}",
            )
        }.getOrDefault(emptyMap())

    /**
     * Stores the whole blob the server returned, replacing rather than merging the previous one;
     * apply writes asynchronously.
     */
    private fun saveCache(owner: String, blob: Map<String, JsonElement>) {
        cache.edit().putString(
            owner,
            json.encodeToString(MapSerializer(String.serializer(), JsonElement.serializer()), blob),
        ).apply()
    }

    /**
     * With no signed-in account the flow resets to plain UserPrefs defaults, photo fields
     * included.
     */
    private fun loadCachedAccount() = synchronized(preferenceLock) {
        val id = session.selfId
        _prefs.value = id?.let { withLocalPhoto(it, settingsPrefs(cached(it))) } ?: UserPrefs()
    }


    /**
     * Drops the update unless owner and epoch still match the session, so a reply for an earlier
     * account or generation cannot overwrite what the current one sees. hidePhoto only masks
     * photoWallpaperEnabled in the emitted value and leaves the stored flag unchanged.
     */
    private fun publish(
        owner: String,
        epoch: Long,
        blob: Map<String, JsonElement>,
        hidePhoto: Boolean = false,
    ) = synchronized(preferenceLock) {
        if (session.isCurrent(owner, epoch)) {
            val prefs = withLocalPhoto(owner, settingsPrefs(blob))
            _prefs.value = if (hidePhoto) {
                prefs.copy(photoWallpaperEnabled = false)
            } else prefs
        }
    }

    /**
     * Resolves the stored name inside photoDirectory and returns null unless it names an existing
     * regular file directly in it. A name such as "a/b.jpg" has parent wallpapers/a and is
     * rejected.
     */
    internal fun photoFile(owner: String): File? {
        val name = photos.getString("file:$owner", null) ?: return null
        val file = File(photoDirectory, name)
        return file.takeIf { it.parentFile == photoDirectory && it.isFile }
    }

    /**
     * Overlays device-only photo state on prefs built from the blob. The photo is enabled only if
     * its file exists and the flag is true, and dim defaults to 25, clamped to 0..70.
     */
    internal fun withLocalPhoto(owner: String, prefs: UserPrefs): UserPrefs {
        val file = photoFile(owner)
        return prefs.copy(
            photoWallpaper = file?.absolutePath,
            photoWallpaperEnabled = file != null && photos.getBoolean("enabled:$owner", false),
            photoWallpaperDim = photos.getInt("dim:$owner", 25).coerceIn(0, 70),
        )
    }

    /**
     * Accepts only a regular file of 1 byte to 3 MiB (3,145,728 bytes). Account and generation are
     * captured before suspending and rechecked under the lock, so a switch in between fails with
     * "Account changed".
     */
    suspend fun savePhotoWallpaper(file: File) {
        require(file.isFile && file.length() in 1..3 * 1024 * 1024) { "Invalid wallpaper photo" }
        val owner = session.selfId ?: error("No active account")
        val epoch = session.generation
        withAccount(owner, epoch) {
            writes.withLock {
                check(session.isCurrent(owner, epoch)) { "Account changed" }
                withContext(Dispatchers.IO) {
                    photoDirectory.mkdirs()
                    val previous = photoFile(owner)
                    // Copies to a fresh random name so the previous photo stays intact until the
                    // new name has been committed.
                    val target = File(photoDirectory, "${UUID.randomUUID()}.jpg")
                    file.copyTo(target, overwrite = true)
                    // commit is synchronous and reports failure. In that case the new copy is
                    // deleted, and the old file and keys remain as they were.
                    if (!photos.edit()
                            .putString("file:$owner", target.name)
                            .putBoolean("enabled:$owner", true)
                            .commit()
                    ) {
                        target.delete()
                        error("Wallpaper could not be saved")
                    }
                    // The old file is removed only after the prefs point at the new one. The
                    // cached blob is then republished so the new photo shows at once.
                    previous?.delete()
                    publish(owner, epoch, cached(owner))
                    true
                }
            }
        }
    }

    /**
     * Enabling requires an existing photo file; disabling is always allowed.
     */
    suspend fun setPhotoWallpaperEnabled(value: Boolean) = editLocalPhoto { owner ->
        check(!value || photoFile(owner) != null) { "Choose a wallpaper photo" }
        check(photos.edit().putBoolean("enabled:$owner", value).commit()) { "Wallpaper could not be saved" }
    }

    /**
     * The dim is clamped before storing, e.g. 90 is stored as 70.
     */
    suspend fun setPhotoWallpaperDim(value: Int) = editLocalPhoto { owner ->
        check(photos.edit().putInt("dim:$owner", value.coerceIn(0, 70)).commit()) { "Wallpaper could not be saved" }
    }

    /**
     * Removes all three keys before deleting the file, so after a reset the dim reads back as its
     * default of 25.
     */
    suspend fun resetPhotoWallpaper() = editLocalPhoto { owner ->
        val previous = photoFile(owner)
        check(
            photos.edit()
                .remove("file:$owner")
                .remove("enabled:$owner")
                .remove("dim:$owner")
                .commit(),
        ) { "Wallpaper could not be removed" }
        previous?.delete()
    }

    /**
     * Runs a local photo edit under the write mutex on the IO dispatcher and republishes the
     * cached blob with the new photo state, without contacting the server. If edit throws, nothing
     * is published and the exception propagates.
     */
    private suspend fun editLocalPhoto(edit: (String) -> Unit) {
        val owner = session.selfId ?: error("No active account")
        val epoch = session.generation
        withAccount(owner, epoch) {
            writes.withLock {
                withContext(Dispatchers.IO) {
                    check(session.isCurrent(owner, epoch)) { "Account changed" }
                    edit(owner)
                    publish(owner, epoch, cached(owner))
                }
            }
        }
    }

    /** Reloads the backend-owned blob atomically; failed IO cannot publish partial settings. */
    suspend fun refresh(): Boolean {
        val owner = session.selfId ?: return false
        val epoch = session.generation
        return writes.withLock {
            if (!session.isCurrent(owner, epoch)) return@withLock false
            // Publishes the cached blob first, so prefs reflect the last stored values even when
            // the request then fails and false is returned.
            publish(owner, epoch, cached(owner))
            // Request errors become null and return false, while cancellation still propagates
            // through settingsResult.
            val blob = settingsResult { withAccount(owner, epoch) { usersApi.settings() } }.getOrNull()
                ?: return@withLock false
            // A reply that arrives after the account or generation changed is neither cached nor
            // published.
            if (!session.isCurrent(owner, epoch)) return@withLock false
            saveCache(owner, blob)
            publish(owner, epoch, blob)
            true
        }
    }

    /**
     * Each boolean setter patches one key through put and write. The server reply then replaces
     * the whole cached blob.
     */
    suspend fun setNotifSound(value: Boolean) = put("notifSound", value)

    suspend fun setNotifPreview(value: Boolean) = put("notifPreview", value)

    suspend fun setBigEmoji(value: Boolean) = put("bigEmoji", value)

    suspend fun setCompact(value: Boolean) = put("compact", value)

    suspend fun setMotion(value: Boolean) = put("motion", value)

    /**
     * Keeps chatPattern and wallpaper consistent in one patch, with true giving "dots" and false
     * "plain". It also turns off the photo wallpaper.
     */
    suspend fun setChatPattern(value: Boolean) =
        write(mapOf("chatPattern" to JsonPrimitive(value), "wallpaper" to JsonPrimitive(if (value) "dots" else "plain")), true)

    /**
     * Sends the clamped value as a string, e.g. 140 becomes "120", and settingsPrefs reads it back
     * by parsing the text.
     */
    suspend fun setUiScale(percent: Int) = patch("uiScale", JsonPrimitive(percent.coerceIn(85, 120).toString()))
    /**
     * themeAuto is written as true exactly when the theme is "system". Other theme values are
     * rejected by require before any write.
     */
    suspend fun setTheme(value: String) {
        require(value in setOf("light", "dark", "system"))
        write(mapOf("theme" to JsonPrimitive(value), "themeAuto" to JsonPrimitive(value == "system")))
    }
    /**
     * Any accent string is sent unchecked, and settingsPrefs returns it as stored.
     */
    suspend fun setAccent(value: String) = patch("accent", JsonPrimitive(value))
    suspend fun setChatTextScale(value: Int) = patch("chatTextScale", JsonPrimitive(value.coerceIn(85, 130).toString()))
    suspend fun setMsgDensity(value: String) {
        require(value in setOf("normal", "dense"))
        patch("msgDensity", JsonPrimitive(value))
    }
    /**
     * chatPattern follows the wallpaper and is false only for "plain". Choosing any wallpaper
     * turns off the photo wallpaper.
     */
    suspend fun setWallpaper(value: String) {
        require(value in setOf("dots", "plain", "grid", "aurora"))
        write(mapOf("wallpaper" to JsonPrimitive(value), "chatPattern" to JsonPrimitive(value != "plain")), true)
    }
    suspend fun setUiFont(value: String) = choice("uiFont", value, setOf("system", "rounded", "serif", "mono"))
    suspend fun setThemeAuto(value: Boolean) = patch("themeAuto", JsonPrimitive(value))
    suspend fun setSurfaceMaterial(value: String) =
        choice("surfaceMaterial", value, setOf("solid", "transparent", "glass"))
    suspend fun setSurfaceTransparency(value: Int) =
        patch("surfaceTransparency", JsonPrimitive(value.coerceIn(0, 35).toString()))
    suspend fun setGlassStrength(value: Int) = patch("glassStrength", JsonPrimitive(value.coerceIn(0, 100).toString()))
    suspend fun setPatternOpacity(value: Int) =
        patch("patternOpacity", JsonPrimitive(value.coerceIn(0, 100).toString()))
    suspend fun setStickerSize(value: String) =
        choice("stickerSize", value, setOf("small", "medium", "large"))
    /**
     * Rejects a value outside the set with IllegalArgumentException before any lock is taken or
     * request made.
     */
    private suspend fun choice(key: String, value: String, allowed: Set<String>) {
        require(value in allowed)
        patch(key, JsonPrimitive(value))
    }

    suspend fun setMicNoiseSuppression(value: Boolean) = put("micNoiseSuppression", value)
    suspend fun setPrivacyBoardInvitesLinkOnly(value: Boolean) =
        patch("privacyBoardInvitesLinkOnly", JsonPrimitive(value))

    /**
     * The tag is sent without validation.
     */
    suspend fun setLang(tag: String) = patch("lang", JsonPrimitive(tag))

    /**
     * Both the key and the rule are validated, so an unknown key or rule throws before any write.
     */
    suspend fun setPrivacy(key: String, rule: String) {
        require(key in setOf("privacyMessages", "privacyCalls", "privacyAvatar", "privacyLastSeen"))
        require(rule in setOf("everyone", "contacts", "nobody"))
        patch(key, JsonPrimitive(rule))
    }

    /** Заблокированные пользователи; null — не удалось загрузить или аккаунт сменился. */
    suspend fun blocked(): List<User>? {
        val owner = session.selfId ?: return null
        val epoch = session.generation
        // A result is dropped if the account or generation changed while the request ran.
        return settingsResult { blockedUsers(owner, epoch) }.getOrNull()
            ?.takeIf { session.isCurrent(owner, epoch) }
    }

    suspend fun unblock(userId: String): Boolean {
        val owner = session.selfId ?: return false
        val epoch = session.generation
        // Returns true only when the request succeeded and the same account is still current. An
        // unblock that succeeded just before an account switch therefore still returns false.
        return settingsResult { withAccount(owner, epoch) { usersApi.unblock(userId) } }.isSuccess &&
            session.isCurrent(owner, epoch)
    }

    suspend fun updateProfile(patch: ProfilePatchRequest): User? {
        val owner = session.selfId ?: return null
        val epoch = session.generation
        // Failures and results for a replaced account both give null.
        val user = settingsResult { updateProfileResult(owner, epoch, patch) }.getOrNull()
        return user?.takeIf { session.isCurrent(owner, epoch) }
    }

    /**
     * Rethrows cancellation so coroutine cancellation is not turned into an ordinary failure.
     * Every other exception becomes Result.failure.
     */
    private suspend fun <T> settingsResult(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        Result.failure(exception)
    }

    /**
     * Wraps a boolean as a JSON primitive and sends it as a single-key patch.
     */
    private suspend fun put(key: String, value: Boolean) = patch(key, JsonPrimitive(value))
    private suspend fun patch(key: String, value: JsonElement) = write(mapOf(key to value))

    /**
     * Shows the cached blob merged with the patch at once and sends only the patch. On success it
     * caches and publishes the server's full reply in place of the merged guess. disablePhoto
     * hides the photo immediately but stores the disabled flag only once the server accepts.
     */
    private suspend fun write(
        changes: Map<String, JsonElement>,
        disablePhoto: Boolean = false,
    ) {
        val owner = session.selfId ?: error("No active account")
        val epoch = session.generation
        writes.withLock {
            check(session.isCurrent(owner, epoch)) { "Account changed" }
            val confirmed = cached(owner)
            var patch = changes
            // Send the current density along with "compact" when none has been stored yet
            if (changes.containsKey("compact") && !confirmed.containsKey("msgDensity")) {
                // The density is derived from the old cached values, which pins it. With cached
                // {compact:false} and no msgDensity, setCompact(true) sends {compact:true,
                // msgDensity:"normal"}, so the density does not silently become "dense".
                patch = changes + ("msgDensity" to JsonPrimitive(settingsPrefs(confirmed).msgDensity))
            }

            publish(owner, epoch, confirmed + patch, disablePhoto)
            // Any failure, including the TimeoutCancellationException after 15 s, restores the
            // confirmed blob and rethrows, so the optimistic value does not outlive a failed
            // request.
            val saved = try {
                withTimeout(SettingsWriteTimeout) { withAccount(owner, epoch) { usersApi.patchSettings(patch) } }
            } catch (exception: Exception) {
                publish(owner, epoch, confirmed)
                throw exception
            }
            // If the account or generation changed during the request, the reply is neither cached
            // nor published, and the call returns normally.
            if (!session.isCurrent(owner, epoch)) return
            saveCache(owner, saved)
            // The disabled flag is stored only after success, so a failed write leaves the photo
            // enabled.
            if (disablePhoto) photos.edit().putBoolean("enabled:$owner", false).apply()
            publish(owner, epoch, saved)
        }
    }

    /**
     * Public names for some of the blob keys, identical to the literals used by settingsPrefs and
     * the setters.
     */
    companion object {
        const val KEY_ACCENT = "accent"
        const val KEY_BIG_EMOJI = "bigEmoji"
        const val KEY_CHAT_PATTERN = "chatPattern"
        const val KEY_COMPACT = "compact"
        const val KEY_LANG = "lang"
        const val KEY_MIC_NOISE_SUPPRESSION = "micNoiseSuppression"
        const val KEY_MOTION = "motion"
        const val KEY_NOTIF_PREVIEW = "notifPreview"
        const val KEY_NOTIF_SOUND = "notifSound"
        const val KEY_PRIVACY_AVATAR = "privacyAvatar"
        const val KEY_PRIVACY_CALLS = "privacyCalls"
        const val KEY_PRIVACY_LAST_SEEN = "privacyLastSeen"
        const val KEY_PRIVACY_MESSAGES = "privacyMessages"
        const val KEY_THEME = "theme"
        const val KEY_UI_SCALE = "uiScale"
    }
}

/**
 * Milliseconds allowed for each patchSettings call in write before it is cancelled and rolled
 * back.
 */
private const val SettingsWriteTimeout = 15_000L
