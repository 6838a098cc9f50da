package ru.welvetec.android.ui

import ru.welvetec.android.ui.component.RootTab

/** Экран навигации корня. */
sealed interface RootDestination {

    /** Глубина экрана над корнем: `0` — вкладки, больше — экраны поверх них. */
    val depth: Int

    /** Вкладки корня с выбранной вкладкой. */
    data class Tabs(val tab: RootTab) : RootDestination {
        /**
         * Tabs alone has depth 0. Chat, favourites and new group are 1, profile and group are 2,
         * and invite is 3.
         */
        override val depth: Int get() = 0
    }
    /** Чат по id. */
    data class Chat(val id: String) : RootDestination {
        override val depth: Int get() = 1
    }
    /** Избранное с выбранной вкладкой. */
    data class Favourites(val tab: String) : RootDestination {
        override val depth: Int get() = 1
    }
    /** Создание группы. */
    data object NewGroup : RootDestination {
        override val depth: Int get() = 1
    }
    /** Профиль по id. */
    data class Profile(val id: String) : RootDestination {
        override val depth: Int get() = 2
    }
    /** Группа по id. */
    data class Group(val id: String) : RootDestination {
        override val depth: Int get() = 2
    }
    /** Приглашение по токену. */
    data class Invite(val token: String) : RootDestination {
        /**
         * The invite screen is deeper than every other destination.
         */
        override val depth: Int get() = 3
    }
}
