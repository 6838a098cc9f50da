// The test-side stand-in of the app's server: two-factor recovery codes. An account with two-factor
// login gets single-use recovery codes (20 hex digits, shown in groups of five as
// "xxxxx-xxxxx-xxxxx-xxxxx"); auth/two-factor/login accepts one in place of the mailed code,
// ignoring dashes, spaces and case.
package ru.welvetec.stub

import java.security.SecureRandom
import java.util.WeakHashMap

private val recoveryCodes = WeakHashMap<Account, MutableSet<String>>()
private val random = SecureRandom()

/** Issues [count] fresh recovery codes for [username], whose two-factor login must be on; returns them as shown to the user. */
fun StubServer.recoveryCodes(username: String, count: Int = 10): List<String> = synchronized(lock) {
    val account = requireNotNull(findByIdentifier(username)) { "no account $username" }
    require(account.twoFactorCode != null) { "two-factor login is off for $username" }
    val codes = List(count) { (1..20).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("") }
    synchronized(recoveryCodes) { recoveryCodes[account] = codes.toMutableSet() }
    codes.map { it.chunked(5).joinToString("-") }
}

/** True, and the code is used up, when [code] is one of [account]'s unused recovery codes. */
internal fun useRecoveryCode(account: Account, code: String): Boolean {
    val normalized = code.filterNot { it == '-' || it.isWhitespace() }.lowercase()
    return synchronized(recoveryCodes) { recoveryCodes[account]?.remove(normalized) == true }
}
