/*
 * Supplies KeyModule's boolean flag as a Dagger factory. get delegates to the static provide,
 * which calls KeyModule.provide.
 */
package ru.welvetec.android.ui.share;

import dagger.internal.Factory;

public final class IncomingShareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IncomingShareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The same shared instance is returned every time.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IncomingShareViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder class is initialized on first use, and Java class initialization makes this
     * single creation thread-safe.
     */
    static final IncomingShareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IncomingShareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
