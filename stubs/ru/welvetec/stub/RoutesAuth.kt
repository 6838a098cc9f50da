// The test-side stand-in of the app's server: auth/* (AuthApi) and users/* (UsersApi, and the
// folder document of DiscoveryApi).
package ru.welvetec.stub

import java.time.LocalDate
import java.time.MonthDay
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val usernamePattern = Regex("^[A-Za-z0-9_.]{3,32}$")
private val birthdayPattern = Regex("^\\d{4}-\\d{2}-\\d{2}$")

private fun checkPassword(password: String) {
    if (password.length !in 6..128) fail(400, "Пароль: от 6 до 128 символов")
}

private fun checkUsername(s: StubServer, username: String, self: Account?) {
    if (!usernamePattern.matches(username)) fail(400, "Имя пользователя: 3–32 латинских буквы, цифры, «_» или «.»")
    val owner = s.findByIdentifier(username)
    if (owner != null && owner !== self && owner.username.equals(username, true)) fail(409, "Имя пользователя уже занято")
}

private fun StubServer.authResponse(user: Account, tokens: StubTokens) =
    obj("accessToken" to tokens.accessToken, "refreshToken" to tokens.refreshToken, "user" to userJson(user, user))

internal fun Router.authRoutes(s: StubServer) {
    post("auth/register", public = true) { c ->
        val email = c.str("email").trim().lowercase()
        val username = c.str("username").trim()
        val password = c.str("password")
        val displayName = c.optStr("displayName")?.trim()?.takeIf { it.isNotEmpty() }
        if (!emailPattern.matches(email)) fail(400, "Неверный адрес почты")
        checkPassword(password)
        if ((displayName?.length ?: 0) > 64) fail(400, "Имя длиннее 64 символов")
        // An account that never confirmed its mail may register again with the same address.
        val existing = s.findByIdentifier(email)
        if (existing != null && existing.verified) fail(409, "Эта почта уже зарегистрирована")
        checkUsername(s, username, existing)
        val account = existing ?: Account(newId(s.now()), email, username, password, displayName, s.now()).also { s.accounts[it.id] = it }
        account.username = username
        account.password = password
        account.displayName = displayName
        account.verifyCode = randomCode().also { s.mail(email, "Код подтверждения WelveTec: $it") }
        Reply(201, obj("userId" to account.id, "message" to "Мы отправили код подтверждения на $email"))
    }
    post("auth/verify-email", public = true) { c ->
        val account = s.accounts[c.str("userId")] ?: fail(404, "Аккаунт не найден")
        if (account.verified) return@post obj("ok" to true, "already" to true)
        if (account.verifyCode == null || c.str("code").trim() != account.verifyCode) fail(400, "Неверный код")
        account.verified = true
        account.verifyCode = null
        obj("ok" to true, "already" to false, "message" to "Почта подтверждена")
    }
    post("auth/resend-code", public = true) { c ->
        val account = s.accounts[c.str("userId")] ?: fail(404, "Аккаунт не найден")
        if (account.verified) return@post obj("ok" to true, "already" to true)
        account.verifyCode = randomCode().also { s.mail(account.email, "Код подтверждения WelveTec: $it") }
        obj("ok" to true, "message" to "Код отправлен повторно")
    }
    post("auth/check-identifier", public = true) { c ->
        val identifier = c.str("identifier")
        obj("exists" to (s.findByIdentifier(identifier) != null), "isEmail" to identifier.contains('@'))
    }
    post("auth/login", public = true) { c ->
        val account = s.findByIdentifier(c.str("identifier"))
        if (account == null || account.password != c.str("password")) fail(401, "Неверный логин или пароль")
        if (!account.verified) fail(403, "Подтвердите почту", "needVerification" to true, "userId" to account.id)
        val code = account.twoFactorCode
        if (code != null) {
            val token = randomToken(32) // 43 characters of [A-Za-z0-9_-], as the app checks
            s.challenges[token] = Challenge(account.id, c.header("User-Agent"), s.now().plusSeconds(300))
            s.mail(account.email, "Код двухфакторного входа WelveTec: $code")
            return@post obj("needTwoFactor" to true, "challengeToken" to token)
        }
        s.authResponse(account, s.signIn(account, c.header("User-Agent"))) + ("needTwoFactor" to false)
    }
    post("auth/two-factor/login", public = true) { c ->
        val token = c.str("challengeToken")
        val challenge = s.challenges[token]?.takeIf { it.expiresAt.isAfter(s.now()) }
            ?: fail(401, "Время входа истекло — войдите заново")
        val account = s.user(challenge.userId)
        if (c.str("code").trim() != account.twoFactorCode && !useRecoveryCode(account, c.str("code"))) {
            if (++challenge.attempts >= 5) s.challenges.remove(token)
            fail(401, "Неверный код")
        }
        s.challenges.remove(token)
        s.authResponse(account, s.signIn(account, challenge.deviceInfo))
    }
    post("auth/refresh-token", public = true) { c ->
        val old = c.str("refreshToken")
        val grant = s.refreshGrants.remove(old)?.takeIf { it.expiresAt.isAfter(s.now()) } ?: fail(401, "Сессия истекла — войдите заново")
        val device = s.devices[grant.deviceId] ?: fail(401, "Сессия завершена")
        val user = s.user(grant.userId)
        device.lastActive = s.now()
        obj("accessToken" to s.accessToken(user, device), "refreshToken" to s.newRefreshToken(user.id, device.id), "user" to s.userJson(user, user))
    }
    post("auth/forgot-password", public = true) { c ->
        s.findByIdentifier(c.str("email"))?.takeIf { it.email.equals(c.str("email").trim(), true) }?.let { account ->
            account.resetCode = randomCode().also { s.mail(account.email, "Код для сброса пароля WelveTec: $it") }
        }
        obj("ok" to true, "message" to "Если такой аккаунт есть, мы отправили код на почту")
    }
    post("auth/reset-password", public = true) { c ->
        val account = s.findByIdentifier(c.str("email"))?.takeIf { it.email.equals(c.str("email").trim(), true) }
        if (account?.resetCode == null || account.resetCode != c.str("code").trim()) fail(400, "Неверный код")
        checkPassword(c.str("password"))
        account.password = c.str("password")
        account.resetCode = null
        account.verified = true
        s.devices.values.filter { it.userId == account.id }.toList().forEach(s::revokeDevice)
        obj("ok" to true, "message" to "Пароль изменён")
    }
    get("auth/me") { c -> s.userJson(c.me, c.me) }
    get("auth/devices") { c ->
        val current = c.query("current") ?: c.device.id
        s.devices.values.filter { it.userId == c.me.id }.sortedByDescending { it.lastActive }.map {
            obj("id" to it.id, "deviceInfo" to it.info, "lastActive" to iso(it.lastActive), "current" to (it.id == current))
        }
    }
    post("auth/devices/revoke") { c ->
        val device = s.devices[c.str("deviceId")]?.takeIf { it.userId == c.me.id } ?: fail(404, "Устройство не найдено")
        s.revokeDevice(device)
        obj("ok" to true)
    }
    post("auth/logout-all") { c ->
        s.devices.values.filter { it.userId == c.me.id }.toList().forEach(s::revokeDevice)
        obj("ok" to true)
    }
}

