/*
 * Exposes KeyModule's constant true to Dagger as a Boolean factory, with get() and provide() both
 * delegating to KeyModule.provide().
 */
package ru.welvetec.android.ui.group;

import dagger.internal.Factory;

public final class GroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Stateless, so one shared instance is handed out, built on first access to InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
