/*
 * Key selector that returns null for every item it receives.
 */
package ru.welvetec.android.ui.group

object GroupCreateNullKeyFunction : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
