/*
 * Holds the lazy map key name for BindsModule's ChatListViewModel binding.
 */
package ru.welvetec.android.ui.chats;

public final class ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatListViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.chats.ChatListViewModel";
}
