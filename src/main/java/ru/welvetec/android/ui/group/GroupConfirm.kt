/*
 * A closed set of four cases: Leave and Delete carry nothing, Member holds a User, and Channel
 * holds a channel.
 */
package ru.welvetec.android.ui.group

import ru.welvetec.core.model.User

internal sealed interface GroupConfirm {
    data object Leave : GroupConfirm
    data object Delete : GroupConfirm
    data class Member(val user: User) : GroupConfirm
    data class Channel(val channel: ru.welvetec.core.model.Channel) : GroupConfirm
}
