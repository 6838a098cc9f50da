/*
 * Keeps the lazy map key name for KeyModule's ChatViewModel entry.
 */
package ru.welvetec.android.ui.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  /**
   * Must equal the fully qualified name of ChatViewModel.
   */
  public static String lazyClassKeyName = "ru.welvetec.android.ui.chat.ChatViewModel";
}
