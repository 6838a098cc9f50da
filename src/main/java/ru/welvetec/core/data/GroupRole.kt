/*
 * Member role strings; only owner and admin count as managers.
 */
package ru.welvetec.core.data

object GroupRole {
  const val OWNER = "owner"
  const val ADMIN = "admin"
  const val MEMBER = "member"
  fun canManage(role: String?) = role == OWNER || role == ADMIN
}
