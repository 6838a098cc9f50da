/*
 * Supplies KeyModule's Boolean marker for MusicViewModel. get() boxes the primitive from
 * KeyModule.provide, which always returns true.
 */
package ru.welvetec.android.ui.music;

import dagger.internal.Factory;

public final class MusicViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MusicViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared factory, which the holder class creates lazily.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MusicViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final MusicViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MusicViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
