/*
 * Exposes KeyModule's flag as a Dagger Factory of Boolean. get() autoboxes the true that provide()
 * returns, and create() returns one shared instance.
 */
package ru.welvetec.android.ui.chats;

import dagger.internal.Factory;

public final class ChatListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class initializes INSTANCE only when create() first touches it, and the JVM runs
   * that initialization once.
   */
  private static final class InstanceHolder {
    static final ChatListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
