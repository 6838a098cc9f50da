/*
 * Exposes KeyModule's constant true as a Boolean factory, shared through the one instance that
 * create returns.
 */
package ru.welvetec.android.ui.call;

import dagger.internal.Factory;

public final class DirectCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true from provide.
    return provide();
  }

  public static DirectCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DirectCallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized on the first create call, so every caller gets the same factory.
   */
  private static final class InstanceHolder {
    static final DirectCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DirectCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