internal fun Router.userRoutes(s: StubServer) {
    get("users/search") { c ->
        val q = c.query("q")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
        if (q.isEmpty()) return@get emptyList<Any>()
        s.accounts.values.filter { it.verified && it.id != c.me.id }
            .filter { it.username.lowercase().contains(q) || it.displayName?.lowercase()?.contains(q) == true || it.email == q }
            .sortedBy { if (it.username.lowercase().startsWith(q)) 0 else 1 }
            .take(20).map { s.userJson(it, c.me) }
    }
    get("users/me") { c -> s.userJson(c.me, c.me) }
    patch("users/me") { c ->
        val me = c.me
        c.optStr("username")?.trim()?.let { checkUsername(s, it, me) }
        c.optStr("displayName")?.let { if (it.trim().length > 64) fail(400, "Имя длиннее 64 символов") }
        c.optStr("bio")?.let { if (it.length > 500) fail(400, "О себе: не больше 500 символов") }
        c.optStr("birthday")?.let {
            if (it.isNotEmpty() && (!birthdayPattern.matches(it) || runCatching { LocalDate.parse(it) }.isFailure)) fail(400, "Дата рождения: ГГГГ-ММ-ДД")
        }
        c.optStr("username")?.let { me.username = it.trim() }
        c.optStr("displayName")?.let { me.displayName = it.trim().ifEmpty { null } }
        c.optStr("bio")?.let { me.bio = it.ifEmpty { null } }
        c.optStr("birthday")?.let { me.birthday = it.ifEmpty { null } }
        c.optStr("avatarUrl")?.let { me.avatarUrl = it.ifEmpty { null } }
        c.optStr("profileColor")?.let { me.profileColor = it.ifEmpty { null } }
        s.userJson(me, me)
    }
    get("users/me/settings") { c -> c.me.settings }
    patch("users/me/settings") { c ->
        c.body.forEach { (key, value) -> if (value == null) c.me.settings.remove(key) else c.me.settings[key] = value }
        c.me.settings
    }
    get("users/me/blocked") { c ->
        val page = c.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = c.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 40
        val all = c.me.blocked.mapNotNull { s.accounts[it] }
        val items = all.drop((page - 1) * limit).take(limit)
            .map { obj("id" to it.id, "username" to it.username, "displayName" to it.displayName, "avatarUrl" to it.avatarUrl) }
        obj("items" to items, "hasMore" to (all.size > page * limit))
    }
    get("users/me/chat-folders") { c ->
        c.me.folders ?: obj("revision" to 0, "folders" to emptyList<Any>(), "systemFolders" to emptyMap<String, Any>(), "order" to emptyList<Any>())
    }
    patch("users/me/chat-folders") { c ->
        val current = (c.me.folders?.get("revision") as? Number)?.toInt() ?: 0
        val sent = (c.body["revision"] as? Number)?.toInt() ?: fail(400, "Поле revision обязательно")
        if (sent != current) fail(409, "Папки изменились на другом устройстве — обновите их", "revision" to current)
        val folders = c.body["folders"] as? List<*> ?: fail(400, "Поле folders обязательно")
        if (folders.size > 30) fail(400, "Допустимо до 30 папок")
        folders.forEach { f ->
            val folder = f as? Map<*, *> ?: fail(400, "Папка должна быть объектом")
            if ((folder["name"] as? String)?.trim()?.length !in 1..32) fail(400, "Название папки: от 1 до 32 символов")
            if ((folder["rules"] as? List<*>)?.all { it in setOf("direct", "groups", "channels", "unread") } != true) fail(400, "Неизвестное правило папки")
        }
        val document = LinkedHashMap(c.body)
        document["revision"] = current + 1
        document["accountId"] = c.me.id
        document.remove("account")
        c.me.folders = document
        document
    }
    get("users/birthdays/upcoming") { c ->
        val today = LocalDate.now(s.clock.withZone(ZoneOffset.UTC))
        s.contactsOf(c.me.id).asSequence().filter { it != c.me.id }.mapNotNull { s.accounts[it] }
            .mapNotNull { u ->
                val day = u.birthday?.let { runCatching { MonthDay.from(LocalDate.parse(it)) }.getOrNull() } ?: return@mapNotNull null
                var next = day.atYear(today.year)
                if (next.isBefore(today)) next = day.atYear(today.year + 1)
                (ChronoUnit.DAYS.between(today, next) to u).takeIf { it.first <= 30 }
            }
            .sortedBy { it.first }.map { s.userJson(it.second, c.me) }.toList()
    }
    get("users/@{username}") { c ->
        val u = s.accounts.values.firstOrNull { it.username.equals(c.param("username"), true) && it.verified } ?: fail(404, "Пользователь не найден")
        s.userJson(u, c.me)
    }
    post("users/{id}/block") { c ->
        val target = s.user(c.param("id"))
        if (target.id == c.me.id) fail(400, "Нельзя заблокировать себя")
        val added = c.me.blocked.add(target.id)
        obj("ok" to true, "already" to !added)
    }
    delete("users/{id}/block") { c ->
        val removed = c.me.blocked.remove(s.user(c.param("id")).id)
        obj("ok" to true, "already" to !removed)
    }
    get("users/{id}/common-groups") { c ->
        val other = s.user(c.param("id"))
        s.chats.values.filter { it.isGroup && c.me.id in it.members && other.id in it.members }
            .map { obj("id" to it.id, "name" to it.name.orEmpty(), "avatar" to it.avatarUrl, "count" to it.members.size) }
    }
    get("users/{id}") { c -> s.userJson(s.user(c.param("id")), c.me) }
}
